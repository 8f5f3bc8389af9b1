import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.media.Player;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Pause on hide and show, and the touch zones, on the map of a new game. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class PauseTest {
    static int musicState() {
        try {
            java.lang.reflect.Field f = MusicPlayer.class.getDeclaredField("player");
            f.setAccessible(true);
            return ((Player) f.get(null)).getState();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    @Order(1)
    void hideAndShowPausesAndResumes() {
        Phone.startNewGame();
        Phone.waitUntil(() -> ResourceLoader.inputEnabled && MessageBox.msgState == 0, "control on the map");
        assertEquals(Player.STARTED, musicState());
        // A call comes in: another screen takes the display, then the game's canvas comes back.
        Display display = Display.getDisplay(GMIDlet.instance);
        display.setCurrent(new Form("call"));
        Phone.waitUntil(() -> !MessageBox.instance.isShown(), "the canvas hidden");
        Phone.waitUntil(() -> musicState() != Player.STARTED, "the music paused");
        display.setCurrent(MessageBox.instance);
        Phone.waitScene(9);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(9, MessageBox.scene, "only the right soft key leaves the pause screen");
        assertNotEquals(Player.STARTED, musicState());
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(7, MessageBox.scene, "back to the map");
        assertEquals(Player.STARTED, musicState());
    }

    @Test
    @Order(2)
    void aTouchInAZoneActsAsItsKey() {
        Phone.frames(5);
        assertFalse(GameMain.stealthed);
        MessageBox.instance.pointerPressed(40, 15); // 0: the bird
        Phone.frames(3);
        assertTrue(GameMain.stealthed);
        for (int[] xy : new int[][] {{140, 14}, {120, 300}}) { // 3 and #: no action on the map
            Phone.press(Phone.UP);
            MessageBox.instance.pointerPressed(xy[0], xy[1]);
            assertTrue(MessageBox.keyDown, "a key reached the canvas");
            Phone.frames(3);
            assertEquals(7, MessageBox.scene);
        }
        MessageBox.instance.pointerPressed(10, 300); // left soft key: the menu
        Phone.waitScene(3);
        MessageBox.instance.pointerPressed(230, 300); // right soft key: back to the map
        Phone.waitScene(7);
        assertTrue(GameMain.stealthed);
    }
}
