/*
 * Drives the game by keys through Phone and MenuTest's helpers, so the tests depend on their
 * order. The first opens the load slots on the title and expects only a message. The second starts
 * a new game, records the map, the player's cell and a set amount of money, and saves to slot 1.
 * It then walks on, changes the money, returns to the title and loads, expecting the recorded
 * values back.
 */
import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** Saving from the system menu and loading from the title, in one game whose record store starts empty. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class SaveLoadTest {
    @Test
    @Order(1)
    void anEmptySlotHasNoSaveToLoad() {
        Phone.startToTitle();
        // Left moves the title's choice to loading.
        Phone.press(Phone.LEFT);
        MenuTest.press(Phone.FIRE, 27);
        // Fire on the empty slot stays on the slot list and shows a message.
        MenuTest.press(Phone.FIRE, 27);
        MenuTest.closeMessage();
        MenuTest.press(Phone.RIGHT_SOFT, 2);
    }

    @Test
    @Order(2)
    void aSaveLoadsBackTheMapPlaceAndMoney() {
        // Back from the slots the title is on new game again.
        Phone.press(Phone.FIRE);
        Phone.waitScene(7);
        Phone.frames(10);
        Phone.press(Phone.UP);
        Phone.frames(10);
        BirdActor player = GameMain.npcs[GameMain.activeNpc];
        int x = player.posX, y = player.posY;
        String map = GameMain.tileMap.label;
        // An odd amount, 123, tells the loaded money apart from the new game's.
        GameMain.money = 123;
        MenuTest.press(Phone.LEFT_SOFT, 3);
        MenuTest.openTab(6);
        MenuTest.press(Phone.FIRE, 12);
        Phone.press(Phone.FIRE);
        Phone.frames(8);
        assertNotEquals(0, SaveData.savedTimes[0][1], "slot 1 holds a save");
        MenuTest.closeMessage();
        // Afterwards the player walks on and spends, then goes back to the title (confirmed).
        MenuTest.press(Phone.RIGHT_SOFT, 29);
        MenuTest.press(Phone.RIGHT_SOFT, 3);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(7);
        Phone.press(Phone.UP);
        Phone.frames(10);
        assertNotEquals(y, player.posY);
        GameMain.money = 5;
        MenuTest.press(Phone.LEFT_SOFT, 3);
        MenuTest.openTab(6);
        // Four presses down reach the return-to-title entry, confirmed by the left soft key.
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        MenuTest.press(Phone.FIRE, 76);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitScene(2);
        assertEquals(0, MessageBox.subStep, "with a save the title opens on continue");
        MenuTest.press(Phone.FIRE, 27);
        Phone.press(Phone.FIRE);
        Phone.waitScene(7);
        Phone.frames(10);
        // The load may build a new npc array, so the player is looked up again.
        player = GameMain.npcs[GameMain.activeNpc];
        assertEquals(map, GameMain.tileMap.label);
        assertEquals(x, player.posX);
        assertEquals(y, player.posY);
        assertEquals(123, GameMain.money);
    }
}
