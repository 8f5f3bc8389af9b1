/**
 * Models one battle fighter: its stats, equipment, status rows, position and animation, and the
 * action it is running. load builds a unit from a three-byte record and the FileLoader tables,
 * then refreshStats recomputes every derived stat from level, rank and equipment. Each tick,
 * tickAnimation plays the frames of the current state and moves x and y by per-frame offsets,
 * while takeTurn runs the entries of the action script in data whose step matches step, acting on
 * the units in group. A turn ends through finishAction or state 11, which clear the turn flags,
 * call BattleScreen.resumeAll and fire the one-shot callback. load must run before draw, hasStatus
 * or takeTurn, because it allocates statuses.
 */
public final class Unit {
    /**
     * Picks the branch of tickAnimation. Code shows 0 as the idle loop at the home slot, 4 as a
     * hit shake that returns to the earlier state, 5 as dying, 6 and 7 as moves to the target, 8
     * and 9 as a dodge step and its return, and 11 as end of turn.
     */
    byte state;
    /**
     * setState records this and savedFrame only when the state changes, and state 4 restores both
     * when its shake ends.
     */
    private byte prevState;
    int x;
    int y;
    /**
     * Per-frame deltas that updatePosition adds to x and y. tickAnimation nulls both tables at the
     * start of every tick, so a state that sets no table does not move the unit.
     */
    private short[] xOffsets;
    private short[] yOffsets;
    private boolean mirrored;
    int frame;
    private int savedFrame;
    /**
     * Sprite index for each frame. Its length is the length of the current animation, and frame
     * must stay below it.
     */
    private byte[] frameSeq;
    private byte sprite;
    /**
     * draw returns early when false. tickAnimation sets it true again on every tick that is not
     * delayed, so a death animation has to hide the unit again each time.
     */
    private boolean visible = true;
    /**
     * Where the sprite is drawn: x and y shifted by the anchor entry for the current sprite,
     * worked out in updatePosition.
     */
    private int screenX;
    private int screenY;
    /**
     * End point of a move in states 6 and 7, set by setTarget. State 5 also writes random values
     * here.
     */
    private short targetX;
    private short targetY;
    private short startX;
    private short startY;
    /**
     * The action being run by takeTurn. A null value makes takeTurn do nothing.
     */
    RoleRecord data;
    /**
     * Units the current action acts on. Opcodes index it without a null check, so it must be set
     * before any script step that uses it; resetTurnFlags nulls it.
     */
    Unit[] group;
    boolean active;
    boolean paused;
    /**
     * Ticks left to wait. tickAnimation and takeTurn both count it down and skip their work while
     * it is above zero, and opcode 18 sets it.
     */
    private byte delay;
    byte type;
    String name;
    byte level = 1;
    private byte kind;
    byte variant;
    int maxHp;
    int hp;
    int maxExp;
    int exp;
    short attack;
    short defense;
    short speed;
    byte critChance;
    byte evasion;
    byte crit;
    byte activeLevel;
    byte rank;
    short activePoints;
    short passivePoints;
    /**
     * Sixteen rows of {turns left, power}. A row is active while its turns value is nonzero.
     */
    short[][] statuses;
    short[][] skillSlots;
    /**
     * Five slots, each null or a pair whose index 1 holds a packed equipment id that equipBonus
     * unpacks.
     */
    short[][] equipment = new short[5][];
    int money;
    byte aiMode;
    short turnCount;
    /**
     * Rolled once per action at step 3 and used for every hit in that action.
     */
    boolean critical;
    /**
     * Marks which group members an action hits. Set true for the whole group at step 3, then
     * opcode 12 may clear it for units that dodge.
     */
    boolean targeted;
    /**
     * Last amount applied to this unit by an action; it is also the number shown as floating text.
     */
    int damage;
    private boolean flagged;
    /**
     * A value of 1 means facing left. That flips movement offsets, effect offsets, party slot
     * indexes and effect flip flags.
     */
    byte facing;
    /**
     * Row of BattleScreen.gridSlots that holds this unit's home position.
     */
    byte slot;
    boolean locked;
    byte depthOffset;
    /**
     * Script step counter. takeTurn runs only the entries whose column 1 equals it, then adds one.
     */
    int step;
    /**
     * One-shot hook. fireCallback calls it with callbackArg at the end of a turn and then clears
     * it.
     */
    Callback callback;
    short callbackArg;
    short maxMp;
    short mp;

    /**
     * Reads bytes[0] as type, bytes[1] as the starting hp amount and bytes[2] as level. It then
     * sets starting gear, copies the skill list, runs refreshStats and sets exp, hp and mp.
     * refreshStats runs before rank is reset at the end, so it uses whatever rank the field
     * already holds, which is 0 on a new Unit.
     */
    public final void load(byte[] bytes, String name) {
        this.type = bytes[0];
        this.name = name;
        this.level = bytes[2];
        // Only types 0 to 2 get starting gear, in slots 0 and 2. Other types keep whatever the
        // slots already hold.
        switch (this.type) {
            case 0:
                this.equipment[0] = new short[]{0, 1024};
                this.equipment[2] = new short[]{0, 1048};
                break;
            case 1:
                this.equipment[0] = new short[]{0, 1024};
                this.equipment[2] = new short[]{0, 1048};
                break;
            case 2:
                this.equipment[0] = new short[]{0, 1032};
                this.equipment[2] = new short[]{0, 1048};
        }
        this.skillSlots = null;
        // A type with no skill list leaves skillSlots null. Otherwise there is one single-element
        // row per skill id.
        if (FileLoader.fighterSkills[this.type] != null) {
            this.skillSlots = new short[FileLoader.fighterSkills[this.type].length][1];
            for (int idx = 0; idx < this.skillSlots.length; idx++) {
                this.skillSlots[idx][0] = (short) FileLoader.fighterSkills[this.type][idx];
            }
        }
        refreshStats();
        // Uses columns 9 and 10 of the kind's formula row at level - 1, with the same growth call
        // refreshStats uses for the other stats.
        this.exp = DrawUtil.grow(FileLoader.formulaDefs[this.kind][9], FileLoader.formulaDefs[this.kind][10], this.level - 1);
        // The hard-mode scaling is applied after refreshStats. A later refreshStats, for example
        // through setLevel, recomputes maxHp and attack without it.
        if (GameMain.hardFoes) {
            this.maxHp = DrawUtil.percent(this.maxHp, 300);
            this.attack = (short) DrawUtil.percent(this.attack, 120);
            this.exp = (short) DrawUtil.percent(this.exp, 200);
        }
        // hp is taken from bytes[1] and the already scaled maxHp through DrawUtil.percent, so it
        // follows the hard-mode maxHp.
        this.hp = DrawUtil.percent(this.maxHp, bytes[1]);
        this.mp = this.maxMp;
        this.maxExp = GameMain.calcLevelUpExp(this.level);
        // Allocated here rather than in refreshStats, so leveling keeps active statuses while load
        // starts the unit with none.
        this.statuses = new short[16][2];
        this.paused = false;
        this.activeLevel = 1;
        this.rank = 0;
        this.activePoints = 0;
        this.passivePoints = 0;
    }

    /**
     * Rebuilds the stats from scratch in a fixed order: base values from the kind's formula row at
     * level - 1, then the rank 9 tier bonus, then the per-type rank bonuses, then flat equipment
     * bonuses. Last, it clamps hp and mp. Because the percentage bonuses come before equipment,
     * gear bonuses are never scaled.
     */
    public final void refreshStats() {
        this.kind = FileLoader.fighterDefs[this.type][0];
        this.variant = FileLoader.fighterDefs[this.type][1];
        this.speed = (short) FileLoader.fighterDefs[this.type][2];
        this.aiMode = (byte) FileLoader.fighterDefs[this.type][3];
        this.maxHp = DrawUtil.grow(FileLoader.formulaDefs[this.kind][0], FileLoader.formulaDefs[this.kind][1], this.level - 1);
        this.maxMp = (short) DrawUtil.grow(FileLoader.formulaDefs[this.kind][2], FileLoader.formulaDefs[this.kind][3], this.level - 1);
        this.attack = (short) DrawUtil.grow(FileLoader.formulaDefs[this.kind][4], FileLoader.formulaDefs[this.kind][5], this.level - 1);
        this.defense = (short) DrawUtil.grow(FileLoader.formulaDefs[this.kind][6], FileLoader.formulaDefs[this.kind][7], this.level - 1);
        this.speed = (short) DrawUtil.grow(FileLoader.formulaDefs[this.kind][8], 0, this.level - 1);
        this.money = DrawUtil.grow(FileLoader.formulaDefs[this.kind][11], FileLoader.formulaDefs[this.kind][12], this.level - 1);
        this.critChance = (byte) FileLoader.formulaDefs[this.kind][13];
        this.evasion = (byte) FileLoader.formulaDefs[this.kind][14];
        // crit starts at zero and gets only rank bonuses. Equipment has no crit part.
        this.crit = (byte) 0;
        // Called before the rank checks below, which read rank and GameMenu2.bonusPoints.
        GameMenu2.updateSkillProgress(this, 1);
        // At rank 9 or more, four stats gain 3 * tier percent and evasion and critChance gain a
        // flat 3 * tier. With tier 2, an attack of 50 gains 50 * 6 / 100 = 3.
        if (this.rank >= 9) {
            this.maxHp += (this.maxHp * (3 * GameMenu2.bonusPoints)) / 100;
            this.maxMp += (this.maxMp * (3 * GameMenu2.bonusPoints)) / 100;
            this.attack += (this.attack * (3 * GameMenu2.bonusPoints)) / 100;
            this.defense += (this.defense * (3 * GameMenu2.bonusPoints)) / 100;
            this.evasion += 3 * GameMenu2.bonusPoints;
            this.critChance += 3 * GameMenu2.bonusPoints;
        }
        // Rank bonuses differ per unit type
        switch (this.type) {
            // Each stat takes only the higher of its two tiers. For rank 6, crit gets +10, maxHp
            // +10%, critChance +5 and evasion +5. The percentage works on maxHp after any rank 9
            // bonus, so 200 hp at tier 1 becomes 206 and then 226.
            case 0:
                if (this.rank >= 5) {
                    this.crit += 10;
                } else if (this.rank >= 1) {
                    this.crit += 5;
                }
                if (this.rank >= 6) {
                    this.maxHp += (this.maxHp * 10) / 100;
                } else if (this.rank >= 2) {
                    this.maxHp += (this.maxHp * 5) / 100;
                }
                if (this.rank >= 7) {
                    this.critChance += 10;
                } else if (this.rank >= 3) {
                    this.critChance += 5;
                }
                if (this.rank >= 8) {
                    this.evasion += 10;
                    break;
                } else if (this.rank >= 4) {
                    this.evasion += 5;
                    break;
                }
                break;
            // Same tier pattern as type 0, in this order: maxMp, crit, maxHp, critChance.
            case 1:
                if (this.rank >= 5) {
                    this.maxMp += (this.maxMp * 10) / 100;
                } else if (this.rank >= 1) {
                    this.maxMp += (this.maxMp * 5) / 100;
                }
                if (this.rank >= 6) {
                    this.crit += 10;
                } else if (this.rank >= 2) {
                    this.crit += 5;
                }
                if (this.rank >= 7) {
                    this.maxHp += (this.maxHp * 10) / 100;
                } else if (this.rank >= 3) {
                    this.maxHp += (this.maxHp * 5) / 100;
                }
                if (this.rank >= 8) {
                    this.critChance += 10;
                    break;
                } else if (this.rank >= 4) {
                    this.critChance += 5;
                    break;
                }
                break;
            // Order: maxHp, crit, maxMp, critChance. Types other than 0 to 2 get no rank bonus.
            case 2:
                if (this.rank >= 5) {
                    this.maxHp += (this.maxHp * 10) / 100;
                } else if (this.rank >= 1) {
                    this.maxHp += (this.maxHp * 5) / 100;
                }
                if (this.rank >= 6) {
                    this.crit += 10;
                } else if (this.rank >= 2) {
                    this.crit += 5;
                }
                if (this.rank >= 7) {
                    this.maxMp += (this.maxMp * 10) / 100;
                } else if (this.rank >= 3) {
                    this.maxMp += (this.maxMp * 5) / 100;
                }
                if (this.rank >= 8) {
                    this.critChance += 10;
                    break;
                } else if (this.rank >= 4) {
                    this.critChance += 5;
                    break;
                }
                break;
        }
        if (this.equipment != null) {
            this.attack += equipBonus(0);
            this.defense += equipBonus(1);
            this.critChance += equipBonus(4);
            this.evasion += equipBonus(5);
            this.maxHp += equipBonus(2);
            this.maxMp += equipBonus(3);
        }
        this.maxExp = GameMain.calcLevelUpExp(this.level);
        // Keeps the current hp but caps it at the new maximum, so losing gear or levels can lower
        // hp. mp is handled the same way below.
        this.hp = Math.min(this.hp, this.maxHp);
        this.mp = (short) Math.min(this.mp, this.maxMp);
    }

    /**
     * Adds one bonus field over every non-null slot: part 0 attack, 1 defense, 2 hp, 3 mp, 4
     * critChance, 5 evasion. Any other part returns 0. The def index comes from unpacking the
     * slot's element 1.
     */
    private int equipBonus(int part) {
        int sum = 0;
        for (int idx = 0; idx < this.equipment.length; idx++) {
            if (this.equipment[idx] != null) {
                short defId = GameMain.unpackId(this.equipment[idx][1]);
                switch (part) {
                    case 0:
                        sum += GameMain.equipDefs[defId].attackBonus;
                        break;
                    case 1:
                        sum += GameMain.equipDefs[defId].defenseBonus;
                        break;
                    case 2:
                        sum += GameMain.equipDefs[defId].hpBonus;
                        break;
                    case 3:
                        sum += GameMain.equipDefs[defId].mpBonus;
                        break;
                    case 4:
                        sum += GameMain.equipDefs[defId].critChanceBonus;
                        break;
                    case 5:
                        sum += GameMain.equipDefs[defId].evasionBonus;
                        break;
                }
            }
        }
        return sum;
    }

    /**
     * Draws the shadow image at a fixed depth of 1000, then the sprite at a depth that rises with
     * y and depthOffset. For living units it adds overlays: a jittered image for status row 2 and
     * an effect above the head for row 10.
     */
    public final void draw() {
        if (!this.visible) {
            return;
        }
        int depth = this.y + 1000 + this.depthOffset;
        DrawUtil.drawImage(0, 11, this.x - 18, this.y - 18, (byte) 0, isFacingLeft() ? (byte) 1 : (byte) 0, 1000);
        DrawUtil.drawSprite(4, this.variant, FileLoader.fighterFrameTable[this.variant], FileLoader.fighterClipTable[this.variant], this.screenX, this.screenY, this.sprite, this.mirrored, (byte) 2, depth);
        if (isAlive()) {
            for (int idx = 0; idx < this.statuses.length; idx++) {
                if (this.statuses[idx][0] != 0) {
                    switch (idx) {
                        case 2:
                            // randomRange(0, 2) minus 1 is recomputed on every draw, so the
                            // overlay shakes around x - 8, y - 32.
                            DrawUtil.drawImage(0, 10, ((this.x - 8) + DrawUtil.randomRange(0, 2)) - 1, (((this.y - 40) + 8) + DrawUtil.randomRange(0, 2)) - 1, (byte) 2, (byte) 0, 3000);
                            break;
                        case 10:
                            GameMain.drawEffectAt(26, this.x, this.y - 75, 3000);
                            break;
                    }
                }
            }
        }
    }

    /**
     * Must run after frameSeq is set and while frame is inside it. It adds only this frame's
     * offset, so x and y change by the sum of the offsets over the frames played. The anchor
     * column is 0 or 1 depending on mirrored for x, and column 3 for y.
     */
    private void updatePosition() {
        this.sprite = this.frameSeq[this.frame];
        this.x += this.xOffsets == null ? 0 : this.xOffsets[this.frame];
        this.y += this.yOffsets == null ? 0 : this.yOffsets[this.frame];
        this.screenX = this.x - FileLoader.fighterAnchorTable[this.variant][this.sprite][this.mirrored ? 1 : 0];
        this.screenY = this.y + FileLoader.fighterAnchorTable[this.variant][this.sprite][3];
    }

    /**
     * Advances the current state by one frame. Each case rebuilds its frame and offset tables on
     * every tick, then calls updatePosition and either moves to the next frame, holds the last
     * one, or switches state. Resetting the offsets first keeps an earlier state's motion from
     * carrying over.
     */
    public final void tickAnimation() {
        this.xOffsets = null;
        this.yOffsets = null;
        if (this.delay > 0) {
            this.delay = (byte) (this.delay - 1);
            return;
        }
        this.mirrored = isFacingLeft();
        this.visible = true;
        switch (this.state) {
            // Idle loop. x and y snap back to the home slot after updatePosition, so no drift
            // builds up. While hasDebuff holds, the frame stays at 0, which freezes the pose.
            case 0:
                setMoveFrames();
                updatePosition();
                this.x = BattleScreen.gridSlots[this.slot][0];
                this.y = BattleScreen.gridSlots[this.slot][1];
                if (hasDebuff()) {
                    this.frame = 0;
                    return;
                } else if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame = 0;
                    return;
                } else {
                    this.frame++;
                    return;
                }
            case 1:
                this.frameSeq = new byte[]{0};
                this.frame = 0;
                updatePosition();
                return;
            // Both offset sets net to zero (-1-1+1+1 and -2-1+2+1). The animation ends in state 1.
            case 2:
                switch (this.variant) {
                    case 0:
                    case 1:
                    case 2:
                        this.frameSeq = new byte[]{4, 4, 5, 5, 6, 6, 6, 6, 0, 0, 0};
                        this.xOffsets = new short[]{-1, -1, 0, 0, 0, 0, 0, 0, 1, 1, 0};
                        break;
                    default:
                        this.frameSeq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0};
                        this.xOffsets = new short[]{-2, 0, -1, 0, 2, 0, 1, 0};
                        break;
                }
                mirrorOffsets();
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame++;
                    setState((byte) 1);
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // Holds the last frame. The effect is added only on frame 0 when facing left. For
            // other variants the 30-pixel shift is applied once, on frame 0, because the held
            // frame's offset is 0.
            case 3:
                switch (this.variant) {
                    case 0:
                        this.frameSeq = new byte[]{9, 9, 9};
                        break;
                    case 1:
                        this.frameSeq = new byte[]{7, 7, 7};
                        break;
                    case 2:
                        this.frameSeq = new byte[]{8, 8, 8};
                        break;
                    default:
                        this.frameSeq = new byte[]{0, 0, 0};
                        this.xOffsets = new short[]{30, 0, 0};
                        break;
                }
                updatePosition();
                if (this.frame == 0 && this.facing == 1) {
                    EffectScheduler.addEffect(this.x, this.y - 25, 3, 0, 3000);
                }
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame = this.frameSeq.length - 1;
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // The shake offsets add up to zero (0+7-2+6+0-7-4), so the unit ends where it began.
            // Assigning state and frame directly instead of calling setState keeps prevState as it
            // is.
            case 4:
                this.frameSeq = new byte[7];
                this.xOffsets = new short[]{0, 7, -2, 6, 0, -7, -4};
                mirrorOffsets();
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame = this.savedFrame;
                    this.state = this.prevState;
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // Variants 0 to 2 have one frame, so frame 0 is already the last one: the unit is
            // hidden and image 16 is drawn on the first tick. Other variants run 17 frames. They
            // pick random values on frame 1, add effect 17 on frame 15 and hide on frame 16, then
            // hold there.
            case 5:
                switch (this.variant) {
                    case 0:
                    case 1:
                    case 2:
                        this.frameSeq = new byte[]{0};
                        if (this.frame == this.frameSeq.length - 1) {
                            this.visible = false;
                            DrawUtil.drawImage(0, 16, this.x, this.y, (byte) 2, (byte) 0, this.y + 1000);
                            break;
                        }
                        break;
                    default:
                        this.frameSeq = new byte[17];
                        if (this.frame == 1) {
                            this.targetX = (byte) DrawUtil.randomRange(10, 12);
                            this.targetY = (byte) (DrawUtil.randomInt(10) * (DrawUtil.randomInt(1) == 0 ? -1 : 1));
                        }
                        this.xOffsets = null;
                        this.yOffsets = null;
                        if (this.frame == this.frameSeq.length - 2) {
                            EffectScheduler.addEffect(this.x, this.y, 17, 0, 1000);
                        }
                        if (this.frame == this.frameSeq.length - 1) {
                            this.visible = false;
                            break;
                        }
                        break;
                }
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame = this.frameSeq.length - 1;
                    return;
                } else {
                    this.frame++;
                    return;
                }
            case 6:
                // Turns the sprite around when the target lies on the side opposite the facing.
                if ((!isFacingLeft() && this.targetX > this.x) || (isFacingLeft() && this.targetX < this.x)) {
                    this.mirrored = true;
                }
                switch (this.variant) {
                    case 0:
                    case 1:
                    case 2:
                        this.frameSeq = new byte[]{3, 3, 3};
                        break;
                    default:
                        this.frameSeq = new byte[]{0, 0, 0};
                        break;
                }
                // Three frames carry the unit toward the target. At the end x and y snap to the
                // target exactly, which covers any vertical gap computeMoveOffsets leaves out.
                computeMoveOffsets();
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame++;
                    this.x = this.targetX;
                    this.y = this.targetY;
                    setState((byte) 1);
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // Same move as state 6, but with no turn-around and a return to idle. Opcode 3 aims it
            // at the home slot.
            case 7:
                this.frameSeq = new byte[]{0, 0, 0};
                computeMoveOffsets();
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame++;
                    this.x = this.targetX;
                    this.y = this.targetY;
                    setState((byte) 0);
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // Dodge step: 21+2+1+0 = 24 pixels, away from the facing direction once mirrored. It
            // holds there until opcode 13 switches the unit to state 9.
            case 8:
                this.frameSeq = new byte[]{0, 0, 0, 0};
                this.xOffsets = new short[]{21, 2, 1, 0};
                mirrorOffsets();
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame = this.frameSeq.length - 1;
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // Steps back the same 24 pixels in the other direction and returns to idle.
            case 9:
                this.frameSeq = new byte[]{0, 0, 0, 0};
                this.xOffsets = new short[]{-21, -2, -1, 0};
                mirrorOffsets();
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame++;
                    setState((byte) 0);
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // The offsets net to zero: 24 out and 24 back. On frame 4 a 70% roll sets
            // BattleScreen.isBoss, and otherwise the failure dialog is shown.
            case 10:
                this.frameSeq = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
                this.xOffsets = new short[]{21, 2, 1, 0, 0, 0, 0, 0, -1, -2, -21, 0};
                mirrorOffsets();
                updatePosition();
                if (this.frame == 4) {
                    if (DrawUtil.chance(70)) {
                        BattleScreen.isBoss = true;
                    } else {
                        MessageBox.loadMessages(new String[]{"逃跑失败！"});
                    }
                }
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame++;
                    setState((byte) 0);
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // frame starts at 0 after setState, so the wrap-up branch runs on the first tick of
            // state 11.
            case 11:
                setMoveFrames();
                updatePosition();
                this.x = BattleScreen.gridSlots[this.slot][0];
                this.y = BattleScreen.gridSlots[this.slot][1];
                if (this.frame + 1 >= 1) {
                    this.frame++;
                    // Count down status durations at the end of the turn
                    for (int i = 0; i < this.statuses.length; i++) {
                        // A negative count is neither decremented nor cleared, so such a row stays
                        // active.
                        if (this.statuses[i][0] > 0) {
                            this.statuses[i][0] = (short) (this.statuses[i][0] - 1);
                        }
                        if (this.statuses[i][0] == 0) {
                            this.statuses[i] = new short[2];
                        }
                    }
                    // Order matters: flags are cleared and the other units resumed before the turn
                    // is counted, and the callback fires last.
                    resetTurnFlags();
                    BattleScreen.resumeAll();
                    setState((byte) 0);
                    this.turnCount = (short) (this.turnCount + 1);
                    fireCallback();
                    return;
                }
                this.frame++;
                return;
            // For variants 0 to 2 the offsets add up to -14 and are not mirrored. Other variants
            // keep the frameSeq left by the previous state and move nothing.
            case 12:
                switch (this.variant) {
                    case 0:
                    case 1:
                    case 2:
                        this.frameSeq = new byte[21];
                        this.xOffsets = new short[]{0, 0, 0, 1, 1, 0, -6, -10, 0, 1, 1, 1, 0, 0, -4, 0, 0, 1, 0, 0, 0};
                        break;
                }
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame++;
                    setState((byte) 1);
                    return;
                } else {
                    this.frame++;
                    return;
                }
            // 29 still frames, then holds the last one. Only variants 0 to 2 replace frameSeq.
            case 13:
                switch (this.variant) {
                    case 0:
                    case 1:
                    case 2:
                        this.frameSeq = new byte[29];
                        break;
                }
                updatePosition();
                if (this.frame + 1 >= this.frameSeq.length) {
                    this.frame = this.frameSeq.length - 1;
                    return;
                } else {
                    this.frame++;
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Negates the table in place. Every caller builds a new table on each tick, so the sign never
     * flips twice.
     */
    private void mirrorOffsets() {
        if (this.xOffsets == null || !isFacingLeft()) {
            return;
        }
        for (int idx = 0; idx < this.xOffsets.length; idx++) {
            this.xOffsets[idx] = (short) (-this.xOffsets[idx]);
        }
    }

    /**
     * Sixteen frames, each sprite held for four ticks. Variants 7, 8, 11 and 12 use sprite 3 in
     * the last quarter instead of returning to 1. Any other variant leaves frameSeq unchanged.
     */
    private void setMoveFrames() {
        switch (this.variant) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 9:
            case 10:
                this.frameSeq = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 1, 1, 1, 1};
                return;
            case 7:
            case 8:
            case 11:
            case 12:
                this.frameSeq = new byte[]{0, 0, 0, 0, 1, 1, 1, 1, 2, 2, 2, 2, 3, 3, 3, 3};
                return;
            default:
                return;
        }
    }

    // Splits the distance to the target into three easing steps
    private void computeMoveOffsets() {
        // The three x steps always add up to dx. For start 100 and target 160, dx = 60 gives 54, 4
        // and 2. When dx is 0 but dy is not, the steps are 6, -4 and -2, which net to zero.
        int dx = this.targetX - this.startX;
        short yFar = 0;
        short yMid = 0;
        short yNear = 0;
        int dy = this.targetY - this.startY;
        short xFar;
        short xMid;
        short xNear;
        if (dx == 0 && dy == 0) {
            xFar = 0;
            xMid = 0;
            xNear = 0;
        } else {
            xFar = (short) (dx > 0 ? dx - 6 : dx + 6);
            xMid = (short) (dx > 0 ? 4 : -4);
            xNear = (short) (dx > 0 ? 2 : -2);
            // A vertical gap under 8 pixels gets no y steps. dy = 5 gives 5 / 8 == 0, while dy =
            // 20 gives 16, 3 and 1.
            if (dy == 0 || dy / 8 == 0) {
                yFar = 0;
                yMid = 0;
                yNear = 0;
            } else {
                yFar = (short) (dy > 0 ? dy - 4 : dy + 4);
                yMid = (short) (dy > 0 ? 3 : -3);
                yNear = (short) (dy > 0 ? 1 : -1);
            }
        }
        this.xOffsets = new short[]{xFar, xMid, xNear};
        this.yOffsets = new short[]{yFar, yMid, yNear};
    }

    /**
     * The start is taken from the current position, so computeMoveOffsets measures the whole
     * remaining distance from where the unit stands when the target is set.
     */
    private void setTarget(int tx, int ty) {
        this.startX = (short) this.x;
        this.startY = (short) this.y;
        this.targetX = (short) tx;
        this.targetY = (short) ty;
    }

    /**
     * Re-entering the same state only restarts its frame and keeps the earlier prevState and
     * savedFrame, which state 4 needs to return correctly.
     */
    public final void setState(byte newState) {
        if (this.state != newState) {
            this.prevState = this.state;
            this.savedFrame = this.frame;
        }
        this.frame = 0;
        this.state = newState;
    }

    public final void restoreVitals() {
        this.hp = this.maxHp;
        this.mp = this.maxMp;
    }

    /**
     * The level is stored as a byte. Hard-mode scaling from load is not reapplied, and hp and mp
     * are refilled to the new maximums.
     */
    public final void setLevel(int newLevel) {
        this.level = (byte) newLevel;
        refreshStats();
        restoreVitals();
    }

    // Runs the script entries of the current action that belong to the current step
    final void takeTurn() {
        // An inactive unit or one with no action does nothing. A paused unit returns even before
        // its name is shown.
        if (this.data == null || !this.active) {
            return;
        }
        if (this.paused) {
            return;
        }
        BattleScreen.showMessage(this.data.name);
        // While waiting, step does not advance, so the same step runs again once the delay runs
        // out.
        if (this.delay > 0) {
            this.delay = (byte) (this.delay - 1);
            return;
        }
        if (this.step == 0) {
            // At the first step every other unit is paused until resumeAll runs at the end of the
            // turn.
            BattleScreen.pauseOthers(this);
        }
        // The group is marked and the critical flag is rolled once per action, so every hit in the
        // action shares the same roll. The roll uses critChance as its chance.
        if (this.step == 3 && this.group != null) {
            for (int idx = 0; idx < this.group.length; idx++) {
                this.group[idx].targeted = true;
            }
            this.delay = 0;
            this.critical = DrawUtil.chance(this.critChance);
        }
        // Every entry whose step matches runs, in script order. Once the unit is dead, only opcode
        // 23 still runs, so the action can still finish.
        for (int scriptIdx = 0; scriptIdx < this.data.actionScript.length; scriptIdx++) {
            int opcode = this.data.actionScript[scriptIdx][0];
            int stepOf = this.data.actionScript[scriptIdx][1];
            if (stepOf == this.step && (isAlive() || opcode == 23)) {
                int idx;
                int sprite;
                int effX;
                int effY;
                int side;
                int flipFlag;
                int yOff;
                int slotIdx;
                switch (opcode) {
                    case 0:
                        // Sets this unit's state from column 2.
                        setState((byte) this.data.actionScript[scriptIdx][2]);
                        break;
                    case 1:
                        int newState = this.data.actionScript[scriptIdx][2];
                        // Sets the state from column 2 on every group member, hit or not.
                        for (idx = 0; idx < this.group.length; idx++) {
                            this.group[idx].setState((byte) newState);
                        }
                        break;
                    case 2:
                        // Aims the move at the first group member, with the column 2 x offset
                        // mirrored when facing left and column 3 added to y.
                        setTarget(this.group[0].x + (this.data.actionScript[scriptIdx][2] * (isFacingLeft() ? -1 : 1)), this.group[0].y + this.data.actionScript[scriptIdx][3]);
                        break;
                    case 3:
                        // Aims the move back at the home grid slot.
                        setTarget(BattleScreen.gridSlots[this.slot][0], BattleScreen.gridSlots[this.slot][1]);
                        break;
                    case 4:
                        // When facing left, party slots 0 and 2 swap and slot 1 stays, so column 2
                        // = 0 targets PARTY_COORDS[2].
                        slotIdx = this.data.actionScript[scriptIdx][2];
                        if (isFacingLeft() && slotIdx != 1) {
                            if (slotIdx == 0) {
                                slotIdx = 2;
                            } else {
                                slotIdx = 0;
                            }
                        }
                        setTarget(BattleScreen.PARTY_COORDS[slotIdx][0] + (this.data.actionScript[scriptIdx][3] * (isFacingLeft() ? -1 : 1)), BattleScreen.PARTY_COORDS[slotIdx][1] + this.data.actionScript[scriptIdx][4]);
                        break;
                    case 5:
                    case 8:
                        // Places an effect relative to this unit. When facing left the flip flag
                        // is inverted (0 becomes 1, anything else becomes 0). The depth is this
                        // unit's y plus the tier value from column 6. Opcode 5 calls addEffect and
                        // opcode 8 calls addScript.
                        sprite = this.data.actionScript[scriptIdx][2];
                        effX = this.x + (this.data.actionScript[scriptIdx][3] * (isFacingLeft() ? -1 : 1));
                        effY = this.y + this.data.actionScript[scriptIdx][4];
                        flipFlag = this.data.actionScript[scriptIdx][5];
                        if (isFacingLeft()) {
                            if (flipFlag == 0) {
                                flipFlag = 1;
                            } else {
                                flipFlag = 0;
                            }
                        }
                        yOff = TileMap.tierToValue(this.data.actionScript[scriptIdx][6]);
                        if (opcode == 5) {
                            EffectScheduler.addEffect(effX, effY, sprite, flipFlag, this.y + yOff);
                            break;
                        }
                        EffectScheduler.addScript(effX, effY, sprite, flipFlag, this.y + yOff);
                        break;
                    case 6:
                    case 9:
                        for (idx = 0; idx < this.group.length; idx++) {
                            // Column 2 equal to zero places the effect on every group member;
                            // otherwise only on members still marked targeted.
                            if ((byte) this.data.actionScript[scriptIdx][2] == 0 || this.group[idx].targeted) {
                                sprite = this.data.actionScript[scriptIdx][3];
                                effX = this.group[idx].x + (this.data.actionScript[scriptIdx][4] * (isFacingLeft() ? -1 : 1));
                                effY = this.group[idx].y + this.data.actionScript[scriptIdx][5];
                                flipFlag = this.data.actionScript[scriptIdx][6];
                                // Here the flip flag is inverted when the target is not facing
                                // left, which is the reverse of the self-relative opcodes.
                                if (!this.group[idx].isFacingLeft()) {
                                    if (flipFlag == 0) {
                                        flipFlag = 1;
                                    } else {
                                        flipFlag = 0;
                                    }
                                }
                                yOff = TileMap.tierToValue(this.data.actionScript[scriptIdx][7]);
                                if (opcode == 6) {
                                    EffectScheduler.addEffect(effX, effY, sprite, flipFlag, this.group[idx].y + yOff);
                                } else {
                                    EffectScheduler.addScript(effX, effY, sprite, flipFlag, this.group[idx].y + yOff);
                                }
                            }
                        }
                        break;
                    case 7:
                    case 10:
                        // Places an effect at a party slot, swapping sides like opcode 4. Its
                        // depth is relative to the effect's own y rather than a unit's.
                        sprite = this.data.actionScript[scriptIdx][2];
                        side = this.data.actionScript[scriptIdx][3];
                        if (isFacingLeft() && side != 1) {
                            if (side == 0) {
                                side = 2;
                            } else {
                                side = 0;
                            }
                        }
                        effX = BattleScreen.PARTY_COORDS[side][0] + (this.data.actionScript[scriptIdx][4] * (isFacingLeft() ? -1 : 1));
                        effY = BattleScreen.PARTY_COORDS[side][1] + this.data.actionScript[scriptIdx][5];
                        flipFlag = this.data.actionScript[scriptIdx][6];
                        if (isFacingLeft()) {
                            if (flipFlag == 0) {
                                flipFlag = 1;
                            } else {
                                flipFlag = 0;
                            }
                        }
                        yOff = TileMap.tierToValue(this.data.actionScript[scriptIdx][7]);
                        if (opcode == 7) {
                            EffectScheduler.addEffect(effX, effY, sprite, flipFlag, effY + yOff);
                            break;
                        }
                        EffectScheduler.addScript(effX, effY, sprite, flipFlag, effY + yOff);
                        break;
                    case 11:
                        boolean force;
                        // Column 2 scales the amount and column 3 equal to 1 lets a killing blow
                        // start the death state. data.kind chooses between healing, restoring,
                        // cleansing and damage.
                        short percent = this.data.actionScript[scriptIdx][2];
                        if ((byte) this.data.actionScript[scriptIdx][3] == 1) {
                            force = true;
                        } else {
                            force = false;
                        }
                        switch (this.data.kind) {
                            case 3:
                                // Heals every group member, targeted or not, by basePower scaled
                                // by column 2, capped at maxHp.
                                int power = percent;
                                for (idx = 0; idx < this.group.length; idx++) {
                                    this.group[idx].damage = BattleScreen.basePower(this.group[idx], this.data);
                                    this.group[idx].damage = DrawUtil.percent(this.group[idx].damage, power);
                                    BattleScreen.addFloatingText(this.group[idx].damage, 1, this.group[idx].x, this.group[idx].y, this.group[idx].y + 2000);
                                    this.group[idx].hp += this.group[idx].damage;
                                    this.group[idx].hp = Math.min(this.group[idx].maxHp, this.group[idx].hp);
                                }
                                break;
                            case 6:
                                // Restores hp and mp in one pass, using data.percent of maxHp and
                                // data.amount of maxMp, each capped at its maximum.
                                for (idx = 0; idx < this.group.length; idx++) {
                                    int hpGain = DrawUtil.percent(this.group[idx].maxHp, this.data.percent);
                                    int mpGain = DrawUtil.percent(this.group[idx].maxMp, this.data.amount);
                                    this.group[idx].damage = hpGain;
                                    BattleScreen.addFloatingText(this.group[idx].damage, 1, this.group[idx].x, this.group[idx].y, this.group[idx].y + 2000);
                                    BattleScreen.addFloatingText(mpGain, 6, this.group[idx].x + 10, this.group[idx].y - 15, this.group[idx].y + 2000);
                                    this.group[idx].hp += this.group[idx].damage;
                                    this.group[idx].hp = Math.min(this.group[idx].maxHp, this.group[idx].hp);
                                    this.group[idx].mp = (short) (this.group[idx].mp + mpGain);
                                    this.group[idx].mp = (short) Math.min(this.group[idx].maxMp, this.group[idx].mp);
                                }
                                break;
                            case 4:
                            case 7:
                                // Heals a share of maxHp plus a flat amount. A target in the death
                                // state goes straight back to idle and loses every status row.
                                for (idx = 0; idx < this.group.length; idx++) {
                                    this.group[idx].damage = DrawUtil.percent(this.group[idx].maxHp, this.data.percent) + this.data.amount;
                                    BattleScreen.addFloatingText(this.group[idx].damage, 1, this.group[idx].x, this.group[idx].y, this.group[idx].y + 2000);
                                    this.group[idx].hp += this.group[idx].damage;
                                    this.group[idx].hp = Math.min(this.group[idx].maxHp, this.group[idx].hp);
                                    if (this.group[idx].state == 5) {
                                        this.group[idx].state = 0;
                                        for (int statusIdx = 0; statusIdx < this.group[idx].statuses.length; statusIdx++) {
                                            this.group[idx].statuses[statusIdx] = new short[2];
                                        }
                                    }
                                }
                                break;
                            case 5:
                                // Restores mp by a share of maxMp plus a flat amount. The sum is
                                // cut back to maxMp.
                                for (idx = 0; idx < this.group.length; idx++) {
                                    this.group[idx].damage = DrawUtil.percent(this.group[idx].maxMp, this.data.percent) + this.data.amount;
                                    BattleScreen.addFloatingText(this.group[idx].damage, 6, this.group[idx].x, this.group[idx].y, this.group[idx].y + 2000);
                                    this.group[idx].mp += this.group[idx].damage;
                                    this.group[idx].mp = (short) Math.min(this.group[idx].maxMp, this.group[idx].mp);
                                }
                                break;
                            case 8:
                                // Cleanses the status that data.statusIndex names on every group
                                // member, through clearStatus.
                                for (idx = 0; idx < this.group.length; idx++) {
                                    this.group[idx].clearStatus(this.data.statusIndex);
                                }
                                break;
                            default:
                                int forced;
                                if (force) {
                                    forced = 1;
                                } else {
                                    forced = 0;
                                }
                                int damagePercent = percent;
                                // Damage goes only to targeted members and is at least 1, and hp
                                // never drops below 0. Each hit also clears status row 11.
                                for (idx = 0; idx < this.group.length; idx++) {
                                    if (this.group[idx].targeted) {
                                        this.group[idx].damage = BattleScreen.calcDamage(this, this.group[idx], this.data);
                                        this.group[idx].damage = Math.max(1, DrawUtil.percent(this.group[idx].damage, damagePercent));
                                        BattleScreen.addFloatingText(this.group[idx].damage, this.critical ? 2 : 0, this.group[idx].x, this.group[idx].y, this.group[idx].y + 2000);
                                        this.group[idx].hp -= this.group[idx].damage;
                                        this.group[idx].hp = Math.max(0, this.group[idx].hp);
                                        this.group[idx].clearStatus11();
                                        if (this.critical) {
                                            GameMain.fillScreen(16711680, 5000);
                                        }
                                        // Without the force flag a killed target still plays the
                                        // hit shake. With it, a target at 0 hp enters the death
                                        // state.
                                        if (forced == 0 || this.group[idx].isAlive()) {
                                            this.group[idx].setState((byte) 4);
                                        } else {
                                            this.group[idx].setState((byte) 5);
                                        }
                                    }
                                }
                                break;
                        }
                        break;
                    case 12:
                        for (idx = 0; idx < this.group.length; idx++) {
                            // A debuffed target is always hit. Otherwise the target dodges when
                            // chance(evasion) succeeds, shows floating text and steps aside in
                            // state 8.
                            this.group[idx].targeted = this.group[idx].hasDebuff() || !DrawUtil.chance(this.group[idx].evasion);
                            if (!this.group[idx].targeted) {
                                BattleScreen.addFloatingText(1, 5, this.group[idx].x, this.group[idx].y, this.group[idx].y + 2000);
                                this.group[idx].setState((byte) 8);
                            }
                        }
                        break;
                    case 13:
                        // Brings dodgers back from state 8.
                        for (idx = 0; idx < this.group.length; idx++) {
                            if (this.group[idx].state == 8) {
                                this.group[idx].setState((byte) 9);
                            }
                        }
                        break;
                    case 16:
                        for (idx = 0; idx < this.group.length; idx++) {
                            Unit target = this.group[idx];
                            byte statusId = this.data.statusIndex;
                            byte statusChance = this.data.statusChance;
                            short statusPower = this.data.power;
                            // A weaker existing status is replaced; status 10 needs the battle flag
                            if (target.targeted && target.isAlive() && DrawUtil.chance(statusChance)
                                    && (!target.hasStatus(statusId) || target.statuses[statusId][1] <= statusPower)
                                    && (BattleScreen.canEscape || statusId != 10)) {
                                // Each row stores {turns, power}. An equal power also replaces the
                                // existing status.
                                target.statuses[statusId][0] = this.data.statusTurns;
                                target.statuses[statusId][1] = statusPower;
                            }
                        }
                        break;
                    case 17:
                        // Same cleanse as data kind 8 under opcode 11.
                        for (idx = 0; idx < this.group.length; idx++) {
                            this.group[idx].clearStatus(this.data.statusIndex);
                        }
                        break;
                    case 18:
                        // takeTurn and tickAnimation both wait out this many ticks.
                        this.delay = (byte) this.data.actionScript[scriptIdx][2];
                        break;
                    case 19:
                        // Starts the escape attempt played by state 10.
                        setState((byte) 10);
                        break;
                    case 20:
                        BattleScreen.currentMapId = (byte) this.data.actionScript[scriptIdx][2];
                        break;
                    case 21:
                        GameMain.startFlash(this.data.actionScript[scriptIdx][3], this.data.actionScript[scriptIdx][2]);
                        break;
                    case 22:
                        // Sets the screen shake duration and step from columns 2 and 3.
                        GameMain.shakeTicks = this.data.actionScript[scriptIdx][2];
                        GameMain.shakeStep = this.data.actionScript[scriptIdx][3];
                        break;
                    case 23:
                        // Ends the action. This runs even when the unit is dead.
                        finishAction();
                        break;
                    default:
                        break;
                }
            }
        }
        // Runs after every matching entry, so the next call handles the next step of the script.
        this.step++;
    }

    /**
     * Index 1 only returns the unit to idle and leaves row 1 untouched. Index 15 clears a fixed
     * set of rows: 2, 5, 7 and 9 to 14. Any other index clears just that row.
     */
    private void clearStatus(int statusIndex) {
        switch (statusIndex) {
            case 1:
                setState((byte) 0);
                return;
            case 15:
                this.statuses[2] = new short[2];
                this.statuses[5] = new short[2];
                this.statuses[7] = new short[2];
                this.statuses[9] = new short[2];
                this.statuses[10] = new short[2];
                this.statuses[11] = new short[2];
                this.statuses[12] = new short[2];
                this.statuses[13] = new short[2];
                this.statuses[14] = new short[2];
                return;
            default:
                this.statuses[statusIndex] = new short[2];
                return;
        }
    }

    /**
     * A living unit ends through state 11, which does the cleanup on its next tick. A dead unit
     * never plays that state, so the cleanup runs here at once.
     */
    final void finishAction() {
        if (isAlive()) {
            setState((byte) 11);
            return;
        }
        resetTurnFlags();
        BattleScreen.resumeAll();
        this.turnCount = (short) (this.turnCount + 1);
        fireCallback();
    }

    /**
     * Clears what ties this unit to the finished action; takeTurn does nothing again until active
     * is set again.
     */
    final void resetTurnFlags() {
        this.active = false;
        this.flagged = false;
        this.group = null;
        this.step = 0;
        this.paused = false;
    }

    final boolean isAlive() {
        if (this.hp > 0) {
            return true;
        }
        return false;
    }

    final boolean isFacingLeft() {
        if (this.facing == 1) {
            return true;
        }
        return false;
    }

    /**
     * Any nonzero turns value, including a negative one, counts as active.
     */
    final boolean hasStatus(int statusIndex) {
        if (this.statuses[statusIndex][0] != 0) {
            return true;
        }
        return false;
    }

    /**
     * Rows 1, 10, 11 and 12 freeze the idle animation and make every evasion roll against this
     * unit fail.
     */
    final boolean hasDebuff() {
        if (hasStatus(1) || hasStatus(10) || hasStatus(12) || hasStatus(11)) {
            return true;
        }
        return false;
    }

    final void clearStatus11() {
        this.statuses[11] = new short[2];
    }

    /**
     * The callback is cleared after onDone returns, so it fires once. A callback installed inside
     * onDone is cleared as well.
     */
    private void fireCallback() {
        if (this.callback == null) {
            return;
        }
        this.callback.onDone(this.callbackArg);
        this.callback = null;
    }

    /**
     * Reads the low byte of slot 0's element 1 directly, without unpacking. Starting gear 1024
     * gives 0 and 1032 gives 8, so neither falls in 4 to 7.
     */
    public final boolean hasShield() {
        if (this.equipment == null || this.equipment[0] == null) {
            return false;
        }
        byte equipType = (byte) this.equipment[0][1];
        if (equipType < 4 || equipType > 7) {
            return false;
        }
        return true;
    }
}
