import static org.junit.jupiter.api.Assertions.*;

import java.io.*;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

/** A new game as a player meets it, in one run: each test goes on from where the one before left. */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class NewGameTest {

    static BirdActor player() {
        return GameMain.npcs[GameMain.activeNpc];
    }

    static void assertCell(int col, int row) {
        assertEquals(col * 16 + "," + row * 16, player().posX + "," + player().posY);
    }

    /**
     * One step: a tap, the key let go at once, so the walk stops at the next cell however late
     * this thread runs again. Two frames later the walk (or the turn to a wall) has begun.
     */
    static void step(int key) {
        waitIdle();
        MessageBox.instance.keyPressed(key);
        MessageBox.instance.keyReleased(key);
        Phone.frames(2);
        waitIdle();
    }

    static void steps(int key, int n) {
        for (int i = 0; i < n; i++) {
            step(key);
        }
    }

    /** Waits until the player has control again: no script, no box, on the grid, in scene 7. */
    static void waitIdle() {
        Phone.waitUntil(() -> MessageBox.scene == 7 && ResourceLoader.inputEnabled && MessageBox.msgState == 0
                && player().atGrid && player().state == -1, "the player's control");
    }

    /** Presses fire until the boxes that open one after another close; stops at a choice box. */
    static void read() {
        Phone.waitUntil(() -> MessageBox.msgState != 0, "a box");
        do {
            while (MessageBox.msgState == 1 || MessageBox.msgState == 2) {
                Phone.closeBox();
            }
            Phone.frames(3);
        } while (MessageBox.msgState == 1 || MessageBox.msgState == 2);
    }

    @Test
    @Order(1)
    void newGameReachesTheVillage() {
        Phone.startNewGame();
        // A faster clock than the new game's 45 ms keeps the walks and cut-scenes short.
        GMIDlet.frameDelay = 10;
        assertEquals("小村", GameMain.tileMap.label);
        assertEquals(9, GameMain.npcs.length);
        assertEquals(2, GameMain.partyIds.length);
        waitIdle();
        assertCell(7, 10);
    }

    @Test
    @Order(2)
    void aWalkIntoAWallStops() {
        step(Phone.UP);
        step(Phone.LEFT);
        assertCell(6, 9);
        step(Phone.LEFT);
        assertCell(6, 9);
        assertEquals(3, player().targetDir, "the player turns to the wall");
    }

    @Test
    @Order(3)
    void theEldersChoiceTakesItsBranch() {
        step(Phone.RIGHT);
        steps(Phone.UP, 2);
        assertCell(7, 7);
        Phone.press(Phone.FIRE);
        read();
        assertEquals(4, MessageBox.msgState, "after the greeting the elder asks");
        assertEquals(2, TaskManager.taskStates[0], "the greeting started the story task");
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        read();
        waitIdle();
        assertEquals(0, TaskManager.taskStates[1], "'later' starts no quest");
        Phone.press(Phone.FIRE);
        Phone.waitUntil(() -> MessageBox.msgState == 4, "the question again, without the greeting");
        Phone.press(Phone.FIRE);
        read();
        waitIdle();
        assertEquals(1, TaskManager.taskStates[1], "'yes' starts the quest");
        assertEquals(1, StringUtil.flags[2]);
        Phone.press('*');
        Phone.waitScene(30);
        Phone.press(Phone.RIGHT);
        assertEquals(1, GameMenu2.itemIds.length, "the quest tab lists the quest");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitScene(7);
    }

    @Test
    @Order(4)
    void theEastGateLeadsToTheSandAndBack() {
        steps(Phone.DOWN, 5);
        assertCell(7, 12);
        steps(Phone.RIGHT, 15);
        assertCell(22, 12);
        assertEquals(144, TileMap.cameraX, "the camera followed and stopped at the east edge");
        MessageBox.instance.keyPressed(Phone.RIGHT);
        Phone.waitUntil(() -> "沙地".equals(GameMain.tileMap.label), "the sand");
        MessageBox.instance.keyReleased(Phone.RIGHT);
        Phone.waitScene(7);
        assertCell(7, 3);
        read();
        assertEquals(3, TaskManager.taskStates[0], "arriving ends the story task");
        assertEquals(50, GameMain.money);
        read();
        waitIdle();
        steps(Phone.UP, 1);
        Phone.waitUntil(() -> "小村".equals(GameMain.tileMap.label), "the village");
        waitIdle();
        assertCell(22, 12);
    }

    @Test
    @Order(5)
    void theQuestFinishesWithItsReward() {
        step(Phone.RIGHT);
        Phone.waitUntil(() -> "沙地".equals(GameMain.tileMap.label), "the sand");
        waitIdle();
        steps(Phone.RIGHT, 5);
        steps(Phone.DOWN, 2);
        assertCell(12, 4);
        Phone.press(Phone.FIRE);
        read();
        waitIdle();
        assertEquals(2, TaskManager.taskStates[1], "the traveler's 信物 completes the quest's need");
        steps(Phone.UP, 1);
        steps(Phone.LEFT, 5);
        step(Phone.UP);
        Phone.waitUntil(() -> "小村".equals(GameMain.tileMap.label), "the village");
        waitIdle();
        steps(Phone.LEFT, 15);
        steps(Phone.UP, 5);
        assertCell(7, 7);
        Phone.press(Phone.FIRE);
        read();
        assertEquals(3, TaskManager.taskStates[1]);
        assertEquals(150, GameMain.money, "the quest paid 100");
    }

    @Test
    @Order(6)
    void aShorterPatrolRouteStartsAtItsFirstPoint() {
        BirdActor walker = new BirdActor(null, 99);
        walker.setFrameDelay(2);
        walker.spawn(96, 144, 3);
        walker.setPatrolRoute(new short[] {96, 144, 112, 144});
        // At the first point it heads for the second.
        walker.update();
        walker.setPatrolRoute(new short[] {96, 144});
        walker.update();
        walker.update();
    }

    /** Loads a task table of one task paying 100: its type, counted item (packed), target and list. */
    static void oneTask(int type, int item, int target, String list) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeUTF("t");
        out.writeUTF("d");
        out.writeByte(type);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(item);
        out.writeByte(target);
        out.writeShort(100);
        out.writeShort(0);
        out.writeByte(0);
        out.writeUTF(list);
        TaskManager.activeTasks.removeAllElements();
        TaskManager.loadTasks(new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        TaskManager.startTask(0, 0);
    }

    @Test
    @Order(7)
    void aTaskWhoseFirstItemsFindNoRoomStaysOpen() throws IOException {
        // 32000 of item 2 fit in no bag; 1 of item 1 fits.
        oneTask(0, 0, 0, "2,32000,1,1");
        int money = GameMain.money;
        TaskManager.finishTask(0);
        assertEquals(2, TaskManager.taskStates[0]);
        assertEquals(money, GameMain.money);
        read();
    }

    @Test
    @Order(8)
    void aCountingTaskGoesOnPastProgressThree() throws IOException {
        // Five of item 3, got as three and then two.
        oneTask(2, 3, 5, "Null");
        GameMain.addItems(0, 3, 3, false);
        GameMain.addItems(0, 3, 2, false);
        assertEquals(2, TaskManager.taskStates[0]);
    }
}
