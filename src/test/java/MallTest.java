import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.SoftButton;

@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MallTest {
    @Test
    @Order(1)
    void mallPurchaseAnsweredUnpaidGrantsNothing() {
        Phone.startNewGame();
        Phone.frames(20);
        // The opening script opens the mall (flag 80); before that the map refuses it.
        StringUtil.flags[80] = 0;
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(1, MessageBox.msgState);
        assertEquals("商城尚未开启", message());
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> MessageBox.msgState == 0, "message closed");

        StringUtil.flags[80] = 1;
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(59);
        int money = GameMain.money;
        short potential = GameMain.potential;
        String bag = bag();
        byte[] credits = PayPoints.credits.clone();
        // Row 0 is the phoenix, pay point 3. The pay screen takes the display, so the canvas
        // paints no frames until it is left.
        MessageBox.instance.keyPressed(Phone.FIRE);
        MessageBox.instance.keyReleased(Phone.FIRE);
        Display display = Display.getDisplay(GMIDlet.instance);
        Phone.waitUntil(() -> display.getCurrent() instanceof Form, "pay screen");
        Form pay = (Form) display.getCurrent();
        StringBuilder text = new StringBuilder(pay.getTitle());
        for (int i = 0; i < pay.size(); i++) {
            text.append(((StringItem) pay.get(i)).getText());
        }
        assertTrue(text.toString().contains("不死鸟") && text.toString().contains("价格：2")
                && text.toString().contains("召唤不死鸟。"), text.toString());

        // Leave it as the emulator does: the command on its soft key goes to its listener.
        Phone.waitUntil(() -> softCommand() != null, "command on a soft key");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(softCommand(), pay);
        Phone.waitUntil(() -> display.getCurrent() == MessageBox.instance, "back to the game");
        // Coming back to the canvas pauses the game; its right soft key resumes the mall.
        Phone.waitScene(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(59);
        assertEquals(money, GameMain.money);
        assertEquals(potential, GameMain.potential);
        assertEquals(bag, bag());
        assertArrayEquals(credits, PayPoints.credits);
    }

    /** Only here is a purchase answered paid: the level-up (pay point 7, row 4) returns to the mall. */
    @Test
    @Order(2)
    void paidLevelUpReturnsToTheMall() {
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(7);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(59);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        int level = GameMain.roles[GameMain.partyIds[0]].level;
        MessageBox.instance.keyPressed(Phone.FIRE);
        MessageBox.instance.keyReleased(Phone.FIRE);
        Display display = Display.getDisplay(GMIDlet.instance);
        Phone.waitUntil(() -> display.getCurrent() instanceof Form, "pay screen");
        new PayResultCallback().a(true);
        display.setCurrent(MessageBox.instance);
        Phone.waitScene(9);
        Phone.press(Phone.RIGHT_SOFT);
        // The mall was entered through the loading scene, which has no way out.
        Phone.waitScene(59);
        assertEquals("全员提升2级", message());
        assertEquals(Math.min(40, level + 2), GameMain.roles[GameMain.partyIds[0]].level);
    }

    static String bag() {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < GameMain.itemSlots.size(); i++) {
            s.append(java.util.Arrays.toString((short[]) GameMain.itemSlots.elementAt(i)));
        }
        return s.toString();
    }

    static String message() {
        try {
            java.lang.reflect.Field f = MessageBox.class.getDeclaredField("msgLines");
            f.setAccessible(true);
            return new String(((char[][][]) f.get(null))[0][0]).trim();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    static javax.microedition.lcdui.Command softCommand() {
        for (Object b : DeviceFactory.getDevice().getSoftButtons()) {
            if (((SoftButton) b).getCommand() != null) {
                return ((SoftButton) b).getCommand();
            }
        }
        return null;
    }
}
