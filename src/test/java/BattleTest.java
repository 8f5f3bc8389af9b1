import static org.junit.jupiter.api.Assertions.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;
import org.microemu.MIDletBridge;

/** Battles played by key presses: one game, its fights in order (escape, item and win, defeat). */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class BattleTest {
    static final int CMD_MENU = 2, RESULT = 8;
    static int mapTrack;

    @Test
    @Order(1)
    void escapeFromTheFighterReturnsToTheMapEmptyHanded() {
        Phone.startNewGame();
        int money = GameMain.money, exp = GameMain.roles[0].exp;
        // The fighter stands down and right of the spawn cell; talking to him starts his fight.
        NewGameTest.step(Phone.DOWN);
        NewGameTest.step(Phone.RIGHT);
        Phone.press(Phone.FIRE);
        Phone.waitScene(19);
        // Command 4 (right of the centre) runs; it fails at times ("逃跑失败！") and is tried again.
        fight(() -> {
            Phone.press(Phone.RIGHT);
            Phone.press(Phone.FIRE);
            return true;
        });
        Phone.waitScene(7);
        assertEquals(money, GameMain.money);
        assertEquals(exp, GameMain.roles[0].exp);
    }

    @Test
    @Order(2)
    void aHealingItemRestoresHp() {
        // The wolf patrolling below the road catches the player five cells below the spawn.
        mapTrack = MusicPlayer.currentTrack;
        while (GameMain.npcs[0].posY < 240) {
            Phone.press(Phone.DOWN);
        }
        Phone.waitScene(19);
        assertEquals(1, MusicPlayer.currentTrack, "the battle music");
        // A roaming foe of type 2 is a hard one: triple hp, double experience.
        for (Unit u : BattleScreen.units) {
            int[] f = FileLoader.formulaDefs[FileLoader.fighterDefs[u.type][0]];
            if (u.facing == 1) {
                assertEquals(3 * DrawUtil.grow(f[0], f[1], u.level - 1), u.maxHp);
                assertEquals(2 * DrawUtil.grow(f[9], f[10], u.level - 1), u.exp);
            }
        }
        boolean[] healed = {false};
        fight(() -> {
            int hurt = BattleScreen.units[0].hp < BattleScreen.units[0].maxHp ? 0 : BattleScreen.units[1].hp < BattleScreen.units[1].maxHp ? 1 : -1;
            if (hurt < 0) {
                return attack();
            }
            Unit u = BattleScreen.units[hurt];
            int hp = u.hp, count = ((short[]) GameMain.itemSlots.elementAt(0))[2];
            // Command 2 (below the centre) opens the bag; the first cell holds the heal (item 0).
            Phone.press(Phone.DOWN);
            Phone.press(Phone.FIRE);
            Phone.press(Phone.FIRE);
            // The cursor starts on the actor: down moves it to the second member, up back.
            if (hurt != BattleScreen.activeIndex) {
                Phone.press(hurt == 1 ? Phone.DOWN : Phone.UP);
            }
            Phone.press(Phone.FIRE);
            Phone.waitUntil(() -> u.hp > hp, "the heal");
            assertEquals(count - 1, ((short[]) GameMain.itemSlots.elementAt(0))[2]);
            healed[0] = true;
            return false;
        });
        assertTrue(healed[0]);
    }

    @Test
    @Order(3)
    void winningWithAttacksRaisesExperienceAndMoney() {
        int money = GameMain.money, level = GameMain.roles[0].level, exp = GameMain.roles[0].exp;
        // The hard wolf's rolls can beat the party: its hp is kept full, so only the win is tried.
        fight(() -> {
            for (Unit u : BattleScreen.units) {
                if (u.facing != 1 && u.hp > 0) {
                    u.hp = u.maxHp;
                }
            }
            return attack();
        });
        assertEquals(1, BattleScreen.result);
        // The rewards, then the level-up panels, each closed by a key.
        while (MessageBox.scene == 19) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitScene(7);
        assertEquals(mapTrack, MusicPlayer.currentTrack, "the map's music again");
        assertTrue(GameMain.money > money);
        assertTrue(GameMain.roles[0].level > level || GameMain.roles[0].exp > exp);
    }

    @Test
    @Order(4)
    void defeatShowsTheUnpaidReviveThenGameOverThenTheTitle() {
        // Up to the road, east through the gate to the sand, whose level-2 foes beat a new party.
        while (GameMain.npcs[0].posY > 192) {
            NewGameTest.step(Phone.UP);
        }
        NewGameTest.steps(Phone.RIGHT, 15);
        MessageBox.instance.keyPressed(Phone.RIGHT);
        Phone.waitUntil(() -> GameMain.tileMap.kind == 2, "the sand");
        MessageBox.instance.keyReleased(Phone.RIGHT);
        Phone.waitScene(7);
        // The first arrival: the traveler's words.
        NewGameTest.read();
        NewGameTest.waitIdle();
        // The wolf of the sand patrols five cells below the arrival cell.
        while (MessageBox.scene == 7) {
            Phone.press(Phone.DOWN);
        }
        Phone.waitScene(19);
        fight(BattleTest::attack);
        assertEquals(0, BattleScreen.result);
        // The mall is open (flag 80), so the revive pay point is offered; left, it answers unpaid.
        Display display = Display.getDisplay(GMIDlet.instance);
        Phone.waitUntil(() -> display.getCurrent() instanceof Form, "revive pay screen");
        Phone.waitUntil(() -> MallTest.softCommand() != null, "command on a soft key");
        MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(MallTest.softCommand(), display.getCurrent());
        Phone.waitScene(9);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(8);
        Phone.press(Phone.FIRE);
        Phone.waitScene(2);
    }

    @Test
    @Order(5)
    void theSkillListScrollsSoTheFifthSkillIsInItsFourRows() throws ReflectiveOperationException {
        GameMenu2.setList(null, new short[] {2, 3, 4, 5, 6}, true);
        for (int i = 0; i < 4; i++) {
            GameMenu2.handleBattleSkillKey(Phone.DOWN);
        }
        assertEquals(4, GameMenu2.selectedIndex);
        java.lang.reflect.Field f = GameMenu2.class.getDeclaredField("listOffset");
        f.setAccessible(true);
        assertEquals(1, f.getInt(null), "the list draws rows listOffset to listOffset + 3");
    }

    /** Command 0 (the centre) then the first target offered. */
    static boolean attack() {
        Phone.press(Phone.FIRE);
        Phone.press(Phone.FIRE);
        return true;
    }

    /** Plays until the outcome is known, or turn, run at each party command menu, says stop. */
    static void fight(java.util.function.BooleanSupplier turn) {
        // Battles run on frame counts; a faster clock than the new game's 45 ms keeps them short.
        // Walks keep the slower clock, so a key is let go before the next cell is claimed.
        short walkDelay = GMIDlet.frameDelay;
        GMIDlet.frameDelay = 5;
        try {
            long end = System.currentTimeMillis() + 60000;
            Display display = Display.getDisplay(GMIDlet.instance);
            // A defeat may open the revive pay screen before the state reads the result.
            while (MessageBox.scene == 19 && state() < RESULT && display.getCurrent() == GMIDlet.instance.canvas) {
                assertTrue(System.currentTimeMillis() < end, "the battle goes on");
                if (MessageBox.msgState != 0) {
                    Phone.closeBox();
                } else if (state() == CMD_MENU && !turn.getAsBoolean()) {
                    return;
                } else {
                    Phone.frames(1);
                }
            }
        } finally {
            GMIDlet.frameDelay = walkDelay;
        }
    }

    static int state() {
        try {
            java.lang.reflect.Field f = BattleScreen.class.getDeclaredField("battleState");
            f.setAccessible(true);
            return f.getByte(null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
