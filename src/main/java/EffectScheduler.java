/*
 * Runs short sprite animations and the timed scripts that spawn them, each advanced once per tick.
 * An effect is an int array of x, y, frame index, type, direction, layer, ticks left on the frame,
 * repeat count, group id, start delay and minimum frame count. updateEffects draws each effect
 * from FileLoader's motion and clip tables. runScripts fires rows of FileLoader.effectGroups at
 * set ticks to add effects, remove groups, flash or shake the screen, or end the script.
 */
import java.util.Vector;

public final class EffectScheduler {
    public static Vector effects = new Vector();
    private static Vector scripts = new Vector();

    // Counts down the repeat counter; removes the effect when it runs out, otherwise restarts it.
    private static int advanceEffect(int[] effect, int idx) {
        // A repeat count of -1 never reaches zero, so that effect loops until it is removed by
        // group; a count of 2 drops to 1 after the first pass and is removed after the second.
        if (effect[7] != -1 && --effect[7] == 0) {
            EffectScheduler.effects.removeElementAt(idx);
            // Stepping back makes the caller's ++i land on the element that slid into this slot.
            --idx;
        } else {
            effect[2] = 0;
        }
        return idx;
    }

    public static void updateEffects() {
        int i = 0;
        while (i < EffectScheduler.effects.size()) {
            int[] effect = (int[]) EffectScheduler.effects.elementAt(i);
            if (effect[9] > 0) {
                --effect[9];
            } else {
                short type = (short) effect[3];
                byte[][] frames = FileLoader.effectMotionTable[type][0];
                // Indexes past the motion table occur only when minFrames exceeds its length: with
                // 4 frames and minFrames 7, indexes 4 to 6 are blank ticks that draw nothing.
                if (effect[2] >= frames.length) {
                    ++effect[2];
                    if (effect[2] >= effect[10]) {
                        i = EffectScheduler.advanceEffect(effect, i);
                    }
                } else {
                    if (DrawUtil.getImage(3, type) == null) {
                        EffectScheduler.effects.removeElementAt(i);
                        --i;
                    } else {
                        int drawLayer = effect[5];
                        // Frame record columns are the frame to draw, a flip flag, a duration in
                        // ticks, an x offset for direction 0, an x offset for direction 1 and a y
                        // offset.
                        int frameIndex = DrawUtil.readFrameValue(frames[effect[2]], 0);
                        int flip = DrawUtil.readFrameValue(frames[effect[2]], 1);
                        // Direction 1 inverts the frame's own flip bit.
                        byte mirror = (byte) ((effect[4] == 1) ? (flip ^ 1) : flip);
                        int offsetX = -DrawUtil.readFrameValue(frames[effect[2]], 3);
                        int offsetXFlipped = -DrawUtil.readFrameValue(frames[effect[2]], 4);
                        int offsetY = -DrawUtil.readFrameValue(frames[effect[2]], 5);
                        // Type 0 is re-pinned to the horizontal centre of the camera view on each
                        // tick.
                        if (type == 0) {
                            effect[0] = TileMap.cameraX + TileMap.screenWidth / 2;
                        }
                        // With no clip table the whole image is drawn, clips without a frame table
                        // draw one clip region, and both together draw a composite sprite frame.
                        if (FileLoader.effectClipTable[type] == null) {
                            DrawUtil.drawImage(3, type, effect[0] + ((effect[4] == 0) ? offsetX : offsetXFlipped), effect[1] + offsetY, (byte) 2, mirror, drawLayer);
                        } else if (FileLoader.effectFrameTable[type] == null) {
                            DrawUtil.drawRegion(3, type, effect[0] + ((effect[4] == 0) ? offsetX : offsetXFlipped), effect[1] + offsetY, FileLoader.effectClipTable[type][frameIndex], (byte) 2, mirror, drawLayer);
                        } else {
                            DrawUtil.drawSprite(3, type, FileLoader.effectFrameTable[type], FileLoader.effectClipTable[type], effect[0] + ((effect[4] == 0) ? offsetX : offsetXFlipped), effect[1] + offsetY, frameIndex, mirror != 0, (byte) 2, drawLayer);
                        }
                        // Reloading only after the count runs out makes a duration of 3 show the
                        // frame for 3 ticks, and a duration of 0 or 1 show it for one tick.
                        if (effect[6] <= 0) {
                            effect[6] = DrawUtil.readFrameValue(frames[effect[2]], 2);
                        }
                        --effect[6];
                        if (effect[6] <= 0) {
                            ++effect[2];
                            if (effect[2] >= Math.max(effect[10], frames.length)) {
                                i = EffectScheduler.advanceEffect(effect, i);
                            }
                        }
                    }
                }
            }
            ++i;
        }
    }

    public static void addEffect(int posX, int posY, int effectType, int direction, int drawLayer) {
        EffectScheduler.addEffectFull(posX, posY, effectType, direction, drawLayer, 1, -1, 0, 0);
    }

    public static void addEffectFull(int posX, int posY, int effectType, int direction, int drawLayer, int repeatCount, int groupId, int startDelay, int minFrames) {
        EffectScheduler.effects.addElement(new int[]{posX, posY, 0, effectType, direction, drawLayer, 0, repeatCount, groupId, startDelay, minFrames});
    }

    /**
     * Walking from the end means a removal never shifts an unvisited element; group -1 matches
     * every effect added through addEffect.
     */
    public static void removeEffectsByGroup(int groupId) {
        int i = EffectScheduler.effects.size() - 1;
        while (i >= 0) {
            int[] effect = (int[]) EffectScheduler.effects.elementAt(i);
            if (effect[8] == groupId) {
                EffectScheduler.effects.removeElementAt(i);
            }
            --i;
        }
    }

    /**
     * Script arrays hold x, y, a tick counter, a page into effectGroups, the direction and a base
     * layer.
     */
    public static void addScript(int posX, int posY, int page, int direction, int layer) {
        EffectScheduler.scripts.addElement(new int[]{posX, posY, 0, page, direction, layer});
    }

    /**
     * Each call is one tick for every script: rows whose trigger tick (column 1) equals the
     * counter fire, then the counter rises, so trigger 0 fires on the first call.
     */
    public static void runScripts() {
        int i = 0;
        while (i < EffectScheduler.scripts.size()) {
            int[] script = (int[]) EffectScheduler.scripts.elementAt(i);
            short[][] commands = FileLoader.effectGroups[script[3]];
            // Flipping mirrors x offsets and toggles each row's direction; at x 100, an offset of
            // 20 puts the effect at x 80.
            int flipped = script[4] == 1 ? 1 : 0;
            int baseLayer = script[5];
            int j = 0;
            while (j < commands.length) {
                short command = commands[j][0];
                short triggerFrame = commands[j][1];
                if (script[2] == triggerFrame) {
                    switch (command) {
                        case 0:
                        {
                            short effectType = commands[j][2];
                            EffectScheduler.addEffect(script[0] + commands[j][3] * (flipped != 0 ? -1 : 1), script[1] + commands[j][4], effectType, (commands[j][5] == 1 ? 1 : 0) ^ flipped, baseLayer + commands[j][6]);
                        }
                        break;
                        case 1:
                        {
                            short effectType = commands[j][2];
                            short offsetX = commands[j][3];
                            int sign = (flipped != 0 ? -1 : 1);
                            short offsetY = commands[j][4];
                            int flip = (commands[j][5] == 1 ? 1 : 0) ^ flipped;
                            short layerOffset = commands[j][6];
                            short repeatCount = commands[j][7];
                            short groupId = commands[j][8];
                            short startDelay = commands[j][9];
                            short minFrames = commands[j][10];
                            EffectScheduler.addEffectFull(script[0] + offsetX * sign, script[1] + offsetY, effectType, flip != 0 ? 1 : 0, baseLayer + layerOffset, repeatCount, groupId, startDelay, minFrames);
                        }
                        break;
                        case 3:
                        {
                            EffectScheduler.removeEffectsByGroup(commands[j][2]);
                        }
                        break;
                        case 5:
                        {
                            GameMain.startFlash(commands[j][3], commands[j][2]);
                        }
                        break;
                        case 6:
                        {
                            GameMain.shakeTicks = commands[j][2];
                            GameMain.shakeStep = commands[j][3];
                        }
                        break;
                        case 7:
                        {
                            // Only this opcode removes a script; later rows with the same trigger
                            // still run against the removed array.
                            EffectScheduler.scripts.removeElementAt(i);
                            --i;
                        }
                        break;
                        default:
                            break;
                    }
                }
                ++j;
            }
            ++script[2];
            ++i;
        }
    }
}
