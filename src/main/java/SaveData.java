/*
 * Persists game progress and per-row credits in one RMS record store, opening and closing it
 * around each operation. A save takes three calls in order. processRecordOp op 2 copies the live
 * party, spawn point, time and map label into per-slot summaries. Op 3 opens the store, and op 4
 * serializes the whole game state into the slot's record and closes it. loadSlot reads the same
 * byte layout back: either just the summary header or, with full set, the whole state into
 * GameMain, TaskManager, StringUtil and each role.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Calendar;

import javax.microedition.rms.RecordStore;

/**
 * Records 1 and 2 hold the two save slots (slot + 1) and record 3 holds the credits; saveSlotCount
 * sets the size of the per-slot arrays.
 */
public final class SaveData {
    private static String storeName = "sg_jxqy";
    static byte saveSlotCount = 2;
    /**
     * Each slot's time is four bytes: month, day, hour and minute.
     */
    static byte[][] savedTimes = new byte[saveSlotCount][4];
    static short[][] savedPartyIds = new short[saveSlotCount][];
    static byte[][] savedLevels = new byte[saveSlotCount][];
    static String[] savedNames = new String[saveSlotCount];
    private static RecordStore store;

    private static void openStore() {
        try {
            // Passing true creates the store if it does not exist; on failure, store keeps
            // whatever it held before.
            store = RecordStore.openRecordStore(SaveData.storeName, true);
        } catch (Exception ex) {
        }
    }

    private static void closeStore() {
        try {
            store.closeRecordStore();
        } catch (Exception ex) {
        }
    }

    // Records 1 and 2 hold the save slots, record 3 the payment credits.
    public static void initStore() {
        SaveData.openStore();
        try {
            // Seeding happens only for a store with no records, so existing saves survive. A new
            // store numbers records from 1, which makes the add order matter. PayPoints.credits
            // must already be loaded, since it sizes the third record.
            if (store.getNumRecords() < 1) {
                byte[] empty = new byte[4];
                store.addRecord(empty, 0, empty.length);
                store.addRecord(empty, 0, empty.length);
                store.addRecord(PayPoints.credits, 0, PayPoints.credits.length);
            }
        } catch (Exception ex) {
        }
        SaveData.closeStore();
    }

    static void loadPayState() {
        SaveData.openStore();
        try {
            DataInputStream input;
            (input = new DataInputStream(new ByteArrayInputStream(store.getRecord(3)))).read(PayPoints.credits);
            input.close();
        } catch (Exception ex) {
        }
        SaveData.closeStore();
    }

    public static void savePayState() {
        SaveData.openStore();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(bytes);
        try {
            // Record 3 is overwritten whole with the current credits.
            output.write(PayPoints.credits);
            byte[] data = bytes.toByteArray();
            store.setRecord(3, data, 0, data.length);
            bytes.close();
            output.close();
        } catch (Exception ex) {
        }
        SaveData.closeStore();
    }

    /**
     * Op 2 takes an in-memory snapshot, 3 opens the store, 4 writes the slot and closes the store,
     * and 8 returns true. Every other op, and each of 2 to 4 whether or not it succeeds, returns
     * false. Op 4 needs op 2's snapshot for its header and op 3's open store.
     */
    static boolean processRecordOp(int slot, int op) {
        switch (op) {
            case 2: {
                // The spawn point passed to setSpawn comes from the active NPC's target position,
                // targetDir and visible flag.
                GameMain.setSpawn(GameMain.npcs[GameMain.activeNpc].getTargetX(), GameMain.npcs[GameMain.activeNpc].getTargetY(), GameMain.npcs[GameMain.activeNpc].targetDir, GameMain.npcs[GameMain.activeNpc].visible);
                Calendar now = Calendar.getInstance();
                // Each field is cut down to a byte; MONTH is 0-based, hence + 1.
                SaveData.savedTimes[slot][0] = (byte) (now.get(Calendar.MONTH) + 1);
                SaveData.savedTimes[slot][1] = (byte) now.get(Calendar.DAY_OF_MONTH);
                SaveData.savedTimes[slot][2] = (byte) now.get(Calendar.HOUR_OF_DAY);
                SaveData.savedTimes[slot][3] = (byte) now.get(Calendar.MINUTE);
                // The slot keeps the same array object as GameMain.partyIds, not a copy, until
                // partyIds is replaced.
                SaveData.savedPartyIds[slot] = GameMain.partyIds;
                SaveData.savedLevels[slot] = new byte[GameMain.partyIds.length];
                int k = 0;
                while (k < GameMain.partyIds.length) {
                    SaveData.savedLevels[slot][k] = GameMain.roles[GameMain.partyIds[k]].level;
                    ++k;
                }
                // The map label becomes the slot's display name.
                SaveData.savedNames[slot] = GameMain.tileMap.label;
            }
            break;
            case 3: {
                SaveData.openStore();
            }
            break;
            case 4: {
                try {
                    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                    DataOutputStream output;
                    (output = new DataOutputStream(bytes)).writeUTF(SaveData.savedNames[slot]);
                    int k = 0;
                    while (k < SaveData.savedTimes[slot].length) {
                        output.writeByte(SaveData.savedTimes[slot][k]);
                        ++k;
                    }
                    // The count is written as one byte and read back signed, so the party must
                    // stay below 128 members.
                    output.writeByte(SaveData.savedPartyIds[slot].length);
                    k = 0;
                    while (k < SaveData.savedPartyIds[slot].length) {
                        output.writeShort(SaveData.savedPartyIds[slot][k]);
                        ++k;
                    }
                    k = 0;
                    while (k < SaveData.savedLevels[slot].length) {
                        output.writeByte(SaveData.savedLevels[slot][k]);
                        ++k;
                    }
                    k = 0;
                    // Exactly 300 flag bytes are written, and loadSlot reads the same fixed count.
                    while (k < 300) {
                        output.writeByte(StringUtil.flags[k]);
                        ++k;
                    }
                    output.writeShort(GameMain.spawnX);
                    output.writeShort(GameMain.spawnY);
                    output.writeShort(GameMain.spawnDir);
                    output.writeBoolean(GameMain.spawnVisible);
                    output.writeByte(GameMain.activeNpc);
                    output.writeByte(GameMain.pendingScript);
                    // Each task is written field by field, but loadSlot reads exactly three shorts
                    // per task, so task arrays must hold three.
                    short taskCount = (short) TaskManager.activeTasks.size();
                    output.writeShort(taskCount);
                    int idx = 0;
                    while (idx < taskCount) {
                        short[] task = (short[]) TaskManager.activeTasks.elementAt(idx);
                        int field = 0;
                        while (field < task.length) {
                            output.writeShort(task[field]);
                            ++field;
                        }
                        ++idx;
                    }
                    idx = 0;
                    while (idx < TaskManager.taskStates.length) {
                        output.writeByte(TaskManager.taskStates[idx]);
                        ++idx;
                    }
                    output.writeInt(GameMain.money);
                    output.writeShort(GameMain.potential);
                    short[][] slots = null;
                    int slotCount;
                    // An empty slot list writes a count of 0, which loadSlot reads as no items.
                    if ((slotCount = GameMain.itemSlots.size()) != 0) {
                        slots = new short[slotCount][];
                        idx = 0;
                        while (idx < slotCount) {
                            slots[idx] = (short[]) GameMain.itemSlots.elementAt(idx);
                            ++idx;
                        }
                    }
                    if (slots != null) {
                        output.writeShort(slots.length);
                        idx = 0;
                        while (idx < slots.length) {
                            int field = 0;
                            // As with tasks, loadSlot reads three shorts per item slot.
                            while (field < slots[idx].length) {
                                output.writeShort(slots[idx][field]);
                                ++field;
                            }
                            ++idx;
                        }
                    } else {
                        output.writeShort(0);
                    }
                    output.writeBoolean(GameMain.stealthed);
                    output.writeByte(GameMain.partyIds.length);
                    idx = 0;
                    while (idx < GameMain.partyIds.length) {
                        output.writeShort(GameMain.partyIds[idx]);
                        ++idx;
                    }
                    idx = 0;
                    while (idx < GameMain.roles.length) {
                        Unit role;
                        // A missing role is marked by a level byte of -1 and nothing else, and
                        // loadSlot then skips it.
                        if ((role = GameMain.roles[idx]) == null) {
                            output.writeByte(-1);
                        } else {
                            output.writeByte(role.level);
                            output.writeInt(role.hp);
                            output.writeShort(role.mp);
                            output.writeShort(role.exp);
                            int field = 0;
                            while (field < role.equipment.length) {
                                // An empty equipment entry writes -1; a filled one writes all its
                                // shorts, and loadSlot reads two, so entries must hold an item id
                                // and one more value.
                                if (role.equipment[field] == null) {
                                    output.writeShort(-1);
                                } else {
                                    int part = 0;
                                    while (part < role.equipment[field].length) {
                                        output.writeShort(role.equipment[field][part]);
                                        ++part;
                                    }
                                }
                                ++field;
                            }
                            output.writeShort(role.activePoints);
                            output.writeShort(role.passivePoints);
                        }
                        ++idx;
                    }
                    byte[] data = bytes.toByteArray();
                    bytes.close();
                    output.close();
                    try {
                        // setRecord fails when the slot's record does not exist, and addRecord
                        // then appends the data instead.
                        store.setRecord(slot + 1, data, 0, data.length);
                    } catch (Exception ex) {
                        store.addRecord(data, 0, data.length);
                    }
                    store.closeRecordStore();
                } catch (Exception ex) {
                    ex.printStackTrace();
                    SaveData.closeStore();
                    return false;
                }
                break;
            }
            case 8: {
                return true;
            }
        }
        return false;
    }

    /**
     * With full false, reads only the header (name, time, party ids and levels) for a slot
     * summary; with full true, also restores the whole game state. Returns false on any read
     * failure, and fields read before the failure keep their new values.
     */
    static boolean loadSlot(int slot, boolean full) {
        SaveData.openStore();
        try {
            // Slot 0 reads record 1 and slot 1 reads record 2, matching where op 4 writes.
            ByteArrayInputStream bytes = new ByteArrayInputStream(store.getRecord(slot + 1));
            DataInputStream input = new DataInputStream(bytes);
            SaveData.savedNames[slot] = input.readUTF();
            int j = 0;
            while (j < SaveData.savedTimes[slot].length) {
                SaveData.savedTimes[slot][j] = input.readByte();
                ++j;
            }
            byte count = input.readByte();
            // Both summary arrays are sized from the one count, since op 4 writes a level for
            // every party id.
            SaveData.savedPartyIds[slot] = new short[count];
            SaveData.savedLevels[slot] = new byte[count];
            j = 0;
            while (j < SaveData.savedPartyIds[slot].length) {
                SaveData.savedPartyIds[slot][j] = input.readShort();
                ++j;
            }
            j = 0;
            while (j < SaveData.savedLevels[slot].length) {
                SaveData.savedLevels[slot][j] = input.readByte();
                ++j;
            }
            if (full) {
                // A fresh 300-byte array replaces the flags before reading.
                StringUtil.flags = new byte[300];
                j = 0;
                while (j < 300) {
                    StringUtil.flags[j] = input.readByte();
                    ++j;
                }
                GameMain.spawnX = input.readShort();
                GameMain.spawnY = input.readShort();
                GameMain.spawnDir = input.readShort();
                GameMain.spawnVisible = input.readBoolean();
                GameMain.activeNpc = input.readByte();
                GameMain.pendingScript = input.readByte();
                // Tasks and item slots are cleared first, so the loaded lists replace the current
                // ones rather than extend them.
                TaskManager.activeTasks.removeAllElements();
                short taskCount = input.readShort();
                int idx = 0;
                while (idx < taskCount) {
                    short[] task = new short[3];
                    int field = 0;
                    while (field < task.length) {
                        task[field] = input.readShort();
                        ++field;
                    }
                    TaskManager.activeTasks.addElement(task);
                    ++idx;
                }
                idx = 0;
                while (idx < TaskManager.taskStates.length) {
                    TaskManager.taskStates[idx] = input.readByte();
                    ++idx;
                }
                GameMain.money = input.readInt();
                GameMain.potential = input.readShort();
                GameMain.itemSlots.removeAllElements();
                short slotCount;
                if ((slotCount = input.readShort()) > 0) {
                    short[][] slots = new short[slotCount][3];
                    idx = 0;
                    while (idx < slots.length) {
                        int field = 0;
                        while (field < slots[idx].length) {
                            slots[idx][field] = input.readShort();
                            ++field;
                        }
                        GameMain.itemSlots.addElement(slots[idx]);
                        ++idx;
                    }
                }
                GameMain.stealthed = input.readBoolean();
                // The party array is replaced with a new one sized from the saved count.
                GameMain.partyIds = new short[input.readByte()];
                j = 0;
                while (j < GameMain.partyIds.length) {
                    GameMain.partyIds[j] = input.readShort();
                    ++j;
                }
                j = 0;
                while (j < GameMain.roles.length) {
                    // Role objects are not recreated: a saved role is written into the existing
                    // object, which must already be present at that index.
                    Unit role = GameMain.roles[j];
                    byte level;
                    // The level sets maxExp, and learn costs and stats are then rebuilt from
                    // the restored fields.
                    if ((level = input.readByte()) != -1) {
                        role.level = level;
                        role.maxExp = GameMain.calcLevelUpExp(role.level);
                        role.hp = input.readInt();
                        role.mp = input.readShort();
                        role.exp = input.readShort();
                        int k = 0;
                        while (k < role.equipment.length) {
                            short itemId;
                            // A -1 item id marks an empty equipment entry; any other id is
                            // followed by one more short.
                            if ((itemId = input.readShort()) == -1) {
                                role.equipment[k] = null;
                            } else {
                                role.equipment[k] = new short[2];
                                role.equipment[k][0] = itemId;
                                role.equipment[k][1] = input.readShort();
                            }
                            ++k;
                        }
                        role.activePoints = input.readShort();
                        role.passivePoints = input.readShort();
                        GameMenu2.updateSkillProgress(role, 0);
                        GameMenu2.updateSkillProgress(role, 1);
                        // exp is saved and restored around refreshStats()
                        int exp = role.exp;
                        role.refreshStats();
                        // Saved hp and mp are capped at the rebuilt maxima: hp 500 with a new
                        // maxHp of 450 loads as 450.
                        role.hp = Math.min(role.hp, role.maxHp);
                        role.mp = (short) Math.min(role.mp, role.maxMp);
                        role.exp = exp;
                    }
                    ++j;
                }
            }
            bytes.close();
            input.close();
            // On success the store is closed directly; the catch path closes it through
            // closeStore.
            store.closeRecordStore();
        } catch (Exception ex) {
            ex.printStackTrace();
            SaveData.closeStore();
            return false;
        }
        return true;
    }
}
