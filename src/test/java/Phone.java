import org.microemu.app.Headless;

/** Starts GMIDlet in MicroEmulator's Headless host and presses its keys as a player would. */
final class Phone {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /** Starts the MIDlet and waits for the title menu (scene 2), choosing music on at the cover. */
    static void startToTitle() {
        System.setProperty("java.awt.headless", "true");
        // As the start command does, the app properties (Tj<n>Url) come from the .jad beside the classes.
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "GMIDlet",
                "--propertiesjad", Phone.class.getResource("/GMIDlet.jad").getPath()});
        waitScene(-2);
        press(FIRE);
        waitScene(2);
    }

    /** Starts the MIDlet and a new game (the title opens on it while no save exists), to the map. */
    static void startNewGame() {
        startToTitle();
        press(FIRE);
        waitScene(7);
    }

    /** Waits until the canvas has painted n more frames. */
    static void frames(int n) {
        int start = MessageBox.tick, end = start + n;
        // Entering a level resets tick to 0.
        waitUntil(() -> MessageBox.tick >= end || MessageBox.tick < start, "frames");
    }

    static void press(int key) {
        frames(1);
        MessageBox.instance.keyPressed(key);
        frames(2);
        MessageBox.instance.keyReleased(key);
        frames(2);
    }

    /**
     * Fire on a message box. The box slides out over 4 frames after the key and is still open
     * meanwhile: a second press in that time could reach the scene behind as it closes.
     */
    static void closeBox() {
        press(FIRE);
        frames(4);
    }

    /** Holds a key down for n frames. */
    static void hold(int key, int n) {
        MessageBox.instance.keyPressed(key);
        frames(n);
        MessageBox.instance.keyReleased(key);
        frames(1);
    }

    static void waitScene(int scene) {
        waitUntil(() -> MessageBox.scene == scene, "scene " + scene + " (now " + MessageBox.scene + ")");
    }

    static void waitUntil(java.util.function.BooleanSupplier done, String what) {
        long end = System.currentTimeMillis() + 20000;
        while (!done.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }
}
