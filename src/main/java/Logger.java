/** Debug trace printed to the console. */
public class Logger {
    static long startTime;

    static void log(String s) {
        startTime = System.currentTimeMillis();
        System.out.println(s);
    }

    static void end() {
        System.out.println("end " + (System.currentTimeMillis() - startTime) + "ms");
    }

    /** A loading step: done = false when it starts, true when it is finished. */
    static void write(String step, boolean done) {
        System.out.println((done ? "done  " : "begin ") + step + "  free " + GMIDlet.runtime.freeMemory());
    }
}
