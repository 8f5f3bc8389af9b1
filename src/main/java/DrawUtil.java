import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The deferred draw queue, the image store and small helpers.
 *
 * Every draw call below (except drawTile with a Graphics) only queues an entry; flush draws the
 * queue at the end of MessageBox.paint in ascending depth (the last int of each call), keeping
 * call order among equal depths, and empties it. Queued calls take world coordinates: the camera
 * (TileMap.cameraX/cameraY at the time of the call) is subtracted.
 *
 * anchor = column * 3 + row, column 0 left, 1 centre, 2 right and row 0 top, 1 centre, 2 bottom,
 * applied to the drawn box: 0 TL, 1 LV, 2 LB, 3 TC, 4 centre, 5 BC, 6 TR, 7 RV, 8 RB.
 * transform: bit 0 mirrors horizontally, bit 1 flips vertically (3 = rotated by 180).
 * Images are kept by (group, index) under id = group * 1000 + index and read from
 * /img/group/index.png; tile images from /img/tile/name.png.
 */
public final class DrawUtil {
    /** Tile layer i is image group tileImageBase + i. Groups 0 to 11 are used literally. */
    static final int tileImageBase = 12;
    /**
     * The per-frame y offset of each digit of the animated drawNumber; its length is the time one
     * digit takes to settle.
     */
    static byte[] bounceOffsets = { -4, -8, -10, -8, -4, 0, -2, 0 };

    private static final int IMAGE = 0, RECT = 1, ROUND_RECT = 2, ARC = 3, ALPHA_RECT = 4, TEXT = 5, CLIP = 6;
    /** Our transform codes 0..3 as MIDP Sprite transforms: none, MIRROR, MIRROR_ROT180, ROT180. */
    private static final int[] TRANSFORMS = { 0, 2, 1, 3 };
    /** Rich-text colours by code letter 'A'..'H' (parseRichText's "#x"); 'A' is the default. */
    private static final int[] PALETTE = { 0xFFFFFF, 0xFFFF00, 0x00FF00, 0xFFFFB9, 0xFF5050, 0x50A0FF, 0xC0C0C0, 0xFF9900 };

    /** Entries {int[] {kind, depth, ...}, Object}, kept sorted by depth. */
    private static Vector<Object[]> queue = new Vector<Object[]>();
    /** Loaded images by id = group * 1000 + index. */
    static Hashtable<Integer, Image> images = new Hashtable<Integer, Image>();
    private static Random random = new Random();
    private static int[] alphaRow = new int[0];

    // ---------------------------------------------------------------- queue

    /** Inserts after the last entry whose depth is not greater, so equal depths keep call order. */
    private static void put(int[] v, Object o) {
        int i = queue.size();
        while (i > 0 && ((int[]) queue.elementAt(i - 1)[0])[1] > v[1]) {
            i--;
        }
        queue.insertElementAt(new Object[] { v, o }, i);
    }

    /** Queues a region of img whose box (w,h) is anchored at world (x,y). */
    private static void putRegion(Image img, int x, int y, int sx, int sy, int w, int h, int anchor, int transform, int depth) {
        if (img == null) {
            return;
        }
        put(new int[] { IMAGE, depth, x - anchor / 3 * w / 2 - TileMap.cameraX, y - anchor % 3 * h / 2 - TileMap.cameraY,
                sx, sy, w, h, transform & 3 }, img);
    }

    private static void putShape(int kind, int x, int y, int w, int h, int a, int b, boolean fill, int anchor, int color, int depth) {
        put(new int[] { kind, depth, x - anchor / 3 * w / 2 - TileMap.cameraX, y - anchor % 3 * h / 2 - TileMap.cameraY,
                w, h, a, b, fill ? 1 : 0, color }, null);
    }

    /** Draws the queue in depth order onto g, then empties it and resets the clip. */
    static void flush(Graphics g) {
        for (int i = 0; i < queue.size(); i++) {
            Object[] e = queue.elementAt(i);
            int[] v = (int[]) e[0];
            switch (v[0]) {
                case IMAGE:
                    blit(g, (Image) e[1], v[2], v[3], v[4], v[5], v[6], v[7], v[8]);
                    break;
                case RECT:
                case ROUND_RECT:
                case ARC:
                    g.setColor(v[9]);
                    if (v[0] == RECT) {
                        if (v[8] != 0) {
                            g.fillRect(v[2], v[3], v[4], v[5]);
                        } else {
                            g.drawRect(v[2], v[3], v[4], v[5]);
                        }
                    } else if (v[0] == ROUND_RECT) {
                        if (v[8] != 0) {
                            g.fillRoundRect(v[2], v[3], v[4], v[5], v[6], v[7]);
                        } else {
                            g.drawRoundRect(v[2], v[3], v[4], v[5], v[6], v[7]);
                        }
                    } else if (v[8] != 0) {
                        g.fillArc(v[2], v[3], v[4], v[5], v[6], v[7]);
                    } else {
                        g.drawArc(v[2], v[3], v[4], v[5], v[6], v[7]);
                    }
                    break;
                case ALPHA_RECT:
                    if (alphaRow.length < v[4]) {
                        alphaRow = new int[v[4]];
                    }
                    for (int k = 0; k < v[4]; k++) {
                        alphaRow[k] = v[6];
                    }
                    // A scan length of 0 repeats the one row for every line.
                    g.drawRGB(alphaRow, 0, 0, v[2], v[3], v[4], v[5], true);
                    break;
                case TEXT:
                    // The text box is measured with the font MessageBox set on g.
                    String s = (String) e[1];
                    Font font = g.getFont();
                    g.setColor(v[5]);
                    g.drawString(s, v[2] - v[4] / 3 * font.stringWidth(s) / 2, v[3] - v[4] % 3 * font.getHeight() / 2,
                            Graphics.TOP | Graphics.LEFT);
                    break;
                case CLIP:
                    g.setClip(v[2], v[3], v[4], v[5]);
                    break;
            }
        }
        queue.removeAllElements();
        g.setClip(0, 0, 240, 320);
    }

    /**
     * Draws the region (sx,sy,w,h) of img with its top-left at (x,y), cut to the image bounds.
     */
    private static void blit(Graphics g, Image img, int x, int y, int sx, int sy, int w, int h, int transform) {
        w = Math.min(w, img.getWidth() - sx);
        h = Math.min(h, img.getHeight() - sy);
        if (sx < 0 || sy < 0 || w <= 0 || h <= 0) {
            return;
        }
        g.drawRegion(img, sx, sy, w, h, TRANSFORMS[transform & 3], x, y, Graphics.TOP | Graphics.LEFT);
    }

    // ---------------------------------------------------------------- images

    static void drawImage(int group, int index, int x, int y, byte anchor, byte transform, int depth) {
        Image img = getImage(group, index);
        if (img != null) {
            putRegion(img, x, y, 0, 0, img.getWidth(), img.getHeight(), anchor, transform, depth);
        }
    }

    static void drawRegion(int group, int index, int x, int y, int sx, int sy, int w, int h, byte anchor, byte transform, int depth) {
        putRegion(getImage(group, index), x, y, sx, sy, w, h, anchor, transform, depth);
    }

    /** clip = {sx, sy, w, h}, read unsigned. */
    static void drawRegion(int group, int index, int x, int y, byte[] clip, byte anchor, byte transform, int depth) {
        putRegion(getImage(group, index), x, y, clip[0] & 0xFF, clip[1] & 0xFF, clip[2] & 0xFF, clip[3] & 0xFF, anchor,
                transform, depth);
    }

    static void drawRegion(int group, int index, int x, int y, int[] clip, byte anchor, byte transform, int depth) {
        putRegion(getImage(group, index), x, y, clip[0], clip[1], clip[2], clip[3], anchor, transform, depth);
    }

    /** Draws cell (col,row) of the image cut into cols x rows equal cells. */
    static void drawTile(int group, int index, int x, int y, int cols, int rows, int col, int row, byte anchor, byte transform, int depth) {
        Image img = getImage(group, index);
        if (img != null) {
            int w = img.getWidth() / cols;
            int h = img.getHeight() / rows;
            putRegion(img, x, y, col * w, row * h, w, h, anchor, transform, depth);
        }
    }

    /** Not queued: draws region (sx,sy,w,h) of image id straight onto g, without the camera. */
    static void drawTile(Graphics g, int id, int x, int y, int sx, int sy, int w, int h, byte anchor, int transform) {
        Image img = getImage(id / 1000, id % 1000);
        if (img != null) {
            blit(g, img, x - anchor / 3 * w / 2, y - anchor % 3 * h / 2, sx, sy, w, h, transform);
        }
    }

    /**
     * Draws frame `frame` of a composite sprite. frames[frame] ('f' record) is a 4-byte box {x, y,
     * w, h} in part coordinates, which the anchor places, followed by 5-byte parts {clip index,
     * dx, dy, transform, spare}; each part draws clips[clip index] ('c' record {sx, sy, w, h}) at
     * (dx, dy). flip mirrors the whole frame inside its box.
     */
    static void drawSprite(int group, int index, byte[][] frames, byte[][] clips, int x, int y, int frame, boolean flip, byte anchor, int depth) {
        Image img = getImage(group, index);
        if (img == null || frames == null || clips == null) {
            return;
        }
        byte[] f = frames[frame];
        int w = f[2] & 0xFF;
        int left = x - anchor / 3 * w / 2;
        int top = y - anchor % 3 * (f[3] & 0xFF) / 2;
        for (int p = 4; p + 5 <= f.length; p += 5) {
            byte[] c = clips[f[p] & 0xFF];
            int cw = c[2] & 0xFF;
            int px = f[p + 1] - f[0];
            int t = f[p + 3];
            if (flip) {
                px = w - px - cw;
                t ^= 1;
            }
            putRegion(img, left + px, top + f[p + 2] - f[1], c[0] & 0xFF, c[1] & 0xFF, cw, c[3] & 0xFF, 0, t, depth);
        }
    }

    /** The loaded image, or null. */
    static Image getImage(int group, int index) {
        return images.get(new Integer(group * 1000 + index));
    }

    /** The width of image id = group * 1000 + index, 0 when it is not loaded. */
    static int imageWidth(int id) {
        Image img = getImage(id / 1000, id % 1000);
        return img == null ? 0 : img.getWidth();
    }

    /** A 3x3 skin: corners, edges repeated along the sides and, with fill, the centre repeated. */
    static void drawFrame(int group, int index, int x, int y, int w, int h, boolean fill, int depth) {
        Image img = getImage(group, index);
        if (img == null || img.getWidth() < 3 || img.getHeight() < 3) {
            return;
        }
        int cw = img.getWidth() / 3;
        int ch = img.getHeight() / 3;
        frameRow(img, x, y, w, cw, 0, ch, true, depth);
        for (int yy = y + ch; yy < y + h - ch; yy += ch) {
            frameRow(img, x, yy, w, cw, ch, Math.min(ch, y + h - ch - yy), fill, depth);
        }
        frameRow(img, x, y + h - ch, w, cw, 2 * ch, ch, true, depth);
    }

    /** One row of the skin: the left cell, the middle cell repeated (if mid), the right cell. */
    private static void frameRow(Image img, int x, int y, int w, int cw, int sy, int h, boolean mid, int depth) {
        putRegion(img, x, y, 0, sy, cw, h, 0, 0, depth);
        for (int xx = x + cw; mid && xx < x + w - cw; xx += cw) {
            putRegion(img, xx, y, cw, sy, Math.min(cw, x + w - cw - xx), h, 0, 0, depth);
        }
        putRegion(img, x + w - cw, y, 2 * cw, sy, cw, h, 0, 0, depth);
    }

    // ---------------------------------------------------------------- numbers

    /**
     * Draws the digits of value from a strip of `cells` equal cells (digit d is cell d), `gap` px
     * apart; the anchor applies to the whole number.
     */
    static void drawNumber(int value, int group, int index, int x, int y, int cells, int gap, byte anchor, int depth) {
        Image img = getImage(group, index);
        if (img == null) {
            return;
        }
        String s = String.valueOf(Math.abs(value));
        int cw = img.getWidth() / cells;
        int h = img.getHeight();
        int w = s.length() * (cw + gap) - gap;
        x -= anchor / 3 * w / 2;
        y -= anchor % 3 * h / 2;
        for (int i = 0; i < s.length(); i++) {
            putRegion(img, x + i * (cw + gap), y, (s.charAt(i) - '0') * cw, 0, cw, h, 0, 0, depth);
        }
    }

    /**
     * The popping number: digit i (cellW x cellH cells, top-left anchored) appears `delay` frames
     * after digit i-1 and bounces by bounceOffsets[] until it rests.
     */
    static void drawNumber(int value, int group, int index, int x, int y, int cellW, int cellH, int gap, int delay, int depth, int frame) {
        Image img = getImage(group, index);
        String s = String.valueOf(Math.abs(value));
        for (int i = 0; i < s.length() && frame - i * delay >= 0; i++) {
            int f = Math.min(frame - i * delay, bounceOffsets.length - 1);
            putRegion(img, x + i * (cellW + gap), y + bounceOffsets[f], (s.charAt(i) - '0') * cellW, 0, cellW, cellH, 0, 0, depth);
        }
    }

    static int digitCount(int n) {
        int count = 1;
        while ((n /= 10) != 0) {
            count++;
        }
        return count;
    }

    // ---------------------------------------------------------------- text

    static void drawText(String s, int x, int y, byte anchor, int color, int depth) {
        put(new int[] { TEXT, depth, x - TileMap.cameraX, y - TileMap.cameraY, anchor, color }, s);
    }

    /** The outline colour at the four neighbouring offsets, then the text on top. */
    static void drawOutlinedText(String s, int x, int y, byte anchor, int outlineColor, int color, int depth) {
        drawText(s, x - 1, y, anchor, outlineColor, depth);
        drawText(s, x + 1, y, anchor, outlineColor, depth);
        drawText(s, x, y - 1, anchor, outlineColor, depth);
        drawText(s, x, y + 1, anchor, outlineColor, depth);
        drawText(s, x, y, anchor, color, depth);
    }

    /**
     * Rich text from GameMenu2.parseRichText: text[0] the characters, text[1] their colour codes.
     * Each character advances charW; a line breaks at each '\\' (not drawn) and before the
     * character that would exceed `wrap` characters (-1: only at markers). Lines are lineH apart
     * and the anchor applies to each line.
     */
    static void drawColoredText(char[][] text, int x, int y, int charW, int lineH, int wrap, byte anchor, int depth) {
        int start = 0;
        int line = 0;
        for (int i = 0; i <= text[0].length; i++) {
            if (i == text[0].length || text[0][i] == '\\' || i - start == wrap) {
                drawChars(text, start, i, x, y + line * lineH, charW, lineH, anchor, depth);
                line++;
                start = i < text[0].length && text[0][i] == '\\' ? i + 1 : i;
            }
        }
    }

    /** Characters from..to-1 of rich text, perLine a row, rows lineH apart (the typewriter page). */
    static void drawTextPage(char[][] text, int x, int y, int charW, int lineH, int from, int to, int perLine, byte anchor, int depth) {
        for (int i = from; i < to; i += perLine) {
            drawChars(text, i, Math.min(i + perLine, to), x, y + (i - from) / perLine * lineH, charW, lineH, anchor, depth);
        }
    }

    private static void drawChars(char[][] text, int from, int to, int x, int y, int charW, int lineH, int anchor, int depth) {
        x -= anchor / 3 * (to - from) * charW / 2;
        y -= anchor % 3 * lineH / 2;
        for (int i = from; i < to; i++) {
            int code = text[1][i] - 'A';
            drawText(String.valueOf(text[0][i]), x + (i - from) * charW, y, (byte) 0,
                    PALETTE[code >= 0 && code < PALETTE.length ? code : 0], depth);
        }
    }

    // ---------------------------------------------------------------- shapes and clip

    static void drawRect(int x, int y, int w, int h, boolean fill, byte anchor, int color, int depth) {
        putShape(RECT, x, y, w, h, 0, 0, fill, anchor, color, depth);
    }

    static void drawRoundRect(int x, int y, int w, int h, int arcW, int arcH, boolean fill, byte anchor, int color, int depth) {
        putShape(ROUND_RECT, x, y, w, h, arcW, arcH, fill, anchor, color, depth);
    }

    static void fillArc(int x, int y, int w, int h, int startAngle, int arcAngle, boolean fill, byte anchor, int color, int depth) {
        putShape(ARC, x, y, w, h, startAngle, arcAngle, fill, anchor, color, depth);
    }

    /** A translucent fill in 0xAARRGGBB. */
    static void fillAlphaRect(int x, int y, int w, int h, int argb, int depth) {
        put(new int[] { ALPHA_RECT, depth, x - TileMap.cameraX, y - TileMap.cameraY, w, h, argb }, null);
    }

    /** A queued clip change, in world coordinates. */
    static void setClip(int x, int y, int w, int h, int depth) {
        put(new int[] { CLIP, depth, x - TileMap.cameraX, y - TileMap.cameraY, w, h }, null);
    }

    // ---------------------------------------------------------------- image store

    /** Loads one image from a resource path; null when it is missing. It is not stored. */
    static Image loadImage(String path) {
        try {
            InputStream in = DrawUtil.class.getResourceAsStream(path);
            Image img = Image.createImage(in);
            in.close();
            return img;
        } catch (Exception e) {
            return null;
        }
    }

    private static boolean store(int group, int index, String path) {
        Image img = loadImage(path);
        if (img != null) {
            images.put(new Integer(group * 1000 + index), img);
        }
        return img != null;
    }

    /** Adds /img/group/name.png to the group at index Integer.parseInt(name). */
    static void loadImages(int group, String[] names) {
        for (int i = 0; i < names.length; i++) {
            store(group, Integer.parseInt(names[i]), "/img/" + group + "/" + names[i] + ".png");
        }
    }

    /** Loads /img/group/0.png, 1.png, ... up to the first one missing. */
    static void loadImageGroup(int group) {
        for (int i = 0; store(group, i, "/img/" + group + "/" + i + ".png"); i++) {
        }
    }

    static void freeImageGroup(int group) {
        Vector<Integer> ids = new Vector<Integer>();
        for (Enumeration<Integer> e = images.keys(); e.hasMoreElements();) {
            Integer id = e.nextElement();
            if (id.intValue() / 1000 == group) {
                ids.addElement(id);
            }
        }
        for (int i = 0; i < ids.size(); i++) {
            images.remove(ids.elementAt(i));
        }
    }

    /** Layer i's tile j is /img/tile/names[i][j].png, stored as (tileImageBase + i, j). */
    static void loadTileSets(String[][] names) {
        for (int i = 0; i < names.length; i++) {
            freeImageGroup(tileImageBase + i);
            for (int j = 0; j < names[i].length; j++) {
                store(tileImageBase + i, j, "/img/tile/" + names[i][j] + ".png");
            }
        }
    }

    // ---------------------------------------------------------------- helpers

    /** 0..n inclusive. */
    static int randomInt(int n) {
        return n <= 0 ? 0 : random.nextInt(n + 1);
    }

    /** a..b inclusive. */
    static int randomRange(int a, int b) {
        return a + randomInt(b - a);
    }

    /** True with percent % probability. */
    static boolean chance(int percent) {
        return randomInt(99) < percent;
    }

    static int percent(int value, int pct) {
        return value * pct / 100;
    }

    /** The stat after `levels` level-ups. */
    static int grow(int base, int perLevel, int levels) {
        return base + perLevel * levels;
    }

    /** Field of a 7-byte motion row: 0 frame, 1 flip, 2 hold ticks, 3/4 x offset, 5 y offset. */
    static int readFrameValue(byte[] row, int field) {
        return row[field];
    }

    static boolean intersects(int x1, int y1, int w1, int h1, int x2, int y2, int w2, int h2) {
        return x1 < x2 + w2 && x2 < x1 + w1 && y1 < y2 + h2 && y2 < y1 + h1;
    }

    static boolean hasFlag(int value, int bit) {
        return (value >> bit & 1) != 0;
    }
}
