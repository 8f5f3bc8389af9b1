/*
 * Draws every frame of the game on a fixed 240x320 full-screen canvas and routes key and touch
 * input, with the static byte scene deciding what is drawn and which handler gets keys. Each paint
 * draws the current scene through GameMain, GameMenu2, BattleScreen and DrawUtil. Unless the game
 * is paused, it then draws a modal overlay chosen by msgState (sliding messages, portrait dialog,
 * scrolling credits or a choice list) and finally calls DrawUtil.flush. keyPressed maps number
 * keys to direction codes, lets pause and any open overlay take the key first, and only then
 * dispatches by scene. changeScene is the shared transition step: it records prevScene and resets
 * subStep, a per-scene counter used as a frame timer, a menu cursor or a slide index depending on
 * the scene. Other classes open overlays through the static show and load methods, which fill the
 * static text state and set msgState.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The canvas that owns the frame loop; the constructor stores it in instance, and most of its
 * state is static so menu, battle and script code can read and change it directly.
 */
public final class MessageBox extends Canvas {
    static boolean enabled = false;
    /**
     * fontHeight and charWidth below are read from this font.
     */
    private static Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    static {
        // The medium and large fonts are fetched here but not kept.
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
        Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);
    }

    public static int fontHeight = font.getHeight(); // 字符高度
    /**
     * Width of one full-width CJK glyph, used as the cell width wherever text layout counts
     * characters, such as box widths, centring and the soft-key labels.
     */
    public static int charWidth = font.charWidth('\u5b57'); // 字符宽度
    /**
     * Starts at -4 so the first paint shows the author splash. It is written by changeScene, by
     * the pause resume in keyPressed and by showNotify.
     */
    static byte scene = -4;// 场景
    /**
     * Scene that was active before the last changeScene. Scenes 4, 5, 12 and 27 use it to pick the
     * title or the map as background, and the confirm dialogs 75 and 76 return to it.
     */
    static byte prevScene = -4;
    /**
     * changeScene resets this to 0. It counts frames in the splash, 14, 15, 16, 17 and 20 scenes,
     * is the menu cursor in scene 2 and the slide index in scene 115, and briefly holds a target
     * slot in applyEvent.
     */
    static int subStep = 0;
    /**
     * Incremented once per paint; blinking colours use tick % 3 and small arrow wobbles use (tick
     * / 2) % 2.
     */
    static int tick = 0;
    private GameMain game;
    static MessageBox instance;
    PayPoints payPoints;
    /**
     * Graphics handed to the latest paint call; it is only drawn on from inside paint.
     */
    private static Graphics screen;
    private static boolean ready = false;
    /**
     * Set on every key press that reaches scene dispatch and cleared on every release.
     */
    static boolean keyDown = false;
    /**
     * Set only for the select (-5) and left soft (-6) codes. It is cleared on release, on each
     * changeScene and when leaving pause.
     */
    public static boolean actionPressed = false;
    private Image image;
    /**
     * Six entries, so its length is also the title menu item count used for wrapping. Each entry
     * picks a 14 px tall strip of the menu image in drawTitle.
     */
    private byte[] cursorFrames = { 0, 1, 2, 3, 4, 5 };
    /**
     * Slide titles for scene 115, indexed by subStep; titles.length sets the wrap point, so bodies
     * must have at least as many entries.
     */
    static String[] titles;
    static String[] bodies;
    /**
     * Frames spent on the current slide. It is drawn as a red bar 2 px per frame and moves to the
     * next slide once it passes 50.
     */
    private byte scrollPos;
    static String[] labels;
    /**
     * Animates the loading dots: (loadTicks % 8) / 2 gives 0 to 3 dots, so loadTicks 5 shows two
     * dots and each dot count lasts two frames.
     */
    private int loadTicks;
    /**
     * Column width for wipe and half the cell size of the drawIntroFade grid.
     */
    private static byte cellSize = 15;
    /**
     * Frame index of the column wipe. It returns to 0 when the wipe completes, so scenes 13 and 22
     * each start their wipe from the beginning.
     */
    private static byte wipeIndex = 0;
    /**
     * Overlay selector: 0 none, 1 messages, 2 portrait dialog, 3 credits, 4 choices. Value 5 is
     * set by finishMessage; it draws nothing but still makes keyPressed return before scene
     * dispatch.
     */
    static byte msgState;
    /**
     * Index into slideOffsets. It holds at 3, the centred position, until a key press moves it to
     * 4 and the box slides out.
     */
    private static byte msgStep = 0;
    /**
     * One entry per message; each holds the two char rows filled by GameMenu2.parseRichText.
     */
    private static char[][][] msgLines;
    /**
     * X offset per msgStep: steps 0 to 2 slide the box in from the right, step 3 is centred, and
     * steps 4 to 7 move it off to the left. Reaching step 8, the array length, closes the overlay.
     */
    private int[] slideOffsets = { 120, 60, 30, 0, -30, -60, -120, -240 };
    /**
     * Frames since the credits started scrolling; the text moves up 2 px per frame.
     */
    private static int creditScroll;
    /**
     * Scroll count at which every credit line has passed and the skip prompt appears.
     */
    private static int creditEnd;
    private static String[] creditLines;
    private static boolean creditDone;
    /**
     * charsPerRow characters per row times pageRows rows gives 24 characters per portrait page.
     */
    private static byte charsPerRow = 12;
    private static byte pageRows = 2;
    /**
     * Two rows filled by parseRichText; the length of row 0 is used as the total character count
     * when paging.
     */
    private static char[][] textPages = new char[2][];
    /**
     * Index of the first character shown on the current portrait page.
     */
    private static int pageStart;
    /**
     * One past the last revealed character; it grows by one per frame until the page is full.
     */
    private static int pageEnd;
    /**
     * A negative id means no portrait image is drawn.
     */
    private static int portraitId;
    private static String portraitName;
    /**
     * Set by the select key while the portrait dialog is open and consumed on the next
     * drawPortraitDialog frame.
     */
    private static boolean advanceRequested;
    /**
     * Highlighted choice. It keeps its value when the list is confirmed and is set to -1 when a
     * cancelable list is dismissed with the right soft key.
     */
    static int choiceIndex;
    private static String choiceTitle;
    private static String[] choices;
    private static boolean cancelable;
    /**
     * Scene to restore when leaving the pause scene 9.
     */
    private byte savedScene;
    // 按钮区域
    private int[][] touchZones = {
            { 123, 7, 42, 15 }, // 3号键
            { 19, 8, 50, 14 }, // 0号键
            { 0, 280, 40, 40 }, // 左软键
            { 200, 280, 40, 40 }, // 右软键
            { 100, 280, 40, 40 } // #键
    };

    /**
     * Sets instance before building GameMain and MusicPlayer. The MusicPlayer object is not stored
     * here; it is reached through its static members.
     */
    public MessageBox() {
        setFullScreenMode(true);

        instance = this;
        game = new GameMain();
        new MusicPlayer();
        payPoints=new PayPoints();
    }

    /**
     * The clip is fixed to the 240x320 layout every frame. Scene drawing comes first, then the
     * overlay, and DrawUtil.flush(screen) runs last, after every draw call for the frame.
     */
    protected final void paint(Graphics graphics) {
        screen = graphics;
        graphics.setClip(0, 0, 240, 320);
        screen.setFont(font);



        // tick advances before any drawing, so every scene and overlay in this frame sees the same
        // new value.
        tick++;
        GameMain.tickFlash();
        System.out.println("roleindex==="+GameMenu2.partyIndex);
        // Scenes that are not listed draw nothing in this switch, but the overlay and flush still
        // run.
        switch (scene) {
            case -5: // 淡出作者页
                drawSplash(screen, -5);
                break;

            case -4: // 作者页
                drawSplash(screen, -4);
                break;

            case -3: // 游戏名称页
                drawSplash(screen, -3);
                break;

            case -2: //----------------------------- cover startfg
                clearScreen(screen, 0);

                // Four-step offsets for the two bobbing cover images; the index frameCount / 3 % 4
                // changes every third frame, so frameCount 7 gives index 2, dx 0 and dy 2.
                byte[] dx = {0, 1, 0, -1};
                byte[] dy = {0, 1, 2, 1};

                DrawUtil.drawTile(9, 12, 97, 125, 1, 3, 0, 1,
                        (byte) 0, (byte) 0, 10000);
                DrawUtil.drawSprite(10, 20, FileLoader.spriteFrames[20], FileLoader.spriteClipData[20], 92, 76, 0, false, (byte) 0, 10000);
                DrawUtil.drawImage(9, 21, 148,93 + dx[GMIDlet.frameCount/ 3 % 4], (byte)0, (byte)0, 10000);
                DrawUtil.drawImage(9, 22, 164,76 + dy[GMIDlet.frameCount/ 3 % 4], (byte)0, (byte)0, 10000);
                DrawUtil.drawImage(9, 20, 120,157, (byte)3, (byte)0, 10000);

                DrawUtil.drawTile(9, 23,5, 310, 2,1,0, 0,(byte)2, (byte)0, 10000);
                DrawUtil.drawTile(9, 23,235, 310, 2,1,1, 0,(byte)8, (byte)0, 10000);
                break;
            // ---------------------------------------- cover endfg

            case -1: // 读取存档
                // Scenes -1 and 1 both draw only the loading text on black while a scheduled
                // teleport runs.
                clearScreen(screen, 0);
                drawLoading(TileMap.cameraX, TileMap.cameraY);
                break;

            case 1: // 加载进游戏
                clearScreen(screen, 0);
                drawLoading(TileMap.cameraX, TileMap.cameraY);
                break;

            case 2: //------------------------------- 欢迎进入游戏 startfg
                clearScreen(screen, 0);
                drawTitle();
                break;
            // --------------------------------------- 欢迎进入游戏 endfg

            case 3: // 开场剧情
            case 31:
            case 32:
            case 60:
                // These scenes draw the map under the main menu; the per-scene menu panels are
                // then drawn on top.
                game.render(screen);
                GameMenu2.drawMainMenu();
                break;
            case 4: // 主菜单1
                // The volume screen opened from the title (prevScene 2) keeps the title behind it;
                // opened in game it shows the map.
                if (prevScene == 2)
                    drawTitle();
                else
                    game.render(screen);
                GameMenu2.drawVolume();
                break;
            case 5: // 主菜单2
                if (prevScene == 2)// 显示技能
                    drawTitle();
                else
                    game.render(screen);
                GameMenu2.drawHelp();
                break;
            case 6: // 主菜单3
                drawTitle();
                GameMenu2.drawAbout();// 显示说明
                break;

            case 7: // 进入地图前要进行的加载
                // In this switch game.update is called only here, so map logic advances only while
                // scene 7 is active.
                game.update();
                game.render(screen);
                break;
            case 8: // 游戏结束
                clearScreen(screen, 0);
                int originX = TileMap.cameraX;
                int originY = TileMap.cameraY;
                // Scene 8 blanks the screen and shows the failure text. Its prompt blinks white on
                // every third tick, and any key then leaves the scene.
                GameMain.fillScreen(0, 0);
                DrawUtil.drawFrame(11, 24, originX + 80, originY + 148, 80, 24, true, 1);
                DrawUtil.drawText("游戏失败", originX + 120, originY + 148 + 12,
                        (byte) 4, 0, 2);
                DrawUtil.drawText("按任意键回主菜单", originX + 120, originY + 320 - 30, (byte) 4,
                        tick % 3 == 0 ? 0xFFFFFF : 0xBBB4B5, 2);
                break;

            case 9: // 暂停状态
                // The pause screen draws with raw Graphics at fixed coordinates, not
                // camera-relative, and blinks red on every third tick.
                screen.setColor(0x000000);
                screen.fillRect(0, 0, 240, 320);
                screen.setColor(tick % 3 == 0 ? 0xFF0000 : 0xFFFFFF);
                screen.drawString("暂 停", 120, 160, Graphics.TOP | Graphics.HCENTER);
                screen.drawString("按右软键返回", 120, 180, Graphics.TOP | Graphics.HCENTER);
                break;

            case 12:
            case 27:
                if (prevScene == 2)
                    drawTitle();
                else
                    game.render(screen);
                GameMenu2.drawSaveSlots();
                break;
            case 13: // 有npc分发时
                // NPCs keep updating under the wipe, and scriptRunning is held true on each frame.
                // When wipe reports completion, the scene moves to 15.
                GameMain.updateNpcs();
                game.render(screen);
                GameMain.scriptRunning = true;
                if (wipe())
                    changeScene((byte) 15);
                break;
            case 14:
                // drawIntroFade does its own scene routing once its fade is complete.
                drawIntroFade();
                break;
            case 15: // 初始画面
                // startBob runs on the first frame only. The scene hands over to 7 after three
                // frames, and the script flag is cleared along with it.
                if (subStep == 0)
                    GameMain.tileMap.startBob();
                if (++subStep >= 3) {
                    changeScene((byte) 7);
                    GameMain.scriptRunning = false;
                }
                game.render(screen);
                break;
            case 16: // 胜利核心
                clearScreen(screen, 0);
                drawThanks();
                break;
            case 17: // 退出游戏状态
                clearScreen(screen, 0);
                originX = TileMap.cameraX;
                originY = TileMap.cameraY;
                GameMain.fillScreen(0, 0);
                DrawUtil.drawFrame(11, 79, originX + 50, originY + 148, 140, 24, true, 1);
                DrawUtil.drawText("正在退出游戏", originX + 50 + 70, originY + 148 + 12,
                        (byte) 4, 0, 2);
                // subStep first exceeds 10 on the 11th frame of this scene, and quitGame is called
                // from then on.
                if (++subStep > 10)
                    GMIDlet.quitGame();
                break;
            case 19: // 战斗状态
                GameMain.battleScreen.update();
                GameMain.battleScreen.draw();
                break;
            case 20: // 读取存档页面
                clearScreen(graphics, 0);
                // This test comes before the increment, so scheduleTeleport(7) runs once, on the seventh
                // frame of the scene. The loading text already shows from the sixth frame.
                if (subStep == 6) {
                    game.scheduleTeleport((byte) 7);
                }
                if (++subStep >= 6)
                    drawLoading(TileMap.cameraX, TileMap.cameraY);
                break;
            case 22: // 加载战斗地图
                GameMain.battleScreen.update();
                GameMain.battleScreen.draw();
                // The battle keeps updating and drawing under the wipe; once the wipe completes
                // the battle starts in its GS_PRE state.
                if (wipe()) {
                    changeScene((byte) 19);
                    BattleScreen.setState(BattleScreen.GS_PRE);
                }
                break;
            case 23: // 结束到地图状态
                drawLoading(TileMap.cameraX, TileMap.cameraY);
                break;
            case 24: // 进入主菜单
            case 99:
                // Scenes 24 and 99 show a plain black screen and take no keys.
                clearScreen(graphics, 0);
                break;
            case 29: // 道具使用到角色状态弹框
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawSystemMenu();// 显示道具栏
                break;
            case 30:
                game.render(graphics);
                GameMenu2.drawMainMenu();
                GameMenu2.drawTasks();
                break;
            case 33: //---------------------------- 显示商店道具列表 startfg
            case 41:
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawSkills();
                break;
        // -------------------------------------------- 显示商店道具列表 endfg
            case 34: // 装备列表
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawUseTargetMenu();
                break;
            case 36:
            case 37:// 角色状态
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawEquipment();
                if (scene == 37) {
                    GameMenu2.drawEquipSlotCursor(GameMenu2.equipSlot);
                    GameMenu2.drawEquipPicker();
                }
                break;
            case 38:
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawEquipPicker();
                break;
            case 42://-------------------------- 学习技能 startfg
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawLearnedSkills();
                break;
            case 43: // 练功小房说明
            case 44:
                game.render(graphics);
                GameMenu2.drawMainMenu();
                GameMenu2.drawBounties();
                break;
            case 52:
                GameMenu2.drawSellList();
                break;
            case 53:// 返回到系统菜单
                game.render(screen);
                GameMenu2.drawShop();
                break;//--------------- 显示购买菜单 startfg
            case 54:
                game.render(screen);
                GameMenu2.drawShop();
                GameMenu2.drawBuyDialog();
                break;
            // ---------------------------------- 显示购买菜单 endfg
            case 55: // 装备弹框
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawDiscardConfirm();
                break;
            case 58: // 确认出售
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawSellDialog();
                break;
            case 59: // 捡到道具
                clearScreen(screen, 0);
                GameMenu2.drawMallMenu();
                break;
            case 61: //------------------------------------ 道具操作框
                game.render(screen);
                GameMenu2.drawMainMenu();
                GameMenu2.drawItemActionMenu();
                break;
            case 75: // 退出游戏
                // Confirm dialogs: the left label matches the left soft key (-6), which confirms,
                // and the right label matches the right soft key (-7), which goes back.
                DrawUtil.drawRect(TileMap.cameraX, TileMap.cameraY, 240, 320, true, (byte) 0, 0, 0);
                DrawUtil.drawText("是否退出游戏", TileMap.cameraX + 120, TileMap.cameraY + 160, (byte) 4, 0xFFFFFF, 1);
                DrawUtil.drawText("是", TileMap.cameraX, TileMap.cameraY + 320 - fontHeight, (byte) 0, 0xFFFFFF, 1);
                DrawUtil.drawText("否", TileMap.cameraX + 240 - charWidth, TileMap.cameraY + 320 - fontHeight, (byte) 0, 0xFFFFFF, 1);
                break;
            case 76: // 是否返回主菜单
                DrawUtil.drawRect(TileMap.cameraX, TileMap.cameraY, 240, 320, true, (byte) 0, 0, 0);
                DrawUtil.drawText("是否返回主菜单", TileMap.cameraX + 120, TileMap.cameraY + 160, (byte) 4, 0xFFFFFF, 1);
                DrawUtil.drawText("是", TileMap.cameraX, TileMap.cameraY + 320 - fontHeight, (byte) 0, 0xFFFFFF, 1);
                DrawUtil.drawText("否", TileMap.cameraX + 240 - charWidth, TileMap.cameraY + 320 - fontHeight, (byte) 0, 0xFFFFFF, 1);
                break;
            case 115: // 游戏推广页面
                // drawSlideshow also advances the slide by itself after a fixed number of frames.
                drawSlideshow(screen, TileMap.cameraX, TileMap.cameraY);
                break;

            default:
                break;
        }
        // 界面辅助绘制
        if (scene != 9) {
            GameMenu2.updateTutorial();
            // States 0 and 5 draw no overlay.
            switch (msgState) {
                case 1:
                    drawMessages(TileMap.cameraX, TileMap.cameraY, 12000);
                    break;

                case 2:
                    drawPortraitDialog(TileMap.cameraX, TileMap.cameraY, 11000);
                    break;

                case 3:
                    drawCredits(TileMap.cameraX, TileMap.cameraY, 11000);
                    break;

                case 4:
                    drawChoices(TileMap.cameraX, TileMap.cameraY, 11000);
                    break;
            }
        }

        DrawUtil.flush(screen);
    }


    /**
     * Key 5 becomes select (-5), 6 right (-4), 4 left (-3), 8 down (-2) and 2 up (-1). Any other
     * code, such as the soft keys -6 and -7, 0, 3 or #, passes through unchanged.
     */
    public final void keyPressed(int keyCode) {
        // 数字键映射为方向键/确认键
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                keyCode = -5;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                keyCode = -4;
                break;
            case -3:
            case Canvas.KEY_NUM4:
                keyCode = -3;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                keyCode = -2;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                keyCode = -1;
                break;
        }
        // In pause only the right soft key does anything. It restores savedScene directly instead
        // of calling changeScene, so subStep and prevScene keep their values from before the
        // pause.
        if (scene == 9) {
            if (keyCode == -7) {
                scene = savedScene;
                MusicPlayer.resumeTrack();
                actionPressed = false;
            }
            return;
        }
        // An open overlay takes every key and returns before scene dispatch, so keyDown and
        // actionPressed are not set while it is up. Only msgState 0 falls through.
        switch (msgState) {
            case 0:
                break;
            case 1:
                // Any key dismisses the messages, but only once they are fully slid in; presses
                // during the slide-in are ignored.
                if (msgStep == 3) {
                    msgStep = 4;
                }
                return;
            case 2:
                switch (keyCode) {
                    case -5:
                        advanceRequested = true;
                        break;
                }
                return;
            case 3:
                switch (keyCode) {
                    case -6:
                        // Credits close on the left soft key only after every line has scrolled
                        // past.
                        if (creditDone) {
                            msgState = 0;
                        }
                        break;
                    default:
                        break;
                }
                return;
            case 4:
                switch (keyCode) {
                    // Select and left soft key confirm and leave choiceIndex on the highlighted
                    // entry.
                    case -6:
                    case -5:
                        msgState = 0;
                        break;
                    case -2:
                        // Up and down clamp instead of wrapping: with three choices the index
                        // stays between 0 and 2.
                        choiceIndex = Math.min(choiceIndex + 1, choices.length - 1);
                        break;
                    case -1:
                        choiceIndex = Math.max(choiceIndex - 1, 0);
                        break;
                    case -7:
                        if (cancelable) {
                            msgState = 0;
                            choiceIndex = -1;
                        }
                        break;
                    default:
                        break;
                }
                return;
            default:
                return;
        }
        // Only the select and left soft codes count as the action button.
        if (keyCode == -5 || keyCode == -6) {
            actionPressed = true;
        }
        keyDown = true;
        switch (scene) {
            case -2:
                switch (keyCode) {
                    // The right soft key starts with volume 0 before playing track 0; select or
                    // the left soft key starts with track 2. Both then go to the loading scene and
                    // schedule teleport 1.
                    case -7:
                        MusicPlayer.setVolume(0);
                        MusicPlayer.volume = 0;
                        MusicPlayer.playTrack(0, -1);
                        changeScene((byte) -1);
                        game.scheduleTeleport((byte) 1);
                        break;
                    case -6:
                    case -5:
                        MusicPlayer.playTrack(2, -1);
                        changeScene((byte) -1);
                        game.scheduleTeleport((byte) 1);
                        break;
                }
                return;

            case 2: {
                switch (keyCode) {
                    case -6:
                    case -5:
                        // Menu entries by cursor position: 0 save slots (27), 1 load into the game
                        // with scriptPending set, 2 volume, 3 help, 4 about, 5 exit confirm.
                        switch (subStep) {
                            case 0:
                                changeScene((byte) 27);
                                break;
                            case 1:
                                game.scheduleTeleport((byte) 4);
                                changeScene((byte) 1);
                                GameMain.scriptPending = true;
                                break;
                            case 2:
                                changeScene((byte) 4);
                                break;
                            case 3:
                                changeScene((byte) 5);
                                break;
                            case 4:
                                changeScene((byte) 6);
                                break;
                            case 5:
                                changeScene((byte) 75);
                                break;
                        }
                        break;
                    case -4: {
                        // Right and left wrap over the six entries: from entry 0, left gives (0 +
                        // 6 - 1) % 6 = 5.
                        subStep = (subStep + 1) % cursorFrames.length;
                    }
                    break;
                    case -3: {
                        int numMenuItems = cursorFrames.length;
                        subStep = (subStep + numMenuItems - 1) % numMenuItems;
                    }
                    break;
                }
            }
            return;

            case 115: //------------------------------ 推广游戏翻页
                switch (keyCode) {
                    case -7:
                        // The right soft key leaves the slideshow through teleport 3; the left
                        // soft key opens the partner link for the slide now shown.
                        game.openTeleport((byte) 3, (byte) 2);
                        break;

                    case -6:
                        GMIDlet.instance.openPartnerUrl(subStep);
                        return;

                    case -3:
                        // Manual paging resets scrollPos, so the auto-advance timer starts over on
                        // the new slide. Both directions wrap at the ends of titles.
                        scrollPos = 0;
                        subStep = subStep == 0 ? titles.length - 1 : subStep - 1;
                        return;

                    case -4:
                        scrollPos = 0;
                        subStep = subStep == titles.length - 1 ? 0 : subStep + 1;
                        return;
                }
                return;
            // ----------------------------------- 推广游戏翻页 endfg

            case 12:
            case 27:
                // Scenes 12 and 27 share one handler; the flag is true only for 12.
                GameMenu2.handleSaveSlotKey(keyCode, scene == 12);
                return;

            case 4:
                GameMenu2.handleVolumeKey(keyCode);
                return;

            case 5:
                GameMenu2.handleScrollKey(keyCode);
                return;

            case 6:
                GameMenu2.handleAboutKey(keyCode);
                return;

            case 24:
                return;

            case 3:
                GameMenu2.handleMainMenuKey(keyCode);
                return;

            case 7:
                game.onKeyPressed(keyCode);
                return;

            case 76: //******************************** 是否返回主菜单
                switch (keyCode) {
                    case -7:
                        // Going back through changeScene resets subStep. Returning to the title
                        // puts its cursor back on entry 0, or on entry 1 when both save slots are
                        // empty.
                        changeScene(prevScene);
                        return;
                    case -6:
                        GameMain.instance.openTeleport((byte) 5, (byte) 2);
                        return;
                }
                return;
            // ************************************* 是否返回主菜单

            case 75: //--------------------------------------- 是否退出游戏
                switch (keyCode) {
                    case -7:
                        changeScene(prevScene);
                        return;

                    case -6:
                        changeScene((byte) 17);
                        return;
                }
                return;
            // -------------------------------------------- 是否退出游戏 endfg

            case 19: // 进入战斗状态 战斗按键处理逻辑
                // Battle input goes straight to the battle screen; it is the only scene case that
                // breaks instead of returning, and nothing follows the switch.
                GameMain.battleScreen.handleKey(keyCode);
                break;

            case 99:
                return;

            case 8: // 游戏结束
                // Any key on the game-over screen leaves through teleport 11.
                GameMain.instance.openTeleport((byte) 11, (byte) 2);
                return;

            case 30://---------------- 显示系统菜单第二项startfg
                GameMenu2.handleTaskKey(keyCode);
                return;
        // ----------------------------------- 显示系统菜单第二项endfg

            case 31: // 显示系统菜单第一项
                GameMenu2.handleStatusKey(keyCode);
                return;

            case 32:
                GameMenu2.handleInventoryPanelKey(keyCode);
                return;

            //--------------------------------------------- 显示商店道具列表 startfg
            case 33:
                GameMenu2.handleSkillPartyKey(keyCode);
                return;
            // -------------------------------------------------- 显示商店道具列表 endfg

            case 29: //-------------- 系统菜单
                GameMenu2.handleSystemMenuKey(keyCode);
                return;

            case 34:
                GameMenu2.handleUseTargetKey(keyCode);
                return;

            case 38:
                GameMenu2.handleEquipPickerKey(keyCode);
                return;
            case 52:
                GameMenu2.handleSellListKey(keyCode);
                return;
            case 55://--------------------------------------装备角色选择
                GameMenu2.handleDiscardKey(keyCode);
                return;
        // --------------------------------------------------- 显示学习菜单
            case 42:
                GameMenu2.handleLearnedSkillsKey(keyCode);
                return;
        // -------------------------------------------- 显示学习菜单
            case 43:
                GameMenu2.handleBountyKey(keyCode);
                return;

            case 44:
                GameMenu2.handleRewardKey(keyCode);
                return;

            case 41:
                GameMenu2.handleSkillKey(keyCode);
                return;

            case 36://------------------------- 显示系统菜单第七项
                GameMenu2.handleEquipPartyKey(keyCode);
                return;
            case 37:
                GameMenu2.handleEquipSlotKey(keyCode);
                return;
            case 61://------------------------ 显示道具使用弹框
                GameMenu2.handleItemActionKey(keyCode);
                return;
        // ------------------------------------ 显示道具使用弹框

            case 53://***************************使用游戏技能
                GameMenu2.handleShopKey(keyCode);
                return;
        // ******************************** 使用游戏技能

            case 58://--------------------------------------- 出售界面菜单跳转
                GameMenu2.handleSellKey(keyCode);
                return;
            // -------------------------------------- 出售界面菜单跳转

            case 54://*****************************购买界面菜单分支1
                GameMenu2.handleBuyKey(keyCode);
                return;

            case 59://******************************装备捡取到装备菜单
                GameMenu2.handleMallMenuKey(keyCode);
                return;

            case 60:
                GameMenu2.handleInventoryGridKey(keyCode);
                return;
        }
    }

    /**
     * Release is not filtered by pause or overlay: it always clears both flags and stops menu
     * scrolling. In scene 7 it also triggers the NPC action.
     */
    public final void keyReleased(int keyCode) {
        keyDown = false;
        actionPressed = false;

        switch (scene) {
            case 7:
                GameMain.triggerNpcAction();
                break;
        }
        GameMenu2.stopScroll();
    }

    /**
     * Changing to the scene that is already active still resets subStep and prevScene.
     */
    public static void changeScene(byte newScene) {
        subStep = 0;
        prevScene = scene;

        // When both savedTimes[..][1] are 0, the title menu opens on entry 1 instead of 0.
        if (newScene == 2 && SaveData.savedTimes[0][1] == 0 && SaveData.savedTimes[1][1] == 0) {
            subStep = 1;
        }
        // Entering scene 3 always starts the menu on the first party member.
        if(newScene == 3){
            GameMenu2.partyIndex=0;
        }
        if (newScene == 37) {
            // Entering scene 37 builds the picker list from the item slots that match the first
            // equipment type of the first party member, and restarts GameMenu2's animation.
            GameMenu2.setList(GameMain.itemSlots, GameMain.findSlotsMatching(FileLoader.roleEquipTypes[GameMain.partyIds[0]][0]), true);
            GameMenu2.refreshTooltip();
            GameMenu2.animStep = 0;
            GameMenu2.animating = true;
        }

        // scene is assigned only after the setup above. Clearing actionPressed keeps a press from
        // the old scene from acting in the new one.
        scene = newScene;
        actionPressed = false;
        GameMenu2.scrollOffset = 0;
    }

    /**
     * Phase -5 matches no case below, so it only clears the screen to black.
     */
    private void drawSplash(Graphics graphics, int phase) {
        clearScreen(graphics, 0);

        switch (phase) {
            case -4:
                // The author splash paints white over the black clear that was just made.
                clearScreen(graphics, 0xFFFFFF);
                if (image == null) {
                    // The image is loaded once per phase and kept in image. If loading gives null,
                    // nothing is drawn but the frame count still runs.
                    image = DrawUtil.loadImage("/sp.png");
                }
                if (image != null) {
                    graphics.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                // scheduleTeleport(0) runs on the first splash frame only. The splash lasts 20 frames.
                // Clearing image afterwards makes the next phase load its own picture.
                if (subStep == 0) {
                    game.scheduleTeleport((byte) 0);
                }
                if (++subStep >= 20) {
                    changeScene((byte) -3);
                    image = null;
                    return;
                }
                break;

            case -3:
                if (image == null) {
                    image = DrawUtil.loadImage("/cp.png");
                }
                if (image != null) {
                    graphics.drawImage(image, 120, 160, Graphics.VCENTER | Graphics.HCENTER);
                }
                // The logo stays past its 20 frames until GameMain.stageDone is set. subStep
                // keeps counting while it waits.
                if (++subStep >= 20 && GameMain.stageDone) {
                    changeScene((byte) -2);
                    image = null;
                }
                break;
        }
    }
    /**
     * Resets the camera to 0,0 first, so camera-relative drawing later in the frame lines up with
     * the title. The cursor strip is taken from row cursorFrames[subStep] * 14, so entry 3 reads
     * from y 42. The two arrows shift by 1 px every two ticks, in opposite directions.
     */
    private void drawTitle() {
        TileMap.resetCamera(0, 0);
        GameMain.fillScreen(0, 0);
        DrawUtil.drawImage(8, 0, TileMap.cameraX, TileMap.cameraY,
                (byte) 0, (byte) 0, 0);
        DrawUtil.drawRegion(8, 1, TileMap.cameraX + 240 - 50, TileMap.cameraY + 320 - 12,
                0, cursorFrames[subStep] * 14, 100, 14, (byte) 8, (byte) 0, 10);
        DrawUtil.drawImage(8, 3, TileMap.cameraX + 75 + ((tick/2) % 2), TileMap.cameraY + 320 - 15,
                 (byte) 2, (byte) 0, 10);
        DrawUtil.drawImage(8, 3, TileMap.cameraX + 190 - ((tick/2) % 2 ), TileMap.cameraY + 320 - 15,
                (byte) 2, (byte) 1, 10);
        GameMain.drawEffect(22, TileMap.cameraX + 52, TileMap.cameraY + 320 - 12, 30 * 120, 2);
    }

    /**
     * Images 0 to 2 of set 7 are the arrows, bar and frame, so slide artwork starts at index
     * subStep + 3. Each body is split into 10-character lines drawn 20 px apart.
     */
    private void drawSlideshow(Graphics graphics, int originX, int originY) {
        clearScreen(graphics, 0);
        DrawUtil.drawImage(7, subStep + 3, originX + 32, originY + 30, (byte) 0, (byte) 0, 1);
        DrawUtil.drawText(titles[subStep], originX + 120, originY + 90, (byte) 3, 0xFFFFFF, 1);
        String[] lines = splitText(bodies[subStep], 10);
        for (int i = 0; i < lines.length; i++) {
            DrawUtil.drawText(lines[i], originX + 120, originY + 110 + i * 20, (byte) 3, 0xFFFFFF, 1);
        }
        DrawUtil.drawImage(7, 2, originX + 40, originY + 30 + 165 + 10, (byte) 0, (byte) 0, 1);
        DrawUtil.drawImage(7, 1, originX + 67, originY + 255, (byte) 0, (byte) 0, 1);
        // The bar is scrollPos * 2 px wide and reaches 100 px just before the slide changes.
        DrawUtil.drawRect(originX + 70, originY + 258, scrollPos << 1, 3, true, (byte) 0, 0xFF0000, 1);
        DrawUtil.drawImage(7, 0, originX + 3 + ((tick % 4) < 2 ? 0 : -1), originY + 220, (byte) 0, (byte) 0, 1);
        DrawUtil.drawImage(7, 0, originX + 240 - 18 + ((tick % 4) < 2 ? 0 : 1), originY + 220, (byte) 0, (byte) 1, 1);
        // scrollPos passes 50 on the 51st frame of a slide, which resets it and advances with
        // wraparound to slide 0.
        if (++scrollPos > 50) {
            scrollPos = 0;
            subStep = subStep == titles.length - 1 ? 0 : subStep + 1;
        }
        String backText="返回菜单";
        String freeText="免费下载";
        if ("免费下载" != null) {
            DrawUtil.drawText(freeText, TileMap.cameraX + 2,TileMap.cameraY + 320 - 2, (byte) 2, 0xFFF8A9, 1);
        }
        if (backText != null) {
            DrawUtil.drawText(backText, TileMap.cameraX + 240 - 2,TileMap.cameraY + 320 - 2, (byte) 8, 0xFFF8A9, 1);
        }
    }

    private void drawLoading(int originX, int originY) {
        StringBuffer buf = new StringBuffer("载入中");
        int dots = (loadTicks % 8) / 2;
        for (int i = 1; i <= dots; i++) {
            buf.append(".");
        }
        DrawUtil.drawText(buf.toString(), originX + 80, originY + 160, (byte) 2, 0xFFFFFF, 12000);
        loadTicks++;
    }

    /**
     * Draws three fixed lines on black at the reset camera. From the 30th frame on,
     * openTeleport(5, 2) is called to leave the scene.
     */
    private void drawThanks() {
        TileMap.resetCamera(0, 0);
        GameMain.fillScreen(0, 0);
        String[] lines = {"辛苦了", "敬请期待下一部", "感谢使用！"};
        for (int i = 0; i < lines.length; i++) {
            DrawUtil.drawText(lines[i], 120, 130 + i * 20, (byte) 4, 0xFFFFFF, 20);
        }
        if (++subStep >= 30) {
            GameMain.instance.openTeleport((byte) 5, (byte) 2);
        }
    }


    /**
     * With cellSize 15 there are 17 columns, and drawing runs while wipeIndex is at most 17 + 5 =
     * 22. That gives 23 frames that return false; the 24th call resets the index and returns true.
     * A column is drawn full 15 px wide until wipeIndex reaches its index, then it shifts right by
     * 3 px and narrows by 3 px each frame from 12 px: with wipeIndex 5 and column 3 it is 6 px
     * wide, shifted 6 px.
     */
    private static boolean wipe() {
        byte cols = (byte) (240 / cellSize + 1);
        if (wipeIndex <= cols + cellSize / 3) {
            for (int i = 0; i < cols; i++) {
                if (wipeIndex >= i) {
                    DrawUtil.drawRect(TileMap.cameraX + (wipeIndex - i) * 3 + i * cellSize, TileMap.cameraY, Math.max(0, 12 - ((wipeIndex - i) * 3)), 320, true, (byte) 0, 0, 20000);
                } else {
                    DrawUtil.drawRect(TileMap.cameraX + i * cellSize, TileMap.cameraY, cellSize, 320, true, (byte) 0, 0, 20000);
                }
            }
            wipeIndex++;
            return false;
        }
        wipeIndex = 0;
        return true;
    }


    /**
     * For subStep 0 to 8 this draws black squares centred in 30 px cells (11 rows by 9 columns),
     * each 4 * subStep px wide; subStep 5 gives 20 px squares, and at 8 the 32 px squares cover
     * every cell. From 9 on the screen is fully black and the next scene is chosen.
     */
    private void drawIntroFade() {
        GameMain.scriptRunning = true;
        if (subStep <= 8) {
            int step = cellSize << 1;
            for (int row = 0; row < (320 / step) + 1; row++) {
                for (int col = 0; col < (240 / step) + 1; col++) {
                    DrawUtil.drawRect(TileMap.cameraX + col * step + step / 2 - (subStep << 1), TileMap.cameraY + row * step + step / 2 - (subStep << 1),
                            subStep << 2,
                            subStep << 2,
                            true, (byte) 0, 0, 20000);
                }
            }
        } else {
            DrawUtil.drawRect(TileMap.cameraX, TileMap.cameraY,
                    240,
                    320,
                    true, (byte) 0, 0, 20000);
            // gameOver takes priority and goes to the thanks screen. Outside battle, the fade
            // leads to loading with teleport 6.
            if (GameMain.gameOver) {
                changeScene((byte) 16);
            } else if (GameMain.inBattle) {
                // In a finished battle, a set canLose or a nonzero outcome returns to the
                // map (scene 23). An outcome of 0 goes to the game-over scene 8.
                if (BattleScreen.canLose) {
                    GameMain.restoreRoles(GameMain.partyIds);
                    changeScene((byte) 23);
                    game.scheduleTeleport((byte) 8);
                } else {
                    if (BattleScreen.result == 0) {
                        changeScene((byte) 8);
                    } else {
                        changeScene((byte) 23);
                        game.scheduleTeleport((byte) 8);
                    }
                }
            } else {
                changeScene((byte) 1);
                game.scheduleTeleport((byte) 6);
            }
        }
        // This increment also runs after a changeScene above, so the new scene begins with subStep
        // 1 instead of 0.
        subStep++;
    }


    /**
     * Uses raw Graphics at screen coordinates, ignoring the camera and DrawUtil.
     */
    private static void clearScreen(Graphics graphics, int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, 240, 320);
    }

    /**
     * The line count is rounded up: 23 characters at 10 per line give 3 lines of 10, 10 and 3. An
     * empty string gives an empty array, and charsPerLine must be positive.
     */
    public static String[] splitText(String text, int charsPerLine) {
        byte lineCount = (byte) ((text.length() + charsPerLine - 1) / charsPerLine);
        String[] lines = new String[lineCount];
        for (int i = 0; i < lineCount; i++) {
            lines[i] = text.substring(
                    i * charsPerLine,
                    Math.min(i * charsPerLine + charsPerLine, text.length())
            );
        }
        return lines;
    }


    /**
     * Replaces whatever overlay was open by setting msgState to 1 at the end.
     */
    public static void loadMessages(String[] texts) {
        msgStep = 0;
        // Each message gets two rows, which parseRichText fills. Resetting msgStep restarts the
        // slide-in from offset 120.
        msgLines = new char[texts.length][2][];
        for (int i = 0; i < texts.length; i++) {
            GameMenu2.parseRichText(texts[i], msgLines[i]);
        }
        msgState = 1;
    }


    /**
     * Box height comes from the row count. Several messages take one row each; a single message is
     * wrapped at 9 characters, so 20 characters give 3 rows. Each row adds 22 px: two messages
     * make length 2 + 2 * 22 = 46.
     */
    private void drawMessages(int originX, int originY, int zone) {
        if (msgLines == null) {
            return;
        }
        int lineCount = msgLines.length;
        if (lineCount == 1) {
            // 单条消息按每行9字折算行数
            lineCount = (msgLines[0][0].length + 9 - 1) / 9;
        }
        int length = 2 + lineCount * 22;
        int centerY = originY + 160;
        // The box and the text share the slideOffsets entry, so they slide together. The box is
        // centred vertically on screen row 160.
        int boxX = originX + slideOffsets[msgStep] + 22;
        int boxY = centerY - length / 2 + 10;
        int z = 12000;
        int h = length;
        int y = boxY;
        int x = boxX;

        // -------------------- 绘制起始文本区域 --------------------
        DrawUtil.drawRegion(11, 80, x, y, 0x000000, 0x000000, 98, 17,
                (byte) 2, (byte) 0, z);
        DrawUtil.drawRegion(11,80, x + 98, y, 0x000000, 0x000000,  98, 17,
                (byte) 2, (byte) 1, z);
        // The box is a top strip, (quotient - 1) middle strips, a partial strip for the remainder,
        // then a bottom strip. For h = 46 this gives quotient 2 and remainder 12: a middle strip
        // at y+17, a 12 px strip at y+29 and the bottom strip at y+46. Anchor 2 is left-bottom,
        // so each y is the strip's bottom edge and the strips meet without a gap.
        int heightQuotient = h / 17;
        int heightRemainder = h % 17;

        // 绘制中间重复区域
        for (int i = 0; i < heightQuotient - 1; i++) {
            DrawUtil.drawRegion(11,80, x, y + (i + 1) * 17, 0x00, 0x12, 98, 17,
                    (byte) 2, (byte) 0, z);
            DrawUtil.drawRegion(11,80, x + 98, y + (i + 1) * 17, 0x00, 0x12, 98, 17,
                    (byte) 2, (byte) 1, z);
        }

        // 绘制剩余高度
        if (heightRemainder != 0) {
            DrawUtil.drawRegion(11,80, x, y + (heightQuotient - 1) * 17 + heightRemainder, 0x00, 0x12,  98, heightRemainder,
                    (byte) 2, (byte) 0, z);
            DrawUtil.drawRegion(11,80, x + 98, y + (heightQuotient - 1) * 17 + heightRemainder,0x00, 0x12,  98, heightRemainder,
                    (byte) 2, (byte) 1, z);
        }
        // 绘制结束文本区域
        DrawUtil.drawRegion(11,80, x, y + heightQuotient * 17 + heightRemainder,0x00, 0x25,  98, 17,
                (byte) 2, (byte) 0, z);
        DrawUtil.drawRegion(11,80, x + 98, y + heightQuotient * 17 + heightRemainder, 0x00, 0x25, 98, 17,
                (byte) 2, (byte) 1, z);

        // 绘制文字
        int textX = originX + 120 + slideOffsets[msgStep];
        // Each message is drawn one font height lower than the last, and wraps at 9 characters
        // when it is the only one or 99 when there are several.
        int textY = centerY - length / 2 + 14 - fontHeight / 2;
        for (int i = 0; i < msgLines.length; i++) {
           DrawUtil.drawColoredText(msgLines[i], textX, textY + fontHeight * i, charWidth, fontHeight, (msgLines.length==1)?9:99, (byte) 3, 12000);
        }
        // Slide-in frames are steps 0, 1 and 2. After a key press, steps 4 to 7 are each drawn for
        // one frame, and after step 7 the count reaches the array length and the overlay closes.
        if (msgStep != 3) {
            msgStep++;
        }
        if (msgStep == slideOffsets.length) {
            msgState = 0;
        }
    }


    /**
     * The text "null" only clears the lines and leaves msgState unchanged. Otherwise the text is
     * split into 11-character lines. creditEnd is half their total height because the text moves 2
     * px per frame: 4 lines are 92 px, so creditEnd is 46 frames.
     */
    public static void showCredits(String text) {
        if (text.equals("null")) {
            creditLines = null;
            return;
        }
        creditScroll = 0;
        creditLines = splitText(text, 11);
        creditDone = false;
        creditEnd = (creditLines.length * 23) / 2;
        msgState = 3;
    }


    /**
     * Lines start near the bottom and scroll up through a clip band from y 50 to y 270, which is
     * reset to the full screen afterwards. A single line is centred by its own length; several
     * lines share a left edge sized for 11 characters.
     */
    private static void drawCredits(int originX, int originY, int zone) {
        if (creditLines != null) {
            int lineCount = creditLines.length;
            DrawUtil.setClip(originX, originY + 50,
                    240,
                    220,
                    11000);
            int textX;
            if (lineCount == 1) {
                textX = originX + 120 - charWidth * creditLines[0].length() / 2;
            } else {
                textX = originX + 120 - charWidth * 11 / 2;
            }
            for (int i = 0; i < creditLines.length; i++) {
                DrawUtil.drawText(creditLines[i], textX, originY + 320 - 50 + 20 + i * 23 - (creditScroll << 1), (byte) 1,
                        0xFFFFFF, 11000);
            }

            DrawUtil.setClip(originX, originY,
                    240,
                    320,
                    11000);
            // Once every line has passed, creditDone stays true. The scroll then wraps back to 0
            // at creditEnd + 115, so the credits loop until the left soft key closes them.
            if (++creditScroll >= creditEnd) {
                creditDone = true;
            }
            if (creditScroll > creditEnd + 110 + 5) {
                creditScroll = 0;
            }
        }
        if (creditDone) {
            DrawUtil.drawText("跳过", originX + 12, originY + 320 - 10 + fontHeight / 2, (byte) 2,
                    0xFFFFFF, 11000);
        }
    }


    /**
     * The name "null" means no name label is drawn. Resetting both page indices restarts the
     * reveal at the first character.
     */
    public static void showPortraitText(int portrait, int unused,
                                        String name, String text) {
        portraitId = portrait;
        pageStart = 0;
        pageEnd = 0;
        portraitName = name;
        if (!name.equals("null")) {
        }
        GameMenu2.parseRichText(text, textPages);
        msgState = 2;
    }


    private void drawPortraitDialog(int originX, int originY, int zone) {
        // Total character count, taken from the first row that parseRichText filled.
        int length = textPages[0].length;

        // 每页更新翻页状态
        if (advanceRequested) {
            advanceRequested = false;
            if (pageEnd >= length) {
                msgState = 0;
                return;
            }
            if (pageEnd < pageStart + charsPerRow * pageRows) {
                pageEnd = Math.min(pageStart + charsPerRow * pageRows, length);
            } else {
                pageStart = pageEnd;
            }
        }

        // 绘制边框
        drawPortraitFrame(originX, originY + 320, 5000, true);

        // The portrait is right-aligned to the screen edge, 52 px above the bottom.
        if (portraitId >= 0) {
            Image portrait = DrawUtil.getImage(5, portraitId);
            if (portrait != null) {
                DrawUtil.drawImage(5, portraitId, originX + 240 -
                                portrait.getWidth(), originY + 320 - 52, (byte) 2, (byte) 0,
                                zone);
            }
        }
        int x = originX + 6;
        int y = originY + 320;
        int textX = x + 35;
        int textY = y - 77;
        // The name is drawn one zone above the rest of the dialog so it sits on top of the frame.
        if (!portraitName.equals("null")) {
            DrawUtil.drawOutlinedText(portraitName, textX, textY, (byte) 4, 0xAF4A00, 0xFFFFB9,
                    zone + 1);
        }
        // 绘制多行文字
        DrawUtil.drawTextPage(textPages, x, y - 43, charWidth, 20,
                pageStart, pageEnd, charsPerRow, (byte) 0, zone);
        // This reveals one more character per frame, up to charsPerRow * pageRows = 24 characters
        // past pageStart or the end of the text.
        if (pageEnd < Math.min(pageStart + charsPerRow * pageRows, length)) {
            pageEnd++;
        }
    }

    /**
     * Draws image 34 at originX and originX + 120 with transforms 0 and 1, the same left and right
     * pairing drawMessages uses for its strips. showLabel adds the name plate 52 px higher; choice
     * lists pass false.
     */
    private static void drawPortraitFrame(int originX, int originY, int zone, boolean showLabel) {
        DrawUtil.drawImage(11, 34, originX, originY,
                (byte) 2, (byte) 0, zone);
        DrawUtil.drawImage(11, 34, originX + 120, originY,
                (byte) 2, (byte) 1, zone);
        DrawUtil.drawImage(11, 51, originX + 240, originY - 44,
                (byte) 8, (byte) 3,  zone);
        if (showLabel) {
            DrawUtil.drawImage(11, 35, originX,
                    originY - 52,
                    (byte) 2, (byte) 0, zone);
        }
    }


    /**
     * The items array is kept as given, not copied, and the cursor always starts on the first
     * entry.
     */
    static void showChoices(String title, String[] items,
                                   boolean allowCancel) {
        choiceTitle = title;
        choices = items;
        choiceIndex = 0;
        cancelable = allowCancel;
        msgState = 4;
    }


    /**
     * The box is 7 characters wide plus 4 px padding and is centred on screen. With three choices
     * and a 16 px font, boxHeight is 52 and boxY is originY + 134. The highlight bar sits behind
     * row choiceIndex.
     */
    private static void drawChoices(int originX, int originY, int zone) {
        int boxWidth = 7 * charWidth + 4;
        int boxHeight = choices.length * fontHeight + 4;
        int boxX = originX + (240 - boxWidth) / 2;
        int boxY = originY + (320 - boxHeight) / 2;

        DrawUtil.drawFrame(11, 79, boxX, boxY,
                boxWidth,
                boxHeight,
                true, 11000);
        DrawUtil.drawRect(boxX + 2, boxY + 2 + choiceIndex * fontHeight,
                boxWidth - 4,
                fontHeight,
                true, (byte) 0, 0xB18548, 11000);

        for (int i = 0; i < choices.length; i++) {
            DrawUtil.drawText(choices[i], boxX + boxWidth / 2,
                    boxY + 2 + fontHeight / 2 + i * fontHeight,
                    (byte) 4, (i == choiceIndex) ? 0xFFFFB9 : 0xAF4A00, 11000);
        }
        // A title other than "null" is shown in the portrait frame at the bottom, wrapped at
        // charsPerRow characters per line.
        if (!choiceTitle.equals("null")) {
            drawPortraitFrame(originX, originY + 320, 11000, false);
            GameMenu2.drawWrappedLines(choiceTitle, originX + 10,
                    originY + 320 - 43, 20, 0x832F15, 11000, charsPerRow, (byte) 0);
        }
    }


    /**
     * State 5 draws no overlay but still makes keyPressed return before scene dispatch. Teleport
     * 12 is scheduled on the GameMain instance.
     */
    static void finishMessage(int unused) {
        msgState = 5;
        GameMain.instance.scheduleTeleport((byte) 12);
    }


    /**
     * Each event changes game state, queues messages and switches scene. PayPoints.refreshCredits
     * runs after every id, including ids that match no case.
     */
    static void applyEvent(int eventId) {
        switch (eventId) {
            case 0:
                loadMessages(new String[]{"两倍经验状态开启"});
                changeScene((byte) 59);
                break;

            case 2:
                // Dead units that are not facing left come back with 1 hp; living units get full
                // hp and mp and state 0. The battle then resumes in state 1.
                for (int i = 0; i < BattleScreen.units.length; i++) {
                    Unit unit = BattleScreen.units[i];
                    if (!unit.isAlive()) {
                        if (!unit.isFacingLeft()) {
                            unit.hp = 1;
                        }
                    } else {
                        unit.hp = unit.maxHp;
                        unit.mp = unit.maxMp;
                        unit.setState((byte) 0);
                    }
                }
                GameMain.potential += 5;
                loadMessages(new String[]{"全体复活了！", "获得5点潜能"});
                changeScene((byte) 19);
                BattleScreen.setState((byte) 1);
                break;

            case 4:
                loadMessages(new String[]{"您获得一个新功能", "[召唤不死鸟]","0号键开启/取消"});
                changeScene((byte) 59);
                break;

            case 5: {
                for (int i = 0; i < GameMain.partyIds.length; i++) {
                    Unit unit = GameMain.roles[GameMain.partyIds[i]];
                    // The level is capped at 40, so a unit at level 39 ends at 40. refreshStats
                    // must run before hp and mp are refilled so that maxHp and maxMp reflect the
                    // new level.
                    unit.level = (byte) Math.min(40, unit.level + 2);
                    unit.refreshStats();
                    unit.hp = unit.maxHp;
                    unit.mp = unit.maxMp;
                }
                loadMessages(new String[]{"全员提升2级", "请尽快保存游戏"});
                changeScene((byte) 59);
                break;
            }


            case 6:
                GameMain.money += 40000;
                loadMessages(new String[]{"获得金钱40000两", "请尽快保存游戏"});
                changeScene((byte) 59);

                break;

            case 8:
                changeScene((byte) 19);
                GameMain.money += 8000;
                loadMessages(new String[]{"获得金钱8000两"});
                GameMain.loadSkillInto(BattleScreen.units[BattleScreen.activeIndex], new short[]{41}, true);
                BattleScreen.setState((byte) 3);

                // This runs after changeScene(19), so subStep now holds the slot returned by
                // findTargetSlot, not a frame count.
                subStep=GameMain.battleScreen.findTargetSlot(BattleScreen.units[BattleScreen.activeIndex].data);
                BattleScreen.targetIndex = BattleScreen.gridIndexFor(subStep);
                if (!BattleScreen.meetsCondition(BattleScreen.units[BattleScreen.activeIndex].data, BattleScreen.targetIndex)) {
                    loadMessages(new String[]{"目标不符合"});
                    break;
                }
                // The item is consumed only when the previous battle state was 5; the role cost is
                // paid in either case.
                if (BattleScreen.lastState == 5) {
                    GameMain.reduceSlot(GameMenu2.itemIds[GameMenu2.selectedIndex], 1);
                }
                GameMain.consumeRoleCost(BattleScreen.units[BattleScreen.activeIndex]);
                BattleScreen.assignTargets(BattleScreen.units[BattleScreen.activeIndex]);
                BattleScreen.setState((byte) 1);
                GameMain.battleScreen.commandDelay = 5;
                BattleScreen.units[BattleScreen.activeIndex].active = true;
                BattleScreen.units[BattleScreen.activeIndex].step = 0;
                // With 5 units and 2 party members, placeLimit becomes 4.
                GameMain.battleScreen.placeLimit = BattleScreen.units.length - GameMain.partyIds.length + 1;
                break;

            case 10:
                changeScene((byte) 7);
                break;

            case 40:
                GameMain.potential += 30;
                loadMessages(new String[]{"获得30点潜能", "请尽快保存游戏"});
                changeScene((byte) 59);
                break;
        }
        PayPoints.refreshCredits();
    }


    /**
     * Result 6 goes to the fade scene 14 only when the previous scene was the blank scene 24;
     * otherwise it, and any unknown result, goes to scene 59.
     */
    static void handleEventResult(int result) {
        switch (result) {
            case 2:
                changeScene((byte) 14);
                return;
            case 6:
                if (prevScene == 24) {
                    changeScene((byte) 14);
                    return;
                } else {
                    changeScene((byte) 59);
                    return;
                }
            case 8:
                BattleScreen.setState((byte) 2);
                changeScene((byte) 19);
                return;
            case 10:
                changeScene((byte) 7);
                return;
            default:
                changeScene((byte) 59);
                return;
        }
    }

    public final void showNotify() {
        // When the canvas is shown again, any positive scene except 9 and 99 is saved and replaced
        // with the pause scene. Scene 0 and the negative splash, cover and loading scenes keep
        // running.
        if (scene > 0 && scene != 9 && scene != 99) {
            savedScene = scene;
            scene = 9;
        }
        // Scene 99 is never paused, so its music resumes directly.
        if (scene == 99) {
            MusicPlayer.resumeTrack();
        }
        repaint();
    }

    public final void hideNotify() {
        // Music pauses whenever the canvas is hidden, whatever the scene.
        MusicPlayer.pauseTrack();
        repaint();
    }

    // 点击触屏
    public final void pointerPressed(int x, int y) {
        // Each touch zone is {x, y, w, h} with inclusive edges, tested against the fixed 240x320
        // layout. Every zone that contains the point fires its key, in array order. Keys 3, 0 and
        // # pass through keyPressed's remapping unchanged.
        for (int i=0;i<touchZones.length;i++) {
            int zx=touchZones[i][0];
            int zy = touchZones[i][1];
            int zw = touchZones[i][2];
            int zh = touchZones[i][3];
            if (x>=zx && x<=zx+zw &&
                    y>=zy && y<=zy+zh) {
                switch(i) {
                    case 0: keyPressed(Canvas.KEY_NUM3); break;
                    case 1: keyPressed(Canvas.KEY_NUM0); break;
                    case 2: keyPressed(-6); break;  // 左软键
                    case 3: keyPressed(-7); break;  // 右软键
                    case 4: keyPressed(Canvas.KEY_POUND); break;
                }
            }
        }
    }

    /**
     * Forwards the step name and its done flag to Logger.write.
     */
    static void log(String step, boolean done) {
        Logger.write(step,done);
    }


}
