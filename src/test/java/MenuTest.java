import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** The in-game menu played by key presses: one game, the bag, the equipment and the skills in turn. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class MenuTest {
    /** Presses a key and checks the scene it leads to. */
    static void press(int key, int scene) {
        Phone.press(key);
        assertEquals(scene, MessageBox.scene);
    }

    /** Backs out of whatever sub-screen is open to the main menu (3). */
    static void toMainMenu() {
        while (MessageBox.scene != 3) {
            Phone.press(Phone.RIGHT_SOFT);
        }
    }

    /** From the main menu (3), moves to a tab and opens it. */
    static void openTab(int tab) {
        while (GameMenu2.selectedTab != tab) {
            Phone.press(Phone.RIGHT);
        }
        Phone.press(Phone.FIRE);
    }

    /** Closes the message box once it has slid in. */
    static void closeMessage() {
        assertEquals(1, MessageBox.msgState, "a message is shown");
        Phone.waitUntil(() -> {
            Phone.closeBox();
            return MessageBox.msgState == 0;
        }, "the message to close");
    }

    @Test
    @Order(1)
    void anItemFromTheBagHealsAMember() {
        Phone.startNewGame();
        Phone.frames(10);
        press(Phone.LEFT_SOFT, 3);
        Unit leader = GameMain.roles[GameMain.partyIds[0]];
        leader.hp = 10;
        // The first cell of the items panel holds five of item 0 (hp 30% + 50).
        openTab(1);
        press(Phone.FIRE, 60);
        press(Phone.FIRE, 61);
        press(Phone.FIRE, 34);
        press(Phone.FIRE, 60);
        assertEquals(10 + leader.maxHp * 30 / 100 + 50, leader.hp);
        assertEquals(4, ((short[]) GameMain.itemSlots.elementAt(0))[2]);
        closeMessage();
        press(Phone.RIGHT_SOFT, 32);
        press(Phone.RIGHT_SOFT, 3);
    }

    @Test
    @Order(2)
    void equipmentComesOffAndGoesBackOn() {
        Unit leader = GameMain.roles[GameMain.partyIds[0]];
        int attack = leader.attack, slots = GameMain.itemSlots.size();
        openTab(2);
        assertEquals(36, MessageBox.scene);
        press(Phone.FIRE, 37);
        // Slot 0 holds the weapon; picker entry 0 takes it off.
        press(Phone.FIRE, 38);
        press(Phone.FIRE, 37);
        assertNull(leader.equipment[0]);
        assertTrue(leader.attack < attack);
        assertEquals(slots + 1, GameMain.itemSlots.size(), "the weapon is back in the bag");
        press(Phone.FIRE, 38);
        Phone.press(Phone.RIGHT);
        press(Phone.FIRE, 37);
        assertNotNull(leader.equipment[0]);
        assertEquals(attack, leader.attack);
        assertEquals(slots, GameMain.itemSlots.size());
        press(Phone.RIGHT_SOFT, 36);
        press(Phone.RIGHT_SOFT, 3);
    }

    @Test
    @Order(3)
    void potentialPointsLearnAnActiveSkillOnceTheTabIsOpen() {
        StringUtil.flags[81] = 0;
        openTab(3);
        assertEquals(3, MessageBox.scene, "the skill tab stays shut before flag 81");
        closeMessage();
        StringUtil.flags[81] = 1;
        Unit leader = GameMain.roles[GameMain.partyIds[0]];
        int level = leader.activeLevel;
        GameMain.potential = 3;
        press(Phone.FIRE, 33);
        press(Phone.FIRE, 41);
        // The second active skill costs 3 points, one a press.
        for (int i = 0; i < 3; i++) {
            press(Phone.FIRE, 41);
        }
        assertEquals(0, GameMain.potential);
        assertEquals(level + 1, leader.activeLevel);
        closeMessage();
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, 42);
        assertEquals(leader.activeLevel, GameMenu2.itemIds.length, "the learned list shows each active skill");
    }

    @Test
    @Order(4)
    void aGoodWithTheQuestIconIsNotSold() {
        toMainMenu();
        // The quest icon (14) marks a quest item whatever its id; here the first cell's heal has it.
        GameMain.itemDefs[0].icon = 14;
        openTab(1);
        press(Phone.FIRE, 60);
        press(Phone.FIRE, 61);
        Phone.press(Phone.DOWN);
        press(Phone.FIRE, 61);
        closeMessage();
        GameMain.itemDefs[0].icon = 0;
    }

    @Test
    @Order(5)
    void aSwapWithNoRoomInTheBagKeepsTheOldWeapon() {
        toMainMenu();
        Unit leader = GameMain.roles[GameMain.partyIds[0]];
        short weapon = leader.equipment[0][1];
        GameMain.tryAddItems(1, 8, 1, false);
        while (GameMain.itemSlots.size() < 100) {
            GameMain.itemSlots.addElement(new short[] {0, GameMain.packCell(2, 0), 1});
        }
        openTab(2);
        press(Phone.FIRE, 37);
        press(Phone.FIRE, 38);
        Phone.press(Phone.RIGHT);
        press(Phone.FIRE, 37);
        closeMessage();
        assertEquals(weapon, leader.equipment[0][1]);
        assertEquals(100, GameMain.itemSlots.size(), "the new weapon is still in the bag");
    }
}
