import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** The rules the story rests on, read from the generated /data/script.dat. */
class ScriptDataTest {

    @Test
    void everyCommandRunsSomewhereAndEveryBoundScriptExists() throws Exception {
        ResourceLoader.loadScripts(ResourceLoader.openStream("/data/script.dat"));
        Field f = ResourceLoader.class.getDeclaredField("scripts");
        f.setAccessible(true);
        short[][][] scripts = (short[][][]) f.get(null);
        TreeSet<Integer> unused = new TreeSet<>();
        for (int op = 0; op <= 58; op++) {
            unused.add(op);
        }
        for (short[][] rows : scripts) {
            for (short[] row : rows) {
                unused.remove((int) row[0]);
                // TALK n script, AREA x y w h script, GOTO script ...: the script must exist.
                int target = row[0] == 5 ? row[2] : row[0] == 6 ? row[5] : row[0] == 11 ? row[1] : -1;
                assertTrue(target < scripts.length, "row " + java.util.Arrays.toString(row) + " names a missing script");
            }
        }
        assertEquals("[]", unused.toString(), "commands no script uses");
    }
}
