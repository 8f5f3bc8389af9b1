/*
 * Checks DrawUtil's draw queue against pixels on real MIDP images under a headless emulator
 * device. The setup installs the device once and paints a 2x2 test image into DrawUtil.images.
 * Each test then queues rects or images, and flush replays the queue onto a fresh black screen
 * whose pixels are read back. The tests share the static queue, so each one relies on flush
 * emptying it.
 */
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.InputStream;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.impl.DeviceImpl;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;

/** Draws through DrawUtil's queue onto a real MIDP image and reads the pixels back. */
class DrawUtilTest {
    static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

    @BeforeAll
    static void device() throws Exception {
        // Headless mode lets the emulator's J2SE display create images without opening a window.
        System.setProperty("java.awt.headless", "true");
        // A minimal context: the tests draw only to off-screen images, so no display component or
        // input method is needed, and platform requests are refused.
        EmulatorContext context = new EmulatorContext() {
            DeviceDisplay display = new J2SEDeviceDisplay(this);
            FontManager fonts = new J2SEFontManager();
            public DisplayComponent getDisplayComponent() { return null; }
            public InputMethod getDeviceInputMethod() { return null; }
            public DeviceDisplay getDeviceDisplay() { return display; }
            public FontManager getDeviceFontManager() { return fonts; }
            public InputStream getResourceAsStream(String name) { return getClass().getResourceAsStream(name); }
            public boolean platformRequest(String url) { return false; }
        };
        // The device must be installed before any Image is created, or Image.createImage and
        // getGraphics have nothing to run on in a plain JVM.
        DeviceFactory.setDevice(DeviceImpl.create(context, DrawUtilTest.class.getClassLoader(),
                DeviceImpl.DEFAULT_LOCATION, J2SEDevice.class));
        // A 2x2 image: red, blue / green, white, stored as (99, 0).
        Image img = Image.createImage(2, 2);
        Graphics g = img.getGraphics();
        int[] colors = { RED, BLUE, GREEN, WHITE };
        // Index i fills cell (i % 2, i / 2), so i = 2 lands at x 0, y 1, making green the
        // bottom-left pixel.
        for (int i = 0; i < 4; i++) {
            g.setColor(colors[i]);
            g.fillRect(i % 2, i / 2, 1, 1);
        }
        DrawUtil.images.put(new Integer(99000), img);
    }

    /** Flushes the queue onto a black 60x60 screen. */
    static Image flush() {
        // The black fill gives a known 0 for every pixel that nothing in the queue covered.
        Image screen = Image.createImage(60, 60);
        Graphics g = screen.getGraphics();
        g.setColor(0);
        g.fillRect(0, 0, 60, 60);
        DrawUtil.flush(g);
        return screen;
    }

    static int pixel(Image screen, int x, int y) {
        int[] rgb = new int[1];
        screen.getRGB(rgb, 0, 1, x, y, 1, 1);
        // getRGB returns ARGB, and the mask drops the alpha byte so results compare with the
        // 24-bit colour constants.
        return rgb[0] & 0xFFFFFF;
    }

    @Test
    void queueDrawsByDepthThenCallOrder() {
        // At (1,1), red at depth 20 beats green at depth 10, so larger depths are drawn later, on
        // top. At (11,1), blue and white share depth 10 and the later white wins, while green at
        // depth 5 goes under both.
        DrawUtil.drawRect(0, 0, 4, 4, true, (byte) 0, RED, 20);
        DrawUtil.drawRect(0, 0, 4, 4, true, (byte) 0, GREEN, 10);
        DrawUtil.drawRect(10, 0, 4, 4, true, (byte) 0, BLUE, 10);
        DrawUtil.drawRect(10, 0, 4, 4, true, (byte) 0, WHITE, 10);
        DrawUtil.drawRect(10, 0, 4, 4, true, (byte) 0, GREEN, 5);
        Image screen = flush();
        assertEquals(RED, pixel(screen, 1, 1));
        assertEquals(WHITE, pixel(screen, 11, 1));
        // The queue is emptied by flush.
        assertEquals(0, pixel(flush(), 1, 1));
    }

    @Test
    void anchorsPlaceTheBox() {
        DrawUtil.drawImage(99, 0, 10, 10, (byte) 8, (byte) 0, 0); // bottom-right: 8..9
        DrawUtil.drawImage(99, 0, 20, 20, (byte) 4, (byte) 0, 0); // centre: 19..20
        DrawUtil.drawImage(99, 0, 30, 30, (byte) 2, (byte) 0, 0); // left-bottom: x 30, y 28
        DrawUtil.drawRect(46, 40, 4, 4, true, (byte) 3, BLUE, 0); // top-centre: x 44..47
        Image screen = flush();
        // Reading a top-left and a bottom-right pixel checks both the box position and that no
        // transform was applied.
        assertEquals(RED, pixel(screen, 8, 8));
        assertEquals(WHITE, pixel(screen, 9, 9));
        assertEquals(RED, pixel(screen, 19, 19));
        assertEquals(RED, pixel(screen, 30, 28));
        assertEquals(BLUE, pixel(screen, 44, 40));
        assertEquals(0, pixel(screen, 48, 40));
    }

    @Test
    void transformsMirrorAndFlip() {
        // Transform 1 swaps columns (blue to the top-left), 2 swaps rows (green to the top-left),
        // and 3 does both, putting white at the top-left and red at the bottom-right.
        DrawUtil.drawImage(99, 0, 0, 0, (byte) 0, (byte) 1, 0);
        DrawUtil.drawImage(99, 0, 10, 0, (byte) 0, (byte) 2, 0);
        DrawUtil.drawImage(99, 0, 20, 0, (byte) 0, (byte) 3, 0);
        Image screen = flush();
        assertEquals(BLUE, pixel(screen, 0, 0));
        assertEquals(GREEN, pixel(screen, 10, 0));
        assertEquals(WHITE, pixel(screen, 20, 0));
        assertEquals(RED, pixel(screen, 21, 1));
    }
}
