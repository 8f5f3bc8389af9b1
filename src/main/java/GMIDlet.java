/*
 * Starts the game: the constructor registers the singleton, builds the canvas and starts a thread
 * whose run loop repaints it each frameDelay. quitGame ends that loop by clearing instance, after
 * destroyApp has cancelled GameMain's timer.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GMIDlet extends MIDlet implements Runnable {
    static GMIDlet instance;
    static Runtime runtime = Runtime.getRuntime();
    static int frameCount;
    static short frameDelay = 45;
    MessageBox canvas;
    Thread gameThread;

    public GMIDlet() {
        Logger.log("begin");
        instance = this;
        canvas = new MessageBox();
        gameThread = new Thread(this);
        gameThread.start();
        Logger.end();
    }

    public final void openPartnerUrl(int id) {
        try {
            // The id is one-based in the property key: id 0 reads the Tj1Url application property.
            this.platformRequest(this.getAppProperty("Tj" + (id + 1) + "Url"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameMain.instance.timer.cancel();
    }

    public static void quitGame() {
        instance.destroyApp(true);
        instance.notifyDestroyed();
        // Clearing instance makes run's loop condition false, which stops the repaint thread.
        instance = null;
    }

    /**
     * Ticks about every 45 ms, roughly 22 frames a second, until quitGame clears instance;
     * exceptions are dropped so they never end the loop.
     */
    public void run() {
        while (GMIDlet.instance == this) {
            try {
                ++GMIDlet.frameCount;
                Thread.sleep(GMIDlet.frameDelay);
                this.canvas.repaint();
            } catch (Exception ex) {
            }
        }
    }
}
