/*
 * Starts the game once and drives it through Phone to the title menu, then runs four ordered
 * tests. Each test moves the cursor, read back from MessageBox.subStep, and checks the game's
 * static state: MusicPlayer.volume, GameMenu2.scrollOffset and GMIDlet.instance. The order is
 * required because every test must leave the game on scene 2 for the next one. The last test ends
 * the MIDlet, so it has to run last.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The title menu and its entries; each test starts and ends on the title (scene 2). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class TitleTest {
    @BeforeAll
    static void start() {
        Phone.startToTitle();
    }

    @Test
    @Order(1)
    void titleOpensOnNewGameAndWraps() {
        assertEquals(1, MessageBox.subStep, "no save yet: the menu opens on new game");
        Phone.press(Phone.LEFT);
        Phone.press(Phone.LEFT);
        // Two lefts from entry 1 go 1 → 0 → 5, so the six entries are 0..5.
        assertEquals(5, MessageBox.subStep, "left wraps from the first entry to the last");
        Phone.press(Phone.RIGHT);
        // Right from the last entry wraps back to 0.
        assertEquals(0, MessageBox.subStep);
    }

    @Test
    @Order(2)
    void volumeScreenChangesTheVolume() {
        choose(2);
        Phone.waitScene(4);
        int before = MusicPlayer.volume;
        Phone.press(Phone.LEFT);
        // One left lowers the volume by 12, floored at 0.
        assertEquals(Math.max(before - 12, 0), MusicPlayer.volume);
        Phone.press(Phone.RIGHT);
        Phone.press(Phone.RIGHT);
        // Two rights add 24, capped at 96. For example, a volume of 48 goes to 36 and then to 60.
        assertEquals(Math.min(Math.max(before - 12, 0) + 24, 96), MusicPlayer.volume);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(2);
    }

    @Test
    @Order(3)
    void helpScrollsWhileDownIsHeld() {
        choose(3);
        Phone.waitScene(5);
        assertEquals(0, GameMenu2.scrollOffset);
        Phone.hold(Phone.DOWN, 6);
        int scrolled = GameMenu2.scrollOffset;
        assertTrue(scrolled > 0, "the help text scrolls down");
        Phone.frames(3);
        // Three frames with no key held must leave the offset unchanged.
        assertEquals(scrolled, GameMenu2.scrollOffset, "it stops when the key is released");
        // Forty frames of up is far more than the six of down, so this also checks that the offset
        // stops at 0.
        Phone.hold(Phone.UP, 40);
        assertEquals(0, GameMenu2.scrollOffset, "and goes back up to the top, no further");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(2);
    }

    @Test
    @Order(4)
    void exitAsksThenEndsTheMidlet() {
        choose(5);
        Phone.waitScene(75);
        // Right soft declines the exit prompt (scene 75) and returns to the title.
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(2);
        choose(5);
        Phone.waitScene(75);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(17);
        // Left soft confirms; the game passes through scene 17 before the instance is cleared.
        Phone.waitUntil(() -> GMIDlet.instance == null, "the MIDlet to end");
    }

    /** Moves the title cursor to an entry and picks it. */
    private static void choose(int entry) {
        // Relies on right wrapping past 5. An entry outside 0..5 would loop forever.
        while (MessageBox.subStep != entry) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }
}
