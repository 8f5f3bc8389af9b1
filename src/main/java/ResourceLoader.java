import java.io.DataInputStream;

/** Resource reading and the event-script engine (stub, being written). */
public class ResourceLoader extends Callback {
    static String[] varTable;
    static int[] flagTable;
    static short[][] arrayTable;
    static boolean inputEnabled = true;

    static DataInputStream openStream(String path) {
        return null;
    }

    static String loadText(String path) {
        return null;
    }

    static void resetVars() {
    }

    static void loadGlobalEvents() throws Exception {
    }

    static void runScript(int id) {
    }

    static void tick() {
    }

    static void clearScripts() {
    }

    static void beginPreload() {
    }

    static boolean isPreloaded() {
        return true;
    }

    static void endEvent(int kind, int id) {
    }

    void onDone(short arg) {
    }
}
