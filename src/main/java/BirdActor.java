/*
 * Drives one actor on the tile map. update() runs once per tick: it moves the actor a tile at a
 * time, plays its motion rows and runs scripted walks, patrols and wanders. draw() renders the
 * actor with its ground effect, effect overlay, task marker and bubble. Requests from onKey,
 * setFacing, setPendingState and the route methods are staged in pending fields. They take effect
 * only when update finds the actor at a grid point, where posY equals targetY plus one. Scripted
 * actions report completion through a single callback, which fires once and is then cleared.
 */
import javax.microedition.lcdui.Canvas;

public final class BirdActor {
    private GameMain game;
    private int npcIndex;
    /**
     * Ticks each walking frame is held, and so the number of ticks between position steps.
     */
    private int moveSpeed;
    /**
     * Steps per tile for the current walk. stepSize is the tile width divided by it.
     */
    private int frameLen;
    private int baseFrameLen;
    private int stepSize;
    /**
     * Facing used to pick the sprite row: 0 up, 1 right, 2 down, 3 left.
     */
    int dir;
    /**
     * Staged facing, copied into dir at the next grid point.
     */
    int nextDir;
    int posX;
    int posY;
    /**
     * Direction the walk moves in. Like dir, it changes only at grid points, taking its value from
     * queuedDir.
     */
    int targetDir;
    int queuedDir;
    /**
     * Screen anchor that update rebuilds each tick from the position and the frame offsets.
     */
    private int drawX;
    private int drawY;
    short width = 16;
    short height = 16;
    private int dx = 0;
    private int dy = 0;
    /**
     * Current state: -1 idle, -2 walking, 14 bob, and any other value plays the motion row of that
     * number.
     */
    byte state;
    /**
     * State to enter at the next grid point.
     */
    byte pendingState;
    private byte frameIndex;
    /**
     * Index of the current entry in the motion row being played.
     */
    int stepCounter;
    byte mode;
    boolean passable;
    short spriteId;
    boolean visible = true;
    int effectType;
    /**
     * Ticks left on the current motion entry. setFrame reloads it once it reaches zero or below.
     */
    byte holdTicks = 0;
    private byte flip;
    private short[][] waypoints;
    /**
     * Ticks left in a blink. blinkPeriod is the length of each blink phase.
     */
    short blinkTicks;
    short blinkPeriod;
    /**
     * Stop request for the player's walk, honoured at the next grid point.
     */
    private boolean waiting;
    private boolean followingWaypoints;
    private int frameCount;
    private boolean lastMirrored;
    /**
     * Cell being walked to. targetY is kept one less than the matching posY.
     */
    int targetX;
    int targetY;
    boolean atGrid;
    /**
     * Whether the next wander leg in mode 1 takes a random facing (true) or reverses the last one
     * (false).
     */
    private boolean alternate;
    private byte turnTicks;
    private byte waypointIndex;
    private int effectId;
    private int effectFrame;
    private byte[][] effectSheetA;
    private byte[][] effectSheetB;
    private byte[][] effectSheetC;
    private static byte[] effectFrameOrder;
    private int markerId;
    boolean hasBubble;
    private byte bubbleFrame;
    /**
     * Whether the step begun at the last grid point was allowed. A blocked step animates without
     * moving.
     */
    private boolean moved;
    /**
     * Direction of the last key press, read by update only for the active player.
     */
    private byte turnDir;
    private Callback callback;
    private short callbackArg;
    /**
     * Tile steps left in the current route.
     */
    private int routeTimer;
    private boolean routing;
    /**
     * Set during timed waits, pauses and bobs. It blocks onKey until the action finishes.
     */
    private boolean busy;
    private int busyTimer;
    private static byte[] frameDelays;
    private static byte[] moveSpeeds;
    private static byte[] bobOffsets;
    private byte bobIndex;

    /**
     * Sheet rectangles are x, y, width and height within image group 9. effectId -1 and markerId
     * -1 mean no overlay and no marker. alternate starts true, so the first wander leg in mode 1
     * picks a random facing.
     */
    public BirdActor(GameMain gameMain, int npcIndex) {
        this.alternate = true;
        this.effectId = -1;
        this.effectSheetA = new byte[][] { { 0, 0, 21, 19 }, { 21, 0, 21, 19 }, { 42, 0, 21, 19 } }; // 21x19 frames
        this.effectSheetB = new byte[][] { { 0, 0, 33, 64 }, { 33, 0, 33, 64 }, { 66, 0, 33, 64 } }; // 33x64 frames
        this.effectSheetC = new byte[][] { { 0, 0, 48, 32 }, { 0, 32, 48, 32 }, { 0, 64, 48, 32 } }; // 48x32 frames
        this.markerId = -1;
        // The index is narrowed to a byte, so 200 becomes -56. update compares that value with
        // GameMain.activeNpc.
        this.npcIndex = (byte) npcIndex;
        this.game = gameMain;
    }

    /**
     * Reads the actor's setup from a six-entry script record through StringUtil and the
     * ResourceLoader tables, then puts the actor idle at its spawn point. Entry 5 names an array
     * of sprite id, x, y, width, height and facing. posY is y minus height plus 16, so y 100 with
     * height 32 gives posY 84.
     */
    public final void applyStats(final short[] config) {
        StringUtil.textAt(config[0], ResourceLoader.stringTable);
        this.visible = StringUtil.readFlag(config[1], ResourceLoader.stringTable);
        this.mode = (byte) StringUtil.evalValue(config[2], ResourceLoader.stringTable, ResourceLoader.intTable);
        this.passable = StringUtil.readFlag(config[3], ResourceLoader.stringTable);
        this.effectType = StringUtil.evalValue(config[4], ResourceLoader.stringTable, ResourceLoader.intTable);
        final short[] stats = StringUtil.evalArray(config[5], ResourceLoader.arrayTable);
        this.spriteId = stats[0];
        this.posX = stats[1];
        this.posY = stats[2] - stats[4] + 16;
        this.width = stats[3];
        this.height = stats[4];
        // stats[5] is the initial facing
        final short facing = stats[5];
        this.queuedDir = facing;
        this.targetDir = facing;
        this.dir = facing;
        this.nextDir = facing;
        this.syncTarget();
        // State and pendingState are both -1, so update sees no state change and the standing row
        // plays from its first entry.
        this.state = -1;
        this.pendingState = -1;
        this.stepCounter = 0;
        this.holdTicks = 0;
        this.waypointIndex = 0;
        this.waypoints = null;
        // frameLen 4 means four position steps per tile. update restores frameLen from
        // baseFrameLen at every grid point.
        this.frameLen = 4;
        this.baseFrameLen = 4;
        this.moveSpeed = 1;
    }

    /**
     * Puts the target on the actor's own cell. Keeping targetY one above posY is the relation
     * update tests for atGrid.
     */
    public final void syncTarget() {
        this.targetX = this.posX;
        this.targetY = this.posY - 1;
    }

    /**
     * Turns a key press into a walk request. The arrow keys and 2, 6, 8 and 4 set pendingState -2
     * and turnDir 0 up, 1 right, 2 down or 3 left. update acts on turnDir only while
     * ResourceLoader.inputEnabled is set and this actor is GameMain.activeNpc. Keys are ignored
     * during routes, waypoint walks and busy actions.
     */
    public final void onKey(final int keyCode) {
        if (this.followingWaypoints || this.busy || this.routing) {
            return;
        }
        switch (keyCode) {
            case Canvas.KEY_NUM2:
            case -1: {
                this.pendingState = -2;
                this.turnDir = 0;
                this.stopWaiting();
                break;
            }
            case Canvas.KEY_NUM6:
            case -4: {
                this.pendingState = -2;
                this.turnDir = 1;
                this.stopWaiting();
                break;
            }
            case Canvas.KEY_NUM8:
            case -2: {
                this.pendingState = -2;
                this.turnDir = 2;
                this.stopWaiting();
                break;
            }
            case Canvas.KEY_NUM4:
            case -3: {
                this.pendingState = -2;
                this.turnDir = 3;
                this.stopWaiting();
                break;
            }
            case Canvas.KEY_NUM7:
            case Canvas.KEY_NUM9: {
                break;
            }
            case Canvas.KEY_NUM0: {
                // Shows a message and ignores the key when flag 18 is 1 and credit slot 3 is
                // nonzero.
                if (StringUtil.flags[18] == 1 && PayPoints.credits[3] != 0) {
                    MessageBox.loadMessages(new String[] { "不死鸟需要到商城购买！" });
                    return;
                }
                // Only an idle actor toggles GameMain's hidden state. When GameMain.stealthed is
                // false it enters hidden at once. Leaving requires the target cell to be standable
                // and free of other NPCs and of decor; otherwise a message is shown.
                if (this.state == -1) {
                    if (!GameMain.stealthed) {
                        GameMain.enterHidden();
                        return;
                    }
                    if (GameMain.tileMap.canStandAt(this.targetX, this.targetY) && GameMain.findCollidingNpc(this.npcIndex, this.targetX, this.targetY, this.width, this.height) == -1 && GameMain.tileMap.findDecorAt(this.targetX, this.targetY, this.width, this.height) == -1) {
                        GameMain.clearHidden();
                        return;
                    }
                    MessageBox.loadMessages(new String[] { "无法降落！" });
                    return;
                }
                // In any other state the key only clears waiting, which cancels a pending stop.
                this.stopWaiting();
                break;
            }
        }
    }

    /**
     * Cancels a stop requested by beginWait. When idle, it also restarts the animation counter so
     * the row plays from its first entry.
     */
    private void stopWaiting() {
        this.waiting = false;
        if (this.state == -1) {
            this.stepCounter = 0;
        }
    }

    /**
     * Asks update to end the current walk at the next grid point. The request is dropped while
     * input is disabled.
     */
    public final void beginWait() {
        if (!ResourceLoader.inputEnabled) {
            return;
        }
        this.waiting = true;
    }

    /**
     * The given field of a motion entry: 0 frame index, 1 flip, 2 hold ticks, 3 x offset, 4 x offset
     * when mirrored, 5 y offset. A missing row falls back to row 0 with stepCounter wrapped. A sprite
     * without motion data yields 0 for every field.
     */
    private byte frameValue(final byte row, final byte field) {
        if (FileLoader.spriteMotionData[this.spriteId] == null) {
            return 0;
        }
        if (FileLoader.spriteMotionData[this.spriteId][row] == null) {
            // The modulo keeps the index inside row 0: with 3 entries, stepCounter 4 reads entry
            // 1.
            return (byte)DrawUtil.readFrameValue(FileLoader.spriteMotionData[this.spriteId][0][this.stepCounter % FileLoader.spriteMotionData[this.spriteId][0].length], field);
        }
        return (byte)DrawUtil.readFrameValue(FileLoader.spriteMotionData[this.spriteId][row][this.stepCounter], field);
    }

    /**
     * Loads the current motion entry of a row into frameIndex, flip and the draw offsets, and into
     * holdTicks once the previous hold has run out. It also records the row's entry count in
     * frameCount. Rows 0 to 2 are the standing poses for down, up and side; rows 3 to 5 are the
     * walking poses in the same order. mirror flips the side row for facing right. It must run
     * after drawX and drawY are zeroed, because it subtracts the offsets from them.
     */
    private void setFrame(final byte row, boolean mirror) {
        this.frameIndex = this.frameValue(row, (byte)0);
        // Sprite 20 remembers its last horizontal mirroring in lastMirrored and keeps it on the up
        // and down rows, so it does not flip back while moving vertically.
        if (this.spriteId == 20) {
            switch (row) {
                case 0:
                case 3: {
                    if (this.lastMirrored) {
                        mirror = true;
                    }
                    break;
                }
                case 1:
                case 4: {
                    if (this.lastMirrored) {
                        mirror = true;
                    }
                    break;
                }
                default: {
                    break;
                }
            }
            // The stored flip is XORed with 1 when mirrored, so an entry that is already flipped
            // turns back.
            this.flip = (byte)(mirror ? (this.frameValue(row, (byte)1) ^ 0x1) : this.frameValue(row, (byte)1));
            this.lastMirrored = mirror;
        }
        else {
            this.flip = (byte)(mirror ? (this.frameValue(row, (byte)1) ^ 0x1) : this.frameValue(row, (byte)1));
        }
        // A mirrored frame takes its x offset from field 4 instead of field 3.
        this.drawX += -this.frameValue(row, mirror ? ((byte)4) : ((byte)3));
        this.drawY += -this.frameValue(row, (byte)5);
        // Walking rows hold each entry for moveSpeed ticks, so setMoveSpeed controls walking pace.
        // Other rows use the entry's own hold time.
        if (this.holdTicks <= 0) {
            switch (row) {
                case 3:
                case 4:
                case 5: {
                    this.holdTicks = (byte)this.moveSpeed;
                    break;
                }
                default: {
                    this.holdTicks = this.frameValue(row, (byte)2);
                    break;
                }
            }
        }
        // frameCount is 0 for a sprite without motion data, so the counters in update reset on
        // every advance.
        this.frameCount = ((FileLoader.spriteMotionData[this.spriteId] == null) ? 0 : ((FileLoader.spriteMotionData[this.spriteId][row] == null) ? FileLoader.spriteMotionData[this.spriteId][0].length : FileLoader.spriteMotionData[this.spriteId][row].length));
    }

    /**
     * Advances the actor one tick in a fixed order. First come the blink countdown and route or
     * waypoint progress. Then, at a grid point, staged state and facing are latched and player
     * input is read. Then comes the per-state animation and movement, and finally the mode
     * behaviour.
     */
    public final void update() {
        // blinkPeriod must be nonzero while blinkTicks is positive. Visibility toggles on each
        // tick where blinkTicks / blinkPeriod is even. With period 3, counts 6, 2 and 1 toggle and
        // counts 5, 4 and 3 do not. The callback fires when the count reaches zero.
        if (this.blinkTicks > 0) {
            if (this.blinkTicks / this.blinkPeriod % 2 == 0) {
                this.visible = !this.visible;
            }
            if (--this.blinkTicks == 0) {
                this.fireCallback();
            }
        }
        // A route ends only at a grid point after routeTimer has counted down. queuedDir is pinned
        // to the current facing so that no turn stays staged.
        if (this.routing) {
            if (this.routeTimer == 0 && this.posX == this.targetX && this.posY == this.targetY + 1) {
                this.pendingState = -1;
                this.routing = false;
                this.queuedDir = this.dir;
                this.fireCallback();
            }
        }
        else if (this.followingWaypoints) {
            this.followWaypoints();
        }
        this.drawX = 0;
        this.drawY = 0;
        // Only when the actor stands exactly on its target cell can state, facing and the next
        // target change, so every walk completes a whole tile.
        this.atGrid = (this.posX == this.targetX && this.posY == this.targetY + 1);
        if (this.atGrid) {
            // A stop requested through beginWait is honoured only here, so the player's walk
            // always ends on a tile. Scripted walks ignore the request.
            if (this.state == -2 && this.waiting && !this.followingWaypoints && !this.routing) {
                this.pendingState = -1;
                this.waiting = false;
                this.stepCounter = 0;
            }
            // Switching state restarts the animation. holdTicks 0 makes setFrame load a fresh
            // hold, and stepCounter 0 starts from the first entry.
            if (this.state != this.pendingState) {
                this.state = this.pendingState;
                this.holdTicks = 0;
                this.stepCounter = 0;
            }
            this.frameLen = this.baseFrameLen;
            // If the cell ahead is free, or holds another NPC, the actor keeps the key's
            // direction. If the cell is blocked any other way, the actor tries to slide sideways
            // around the corner.
            if (ResourceLoader.inputEnabled && this.state == -2 && this.npcIndex == GameMain.activeNpc) {
                final byte turnDir = this.turnDir;
                final int stepX = (turnDir == 1) ? 1 : ((turnDir == 3) ? -1 : 0);
                final int stepY = (turnDir == 2) ? 1 : ((turnDir == 0) ? -1 : 0);
                final int nextX = this.targetX + stepX * TileMap.tileWidth;
                final int nextY = this.targetY + stepY * TileMap.tileHeight;
                int dir;
                if (this.canMoveTo(nextX, nextY) || GameMain.findCollidingNpc(this.npcIndex, nextX, nextY, this.width, this.height) != -1) {
                    dir = this.turnDir;
                }
                else {
                    // probeDistance returns only 1 or Integer.MAX_VALUE, and canMoveAlong checks
                    // only the actor's own neighbour on that side. So a side is chosen only when
                    // the cell beside the blocked one is free on exactly that side and the actor's
                    // neighbour there is also free. Example: moving up with up-left free, up-right
                    // blocked and the left neighbour free gives dir 3. A tie keeps turnDir.
                    switch (this.turnDir) {
                        case 0:
                        case 2: {
                            final int leftProbe = this.probeDistance(nextX, nextY, -TileMap.tileWidth, 0);
                            final int rightProbe = this.probeDistance(nextX, nextY, TileMap.tileWidth, 0);
                            if (leftProbe < rightProbe && this.canMoveAlong(-TileMap.tileWidth, 0, leftProbe) || (leftProbe > rightProbe && leftProbe <= 1 && this.canMoveAlong(-TileMap.tileWidth, 0, leftProbe) && !this.canMoveAlong(TileMap.tileWidth, 0, rightProbe))) {
                                dir = 3;
                                break;
                            }
                            if ((rightProbe < leftProbe && this.canMoveAlong(TileMap.tileWidth, 0, rightProbe)) || (leftProbe < rightProbe && rightProbe <= 1 && this.canMoveAlong(TileMap.tileWidth, 0, rightProbe) && !this.canMoveAlong(-TileMap.tileWidth, 0, leftProbe))) {
                                dir = 1;
                                break;
                            }
                            dir = this.turnDir;
                            break;
                        }
                        // The same corner test on the vertical axis for left and right presses. It
                        // turns the actor to dir 0 or 2.
                        case 1:
                        case 3: {
                            final int upProbe = this.probeDistance(nextX, nextY, 0, -TileMap.tileWidth);
                            final int downProbe = this.probeDistance(nextX, nextY, 0, TileMap.tileWidth);
                            if (upProbe < downProbe && this.canMoveAlong(0, -TileMap.tileWidth, upProbe) || (upProbe > downProbe && upProbe <= 1 && this.canMoveAlong(0, -TileMap.tileWidth, upProbe) && !this.canMoveAlong(0, TileMap.tileWidth, downProbe))) {
                                dir = 0;
                                break;
                            }
                            if ((downProbe < upProbe && this.canMoveAlong(0, TileMap.tileWidth, downProbe)) || (upProbe < downProbe && downProbe <= 1 && this.canMoveAlong(0, TileMap.tileWidth, downProbe) && !this.canMoveAlong(0, -TileMap.tileWidth, upProbe))) {
                                dir = 2;
                                break;
                            }
                            dir = this.turnDir;
                            break;
                        }
                        default: {
                            dir = this.turnDir;
                            break;
                        }
                    }
                }
                // The direction is staged in nextDir and queuedDir and latched just below in the
                // same tick.
                this.setFacing(dir);
                this.frameLen = 2;
            }
            // targetDir drives movement and dir picks the sprite row. Both change only here.
            this.targetDir = this.queuedDir;
            this.dir = this.nextDir;
        }
        // Pixels per step. With a 16-pixel tile, frameLen 4 gives 4 pixels, so a tile takes four
        // steps; frameLen 2 gives two steps.
        this.stepSize = TileMap.tileWidth / this.frameLen;
        switch (this.state) {
            // Idle shows the standing pose for the current facing and loops its animation.
            // busyTimer, set by startBusyTimer, counts down here and fires the callback when it
            // reaches zero.
            case -1: {
                switch (this.dir) {
                    case 0: {
                        this.setFrame((byte)1, false);
                        break;
                    }
                    case 2: {
                        this.setFrame((byte)0, false);
                        break;
                    }
                    case 1: {
                        this.setFrame((byte)2, true);
                        break;
                    }
                    case 3: {
                        this.setFrame((byte)2, false);
                        break;
                    }
                }
                this.waiting = false;
                // The entry advances only when its hold runs out and wraps to 0 after the last
                // one: with 3 entries the counter goes 0, 1, 2, 0.
                if (--this.holdTicks <= 0 && ++this.stepCounter >= this.frameCount) {
                    this.stepCounter = 0;
                    this.holdTicks = 0;
                }
                if (this.busyTimer > 0 && --this.busyTimer == 0) {
                    this.busy = false;
                    this.fireCallback();
                    break;
                }
                break;
            }
            // Walking: at a grid point the target moves one tile in targetDir if canMoveTo allows
            // it. Each hold expiry then moves the position stepSize pixels toward the target. A
            // blocked step leaves the actor walking in place.
            case -2: {
                switch (this.dir) {
                    case 0: {
                        this.setFrame((byte)4, false);
                        break;
                    }
                    case 2: {
                        this.setFrame((byte)3, false);
                        break;
                    }
                    case 1: {
                        this.setFrame((byte)5, true);
                        break;
                    }
                    case 3: {
                        this.setFrame((byte)5, false);
                        break;
                    }
                }
                this.dx = ((this.targetDir == 1) ? 1 : ((this.targetDir == 3) ? -1 : 0));
                this.dy = ((this.targetDir == 2) ? 1 : ((this.targetDir == 0) ? -1 : 0));
                if (this.atGrid) {
                    final int offsetX = this.dx * TileMap.tileWidth;
                    final int offsetY = this.dy * TileMap.tileWidth;
                    if (this.canMoveTo(this.targetX + offsetX, this.targetY + offsetY)) {
                        this.targetX += offsetX;
                        this.targetY += offsetY;
                        this.moved = true;
                    }
                    else {
                        this.moved = false;
                    }
                    // routeTimer drops once per grid arrival, whether or not the step was allowed,
                    // so a route of 2 takes two tile steps.
                    if (this.routeTimer > 0) {
                        --this.routeTimer;
                    }
                }
                // Position moves only when a hold expires. moveSpeed 1 moves every tick; moveSpeed
                // 3 moves every third tick.
                if (--this.holdTicks <= 0) {
                    if (this.moved) {
                        this.posX += this.dx * this.stepSize;
                        this.posY += this.dy * this.stepSize;
                    }
                    if (++this.stepCounter >= this.frameCount) {
                        this.stepCounter = 0;
                        this.holdTicks = 0;
                        break;
                    }
                    break;
                }
                break;
            }
            // Bobs the standing pose through bobOffsets, one offset per tick for five ticks. It
            // then returns to idle, fires the callback and clears busy.
            case 14: {
                this.stepCounter = 0;
                switch (this.dir) {
                    case 0: {
                        this.setFrame((byte)1, false);
                        break;
                    }
                    case 2: {
                        this.setFrame((byte)0, false);
                        break;
                    }
                    case 1: {
                        this.setFrame((byte)2, true);
                        break;
                    }
                    case 3: {
                        this.setFrame((byte)2, false);
                        break;
                    }
                }
                this.drawY += BirdActor.bobOffsets[this.bobIndex];
                if (++this.bobIndex >= BirdActor.bobOffsets.length) {
                    this.bobIndex = 0;
                    this.pendingState = -1;
                    this.fireCallback();
                    this.busy = false;
                    break;
                }
                break;
            }
            // Plays the motion row numbered by the state, mirrored when facing right. A busy
            // action from startPause ends with the callback when the row wraps.
            default: {
                this.setFrame(this.state, this.dir == 1);
                if (--this.holdTicks <= 0 && ++this.stepCounter >= this.frameCount) {
                    this.stepCounter = 0;
                    this.holdTicks = 0;
                    if (this.busy) {
                        this.fireCallback();
                        this.busy = false;
                        break;
                    }
                    break;
                }
                break;
            }
        }
        // Turns the frame offsets into a screen anchor centred horizontally on the actor box and 4
        // pixels above posY.
        this.drawX += this.posX + this.width / 2;
        this.drawY += this.posY - 4;
        // Mode 2 patrols the waypoints from setPatrolRoute and mode 1 wanders back and forth. Any
        // other mode leaves the actor to input and scripts.
        switch (this.mode) {
            case 2: {
                // waypoints must be set before mode 2 runs. The actor heads for the current
                // waypoint along x first, then y. Arrival is tested by exact equality. On arrival
                // the actor idles briefly and moves on to the next waypoint, wrapping to the
                // first.
                final short wayX = this.waypoints[this.waypointIndex][0];
                final short wayY = this.waypoints[this.waypointIndex][1];
                if (this.posX < wayX) {
                    this.setFacing(1);
                }
                else if (this.posX > wayX) {
                    this.setFacing(3);
                }
                else if (this.posY < wayY) {
                    this.setFacing(2);
                }
                else if (this.posY > wayY) {
                    this.setFacing(0);
                }
                else {
                    this.pendingState = -1;
                    this.waypointIndex = (byte)((this.waypointIndex + 1) % this.waypoints.length);
                }
                if (this.state != -2) {
                    this.pendingState = -2;
                    return;
                }
                return;
            }
            case 1: {
                // When turnTicks expires, the actor alternates between a random facing and the
                // reverse of its last direction. Each leg is a two-tile route, so the actor tends
                // to return to where it started. The next leg waits 20 to 40 ticks from
                // DrawUtil.randomRange.
                if (--this.turnTicks > 0) {
                    break;
                }
                if (this.alternate) {
                    this.setFacing(DrawUtil.randomInt(new byte[] { 0, 2, 3, 1 }.length - 1));
                    this.startRoute(false, 2);
                    this.alternate = false;
                }
                else {
                    // XOR with 2 reverses the direction: 0 and 2 swap, as do 1 and 3.
                    this.setFacing(this.targetDir ^ 0x2);
                    this.startRoute(false, 2);
                    this.alternate = true;
                }
                this.turnTicks = (byte) DrawUtil.randomRange(20, 40);
                break;
            }
            default:
                break;
        }
    }

    /**
     * Steers a walk set up by setWaypoints. It faces the current waypoint, x first, and returns;
     * waypoints already reached are skipped by the loop. After the last one the actor goes idle,
     * the walk ends and the callback fires. Arrival is tested by exact equality.
     */
    private void followWaypoints() {
        do {
            final short wayX = this.waypoints[this.waypointIndex][0];
            final short wayY = this.waypoints[this.waypointIndex][1];
            if (this.posX < wayX) {
                this.setFacing(1);
                return;
            }
            if (this.posX > wayX) {
                this.setFacing(3);
                return;
            }
            if (this.posY < wayY) {
                this.setFacing(2);
                return;
            }
            if (this.posY > wayY) {
                this.setFacing(0);
                return;
            }
        } while (++this.waypointIndex < this.waypoints.length);
        this.pendingState = -1;
        this.followingWaypoints = false;
        this.fireCallback();
    }

    /**
     * Renders the actor for one frame. Each piece is depth-sorted by posY plus 1000, so actors
     * lower on the map draw in front. The overlay, marker and bubble animations advance once per
     * draw call, not per update.
     */
    public final void draw() {
        if (!this.visible) {
            return;
        }
        if (this.spriteId == -1) {
            return;
        }
        // Ground effects are skipped when effectType is 0, and for sprite 2 in state 6.
        if (this.effectType != 0 && (this.spriteId != 2 || this.state != 6)) {
            if (this.spriteId == 20) {
                final byte[] stripFrames = { 0, 1, 2, 1 };
                final Unit unit;
                byte equipType;
                // Draws a 42x26 region from image 12 plus an offset taken from the first equipment
                // slot of GameMain.roles[0]: types 5, 6 and 7 give 13, 14 and 15, and anything
                // else gives 12. The frame runs 0, 1, 2, 1, changing every two ticks.
                DrawUtil.drawRegion(9, (((unit = GameMain.roles[0]).equipment != null && unit.equipment[0] != null) ? ((equipType = (byte) unit.equipment[0][1]) == 5 ? 1 : (equipType == 6 ? 2 : (equipType == 7 ? 3 : 0))) : 0) + 12, this.posX + this.width / 2 - 21, this.posY - 19, 0, 26 * stripFrames[MessageBox.tick % 8 / 2], 42, 26, (byte)0, (byte)0, this.posY + 1000);
                if (GameMain.roles[0].hasShield()) {
                    GameMain.drawEffectAt(22, this.posX + this.width / 2, this.posY - 38, 3600);
                }
            }
            else {
                // For sprite 0 with a shielded first role, effectType is set to 6, and the field
                // keeps that value afterwards.
                if (this.spriteId == 0 && GameMain.roles[0].hasShield()) {
                    this.effectType = 6;
                    GameMain.drawEffectAt(22, this.posX + this.width / 2, this.posY - 4 - 4 + 4, this.posY + 1000 + 1);
                }
                switch (this.effectType) {
                    case 1: {
                        GameMain.fillEllipse(this.posX + this.width / 2, this.posY - 4 - 4 + 4, 16, 8, 0, this.posY + 1000);
                        break;
                    }
                    case 6: {
                        // Four 19x13 frames, each shown for two ticks.
                        DrawUtil.drawRegion(9, 16, this.posX + this.width / 2 - 9, this.posY - 13, new byte[][] { { 0, 0, 19, 13 }, { 0, 13, 19, 13 }, { 19, 13, 19, 13 }, { 19, 0, 19, 13 } }[MessageBox.tick % 8 / 2], (byte)0, (byte)0, this.posY + 1000);
                        break;
                    }
                    case 8: {
                        // Six frames advancing every two ticks, drawn 16 depth units behind the
                        // actor.
                        DrawUtil.drawTile(9, 19, this.posX + this.width / 2 - 31, this.posY - 23, 1, 6, 0, MessageBox.tick / 2 % 6, (byte)0, (byte)0, this.posY + 1000 - 16);
                        break;
                    }
                    case 9: {
                        if (MessageBox.tick / 2 % 8 != 7) {
                            // Seven frames advancing every two ticks, then a blank eighth step.
                            DrawUtil.drawTile(9, 25, this.posX + this.width / 2 - 14, this.posY - 23, 7, 1, MessageBox.tick / 2 % 8, 0, (byte)0, (byte)0, this.posY + 1000 + 1);
                            break;
                        }
                        break;
                    }
                }
            }
        }
        // Without clip rectangles the whole image is drawn, centred on the box when there is no
        // motion data. With clips but no frame layouts, one clip region is drawn with the flip.
        // Otherwise drawSprite composes frame frameIndex, with sprite 20 lifted 10 pixels and
        // drawn at depth 3500 and sprite 18 at depth 10.
        if (FileLoader.spriteClipData[this.spriteId] == null) {
            if (FileLoader.spriteMotionData[this.spriteId] == null) {
                DrawUtil.drawImage(10, this.spriteId, this.posX + this.width / 2 - DrawUtil.getImage(10, this.spriteId).getWidth() / 2, this.posY - 4, (byte)2, (byte)0, this.posY + 1000);
            }
            else {
                DrawUtil.drawImage(10, this.spriteId, this.drawX, this.drawY, (byte)2, (byte)0, this.posY + 1000);
            }
        }
        else if (FileLoader.spriteFrames[this.spriteId] == null) {
            DrawUtil.drawRegion(10, this.spriteId, this.drawX, this.drawY, FileLoader.spriteClipData[this.spriteId][this.frameIndex], (byte)2, (this.flip == 0) ? ((byte)0) : ((byte)1), this.posY + 1000);
        }
        else {
            DrawUtil.drawSprite(10, this.spriteId, FileLoader.spriteFrames[this.spriteId], FileLoader.spriteClipData[this.spriteId], this.drawX, (this.spriteId == 20) ? (this.drawY - 10) : this.drawY, this.frameIndex, this.flip != 0, (byte)2, (this.spriteId == 18) ? 10 : ((this.spriteId == 20) ? 3500 : (this.posY + 1000)));
        }
        final int effectX = this.posX;
        final int effectY = this.posY - 40;
        final int effectDepth = this.posY + 1000;
        // effectFrameOrder holds each of three frames for three draws and runs 0, 1, 2, 1 over 12
        // draws. Frames advance even when the image is not loaded.
        if (this.effectId != -1) {
            if (DrawUtil.getImage(9, this.effectId) != null) {
                if (this.effectId < 10) {
                    DrawUtil.drawRegion(9, this.effectId, effectX - 4, effectY, this.effectSheetA[BirdActor.effectFrameOrder[this.effectFrame]], (byte)2, (byte)0, effectDepth);
                }
                else if (this.effectId == 10) {
                    DrawUtil.drawRegion(9, this.effectId, effectX, effectY, this.effectSheetB[BirdActor.effectFrameOrder[this.effectFrame]], (byte)2, (byte)0, effectDepth);
                }
                else if (this.effectId == 11) {
                    DrawUtil.drawRegion(9, this.effectId, effectX + 4, effectY, this.effectSheetC[BirdActor.effectFrameOrder[this.effectFrame]], (byte)8, (byte)0, effectDepth);
                }
            }
            // Ids 10 and 11 loop; other ids play once and clear. A looping effect reports only
            // after its first pass, because fireCallback clears the callback.
            if (++this.effectFrame >= BirdActor.effectFrameOrder.length) {
                if (this.effectId == 10 || this.effectId == 11) {
                    this.effectFrame = 0;
                }
                else {
                    this.effectFrame = 0;
                    this.effectId = -1;
                }
                this.fireCallback();
            }
        }
        final int markerX = this.posX - 5;
        final int markerY = this.posY - 40;
        final int markerDepth = this.posY + 1000;
        // A marker shows only for a valid task index whose state is not 3, and never on sprite 13.
        // taskState picks the frame and is expected to be 0 to 2. The marker bobs 1 pixel,
        // switching every two ticks.
        if (this.markerId >= 0 && this.markerId < TaskManager.taskStates.length) {
            final byte[][] markerFrames = { { 0, 0, 29, 18 }, { 29, 0, 29, 18 }, { 29, 0, 29, 18 } };
            final byte taskState;
            if ((taskState = TaskManager.taskStates[this.markerId]) != 3 && this.spriteId != 13) {
                DrawUtil.drawRegion(9, 2, markerX, markerY + 2 + ((MessageBox.tick % 4 / 2 == 0) ? 1 : 0), markerFrames[taskState], (byte)2, (byte)0, markerDepth);
            }
        }
        int bubbleX = this.posX;
        final int bubbleY = this.posY;
        final int bubbleDepth = this.posY + 1000;
        // The bubble's four frames each last two draw calls and loop. Facing left (dir 3) mirrors
        // the bubble and shifts it 15 pixels right.
        if (!this.hasBubble) {
            return;
        }
        final byte[][] bubbleFrames = { { 0, 0, 20, 23 }, { 20, 0, 19, 23 }, { 39, 0, 23, 23 }, { 62, 0, 27, 23 } };
        int transform = 0;
        byte anchor = 8;
        switch (this.dir) {
            case 3: {
                transform = 1;
                anchor = 2;
                bubbleX += 15;
                break;
            }
        }
        DrawUtil.drawRegion(1, 4, bubbleX + 1, bubbleY - 2, bubbleFrames[this.bubbleFrame / 2], anchor, (byte)transform, bubbleDepth);
        if (++this.bubbleFrame / 2 >= bubbleFrames.length) {
            this.bubbleFrame = 0;
        }
    }

    /**
     * Stores effect + 3 as the overlay id and restarts its frames. setEffect(7) gives id 10, which
     * loops. setEffect(-4) gives -1, which draws nothing, so the callback fires at once.
     */
    public final void setEffect(final int effect) {
        if (effect == -4) {
            this.fireCallback();
        }
        this.effectId = effect + 3;
        this.effectFrame = 0;
    }

    public final void setMarker(final int markerId) {
        this.markerId = markerId;
    }

    public final int getTargetX() {
        return this.targetX;
    }

    /**
     * Returns the target in the same y convention as posY.
     */
    public final int getTargetY() {
        return this.targetY + 1;
    }

    /**
     * Routes and waypoint walks ignore all obstacles, and sprite 20 checks only
     * TileMap.isWalkable, even under player control. Every other case needs a standable tile with
     * no other NPC (this actor is excluded by npcIndex) and no decor overlapping the box.
     */
    private boolean canMoveTo(final int x, final int y) {
        final TileMap tileMap = GameMain.tileMap;
        if (this.routing || this.followingWaypoints || this.spriteId == 20) {
            if (this.spriteId == 20) {
                return TileMap.isWalkable(x, y);
            }
            return true;
        }
        else {
            if (!tileMap.canStandAt(x, y) || GameMain.findCollidingNpc(this.npcIndex, x, y, this.width, this.height) != -1 || tileMap.findDecorAt(x, y, this.width, this.height) != -1) {
                return false;
            }
            return true;
        }
    }

    /**
     * Returns 1 when the offset cell is free and Integer.MAX_VALUE otherwise. The loop runs
     * exactly once.
     */
    private int probeDistance(final int x, final int y, final int offsetX, final int offsetY) {
        for (int i = 1; i <= 1; ++i) {
            if (this.canMoveTo(x + offsetX, y + offsetY)) {
                return 1;
            }
        }
        return Integer.MAX_VALUE;
    }

    /**
     * Checks cells from the target toward (stepX, stepY), at most one step: Integer.MAX_VALUE
     * still checks one cell, and 0 checks none and returns true.
     */
    private boolean canMoveAlong(final int stepX, final int stepY, final int distance) {
        for (int i = 1; i <= Math.min(distance, 1); ++i) {
            if (!this.canMoveTo(this.targetX + stepX * i, this.targetY + stepY * i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Replaces any pending callback without firing it. callbackArg is passed back to onDone.
     */
    public final void setCallback(final Callback callback, final short callbackArg) {
        this.callback = callback;
        this.callbackArg = callbackArg;
    }

    /**
     * Each callback fires at most once. A callback that calls setCallback from inside onDone() loses
     * the new one, because the field is cleared after onDone returns.
     */
    private void fireCallback() {
        if (this.callback != null) {
            this.callback.onDone(this.callbackArg);
            this.callback = null;
        }
    }

    /**
     * Starts a scripted walk through x, y pairs and needs at least one pair. A trailing odd value
     * is dropped, so 5 values give 2 waypoints. The walk ignores collisions and blocks keys until
     * followWaypoints fires the callback.
     */
    public final void setWaypoints(final short[] coords) {
        this.waypoints = new short[coords.length / 2][2];
        for (int i = 0; i < this.waypoints.length; ++i) {
            this.waypoints[i][0] = coords[i << 1];
            this.waypoints[i][1] = coords[1 + (i << 1)];
        }
        this.waypointIndex = 0;
        this.pendingState = -2;
        this.followingWaypoints = true;
    }

    /**
     * With turnAround set the actor turns around first: targetDir 1 gives queuedDir 3.
     */
    public final void startRoute(final boolean turnAround, final int routeTimer) {
        if (turnAround) {
            this.queuedDir = (this.targetDir + 2) % 4;
        }
        // routeTimer is the number of tile steps. A value of 0 ends the route, with the callback,
        // at the next grid point without moving.
        this.routeTimer = routeTimer;
        this.pendingState = -2;
        this.routing = true;
    }

    /**
     * Plays the motion row numbered by state, or the bob for 14, as a busy action that blocks
     * keys. The state is entered at the next grid point, and the callback fires when the row or
     * the bob finishes.
     */
    public final void startPause(final int state) {
        this.busy = true;
        this.pendingState = (byte)state;
    }

    /**
     * Idles for busyTimer ticks while blocking keys, then fires the callback. The countdown runs
     * only from a positive value.
     */
    public final void startBusyTimer(final int busyTimer) {
        this.busy = true;
        this.busyTimer = busyTimer;
        this.pendingState = -1;
    }

    /**
     * Sets steps per tile from the next grid point: index 0 gives 16 steps, and index 4 gives 1, a
     * whole tile per step. Indices past the table are ignored.
     */
    public final void setFrameDelay(final int index) {
        if (index >= BirdActor.frameDelays.length) {
            return;
        }
        this.baseFrameLen = BirdActor.frameDelays[index];
    }

    /**
     * Sets ticks per walking step: index 0 gives 5, and index 4 gives 1, the fastest. Indices past
     * the table are ignored.
     */
    public final void setMoveSpeed(final int index) {
        if (index >= BirdActor.moveSpeeds.length) {
            return;
        }
        this.moveSpeed = BirdActor.moveSpeeds[index];
    }

    final void setSpriteId(final int spriteId) {
        this.spriteId = (short)spriteId;
    }

    /**
     * Places the actor at a grid point with the given facing and makes it visible. State,
     * waypoints and any route are left as they are.
     */
    public final void spawn(final int x, final int y, final int facing) {
        this.visible = true;
        this.posX = x;
        this.posY = y;
        this.targetDir = facing;
        this.nextDir = facing;
        this.queuedDir = facing;
        this.dir = facing;
        this.syncTarget();
    }

    public final void setVisible(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Switches to patrol mode with x, y pairs read the same way as in setWaypoints, but with no
     * callback and no key lock. The patrol loops while mode stays 2.
     */
    final void setPatrolRoute(final short[] coords) {
        this.mode = 2;
        this.waypoints = new short[coords.length / 2][2];
        for (int i = 0; i < this.waypoints.length; ++i) {
            this.waypoints[i][0] = coords[i << 1];
            this.waypoints[i][1] = coords[1 + (i << 1)];
        }
        this.waypointIndex = 0;
    }

    /**
     * The facing becomes dir and targetDir only at the next grid point.
     */
    public final void setFacing(final int facing) {
        this.nextDir = (this.queuedDir = facing);
    }

    /**
     * update switches to this state at the next grid point and restarts the animation.
     */
    public final void setPendingState(final int state) {
        this.pendingState = (byte)state;
    }
    
    static {
        // Three frames, each held for three draws, then frame 1 again.
        effectFrameOrder = new byte[] { 0, 0, 0, 1, 1, 1, 2, 2, 2, 1, 1, 1 };
        BirdActor.frameDelays = new byte[] { 16, 8, 4, 2, 1 };
        BirdActor.moveSpeeds = new byte[] { 5, 4, 3, 2, 1 };
        BirdActor.bobOffsets = new byte[] { 0, -4, -8, -4, 0 }; // 跳跃
    }    
}
