import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Resource reading and the event-script engine.
 *
 * <pre>
 * /data/script.dat (big-endian, DataInputStream), read once per loadGlobalEvents:
 *   short nStr;    nStr  x { short byteLen; byteLen x byte UTF-8 }   -> stringTable (string pool)
 *   short nInt;    nInt  x int                                       -> intTable    (int pool)
 *   short nArr;    nArr  x { short n; n x short }                    -> arrayTable  (array pool)
 *   short nScript; nScript x { short nRows;
 *                              nRows x { short len; short opcode; (len - 1) x short operand } }
 * A row is kept as short[len]: [0] the opcode, [1..] its operands, resolved when it runs.
 * Script 0 is the start-up script (run by loadGlobalEvents), script n >= 1 a level script
 * (runScript(n)) or a script bound to a trigger (TALK, AREA).
 *
 * Operand kinds (StringUtil):
 *   v  evalValue: ref >= 0 is a 15-bit signed literal (0x7FFF is -1), ref < 0 is
 *      intTable[ref & 0x7FFF]
 *   s  textAt: stringTable[ref]
 *   a  evalArray: arrayTable[ref]
 *   f  readFlag: a literal v operand (no int pool), non-zero is true
 *   n  npc index, a v operand into GameMain.npcs
 *   row  a v operand: a row index in the same script
 * Arrays hold refs again (resolved by the callee) for START (4: first level script, frame delay,
 * active npc, a:party), MAP (8, see TileMap.applyConfig) and each NPCS row (6, see
 * BirdActor.applyStats); the arrays of ROLES (levels), PATH/PATROL (x, y pairs), PARTY and SHOP
 * (ids) hold plain values. Positions are those of BirdActor (posX, posY): an actor at (x, y)
 * stands on the tile whose bottom edge is y.
 * W = waits: hands this to the setter with a fresh arg and stops until onDone(arg).
 * The script also stops after any command that opens an overlay (MessageBox.msgState != 0,
 * it goes on in tick once the overlay is closed) or changes the scene (it goes on in tick back
 * in scene 7).
 *
 * op name       operands            calls
 *  0 END                            ends the script
 *  1 JUMP       v:row               goes on at row
 *  2 IFFLAG     v:flag v:val v:row  goes on at row unless StringUtil.flags[flag] == val
 *  3 IFCHOICE   v:index v:row       goes on at row unless MessageBox.choiceIndex == index
 *  4 SETFLAG    v:flag v:val        StringUtil.flags[flag] = val
 *  5 TALK       n v:script          binds script to fire pressed facing npc n
 *  6 AREA       v:x v:y v:w v:h v:script  binds script to the player stepping onto a cell
 *                                   whose position lies in that map-pixel box
 *  7 ROLES      s:names(csv) a:levels     GameMain.loadRoles
 *  8 START      a:startup           GameMain.initNewGame
 *  9 MAP        a:config            GameMain.tileMap.applyConfig
 * 10 NPCS       a:row ...           GameMain.loadNpcs (one array per npc)
 * 11 GOTO       v:script v:x v:y v:dir f:visible  GameMain.setSpawn, GameMain.setPendingScript
 * 12 THEEND                         GameMain.endGame
 * 13 SAY        v:portrait s:name s:text  MessageBox.showPortraitText(portrait, 0, name, text)
 * 14 ASK        s:title s:items(csv) f:cancel  MessageBox.showChoices
 * 15 SCROLL     s:text              MessageBox.showCredits
 * 16 PROMPT     v                   MessageBox.finishMessage
 * 17 PUT        n v:x v:y v:dir     BirdActor.spawn
 * 18 SHOW       n f                 BirdActor.setVisible
 * 19 STEP       n f:turnBack v:tiles   W BirdActor.startRoute
 * 20 PATH       n a:xy              W BirdActor.setWaypoints
 * 21 PATROL     n a:xy              BirdActor.setPatrolRoute
 * 22 ANIM       n v:state           W BirdActor.startPause
 * 23 WAIT       n v:ticks           W BirdActor.startBusyTimer
 * 24 DELAY      n v:index           BirdActor.setFrameDelay
 * 25 SPEED      n v:index           BirdActor.setMoveSpeed
 * 26 ICON       n v:id              W BirdActor.setEffect
 * 27 MARK       n v:task            BirdActor.setMarker
 * 28 BLINK      n v:ticks v:period  W BirdActor.blinkPeriod, blinkTicks
 * 29 BUBBLE     n f                 BirdActor.hasBubble (loads its image, group 1 index 4)
 * 30 HALT                           GameMain.handleNpcRevive
 * 31 FADE       f:in                W GameMain.startFade (callback GameMain.setPendingCallback)
 * 32 BARS       v:speed (+1 / -1)   W GameMain.barSpeed (callback GameMain.setPendingCallback)
 * 33 PAN        n v:step            W GameMain.cameraLocked/cameraX/cameraY to npc n
 *                                     (getTargetX/getTargetY), TileMap.scrollStep,
 *                                     TileMap.snapping, tileMap.setCallback
 * 34 FOLLOW                         GameMain.cameraLocked = false
 * 35 SHAKE      v:ticks v:step      GameMain.shakeTicks, shakeStep
 * 36 LAYER      v:index f           GameMain.layerVisible[index]
 * 37 WEATHER    v                   TileMap.effectState
 * 38 POINTER    v:index v:x v:y     TileMap.selectedIndex, cursorX, cursorY
 * 39 OVL_LOAD   v:stage             TileMap.startStage
 * 40 OVL_ADD    v:type v:x v:y v:flip v:key  TileMap.queueEvent
 * 41 OVL_DEL    v:key               TileMap.cancelEvents
 * 42 OVL_INSET  v                   TileMap.stage
 * 43 FREEZE     f                   GameMain.levelFrozen
 * 44 MUSICOFF                       MusicPlayer.stopAndClose
 * 45 POTENTIAL  v                   GameMain.addPotential
 * 46 QUEST      v:tab v:task        TaskManager.startTask
 * 47 QUESTDONE  v:task              TaskManager.finishTask
 * 48 PARTY      a:ids               GameMain.partyIds, GameMain.reloadParty
 * 49 SELL       v:panel             GameMenu2.openSellList(panel, 0)
 * 50 TUTORIAL                       GameMenu2.skillLearnMode = true
 * 51 FOE        v:type v:hp v:level s:name  GameMain.queueFoe
 * 52 FIGHT      f:canEscape f:canLose f:hardFoes  GameMain.startFight(false, ...)
 * 53 ONTURN     v:unit              Unit.callback/callbackArg: in battle W for the end of
 *                                     BattleScreen.units[unit]'s turn; before a battle it arms
 *                                     party member unit (roles[partyIds[unit]], the same Unit in
 *                                     battle) and goes on, so the script wakes in the battle
 *                                     that the next FIGHT starts
 * 54 FORCE      v:unit v:target v:skill  BattleScreen.forceAction
 * 55 BOSS       f                   BattleScreen.isBoss
 * 56 AUTO       f                   BattleScreen.autoCombat
 * 57 BATTLEMAP  v                   BattleScreen.currentMapId
 * 58 SHOP       v:kind a:ids v      GameMenu2.openShop (the goods of that kind, one each)
 * </pre>
 * Every holder drops its callback after calling it (a callback set while it calls would be
 * lost), so outside battle onDone only clears the wait and tick goes on the next frame in scene 7;
 * in battle (BattleScreen.units set) onDone goes on at once.
 */
public class ResourceLoader extends Callback {
    static String[] stringTable;
    static int[] intTable;
    static short[][] arrayTable;
    static boolean inputEnabled = true;

    /** The one callback handed to the setters. */
    static ResourceLoader instance = new ResourceLoader();
    private static short[][][] scripts;
    /** Rows of the running script, null when none runs. */
    private static short[][] rows;
    private static int pc;
    private static boolean waiting;
    private static boolean running;
    /** The arg handed with the latest callback; only that one resumes. */
    static short serial;
    private static Vector talkTriggers = new Vector();
    private static Vector areaTriggers = new Vector();
    private static int lastX = -1;
    private static int lastY = -1;
    private static boolean preloaded;

    /** Reads the whole resource; null when it is missing. */
    static DataInputStream openStream(String path) {
        byte[] data = readAll(path);
        if (data == null) {
            return null;
        }
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    static String loadText(String path) {
        try {
            return new String(readAll(path), "UTF-8");
        } catch (IOException e) {
            return null;
        }
    }

    private static byte[] readAll(String path) {
        InputStream in = ResourceLoader.class.getResourceAsStream(path);
        if (in == null) {
            return null;
        }
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[1024];
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            in.close();
            return out.toByteArray();
        } catch (IOException e) {
            return null;
        }
    }

    /** New game: the progress flags are the script variables. */
    static void resetVars() {
        StringUtil.flags = new byte[300];
    }

    static void loadGlobalEvents() throws Exception {
        loadScripts(openStream("/data/script.dat"));
        Callback.enabled = true;
        start(0);
    }

    static void loadScripts(DataInputStream in) throws IOException {
        stringTable = new String[in.readShort()];
        for (int i = 0; i < stringTable.length; i++) {
            byte[] bytes = new byte[in.readShort()];
            in.readFully(bytes);
            stringTable[i] = new String(bytes, "UTF-8");
        }
        intTable = new int[in.readShort()];
        for (int i = 0; i < intTable.length; i++) {
            intTable[i] = in.readInt();
        }
        arrayTable = new short[in.readShort()][];
        for (int i = 0; i < arrayTable.length; i++) {
            arrayTable[i] = new short[in.readShort()];
            for (int j = 0; j < arrayTable[i].length; j++) {
                arrayTable[i][j] = in.readShort();
            }
        }
        scripts = new short[in.readShort()][][];
        for (int i = 0; i < scripts.length; i++) {
            scripts[i] = new short[in.readShort()][];
            for (int j = 0; j < scripts[i].length; j++) {
                scripts[i][j] = new short[in.readShort()];
                for (int k = 0; k < scripts[i][j].length; k++) {
                    scripts[i][j][k] = in.readShort();
                }
            }
        }
        in.close();
    }

    /** Runs level script id until its first wait; tick goes on with the rest. */
    static void runScript(int id) {
        Callback.enabled = true;
        start(id);
    }

    private static void start(int id) {
        rows = scripts[id];
        pc = 0;
        waiting = false;
        inputEnabled = false;
        run();
    }

    private static void stop() {
        rows = null;
        waiting = false;
        inputEnabled = true;
    }

    private static void run() {
        running = true;
        while (rows != null && !waiting && Callback.enabled) {
            if (pc >= rows.length) {
                stop();
                break;
            }
            byte scene = MessageBox.scene;
            execute(rows[pc++]);
            if (MessageBox.msgState != 0 || MessageBox.scene != scene) {
                break;
            }
        }
        running = false;
    }

    /** Called each frame in scene 7 while no overlay is open. */
    static void tick() {
        if (!Callback.enabled) {
            return;
        }
        if (rows != null) {
            run();
            return;
        }
        BirdActor player = GameMain.npcs[GameMain.activeNpc];
        if (!player.atGrid) {
            return;
        }
        if (MessageBox.actionPressed) {
            MessageBox.actionPressed = false;
            int dir = player.targetDir;
            int dx = dir == 1 ? 1 : (dir == 3 ? -1 : 0);
            int dy = dir == 2 ? 1 : (dir == 0 ? -1 : 0);
            int hit = GameMain.findCollidingNpc(GameMain.activeNpc, player.targetX + dx * TileMap.tileWidth, player.targetY + dy * TileMap.tileHeight, player.width, player.height);
            for (int i = 0; i < talkTriggers.size(); i++) {
                int[] t = (int[]) talkTriggers.elementAt(i);
                if (t[0] == hit) {
                    start(t[1]);
                    return;
                }
            }
        }
        // Areas fire when the player arrives on a new cell, not on the cell it starts on.
        int x = player.getTargetX();
        int y = player.getTargetY();
        if (x == lastX && y == lastY) {
            return;
        }
        boolean moved = lastX != -1;
        lastX = x;
        lastY = y;
        for (int i = 0; moved && i < areaTriggers.size(); i++) {
            int[] t = (int[]) areaTriggers.elementAt(i);
            if (x >= t[0] && x < t[0] + t[2] && y >= t[1] && y < t[1] + t[3]) {
                start(t[4]);
                return;
            }
        }
    }

    /** Drops the running script, its wait and the level's triggers. */
    static void clearScripts() {
        stop();
        talkTriggers.removeAllElements();
        areaTriggers.removeAllElements();
        lastX = -1;
        lastY = -1;
    }

    /** Nothing is loaded ahead: enterLevel itself loads the npc sprites and fighters. */
    static void beginPreload() {
        preloaded = true;
    }

    static boolean isPreloaded() {
        return preloaded;
    }

    /** A map overlay has ended (TileMap.cancelEvents); only OVL_DEL removes overlays and goes on by itself. */
    static void endEvent(int kind, int id) {
    }

    void onDone(short arg) {
        if (!Callback.enabled || rows == null || arg != serial) {
            return;
        }
        waiting = false;
        if (!running && BattleScreen.units != null) {
            run();
        }
    }

    private static short hold() {
        waiting = true;
        return ++serial;
    }

    private static int v(short[] row, int i) {
        return StringUtil.evalValue(row[i], stringTable, intTable);
    }

    private static String s(short[] row, int i) {
        return StringUtil.textAt(row[i], stringTable);
    }

    private static short[] a(short[] row, int i) {
        return StringUtil.evalArray(row[i], arrayTable);
    }

    private static boolean f(short[] row, int i) {
        return StringUtil.readFlag(row[i], stringTable);
    }

    private static void execute(short[] row) {
        BirdActor npc = null;
        switch (row[0]) {
            case 17: case 18: case 19: case 20: case 21: case 22: case 23: case 24:
            case 25: case 26: case 27: case 28: case 29: case 33:
                npc = GameMain.npcs[v(row, 1)];
                break;
        }
        switch (row[0]) {
            case 0:
                stop();
                break;
            case 1:
                pc = v(row, 1);
                break;
            case 2:
                if (StringUtil.flags[v(row, 1)] != v(row, 2)) {
                    pc = v(row, 3);
                }
                break;
            case 3:
                if (MessageBox.choiceIndex != v(row, 1)) {
                    pc = v(row, 2);
                }
                break;
            case 4:
                StringUtil.flags[v(row, 1)] = (byte) v(row, 2);
                break;
            case 5:
                talkTriggers.addElement(new int[] { v(row, 1), v(row, 2) });
                break;
            case 6:
                areaTriggers.addElement(new int[] { v(row, 1), v(row, 2), v(row, 3), v(row, 4), v(row, 5) });
                break;
            case 7:
                GameMain.loadRoles(StringUtil.split(s(row, 1), ","), a(row, 2));
                break;
            case 8:
                GameMain.initNewGame(a(row, 1));
                break;
            case 9:
                GameMain.tileMap.applyConfig(a(row, 1));
                break;
            case 10: {
                short[][] npcRows = new short[row.length - 1][];
                for (int i = 0; i < npcRows.length; i++) {
                    npcRows[i] = a(row, i + 1);
                }
                GameMain.loadNpcs(npcRows);
                break;
            }
            case 11:
                GameMain.setSpawn(v(row, 2), v(row, 3), v(row, 4), f(row, 5));
                GameMain.setPendingScript(v(row, 1));
                break;
            case 12:
                GameMain.endGame();
                break;
            case 13:
                MessageBox.showPortraitText(v(row, 1), 0, s(row, 2), s(row, 3));
                break;
            case 14:
                MessageBox.showChoices(s(row, 1), StringUtil.split(s(row, 2), ","), f(row, 3));
                break;
            case 15:
                MessageBox.showCredits(s(row, 1));
                break;
            case 16:
                MessageBox.finishMessage(v(row, 1));
                break;
            case 17:
                npc.spawn(v(row, 2), v(row, 3), v(row, 4));
                break;
            case 18:
                npc.setVisible(f(row, 2));
                break;
            case 19:
                npc.setCallback(instance, hold());
                npc.startRoute(f(row, 2), v(row, 3));
                break;
            case 20:
                npc.setCallback(instance, hold());
                npc.setWaypoints(a(row, 2));
                break;
            case 21:
                npc.setPatrolRoute(a(row, 2));
                break;
            case 22:
                npc.setCallback(instance, hold());
                npc.startPause(v(row, 2));
                break;
            case 23:
                npc.setCallback(instance, hold());
                npc.startBusyTimer(v(row, 2));
                break;
            case 24:
                npc.setFrameDelay(v(row, 2));
                break;
            case 25:
                npc.setMoveSpeed(v(row, 2));
                break;
            case 26:
                npc.setCallback(instance, hold());
                npc.setEffect(v(row, 2));
                break;
            case 27:
                npc.setMarker(v(row, 2));
                break;
            case 28:
                npc.setCallback(instance, hold());
                npc.blinkPeriod = (short) v(row, 3);
                npc.blinkTicks = (short) v(row, 2);
                break;
            case 29:
                // Nothing else loads the bubble image (group 1, index 4).
                DrawUtil.loadImages(1, new String[] { "4" });
                npc.hasBubble = f(row, 2);
                break;
            case 30:
                GameMain.handleNpcRevive();
                break;
            case 31:
                GameMain.setPendingCallback(instance, hold());
                GameMain.startFade(f(row, 1));
                break;
            case 32:
                GameMain.setPendingCallback(instance, hold());
                GameMain.barSpeed = v(row, 1);
                break;
            case 33:
                GameMain.tileMap.setCallback(instance, hold());
                GameMain.cameraX = npc.getTargetX() + npc.width / 2;
                GameMain.cameraY = npc.getTargetY() - TileMap.tileWidth / 2 + npc.height / 2;
                GameMain.cameraLocked = true;
                TileMap.scrollStep = (byte) v(row, 2);
                TileMap.snapping = true;
                break;
            case 34:
                GameMain.cameraLocked = false;
                break;
            case 35:
                GameMain.shakeStep = v(row, 2);
                GameMain.shakeTicks = v(row, 1);
                break;
            case 36:
                GameMain.layerVisible[v(row, 1)] = f(row, 2);
                break;
            case 37:
                TileMap.effectState = (byte) v(row, 1);
                break;
            case 38:
                TileMap.selectedIndex = v(row, 1);
                TileMap.cursorX = v(row, 2);
                TileMap.cursorY = v(row, 3);
                break;
            case 39:
                TileMap.startStage(v(row, 1));
                break;
            case 40:
                TileMap.queueEvent(v(row, 1), v(row, 2), v(row, 3), v(row, 4), v(row, 5));
                break;
            case 41:
                TileMap.cancelEvents(v(row, 1));
                break;
            case 42:
                TileMap.stage = (byte) v(row, 1);
                break;
            case 43:
                GameMain.levelFrozen = f(row, 1);
                break;
            case 44:
                MusicPlayer.stopAndClose();
                break;
            case 45:
                GameMain.addPotential(v(row, 1));
                break;
            case 46:
                TaskManager.startTask(v(row, 1), v(row, 2));
                break;
            case 47:
                TaskManager.finishTask(v(row, 1));
                break;
            case 48:
                GameMain.partyIds = a(row, 1);
                GameMain.reloadParty();
                break;
            case 49:
                GameMenu2.openSellList(v(row, 1), 0);
                break;
            case 50:
                GameMenu2.skillLearnMode = true;
                break;
            case 51:
                GameMain.queueFoe(v(row, 1), v(row, 2), v(row, 3), s(row, 4));
                break;
            case 52:
                GameMain.startFight(false, f(row, 1), f(row, 2), f(row, 3));
                break;
            case 53: {
                Unit unit;
                if (BattleScreen.units != null) {
                    unit = BattleScreen.units[v(row, 1)];
                    unit.callbackArg = hold();
                } else {
                    unit = GameMain.roles[GameMain.partyIds[v(row, 1)]];
                    unit.callbackArg = ++serial;
                }
                unit.callback = instance;
                break;
            }
            case 54:
                BattleScreen.forceAction(v(row, 1), v(row, 2), v(row, 3));
                break;
            case 55:
                BattleScreen.isBoss = f(row, 1);
                break;
            case 56:
                BattleScreen.autoCombat = f(row, 1);
                break;
            case 57:
                BattleScreen.currentMapId = (byte) v(row, 1);
                break;
            case 58:
                GameMenu2.openShop(v(row, 1), a(row, 2), v(row, 3));
                break;
        }
    }
}
