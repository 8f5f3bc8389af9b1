import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The seller (npc 3, right of the start) and the shop (npc 2, left of it) on the first map. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class ShopTest {
    /** The new game's bag holds 5 of item 0 (price 20) in slot 0 and 5 of item 4 (price 80) in slot 1. */
    static short count(int slot) {
        return ((short[]) GameMain.itemSlots.elementAt(slot))[2];
    }

    static void closeMessage() {
        while (MessageBox.msgState != 0) {
            Phone.closeBox();
        }
    }

    @Test
    @Order(1)
    void sellTheSecondGood() {
        Phone.startNewGame();
        Phone.frames(30);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScene(52);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        assertEquals(58, MessageBox.scene);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        // Two of item 4 at half price.
        assertEquals(80, GameMain.money);
        assertEquals(5, count(0));
        assertEquals(3, count(1));
        closeMessage();
        assertEquals(60, MessageBox.scene);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(7);
    }

    @Test
    @Order(2)
    void buyOneGood() {
        Phone.frames(10);
        Phone.press(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.waitScene(53);
        Phone.press(Phone.FIRE);
        assertEquals(54, MessageBox.scene);
        Phone.press(Phone.FIRE);
        assertEquals(60, GameMain.money);
        assertEquals(6, count(0));
        assertEquals(53, MessageBox.scene);
        closeMessage();
    }

    @Test
    @Order(3)
    void buyingBeyondTheMoneyIsRefused() {
        Phone.press(Phone.FIRE);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.RIGHT);
        }
        // Four of item 0 cost 80, and 60 is left.
        Phone.press(Phone.FIRE);
        assertEquals("金钱不足！", MallTest.message());
        assertEquals(60, GameMain.money);
        assertEquals(6, count(0));
        closeMessage();
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(53, MessageBox.scene);
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, MessageBox.scene);
    }

    @Test
    @Order(4)
    void upNearTheStackLimitBuysUpToTheLimit() {
        // A good stacking to 20: up gives 11, then up again gives 20, the dialog's limit.
        GameMain.itemDefs[0].maxStack = 20;
        GameMain.money = 2000;
        Phone.press(Phone.FIRE);
        Phone.waitScene(53);
        Phone.press(Phone.FIRE);
        assertEquals(54, MessageBox.scene);
        Phone.press(Phone.UP);
        Phone.press(Phone.UP);
        Phone.press(Phone.FIRE);
        assertEquals(2000 - 20 * 20, GameMain.money);
        GameMain.itemDefs[0].maxStack = 99;
        closeMessage();
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(7);
    }

    @Test
    @Order(5)
    void specialGoodsFromTheFirstRowAreDrawnInTheSpecialRow() {
        // Six goods for money, then two priced in potential: entries 6 and 7 take the special
        // row's columns 0 and 1, as shopIndexAt maps them.
        GameMenu2.openShop(0, new short[] {0, 1, 2, 3, 4, 5, 11, 12}, 0);
        Phone.waitScene(53);
        Image screen = Image.createImage(240, 320);
        boolean[] painted = {false};
        Display.getDisplay(GMIDlet.instance).callSerially(() -> {
            MessageBox.instance.paint(screen.getGraphics());
            painted[0] = true;
        });
        Phone.waitUntil(() -> painted[0], "a paint");
        int[] icon = new int[1], cell = new int[18 * 18];
        DrawUtil.images.get(11021).getRGB(icon, 0, 1, 0, 0, 1, 1);
        // Column 1 of the special row: x 44 + 23, y 149 to 167 on the screen.
        screen.getRGB(cell, 0, 18, 67, 149, 18, 18);
        assertTrue(java.util.Arrays.stream(cell).anyMatch(c -> (c & 0xFFFFFF) == (icon[0] & 0xFFFFFF)),
                "the second special's icon");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(7);
    }
}
