/*
 * Holds the game's shared state and runs its field mode: an inventory of packed item slots,
 * definition tables read from data streams, the party roles, and the map screen with its npcs and
 * roaming enemies. The constructor stores itself in instance, and most state is static, so the
 * inventory, defs and roles are reached through class fields. enterLevel runs a pending script,
 * places the player at the spawn point, loads enemies and sprites, and blocks until preloading
 * ends; unloadLevel frees a level again. Each frame, update moves enemies, npcs and the camera,
 * and render draws the layers, the letterbox bars and the strip fade, whose ends fire the one
 * pending callback. An enemy that reaches the player opens a fight through startFight, which fills
 * foes and foeNames from the map's spawn table or from rows queued by queueFoe.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameMain {
    /**
     * Taken from MessageBox.instance when the constructor runs, so MessageBox must already exist
     * by then.
     */
    MessageBox messageBox;
    /**
     * Built by the constructor around this instance; enterBattle calls its initBattle.
     */
    static BattleScreen battleScreen;
    public static GameMain instance;
    /**
     * Ten layer switches. render reads indexes 0 to 4 and update reads index 2. enterLevel turns
     * every one back on.
     */
    static boolean[] layerVisible = new boolean[10];
    /**
     * Each element is a short[3]: [0] a flag (1 from newItemSlot), [1] the packed kind and id from
     * packCell, [2] the stack count. hasRoomFor counts against 100 slots, and addItems never adds
     * a slot past index 99.
     */
    static Vector itemSlots;
    /**
     * Item definitions indexed by id. defAt returns this table for kind 0, and applyHealItem and
     * canUseItem read it directly.
     */
    static Item[] itemDefs;
    static EquipDef[] equipDefs;
    private static ActionData[] crudeDefs;
    private static ActionData[] otherDefs;
    /**
     * When true, enemies in states 0 and 1 never switch to chasing, though a chase already under
     * way goes on. enterHidden and clearHidden set it, and initNewGame clears it.
     */
    static boolean stealthed;
    /**
     * Shared buffer of decimal strings used by findSlotsByKind, findSlotsMatching and
     * collectLearnedSkills. Each of them clears it first, so its contents last only until the next
     * of these calls.
     */
    static Vector scratchList;
    /**
     * Filled by runLoadStep(1) from skill.dat. loadSkillInto copies an entry's fields onto a
     * unit's own RoleRecord.
     */
    static RoleRecord[] skillDefs;
    /**
     * The actor at index activeNpc is the one the player controls. The array is null after
     * unloadLevel and after loadNpcs is given null rows.
     */
    static BirdActor[] npcs;
    public static TileMap tileMap;
    public static byte activeNpc;
    /**
     * Script number that enterLevel runs while scriptPending is true. initNewGame and
     * setPendingScript assign it.
     */
    static byte pendingScript;
    public static boolean gameOver;
    public static int money;
    public static short potential;
    /**
     * Ten slots created by loadRoles. partyIds holds indexes into this array.
     */
    public static Unit[] roles;
    public static short[] partyIds;
    /**
     * One row per foe: {type, hp percent, level}. startFight rebuilds it and unloadLevel drops it.
     * foeNames runs parallel to it.
     */
    public static byte[][] foes;
    public static String[] foeNames;
    static boolean inBattle;
    /**
     * Signed bar speed. render adds barSpeed * 5 to barHeight every frame and sets barSpeed to 0
     * when the height leaves 0..30.
     */
    static int barSpeed;
    /**
     * Height of the top and bottom bars in pixels. render keeps it within 0..30.
     */
    private int barHeight;
    /**
     * Counts up while fadeState is 1 and sets how much of each strip is covered.
     */
    private static int fadeInTicks;
    /**
     * Counts up while fadeState is 2 and takes cover away from each strip.
     */
    private static int fadeOutTicks;
    /**
     * 0 means no fade, 1 means covering, 2 means uncovering. startFade selects the phase.
     */
    private static byte fadeState;
    /**
     * Follow point handed to tileMap.followCamera each update. It differs from TileMap.cameraX,
     * which is the drawn view origin.
     */
    public static int cameraX;
    public static int cameraY;
    /**
     * While true, update stops aiming cameraX and cameraY at the player but keeps passing the
     * current values to the map.
     */
    static boolean cameraLocked;
    /**
     * spawnX, spawnY and spawnDir use -1 for unset. enterLevel moves the player only when all
     * three are set.
     */
    static short spawnX;
    static short spawnY;
    static short spawnDir;
    static boolean spawnVisible;
    static boolean scriptPending;
    /**
     * Half-frames of screen flash left. tickFlash counts it down and fills the screen on odd
     * values.
     */
    static byte flashTimer;
    private static int flashColor;
    /**
     * Positive values count down once per tickShake. 0 stops the shake.
     */
    static int shakeTicks;
    static int shakeStep;
    /**
     * Save slot that enterLevel loads before anything else. -1 means none, and enterLevel puts it
     * back to -1 after loading.
     */
    static byte pendingSaveSlot;
    /**
     * Foe rows {type, hp percent, level} waiting for startFight(false, ...). pendingFoeNames holds
     * the matching names at the same indexes.
     */
    private static Vector pendingFoes;
    private static Vector pendingFoeNames;
    static boolean hardFoes;
    /**
     * One row of nine shorts per roaming enemy: [0] type, [1] x, [2] y, [3] direction 0..3, [4]
     * state (0 watching, 1 patrolling, 2 chasing, 3 hidden), [5] timer, [6] chase divisor, [7]
     * animation frame 0 or 1, [8] draw flip.
     */
    private short[][] enemies;
    /**
     * When either this or levelFrozen is true, render skips the enemies and update leaves them
     * where they are.
     */
    static boolean scriptRunning;
    static boolean levelFrozen;
    /**
     * scheduleTeleport sets it to false before queueing a stage task.
     */
    static boolean stageDone;
    /**
     * Scene number set by openTeleport and read back through getPendingScene.
     */
    private byte pendingScene;
    // Runs the stage tasks of scheduleTeleport; GMIDlet.destroyApp cancels it.
    final Timer timer = new Timer();
    /**
     * The one callback shared by the bars and the fade. runPendingCallback calls it with
     * pendingCallbackArg and then clears it.
     */
    private static Callback pendingCallback;
    private static short pendingCallbackArg;

    /**
     * Pack (kind, id) into a short: high 6 bits = kind, low 10 bits = id.
     * Kinds: 0=item, 1=equipment, 2=crude material, 3=other.
     */
    public static short packCell(int kind, int id) {
        // id must stay below 1024, or its bits run into the kind field. Example: kind 1, id 5
        // gives 1024 | 5 = 1029, and unpacking gives 1029 >> 10 = 1 and 1029 & 0x3FF = 5.
        return (short) ((kind << 10) | id);
    }

    public static byte unpackKind(int packed) {
        return (byte) (packed >> 10);
    }

    public static short unpackId(int packed) {
        return (short) (packed & 0x03FF);
    }

    /**
     * Sums the counts of every slot holding this kind and id, so an item spread over several
     * stacks is counted in full. The result is 0 when no slot matches.
     */
    static short countItem(int kind, int id) {
        short total = 0;
        for (int i = 0; i < itemSlots.size(); i++) {
            short[] slot = (short[]) itemSlots.elementAt(i);
            // The same decoding that unpackKind and unpackId perform, written inline.
            byte slotKind = (byte) (slot[1] >> 10);
            short slotId = (short) (slot[1] & 0x03FF);
            if (slotKind == kind && slotId == id) {
                total += slot[2];
            }
        }
        return total;
    }

    /**
     * Nothing is added unless the whole count fits. On failure hasRoomFor has already queued the
     * no-room message.
     */
    static boolean tryAddItems(int kind, int id, int count, boolean notify) {
        if (hasRoomFor(kind, id, count)) {
            addItems(kind, id, count, notify);
            return true;
        }
        return false;
    }

    /**
     * Returns true if there is room in the inventory for the given amount of the specified item.
     */
    static boolean hasRoomFor(int kind, int id, int count) {
        // The inventory holds at most 100 slots, and each slot stacks up to the definition's maxStack
        // units. Capacity is free slots times the stack size, plus the headroom left in matching
        // stacks. With maxStack 10, 98 slots used and one matching stack of 7, capacity is 2 * 10 + 3
        // = 23.
        short maxStack = GameMain.defAt(kind, id).maxStack;
        int slots = itemSlots.size();
        int capacity = (100 - slots) * maxStack;

        // Free slots alone are enough here, so the existing stacks are not scanned and no message
        // is shown.
        if (capacity >= count) {
            return true;
        }

        for (int i = 0; i < slots; i++) {
            short[] slot = (short[]) itemSlots.elementAt(i);
            byte slotKind = (byte) (slot[1] >> 10);
            short slotId = (short) (slot[1] & 0x03FF);
            if (slotKind == kind && slotId == id) {
                capacity += maxStack - slot[2];
            }
            // The check runs after every slot, matching or not, so the method returns as soon as
            // the running capacity is enough.
            if (capacity >= count) {
                return true;
            }
        }

        // Queued only when even free slots plus stack headroom fall short of count.
        MessageBox.loadMessages(new String[]{"\u7A7A\u95F4\u4E0D\u8DB3\uFF01"});
        return false;
    }

    /**
     * Callers are expected to check hasRoomFor first, as tryAddItems and unequipSlot do. If count
     * is still above 0 when index 100 is reached, the method returns with the units placed so far
     * and shows no message.
     */
    static void addItems(int kind, int id, int count, boolean notify) {
        int originalCount = count;
        short maxStack = GameMain.defAt(kind, id).maxStack;

        // Matching stacks are topped up in slot order before new slots are appended. Because
        // appending grows the vector, the next index falls into the append branch again. For
        // example, 15 units with maxStack 10 and one stack of 7 give 10, 10, 2.
        for (int slotIdx = 0; slotIdx < 100; slotIdx++) {
            // An index below the vector's size is an existing slot, and only matching slots in
            // that range are topped up. From the first index past the end, every step appends a
            // new slot.
            if (slotIdx < itemSlots.size()) {
                short[] slot = (short[]) itemSlots.elementAt(slotIdx);
                byte slotKind = (byte) (slot[1] >> 10);
                short slotId = (short) (slot[1] & 0x03FF);
                if (slotKind == kind && slotId == id) {
                    int add = Math.min(count, maxStack - slot[2]);
                    slot[2] = (short) (slot[2] + add);
                    count -= add;
                }
            } else {
                // A new slot takes at most one full stack. Example: 25 units with maxStack 10 and
                // no matching slot appends 10, 10 and 5.
                int add = Math.min(count, maxStack);
                itemSlots.addElement(newItemSlot(kind, id, add));
                count -= add;
            }

            // The message and TaskManager.advanceTasks run once with the full original count, not
            // once per slot filled.
            if (count == 0) {
                if (notify) {
                    MessageBox.loadMessages(new String[]{"\u83B7\u5F97" + GameMain.defAt(kind, id).name + "x" + originalCount});
                }
                TaskManager.advanceTasks(kind, id, originalCount);
                return;
            }
        }
    }

    public static short[] newItemSlot(int kind, int id, int count) {
        // Slots made here carry 1 in element [0] and the packed kind and id in [1].
        return new short[]{1, (short) ((kind << 10) | id), (short) count};
    }

    /**
     * Scans from the last slot backwards and changes only the first match it finds there.
     * advanceTasks is told -count first. The result is true when that slot is used up and removed,
     * false when it is only reduced, and true when nothing matches.
     */
    public static boolean removeItems(int kind, int id, int count) {
        for (int i = itemSlots.size() - 1; i >= 0; i--) {
            short[] slot = (short[]) itemSlots.elementAt(i);
            byte slotKind = (byte) (slot[1] >> 10);
            short slotId = (short) (slot[1] & 0x03FF);
            if (slotKind == kind && slotId == id) {
                TaskManager.advanceTasks(kind, id, -count);
                if (slot[2] <= count) {
                    itemSlots.removeElementAt(i);
                    return true;
                }
                // Only reached when the slot holds more than count, so the Math.max clamp keeps
                // the result at 1 or above.
                slot[2] = (short) Math.max(0, slot[2] - count);
                return false;
            }
        }
        return true;
    }

    /**
     * Works on a slot index, not an item id. A count equal to or greater than the stack removes
     * the slot, which shifts the later indexes down by one.
     */
    public static void reduceSlot(int slotIndex, int count) {
        short[] slot = (short[]) itemSlots.elementAt(slotIndex);
        if (slot[2] > count) {
            slot[2] -= count;
        } else {
            itemSlots.removeElementAt(slotIndex);
        }
    }

    /**
     * Returns the itemSlots indexes whose kind matches, in slot order. The indexes go through
     * scratchList as strings before they are copied into a short array.
     */
    public static short[] findSlotsByKind(int kind) {
        scratchList.removeAllElements();
        for (int i = 0; i < itemSlots.size(); i++) {
            short[] slot = (short[]) itemSlots.elementAt(i);
            byte slotKind = (byte) (slot[1] >> 10);
            if (slotKind == kind) {
                scratchList.addElement("" + i);
            }
        }
        short[] result = new short[scratchList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Short.parseShort((String) scratchList.elementAt(i));
        }
        return result;
    }

    /**
     * The result always starts with -1, so it is one longer than the number of matches. The other
     * entries are indexes of equipment slots (kind 1) whose equipType is one of validCodes.
     */
    public static short[] findSlotsMatching(byte[] validCodes) {
        scratchList.removeAllElements();
        scratchList.addElement("" + (-1));
        for (int i = 0; i < itemSlots.size(); i++) {
            short[] slot = (short[]) itemSlots.elementAt(i);
            byte slotKind = (byte) (slot[1] >> 10);
            if (slotKind == 1) {
                // Only equipment slots get this far, so the low 10 bits are an equipDefs index.
                EquipDef def = GameMain.equipDefs[slot[1] & 0x03FF];
                for (int j = 0; j < validCodes.length; j++) {
                    if (def.equipType == validCodes[j]) {
                        scratchList.addElement("" + i);
                        break;
                    }
                }
            }
        }
        short[] result = new short[scratchList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Short.parseShort((String) scratchList.elementAt(i));
        }
        return result;
    }

    /**
     * An equipped piece is a fresh short[2] holding only the equipment id in [1]. [0] stays 0, and
     * the slot's count is not copied.
     */
    public static void setEquipment(Unit unit, int position, short[] slotData) {
        unit.equipment[position] = new short[2];
        unit.equipment[position][1] = (short) (slotData[1] & 0x03FF);
    }

    public static void equipFromSlot(Unit unit, int position, int slotIndex) {
        // Any old piece goes back into the bag first. addItems only tops up stacks or appends, so
        // slotIndex still points at the same slot afterwards.
        unequipSlot(unit, position);
        // With no room for the old item it stays on, and the new one stays in the bag.
        if (unit.equipment[position] != null) {
            return;
        }
        setEquipment(unit, position, (short[]) itemSlots.elementAt(slotIndex));
        // One unit leaves the bag stack, and the slot is removed when that was the last unit.
        reduceSlot(slotIndex, 1);
    }

    /**
     * Puts one unit of the equipped piece back into the inventory as kind 1. When there is no
     * room, the piece stays on and hasRoomFor shows its message.
     */
    public static void unequipSlot(Unit unit, int position) {
        if (unit.equipment[position] == null) {
            return;
        }
        boolean success = true;
        // The packed value is rebuilt as kind 1 with the stored id, the same form that addItems
        // matches against.
        short[] slotCopy = new short[]{0, (short) ((1 << 10) | unit.equipment[position][1]), 1};
        if (hasRoomFor(slotCopy[1] >> 10, slotCopy[1] & 0x03FF, slotCopy[2])) {
            addItems(slotCopy[1] >> 10, slotCopy[1] & 0x03FF, slotCopy[2], false);
        } else {
            success = false;
        }
        if (success) {
            unit.equipment[position] = null;
        }
    }

    public static ActionData lookupItemDef(short[] slotData) {
        // Decodes the packed field [1] of a slot and goes through defAt.
        return defAt(slotData[1] >> 10, slotData[1] & 0x03FF);
    }

    /**
     * Kind 0 gives an Item, kind 1 an EquipDef, 2 and 3 plain ActionData. Any other kind prints a
     * notice and returns null.
     */
    public static ActionData defAt(int kind, int index) {
        switch (kind) {
            case 0:
                return itemDefs[index];
            case 1:
                return equipDefs[index];
            case 2:
                return crudeDefs[index];
            case 3:
                return otherDefs[index];
            default:
                System.out.println("no such kind item!");
                return null;
        }
    }

    public static void addMoney(int amount) {
        // The balance never goes below 0, yet the message always reports the full amount. Example:
        // money 30 and amount -50 leave money 0 and report 50.
        money = Math.max(0, money + amount);
        MessageBox.loadMessages(new String[]{(amount >= 0 ? "\u5F97\u5230\u91D1\u94B1" : "\u5931\u53BB\u91D1\u94B1") + Math.abs(amount) + "\u4E24"});
    }

    public static void addPotential(int amount) {
        // Same clamp at 0 as addMoney, then the result is cut to a short.
        potential = (short) Math.max(0, potential + amount);
        MessageBox.loadMessages(new String[]{(amount >= 0 ? "\u83B7\u5F97" : "\u5931\u53BB") + Math.abs(amount) + "\u70B9\u6F5C\u80FD"});
    }

    /**
     * Kind 0 has no high bits, so slotData[1] of an item slot equals the item id. Effect 0 heals
     * HP by maxHp * percent / 100 + amount. Example: maxHp 200, percent 10, amount 30 gives 50.
     */
    public static void applyHealItem(short[] slotData, Unit unit) {
        Item itemDef = itemDefs[slotData[1]];
        switch (itemDef.effectType) {
            case 0: {
                int healAmount = (unit.maxHp * itemDef.percent) / 100 + itemDef.amount;
                unit.hp += healAmount;
                unit.hp = Math.min(unit.hp, unit.maxHp);
                // The message reports the computed amount, even when the cap at maxHp let less
                // through.
                MessageBox.loadMessages(new String[]{"\u751F\u547D\u6062\u590D" + healAmount});
                break;
            }
            case 1: {
                int healAmount = (unit.maxMp * itemDef.percent) / 100 + itemDef.amount;
                unit.mp += healAmount;
                unit.mp = (short) Math.min(unit.mp, unit.maxMp);
                MessageBox.loadMessages(new String[]{"\u5185\u529B\u6062\u590D" + healAmount});
                break;
            }
            // Effect 2 reads both numbers as percentages: percent of maxHp and amount percent of
            // maxMp.
            case 2: {
                int hpHeal = (unit.maxHp * itemDef.percent) / 100;
                unit.hp += hpHeal;
                unit.hp = Math.min(unit.hp, unit.maxHp);
                int mpHeal = (unit.maxMp * itemDef.amount) / 100;
                unit.mp += mpHeal;
                unit.mp = (short) Math.min(unit.mp, unit.maxMp);
                MessageBox.loadMessages(new String[]{"\u751F\u547D\u6062\u590D" + hpHeal, "\u5185\u529B\u6062\u590D" + mpHeal});
                break;
            }
            // Effect 3 and any unknown effect change nothing here. canUseItem handles the status
            // check for effect 3.
            case 3:
            default:
                break;
            // Effect 4 restores only percent of maxHp. The flat amount is not added.
            case 4: {
                int reviveAmount = (unit.maxHp * itemDef.percent) / 100;
                unit.hp += reviveAmount;
                unit.hp = Math.min(unit.hp, unit.maxHp);
                MessageBox.loadMessages(new String[]{"\u751F\u547D\u6062\u590D" + reviveAmount});
                break;
            }
        }
    }

    /**
     * MP is checked before HP. 0 means not enough MP, 2 means not enough HP, -1 means both costs
     * can be paid.
     */
    public static byte checkRoleNeeds(Unit unit) {
        if (unit.mp < unit.data.mpCost) {
            return 0;
        }
        if (unit.hp < unit.data.hpCost) {
            return 2;
        }
        return -1;
    }

    /**
     * Both costs are taken in full and each value is then floored at 0.
     */
    public static void consumeRoleCost(Unit unit) {
        unit.mp -= unit.data.mpCost;
        unit.hp -= unit.data.hpCost;
        unit.mp = (short) Math.max(0, unit.mp);
        unit.hp = (short) Math.max(0, unit.hp);
    }

    /**
     * slotData[0] is the skill id. unit.data is created on first use and otherwise overwritten
     * field by field, so any field this method does not set keeps its old value.
     */
    public static void loadSkillInto(Unit unit, short[] slotData, boolean copyFrames) {
        if (unit.data == null) {
            unit.data = new RoleRecord();
        }
        short skillId = slotData[0];
        unit.data.name = skillDefs[skillId].name;
        unit.data.description = skillDefs[skillId].description;
        unit.data.kind = skillDefs[skillId].kind;
        unit.data.level = skillDefs[skillId].level;
        unit.data.slot = skillDefs[skillId].slot;
        unit.data.targetMode = skillDefs[skillId].targetMode;
        unit.data.percent = skillDefs[skillId].percent;
        unit.data.amount = skillDefs[skillId].amount;
        unit.data.tier = skillDefs[skillId].tier;
        unit.data.statusTurns = skillDefs[skillId].statusTurns;
        unit.data.power = skillDefs[skillId].power;
        unit.data.statusChance = skillDefs[skillId].statusChance;
        unit.data.statusIndex = skillDefs[skillId].statusIndex;
        unit.data.mpCost = skillDefs[skillId].mpCost;
        unit.data.magic = skillDefs[skillId].magic;
        unit.data.hpCost = skillDefs[skillId].hpCost;
        unit.data.growth = skillDefs[skillId].growth;
        // The frames are deep-copied, so changes to a unit's frames never reach the shared
        // skillDefs. When copyFrames is false, any earlier frames on unit.data are left as they
        // were.
        if (copyFrames) {
            unit.data.actionScript = new short[skillDefs[skillId].actionScript.length][];
            for (int level = 0; level < unit.data.actionScript.length; level++) {
                unit.data.actionScript[level] = new short[skillDefs[skillId].actionScript[level].length];
                for (int effectIdx = 0; effectIdx < unit.data.actionScript[level].length; effectIdx++) {
                    unit.data.actionScript[level][effectIdx] = skillDefs[skillId].actionScript[level][effectIdx];
                }
            }
        }
    }

    static short[] collectLearnedSkills(Unit role) {
        scratchList.removeAllElements();
        // With no skill slots the buffer is still empty, so the result is an empty array.
        if (role.skillSlots == null) {
            short[] result = new short[scratchList.size()];
            for (int idx = 0; idx < result.length; idx++) {
                result[idx] = Short.parseShort((String) scratchList.elementAt(idx));
            }
            return result;
        }
        // Slot 0 is skipped, and only slots up to role.activeLevel count.
        for (short slot = 1; slot < role.skillSlots.length; slot = (short) (slot + 1)) {
            if (slot > role.activeLevel) {
                break;
            }
            short skillId = role.skillSlots[slot][0];
            // Ids 29 to 40 replace every earlier entry equal to id - 27 instead of being added.
            // Example: 31 replaces an entry of 4. With no such entry, the id does not appear in
            // the result.
            if (skillId >= 29 && skillId <= 40) {
                for (int idx = scratchList.size() - 1; idx >= 0; idx--) {
                    if (Short.parseShort((String) scratchList.elementAt(idx)) == skillId - 27) {
                        scratchList.setElementAt("" + skillId, idx);
                    }
                }
            } else {
                scratchList.addElement(new String("" + skillId));
            }
        }
        short[] result = new short[scratchList.size()];
        for (int idx = 0; idx < result.length; idx++) {
            result[idx] = Short.parseShort((String) scratchList.elementAt(idx));
        }
        return result;
    }

    /**
     * rank 0 to 4 gives 0..rank-1. rank 5 to 8 starts from {0, 1, 2, 3} and overwrites the first
     * rank-4 entries with 4 and up: rank 6 gives {4, 5, 2, 3}. Any higher rank gives {4, 5, 6, 7,
     * 8}.
     */
    static short[] buildSkillRange(Unit unit) {
        short[] skillRange;
        if (unit.rank <= 4) {
            skillRange = new short[unit.rank];
            for (short idx = 0; idx < skillRange.length; idx = (short) (idx + 1)) {
                skillRange[idx] = idx;
            }
        } else if (unit.rank <= 8) {
            skillRange = new short[]{0, 1, 2, 3};
            for (short idx = 0; idx < unit.rank - 4; idx = (short) (idx + 1)) {
                skillRange[idx] = (short) (idx + 4);
            }
        } else {
            skillRange = new short[]{4, 5, 6, 7, 8};
        }
        return skillRange;
    }

    public GameMain() {
        // instance is set before TileMap and BattleScreen are built, because both receive this
        // object. The map is built for a 240 x 320 screen.
        GameMain.instance = this;
        this.messageBox = MessageBox.instance;
        GameMain.tileMap = new TileMap(this, 240, 320);
        GameMain.battleScreen = new BattleScreen(this);
    }

    /**
     * Resets money, potential, tasks, inventory and script variables for a fresh game. The four
     * startupData entries are evaluated only after resetVars: the starting script, frame delay,
     * active npc and the party id array.
     */
    static void initNewGame(short[] startupData) {
        GameMain.spawnX = -1;
        GameMain.spawnY = -1;
        GameMain.spawnDir = -1;
        GameMain.gameOver = false;
        GameMain.money = 0;
        GameMain.potential = 0;
        GameMain.stealthed = false;
        TaskManager.activeTasks.removeAllElements();
        for (int i = 0; i < TaskManager.taskStates.length; i++) {
            TaskManager.taskStates[i] = 0;
        }
        GameMain.itemSlots.removeAllElements();
        ResourceLoader.resetVars();
        GameMain.pendingScript = (byte) StringUtil.evalValue(startupData[0], ResourceLoader.stringTable, ResourceLoader.intTable);
        GMIDlet.frameDelay = (short) StringUtil.evalValue(startupData[1], ResourceLoader.stringTable, ResourceLoader.intTable);
        GameMain.activeNpc = (byte) StringUtil.evalValue(startupData[2], ResourceLoader.stringTable, ResourceLoader.intTable);
        GameMain.partyIds = StringUtil.evalArray(startupData[3], ResourceLoader.arrayTable);
        TileMap.savedTrack = 0;
        // The new game starts with five each of item 0 and item 4, with no message shown.
        tryAddItems(0, 0, 5, false);
        tryAddItems(0, 4, 5, false);
    }

    /**
     * Step 1 reads the database, skills and the first image groups. Step 2 reads effects, UI,
     * global events and saves. Any other step does nothing.
     */
    private void runLoadStep(int step) {
        switch (step) {
            case 1: {
                MessageBox.log("\u6570\u636E\u5E93", false);
                FileLoader.loadDatabase();
                MessageBox.log("\u6570\u636E\u5E93", true);
                MessageBox.log("\u4EFB\u52A1", false);
                MessageBox.log("\u4EFB\u52A1", true);
                MessageBox.log("\u6280\u80FD", false);
                // skill.dat holds a skill count, then for each skill a length-prefixed list of raw
                // fields and a list of frames. Each frame keeps its first short as stored and maps
                // the rest through RoleRecord.indexOf. Then come the name, index and lookup
                // tables.
                DataInputStream dataInputStream = ResourceLoader.openStream("/data/skill.dat");
                try {
                    if (dataInputStream != null) {
                        GameMain.skillDefs = new RoleRecord[dataInputStream.readShort()];
                        for (int j = 0; j < GameMain.skillDefs.length; j++) {
                            GameMain.skillDefs[j] = new RoleRecord();

                            GameMain.skillDefs[j].rawFields = new short[dataInputStream.readShort()];
                            for (int k = 0; k < GameMain.skillDefs[j].rawFields.length; k++) {
                                GameMain.skillDefs[j].rawFields[k] = dataInputStream.readShort();
                            }

                            GameMain.skillDefs[j].actionScript = new short[dataInputStream.readShort()][];
                            for (int l = 0; l < GameMain.skillDefs[j].actionScript.length; l++) {
                                GameMain.skillDefs[j].actionScript[l] = new short[dataInputStream.readShort()];

                                GameMain.skillDefs[j].actionScript[l][0] = dataInputStream.readShort();
                                for (int m = 1; m < GameMain.skillDefs[j].actionScript[l].length; m++) {
                                    GameMain.skillDefs[j].actionScript[l][m] = (short) RoleRecord.indexOf(dataInputStream.readShort());
                                }
                            }
                        }

                        RoleRecord.names = new String[dataInputStream.readShort()];
                        for (int i = 0; i < RoleRecord.names.length; i++) {
                            byte[] byteArray = new byte[dataInputStream.readShort()];
                            dataInputStream.readFully(byteArray);
                            RoleRecord.names[i] = new String(byteArray, "UTF-8");
                        }

                        RoleRecord.indices = new int[dataInputStream.readShort()];
                        for (int i = 0; i < RoleRecord.indices.length; i++) {
                            RoleRecord.indices[i] = dataInputStream.readInt();
                        }

                        RoleRecord.lookupTable = new short[dataInputStream.readShort()][];
                        for (int i = 0; i < RoleRecord.lookupTable.length; i++) {
                            RoleRecord.lookupTable[i] = new short[dataInputStream.readShort()];
                            for (int j = 0; j < RoleRecord.lookupTable[i].length; j++) {
                                RoleRecord.lookupTable[i][j] = dataInputStream.readShort();
                            }
                        }

                        // The raw fields are resolved only once all three tables are read, since
                        // textAt and indexOf use them. rawFields is then dropped.
                        for (int i = 0; i < GameMain.skillDefs.length; i++) {
                            GameMain.skillDefs[i].name = StringUtil.textAt(GameMain.skillDefs[i].rawFields[0], RoleRecord.names);
                            GameMain.skillDefs[i].description = StringUtil.textAt(GameMain.skillDefs[i].rawFields[1], RoleRecord.names);
                            GameMain.skillDefs[i].kind = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[2]);
                            GameMain.skillDefs[i].level = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[3]);
                            GameMain.skillDefs[i].slot = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[4]);
                            GameMain.skillDefs[i].targetMode = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[5]);
                            GameMain.skillDefs[i].percent = (short) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[6]);
                            GameMain.skillDefs[i].amount = RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[7]);
                            GameMain.skillDefs[i].tier = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[8]);
                            GameMain.skillDefs[i].statusTurns = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[9]);
                            GameMain.skillDefs[i].power = (short) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[10]);
                            GameMain.skillDefs[i].statusChance = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[11]);
                            GameMain.skillDefs[i].statusIndex = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[12]);
                            GameMain.skillDefs[i].mpCost = (short) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[13]);
                            GameMain.skillDefs[i].magic = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[14]);
                            GameMain.skillDefs[i].hpCost = (short) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[15]);
                            GameMain.skillDefs[i].growth = (byte) RoleRecord.indexOf(GameMain.skillDefs[i].rawFields[16]);
                            GameMain.skillDefs[i].rawFields = null;
                        }
                        dataInputStream.close();
                    }
                } catch (IOException ex) {}
                MessageBox.log("\u6280\u80FD", true);
                MessageBox.log("other\u56FE\u7247", false);
                DrawUtil.loadImageGroup(9);
                MessageBox.log("other\u56FE\u7247", true);
                MessageBox.log("load\u56FE\u7247", false);
                DrawUtil.loadImageGroup(6);
                MessageBox.log("load\u56FE\u7247", true);
                MessageBox.log("head\u56FE\u7247", false);
                DrawUtil.loadImageGroup(5);
                MessageBox.log("head\u56FE\u7247", true);
                DrawUtil.loadImages(10, new String[]{"20"});
                FileLoader.loadSprites(new String[]{"20"});
                break;
            }
            case 2: {
                MessageBox.log("\u6548\u679C\u6570\u636E", false);
                FileLoader.loadEffects();
                MessageBox.log("\u6548\u679C\u6570\u636E", true);
                MessageBox.log("\u6548\u679C\u56FE\u7247", false);
                DrawUtil.loadImageGroup(3);
                MessageBox.log("\u6548\u679C\u56FE\u7247", true);
                MessageBox.log("UI\u56FE\u7247", false);
                DrawUtil.loadImageGroup(11);
                MessageBox.log("UI\u56FE\u7247", true);
                MessageBox.log("\u7279\u6548\u7EC4", false);
                loadEffectGroups();
                MessageBox.log("\u7279\u6548\u7EC4", true);
                TileMap.itemTable = FileLoader.loadShortGrid("/data/Def_Obj.dat");
                MessageBox.log("UI", false);
                GameMenu2.loadGameInfo();
                MessageBox.log("UI", true);
                try {
                    MessageBox.log("\u5168\u5C40\u4E8B\u4EF6", false);
                    ResourceLoader.loadGlobalEvents();
                    MessageBox.log("\u5168\u5C40\u4E8B\u4EF6", true);
                } catch (Exception ex2) {
                    ex2.printStackTrace();
                }
                MessageBox.log("\u5B58\u6863", false);
                // Both save slots are read with false, as enterLevel later does with true for the
                // one chosen through pendingSaveSlot.
                SaveData.initStore();
                SaveData.loadSlot(0, false);
                SaveData.loadSlot(1, false);
                SaveData.loadPayState();
                MessageBox.log("\u5B58\u6863", true);
                DrawUtil.loadImageGroup(8);
                break;
            }
        }
    }

    /**
     * false starts covering from zero, resetting both counters. true only switches to uncovering,
     * so fadeInTicks keeps its value and the cover shrinks from where the covering left it.
     */
    static void startFade(boolean fadingIn) {
        if (fadingIn) {
            GameMain.fadeState = 2;
        } else {
            GameMain.fadeInTicks = 0;
            GameMain.fadeOutTicks = 0;
            GameMain.fadeState = 1;
        }
    }

    public final void render(final Graphics graphics) {
        // Draw order: map, npcs, enemies, effects and scripts, map events, the bob, the corner
        // icons, the bars, then the fade on top.
        TileMap.clearScreen(graphics);
        if (GameMain.layerVisible[0]) {
            GameMain.tileMap.render(graphics);
        }
        if (GameMain.layerVisible[1] && GameMain.npcs != null) {
            for (int i = 0; i < GameMain.npcs.length; ++i) {
                GameMain.npcs[i].draw();
            }
        }
        if (GameMain.layerVisible[2] && this.enemies != null && !GameMain.scriptRunning && !GameMain.levelFrozen) {
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i][4] != 3) {
                    // A 14 x 6 shadow under each visible enemy, then the 22 x 21 frame picked by
                    // [7] and flipped by [8]. Depth y + 1000 sorts enemies by their y.
                    fillEllipse(this.enemies[i][1], this.enemies[i][2], 14, 6, 0, 2 + 28);
                    DrawUtil.drawRegion(9, 0, this.enemies[i][1] - 22 / 2, this.enemies[i][2] - 4, 22 * this.enemies[i][7], 0, 22, 21, (byte) 2, (byte) ((this.enemies[i][8] != 0) ? 1 : 0), this.enemies[i][2] + 1000);
                }
            }
        }
        if (GameMain.layerVisible[3]) {
            EffectScheduler.updateEffects();
            EffectScheduler.runScripts();
        }
        if (GameMain.layerVisible[4]) {
            GameMain.tileMap.updateEvents();
        }
        final int cameraX = TileMap.cameraX;
        final int cameraY = TileMap.cameraY;
        GameMain.tileMap.drawBob(cameraX, cameraY);
        if (MessageBox.scene == 7 && ResourceLoader.inputEnabled) {
            // Two 45 x 14 images in the bottom corners, shown only while the scene is 7 and input
            // is on.
            DrawUtil.drawRegion(11, 9, cameraX + 2, cameraY + TileMap.screenHeight - 2, 0, 14, 45, 14, (byte) 2, (byte) 0, 20000);
            DrawUtil.drawRegion(11, 9, cameraX + TileMap.screenWidth - 45 - 2, cameraY + TileMap.screenHeight - 2, 0, 0, 45, 14, (byte) 2, (byte) 0, 20000);
        }
        // The bars' height grows or shrinks by 5 px per frame per unit of barSpeed and stays
        // within 0..30. The callback fires only on overshoot. With height 25 and speed 1, the
        // height reaches 30 with no callback, and the next frame clamps it and fires.
        this.barHeight += GameMain.barSpeed * 5;
        if (this.barHeight < 0) {
            this.barHeight = 0;
            GameMain.barSpeed = 0;
            runPendingCallback();
        } else if (this.barHeight > 30) {
            this.barHeight = 30;
            GameMain.barSpeed = 0;
            runPendingCallback();
        }
        // Bar depth 4999 sits just below the fade's 5000. The second bar uses anchor 2 at y + 320,
        // the screen height.
        DrawUtil.drawRect(TileMap.cameraX, TileMap.cameraY, 240, this.barHeight, true, (byte) 0, 0, 4999);
        DrawUtil.drawRect(TileMap.cameraX, TileMap.cameraY + 320, 240, this.barHeight, true, (byte) 2, 0, 4999);
        if (GameMain.fadeState != 0) {
            // Seventeen strips 15 pixels wide. A strip's cover is min(15, (fadeInTicks - i) * 3)
            // minus min(15, (fadeOutTicks - i) * 3). Example: fadeInTicks 10 covers 12 pixels of
            // strip 6, and every strip is full from tick 21.
            for (int i = 0; i < 17; ++i) {
                final int coverWidth = Math.max(0, Math.min(15, (GameMain.fadeInTicks - i) * 3));
                DrawUtil.drawRect(TileMap.cameraX + i * 15, TileMap.cameraY, Math.max(0, coverWidth - Math.max(0, Math.min(15, (GameMain.fadeOutTicks - i) * 3))), 320, true, (byte) 0, 0, 5000);
            }
            switch (GameMain.fadeState) {
                case 1: {
                    // After tick 22 the callback runs once and is cleared. fadeState stays 1, so
                    // the screen stays covered until startFade(true).
                    if (++GameMain.fadeInTicks > 22) {
                        runPendingCallback();
                        break;
                    }
                    break;
                }
                case 2: {
                    // Uncovering ends after tick 22: the callback runs and the fade switches off.
                    if (++GameMain.fadeOutTicks > 22) {
                        runPendingCallback();
                        GameMain.fadeState = 0;
                        break;
                    }
                    break;
                }
            }
        }
    }

    public final void update() {
        // Scripts advance only while msgState is 0.
        if (MessageBox.msgState == 0) {
            ResourceLoader.tick();
        }
        if (GameMain.layerVisible[2] && this.enemies != null && !GameMain.scriptRunning && !GameMain.levelFrozen) {
            // The player point is offset by +8 and -8, the same offset enterLevel and onLevelReady
            // use when centring the camera.
            final int playerX = GameMain.npcs[GameMain.activeNpc].posX + 8;
            final int playerY = GameMain.npcs[GameMain.activeNpc].posY - 8;
            for (int i = 0; i < this.enemies.length; ++i) {
                if (this.enemies[i][4] == 3) {
                    // A hidden enemy comes back after 450 updates, always as a patroller in state
                    // 1, whatever state it started in.
                    if (++this.enemies[i][5] >= 450) {
                        this.enemies[i][4] = 1;
                        this.enemies[i][5] = 0;
                    }
                } else {
                    switch (this.enemies[i][4]) {
                        case 0: {
                            // Detection is a box of under 31 pixels on each axis. The chase starts
                            // with divisor 10.
                            if (Math.abs(this.enemies[i][1] - playerX) < 31 && Math.abs(this.enemies[i][2] - playerY) < 31 && !GameMain.stealthed) {
                                this.enemies[i][4] = 2;
                                this.enemies[i][6] = 10;
                                break;
                            }
                            break;
                        }
                        case 1: {
                            int dx = 0;
                            int dy = 0;
                            // Direction 1 moves right, 3 left, 2 down and 0 up. [8] records the
                            // horizontal facing for drawing.
                            if (this.enemies[i][3] == 1) {
                                dx = 1;
                            }
                            if (this.enemies[i][3] == 3) {
                                dx = -1;
                            }
                            if (this.enemies[i][3] == 2) {
                                dy = 1;
                            }
                            if (this.enemies[i][3] == 0) {
                                dy = -1;
                            }
                            if (dx > 0) {
                                this.enemies[i][8] = 1;
                            }
                            if (dx < 0) {
                                this.enemies[i][8] = 0;
                            }
                            this.enemies[i][1] += (short)(dx * 4);
                            this.enemies[i][2] += (short)(dy * 4);
                            // After each leg the direction flips by XOR 2, which swaps 0 and 2 or
                            // 1 and 3. loadEnemies starts [5] at 6, so the first leg is 7 updates
                            // of 4 pixels and later legs are 13.
                            if (++this.enemies[i][5] > 12) {
                                this.enemies[i][5] = 0;
                                this.enemies[i][3] ^= 0x2;
                            }
                            if (Math.abs(this.enemies[i][1] - playerX) < 31 && Math.abs(this.enemies[i][2] - playerY) < 31 && !GameMain.stealthed) {
                                this.enemies[i][4] = 2;
                                this.enemies[i][6] = 10;
                                break;
                            }
                            break;
                        }
                        case 2: {
                            // Each step is the remaining distance divided by [6], and [6] drops by
                            // one per update down to 1, so the chase speeds up. Example: 30 pixels
                            // away with divisor 10 moves 3, then the next step divides by 9.
                            if (Math.abs(this.enemies[i][1] - playerX) < 31 && Math.abs(this.enemies[i][2] - playerY) < 31) {
                                // step toward the player, at least one pixel per axis
                                final short[] step = new short[2];
                                step[0] = (short) ((playerX - this.enemies[i][1]) / this.enemies[i][6]);
                                step[1] = (short) ((playerY - this.enemies[i][2]) / this.enemies[i][6]);
                                if (step[0] == 0 && step[1] == 0) {
                                    step[0] = 1;
                                    step[1] = 1;
                                }
                                if (this.enemies[i][6] > 1) {
                                    --this.enemies[i][6];
                                }
                                if (step[0] > 0) {
                                    this.enemies[i][8] = 1;
                                }
                                if (step[0] < 0) {
                                    this.enemies[i][8] = 0;
                                }
                                this.enemies[i][1] += step[0];
                                this.enemies[i][2] += step[1];
                                // Contact needs under 5 pixels on each axis, scene 7, and the
                                // player standing at its target cell: posY equal to targetY + 1.
                                if (Math.abs(this.enemies[i][1] - playerX) < 5 && Math.abs(this.enemies[i][2] - playerY) < 5 && MessageBox.scene == 7 && GameMain.npcs[GameMain.activeNpc].posX == GameMain.npcs[GameMain.activeNpc].targetX && GameMain.npcs[GameMain.activeNpc].posY == GameMain.npcs[GameMain.activeNpc].targetY + 1) {
                                    // State 3 hides the enemy before the fight opens. Types 2 and
                                    // up pass true as hardFoes.
                                    this.enemies[i][4] = 3;
                                    startFight(true, true, false, this.enemies[i][0] >= 2);
                                    break;
                                }
                                break;
                            }
                            else {
                                // Leaving the detection box ends the chase in patrol state 1, also
                                // for enemies that started as watchers.
                                this.enemies[i][4] = 1;
                                break;
                            }
                        }
                    }
                    // The two-frame walk animation advances every update for any enemy that is not
                    // hidden.
                    if (++this.enemies[i][7] >= 2) {
                        this.enemies[i][7] = 0;
                    }
                }
            }
        }
        updateNpcs();
        // The follow point is the middle of the active npc, raised by half a tile.
        if (!GameMain.cameraLocked) {
            GameMain.cameraX = GameMain.npcs[GameMain.activeNpc].posX + GameMain.npcs[GameMain.activeNpc].width / 2;
            GameMain.cameraY = GameMain.npcs[GameMain.activeNpc].posY - TileMap.tileWidth / 2 + GameMain.npcs[GameMain.activeNpc].height / 2;
        }
        GameMain.tileMap.followCamera(GameMain.cameraX, GameMain.cameraY);
        // The shake runs after followCamera so it offsets the view the map has just set.
        tickShake();
    }

    public static void updateNpcs() {
        if (GameMain.npcs != null) {
            for (int i = 0; i < GameMain.npcs.length; ++i) {
                GameMain.npcs[i].update();
            }
        }
    }

    /**
     * owner is the index left out of the test, normally the npc doing the move.
     */
    public static int findCollidingNpc(int owner, int x, int y, final int width, final int height) {
        // The result is -1 when only one npc exists or input is off. The test uses each npc's
        // target cell, not its current position, and skips index owner, hidden npcs and passable npcs.
        if (GameMain.npcs.length <= 1 || !ResourceLoader.inputEnabled) {
            return -1;
        }
        for (int i = 0; i < GameMain.npcs.length; ++i) {
            if (i != owner && GameMain.npcs[i].visible && !GameMain.npcs[i].passable && DrawUtil.intersects(x, y, width, height, GameMain.npcs[i].targetX, GameMain.npcs[i].targetY, GameMain.npcs[i].width, GameMain.npcs[i].height)) {
                return i;
            }
        }
        return -1;
    }

    public static void triggerNpcAction() {
        if (GameMain.npcs == null) {
            return;
        }
        // Does nothing while there are no npcs.
        GameMain.npcs[GameMain.activeNpc].beginWait();
    }

    public final void onKeyPressed(final int keyCode) {
        if (!ResourceLoader.inputEnabled) {
            return;
        }
        // Only when input is enabled.
        GameMain.npcs[GameMain.activeNpc].onKey(keyCode);
        // Menu keys are read only when the active npc stands on the grid, but the npc always sees
        // the key first.
        if (GameMain.npcs[GameMain.activeNpc].atGrid) {
            switch (keyCode) {
                // The star key resets the task list to tab 0 and its first entry, then opens scene
                // 30 with tab 4 selected.
                case Canvas.KEY_STAR: {
                    GameMenu2.taskTab = 0;
                    GameMenu2.selectedIndex = 0;
                    GameMenu2.setList(TaskManager.activeTasks, TaskManager.findTasksOnTab(GameMenu2.taskTab), true);
                    GameMenu2.refreshTaskText();
                    GameMenu2.selectedTab = 4;
                    MessageBox.changeScene((byte)30);
                    break;
                }
                case -6: {
                    openTeleport((byte)9, (byte)3);
                    break;
                }
                case -7: {
                    // Teleport stage 9 to scene 59 opens only when flag 80 is set. Otherwise a
                    // message is shown.
                    if (StringUtil.flags[80] != 0) {
                        openTeleport((byte)9, (byte)59);
                        break;
                    }
                    MessageBox.loadMessages(new String[] { "商城尚未开启" });
                    break;
                }
            }
        }
    }

    /**
     * Values are cut to shorts. enterLevel applies them to the active npc only when none of the
     * three positions is -1.
     */
    public static void setSpawn(final int spawnX, final int spawnY, final int spawnDir, final boolean spawnVisible) {
        GameMain.spawnX = (short)spawnX;
        GameMain.spawnY = (short)spawnY;
        GameMain.spawnDir = (short)spawnDir;
        GameMain.spawnVisible = spawnVisible;
    }

    public static void loadNpcs(short[][] npcRows) {
        // Cleared first, so a null input leaves the level with no npcs after the notice.
        GameMain.npcs = null;
        if (npcRows == null) {
            System.out.println("Load npc Data Fail");
            return;
        }
        GameMain.npcs = new BirdActor[npcRows.length];
        for (int i = 0; i < GameMain.npcs.length; ++i) {
            GameMain.npcs[i] = new BirdActor(GameMain.instance, i);
            GameMain.npcs[i].applyStats(npcRows[i]);
        }
    }

    private static void loadNpcSprites() {
        // Ids 1, 2, 20, 4, 5, 6, 8, 10 and 11 are always loaded, including 20, the sprite that
        // enterHidden switches to. Each npc's own sprite id is added once. Image group 10 is freed
        // again by unloadLevel.
        final Vector spriteIds = new Vector();
        spriteIds.addElement("1");
        spriteIds.addElement("2");
        spriteIds.addElement("20");
        spriteIds.addElement("4");
        spriteIds.addElement("5");
        spriteIds.addElement("6");
        spriteIds.addElement("8");
        spriteIds.addElement("10");
        spriteIds.addElement("11");
        for (int i = 0; i < GameMain.npcs.length; ++i) {
            final String spriteId = "" + GameMain.npcs[i].spriteId;
            if (!spriteIds.contains(spriteId)) {
                spriteIds.addElement(spriteId);
            }
        }
        final String[] ids = new String[spriteIds.size()];
        spriteIds.copyInto(ids);
        DrawUtil.loadImages(10, ids);
        FileLoader.loadSprites(ids);
    }

    /**
     * party and foeTypes hold fighter indexes; foeRows take their index from column 0. All are
     * mapped to sprite ids and loaded into image group 4 with their fighter data.
     */
    private static void loadFighterSprites(final short[] party, final byte[][] foeRows, final short[] foeTypes) {
        final Vector fighterIds = new Vector();
        if (party != null) {
            for (int i = 0; i < party.length; ++i) {
                // Each id is mapped through column 1 of fighterDefs before loading, and duplicates
                // are skipped.
                final String id = "" + FileLoader.fighterDefs[party[i]][1];
                if (!fighterIds.contains(id)) {
                    fighterIds.addElement(id);
                }
            }
        }
        if (foeRows != null) {
            for (int j = 0; j < foeRows.length; ++j) {
                final String id = "" + FileLoader.fighterDefs[foeRows[j][0]][1];
                if (!fighterIds.contains(id)) {
                    fighterIds.addElement(id);
                }
            }
        }
        if (foeTypes != null) {
            for (int k = 0; k < foeTypes.length; ++k) {
                final String id = "" + FileLoader.fighterDefs[foeTypes[k]][1];
                if (!fighterIds.contains(id)) {
                    fighterIds.addElement(id);
                }
            }
        }
        final String[] ids = new String[fighterIds.size()];
        fighterIds.copyInto(ids);
        DrawUtil.loadImages(4, ids);
        FileLoader.loadFighters(ids);
    }

    public static void setPendingScript(final int script) {
        // Switches to scene 14, marks the script for the next enterLevel and turns Callback off.
        MessageBox.changeScene((byte)14);
        GameMain.scriptPending = true;
        GameMain.pendingScript = (byte)script;
        Callback.enabled = false;
    }

    static void tickFlash() {
        if (GameMain.flashTimer == 0) {
            return;
        }
        // Only positive timers count down. Frames with an odd timer are filled with flashColor at
        // depth 5000.
        if (GameMain.flashTimer > 0) {
            --GameMain.flashTimer;
        }
        if (GameMain.flashTimer % 2 != 0) {
            DrawUtil.drawRect(TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, true, (byte)0, GameMain.flashColor, 5000);
        }
    }

    static void startFlash(final int count, final int colorIndex) {
        // Six RGB colours picked by colorIndex.
        final int[] colors = { 16777215, 16711680, 255, 16776960, 65280, 0 };
        // The timer is set to twice the count, and a frame is filled only on odd values. count = 2
        // gives timer 4, then fills at 3 and 1. colorIndex must be 0..5.
        GameMain.flashTimer = (byte)(count << 1);
        GameMain.flashColor = colors[colorIndex];
    }

    static void tickShake() {
        if (GameMain.shakeTicks == 0) {
            return;
        }
        // A negative shakeTicks is never counted down, so the shake continues until it is reset to
        // 0.
        if (GameMain.shakeTicks > 0) {
            --GameMain.shakeTicks;
        }
        // The view moves by +shakeStep on even frame counts and -shakeStep on odd ones. It is
        // clamped between -shakeStep and the map height minus the screen height plus shakeStep.
        TileMap.cameraY = (short)Math.max(TileMap.cameraY += ((GMIDlet.frameCount % 2 == 0) ? GameMain.shakeStep : (-GameMain.shakeStep)), -GameMain.shakeStep);
        TileMap.cameraY = (short)Math.min(TileMap.cameraY, TileMap.mapSize[1] * TileMap.tileHeight - TileMap.screenHeight + GameMain.shakeStep);
    }

    /**
     * Drops npcs and foes, the map data, scripts and running effects, image groups 2 and 10 and
     * the sprite data. It does not touch the fighter images loaded into group 4.
     */
    private static void unloadLevel() {
        GameMain.npcs = null;
        GameMain.foes = null;
        TileMap.releaseMapData();
        ResourceLoader.clearScripts();
        EffectScheduler.effects.removeAllElements();
        DrawUtil.freeImageGroup(2);
        DrawUtil.freeImageGroup(10);
        FileLoader.clearSpriteData();
    }

    private void enterLevel() {
        // The save is loaded before the state resets below, so the level flags reset here override
        // whatever the save held for them.
        if (GameMain.pendingSaveSlot >= 0) {
            SaveData.loadSlot(GameMain.pendingSaveSlot, true);
            GameMain.pendingSaveSlot = -1;
        }
        GameMain.levelFrozen = false;
        GameMain.tileMap.bobIndex = 0;
        GameMain.tileMap.bobActive = false;
        GameMain.gameOver = false;
        TileMap.resetCamera(0, 0);
        GameMain.cameraLocked = false;
        BattleScreen.canLose = false;
        TileMap.scrollStep = 10;
        BattleScreen.canEscape = true;
        MessageBox.tick = 0;
        GameMain.activeNpc = 0;
        GameMain.inBattle = false;
        for (int i = 0; i < GameMain.layerVisible.length; ++i) {
            GameMain.layerVisible[i] = true;
        }
        // The pending script runs before the spawn point is applied. An exception from it is
        // printed and loading carries on.
        if (GameMain.scriptPending) {
            MessageBox.log("脚本" + (int)GameMain.pendingScript, false);
            try {
                ResourceLoader.runScript(GameMain.pendingScript);
            }
            catch (Exception ex) {
                ex.printStackTrace();
            }
            MessageBox.log("脚本" + (int)GameMain.pendingScript, true);
            GameMain.scriptPending = false;
        }
        if (GameMain.npcs != null && GameMain.spawnX != -1 && GameMain.spawnY != -1 && GameMain.spawnDir != -1) {
            GameMain.npcs[GameMain.activeNpc].posX = GameMain.spawnX;
            GameMain.npcs[GameMain.activeNpc].posY = GameMain.spawnY;
            // All four direction fields get spawnDir, so the actor stands facing that way with no
            // turn pending.
            GameMain.npcs[GameMain.activeNpc].queuedDir = GameMain.npcs[GameMain.activeNpc].targetDir = GameMain.npcs[GameMain.activeNpc].dir = GameMain.npcs[GameMain.activeNpc].nextDir = GameMain.spawnDir;
            GameMain.npcs[GameMain.activeNpc].visible = GameMain.spawnVisible;
            GameMain.npcs[GameMain.activeNpc].syncTarget();
        }
        GameMain.tileMap.loadScene();
        this.loadEnemies();
        GameMain.scriptPending = false;
        loadNpcSprites();
        // Fighter sprites for the party and for the map's spawn types are loaded up front, so a
        // random fight needs no extra loading.
        loadFighterSprites(GameMain.partyIds, null, GameMain.tileMap.spawnData);
        ResourceLoader.beginPreload();
        // Busy-waits on this thread until the preload reports done.
        while (!ResourceLoader.isPreloaded()) {}
        // The npcs were rebuilt for this level, so the stealth sprite has to be set again on npc
        // 0.
        if (GameMain.stealthed) {
            enterHidden();
        }
        GameMain.tileMap.centerCamera(GameMain.npcs[GameMain.activeNpc].posX + 8, GameMain.npcs[GameMain.activeNpc].posY - 8);
        System.out.println("关卡载入完成！");
    }

    static void fillEllipse(final int x, final int y, final int width, final int height, final int unused, final int depth) {
        // Fills a black ellipse of size width x height centred on (x, y). unused is not read.
        DrawUtil.fillArc(x - width / 2, y - height / 2, width, height, 0, 360, true, (byte)0, 0, depth);
    }

    /**
     * Every party member at 0 HP or below is brought back with 1 HP after the fight.
     */
    public static void onLevelReady() {
        GameMain.inBattle = false;
        GameMain.tileMap.centerCamera(GameMain.npcs[GameMain.activeNpc].posX + 8, GameMain.npcs[GameMain.activeNpc].posY - 8);
        // savedTrack holds the track saved by startFight, so the music resumes.
        MusicPlayer.playTrack(TileMap.savedTrack, -1);
        for (int i = 0; i < GameMain.partyIds.length; ++i) {
            if (GameMain.roles[GameMain.partyIds[i]].hp <= 0) {
                GameMain.roles[GameMain.partyIds[i]].hp = 1;
            }
        }
        GameMain.scriptRunning = false;
    }

    public static void queueFoe(final int type, final int hpPercent, final int level, final String name) {
        // Values are cut to bytes. Queued rows wait for the next startFight(false, ...), which
        // consumes and clears them.
        GameMain.pendingFoes.addElement(new byte[] { (byte)type, (byte)hpPercent, (byte)level });
        GameMain.pendingFoeNames.addElement(new String(name));
    }

    /**
     * The fill reaches 20 pixels above and below the view, so a shaken camera does not uncover the
     * edges.
     */
    static void fillScreen(final int color, final int depth) {
        DrawUtil.drawRect(TileMap.cameraX, TileMap.cameraY - 20, TileMap.screenWidth, TileMap.screenHeight + 40, true, (byte)0, color, depth);
    }

    public static void startFight(final boolean randomFoes, final boolean canEscape, final boolean canLose, final boolean hardFoes) {
        if (randomFoes) {
            int foeCount = 0;
            // One party member faces one foe. Two members face one or two foes through
            // randomRange(1, 2), and larger parties use randomRange(2, 3).
            switch (GameMain.partyIds.length) {
                case 1: {
                    foeCount = 1;
                    break;
                }
                case 2: {
                    foeCount = DrawUtil.randomRange(1, 2);
                    break;
                }
                default: {
                    foeCount = DrawUtil.randomRange(2, 3);
                    break;
                }
            }
            GameMain.foes = new byte[foeCount][3];
            GameMain.foeNames = new String[foeCount];
            for (int i = 0; i < GameMain.foes.length; ++i) {
                // Each row takes a random entry of the level's spawnData and its tag, with 100 and
                // the map's enemyLevel filling the other columns.
                final byte index = (byte) DrawUtil.randomInt(GameMain.tileMap.spawnData.length - 1);
                GameMain.foes[i][0] = (byte)GameMain.tileMap.spawnData[index];
                GameMain.foes[i][1] = 100;
                GameMain.foes[i][2] = GameMain.tileMap.enemyLevel;
                GameMain.foeNames[i] = GameMain.tileMap.tags[index];
            }
        }
        else {
            // Queued foes are copied in queue order. With nothing queued the fight gets empty
            // arrays.
            final int size = GameMain.pendingFoes.size();
            GameMain.foes = new byte[size][3];
            GameMain.foeNames = new String[size];
            for (int j = 0; j < size; ++j) {
                final byte[] row = (byte[]) GameMain.pendingFoes.elementAt(j);
                GameMain.foes[j][0] = row[0];
                GameMain.foes[j][1] = row[1];
                GameMain.foes[j][2] = row[2];
                GameMain.foeNames[j] = (String)GameMain.pendingFoeNames.elementAt(j);
            }
            GameMain.pendingFoes.removeAllElements();
            GameMain.pendingFoeNames.removeAllElements();
        }
        // The player is put into waiting before the scene changes to 20, music track 1 starts, and
        // a two-pulse flash in colour 0 plays.
        GameMain.npcs[GameMain.activeNpc].beginWait();
        BattleScreen.canEscape = canEscape;
        BattleScreen.canLose = canLose;
        GameMain.hardFoes = hardFoes;
        MessageBox.changeScene((byte)20);
        // The current track is saved into savedTrack for onLevelReady to resume.
        TileMap.savedTrack = MusicPlayer.currentTrack;
        MusicPlayer.playTrack(1, -1);
        startFlash(2, 0);
        GameMenu2.lineWidth = 6;
    }

    private void loadEnemies() {
        this.enemies = null;
        // The section name is the map kind padded to two digits: kind 7 reads section "07". A
        // missing section leaves the level without enemies.
        final short[][] sectionData = FileLoader.loadShortTableSection("/data/bomb.pak", String.valueOf(String.valueOf(new StringBuffer().append((GameMain.tileMap.kind < 10) ? "0" : "").append(GameMain.tileMap.kind))));
        if (sectionData == null) {
            System.out.println("\u5173\u5361: " + (int)GameMain.tileMap.kind + " \u654C\u4EBA\u672A\u8F7D\u5165\uFF01");
            return;
        }
        this.enemies = new short[sectionData.length][9];
        for (int i = 0; i < this.enemies.length; ++i) {
            this.enemies[i][0] = sectionData[i][0];
            this.enemies[i][1] = sectionData[i][1];
            this.enemies[i][2] = sectionData[i][2];
            this.enemies[i][3] = sectionData[i][3];
            // Types 1 and 3 start as watchers in state 0 facing direction 2. Other types patrol in
            // state 1 in their stored direction.
            if (this.enemies[i][0] == 1 || this.enemies[i][0] == 3) {
                this.enemies[i][3] = 2;
                this.enemies[i][4] = 0;
            }
            else {
                this.enemies[i][4] = 1;
            }
            this.enemies[i][5] = 6;
            // A random start frame keeps neighbouring enemies from animating in step.
            this.enemies[i][7] = (short)DrawUtil.randomInt(2);
            this.enemies[i][8] = 0;
        }
    }

    /**
     * Each record is a UTF-8 name with a short length prefix, then the fields in the order shown.
     * Any exception prints a notice and leaves the array filled up to the failing record.
     */
    static void loadEquipDefs(final DataInputStream dataInputStream) {
        try {
            GameMain.equipDefs = new EquipDef[dataInputStream.readShort()];
            for (int i = 0; i < GameMain.equipDefs.length; ++i) {
                GameMain.equipDefs[i] = new EquipDef();
                final byte[] byteArray = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(byteArray);
                GameMain.equipDefs[i].name = new String(byteArray, "UTF-8");
                GameMain.equipDefs[i].equipType = dataInputStream.readByte();
                GameMain.equipDefs[i].requiredLevel = dataInputStream.readByte();
                GameMain.equipDefs[i].attackBonus = dataInputStream.readShort();
                GameMain.equipDefs[i].defenseBonus = dataInputStream.readShort();
                GameMain.equipDefs[i].hpBonus = dataInputStream.readShort();
                GameMain.equipDefs[i].mpBonus = dataInputStream.readShort();
                GameMain.equipDefs[i].evasionBonus = dataInputStream.readByte();
                GameMain.equipDefs[i].critChanceBonus = dataInputStream.readByte();
                GameMain.equipDefs[i].price = dataInputStream.readShort();
                GameMain.equipDefs[i].icon = dataInputStream.readByte();
                GameMain.equipDefs[i].potentialPrice = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("equipment data error!");
        }
    }

    static void loadItemDefs(final DataInputStream dataInputStream) {
        try {
            GameMain.itemDefs = new Item[dataInputStream.readShort()];
            for (int i = 0; i < GameMain.itemDefs.length; ++i) {
                GameMain.itemDefs[i] = new Item();

                final byte[] byteArray = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(byteArray);
                GameMain.itemDefs[i].name = new String(byteArray, "UTF-8");
                GameMain.itemDefs[i].effectType = dataInputStream.readByte();
                GameMain.itemDefs[i].targetMode = dataInputStream.readByte();
                // One byte between targetMode and percent is read and discarded.
                dataInputStream.readByte();
                GameMain.itemDefs[i].percent = dataInputStream.readShort();
                GameMain.itemDefs[i].amount = dataInputStream.readShort();
                GameMain.itemDefs[i].skillId = dataInputStream.readByte();
                GameMain.itemDefs[i].statusIndex = dataInputStream.readByte();
                GameMain.itemDefs[i].price = dataInputStream.readShort();
                GameMain.itemDefs[i].icon = dataInputStream.readByte();
                GameMain.itemDefs[i].potentialPrice = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("item data error!");
        }
    }

    /**
     * Other and crude records are both a name, a price and a potential price, so loadCrudeDefs
     * reads the same layout.
     */
    static void loadOtherDefs(final DataInputStream dataInputStream) {
        try {
            GameMain.otherDefs = new ActionData[dataInputStream.readShort()];
            for (int i = 0; i < GameMain.otherDefs.length; ++i) {
                GameMain.otherDefs[i] = new ActionData();

                final byte[] byteArray = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(byteArray);
                GameMain.otherDefs[i].name = new String(byteArray, "UTF-8");
                GameMain.otherDefs[i].price = dataInputStream.readShort();
                GameMain.otherDefs[i].potentialPrice = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("other data error!");
        }
    }

    static void loadCrudeDefs(final DataInputStream dataInputStream) {
        try {
            GameMain.crudeDefs = new ActionData[dataInputStream.readShort()];
            for (int i = 0; i < GameMain.crudeDefs.length; ++i) {
                GameMain.crudeDefs[i] = new ActionData();

                final byte[] byteArray = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(byteArray);
                GameMain.crudeDefs[i].name = new String(byteArray, "UTF-8");
                GameMain.crudeDefs[i].price = dataInputStream.readShort();
                GameMain.crudeDefs[i].potentialPrice = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("crude data error!");
        }
    }

    private static void loadEffectGroups() {
        DataInputStream dataInputStream = ResourceLoader.openStream("/data/eftGroup.dat");
        try {
            if (dataInputStream == null) {
                System.out.println("loadScript : 'eftGroup.dat' not found !!!");
                return;
            }
            int group = 0;
            FileLoader.effectGroups = new short[dataInputStream.readShort()][][];
            while (group < FileLoader.effectGroups.length) {
                // Each group starts with a short that is read and discarded. Frames then keep
                // their first short as stored and map the rest through RoleRecord.indexOf, as
                // skill frames do.
                dataInputStream.readShort();
                FileLoader.effectGroups[group] = new short[dataInputStream.readShort()][];
                for (int i = 0; i < FileLoader.effectGroups[group].length; ++i) {
                    FileLoader.effectGroups[group][i] = new short[dataInputStream.readShort()];

                    FileLoader.effectGroups[group][i][0] = dataInputStream.readShort();
                    for (int j = 1; j < FileLoader.effectGroups[group][i].length; ++j) {
                        FileLoader.effectGroups[group][i][j] = (short)RoleRecord.indexOf(dataInputStream.readShort());
                    }
                }
                ++group;
            }
            dataInputStream.close();
        }
        catch (IOException ex) {}
    }

    /**
     * Each role gets five comma-separated lists of byte codes, one per position.
     */
    static void loadRoleEquipTypes(final DataInputStream dataInputStream) {
        try {
            FileLoader.roleEquipTypes = new byte[dataInputStream.readShort()][][];
            for (int i = 0; i < FileLoader.roleEquipTypes.length; ++i) {
                FileLoader.roleEquipTypes[i] = new byte[5][];
                for (int j = 0; j < FileLoader.roleEquipTypes[i].length; ++j) {
                    final byte[] byteArray = new byte[dataInputStream.readShort()];
                    dataInputStream.readFully(byteArray);
                    final String[] parts = StringUtil.split(new String(byteArray, "UTF-8"), ",");
                    FileLoader.roleEquipTypes[i][j] = new byte[parts.length];
                    for (int k = 0; k < parts.length; ++k) {
                        FileLoader.roleEquipTypes[i][j][k] = (byte)StringUtil.parseInt(parts[k]);
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("roleEquipType data error!");
        }
    }

    /**
     * Each fighter gets a four-byte row. Column 1 is the sprite id that loadFighterSprites loads.
     * The skill list is comma-separated, and the literal text "null" stores a null list.
     */
    static void loadFighterDefs(final DataInputStream dataInputStream) {
        try {
            FileLoader.fighterSkills = new byte[dataInputStream.readShort()][];
            FileLoader.fighterDefs = new byte[FileLoader.fighterSkills.length][4];
            for (int i = 0; i < FileLoader.fighterSkills.length; ++i) {
                FileLoader.fighterDefs[i][0] = dataInputStream.readByte();
                final byte[] byteArray = new byte[dataInputStream.readShort()];
                dataInputStream.readFully(byteArray);
                final String s = new String(byteArray, "UTF-8");
                if (s.equals("null")) {
                    FileLoader.fighterSkills[i] = null;
                }
                else {
                    final String[] parts = StringUtil.split(s, ",");
                    FileLoader.fighterSkills[i] = new byte[parts.length];
                    for (int j = 0; j < parts.length; ++j) {
                        FileLoader.fighterSkills[i][j] = (byte)StringUtil.parseInt(parts[j]);
                    }
                }
                FileLoader.fighterDefs[i][1] = dataInputStream.readByte();
                FileLoader.fighterDefs[i][2] = dataInputStream.readByte();
                FileLoader.fighterDefs[i][3] = dataInputStream.readByte();
            }
        }
        catch (Exception ex) {
            System.out.println("fighter data error!");
        }
    }

    /**
     * Each formula has 15 ints: the first is read as a 4-byte int, the other 14 as shorts widened
     * to int.
     */
    static void loadFormulaDefs(final DataInputStream dataInputStream) {
        try {
            FileLoader.formulaDefs = new int[dataInputStream.readShort()][];
            for (int i = 0; i < FileLoader.formulaDefs.length; ++i) {
                FileLoader.formulaDefs[i] = new int[15];
                for (int j = 0; j < FileLoader.formulaDefs[i].length; ++j) {
                    if (j == 0) {
                        FileLoader.formulaDefs[i][j] = dataInputStream.readInt();
                    }
                    else {
                        FileLoader.formulaDefs[i][j] = dataInputStream.readShort();
                    }
                }
            }
        }
        catch (Exception ex) {
            System.out.println("formula data error!");
        }
    }

    static void loadRoles(final String[] names, final short[] levels) {
        // There are 10 role slots, so names must hold at most 10 entries. Each role loads from
        // {index, 100, levels[i]}.
        GameMain.roles = new Unit[10];
        for (int i = 0; i < names.length; ++i) {
            final byte[] record = { (byte)i, 100, (byte)levels[i] };
            GameMain.roles[i] = new Unit();
            GameMain.roles[i].load(record, names[i]);
        }
    }

    public static int calcLevelUpExp(final int level) {
        // For level = 10: 3 * 11 + 9 * 10 = 123 and 11 * 10 + 10 = 120, so 123 * 120 / 40 = 369. With
        // a step of 5 that rounds to 370.
        final int exp = (3 * (level + 1) + (level - 1) * level) * (level * 11 + 10) / 40;
        // Three to six digits round to steps of 5, 10, 50 and 100. Any other digit count rounds to
        // 2.
        final int digits = DrawUtil.digitCount(exp);
        int step;
        switch (digits) {
            case 3: {
                step = 5;
                break;
            }
            case 4: {
                step = 10;
                break;
            }
            case 5: {
                step = 50;
                break;
            }
            case 6: {
                step = 100;
                break;
            }
            default: {
                step = 2;
                break;
            }
        }
        // Rounds the magnitude half up to the step and restores the sign. 0 stays 0.
        return (Math.abs(exp) / step + ((Math.abs(exp) % step >= step / 2) ? 1 : 0)) * step * ((exp > 0) ? 1 : -1);
    }

    /**
     * Acts only when the active npc's state is -2, moving it to -1 with its step counter reset.
     */
    public static void handleNpcRevive() {
        if (GameMain.npcs[GameMain.activeNpc].state == -2) {
            GameMain.npcs[GameMain.activeNpc].setPendingState(-1);
            GameMain.npcs[GameMain.activeNpc].stepCounter = 0;
        }
    }

    public static void endGame() {
        // Scene 14 is the same scene setPendingScript switches to.
        MessageBox.changeScene((byte)14);
        GameMain.gameOver = true;
    }

    static void restoreRoles(final short[] roleIds) {
        for (int i = 0; i < roleIds.length; ++i) {
            GameMain.roles[roleIds[i]].restoreVitals();
        }
    }

    public final void scheduleTeleport(final byte stage) {
        GameMain.stageDone = false;
        // java.util.Timer takes its delay in milliseconds. The one Timer runs the stages in turn.
        this.timer.schedule(new GameMenu(this, stage), GMIDlet.frameDelay);
    }

    public final void openTeleport(final byte stage, final byte scene) {
        MessageBox.changeScene((byte)1);
        // The scene number is kept until the timer task reads it through getPendingScene.
        this.pendingScene = scene;
        this.scheduleTeleport(stage);
    }

    /**
     * Both clearHidden and enterHidden always change npc 0, whatever activeNpc is, and reset its
     * step counter.
     */
    public static void clearHidden() {
        GameMain.npcs[0].stepCounter = 0;
        GameMain.npcs[0].setSpriteId(0);
        GameMain.stealthed = false;
    }

    public static void enterHidden() {
        GameMain.npcs[0].stepCounter = 0;
        GameMain.npcs[0].setSpriteId(20);
        GameMain.stealthed = true;
    }

    public final void enterBattle() {
        DrawUtil.loadImageGroup(0);
        // The player's position, facing and visibility become the spawn point, so the level reload
        // after the fight puts them back where they were.
        setSpawn(GameMain.npcs[GameMain.activeNpc].posX, GameMain.npcs[GameMain.activeNpc].posY, GameMain.npcs[GameMain.activeNpc].targetDir, GameMain.npcs[GameMain.activeNpc].visible);
        GameMain.battleScreen.initBattle();
        BattleScreen.setState((byte)(-1));
    }

    public static void leaveBattle() {
        // Frees the units and image groups 0 and 1. onRestart does the same and also frees group 4
        // and the fighter data.
        BattleScreen.clearUnits();
        DrawUtil.freeImageGroup(0);
        DrawUtil.freeImageGroup(1);
    }

    public final void onSwitchIn() {
        // Unloads the current level before loading the next, so the two levels' images are never
        // held at once.
        unloadLevel();
        this.enterLevel();
    }

    public final void onLoadFinished() {
        // Group 8 is freed here and loaded again by onExit and onRestart. A failure in the global
        // events is printed and the level still loads.
        DrawUtil.freeImageGroup(8);
        try {
            ResourceLoader.loadGlobalEvents();
        }
        catch (Exception ex) {
            System.out.println("全局脚本错误");
        }
        this.enterLevel();
    }

    public final void onExit() {
        unloadLevel();
        DrawUtil.loadImageGroup(8);
    }

    public final void onLoadDatabase() {
        this.runLoadStep(1);
    }

    public final void onLoadEffects() {
        this.runLoadStep(2);
    }

    public static void showLoading() {
        DrawUtil.loadImageGroup(7);
    }

    public static void hideLoading() {
        DrawUtil.freeImageGroup(7);
    }

    public final void onRestart() {
        BattleScreen.clearUnits();
        DrawUtil.freeImageGroup(0);
        DrawUtil.freeImageGroup(1);
        DrawUtil.freeImageGroup(4);
        FileLoader.clearFighterData();
        unloadLevel();
        DrawUtil.loadImageGroup(8);
    }

    public static void reloadParty() {
        loadFighterSprites(GameMain.partyIds, null, GameMain.tileMap.spawnData);
    }

    static void setPendingCallback(final Callback pendingCallback, final short pendingCallbackArg) {
        // Replaces any callback still waiting, which is then never called.
        GameMain.pendingCallback = pendingCallback;
        GameMain.pendingCallbackArg = pendingCallbackArg;
    }

    /**
     * The bars and both fade phases share this one callback, so whichever finishes first consumes
     * it. It is cleared after onDone, so a callback registered from inside onDone is dropped.
     */
    private static void runPendingCallback() {
        if (GameMain.pendingCallback != null) {
            GameMain.pendingCallback.onDone(GameMain.pendingCallbackArg);
            GameMain.pendingCallback = null;
        }
    }

    /**
     * Unlike applyHealItem, this masks the slot field to get the item id. HP, MP or both already
     * full refuse the item with a message.
     */
    public static boolean canUseItem(final byte roleId, final short[] slotData) {
        final Item item = GameMain.itemDefs[slotData[1] & 0x3FF];
        final Unit unit = GameMain.roles[roleId];
        switch (item.effectType) {
            case 0: {
                if (unit.hp == unit.maxHp) {
                    MessageBox.loadMessages(new String[] { "\u751F\u547D\u5DF2\u6EE1", "\u65E0\u987B\u518D\u4F7F\u7528" });
                    return false;
                }
                break;
            }
            case 1: {
                if (unit.mp == unit.maxMp) {
                    MessageBox.loadMessages(new String[] { "\u5185\u529B\u5DF2\u6EE1", "\u65E0\u987B\u518D\u4F7F\u7528" });
                    return false;
                }
                break;
            }
            case 2: {
                if (unit.hp == unit.maxHp && unit.mp == unit.maxMp) {
                    MessageBox.loadMessages(new String[] { "\u72B6\u6001\u5DF2\u6EE1", "\u65E0\u987B\u518D\u4F7F\u7528" });
                    return false;
                }
                break;
            }
            case 3: {
                boolean statusActive = false;
                for (int i = 0; i < unit.statuses.length; ++i) {
                    // statusIndex 15 accepts any active status. Any other value needs that status
                    // index to be active.
                    if (item.statusIndex == 15) {
                        if (unit.statuses[i][0] != 0) {
                            statusActive = true;
                        }
                    }
                    else if (unit.statuses[i][0] != 0 && item.statusIndex == i) {
                        statusActive = true;
                    }
                }
                if (!statusActive) {
                    MessageBox.loadMessages(new String[] { "\u65E0\u9700\u4F7F\u7528" + item.name });
                    return false;
                }
                break;
            }
        }
        return true;
    }

    public static void drawEffect(final int effect, final int x, final int y, final int depth, final int ticksPerFrame) {
        final byte[][] frames = FileLoader.effectMotionTable[effect][0];
        // ticksPerFrame must not be 0. The frame index wraps around the motion table.
        final int frame = MessageBox.tick / ticksPerFrame % frames.length;
        final int offsetX = -DrawUtil.readFrameValue(frames[frame], 3);
        final int offsetY = -DrawUtil.readFrameValue(frames[frame], 5);
        DrawUtil.drawSprite(3, effect, FileLoader.effectFrameTable[effect], FileLoader.effectClipTable[effect], x + offsetX, y + offsetY, DrawUtil.readFrameValue(frames[frame], 0), false, (byte)2, depth);
    }

    public static void drawEffectAt(final int effect, final int x, final int y, final int depth) {
        // A rate of 1 shows a new frame every tick.
        drawEffect(effect, x, y, depth, 1);
    }

    static byte getPendingScene(final GameMain gameMain) {
        return gameMain.pendingScene;
    }
    
    static {
        // Default state at class load: empty inventory and foe queues, unset spawn, no pending
        // save, and a shake step of 2 pixels.
        GameMain.itemSlots = new Vector();
        GameMain.scratchList = new Vector();
        GameMain.pendingScript = 0;
        GameMain.gameOver = false;
        GameMain.cameraLocked = false;
        GameMain.spawnX = -1;
        GameMain.spawnY = -1;
        GameMain.spawnDir = -1;
        GameMain.flashTimer = 0;
        GameMain.shakeStep = 2;
        GameMain.pendingSaveSlot = -1;
        GameMain.pendingFoes = new Vector();
        GameMain.pendingFoeNames = new Vector();
    }
}
