/*
 * Tracks tasks. loadTasks, called from FileLoader.loadDatabase for the "task" section, allocates
 * the per-task tables, so it must run before any other method here. startTask appends an
 * activeTasks entry, advanceTasks moves progress as items are gained or lost, and finishTask
 * grants requirement items, pays the reward and closes the task.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * Static task tables indexed by task id, filled by loadTasks; activeTasks holds short[3] entries
 * of {tab, taskId, progress}.
 */
public final class TaskManager {
    static String[][] taskNames;
    /**
     * Nine columns per task: [0] type, [3] packed item key, [5] target count and [6] money reward;
     * [4] is always set to 100 instead of being read.
     */
    private static short[][] taskData;
    /**
     * Flat pairs of packed item key and amount, granted by finishTask; the row is null when the
     * stored string is "Null".
     */
    private static short[][] taskRequirements;
    /**
     * 0 untouched, 1 started, 2 target reached, 3 finished, as set by the methods below.
     */
    static byte[] taskStates;
    static Vector activeTasks = new Vector();

    /**
     * Each record holds a UTF-8 name and description, each after a short length, then a byte,
     * three shorts, a byte, two shorts and a byte, then the requirement string. Only IOException
     * is caught, so a bad number in the requirement list throws out; on error the tables keep what
     * was read so far.
     */
    static void loadTasks(DataInputStream in) {
        try {
            int count = in.readShort();
            taskNames = new String[count][2];
            taskData = new short[count][9];
            taskRequirements = new short[count][];
            taskStates = new byte[count];
            for (int i = 0; i < count; i++) {
                byte[] nameBuf = new byte[in.readShort()];
                in.readFully(nameBuf);
                taskNames[i][0] = new String(nameBuf, "UTF-8");
                byte[] descBuf = new byte[in.readShort()];
                in.readFully(descBuf);
                taskNames[i][1] = new String(descBuf, "UTF-8");
                taskData[i][0] = in.readByte();
                taskData[i][1] = in.readShort();
                taskData[i][2] = in.readShort();
                taskData[i][3] = in.readShort();
                taskData[i][4] = 100;
                taskData[i][5] = in.readByte();
                taskData[i][6] = in.readShort();
                taskData[i][7] = in.readShort();
                taskData[i][8] = in.readByte();
                byte[] reqBuf = new byte[in.readShort()];
                in.readFully(reqBuf);
                String reqStr = new String(reqBuf, "UTF-8");
                if (!reqStr.equals("Null")) {
                    // Kept in order, so finishTask can read them as key and amount pairs.
                    String[] parts = StringUtil.split(reqStr, ",");
                    taskRequirements[i] = new short[parts.length];
                    for (int j = 0; j < parts.length; j++) {
                        taskRequirements[i][j] = Short.parseShort(parts[j]);
                    }
                }
            }
        } catch (IOException e) {
            System.out.println("load task error!");
        }
    }

    /**
     * Always appends, so starting a task twice leaves two entries.
     */
    static void startTask(int tab, int taskId) {
        short[] entry = new short[3];
        entry[0] = (short) tab;
        entry[1] = (short) taskId;
        entry[2] = 0;
        activeTasks.addElement(entry);
        taskStates[taskId] = 1;
        // Type 0 counts as reached at once. Types 2 and 3 credit items already held: with a target
        // of 5, holding 7 sets progress 5 and state 2, while holding 3 sets progress 3 and the
        // state stays 1.
        switch (taskData[taskId][0]) {
            case 0:
                taskStates[taskId] = 2;
                break;
            case 2:
            case 3:
                short itemKey = taskData[taskId][3];
                short kind = GameMain.unpackKind(itemKey);
                short id = GameMain.unpackId(itemKey);
                short count = GameMain.countItem(kind, id);
                if (count > 0) {
                    // lastElement is the entry appended above.
                    short[] last = (short[]) activeTasks.lastElement();
                    last[2] = (short) Math.min(taskData[taskId][5], count);
                    if (last[2] == taskData[taskId][5]) {
                        taskStates[last[1]] = 2;
                    }
                }
                break;
        }
    }

    static void finishTask(int taskId) {
        boolean success = true;
        int size = activeTasks.size();
        // Scans from the end and handles only the newest entry for taskId, then breaks.
        for (int i = size - 1; i >= 0; i--) {
            short[] entry = (short[]) activeTasks.elementAt(i);
            if (entry[1] != taskId) continue;
            if (taskRequirements[taskId] != null) {
                for (int j = 0; j < taskRequirements[taskId].length; j += 2) {
                    // success is checked first, so after one failed grant the remaining pairs are
                    // not tried, and earlier grants are not undone.
                    success = success && GameMain.tryAddItems(
                            GameMain.unpackKind(taskRequirements[taskId][j]),
                            GameMain.unpackId(taskRequirements[taskId][j]),
                            taskRequirements[taskId][j + 1], true);
                }
            }
            if (success) {
                short itemKey;
                // Types 2 and 3 hand in the target count of the tracked item.
                switch (taskData[taskId][0]) {
                    case 2:
                    case 3:
                        itemKey = taskData[taskId][3];
                        GameMain.removeItems(GameMain.unpackKind(itemKey), GameMain.unpackId(itemKey), taskData[taskId][5]);
                        break;
                }
                short reward = taskData[taskId][6];
                if (reward > 0) {
                    GameMain.addMoney(reward);
                }
                // Ids above 6 leave the list. Ids 0 to 6 stay, with progress 3; advanceTasks skips
                // them by their state 3.
                if (taskId > 6) {
                    activeTasks.removeElementAt(i);
                } else {
                    taskStates[taskId] = 3;
                    entry[2] = 3;
                }
            }
            break;
        }
        // Also runs when no entry matched, since success starts true, so finishing a task that is
        // not in the list still marks it 3.
        if (success) {
            taskStates[taskId] = 3;
        }
    }

    /**
     * Returns the positions in activeTasks whose entry[0] equals tab. Positions pass through the
     * shared scratchList as strings, which is cleared first.
     */
    static short[] findTasksOnTab(int tab) {
        // The positions hold only until activeTasks changes; finishTask removing an entry shifts
        // the later ones.
        GameMain.scratchList.removeAllElements();
        for (int i = 0; i < activeTasks.size(); i++) {
            short[] entry = (short[]) activeTasks.elementAt(i);
            if (entry[0] == tab) {
                GameMain.scratchList.addElement("" + i);
            }
        }
        short[] result = new short[GameMain.scratchList.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Short.parseShort((String) GameMain.scratchList.elementAt(i));
        }
        return result;
    }

    /**
     * For type 2 and 3 tasks whose packed item key matches data[3], adds count to progress clamped
     * to 0..data[5]. A target of 4 with progress 3 and count 2 gives 4 and state 2.
     */
    static void advanceTasks(int kind, int id, int count) {
        int size = activeTasks.size();
        for (int i = 0; i < size; i++) {
            short[] entry = (short[]) activeTasks.elementAt(i);
            short[] data = taskData[entry[1]];
            if (taskStates[entry[1]] == 3) continue;
            switch (data[0]) {
                case 2:
                case 3:
                    // The key is rebuilt for each entry and must equal the stored packed key
                    // exactly.
                    short itemKey = GameMain.packCell(kind, id);
                    if (data[3] == itemKey) {
                        // A negative count lowers progress, but state 2, once set, is not cleared
                        // when progress drops below the target.
                        entry[2] = (short) Math.min(data[5], entry[2] + count);
                        entry[2] = (short) Math.max(0, entry[2]);
                        if (entry[2] == data[5]) {
                            taskStates[entry[1]] = 2;
                        }
                    }
                    break;
            }
        }
    }
}
