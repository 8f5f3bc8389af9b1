/*
 * Checks two loaders against hand-built input: the fighter frame table when one fighter is asked
 * for twice, and the script interpreter on a small script.dat built in memory. The script test
 * loads the bytes, resets the variables, installs one npc, and runs script 1 until its WAIT row
 * stops it. It then calls the callback the npc holds, by reflection, and ticks once so the script
 * runs on from the row after the wait.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Field;

import org.junit.jupiter.api.Test;

class ResourceLoaderTest {

    /** script.dat as documented in ResourceLoader: pools, then scripts of {opcode, operands} rows. */
    private static byte[] scriptData(short[][][] scripts) throws Exception {
        // The header holds one string, written as its byte length and then its UTF-8 bytes, one
        // int (7), and a pool with no entries; the scripts follow, each as a row count and then
        // each row as its length and its shorts.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(1);
        out.writeShort(2);
        out.write("hi".getBytes("UTF-8"));
        out.writeShort(1);
        out.writeInt(7);
        out.writeShort(0);
        out.writeShort(scripts.length);
        for (short[][] rows : scripts) {
            out.writeShort(rows.length);
            for (short[] row : rows) {
                out.writeShort(row.length);
                for (short s : row) {
                    out.writeShort(s);
                }
            }
        }
        return bytes.toByteArray();
    }

    /** What BirdActor.fireCallback does with the callback it was handed. */
    private static void fireCallback(BirdActor npc) throws Exception {
        Field callback = BirdActor.class.getDeclaredField("callback");
        Field arg = BirdActor.class.getDeclaredField("callbackArg");
        callback.setAccessible(true);
        arg.setAccessible(true);
        ((Callback) callback.get(npc)).onDone(arg.getShort(npc));
    }

    @Test
    void aFighterAskedForTwiceKeepsItsOwnFrames() {
        // Both names are the same fighter; the entry for fighter 1 must still hold its own ten
        // frames after the repeat.
        FileLoader.loadFighters(new String[] { "1", "1" });
        assertEquals(10, FileLoader.fighterFrameTable[1].length, "fighter 1 has ten frames, the next one, 3, three");
    }

    @Test
    void scriptStopsAtAWaitAndGoesOnAtOnDone() throws Exception {
        TestDevice.init();
        short pooled7 = (short) 0x8000;
        short[][] level = {
            { 4, 5, 1 },            // SETFLAG 5 1
            { 23, 0, 3 },           // WAIT npc 0, 3 ticks: waits
            { 4, 6, pooled7 },      // SETFLAG 6 <- int pool[0] = 7
            { 2, 6, 7, 5 },         // IFFLAG 6 == 7, else go to row 5
            { 4, 7, 1 },            // SETFLAG 7 1
            { 0 },                  // END
            { 4, 8, 1 },            // SETFLAG 8 1 (skipped)
        };
        // Script 0 is empty, so the rows under test are script 1.
        ResourceLoader.loadScripts(new DataInputStream(new ByteArrayInputStream(scriptData(new short[][][] { {}, level }))));
        assertEquals("hi", ResourceLoader.stringTable[0]);
        ResourceLoader.resetVars();
        BirdActor npc = new BirdActor(null, 0);
        // WAIT names npc 0, so it must exist in GameMain.npcs before the run.
        GameMain.npcs = new BirdActor[] { npc };

        ResourceLoader.runScript(1);
        assertEquals(1, StringUtil.flags[5]);
        assertEquals(0, StringUtil.flags[6]);
        // The run stopped at WAIT: flag 5 is set, flag 6 not yet, and input stays off while the
        // script waits.
        assertFalse(ResourceLoader.inputEnabled);

        fireCallback(npc);
        assertEquals(0, StringUtil.flags[6], "outside battle the script goes on in the next tick");
        ResourceLoader.tick();
        // Flag 6 equals 7, so IFFLAG falls through to row 4, and END at row 5 keeps row 6 from
        // running.
        assertEquals(7, StringUtil.flags[6]);
        assertEquals(1, StringUtil.flags[7]);
        assertEquals(0, StringUtil.flags[8]);
        assertTrue(ResourceLoader.inputEnabled);
    }
}
