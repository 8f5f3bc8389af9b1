/*
 * Plays two ordered scenarios on the emulator. From the title, the storyteller's promotion page is
 * paged, made to request a partner URL and closed; then a new game reaches the hermit's ending.
 * Both end on the title scene, and the second test starts from the title the first one leaves.
 */
import static org.junit.jupiter.api.Assertions.*;

import java.util.Vector;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The promotion page the storyteller opens, and the hermit's ending; both return to the title. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class EndingTest {
    static void newGame() {
        Phone.press(Phone.FIRE);
        Phone.waitScene(7);
        Phone.frames(30);
    }

    @Test
    @Order(1)
    void thePromotionPagePagesAndReturns() {
        Vector<String> shown = new Vector<>();
        // The emulator reports a platform URL request as a message, so collecting message texts
        // lets the test see which URL the page asked for.
        org.microemu.app.ui.Message.addListener((level, title, text, e) -> shown.addElement(text));
        Phone.startToTitle();
        newGame();
        NewGameTest.step(Phone.UP);
        NewGameTest.step(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScene(115);
        assertEquals(0, MessageBox.subStep);
        Phone.press(Phone.RIGHT);
        assertEquals(1, MessageBox.subStep);
        Phone.press(Phone.RIGHT);
        // With two pages, right from page 1 returns to page 0, and left from page 0 goes to page
        // 1.
        assertEquals(0, MessageBox.subStep, "paging wraps");
        Phone.press(Phone.LEFT);
        assertEquals(1, MessageBox.subStep);
        Phone.press(Phone.LEFT_SOFT);
        String url = GMIDlet.instance.getAppProperty("Tj2Url");
        assertNotNull(url, "the start command supplies the partner URLs");
        Phone.waitUntil(() -> shown.contains("MIDlet requests that the device handle the following URL: " + url), "the partner URL");
        // After the request, the page goes back to 0 with no key pressed.
        Phone.waitUntil(() -> MessageBox.subStep == 0, "the page to turn by itself");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(2);
        assertNotNull(DrawUtil.getImage(8, 0), "the title art is back");
        assertNull(DrawUtil.getImage(7, 3), "the promotion art is freed");
    }

    @Test
    @Order(2)
    void theEndingReturnsToTheTitle() {
        newGame();
        NewGameTest.step(Phone.DOWN);
        NewGameTest.step(Phone.LEFT);
        Phone.press(Phone.FIRE);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE); // "归隐": the story ends
        Phone.waitScene(16);
        Phone.waitScene(2);
        // A fresh game after the ending must start on the map, with the game-over mark not left
        // set.
        newGame();
        assertEquals(7, MessageBox.scene);
        assertFalse(GameMain.gameOver);
    }
}
