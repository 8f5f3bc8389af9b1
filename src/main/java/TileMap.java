/*
 * Loads a layered tile map from a packed resource, scrolls a camera over it and draws each frame
 * through a wrapping back buffer plus depth-ordered overlay draws. applyConfig fills the per-map
 * fields from pool references, and loadScene then releases the previous data, allocates the buffer
 * once, reads the map through loadMapFile and loads its tile sets and decoration images. render
 * must come after loadScene, since it returns at once while tileLayers is null. The camera, map
 * size and layers are static state shared by render, the collision queries and the event queue.
 * queueEvent fills that queue, updateEvents draws it each frame and cancelEvents removes entries
 * by key.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TileMap {

    /**
     * The constructor sets these to 240 and 320, and the back buffer size, camera clamping and
     * letterbox bars are all derived from them.
     */
    static int screenWidth;
    static int screenHeight;

    /**
     * loadScene sets both to 16 before it sizes the back buffer; loadMapFile then overwrites them
     * once per layer, so the values of the last layer read are the ones kept.
     */
    static byte tileWidth;
    static byte tileHeight;
    /**
     * Index 0 holds columns and index 1 holds rows. Tiles are addressed column-major as column *
     * mapSize[1] + row, so the row count is the stride.
     */
    static int[] mapSize = new int[2];
    /**
     * Map size in pixels, cached by loadScene for centerCamera; followCamera recomputes it from
     * mapSize on every call instead.
     */
    private static int mapPixelWidth;
    private static int mapPixelHeight;
    /**
     * World pixel shown at the screen's top-left. DrawUtil calls take world coordinates (cameraX +
     * offset), while the back buffer copy uses the value modulo the buffer size.
     */
    static int cameraX;
    static int cameraY;
    byte kind;
    String label;
    private String mapKey;
    private String deckKey;
    static int savedTrack;
    short[] spawnData;
    String[] tags;
    byte enemyLevel;
    short battleBackground;
    /**
     * 0 draws nothing extra, 1 runs the particle effect, 2 dims the screen, and 3 moves an image
     * across the screen and sets itself back to 0 once effectTimer reaches 60.
     */
    static byte effectState;
    /**
     * One byte array per layer, with layer 0 as the base. A value of -1 is an empty cell, the low
     * 6 bits are the tile number and bits 6-7 the transform.
     */
    private static byte[][] tileLayers;
    /**
     * Attribute words per layer, indexed by tile number (low 6 bits). Flags 13, 14 and 15 are
     * tested through DrawUtil.hasFlag for overlay depth and for standing.
     */
    private static short[][] layerAttrs;
    /**
     * Tile set names per layer, which loadScene passes to DrawUtil.loadTileSets.
     */
    private static String[][] layerNames;
    private static int layerCount;
    /**
     * Frame counter for the current effectState; loadScene resets it, and a value of 0 makes the
     * particle effect build its particles.
     */
    private int effectTimer;
    /**
     * World x,y for each of the 12 particles, with particleVel holding each particle's largest
     * step per frame.
     */
    private int[][] particlePos;
    private byte[][] particleVel;
    /**
     * When selectedIndex equals kind, render draws an animated marker at this cursor.
     */
    static int cursorX;
    static int cursorY;
    static int selectedIndex = -1;
    /**
     * Each entry is a short[5] {type, x, y, flip, key} built by queueEvent and drawn in queue
     * order by updateEvents.
     */
    private static Vector pendingEvents = new Vector();
    /**
     * Picks the extra overlay piece drawn for event type 2; cancelEvents sets it back to 0.
     */
    static byte stage;
    /**
     * Frame counter for the reveal of event type 3; startStage(3) resets it and drawBanner reads
     * it.
     */
    private static int introTimer;
    /**
     * Frame counter for the scripted scene of event type 1. startStage(1) resets it, and a value
     * of 0 makes the next update build the sprites.
     */
    private static int sceneTimer;
    private int sceneOffset;
    private int[][] sprites;
    private int bannerIndex;
    /**
     * Vertical offsets that drawBob steps through one per call: the box drops in from -30 to 0,
     * holds at 0 and then rises back to -30.
     */
    private byte[] bobOffsets = {-30, -24, -20, -16, -12, -8, -4, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, -8, -12, -16, -20, -24, -30};

    byte bobIndex;
    boolean bobActive;
    /**
     * Rows of {id, image id, depth mode, draw offset x, draw offset y, hit width, hit height},
     * searched linearly by findItemIndex.
     */
    static short[][] itemTable;
    /**
     * Per-map rows of {item id, x, y, flip} from the deck key's section; null when no section is
     * found.
     */
    private static short[][] decorList;
    /**
     * Largest distance in pixels that followCamera moves the camera per call on each axis.
     */
    public static byte scrollStep = 10;
    /**
     * Screen point the camera keeps the target on, for example 120,180 on a 240x320 screen (the y
     * is 20 pixels below centre).
     */
    private int centerX;
    private int centerY;
    /**
     * While set, followCamera checks on each call whether the camera has arrived and then fires
     * the callback.
     */
    static boolean snapping;
    private Callback callback;
    private short callbackArg;
    /**
     * Tile image one tile larger than the screen, used as a ring that wraps on both axes.
     * cachedLeft to cachedBottom record the inclusive tile range it currently holds.
     */
    private Image backBuffer;
    private int bufferWidth;
    private int bufferHeight;
    private Graphics bufferGraphics;
    /**
     * Forces render to redraw the whole visible tile range into the back buffer; loadScene sets
     * it.
     */
    private boolean needsRedraw;
    private int cachedLeft;
    private int cachedTop;
    private int cachedRight;
    private int cachedBottom;

    /**
     * Maps tier 0, 1 and 2 to 0, 1000 and 2000, and any other tier, negatives included, to 20000.
     */
    public static short tierToValue(int tier) {
        switch (tier) {
            case 0: return 0;
            case 1: return 1000;
            case 2: return 2000;
            default: return 20000;
        }
    }

    /**
     * Fixes the screen at 240x320 and places the camera at the origin.
     */
    public TileMap(GameMain game, int w, int h) {
        screenWidth = 240;
        screenHeight = 320;
        resetCamera(0, 0);
    }

    /**
     * Drops the layer arrays, so render returns early and the map-based queries must not run until
     * the next loadMapFile. Queued events are discarded too.
     */
    public static void releaseMapData() {
        pendingEvents.removeAllElements();
        tileLayers = null;
        layerAttrs = null;
        layerNames = null;
        System.gc();
    }

    public final void applyConfig(short[] config) {
        // config holds eight pool references in a fixed order: kind, label, map key, deck key,
        // battle background, enemy level, spawn data, tags.
        kind = (byte) StringUtil.evalValue(config[0], ResourceLoader.stringTable, ResourceLoader.intTable);
        label = StringUtil.textAt(config[1], ResourceLoader.stringTable);
        mapKey = StringUtil.textAt(config[2], ResourceLoader.stringTable);
        deckKey = StringUtil.textAt(config[3], ResourceLoader.stringTable);
        battleBackground = (short) StringUtil.evalValue(config[4], ResourceLoader.stringTable, ResourceLoader.intTable);
        enemyLevel = (byte) StringUtil.evalValue(config[5], ResourceLoader.stringTable, ResourceLoader.intTable);
        // spawnData comes from the array pool instead of the string pool.
        spawnData = StringUtil.evalArray(config[6], ResourceLoader.arrayTable);
        // A tag string that reads literally "null" gives null tags instead of a one-element array;
        // any other string is split on commas.
        if (StringUtil.textAt(config[7], ResourceLoader.stringTable).equals("null")) {
            tags = null;
            return;
        }
        tags = StringUtil.split(StringUtil.textAt(config[7], ResourceLoader.stringTable), ",");
    }

    /**
     * Steps must run in this order: loadMapFile fills layerNames, mapSize and the tile size, and
     * the tile set loading and pixel size code below read those values.
     */
    public final void loadScene() {
        releaseMapData();
        needsRedraw = true;

        if (backBuffer == null) {
            // The buffer is built only once. With 16-pixel tiles, 240 gives (255/16 + 1) * 16 =
            // 256 and 320 gives (335/16 + 1) * 16 = 336, and later maps never resize it.
            tileWidth = tileHeight = 16;
            // back buffer is one tile larger than the screen in each direction
            bufferWidth = ((screenWidth + tileWidth - 1) / tileWidth + 1) * tileWidth;
            bufferHeight = ((screenHeight + tileHeight - 1) / tileHeight + 1) * tileHeight;
            backBuffer = Image.createImage(bufferWidth, bufferHeight);
            bufferGraphics = backBuffer.getGraphics();
        }

        decorList = null;
        // With a 240x320 screen the camera centre is 120,180.
        centerX = screenWidth / 2;
        centerY = screenHeight / 2 + 20;

        MessageBox.log("地图数据", false);
        // If the named map is missing, loadMapFile returns with the arrays still null from
        // releaseMapData, and render then draws nothing.
        loadMapFile(mapKey);
        DrawUtil.loadTileSets(layerNames);
        mapPixelWidth = mapSize[0] * tileWidth;
        mapPixelHeight = mapSize[1] * tileHeight;
        MessageBox.log("地图数据", false);
        MessageBox.log("装饰物", false);
        decorList = null;
        // Collects distinct image ids (itemTable column 1, as strings) for the decorations so each
        // image is loaded once. Unknown item ids and repeated images are skipped.
        decorList = FileLoader.loadShortTableSection("/data/deck.pak", deckKey);
        if (decorList != null) {
            Vector names = new Vector();
            for (int i = 0; i < decorList.length; i++) {
                int idx = findItemIndex(decorList[i][0]);
                if (idx >= 0) {
                    String name = itemTable[idx][1] + "";
                    if (!names.contains(name)) {
                        names.addElement(name);
                    }
                }
            }
            String[] nameArr = new String[names.size()];
            names.copyInto(nameArr);
            DrawUtil.loadImages(2, nameArr);
        }
        MessageBox.log("装饰物", true);
        // Clears any effect left over from the previous map.
        effectTimer = 0;
        effectState = 0;
        particlePos = null;
        particleVel = null;
    }

    /**
     * Section layout: a layer count byte, then for each layer the columns and rows (unsigned
     * bytes), the tile width and height (signed bytes), columns*rows tile bytes, a short count,
     * and that many entries of (name length byte, name bytes, short attribute). An IOException is
     * printed and leaves the arrays partly filled.
     */
    private static void loadMapFile(String mapName) {
        DataInputStream fin = ResourceLoader.openStream("/data/map.pak");
        // positions the stream at the named map; -1 when it is missing
        int offset = FileLoader.seekSection(fin, mapName);
        
        try {
            if (offset == -1) {
                fin.close();
                return;
            }
            
            // toUnsigned keeps counts from 128 to 255 from turning negative.
            layerCount = toUnsigned(fin.readByte());
            tileLayers = new byte[layerCount][];
            layerAttrs = new short[layerCount][];
            layerNames = new String[layerCount][];
            
            for (int i = 0; i < layerCount; i++) {
                mapSize[0] = toUnsigned(fin.readByte());
                mapSize[1] = toUnsigned(fin.readByte());
                tileWidth = fin.readByte();
                tileHeight = fin.readByte();
                
                // For example, 20 columns by 30 rows gives 600 tile bytes, stored column by
                // column.
                int tileCount = mapSize[0] * mapSize[1];
                tileLayers[i] = new byte[tileCount];
                fin.readFully(tileLayers[i]);
                
                short attrCount = fin.readShort();
                layerNames[i] = new String[attrCount];
                layerAttrs[i] = new short[attrCount];
                
                for (int j = 0; j < attrCount; j++) {
                    byte nameLen = fin.readByte();
                    byte[] nameBytes = new byte[nameLen];
                    fin.readFully(nameBytes);
                    // The name bytes are decoded with the platform's default charset.
                    layerNames[i][j] = new String(nameBytes);
                    layerAttrs[i][j] = fin.readShort();
                }
            }
            
            fin.close();
        } catch (IOException e) {
            System.out.println("************* Read Map Error !!! ******************");
        }
    }

    /**
     * Brings the back buffer up to date with the visible tile range, copies it to the screen, then
     * queues the overlay tiles, decorations, letterbox bars, marker and current effect with
     * DrawUtil depths.
     */
    public final void render(Graphics g) {
        if (tileLayers == null) {
            return;
        }

        // Inclusive visible tile range. With cameraX 40 and 16-pixel tiles, startCol is 2 and
        // endCol is 2 + 15 = 17, which is 16 columns and matches the 256-pixel buffer.
        int startCol = cameraX / tileWidth;
        int startRow = cameraY / tileHeight;
        int endCol = startCol + (screenWidth + tileWidth - 1) / tileWidth;
        int endRow = startRow + (screenHeight + tileHeight - 1) / tileHeight;

        if (needsRedraw) {
            needsRedraw = false;
            drawTiles(bufferGraphics, startCol, startRow, endCol, endRow);
            cachedLeft = startCol;
            cachedTop = startRow;
            cachedRight = endCol;
            cachedBottom = endRow;
        }

        // only the columns and rows that scrolled into view are redrawn
        if (cachedLeft != startCol) {
            // Scrolling right from column 2 to 3 draws only cachedRight + 1 to endCol (column 18).
            // Scrolling left from 3 to 2 draws startCol to cachedLeft - 1 (column 2).
            int colBegin = cachedLeft < startCol ? cachedRight + 1 : startCol;
            int colEnd = cachedLeft < startCol ? endCol : cachedLeft - 1;
            drawTiles(bufferGraphics, colBegin, startRow, colEnd, endRow);
            cachedLeft = startCol;
            cachedRight = endCol;
        }

        // Rows work the same way, drawn across the new column range because the column bounds were
        // updated just above.
        if (cachedTop != startRow) {
            int rowBegin = cachedTop < startRow ? cachedBottom + 1 : startRow;
            int rowEnd = cachedTop < startRow ? endRow : cachedTop - 1;
            drawTiles(bufferGraphics, startCol, rowBegin, endCol, rowEnd);
            cachedTop = startRow;
            cachedBottom = endRow;
        }

        // the back buffer wraps around, so the screen may need up to four blits
        int srcX = cameraX % bufferWidth;
        int srcY = cameraY % bufferHeight;
        int edgeX = (cameraX + screenWidth) % bufferWidth;
        int edgeY = (cameraY + screenHeight) % bufferHeight;

        // edgeX > srcX means the visible width does not cross the buffer's right edge. For
        // example, cameraX 40 gives srcX 40 and edgeX 280 % 256 = 24, so two pieces are drawn: 216
        // pixels from buffer x 40, then 24 pixels from buffer x 0 at screen x 216.
        if (edgeX > srcX) {
            if (edgeY > srcY) {
                drawBufferPart(g, srcX, srcY, screenWidth, screenHeight, 0, 0);
            } else {
                drawBufferPart(g, srcX, srcY, screenWidth, screenHeight - edgeY, 0, 0);
                drawBufferPart(g, srcX, 0, screenWidth, edgeY, 0, screenHeight - edgeY);
            }
        } else {
            if (edgeY > srcY) {
                drawBufferPart(g, srcX, srcY, screenWidth - edgeX, screenHeight, 0, 0);
                drawBufferPart(g, 0, srcY, edgeX, screenHeight, screenWidth - edgeX, 0);
            } else {
                drawBufferPart(g, srcX, srcY, screenWidth - edgeX, screenHeight - edgeY, 0, 0);
                drawBufferPart(g, srcX, 0, screenWidth - edgeX, edgeY, 0, screenHeight - edgeY);
                drawBufferPart(g, 0, srcY, edgeX, screenHeight - edgeY, screenWidth - edgeX, 0);
                drawBufferPart(g, 0, 0, edgeX, edgeY, screenWidth - edgeX, screenHeight - edgeY);
            }
        }

        // Column-major index of the top-left visible tile: cameraX 40, cameraY 32 and 30 rows give
        // 2 * 30 + 2 = 62. endCol and endRow are reused here as counts with a two-tile margin, 17
        // and 22.
        startCol = cameraX / tileWidth * mapSize[1] + cameraY / tileHeight;
        endCol = screenWidth / tileWidth + 2;
        endRow = screenHeight / tileHeight + 2;

        for (int col = 0; col < endCol; col++) {
            // Each column advances by mapSize[1] entries, and the inner loop walks down that
            // column; indices outside the layer are skipped.
            int tileBase = startCol + col * mapSize[1];
            for (int tileIdx = tileBase; tileIdx < tileBase + endRow; tileIdx++) {
                if (tileIdx >= tileLayers[0].length || tileIdx < 0) {
                    continue;
                }
                // Because the index is column-major, the quotient gives the tile's pixel x and the
                // remainder its pixel y.
                int pixelX = tileIdx / mapSize[1] * tileHeight;
                int pixelY = tileIdx % mapSize[1] * tileWidth;

                // Starts at layer 1: the base layer lives only in the back buffer, while flagged
                // upper-layer tiles are drawn a second time through the depth queue.
                for (int layer = 1; layer < layerCount; layer++) {
                    int tileNum = tileLayers[layer][tileIdx];
                    int attr;

                    if (tileLayers[layer][tileIdx] == -1) {
                        attr = -1;
                    } else {
                        // Flag 14 is tested before flag 13, so a tile with both flags gets the
                        // fixed depth 3000.
                        short attrVal = layerAttrs[layer][tileNum & 0x3F];
                        if (DrawUtil.hasFlag(attrVal, (byte) 14)) {
                            attr = 1;
                        } else {
                            if (DrawUtil.hasFlag(layerAttrs[layer][tileNum & 0x3F], (byte) 13)) {
                                attr = 2;
                            } else {
                                attr = 0;
                            }
                        }
                    }

                    // only overlay tiles flagged 14 or 13 are queued again above the sprites
                    int depth;
                    switch (attr) {
                        case 1:
                            depth = 3000;
                            break;
                        case 2:
                            // A tile at pixel y 64 gets depth 1096, which compares with a
                            // decoration's posY + 1000 as if the tile stood 32 pixels lower.
                            depth = pixelY + 1032;
                            break;
                        default:
                            continue;
                    }
                    // The tile number is the low 6 bits, and >> 6 & 3 extracts the two transform
                    // bits even for negative bytes.
                    DrawUtil.drawRegion(DrawUtil.tileImageBase + layer, tileNum & 0x3F, pixelX, pixelY, 0, 0, tileWidth, tileHeight, (byte) 0, (byte) (tileLayers[layer][tileIdx] >> 6 & 3), depth);
                }
            }
        }

        // Decoration ids missing from itemTable are skipped. The others are drawn at their
        // position plus the table's offset, with a depth chosen from the mode column.
        if (decorList != null) {
            for (int i = 0; i < decorList.length; i++) {
                short itemId = decorList[i][0];
                short posX = decorList[i][1];
                short posY = decorList[i][2];
                byte flipMode = (byte) decorList[i][3];

                int decorIdx = findItemIndex(itemId);
                if (decorIdx != -1) {
                    short offsetX = itemTable[decorIdx][3];
                    short offsetY = itemTable[decorIdx][4];
                    short imageId = itemTable[decorIdx][1];
                    short attrFlag = itemTable[decorIdx][2];
                    short depth = posY;

                    // Mode 0 sorts by y (posY + 1000), mode 1 is fixed at 3000, mode -1 is fixed
                    // at 2, and any other mode leaves the depth at posY.
                    switch (attrFlag) {
                        case 0:
                            depth = (short) (posY + 1000);
                            break;
                        case 1:
                            depth = 3000;
                            break;
                        case -1:
                            depth = 2;
                            break;
                    }

                    // The switch is on the table index, not the item id. For index 14, tick % 6 /
                    // 2 gives 0,0,1,1,2,2, so three 32-pixel frames each hold two ticks. Index 16
                    // cycles four 17-pixel frames, index 22 cycles four frames held three ticks
                    // each, and index 23 cycles eight frames.
                    switch (decorIdx) {
                        default:
                            DrawUtil.drawImage(2, imageId, posX + offsetX, posY + offsetY, (byte) 2, flipMode, depth);
                            break;
                        case 14:
                            int frameIdx = MessageBox.tick % 6 / 2;
                            int frameWidth = 32;

                            DrawUtil.drawRegion(2, 14, posX + offsetX, posY + offsetY, frameIdx * frameWidth, 0, frameWidth, 22, (byte) 2, flipMode, depth);
                            break;
                        case 16:
                            frameIdx = MessageBox.tick % 8 / 2;
                            frameWidth = 17;

                            DrawUtil.drawRegion(2, 16, posX + offsetX, posY + offsetY, frameIdx * frameWidth, 0, frameWidth, 58, (byte) 2, flipMode, depth);
                            break;
                        case 22:
                            frameIdx = MessageBox.tick % 12 / 3;
                            frameWidth = 15;

                            DrawUtil.drawRegion(2, 22, posX + offsetX, posY + offsetY, frameIdx * frameWidth, 0, frameWidth, 29, (byte) 2, flipMode, depth);
                            break;
                        case 23:
                            frameIdx = MessageBox.tick % 16 / 2;
                            frameWidth = 16;

                            DrawUtil.drawRegion(2, 23, posX + offsetX, posY + offsetY, frameIdx * frameWidth, 0, frameWidth, 16, (byte) 2, flipMode, depth);
                            break;
                        case 11:
                            GameMain.drawEffectAt(27, posX + offsetX, posY + offsetY, depth);
                            break;
                    }
                }
            }
        }
        
        // When the map is narrower than the screen, for example 10 columns giving 160 pixels,
        // offsetX is 40 and bars fill both 40-pixel sides. centerCamera makes cameraX -40 in that
        // case, so the map sits between the bars.
        int mapW = mapSize[0] * tileWidth;
        int mapH = mapSize[1] * tileHeight;
        int offsetX = (screenWidth - mapW) / 2;
        int offsetY = (screenHeight - mapH) / 2;

        if (offsetX > 0) {
            DrawUtil.drawRect(cameraX, cameraY, offsetX, screenHeight, true, (byte) 0, 0, 1111);
            DrawUtil.drawRect(cameraX + mapW + offsetX, cameraY, offsetX, screenHeight, true, (byte) 0, 0, 1111);
        }
        if (offsetY > 0) {
            DrawUtil.drawRect(cameraX, cameraY, screenWidth, offsetY, true, (byte) 0, 0, 1111);
            DrawUtil.drawRect(cameraX, cameraY + mapH + offsetY, screenWidth, offsetY, true, (byte) 0, 0, 1111);
        }

        // Maps of kind 0 are covered with a full-screen rectangle at depth 1111, and nine images
        // 72 pixels apart are drawn above it at world y 60.
        if (kind == 0) {
            DrawUtil.drawRect(cameraX, cameraY, screenWidth, screenHeight, true, (byte) 0, 0, 1111);
            for (int i = 0; i < 9; i++) {
                DrawUtil.drawImage(9, 17, i * 72, 60, (byte) 0, (byte) 0, 1112);
            }
        }
        if (selectedIndex != -1 && kind == selectedIndex) {
            // Three 17x32 frames, each held two ticks, with depth cursorY + 31 so the marker sorts
            // by its bottom edge.
            DrawUtil.drawRegion(9, 2, cursorX + 1, cursorY, MessageBox.tick % 6 / 2 * 17, 0, 17, 32, (byte) 2, (byte) 0, cursorY + 31);
        }
        
        switch (effectState) {
            default:
                break;
            case 1:
                int particleZ = 4500;
                
                // On the first frame, 12 particles get velocity 5,2. Each is placed by
                // resetParticle and then pushed forward by a random number of steps, so they start
                // spread out instead of in a line.
                if (effectTimer == 0) {
                    int velX = 5;
                    int velY = 2;
                    
                    particlePos = new int[12][2];
                    particleVel = new byte[12][2];
                    
                    for (int i = 0; i < 12; i++) {
                        particleVel[i][0] = (byte) velX;
                        particleVel[i][1] = (byte) velY;
                        resetParticle(i);
                        particlePos[i][0] += DrawUtil.randomRange(5, 20) * velX;
                        particlePos[i][1] += DrawUtil.randomRange(5, 25) * velY;
                    }
                }
                
                for (int i = 0; i < 12; i++) {
                    // Each frame a particle moves by a random amount bounded by its velocity and
                    // is drawn from a random 6-pixel cell of a 6x5 strip.
                    particlePos[i][0] += DrawUtil.randomRange(0, particleVel[i][0]);
                    particlePos[i][1] += DrawUtil.randomRange(1, particleVel[i][1]);
                    
                    int frame = DrawUtil.randomInt(7);
                    DrawUtil.drawRegion(9, 18, particlePos[i][0], particlePos[i][1], frame * 6, 0, 6, 5, (byte) 0, (byte) 0, particleZ);
                }
                
                for (int i = 0; i < 12; i++) {
                    // A particle is respawned once it is 10 pixels past the right edge or past the
                    // bottom of the fixed 240x320 view.
                    if (particlePos[i][0] >= cameraX + 240 + 10 || particlePos[i][1] >= cameraY + 320) {
                        resetParticle(i);
                    }
                }
                
                effectTimer++;
                break;
            case 2:
                int fadeZ = 4800;
                DrawUtil.fillAlphaRect(cameraX, cameraY, screenWidth, screenHeight, -2013265920, fadeZ);
                break;
            case 3:
                int moveZ = 4800;
                // xOff counts 0 to 29, and the direction flips every 30 frames. At effectTimer 45,
                // xOff is 15 and direction is 1, so posX = 15 * 320 / 30 - 75 = 85 and y is 207,
                // drawn flipped.
                int xOff = (byte) ((effectTimer + 30) % 30);
                int direction = (effectTimer / 30) % 2 == 0 ? 0 : 1;
                int posX = (direction == 0 ? xOff : (30 - xOff)) * 320 / 30 - 75;
                int posY = direction == 0 ? 184 : 207;
                
                DrawUtil.drawImage(9, 24, cameraX + posX, cameraY + posY, (byte) 0, (byte) direction, moveZ);
                
                // The check comes after the draw, so frames 0 to 60 are all drawn before the state
                // returns to 0.
                if (effectTimer >= 60) {
                    effectState = 0;
                }
                
                effectTimer++;
                break;
        }
    }

    /**
     * Respawns particle i either above the top edge within the left 120 pixels or left of the
     * screen within the top 160 pixels, depending on whether randomRange(0, 1) returns 0.
     */
    private void resetParticle(int i) {
        if (DrawUtil.randomRange(0, 1) == 0) {
            particlePos[i][0] = cameraX + DrawUtil.randomRange(0, 120);
            particlePos[i][1] = cameraY - DrawUtil.randomRange(0, 40);
        } else {
            particlePos[i][0] = cameraX - DrawUtil.randomRange(0, 30);
            particlePos[i][1] = cameraY + DrawUtil.randomRange(0, 160);
        }
    }

    /**
     * Each argument is cast to short, so values outside the short range wrap.
     */
    static void queueEvent(int type, int x, int y, int flip, int key) {
        pendingEvents.addElement(new short[] { (short) type, (short) x, (short) y, (short) flip, (short) key });
    }

    /**
     * Loads the images that updateEvents draws for the matching event type, and resets the frame
     * counter for types 1 and 3 so their sequences start over.
     */
    static void startStage(int currentStage) {
        switch (currentStage) {
            default:
                break;
            case 1:
                DrawUtil.loadImages(1, new String[] { "1", "2", "3" });
                sceneTimer = 0;
                break;
            case 2:
                DrawUtil.loadImages(1, new String[] { "5" });
                break;
            case 3:
                DrawUtil.loadImages(1, new String[] { "6" });
                DrawUtil.loadImages(10, new String[] { "18" });
                introTimer = 0;
                break;
        }
    }

    static void cancelEvents(int key) {
        // Walks from the end so removeElementAt never shifts entries not yet visited. For example,
        // with [{type 2, key 5}, {type 2, key 7}], cancelling key 7 removes index 1, then index 0
        // matches type 2, so stage is kept and endEvent is not called.
        int count = pendingEvents.size();
        short removedType = -1;
        boolean allDone = true;

        for (int i = count - 1; i >= 0; i--) {
            short[] event = (short[]) pendingEvents.elementAt(i);

            // allDone turns false when an earlier entry shares the type of the most recently
            // removed one; only then are stage and the event end left alone. If nothing matches,
            // removedType stays -1 and endEvent still gets -1.
            if (event[0] == removedType) {
                allDone = false;
            }

            if (event[4] == key) {
                pendingEvents.removeElementAt(i);
                removedType = event[0];
            }
        }

        if (allDone) {
            stage = 0;
            ResourceLoader.endEvent(1, removedType);
        }
    }

    /**
     * count is read once, so any events queued during this loop wait for the next frame.
     */
    final void updateEvents() {
        int count = pendingEvents.size();

        for (int i = 0; i < count; i++) {
            short[] event = (short[]) pendingEvents.elementAt(i);

            switch (event[0]) {
                default:
                    break;
                case 3:
                    // Type 3 covers the screen at depth 3000, centres an image and reveals banners
                    // whose start frames are 12, 15 and 25.
                    DrawUtil.drawRect(cameraX, cameraY, 240, 320, true, (byte) 0, 0, 3000);
                    DrawUtil.drawImage(1, 6, cameraX + 120, cameraY + 160, (byte) 5, (byte) 0, 3000);
                    drawBanner(cameraX + 189, cameraY + 106, (byte) 0, 12);
                    drawBanner(cameraX + 31, cameraY + 163, (byte) 0, 15);
                    drawBanner(cameraX + 151, cameraY + 215, (byte) 0, 25);
                    drawBanner(cameraX + 162, cameraY + 219, (byte) 0, 25);
                    introTimer++;
                    break;
                case 1:
                    // On the first update the scene only builds its three sprites; drawing starts
                    // on the next frame.
                    if (sceneTimer == 0) {
                        // each sprite: x, y, mode, facing, frame
                        sprites = new int[][] {
                            { 104, 58, 0, 1, 0 },
                            { 145, 45, 0, 0, 2 },
                            { 178, 90, 0, 1, 1 }
                        };
                        sceneOffset = 0;
                        bannerIndex = 0;
                    } else {
                        // Black bands above y 65 and from y 195 down leave a 130-pixel window for
                        // the scene.
                        DrawUtil.drawRect(cameraX, cameraY, screenWidth, 65, true, (byte) 0, 0, 1001);
                        DrawUtil.drawRect(cameraX, cameraY + 65 + 130, screenWidth, screenHeight, true, (byte) 0, 0, 0);
                        int baseX = cameraX;
                        int baseY = cameraY + 65;

                        // The background slides left one pixel per frame. sceneOffset is capped at
                        // 60, so the slide stops after 60 frames, and the sprites' origin curX
                        // moves with it.
                        DrawUtil.drawImage(1, 1, baseX - sceneOffset, baseY, (byte) 0, (byte) 0, 0);
                        sceneOffset++;

                        if (sceneOffset >= 60) {
                            sceneOffset = 60;
                        }

                        int curX = cameraX + 60 - sceneOffset;
                        int curY = cameraY + 65;
                        byte[] frames = null;

                        for (int j = 0; j < sprites.length; j++) {
                            // Mode 0 idles on two frames. Mode 1 flees, moving 5 to 8 pixels in
                            // its facing direction and 6 to 10 pixels up each frame. Mode 2 hops
                            // along a 15-step path (x +2,+2,0 and y -1,+1,0, repeated).
                            switch (sprites[j][2]) {
                                default:
                                    break;
                                case 0:
                                    frames = new byte[] { 0, 0, 1, 1 };
                                    break;
                                case 1:
                                    frames = new byte[] { 2, 2, 3, 3 };
                                    if (sprites[j][3] == 0) {
                                        sprites[j][0] -= DrawUtil.randomRange(5, 8);
                                    } else {
                                        sprites[j][0] += DrawUtil.randomRange(5, 8);
                                    }
                                    int yOffset = DrawUtil.randomRange(6, 10);
                                    sprites[j][1] -= yOffset;
                                    break;
                                case 2:
                                    frames = new byte[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
                                    byte[][] jumpData = {
                                        { 2, 2, 0, 2, 2, 0, 2, 2, 0, 2, 2, 0, 2, 2, 0 },
                                        { -1, 1, 0, -1, 1, 0, -1, 1, 0, -1, 1, 0, -1, 1, 0 }
                                    };
                                    sprites[j][0] += jumpData[0][sprites[j][4]];
                                    sprites[j][1] += jumpData[1][sprites[j][4]];
                                    break;
                            }

                            // Cells are 20x14, and facing 0 draws unflipped while any other facing
                            // mirrors the cell.
                            DrawUtil.drawRegion(1, 2, curX + sprites[j][0] - 10, curY + sprites[j][1], frames[sprites[j][4]] * 20, 0, 20, 14, (byte) 2, sprites[j][3] == 0 ? (byte) 0 : (byte) 1, 0);

                            // The frame index wraps at the current frame list's length. A hop
                            // (mode 2) falls back to idle after its 15 steps.
                            sprites[j][4]++;
                            if (sprites[j][4] >= frames.length) {
                                if (sprites[j][2] == 2) {
                                    sprites[j][2] = 0;
                                }
                                sprites[j][4] = 0;
                            }
                        }

                        // Timeline: at frame 80 the first sprite hops, at 100 it turns to facing
                        // 0, from 120 a banner plays 12 frames of 43x83 cells and then stops, and
                        // at 135 every sprite flees.
                        if (sceneTimer == 80) {
                            sprites[0][2] = 2;
                            sprites[0][4] = 0;
                        }

                        if (sceneTimer == 100) {
                            sprites[0][3] = 0;
                        }

                        if (sceneTimer >= 120) {
                            int bannerX = cameraX + 180;
                            int bannerY = cameraY + 65 + 150;
                            byte[] bannerFrames = { 0, 0, 1, 1, 2, 2, 0, 0, 1, 1, 2, 2 };

                            if (bannerIndex < bannerFrames.length) {
                                DrawUtil.drawRegion(1, 3, bannerX, bannerY, bannerFrames[bannerIndex] * 43, 0, 43, 83, (byte) 2, (byte) 0, 0);
                                bannerIndex++;
                            }
                        }

                        if (sceneTimer == 135) {
                            for (int j = 0; j < sprites.length; j++) {
                                sprites[j][2] = 1;
                            }
                        }
                    }

                    sceneTimer++;
                    break;
                case 2:
                    // Type 2 draws a 240x127 panel at the event's offset and flip. Stage 1 or 2
                    // adds a 54x55 piece, from row 0 or 55 of the image, at depth 3001 so it
                    // covers the panel.
                    DrawUtil.drawRegion(1, 5, cameraX + event[1], cameraY + event[2], 0, 0, 240, 127, (byte) 0, (byte) event[3], 3000);

                    if (stage == 1) {
                        DrawUtil.drawRegion(1, 5, cameraX + event[1] + 59, cameraY + event[2] + 45, 240, 0, 54, 55, (byte) 0, (byte) event[3], 3001);
                    }

                    if (stage == 2) {
                        DrawUtil.drawRegion(1, 5, cameraX + event[1] + 59, cameraY + event[2] + 45, 240, 55, 54, 55, (byte) 0, (byte) event[3], 3001);
                    }
                    break;
            }
        }
    }

    private static void drawBanner(int x, int y, byte xOffset, int startFrame) {
        // With startFrame 12, the 20 x 22 piece shows at introTimer 12 and 13, and the 46 x 22
        // piece from 14 on.
        if (introTimer >= startFrame + 2) {
            DrawUtil.drawRegion(10, 18, x - 14, y - 6, 20, 0, 46, 22, (byte) 0, (byte) 0, 3000);
            return;
        }

        if (introTimer >= startFrame) {
            DrawUtil.drawRegion(10, 18, x, y, 0, 4, 20, 22, (byte) 0, (byte) 0, 3000);
        }
    }

    /**
     * Paints the fixed 240x320 area black directly on g.
     */
    public static void clearScreen(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, 240, 320);
    }

    /**
     * Restarts the label box from the first offset; drawBob then advances it once per call.
     */
    final void startBob() {
        bobActive = true;
        bobIndex = 0;
    }

    final void drawBob(int x, int y) {
        if (!bobActive) {
            return;
        }

        // The box width grows with the label: 4 characters give 4 * 20 + 16 = 96 pixels, and the
        // text is centred at x + 2 + 48. The length is cast to byte.
        int nameLength = (byte) label.length();
        int offsetIndex = bobIndex;

        DrawUtil.drawFrame(11, 79, x + 2, y + 2 + bobOffsets[offsetIndex], nameLength * 20 + 16, 26, true, 20000);
        DrawUtil.drawText(label, x + 2 + (nameLength * 20 + 16) / 2, y + 4 + 10 + bobOffsets[offsetIndex], (byte) 4, 0, 20000);

        // After the last offset the animation stops until startBob is called again.
        bobIndex++;
        if (bobIndex >= bobOffsets.length) {
            bobIndex = 0;
            bobActive = false;
        }
    }

    /**
     * Linear search that returns the first row whose id matches, or -1; itemTable must already be
     * set.
     */
    private static int findItemIndex(int itemId) {
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == itemId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Puts the camera at the world origin.
     */
    public static void resetCamera(int x, int y) {
        cameraX = 0;
        cameraY = 0;
    }

    /**
     * Target 300,400 on a 480x640 map gives cameraX 300 - 120 = 180, within 0..240, and cameraY
     * 400 - 180 = 220, within 0..320. A map smaller than the screen gives a negative camera that
     * centres it.
     */
    public final void centerCamera(int targetX, int targetY) {
        cameraX = (short) (targetX - centerX);
        cameraX = (short) Math.max(cameraX, 0);
        if (mapPixelWidth >= screenWidth) {
            cameraX = (short) Math.min(cameraX, mapPixelWidth - screenWidth);
        } else {
            cameraX = (mapPixelWidth - screenWidth) / 2;
        }

        cameraY = (short) (targetY - centerY);
        cameraY = (short) Math.max(cameraY, 0);
        if (mapPixelHeight >= screenHeight) {
            cameraY = (short) Math.min(cameraY, mapPixelHeight - screenHeight);
        } else {
            cameraY = (mapPixelHeight - screenHeight) / 2;
        }
    }

    /**
     * Moves each axis toward the target by at most scrollStep, then clamps it like centerCamera.
     * With a gap of 35 and a step of 10, the camera moves 10, 10, 10 and then snaps the last 5, so
     * it takes four calls.
     */
    public final void followCamera(int targetX, int targetY) {
        int diff;

        diff = Math.abs(targetX - cameraX - centerX);
        if (diff > scrollStep) {
            if (targetX - cameraX - centerX >= scrollStep) {
                cameraX += scrollStep;
            } else {
                cameraX -= scrollStep;
            }
        } else {
            cameraX = (short) (targetX - centerX);
        }

        cameraX = (short) Math.max(cameraX, 0);
        int mapPixelW = mapSize[0] * tileWidth;
        if (mapPixelW >= screenWidth) {
            cameraX = (short) Math.min(cameraX, mapPixelW - screenWidth);
        } else {
            cameraX = (mapPixelW - screenWidth) / 2;
        }

        diff = Math.abs(targetY - cameraY - centerY);
        if (diff > scrollStep) {
            if (targetY - cameraY - centerY >= scrollStep) {
                cameraY += scrollStep;
            } else {
                cameraY -= scrollStep;
            }
        } else {
            cameraY = (short) (targetY - centerY);
        }

        cameraY = (short) Math.max(cameraY, 0);
        int mapPixelH = mapSize[1] * tileHeight;
        if (mapPixelH >= screenHeight) {
            cameraY = (short) Math.min(cameraY, mapPixelH - screenHeight);
        } else {
            cameraY = (mapPixelH - screenHeight) / 2;
        }

        // once the camera has reached the target position, fire the pending callback
        if (snapping) {
            // Recomputes the clamped target the same way, and the callback fires only on the call
            // where the camera matches it on both axes.
            int clampedX = (short) Math.max((short) (targetX - centerX), 0);
            int maxX = mapSize[0] * tileWidth;
            if (maxX >= screenWidth) {
                clampedX = (short) Math.min(clampedX, maxX - screenWidth);
            } else {
                clampedX = (short) (maxX - screenWidth) / 2;
            }
            int clampedY = (short) Math.max((short) (targetY - centerY), 0);
            int maxY = mapSize[1] * tileHeight;
            if (maxY > screenHeight) {
                clampedY = (short) Math.min(clampedY, mapSize[1] * tileHeight - screenHeight);
            } else {
                clampedY = (maxY - screenHeight) / 2;
            }

            if (cameraX == clampedX && cameraY == clampedY) {
                snapping = false;
                if (callback != null) {
                    callback.onDone(callbackArg);
                    // The callback is cleared after onDone returns, so one set from inside onDone
                    // does not survive.
                    callback = null;
                }
            }
        }
    }

    /**
     * The callback runs only once snapping is set and followCamera sees the camera arrive.
     */
    public final void setCallback(Callback cbk, short arg) {
        callback = cbk;
        callbackArg = arg;
    }

    /**
     * Needs the point inside the map, a tile on the base layer, and every non-empty upper-layer
     * tile carrying flag 15.
     */
    public final boolean canStandAt(int x, int y) {
        if (x < 0 || x > mapSize[0] * tileHeight - tileHeight) {
            return false;
        }
        if (y < tileHeight - 1 || y >= mapSize[1] * tileHeight) {
            return false;
        }

        for (int i = 0; i < layerCount; i++) {
            if (tileAt(x, y, i) == -1) {
                if (i == 0) {
                    return false;
                }
            } else if (!DrawUtil.hasFlag(layerAttrs[i][tileAt(x, y, i) & 0x3F], (byte) 15)) {
                return false;
            }
        }

        return true;
    }

    /**
     * Checks only that layer 0 or layer 1 has a tile at the point and that the point is inside the
     * map; no attribute flags are read.
     */
    public static boolean isWalkable(int x, int y) {
        if (tileAt(x, y, 0) == -1 && tileAt(x, y, 1) == -1) {
            return false;
        }

        if (x < 0 || x > mapSize[0] * tileHeight - tileHeight) {
            return false;
        }

        if (y < tileHeight - 1 || y >= mapSize[1] * tileHeight) {
            return false;
        }

        return true;
    }

    // tiles are stored column by column; low 6 bits are the tile number, bits 6-7 the transform
    private static byte tileAt(int x, int y, int layer) {
        // x 40 and y 70 with 16-pixel tiles and 30 rows give 2 * 30 + 4 = 64. An index outside the
        // array returns -1, the same value as an empty cell.
        int idx = x / tileWidth * mapSize[1] + y / tileHeight;

        if (idx < 0 || idx >= tileLayers[layer].length) {
            return -1;
        }

        return tileLayers[layer][idx];
    }

    /**
     * Reads a byte as 0 to 255, so -1 becomes 255.
     */
    private static int toUnsigned(byte val) {
        int result = val;
        if (val < 0) {
            result += 256;
        }
        return result;
    }

    /**
     * Returns the decorList index of the first decoration whose hit box meets the rectangle
     * shifted down one pixel. Entries with zero width or height never match.
     */
    public final int findDecorAt(int x, int y, int w, int h) {
        if (decorList == null) {
            return -1;
        }

        for (int i = 0; i < decorList.length; i++) {
            short itemId = decorList[i][0];
            int idx = findItemIndex(itemId);

            if (idx != -1) {
                short width = itemTable[idx][5];
                short height = itemTable[idx][6];
                if (width != 0 && height != 0) {
                    if (DrawUtil.intersects(x, y + 1, w, h, decorList[i][1], decorList[i][2], width, height)) {
                        return i;
                    }
                }
            }
        }
        return -1;
    }

    /**
     * Draws the inclusive tile range into the ring buffer at positions taken modulo the buffer
     * size. Column 17 lands at 272 % 256 = 16.
     */
    private void drawTiles(Graphics g, int startCol, int startRow, int endCol, int endRow) {
        int bufferRow = startRow * tileHeight % bufferHeight;

        for (int row = startRow; row <= endRow; row++) {
            int bufferCol = startCol * tileWidth % bufferWidth;

            for (int col = startCol; col <= endCol; col++) {
                // Layers are drawn in order so upper ones cover the base. An empty base cell is
                // filled black so stale content in the reused buffer cell is cleared.
                for (int layer = 0; layer < layerCount; layer++) {
                    byte tileNum = tileAt(col * tileWidth, row * tileHeight, layer);
                    // The transform bits are read from the unsigned value before the tile number
                    // is masked.
                    int rotation = toUnsigned(tileNum) >> 6 & 3;
                    tileNum &= 63;
                    if (tileAt(col * tileWidth, row * tileHeight, layer) != -1) {
                        // Clipping to the tile keeps a draw from spilling into the neighbouring
                        // buffer cell.
                        g.setClip(bufferCol, bufferRow, tileWidth, tileHeight);
                        // The tile id combines the layer's image slot times 1000 with the tile
                        // number.
                        DrawUtil.drawTile(g, (DrawUtil.tileImageBase + layer) * 1000 + tileNum, bufferCol, bufferRow, 0, 0, tileWidth, tileHeight, (byte) 0, rotation);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    } else if (layer == 0) {
                        g.setClip(bufferCol, bufferRow, tileWidth, tileHeight);
                        g.setColor(0);
                        g.fillRect(bufferCol, bufferRow, tileWidth, tileHeight);
                        g.setClip(0, 0, bufferWidth, bufferHeight);
                    }
                }

                bufferCol += tileWidth;
                if (bufferCol >= bufferWidth) {
                    bufferCol -= bufferWidth;
                }
            }

            bufferRow += tileHeight;
            if (bufferRow >= bufferHeight) {
                bufferRow -= bufferHeight;
            }
        }
    }

    private void drawBufferPart(Graphics g, int srcX, int srcY, int width, int height, int destX, int destY) {
        g.setClip(destX, destY, width, height);
        // Shifting by the source offset and clipping to the destination copies one rectangle of
        // the buffer.
        g.drawImage(backBuffer, destX - srcX, destY - srcY, Graphics.TOP | Graphics.LEFT);
        // Restores a full-screen clip so later drawing on g is not limited to this piece.
        g.setClip(0, 0, screenWidth, screenHeight);
    }
}
