/*
 * Reads packed data files that share one layout: a header of section names and cumulative end
 * offsets, then the section bodies back to back. readHeader fills the shared sectionNames and
 * sectionOffsets, and the next step reads them, so a header read must come before maxIndex,
 * matchIndices or any offset lookup; the four pak loaders then set both to null. Fighter and
 * sprite loaders seek forward to chosen sections, effects are read in order, and the database
 * hands each named section to a reader in GameMain or TaskManager. Section bodies go through
 * readEntries into tagged clip, frame and motion tables kept per numeric id in static arrays.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public final class FileLoader {
    static short[][][] effectGroups;
    static byte[][][] roleEquipTypes;
    static byte[][][] spriteClipData;
    static byte[][][] spriteFrames;
    static byte[][][][] spriteMotionData;
    /**
     * Indexed by the numeric section name and filled by loadFighters from the 'c', 'f' and 'o'
     * entries.
     */
    static byte[][][] fighterClipTable;
    static byte[][][] fighterFrameTable;
    static byte[][][] fighterAnchorTable;
    static byte[][] fighterSkills;
    static byte[][] fighterDefs;
    static int[][] formulaDefs;
    /**
     * Indexed by numeric section name and filled by loadEffects from the 'c', 'f' and 'm' entries.
     */
    static byte[][][] effectClipTable;
    static byte[][][] effectFrameTable;
    static byte[][][][] effectMotionTable;
    /**
     * Names and end offsets from the last header read. Offsets count from the first byte after the
     * header, and a section starts where the previous one ends.
     */
    static String[] sectionNames;
    static int[] sectionOffsets;

    /**
     * Drops each slot's reference but keeps the array and its length, so a later load refills it
     * without reallocating.
     */
    private static void clearArray(Object[] arr) {
        if (arr == null) return;
        for (int i = 0; i < arr.length; i++) {
            arr[i] = null;
        }
    }

    static void clearSpriteData() {
        clearArray(spriteClipData);
        clearArray(spriteFrames);
        clearArray(spriteMotionData);
    }

    static void clearFighterData() {
        clearArray(fighterClipTable);
        clearArray(fighterFrameTable);
        clearArray(fighterAnchorTable);
    }

    static void loadFighters(String[] ids) {
        DataInputStream in = ResourceLoader.openStream("/data/fighter.pak");
        try {
            readHeader(in);
            // Tables are sized only on the first load, from the largest id in that header; later
            // calls reuse them.
            if (fighterClipTable == null) {
                int maxIdx = maxIndex(sectionNames);
                fighterClipTable = new byte[maxIdx][][];
                fighterFrameTable = new byte[maxIdx][][];
                fighterAnchorTable = new byte[maxIdx][][];
            }
            // Positions come back sorted ascending, so the skips below only move forward.
            int[] sections = matchIndices(sectionNames, ids);
            int position = 0;
            for (int i = 0; i < sections.length; i++) {
                int sectionIdx = sections[i];
                int id = Integer.parseInt(sectionNames[sectionIdx]);
                // Section k starts at the end offset of k-1. With end offsets [100, 250, 400] and
                // positions 0 and 2, the first skip is 0 and position becomes 100, then the second
                // skip is 250 - 100 = 150. This holds only if readEntries consumed the whole
                // section.
                int offset = sectionIdx == 0 ? 0 : sectionOffsets[sectionIdx - 1];
                in.skip(offset - position);
                Object[] parts = readEntries(in);
                fighterClipTable[id] = (byte[][]) parts[0];
                fighterFrameTable[id] = (byte[][]) parts[1];
                // Fighters keep the 'o' entry in this slot and drop motion data.
                fighterAnchorTable[id] = (byte[][]) parts[3];
                position = sectionOffsets[sectionIdx];
            }
            in.close();
        } catch (Exception e) {
        }
        // Runs even after a failed read, so the shared header never outlives one load.
        sectionNames = null;
        sectionOffsets = null;
    }

    static void loadSprites(String[] ids) {
        DataInputStream in = ResourceLoader.openStream("/data/sprite.pak");
        try {
            readHeader(in);
            if (spriteClipData == null) {
                int maxIdx = maxIndex(sectionNames);
                spriteClipData = new byte[maxIdx][][];
                spriteFrames = new byte[maxIdx][][];
                spriteMotionData = new byte[maxIdx][][][];
            }
            int[] sections = matchIndices(sectionNames, ids);
            int position = 0;
            for (int i = 0; i < sections.length; i++) {
                int sectionIdx = sections[i];
                int id = Integer.parseInt(sectionNames[sectionIdx]);
                int offset = sectionIdx == 0 ? 0 : sectionOffsets[sectionIdx - 1];
                in.skip(offset - position);
                Object[] parts = readEntries(in);
                spriteClipData[id] = (byte[][]) parts[0];
                spriteFrames[id] = (byte[][]) parts[1];
                // Sprites keep the 'm' motion entry here, unlike fighters.
                spriteMotionData[id] = (byte[][][]) parts[2];
                position = sectionOffsets[sectionIdx];
            }
            in.close();
        } catch (Exception e) {
        }
        sectionNames = null;
        sectionOffsets = null;
    }

    static void loadEffects() {
        DataInputStream in = ResourceLoader.openStream("/data/effect.pak");
        try {
            readHeader(in);
            if (effectClipTable == null) {
                int maxIdx = maxIndex(sectionNames);
                effectClipTable = new byte[maxIdx][][];
                effectFrameTable = new byte[maxIdx][][];
                effectMotionTable = new byte[maxIdx][][][];
            }
            // Every section is read in header order with no skipping, so each body must end
            // exactly where the next begins.
            for (int i = 0; i < sectionNames.length; i++) {
                Object[] parts = readEntries(in);
                int id = Integer.parseInt(sectionNames[i]);
                effectClipTable[id] = (byte[][]) parts[0];
                effectFrameTable[id] = (byte[][]) parts[1];
                effectMotionTable[id] = (byte[][][]) parts[2];
            }
            in.close();
        } catch (Exception e) {
        }
        sectionNames = null;
        sectionOffsets = null;
    }

    static void loadDatabase() {
        DataInputStream in = ResourceLoader.openStream("/data/db.pak");
        try {
            readHeader(in);
            // Each reader must consume exactly its section, since the next section is read from
            // wherever it stops.
            for (int i = 0; i < sectionNames.length; i++) {
                if (sectionNames[i].equals("equip")) {
                    GameMain.loadEquipDefs(in);
                } else if (sectionNames[i].equals("consumable")) {
                    GameMain.loadItemDefs(in);
                } else if (sectionNames[i].equals("fighter")) {
                    GameMain.loadFighterDefs(in);
                } else if (sectionNames[i].equals("formula")) {
                    GameMain.loadFormulaDefs(in);
                } else if (sectionNames[i].equals("other")) {
                    GameMain.loadOtherDefs(in);
                } else if (sectionNames[i].equals("crude")) {
                    GameMain.loadCrudeDefs(in);
                } else if (sectionNames[i].equals("roleEquipType")) {
                    GameMain.loadRoleEquipTypes(in);
                } else if (sectionNames[i].equals("task")) {
                    TaskManager.loadTasks(in);
                } else {
                    // Unknown sections are skipped by their length, end offset minus previous end;
                    // with ends [40, 90] the second is skipped by 50 bytes.
                    int offset = i == 0 ? 0 : sectionOffsets[i - 1];
                    in.skip(sectionOffsets[i] - offset);
                }
            }
            in.close();
        } catch (Exception e) {
        }
        sectionNames = null;
        sectionOffsets = null;
    }

    // Header: magic 'A', section count, section names, then the end offset of each section.
    public static int readHeader(DataInputStream in) throws IOException {
        // The magic is a 16-bit value. On mismatch -1 is returned and the shared arrays keep
        // whatever they held before.
        char magic = (char) in.readShort();
        if (magic != 'A') {
            System.out.println("file format error");
            return -1;
        }
        int count = in.readShort();
        sectionNames = new String[count];
        sectionOffsets = new int[count];
        for (int i = 0; i < count; i++) {
            // Name length is one unsigned byte, so a name is at most 255 bytes.
            int len = in.read();
            byte[] buf = new byte[len];
            in.readFully(buf);
            sectionNames[i] = new String(buf, "UTF-8");
        }
        for (int i = 0; i < count; i++) {
            sectionOffsets[i] = in.readInt();
        }
        return count;
    }

    /**
     * Returns one past the largest numeric name, the size a table needs to index every id; an
     * empty list gives 1, and a non-numeric name throws NumberFormatException.
     */
    static int maxIndex(String[] names) {
        int max = 0;
        for (int i = 0; i < names.length; i++) {
            int val = Integer.parseInt(names[i]);
            if (val > max) {
                max = val;
            }
        }
        return max + 1;
    }

    /**
     * Maps wanted ids to header positions, sorted ascending so loaders only seek forward. Ids
     * absent from the header are dropped, and a repeated wanted id yields its position once.
     */
    static int[] matchIndices(String[] allNames, String[] wanted) {
        Vector found = new Vector();
        for (int i = 0; i < wanted.length; i++) {
            for (int j = 0; j < allNames.length; j++) {
                // Names are compared as integers, so "07" matches "7"; positions are stored as
                // strings so Vector.contains can drop duplicates.
                if (Integer.parseInt(allNames[j]) == Integer.parseInt(wanted[i]) && !found.contains("" + j)) {
                    found.addElement("" + j);
                }
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = Integer.parseInt(found.elementAt(i).toString());
        }
        // Exchange sort with an XOR swap; i and j always differ, so the swap never zeroes a value.
        for (int i = 0; i < result.length; i++) {
            for (int j = i + 1; j < result.length; j++) {
                if (result[i] > result[j]) {
                    result[i] ^= result[j];
                    result[j] ^= result[i];
                    result[i] ^= result[j];
                }
            }
        }
        return result;
    }

    /**
     * Reads a header, skips to the first section with the given name and returns its length in
     * bytes, leaving the stream at its start; gives -1 if the name is absent or on any exception.
     * With end offsets [100, 250], the second section skips 100 and returns 150. Unlike the pak
     * loaders it leaves sectionNames set.
     */
    public static int seekSection(DataInputStream in, String name) {
        try {
            readHeader(in);
            int idx = -1;
            for (int i = 0; i < sectionNames.length; i++) {
                if (sectionNames[i].equals(name)) {
                    idx = i;
                    break;
                }
            }
            if (idx == -1) {
                return -1;
            }
            int start = idx == 0 ? 0 : sectionOffsets[idx - 1];
            int length = sectionOffsets[idx] - start;
            in.skip(start);
            return length;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Reads a count byte, then that many entries, each a 2-byte tag followed by its body; 'c' and
     * 'o' share the clip format. Slots for missing tags stay null, a repeated tag overwrites its
     * slot, and a tag outside these four reads no body.
     */
    private static Object[] readEntries(DataInputStream in) throws IOException {
        int count = in.readByte();
        Object[] result = new Object[4];
        for (int i = 0; i < count; i++) {
            switch (in.readChar()) {
                case 'c':
                    result[0] = readClipData(in);
                    break;
                case 'f':
                    result[1] = readFrameData(in);
                    break;
                case 'm':
                    result[2] = readMotionData(in);
                    break;
                case 'o':
                    result[3] = readClipData(in);
                    break;
            }
        }
        return result;
    }

    /**
     * Reads a short count of 4-byte records. On error the message is printed and the array so far
     * is returned with unread rows left zero, or null if the count itself failed.
     */
    private static byte[][] readClipData(DataInputStream in) {
        byte[][] clips = null;
        try {
            int count = in.readShort();
            clips = new byte[count][4];
            for (int i = 0; i < count; i++) {
                for (int j = 0; j < 4; j++) {
                    clips[i][j] = in.readByte();
                }
            }
        } catch (Exception e) {
            System.out.println("read ClipData error!");
            e.printStackTrace();
        }
        return clips;
    }

    private static byte[][] readFrameData(DataInputStream in) {
        byte[][] frames = null;
        try {
            int count = in.readByte();
            frames = new byte[count][];
            for (int i = 0; i < count; i++) {
                // Each frame's byte length comes from a leading byte b as (b - 4) * 5 + 4, so b =
                // 6 gives 14 and b = 4 gives 4; b itself is not stored.
                int len = (in.readByte() - 4) * 5 + 4;
                frames[i] = new byte[len];
                for (int j = 0; j < len; j++) {
                    frames[i][j] = in.readByte();
                }
            }
        } catch (Exception e) {
            System.out.println("read frameData error!");
            e.printStackTrace();
        }
        return frames;
    }

    private static byte[][][] readMotionData(DataInputStream in) {
        byte[][][] result = null;
        try {
            byte count = in.readByte();
            // Always 16 slots. Each entry names its slot by id, so ids must lie in 0..15, and
            // absent ids stay null; each row is 7 bytes.
            result = new byte[16][][];
            for (int i = 0; i < count; i++) {
                byte id = in.readByte();
                int rows = in.readByte();
                result[id] = new byte[rows][7];
                for (int j = 0; j < rows; j++) {
                    for (int k = 0; k < 7; k++) {
                        result[id][j][k] = in.readByte();
                    }
                }
            }
        } catch (Exception e) {
            System.out.println("read motionData error!");
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Returns null when the stream cannot be opened or the section is missing. Otherwise it reads
     * a short row count, then for each row a byte column count and that many shorts; a read error
     * returns the rows filled so far.
     */
    static short[][] loadShortTableSection(String path, String section) {
        DataInputStream in = ResourceLoader.openStream(path);
        if (in == null) {
            return null;
        }
        int length = seekSection(in, section);
        if (length == -1) {
            try {
                in.close();
            } catch (IOException e) {
            }
            return null;
        }
        short[][] result = null;
        try {
            int rows = in.readShort();
            result = new short[rows][];
            for (int i = 0; i < rows; i++) {
                int cols = in.readByte();
                result[i] = new short[cols];
                for (int j = 0; j < cols; j++) {
                    result[i][j] = in.readShort();
                }
            }
            in.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return result;
    }

    /**
     * Reads byte row and column counts, then rows * cols shorts in row-major order, so 2 and 3
     * read six shorts; any IOException gives null.
     */
    static short[][] loadShortGrid(String path) {
        try {
            short[][] grid;
            DataInputStream in = ResourceLoader.openStream(path);
            if (in == null) {
                return null;
            }
            int rows = in.readByte();
            int cols = in.readByte();
            grid = new short[rows][cols];
            for (int i = 0; i < rows; i++) {
                for (int j = 0; j < cols; j++) {
                    grid[i][j] = in.readShort();
                }
            }
            in.close();
            return grid;
        } catch (IOException e) {
            return null;
        }
    }
}
