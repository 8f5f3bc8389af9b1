/*
 * Runs a turn-based battle on a twelve-slot grid. initBattle builds the units array from the party
 * and foe data, and update, draw and handleKey then share static state: battleState, phaseTimer
 * (also the target cursor slot), activeIndex, targetIndex and units. Each turn goes from GS_WAIT,
 * which picks the fastest living, unlocked, idle unit, to GS_TURN_START, which applies poison or a
 * skip. Party units then pass through the command menu and target choice in handleKey, and other
 * units act through beginAction. When a side is wiped, GS_RESULT leads to rewards and repeated
 * level-up passes, all drawn and timed by draw.
 */
import java.util.Vector;

public final class BattleScreen {
    private static GameMain game;

    /**
     * The reference goes into a static field, so every BattleScreen instance shares the game
     * passed to the most recent constructor.
     */
    public BattleScreen(GameMain game) {
        this.game = game;
    }

    /**
     * Values of battleState. update, draw and handleKey each switch on it, and setState is the one
     * place that changes it together with lastState.
     */
    static final byte GS_PRE = 0;
    static final byte GS_WAIT = 1;
    static final byte GS_CMD_MENU = 2;
    static final byte GS_CMD_TARGET = 3;
    static final byte GS_TURN_START = 4;
    static final byte GS_ITEM_LIST = 5;
    static final byte GS_SKILL_LIST = 7;
    static final byte GS_RESULT = 8;
    static final byte GS_SHOP_LIST = 9;
    static final byte GS_SHOP_BUY = 10;
    static final byte GS_REWARDS = 11;
    static final byte GS_LEVEL_UP = 12;

    public static final int[][] PARTY_COORDS = {{60, 190}, {120, 190}, {180, 190}};

    /**
     * Screen positions of the twelve grid slots, taken in pairs per row (y 160, 190, 225). Slots 0
     * to 5 form the left half, where even slots are at x 60 and odd slots at x 35. Slots 6 to 11
     * form the right half, where even slots are at x 180 and odd slots at x 205. initBattle puts
     * foes on 0 to 5 and the party on 6 to 11, and the cursor code relies on this parity and the
     * split at 6.
     */
    public static final int[][] gridSlots = {
            {60, 160},
            {35, 160},
            {60, 190},
            {35, 190},
            {60, 225},
            {35, 225},
            {180, 160},
            {205, 160},
            {180, 190},
            {205, 190},
            {180, 225},
            {205, 225},
    };

    /**
     * Party units come first, then foes, in initBattle's spawn order. activeIndex, targetIndex and
     * the results of gridIndexFor are all indices into this array.
     */
    public static Unit[] units = null;

    // Frame counter of the current state; while a target is chosen it holds the cursor slot.
    private static int phaseTimer = 0;
    private static byte battleState = GS_PRE;
    /**
     * The state before the last setState. In GS_CMD_TARGET, cancel returns to it, and confirm only
     * acts when it is the command menu, the item list or the skill list.
     */
    static byte lastState = GS_PRE;
    /**
     * -1 while running, 0 party wiped, 1 enemies wiped, 2 when isBoss. showResult sends any value
     * other than 0 and 1 through its last branch.
     */
    public static byte result;
    /**
     * Read by the escape command (menu entry 4). When false, escape only shows a message and the
     * turn stays in the menu.
     */
    static boolean canEscape;
    static boolean canLose;
    /**
     * When true, the party actor gets no menu, and draw hands the turn to beginAction. In
     * handleKey, key 48 first clears it and then, in the command menu, toggles it back on. As a
     * result that key turns it on in the menu and off in any other state.
     */
    private static boolean controlPaused;

    /**
     * Index into units of the unit whose turn it is. It is set in GS_WAIT and read by the turn,
     * menu, target and key handling.
     */
    static byte activeIndex = 0;

    /**
     * Tested first in GS_WAIT, so it overrides a wiped side.
     */
    static boolean isBoss;

    /**
     * When false, handleKey ignores every key and GS_WAIT stops choosing the next actor, so the
     * battle stalls after the current action. initBattle sets it back to true.
     */
    static boolean autoCombat = true;
    /**
     * Frames GS_WAIT waits before it picks the next actor. beginAction and a confirmed target both
     * set it to 5.
     */
    byte commandDelay = 0;
    /**
     * Index into units that assignTargets uses for single targets and as the first entry of the
     * two-target mode.
     */
    public static byte targetIndex;
    /**
     * Text shown during GS_TURN_START for poison or a skipped turn. It is null when the actor acts
     * normally, and showMessage then draws nothing.
     */
    private String statusMessage;
    /**
     * Selects the battle background in draw. Only map 0 loads an image in initBattle.
     */
    static byte currentMapId;

    /**
     * Per-frame motion of floating texts, indexed by entry frame ft[4]. Row 0 is the x offset and
     * row 1 the y offset, so most texts rise 35 px over 9 frames and then are removed.
     */
    private byte[][] labelOffsets = new byte[][]{
        { 0, 0, 0, 0, 0, 0, 0, 0, 0 },
        { 0, -12, -18, -26, -30, -32, -35, -35, -35 }
    };

    // Entries are {value, type, x, y, frame, layer}.
    private static Vector floatingTexts = new Vector();
    /**
     * Highlighted command, 0 to 5. Value 0 is the centre button, 1 is left, 4 is right, 2 is
     * below, 3 is above, and 5 is the panel piece above 3, as the key handling shows.
     */
    private static int cursorInCommand;
    /**
     * Starts at units.length minus party size plus one, so 3 party and 4 foes give 5. Down and up
     * in target selection move it within 5 to 7 in that example.
     */
    int placeLimit;

    /**
     * Scales the per-unit gain expGain.
     */
    private byte expMultiplier = 1;

    /**
     * Scales the money grant moneyGain.
     */
    private byte moneyMultiplier = 1;

    /**
     * Draw-frame counter for the rewards and level-up panels. setState zeroes it, and handleKey
     * reads it to time key acceptance.
     */
    private static int rewardTimer;
    /**
     * Worked out once, at rewardTimer 15, and then redrawn on the rewards panel each frame.
     */
    private int moneyGain;
    private int expGain;
    /**
     * Name and new level of the unit raised in the current level-up pass. A null name tells draw
     * that no unit qualified.
     */
    private String levelUpName;
    private int levelUpLevel;

    /**
     * After this call, initBattle must run again before update, draw or handleKey, since they all
     * index units.
     */
    public static void clearUnits() {
        units = null;
    }

    /**
     * Every transition zeroes phaseTimer and rewardTimer and records the previous state, which
     * cancel and confirm in GS_CMD_TARGET rely on. Callers that seed phaseTimer, such as the
     * starting cursor slot, must do it after this call.
     */
    public static void setState(byte state) {
        phaseTimer = 0;
        lastState = battleState;
        battleState = state;
        rewardTimer = 0;
    }

    public final void initBattle() {
        // Each record is {entity index, camp, slot}. Camp 0 is party and camp 1 is foe, and the
        // list order becomes the units order.
        Vector spawnList = new Vector();

        if (GameMain.partyIds != null) {
            for (int i = 0; i < GameMain.partyIds.length; i++) {
                // slotAssignment gives null for counts outside 1 to 6, so the party and the foe
                // list must each hold 1 to 6 entries.
                byte slot = slotAssignment(GameMain.partyIds.length)[i];
                byte[] record = new byte[3];
                record[0] = (byte) i;
                record[1] = 0;
                // Adding 6 moves the party to the right half. For example, a 3-member party gets
                // slots 0, 3, 4, which become 6, 9, 10, at (180,160), (205,190) and (180,225).
                record[2] = (byte) (slot + 6);
                spawnList.addElement(record);
            }
        }

        if (GameMain.foes != null) {
            for (int i = 0; i < GameMain.foes.length; i++) {
                // Foes keep the left-half slots as slotAssignment returns them.
                byte slot = slotAssignment(GameMain.foes.length)[i];
                spawnList.addElement(new byte[]{
                        (byte) i, 1, slot
                });
            }
        }

        units = new Unit[spawnList.size()];
        for (int i = 0; i < spawnList.size(); i++) {
            byte[] spawn = (byte[]) spawnList.elementAt(i);
            byte entity = spawn[0];
            byte camp = spawn[1];
            byte slot = spawn[2];

            switch (camp) {
                // Party entries are the Unit objects held in GameMain.roles, so hp, statuses and
                // positions set during battle are set on those same objects. Their stats are
                // refreshed here; a foe's were set by load, with the hard-mode scaling.
                case 0 -> {
                    units[i] = GameMain.roles[GameMain.partyIds[entity]];
                    units[i].refreshStats();
                }
                case 1 -> {
                    units[i] = new Unit();
                    units[i].load(GameMain.foes[entity], GameMain.foeNames[entity]);
                }
                case 2 -> {
                    units[i] = new Unit();
                    units[i].load(null, null);
                }
                default -> {
                }
            }

            // Every unit gets 16 empty status pairs, party members included. Statuses left on
            // those shared objects from an earlier battle are therefore dropped. Index 2 holds the
            // poison amount, 4 the damage-rate bonus and 6 the resistance, each in column 1.
            units[i].statuses = new short[16][2];
            // facing doubles as the side: 0 is party, 1 is foe and 2 is a kind that fights with
            // the party. All targeting helpers and battleEnded compare it with these values.
            units[i].facing = camp;

            units[i].slot = slot;
            // Position comes only from the slot, so a unit's drawn place and its grid cell always
            // agree at the start.
            units[i].x = gridSlots[slot][0];
            units[i].y = gridSlots[slot][1];
            units[i].setState((byte) 0);
            // Each unit starts at a random animation frame from DrawUtil.randomInt(8).
            units[i].frame = DrawUtil.randomInt(8);
            // Clearing locked and the turn flags makes every unit eligible in the first round.
            units[i].locked = false;
            units[i].resetTurnFlags();
        }

        // Cleared here, after the foes were already loaded with the hard-mode scaling.
        GameMain.hardFoes = false;
        controlPaused = false;
        GameMain.inBattle = true;
        cursorInCommand = 0;
        phaseTimer = 0;
        isBoss = false;
        autoCombat = true;
        switch (currentMapId) {
            case 0 -> {
                DrawUtil.loadImages(1, new String[]{"0"});
            }
            default -> {
            }
        }
        // Same formula as the reset after a confirmed target. It is the lower bound that the up
        // key in GS_CMD_TARGET keeps.
        placeLimit = units.length - GameMain.partyIds.length + 1;
    }

    /**
     * Slot order for 1 to 6 units of one side. Even slots are the front column and rows run top,
     * middle, bottom. For example, 4 units give 0, 2, 4, 3: the front column, then the middle
     * back. Any other count returns null, which initBattle indexes without a check.
     */
    private static byte[] slotAssignment(int count) {
        return switch (count) {
            case 1 -> new byte[]{3};
            case 2 -> new byte[]{1, 5};
            case 3 -> new byte[]{0, 3, 4};
            case 4 -> new byte[]{0, 2, 4, 3};
            case 5 -> new byte[]{0, 2, 4, 1, 5};
            case 6 -> new byte[]{0, 2, 4, 1, 3, 5};
            default -> null;
        };
    }

    /**
     * pauseOthers leaves just one unit unpaused. While any unit is paused, GS_WAIT neither picks a
     * new actor nor reports a result, until resumeAll runs.
     */
    private static boolean anyPending() {
        for (int i = 0; i < units.length; i++) {
            if (units[i].paused) {
                return true;
            }
        }
        return false;
    }

    /**
     * Targets depend on data.targetMode. 0, 1, 4 and 7 hit units[targetIndex] only. 3 hits every
     * living ally kind of u, 5 up to two opponents, 6 every living opponent, and 8 every living
     * unit. Any other value leaves group null. targetIndex must be set before this call.
     */
    static void assignTargets(Unit u) {
        u.group = null;

        switch (u.data.targetMode) {
            case 0:
            case 1:
            case 4:
            case 7:
                u.group = new Unit[1];
                u.group[0] = units[targetIndex];
                return;
            case 3:
                assignTargetsByKind(u, allyKinds(u.facing));
                return;
            case 5: {
                byte[] possible = opponentKinds(u.facing);

                // The group holds the chosen target plus at most one more, capped by the number of
                // living opponents. With one opponent left, the loop below never runs.
                u.group = new Unit[Math.min(2, countMatching(possible))];
                u.group[0] = units[targetIndex];

                // Holds the units indices already taken, so the random second pick differs from
                // targetIndex. A second distinct living opponent exists only when targetIndex is
                // itself one of those counted.
                byte[] chosen = new byte[u.group.length];
                for (int i = 0; i < chosen.length; i++) {
                    chosen[i] = -1;
                }
                chosen[0] = targetIndex;

                int i = 1;
                while (i < u.group.length) {
                    // Draws random indices until one is a living opponent not yet chosen. The loop
                    // has no bound, so it depends on such a unit existing.
                    byte t = (byte) DrawUtil.randomInt(units.length - 1);
                    while (true) {
                        if (units[t].isAlive() && matchesAnyKind(units[t], possible)) {
                            boolean distinct = true;
                            for (int j = 0; j < i; j++) {
                                if (chosen[j] == t) {
                                    distinct = false;
                                    break;
                                }
                            }
                            if (distinct) {
                                u.group[i] = units[t];
                                chosen[i] = t;
                                i++;
                                break;
                            }
                        }
                        t = (byte) DrawUtil.randomInt(units.length - 1);
                    }
                }
                return;
            }
            case 6:
                assignTargetsByKind(u, opponentKinds(u.facing));
                return;
            case 8:
                assignTargetsByKind(u, new byte[]{0, 1, 2});
                break;
            default:
                break;
        }
    }

    /**
     * Fills group in units order with living units of the given kinds. start resumes the scan after
     * the last pick, so no unit appears twice. The length comes from countMatching with the same
     * kinds, so every entry gets filled.
     */
    private static void assignTargetsByKind(Unit u, byte[] kinds) {
        int start = 0;
        u.group = new Unit[countMatching(kinds)];
        for (int i = 0; i < u.group.length; i++) {
            boolean found = false;
            for (int j = start; j < units.length; j++) {
                // A unit matches when its facing equals any listed kind and it is alive, the same
                // test countMatching counts with.
                for (int k = 0; k < kinds.length; k++) {
                    if (units[j].facing == kinds[k] && units[j].isAlive()) {
                        u.group[i] = units[j];
                        found = true;
                        break;
                    }
                }
                if (found) {
                    start = j + 1;
                    break;
                }
            }
        }
    }

    /**
     * Counts living units whose facing is in kinds, so allies {0,2} with two party members and one
     * kind-2 unit give 3. The count is kept in a byte.
     */
    private static byte countMatching(byte[] kinds) {
        byte count = 0;
        for (int i = 0; i < units.length; i++) {
            for (int k = 0; k < kinds.length; k++) {
                if (units[i].facing == kinds[k] && units[i].isAlive()) {
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Kinds 0 and 2 share a side against kind 1. Any other facing gets null.
     */
    private static byte[] opponentKinds(int facing) {
        switch (facing) {
            case 0:
            case 2:
                return new byte[]{1};
            case 1:
                return new byte[]{0, 2};
            default:
                return null;
        }
    }

    private static byte[] allyKinds(int facing) {
        switch (facing) {
            case 0:
            case 2:
                return new byte[]{0, 2};
            case 1:
                return new byte[]{1};
            default:
                return null;
        }
    }

    /**
     * True when no living unit has this facing. update checks only facings 1 and 0, so kind-2
     * units alone do not keep the party side in the battle.
     */
    private static boolean battleEnded(byte facing) {
        for (int i = 0; i < units.length; i++) {
            if (units[i].facing == facing && units[i].isAlive()) {
                return false;
            }
        }
        return true;
    }

    /**
     * AI turn. aiMode selects the skill slot. Mode 1 picks a random non-first slot when chance
     * passes with 20 + level/2 (level 10 gives 25). Mode 2 uses slot 1 when turnCount is 1, 4, 7
     * and so on. Anything else uses slot 0. Mode 2 needs at least two skill slots.
     */
    private void beginAction(Unit caster) {
        // Slot 0 is the default for every mode, and for mode 1 when the unit has a single skill
        // slot.
        byte skillSlot = 0;
        switch (caster.aiMode) {
            case 1 -> {
                if (caster.skillSlots.length == 1) {
                    skillSlot = 0;
                } else if (DrawUtil.chance((byte) (20 + caster.level / 2))) {
                    // Picks among the slots after the first. For example, three slots give 1 or 2
                    // from randomRange(1, 2).
                    skillSlot = (byte) DrawUtil.randomRange(1, caster.skillSlots.length - 1);
                } else {
                    skillSlot = 0;
                }
            }
            case 2 -> {
                // turnCount values 1, 4, 7 leave remainder 1, so every third turn uses slot 1.
                if (caster.turnCount % 3 == 1) {
                    skillSlot = 1;
                }
            }
            default -> {
            }
        }

        GameMain.loadSkillInto(caster, caster.skillSlots[skillSlot], true);
        byte target = 0;
        // The target depends on the targetMode of the skill just loaded, so loadSkillInto must come
        // first. Modes 0 and 8 aim at the actor itself, 1 to 3 at a random ally, 4 to 6 at a
        // random opponent.
        switch (caster.data.targetMode) {
            // Mode 7 and unlisted modes keep target 0, the first entry of units.
            case 0, 8 -> target = activeIndex;
            case 1, 2, 3 -> {
                target = pickTarget(allyKinds(caster.facing));
            }
            case 4, 5, 6 -> {
                target = pickTarget(opponentKinds(caster.facing));
            }
            default -> {
            }
        }
        // targetIndex must be set before assignTargets, which reads it for the single and first
        // targets.
        targetIndex = target;
        assignTargets(caster);
        // active and step 0 start the action sequence, which takeTurn then runs each frame in
        // GS_WAIT.
        caster.active = true;
        caster.step = 0;
        // setState does not touch commandDelay, so the 5-frame wait set next survives the
        // transition.
        setState(GS_WAIT);
        commandDelay = 5;
    }

    /**
     * Retries random indices from DrawUtil.randomInt(units.length - 1) until one is alive and of a
     * listed kind. A candidate always exists in the battle loop: GS_WAIT only gets here when both
     * facing 0 and facing 1 still have a living unit, and ally modes include the actor itself.
     */
    private static byte pickTarget(byte[] candidateKinds) {
        byte t;
        for (t = (byte) DrawUtil.randomInt(units.length - 1);
             !units[t].isAlive() || !matchesAnyKind(units[t], candidateKinds);
             t = (byte) DrawUtil.randomInt(units.length - 1)) {
        }
        return t;
    }

    private static boolean matchesAnyKind(Unit u, byte[] kinds) {
        for (int i = 0; i < kinds.length; i++) {
            if (u.facing == kinds[i]) {
                return true;
            }
        }
        return false;
    }

    public final void update() {
        // Shake and unit animation advance every frame, whatever the state.
        GameMain.tickShake();
        for (int i = 0; i < units.length; i++) {
            units[i].tickAnimation();
        }

        switch (battleState) {
            case GS_PRE:
                // The opening message shows until phaseTimer reaches 8, on the eighth update.
                phaseTimer++;
                if (phaseTimer >= 8) {
                    setState(GS_WAIT);
                }
                break;

            case GS_WAIT: {
                // Every unit advances each frame, also once the outcome is known, and before the
                // outcome is read, so a unit felled this frame counts. Results wait below until no
                // unit is paused.
                for (int i = 0; i < units.length; i++) {
                    units[i].takeTurn();
                }

                if (isBoss) {
                    result = 2;
                } else if (battleEnded((byte) 1)) {
                    result = 1;
                } else if (battleEnded((byte) 0)) {
                    result = 0;
                } else {
                    result = -1;
                }

                if (result == -1) {
                    // A paused sequence holds the whole turn order, so no new actor starts while
                    // one unit runs alone.
                    if (anyPending()) {
                        break;
                    }

                    if (!autoCombat) {
                        break;
                    }

                    if (commandDelay > 0) {
                        commandDelay--;
                        break;
                    }
                    // A round ends when every unit with hp above 0 is locked. All locks and depth
                    // offsets are then cleared, so the search below sees every living unit again.
                    boolean allActed = true;
                    for (int i = 0; i < units.length; i++) {
                        if (!units[i].locked && units[i].hp > 0) {
                            allActed = false;
                            break;
                        }
                    }
                    if (allActed) {
                        for (int i = 0; i < units.length; i++) {
                            units[i].locked = false;
                            units[i].depthOffset = 0;
                        }
                    }

                    // Strict greater-than sends ties to the lowest index, so party members win
                    // ties with foes. For example, speeds 12, 15, 15 pick index 1. If no unit
                    // qualifies, index 0 is used.
                    byte nextIdx = 0;
                    short bestSpeed = -1;
                    for (int i = 0; i < units.length; i++) {
                        if (!units[i].locked && units[i].isAlive() && !units[i].active
                                && units[i].speed > bestSpeed) {
                            bestSpeed = units[i].speed;
                            nextIdx = (byte) i;
                        }
                    }

                    TileMap.resetCamera(0, 0);
                    activeIndex = nextIdx;
                    setState(GS_TURN_START);
                    cursorInCommand = 0;
                    // locked marks the unit as done for this round. The depthOffset raise lasts
                    // until the next round reset.
                    units[activeIndex].locked = true;
                    units[activeIndex].depthOffset += 10;
                    break;
                }
                // Once the result is set, the state changes only when no unit is paused, so a
                // running sequence finishes first.
                if (!anyPending()) {
                    setState(GS_RESULT);
                    GameMenu2.lineWidth = 8;
                }
                break;
            }

            case GS_TURN_START: {
                Unit actor = units[activeIndex];

                // phaseTimer 0 is the first frame of the turn, so poison ticks once per turn, not
                // once per frame.
                if (phaseTimer == 0) {
                    statusMessage = null;

                    if (actor.hasStatus(2)) {
                        statusMessage = actor.name + "毒发";
                        // Poison deals the amount stored in status 2 column 1, shown as a type-0
                        // floating text. hp is floored at 0, so hp 30 with poison 40 leaves 0, and
                        // the unit state becomes 5 instead of 4.
                        actor.damage = actor.statuses[2][1];
                        BattleScreen.addFloatingText(actor.damage, 0, actor.x, actor.y, actor.y + 2000);
                        actor.hp -= actor.damage;
                        actor.hp = Math.max(0, actor.hp);
                        actor.setState(actor.isAlive() ? (byte) 4 : (byte) 5);
                        actor.clearStatus11();
                    } else if (actor.hasDebuff()) {
                        statusMessage = actor.name + "不能行动";
                    } else {
                        // Jumping to 16 makes the increment below reach 17, so an unaffected actor
                        // acts in this same frame. A poison or skip message stays on screen for 16
                        // frames.
                        phaseTimer = 16;
                    }
                }
                BattleScreen.showMessage(statusMessage);

                phaseTimer++;
                if (phaseTimer > 15) {
                    // A unit killed by poison, or one under a debuff, ends its turn through
                    // finishAction and never acts. A poisoned unit that survives without a debuff
                    // still acts.
                    if (!actor.isAlive() || actor.hasDebuff()) {
                        actor.finishAction();
                        setState(GS_WAIT);
                        break;
                    }
                    // Party actors get the command menu, while foes and kind-2 units choose
                    // through beginAction.
                    switch (actor.facing) {
                        case 0:
                            setState(GS_CMD_MENU);
                            break;

                        case 1:
                        case 2:
                            beginAction(actor);
                            break;

                        default:
                            break;
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    public final void draw() {
        // Map 0 draws the background image at the camera, 30 px lower. Map 1 fills with 0 and map
        // 2 with 0xffffff.
        switch (currentMapId) {
            case 0:
                DrawUtil.drawImage(1, GameMain.tileMap.battleBackground, TileMap.cameraX, TileMap.cameraY + 30, (byte) 0, (byte) 0, 0);
                break;

            case 1:
                GameMain.fillScreen(0, 0);
                break;

            case 2:
                GameMain.fillScreen(0xffffff, 0);
                break;

            default:
                break;
        }

        // The same image is drawn at x 0 and x 120, the second with flag 1.
        DrawUtil.drawImage(11, 66, TileMap.cameraX, TileMap.cameraY, (byte) 0, (byte) 0, 11000);
        DrawUtil.drawImage(11, 66, TileMap.cameraX + 120, TileMap.cameraY, (byte) 0, (byte) 1, 11000);

        if (autoCombat && controlPaused) {
            // The auto label blinks, visible for 3 of every 6 ticks.
            if (MessageBox.tick % 6 < 3) {
                DrawUtil.drawOutlinedText("自动", TileMap.cameraX + 120, TileMap.cameraY + 50, (byte) 5, 0, 0xff0000, 11000);
            }
        }

        // Each entry is drawn by its type, and then its frame advances. It is removed once the
        // frame reaches totalFrame, which is 9 for every type except 2, and i-- keeps the scan on
        // the entry that moved into the freed index.
        for (int i = 0; i < floatingTexts.size(); i++) {
            int[] ft = (int[]) floatingTexts.elementAt(i);
            int totalFrame = labelOffsets[0].length;

            switch (ft[1]) {
                case 0:
                    // Values are capped at 99999. Five-digit values shift 10 px so the wider
                    // number stays centred.
                    ft[0] = Math.min(99999, ft[0]);
                    int offsetX2 = 0;
                    if (ft[0] > 9999) {
                        offsetX2 = 10;
                    }
                    DrawUtil.drawNumber(ft[0], 0, 0, ft[2] + labelOffsets[0][ft[4]] + offsetX2, ft[3] + labelOffsets[1][ft[4]], 11, 1, (byte) 5, ft[5]);
                    break;

                case 1:
                    ft[0] = Math.min(99999, ft[0]);
                    DrawUtil.drawNumber(ft[0], 0, 5, ft[2] + labelOffsets[0][ft[4]], ft[3] + labelOffsets[1][ft[4]], 11, 1, (byte) 5, ft[5]);
                    break;

                case 2:
                    ft[0] = Math.min(99999, ft[0]);
                    int offsetX = 0;
                    if (ft[0] > 9999) {
                        offsetX = 30;
                    } else if (ft[0] > 999) {
                        offsetX = 10;
                    }
                    int digits = DrawUtil.digitCount(ft[0]);
                    // Type 2 lives bounceOffsets.length + 2·digits + 5 frames. It never reads
                    // labelOffsets, so it never indexes past those 9 columns. Example: 3 digits
                    // span 74 px (24 each plus 2 gaps), so drawing starts 37 px left of ft[2].
                    totalFrame = DrawUtil.bounceOffsets.length + (digits << 1) + 5;
                    int startX = ft[2] - (digits * 24 + (digits - 1)) / 2;
                    DrawUtil.drawNumber(ft[0], 0, 1, startX + offsetX, ft[3] - 30, 24, 32, 1, 2, ft[5], ft[4]);
                    break;

                case 3:
                    // Types 3, 4 and 5 draw 44×23 regions at rows 0, 23 and 46 of the same image,
                    // centred by the 22 px shift and moved by labelOffsets.
                    DrawUtil.drawRegion(0, 2, ft[2] - 22 + labelOffsets[0][ft[4]], ft[3] + labelOffsets[1][ft[4]], 0, 0, 44, 23, (byte) 2, (byte) 0, ft[5]);
                    break;

                case 4:
                    DrawUtil.drawRegion(0, 2, ft[2] - 22 + labelOffsets[0][ft[4]], ft[3] + labelOffsets[1][ft[4]], 0, 23, 44, 23, (byte) 2, (byte) 0, ft[5]);
                    break;

                case 5:
                    DrawUtil.drawRegion(0, 2, ft[2] - 22 + labelOffsets[0][ft[4]], ft[3] + labelOffsets[1][ft[4]], 0, 46, 44, 23, (byte) 2, (byte) 0, ft[5]);
                    break;

                case 6:
                    ft[0] = Math.min(99999, ft[0]);
                    DrawUtil.drawNumber(ft[0], 0, 18, ft[2] + labelOffsets[0][ft[4]], ft[3] + labelOffsets[1][ft[4]], 11, 1, (byte) 5, ft[5]);
                    break;

                default:
                    break;
            }

            // The frame advance writes into the stored array, so every entry ages one frame per
            // draw call.
            ft[4]++;
            if (ft[4] >= totalFrame) {
                floatingTexts.removeElementAt(i);
                i--;
            }
        }

        // Units are drawn after the floating texts and before the effects and state panels, each
        // through its own draw.
        for (int i = 0; i < units.length; i++) {
            units[i].draw();
        }

        EffectScheduler.updateEffects();
        EffectScheduler.runScripts();

        switch (battleState) {
            case GS_PRE:
                showMessage("战斗即将开始！");
                break;

            case GS_CMD_MENU:
                // When auto control is on, the party actor is handed to beginAction from draw.
                // beginAction moves to GS_WAIT, so this runs once per turn.
                if (!controlPaused && units[activeIndex].facing == 0) {
                    prepareCursor();
                    showMessage(units[activeIndex].name + "行动中");
                    drawCommandPanel(units[activeIndex], TileMap.cameraX, TileMap.cameraY);
                } else {
                    beginAction(units[activeIndex]);
                }
                break;

            // phaseTimer here is the cursor slot, which findTargetSlot seeded and moveCursor
            // changes.
            case GS_CMD_TARGET:
                drawTargetSelection();
                break;

            case GS_ITEM_LIST:
                showMessage(units[activeIndex].name + "行动中");
                GameMenu2.drawBattleItemGrid();
                break;

            case GS_SKILL_LIST:
                showMessage(units[activeIndex].name + "行动中");
                GameMenu2.drawBattleSkillList();
                break;

            // Called every frame while in GS_RESULT, so its counters step with draw.
            case GS_RESULT:
                showResult();
                break;

            case GS_SHOP_LIST:
                showMessage(units[activeIndex].name + "行动中");
                GameMenu2.drawBattleItemGridCompact();
                break;

            case GS_SHOP_BUY:
                showMessage(units[activeIndex].name + "行动中");
                GameMenu2.drawBattleItemGridCompact();
                GameMenu2.drawBuyDialog();
                break;

            case GS_REWARDS:
                showMessage("战斗胜利！");
                showRewards();
                break;

            case GS_LEVEL_UP:
                showMessage("战斗胜利！");

                // rewardTimer 0 is the first frame. At most one party unit levels per pass: the
                // first whose exp covers maxExp and whose level is below 40. A key after the
                // slide-in clears rewardTimer, so passes repeat, possibly on the same unit, until
                // none qualifies and screen 14 opens.
                if (rewardTimer == 0) {
                    levelUpName = null;
                    levelUpLevel = 0;
                    for (int i = 0; i < units.length; i++) {
                        if (units[i].facing == 0 && units[i].exp >= units[i].maxExp && units[i].level < 40) {
                            units[i].exp -= units[i].maxExp;
                            // The pre-increment raises level before setLevel receives it. Extra
                            // exp carries over, so exp 130 with maxExp 100 leaves 30 and a level
                            // one higher.
                            units[i].setLevel(++units[i].level);
                            levelUpLevel = units[i].level;
                            levelUpName = units[i].name;
                            break;
                        }
                    }
                } else {
                    if (levelUpName != null) {
                        String name = levelUpName;
                        int level = levelUpLevel;

                        // xxs is a slide-in offset indexed by phaseTimer and held at index 3.
                        // Width 240 gives 120, 60, 30, then 0, so the panel arrives in four
                        // frames. The 196 px panel is drawn as two 98 px halves, the second with
                        // flag 1.
                        short yy = (short) ((TileMap.screenHeight - 30) / 2);
                        int[] xxs = {TileMap.screenWidth / 2, TileMap.screenWidth / 4, TileMap.screenWidth / 8, 0};

                        DrawUtil.drawRegion(11, 80, TileMap.cameraX + xxs[Math.min(phaseTimer, 3)] + (TileMap.screenWidth - 196) / 2, TileMap.cameraY + yy, 0, 0, 98, 17, (byte) 0, (byte) 0, 3000);
                        DrawUtil.drawRegion(11, 80, TileMap.cameraX + 98 + xxs[Math.min(phaseTimer, 3)] + (TileMap.screenWidth - 196) / 2, TileMap.cameraY + yy, 0, 0, 98, 17, (byte) 0, (byte) 1, 3000);
                        DrawUtil.drawRegion(11, 80, TileMap.cameraX + xxs[Math.min(phaseTimer, 3)] + (TileMap.screenWidth - 196) / 2, TileMap.cameraY + yy + 17, 0, 37, 98, 17, (byte) 0, (byte) 0, 3000);
                        DrawUtil.drawRegion(11, 80, TileMap.cameraX + 98 + xxs[Math.min(phaseTimer, 3)] + (TileMap.screenWidth - 196) / 2, TileMap.cameraY + yy + 17, 0, 37, 98, 17, (byte) 0, (byte) 1, 3000);

                        DrawUtil.drawText(name + "升到", TileMap.cameraX + xxs[Math.min(phaseTimer, 3)] + TileMap.screenWidth / 2 - 35, TileMap.cameraY + yy + 15, (byte) 4, 0, 3000);
                        DrawUtil.drawText(level + "级", TileMap.cameraX + xxs[Math.min(phaseTimer, 3)] + TileMap.screenWidth / 2 + 45, TileMap.cameraY + yy + 15, (byte) 4, 0x3366ff, 3000);

                        phaseTimer++;
                        if (phaseTimer >= xxs.length) {
                            phaseTimer = xxs.length - 1;
                        }
                        // Leaves without rewardTimer++, so rewardTimer stays 1 while the panel
                        // shows.
                        break;
                    } else {
                        phaseTimer = 0;
                        // No unit qualified, so the battle hands over to scene 14.
                        MessageBox.changeScene((byte) 14);
                    }
                }
                // Counts only the search frame and the frame with no level-up, since the panel
                // frames leave above without reaching this line.
                rewardTimer++;
                break;

            default:
                break;
        }
    }

    /**
     * Zero values are dropped, so a 0-damage hit shows no number. Each new entry starts at frame
     * 0, with z stored as its layer.
     */
    public static void addFloatingText(int value, int type, int x, int y, int z) {
        if (value == 0) {
            return;
        }
        floatingTexts.addElement(new int[]{
                value, type, x, y, 0, z
        });
    }

    /**
     * A null text draws nothing, which is how GS_TURN_START shows no message for an actor that
     * acts normally.
     */
    public static void showMessage(String text) {
        if (text == null) {
            return;
        }
        DrawUtil.drawText(text, TileMap.cameraX + 120, TileMap.cameraY + 15, (byte) 4, 0x832f15, 12000);
    }

    private static void drawCursor(int x, int y, boolean enemyFront) {
        // Offsets 0, 1, 2, 1 by tick give a 2 px horizontal bob. The layer y + 3000 follows the
        // cursor's height.
        byte[] pattern = new byte[]{0, 1, 2, 1};
        byte bobIndex = (byte) (MessageBox.tick % pattern.length);
        DrawUtil.drawImage(0, 8, x - 12 + pattern[bobIndex], y + 8, (byte) 2, enemyFront ? (byte) 1 : (byte) 0, y + 3000);
    }

    private static void prepareCursor() {
    }

    private void drawCommandPanel(Unit p, int xxs, int yys) {
        // Each button i has two regions: 2i normal and 2i+1 highlighted. For example,
        // cursorInCommand 2 draws region 5, moved 1 px right.
        byte[][] panelRegions = { { 0, 0, 110, 85 }, { 0, 85, 38, 55 }, { 38, 85, 27, 29 }, { 65, 85, 15, 52 }, { 80, 85, 25, 52 } };

        byte[][] buttonRegions = { { 0, 31, 30, 26 }, { 30, 31, 28, 26 }, { 46, 0, 28, 29 }, { 74, 0, 26, 29 }, { 0, 57, 27, 26 }, { 27, 57, 25, 26 }, { 0, 0, 24, 31 }, { 24, 0, 22, 31 }, { 58, 30, 30, 27 }, { 59, 57, 28, 27 } };

        int[][] buttonOffsets = { { -21, 10 }, { -61, 14 }, { -21, 50 }, { -20, -22 }, { 18, 14 } };

        // Everything is placed from the centre at camera x + 123 and y + 180. buttonOffsets put
        // button 1 left, 2 below, 3 above and 4 right of button 0.
        int xx = xxs + 120 + 3;
        int yy = yys + 160 + 20;

        DrawUtil.drawRegion(11, 64, xx - panelRegions[0][2] / 2 + 5, yy - panelRegions[0][3] / 2 - 3, panelRegions[0], (byte) 0,
                (byte) 0, 11000);

        DrawUtil.drawRegion(11, 64, xx - 28, yy - 62, panelRegions[1], (byte) 2, (byte) 0, 11000);

        if (cursorInCommand == 5) {
            DrawUtil.drawRegion(11, 64, xx - 28 + 5, yy - 62 - 2, panelRegions[2], (byte) 2,
                    (byte) 0, 11000);

        } else {
            // Outside entry 5, three pieces flash in turn within each 40-tick cycle, at ticks 0–5,
            // 8–13 and 16–21, each showing on two pairs of ticks. With entry 5 selected, piece 2
            // stays on.
            if (MessageBox.tick % 40 == 0 || MessageBox.tick % 40 == 1 || MessageBox.tick % 40 == 4 || MessageBox.tick % 40 == 5) {
                DrawUtil.drawRegion(11, 64, xx - 16, yy - 46, panelRegions[3], (byte) 2, (byte) 0, 11000);

            }
            if (MessageBox.tick % 40 == 8 || MessageBox.tick % 40 == 9 || MessageBox.tick % 40 == 12 || MessageBox.tick % 40 == 13) {
                DrawUtil.drawRegion(11, 64, xx - 28 + 5, yy - 62 - 2, panelRegions[2], (byte) 2, (byte) 0, 11000);

            }
            if (MessageBox.tick % 40 == 16 || MessageBox.tick % 40 == 17 || MessageBox.tick % 40 == 20 || MessageBox.tick % 40 == 21) {
                DrawUtil.drawRegion(11, 64, xx - 17, yy - 46, panelRegions[4], (byte) 2, (byte) 0, 11000);
            }
        }
        for (int i = 0; i < 5; i++) {
            DrawUtil.drawRegion(11, 67, xx + buttonOffsets[i][0] + ((i == cursorInCommand) ? 1 : 0), yy + buttonOffsets[i][1], buttonRegions[(i << 1) + ((i == cursorInCommand) ? 1 : 0)], (byte) 2, (byte) 0, 11000);
        }

        // The portrait and bars go 320 px below the camera's top.
        drawStatusBars(p, xxs, yys + 320, 11000);

    }

    private static void drawStatusBars(Unit u, int xxs, int yys, int zzs) {
        DrawUtil.drawImage(0, u.variant + 12, xxs, yys, (byte) 2, (byte) 1, 11000);

        // Bars start 18 px inside the right edge of the portrait chosen by variant.
        int xx = xxs + DrawUtil.imageWidth(0 + u.variant + 12) - 18;

        int iconShift = 0;

        // Icons for status 4 and status 6 are the same entries calcDamage reads as rate bonus and
        // resistance. The second icon moves 20 px right when the first is shown.
        if (u.statuses[4][0] != 0) {
            DrawUtil.drawTile(0, 19, xx + 80, yys - 2, 4, 1, MessageBox.tick / 2 % 4, 0, (byte) 2, (byte) 0, 3000);

            iconShift = 20;
        }
        if (u.statuses[6][0] != 0) {
            DrawUtil.drawTile(0, 20, xx + 80 + iconShift, yys - 2, 4, 1, MessageBox.tick / 2 % 4, 0, (byte) 2, (byte) 0, 3000);

        }

        DrawUtil.drawRegion(11, 12, xx, yys - 30, u.variant * 53, 11, 53, 12, (byte) 2, (byte) 0, 11000);

        int barMaxWidth = 62;
        // Bar length scales with hp, so hp 45 of maxHp 90 fills 31 of 62 px. The mp bar below uses
        // 75 px the same way.
        int bW = barMaxWidth * u.hp / u.maxHp;
        DrawUtil.drawRegion(11, 70, xx, yys - 15, 0, 0, barMaxWidth + 2, 7, (byte) 2, (byte) 0, 11000);

        DrawUtil.drawRegion(11, 70, xx + 1, yys - 16, 0, 14, bW, 5, (byte) 2, (byte) 0, 11000);

        // Current and maximum values sit on either side of a 6 px separator glyph at the same x.
        DrawUtil.drawNumber(u.hp, 11, 31, (xx + 26), yys - 20, 10, 0, (byte) 8, 11000);
        DrawUtil.drawRegion(11, 31, (xx + 26), yys - 20, 60, 0, 6, 7, (byte) 2, (byte) 0, 11000);
        DrawUtil.drawNumber(u.maxHp, 11, 32, (xx + 26 + 6), yys - 20, 10, 0, (byte) 2, 11000);

        barMaxWidth = 75;
        bW = barMaxWidth * u.mp / u.maxMp;
        DrawUtil.drawRegion(11, 70, xx, yys - 2, 0, 7, barMaxWidth + 2, 7, (byte) 2, (byte) 0, 11000);

        DrawUtil.drawRegion(11, 70, xx + 1, yys - 3, 0, 19, bW, 5, (byte) 2, (byte) 0, 11000);

        DrawUtil.drawNumber(u.mp, 11, 31, (xx + 36), yys - 7, 10, 0, (byte) 8, 11000);
        DrawUtil.drawRegion(11, 31, (xx + 36), yys - 7, 60, 0, 6, 7, (byte) 2, (byte) 0, 11000);
        DrawUtil.drawNumber(u.maxMp, 11, 33, (xx + 36 + 6), yys - 7, 10, 0, (byte) 2, 11000);
    }

    /**
     * Mirror of the party bars on the right side: the name goes above, and there is only an hp
     * bar, drawn with flags 8 and 1.
     */
    private static void enemyHPBar(Unit u, int xxs, int yys, int zzs) {
        int xx = xxs;
        int yy = yys;

        DrawUtil.drawImage(0, 15, xx, yy, (byte) 8, (byte) 0, 11000);

        int barMaxWidth = 62;
        xx -= DrawUtil.imageWidth(0 + 15);
        xx += 18;
        DrawUtil.drawText(u.name, xx - 20, yy - 30, (byte) 8, 0xffffff, 11000);

        int bW = barMaxWidth * u.hp / u.maxHp;
        DrawUtil.drawRegion(11, 70, xx, yy - 2, 0, 0, barMaxWidth + 2, 7, (byte) 8, (byte) 1, 11000);

        DrawUtil.drawRegion(11, 70, xx - 1, yy - 3, 0, 14, bW, 5, (byte) 8, (byte) 1, 11000);

        DrawUtil.drawNumber(u.hp, 11, 31, (xx - 32), yy - 7, 10, 0, (byte) 8, 11000);
        DrawUtil.drawRegion(11, 31, (xx - 32), yy - 7, 60, 0, 6, 7, (byte) 2, (byte) 0, 11000);
        DrawUtil.drawNumber(u.maxHp, 11, 32, (xx - 32 + 6), yy - 7, 10, 0, (byte) 2, 11000);
    }

    private void drawTargetSelection() {
        prepareCursor();

        // The loaded skill's targetMode decides how the cursor is drawn, matching the modes
        // moveCursor and assignTargets use.
        byte flags = units[activeIndex].data.targetMode;
        switch (flags) {
            case 0:
                showMessage(units[activeIndex].name);
                drawCursor(gridSlots[units[activeIndex].slot][0] - 30, gridSlots[units[activeIndex].slot][1] - 30, true);
                break;

            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
                // Single-target modes draw at the slot held in phaseTimer. The cursor sits 30 px
                // toward the centre: right of left-half slots and left of right-half ones.
                // gridIndexFor must find a unit there, which findTargetSlot and moveCursor keep.
                showMessage(units[gridIndexFor(phaseTimer)].name);
                drawCursor(gridSlots[phaseTimer][0] + (phaseTimer < 6 ? 30 : -30), gridSlots[phaseTimer][1] - 30, phaseTimer >= 6);
                // Party targets show the full status panel at the left, and foes show the enemy
                // bar at the right.
                if (units[gridIndexFor(phaseTimer)].facing == 0) {
                    drawStatusBars(units[gridIndexFor(phaseTimer)], TileMap.cameraX, TileMap.cameraY + 320, 11000);
                } else {
                    enemyHPBar(units[gridIndexFor(phaseTimer)], TileMap.cameraX + 240, TileMap.cameraY + 320, 11000);
                }
                break;

            case 3:
            case 6:
            case 8: {
                byte[] possible;
                // Sides are fixed here, 3 for the party and 6 for enemies. This matches
                // allyKinds/opponentKinds for a party actor, the only kind that reaches this state.
                if (flags == 3) {
                    showMessage("我方全体");

                    possible = new byte[]{0, 2};
                } else if (flags == 6) {
                    showMessage("敌方全体");

                    possible = new byte[]{1};
                } else {
                    showMessage("全部");

                    possible = new byte[]{0, 2, 1};
                }

                for (int i = 0; i < units.length; i++) {
                    if (units[i].isAlive() && matchesAnyKind(units[i], possible)) {
                        byte slot = units[i].slot;
                        drawCursor(gridSlots[slot][0] + (slot < 6 ? 30 : -30), gridSlots[slot][1] - 30, slot >= 6);
                    }
                }
                break;
            }

            default:
                break;
        }
    }

    private static void showResult() {
        // Statuses are wiped on every result frame, so party units, which are the shared role
        // objects, leave battle without them.
        for (int i = 0; i < units.length; i++) {
            units[i].statuses = new short[16][2];
        }
        if (result == 0) {
            showMessage("战斗失败！");
            // With flag 80 set, openPayment(5) is called on every defeat frame until the scene
            // changes.
            if (StringUtil.flags[80] != 0) {
                MessageBox.instance.payPoints.openPayment(5);
            }
            // Defeat waits 10 draw frames before scene 14. Victory moves to rewards at once, and
            // any other result changes scene at once.
            phaseTimer++;
            if (phaseTimer >= 10) {
                phaseTimer = 0;
                MessageBox.changeScene((byte) 14);
            }
        } else if (result == 1) {
            showMessage("战斗胜利！");
            setState(GS_REWARDS);
        } else {
            showMessage("逃跑成功！");
            phaseTimer = 0;
            MessageBox.changeScene((byte) 14);
        }
    }

    /**
     * rewardTimer counts draw frames. Nothing shows for 14 frames, frame 15 grants rewards once,
     * and later frames draw the panel. Money is the sum of money over units with
     * isFacingLeft(), times moneyMultiplier. Each living party unit below level 40 gains the sum of
     * those units' exp times expMultiplier, doubled when PayPoints.credits[1] is 0. Example:
     * exp 10 and 15 give 25, or 50 doubled.
     */
    private void showRewards() {
        rewardTimer++;
        if (rewardTimer < 15) {
            return;
        }
        if (rewardTimer == 15) {
            // Both sums are kept in a short and then scaled into int fields.
            short total = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].isFacingLeft()) {
                    total += units[i].money;
                }
            }

            moneyGain = total * moneyMultiplier;

            total = 0;
            for (int i = 0; i < units.length; i++) {
                if (units[i].isFacingLeft()) {
                    total += units[i].exp;
                }
            }

            expGain = total * expMultiplier * (PayPoints.credits[1] == 0 ? 2 : 1);

            GameMain.money += moneyGain;

            for (int i = 0; i < units.length; i++) {
                // Gains go only to party units with hp above 0 and level below 40. The level-up
                // state then spends the exp.
                if (units[i].facing == 0 && units[i].hp > 0 && units[i].level < 40) {
                    units[i].exp += expGain;
                }
            }
        } else {
            int exp = expGain;
            int money = moneyGain;

            // w and h centre a 108×94 panel. With width 240, w is 66 and xxs is 87, 43, 21, 0, so
            // the panel slides in over four frames like the level-up panel.
            short w = (short) ((TileMap.screenWidth - 108) / 2);
            short h = (short) ((TileMap.screenHeight - 94) / 2);
            int[] xxs = {(TileMap.screenWidth - w) / 2, (TileMap.screenWidth - w) / 4, (TileMap.screenWidth - w) / 8, 0};

            DrawUtil.drawImage(11, 53, TileMap.cameraX + w + xxs[Math.min(phaseTimer, 3)], TileMap.cameraY + h, (byte) 0, (byte) 0, 3000);
            DrawUtil.drawImage(11, 53, TileMap.cameraX + w + xxs[Math.min(phaseTimer, 3)] + 54, TileMap.cameraY + h, (byte) 0, (byte) 1, 3000);
            DrawUtil.drawImage(11, 84, TileMap.cameraX + w + xxs[Math.min(phaseTimer, 3)] + 14, TileMap.cameraY + h + 10, (byte) 0, (byte) 0, 3000);

            DrawUtil.drawText("经验", TileMap.cameraX + w + xxs[Math.min(phaseTimer, 3)] + 10, TileMap.cameraY + h + 60, (byte) 2,
                             0x78310a, 3000);

            // The first figure is expGain, the second moneyGain, the money added above.
            DrawUtil.drawNumber(exp, 11, 28, (TileMap.cameraX + w + xxs[Math.min(phaseTimer, 3)] + 85 + 10), TileMap.cameraY + h + 50 + 5, 10, 0, (byte) 8, 3000);

            DrawUtil.drawText("金钱", TileMap.cameraX + w + xxs[Math.min(phaseTimer, 3)] + 10, TileMap.cameraY + h + 80, (byte) 2,
                             0x78310a, 3000);

            DrawUtil.drawNumber(money, 11, 28, (TileMap.cameraX + w + xxs[Math.min(phaseTimer, 3)] + 85 + 10), TileMap.cameraY + h + 70 + 5, 10, 0, (byte) 8, 3000);

            phaseTimer++;
            if (phaseTimer >= xxs.length) {
                phaseTimer = xxs.length - 1;
            }
        }
    }

    /**
     * Only the single-target modes 1, 2, 4, 5 and 7 move the cursor. forward is true for ally
     * modes, which search the right half, and aliveMode 1 (mode 7) lets it land only on fallen
     * units.
     */
    private void moveCursor(byte flags, int dir) {
        boolean forward;
        int aliveMode = 0;
        switch (flags) {
            default:
                return;

            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
                break;
        }

        forward = flags == 1 || flags == 2 || flags == 7;
        aliveMode = flags == 7 ? 1 : 0;

        // dir 0 and 2 jump a row up or down (slot ∓ 2). dir 1 and 3 move within a row pair, and
        // the step's sign flips between halves because the back column is at the outer edge of
        // each half.
        switch (dir) {
            case 0:
                tryCursorAt(dir, forward, phaseTimer - 2, aliveMode);
                return;

            case 1:
                moveCursorDir(dir, forward, phaseTimer + (forward ? 1 : -1), aliveMode);
                return;

            case 2:
                tryCursorAt(dir, forward, phaseTimer + 2, aliveMode);
                return;

            case 3:
                moveCursorDir(dir, forward, phaseTimer + (forward ? -1 : 1), aliveMode);
                return;

            default:
                return;
        }
    }

    /**
     * If the slot holds a unit passing the alive test, the cursor moves only when that unit is on
     * the searched side. A match of another facing blocks the move. An empty or failing slot
     * instead falls back to the nearest matching slot in that direction.
     */
    private void tryCursorAt(int dir, boolean forward, int slot, int aliveMode) {
        byte b;
        if ((b = gridIndexFor(slot)) != -1 && (aliveMode == 1 ? !units[gridIndexFor(slot)].isAlive() : units[gridIndexFor(slot)].isAlive())) {
            if (units[b].facing == 0 && forward || units[b].facing == 1 && !forward) {
                phaseTimer = slot;
                return;
            } else {
                return;
            }
        }
        if (findNearestSlot(forward, slot, aliveMode, dir) != -1) {
            phaseTimer = findNearestSlot(forward, slot, aliveMode, dir);
        }
    }

    /**
     * The parity checks keep each move inside a row pair, so the cursor never crosses between
     * halves. For example, a party cursor on even slot 8 cannot step left, and odd slot 9 cannot
     * step right.
     */
    private static void moveCursorDir(int dir, boolean forward, int slot, int aliveMode) {
        switch (dir) {
            case 1:
                if (forward && phaseTimer % 2 == 1) {
                    return;
                }
                if (!forward && phaseTimer % 2 == 0) {
                    return;
                }
                break;
            case 3:
                if (forward && phaseTimer % 2 == 0) {
                    return;
                }
                if (!forward && phaseTimer % 2 == 1) {
                    return;
                }
                break;
            default:
                break;
        }
        if (gridIndexFor(slot) != -1 && (aliveMode == 1 ? !units[gridIndexFor(slot)].isAlive() : units[gridIndexFor(slot)].isAlive())) {
            phaseTimer = slot;
        }
    }

    /**
     * Up scans downward from the back slot of the target row, stopping at 6 for the party or 0 for
     * foes. Down scans upward from its front slot, to 12 or 6. For example, party slot 10 moving
     * up scans 9, 8, 7, 6. Foe slot 0 moving up gives begin −1, so nothing matches and the result
     * is −1.
     */
    private byte findNearestSlot(boolean forward, int from, int aliveMode, int dir) {
        switch (dir) {
            case 0: {
                int begin = from / 2 * 2 + 1;
                int end = forward ? 6 : 0;
                for (int i = begin; i >= end; i--) {
                    if (slotMatches(i, aliveMode)) {
                        return (byte) i;
                    }
                }
                break;
            }

            case 2: {
                int begin = from / 2 * 2;
                int end = forward ? gridSlots.length : 6;
                for (int i = begin; i < end; i++) {
                    if (slotMatches(i, aliveMode)) {
                        return (byte) i;
                    }
                }
                break;
            }

            default:
                break;
        }
        return -1;
    }

    /**
     * Mode 0 accepts a living unit, mode 1 a fallen one, and an empty slot never matches.
     */
    private static boolean slotMatches(int slot, int aliveMode) {
        if (gridIndexFor(slot) != -1) {
            byte t = gridIndexFor(slot);
            switch (aliveMode) {
                case 0:
                    if (units[t].isAlive()) {
                        return true;
                    }
                    break;
                case 1:
                    if (!units[t].isAlive()) {
                        return true;
                    }
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * Returns the first unit standing on the slot, or −1 for an empty or out-of-range slot.
     * Callers that index units with the result must make sure the slot is occupied.
     */
    static byte gridIndexFor(int slotIndex) {
        if (slotIndex < 0 || slotIndex >= gridSlots.length) {
            return -1;
        }
        for (int i = 0; i < units.length; i++) {
            if (units[i].slot == slotIndex) {
                return (byte) i;
            }
        }
        return -1;
    }

    /**
     * Kinds 3 (unless percent and amount are both 0) and 4 need missing hp, 5 missing mp, 6 either,
     * and 7 a target in state 5. Other kinds always pass.
     */
    static boolean meetsCondition(RoleRecord role, int targetUnitIdx) {
        // targetUnitIdx comes from gridIndexFor at confirm time, so the cursor slot must hold a
        // unit.
        switch (role.kind) {
            case 3:
                if (role.percent == 0 && role.amount == 0) {
                    return true;
                }
                if (units[targetUnitIdx].hp != units[targetUnitIdx].maxHp) {
                    return true;
                } else {
                    return false;
                }
            case 4:
                if (units[targetUnitIdx].hp != units[targetUnitIdx].maxHp) {
                    return true;
                } else {
                    return false;
                }
            case 5:
                if (units[targetUnitIdx].mp != units[targetUnitIdx].maxMp) {
                    return true;
                } else {
                    return false;
                }
            case 6:
                if (units[targetUnitIdx].hp == units[targetUnitIdx].maxHp && units[targetUnitIdx].mp == units[targetUnitIdx].maxMp) {
                    return false;
                } else {
                    return true;
                }
            case 7:
                if (units[targetUnitIdx].state == 5) {
                    return true;
                }
                return false;
        }
        return true;
    }

    /**
     * Initial cursor slot: the actor's own slot for self and ally modes, otherwise the first
     * living enemy's slot, or 0 when none is alive.
     */
    public final int findTargetSlot(RoleRecord d) {
        switch (d.targetMode) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 7:
            case 8:
                return slotOfUnit(activeIndex);
            case 4:
            case 5:
            case 6:
                for (int i = 0; i < units.length; i++) {
                    if (units[i].isAlive() && units[i].facing == 1) {
                        return slotOfUnit(i);
                    }
                }
                return 0;
            default:
                return 0;
        }
    }

    /**
     * Returns −1 for an index outside units. Otherwise it returns that unit's grid slot, which
     * seeds the target cursor.
     */
    private static byte slotOfUnit(int unitIndex) {
        if (unitIndex < 0 || unitIndex >= units.length) {
            return -1;
        }

        return units[unitIndex].slot;
    }

    public final void handleKey(int keyCode) {
        if (!autoCombat) {
            return;
        }

        // Keys 48 to 56 are the ASCII digits '0' to '8'. The negative codes are paired with keypad
        // digits: −1 with '2', −2 with '8', −3 with '4' and −4 with '6'.
        if (keyCode == 48) {
            controlPaused = false;
        }

        switch (battleState) {
            default:
                break;

            case GS_CMD_MENU:

                if (controlPaused) {
                    break;
                }

                switch (keyCode) {
                    case -7:
                        cursorInCommand = 0;
                        break;

                    case -6:
                    case -5:
                    case 53:
                        switch (cursorInCommand) {
                            case 0:
                                // The basic command loads skill slot 0. The cursor is seeded only
                                // after setState, which would otherwise zero it.
                                GameMain.loadSkillInto(units[activeIndex], units[activeIndex].skillSlots[0], true);
                                setState(GS_CMD_TARGET);
                                phaseTimer = findTargetSlot(units[activeIndex].data);
                                break;

                            case 1: {
                                GameMenu2.setList(null, GameMain.collectLearnedSkills(units[activeIndex]), true);
                                GameMenu2.refreshSkillTooltip(units[activeIndex]);
                                setState(GS_SKILL_LIST);
                                break;
                            }

                            case 2: {
                                // The item grid lists slots of kind 0, and its cursor and scroll
                                // are reset each time it opens.
                                GameMenu2.setList(GameMain.itemSlots, GameMain.findSlotsByKind(0), true);
                                GameMenu2.selectedIndex = 0;
                                GameMenu2.firstRow = 0;
                                GameMenu2.cursorRow = 0;
                                GameMenu2.cursorCol = 0;
                                GameMenu2.refreshTooltip();
                                setState(GS_ITEM_LIST);
                                break;
                            }

                            case 3:
                                GameMenu2.openShop(0, new short[]{
                                    0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13
                                }, 100);

                                GameMenu2.selectedIndex = 0;
                                GameMenu2.firstRow = 0;
                                GameMenu2.cursorRow = 0;
                                GameMenu2.cursorCol = 0;
                                GameMenu2.refreshTooltip();

                                setState(GS_SHOP_LIST);
                                break;

                            case 4:
                                if (canEscape) {
                                    // Escape starts skill 22 directly: there is no target step, no
                                    // assignTargets call and no commandDelay, and the action runs
                                    // from GS_WAIT.
                                    GameMain.loadSkillInto(units[activeIndex], new short[]{22}, true);

                                    setState(GS_WAIT);

                                    units[activeIndex].active = true;
                                    units[activeIndex].step = 0;
                                } else {
                                    MessageBox.loadMessages(new String[]{
                                        "不能逃跑！"
                                    });
                                }
                                break;

                            case 5: {
                                if (StringUtil.flags[80] == 0) {
                                    MessageBox.loadMessages(new String[]{
                                        "秒杀系统尚未开启"
                                    });
                                    break;
                                } else {
                                    MessageBox.instance.payPoints.openPayment(6);
                                }
                                break;
                            }

                            default:
                                break;
                        }

                        break;

                    case -4:
                    case 54:
                        // The movement keys walk the cross-shaped menu: 0 is the hub, 1 left, 4
                        // right, 2 below, 3 above and 5 above 3. A key with no neighbour in its
                        // direction leaves the cursor where it is.
                        cursorInCommand = cursorInCommand == 0 ? 4 : cursorInCommand == 1 ? 0 : cursorInCommand;

                        break;

                    case -3:
                    case 52:
                        cursorInCommand = cursorInCommand == 0 ? 1 : cursorInCommand == 4 ? 0 : cursorInCommand;

                        break;

                    case -2:
                    case 56:
                        cursorInCommand = cursorInCommand == 5 ? 3 : cursorInCommand == 3 ? 0 : cursorInCommand == 0 ? 2 : cursorInCommand;

                        break;

                    case -1:
                    case 50:
                        cursorInCommand = cursorInCommand == 0 ? 3 : cursorInCommand == 2 ? 0 : cursorInCommand == 3 ? 5 : cursorInCommand;

                        break;

                    case 48:
                        controlPaused = !controlPaused;
                        break;

                    default:
                        break;
                }

                break;

            case GS_CMD_TARGET:
                switch (keyCode) {
                    case -11:
                    case -7:
                        // Cancel returns to whichever list or menu opened the target step. That
                        // setState call makes GS_CMD_TARGET the new lastState.
                        setState(lastState);
                        break;

                    case -6:
                    case -5:
                    case 53:
                        switch (lastState) {
                            case GS_CMD_MENU:
                            case GS_ITEM_LIST:
                            case GS_SKILL_LIST:
                                // The cursor slot becomes targetIndex. The item is consumed and
                                // the costs are paid only after the target condition passes, so a
                                // refused target costs nothing.
                                targetIndex = gridIndexFor(phaseTimer);

                                if (!meetsCondition(units[activeIndex].data, targetIndex)) {
                                    MessageBox.loadMessages(new String[]{
                                        "目标不符合"
                                    });
                                    return;
                                }

                                if (lastState == GS_ITEM_LIST) {
                                    // Only item use spends an item. Skills and the basic attack
                                    // spend through consumeRoleCost alone.
                                    GameMain.reduceSlot(GameMenu2.itemIds[GameMenu2.selectedIndex], 1);
                                }

                                GameMain.consumeRoleCost(units[activeIndex]);

                                assignTargets(units[activeIndex]);

                                setState(GS_WAIT);
                                // Same hand-off as beginAction: active and step 0 start the action
                                // in GS_WAIT after a 5-frame delay.
                                commandDelay = 5;

                                units[activeIndex].active = true;
                                units[activeIndex].step = 0;

                                placeLimit = units.length - GameMain.partyIds.length + 1;
                                break;

                            default:
                                break;
                        }

                        break;

                    case -4:
                    case 54:
                        moveCursor(units[activeIndex].data.targetMode, 1);
                        break;

                    case -3:
                    case 52:
                        moveCursor(units[activeIndex].data.targetMode, 3);
                        break;

                    case -2:
                    case 56:
                        moveCursor(units[activeIndex].data.targetMode, 2);
                        // Down raises placeLimit up to units.length, and up lowers it to its
                        // starting value.
                        placeLimit = placeLimit < units.length ? placeLimit + 1 : placeLimit;
                        break;

                    case -1:
                    case 50:
                        moveCursor(units[activeIndex].data.targetMode, 0);
                        placeLimit = placeLimit > units.length - GameMain.partyIds.length + 1 ? placeLimit - 1 : placeLimit;
                        break;

                    default:
                        break;
                }

                break;

            case GS_ITEM_LIST:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState(GS_CMD_MENU);
                        break;

                    case -6:
                    case -5:
                        if (GameMenu2.itemIds.length > 0) {
                            // A selection past the end of the list ends the key handling with no
                            // message.
                            if (GameMenu2.selectedIndex >= GameMenu2.itemIds.length) {
                                return;
                            }

                            // itemIds holds indices into GameMenu2.items. slotData[1] indexes
                            // GameMain.itemDefs, and the value 14 is refused.
                            short[] slotData = (short[]) GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]);

                            if (slotData[1] != 14) {
                                short itemIdx = slotData[1];

                                GameMain.loadSkillInto(units[activeIndex], new short[]{GameMain.itemDefs[itemIdx].skillId}, true);
                                // These overwrite the record loaded just above, so the order
                                // matters; the new targetMode decides targeting.
                                units[activeIndex].data.power = GameMain.itemDefs[itemIdx].power;
                                units[activeIndex].data.targetMode = GameMain.itemDefs[itemIdx].targetMode;

                                byte category = GameMain.itemDefs[itemIdx].effectType;
                                // Category 11 keeps kind, percent, amount and statusIndex from the
                                // loaded skill. Categories 0 to 4 set the kind meetsCondition
                                // checks; 0 becomes 4, so it is refused on a full-hp target. Other
                                // categories keep the kind but still overwrite the values.
                                if (category != 11) {
                                    if (category == 0) {
                                        units[activeIndex].data.kind = 4;
                                    } else if (category == 4) {
                                        units[activeIndex].data.kind = 7;
                                    } else if (category == 1) {
                                        units[activeIndex].data.kind = 5;
                                    } else if (category == 2) {
                                        units[activeIndex].data.kind = 6;
                                    } else if (category == 3) {
                                        units[activeIndex].data.kind = 8;
                                    }

                                    units[activeIndex].data.percent = GameMain.itemDefs[itemIdx].percent;

                                    units[activeIndex].data.amount = GameMain.itemDefs[itemIdx].amount;

                                    units[activeIndex].data.statusIndex = GameMain.itemDefs[itemIdx].statusIndex;

                                    // Zeroing these makes consumeRoleCost see no hp or mp cost for
                                    // an item.
                                    units[activeIndex].data.magic = 0;
                                    units[activeIndex].data.hpCost = 0;
                                    units[activeIndex].data.mpCost = 0;
                                }

                                setState(GS_CMD_TARGET);
                                phaseTimer = findTargetSlot(units[activeIndex].data);
                                return;
                            }

                            MessageBox.loadMessages(new String[]{
                                "不能使用！"
                            });
                        }
                        break;

                    default:
                        GameMenu2.handleBattleItemGridKey(keyCode);
                        break;
                }
                break;

            case GS_SKILL_LIST:
                switch (keyCode) {
                    case -11:
                    case -7:
                        setState(GS_CMD_MENU);
                        break;

                    case -6:
                    case -5:
                        if (GameMenu2.itemIds.length > 0) {
                            // The first load, with false, lets checkRoleNeeds test the cost. Only
                            // a result of −1 reloads with true and opens targeting, while 0, 1 and
                            // 2 each show their own shortage message.
                            GameMain.loadSkillInto(units[activeIndex], new short[]{GameMenu2.itemIds[GameMenu2.selectedIndex]}, false);

                            byte need = GameMain.checkRoleNeeds(units[activeIndex]);
                            if (need == -1) {
                                GameMain.loadSkillInto(units[activeIndex], new short[]{GameMenu2.itemIds[GameMenu2.selectedIndex]}, true);

                                setState(GS_CMD_TARGET);
                                phaseTimer = findTargetSlot(units[activeIndex].data);
                            } else if (need == 0) {
                                MessageBox.loadMessages(new String[]{
                                    "内力不够"
                                });
                            } else if (need == 1) {
                                MessageBox.loadMessages(new String[]{
                                    "气力不够"
                                });
                            } else if (need == 2) {
                                MessageBox.loadMessages(new String[]{
                                    "体力不够"
                                });
                            }
                        }
                        break;

                    default:
                        GameMenu2.handleBattleSkillKey(keyCode);
                        break;
                }
                break;

            case GS_RESULT:
                break;

            case GS_SHOP_LIST:
                switch (keyCode) {
                    case -7:
                        setState(GS_CMD_MENU);
                        break;

                    case -6:
                    case -5:
                    case 53:
                        if (GameMenu2.selectedIndex >= GameMenu2.itemIds.length) {
                            return;
                        }

                        short[] slotData = (short[]) GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]);

                        GameMenu2.priceOf(slotData);

                        // The second argument is true when potentialPriceOf gives 0 for the slot.
                        GameMenu2.openAmountDialog(GameMenu2.itemIds[GameMenu2.selectedIndex], GameMenu2.potentialPriceOf(slotData) == 0);

                        break;

                    default:
                        GameMenu2.handleBattleItemGridCompactKey(keyCode);
                        break;
                }
                break;

            case GS_SHOP_BUY:
                GameMenu2.handleBuyKey(keyCode);
                break;

            case GS_REWARDS:
                // Keys do nothing until rewardTimer passes 18, i.e. at least four panel frames
                // after the grant at 15.
                if (rewardTimer > 18) {
                    setState(GS_LEVEL_UP);
                }
                break;

            case GS_LEVEL_UP:
                // Advances only once the slide-in reached its last offset. Clearing rewardTimer
                // makes the next draw try another level-up.
                if (phaseTimer >= 3) {
                    rewardTimer = 0;
                    phaseTimer = 0;
                }
                break;
        }
    }

    /**
     * Adds role.amount to the role.percent share of the unit's own maxHp, via DrawUtil.percent.
     */
    public static int basePower(Unit self, RoleRecord role) {
        return DrawUtil.percent(self.maxHp, role.percent) + role.amount;
    }

    /**
     * Untargeted units take 0. Kind 0 skips defence, rate, resistance, variance and critical
     * doubling, and has no floor of 1. Other kinds: (scaled attack + amount - defence/2) × (100 +
     * status-4 bonus + crit - status-6 resistance) / 100, then ±10%, doubled on a critical, at
     * least 1. Example: scaled attack 120, amount 0, defence 40, crit 10, no statuses gives 110,
     * then 121 or 99, then 242 or 198 on a critical.
     */
    public static int calcDamage(Unit self, Unit target, RoleRecord role) {
        if (!target.targeted) {
            return 0;
        }

        short attack = self.attack;
        int defense = target.defense / 2;
        short rate = (short) (100 + self.statuses[4][1]);
        short resist = target.statuses[6][1];

        switch (role.kind) {
            case 0:
                return (DrawUtil.percent(attack, role.percent) + role.amount) * (100 + self.crit) / 100;
            default:
                int damage = DrawUtil.percent(attack, role.percent) + role.amount - defense;
                damage = damage * (rate + self.crit - resist) / 100;
                // DrawUtil.randomInt(1) picks +10% or −10%. Integer division gives values below 10
                // no variance, so 9 stays 9.
                damage += DrawUtil.randomInt(1) == 0 ? damage / 10 : -damage / 10;
                return Math.max(damage * (self.critical ? 200 : 100) / 100, 1);
        }
    }

    /**
     * Every unit, then u is unpaused. While this holds, GS_WAIT neither starts turns nor ends the
     * battle, until resumeAll runs.
     */
    public static void pauseOthers(Unit u) {
        for (int i = 0; i < units.length; i++) {
            units[i].paused = true;
        }
        u.paused = false;
    }

    public static void resumeAll() {
        for (int i = 0; i < units.length; i++) {
            units[i].paused = false;
        }
    }

    /**
     * Starts a set skill for any unit on a given target. There is no condition check, cost, state
     * change or commandDelay: loadSkillInto and targetIndex must come before assignTargets, and
     * takeTurn then runs the action.
     */
    public static void forceAction(int unitIdx, int targetIdx, int skillId) {
        GameMain.loadSkillInto(units[unitIdx], new short[]{(short) skillId}, true);

        targetIndex = (byte) targetIdx;
        assignTargets(units[unitIdx]);

        units[unitIdx].active = true;
        units[unitIdx].step = 0;
    }
}
