/*
 * Draws the in-game menus and handles their keys: a seven-tab main menu (party stats, inventory
 * grid, equipment, skill trees, tasks, story and reward pages, system menu), plus the mall, shop
 * buy and sell dialogs, save slots, volume, help and about text, and the battle skill and item
 * lists. Each screen is a draw method called every frame and a key handler; MessageBox.scene
 * selects the screen and MessageBox.changeScene switches it. All state is static and shared.
 * setList installs items and itemIds, which lists and grids read through selectedIndex,
 * listOffset, cursorRow, cursorCol and firstRow. Refresh methods rebuild tooltipChars or sideChars
 * as the two-row character and colour arrays that parseRichText produces and drawRichText draws.
 * Saving, the story countdown and the skill tutorial advance one step per frame from draw or
 * update calls, so their progress depends on being called every frame.
 */
import java.util.Vector;

public final class GameMenu2 {
    /**
     * Height of the clip rectangle that drawEquipPicker sets before drawing the 3x3 picker, so
     * picker content below that height within the panel is cut off.
     */
    private static int pickerClipHeight;
    /**
     * Horizontal offset of the 176-px-wide menu panel from the camera origin. Nearly every screen
     * positions itself from TileMap.cameraX + offsetX, so changing it moves those screens
     * together.
     */
    private static int offsetX;
    /**
     * Vertical offset of the panel from the camera origin, used together with offsetX by almost
     * every draw method here.
     */
    private static int offsetY;
    /**
     * Frame index of each main-menu tab, drawn left to right. Its length (7) is also the wrap
     * bound for tab navigation in handleMainMenuKey. A new tab therefore needs matching cases in
     * drawMainMenu and in handleMainMenuKey.
     */
    private static byte[] tabIds;
    /**
     * Index into tabIds of the highlighted main-menu tab; drawMainMenu switches its content on it.
     * Other flows also write it: openSellList sets 1, the tutorial sets 3, and the story countdown
     * resets it to 0.
     */
    static int selectedTab;
    /**
     * Vertical offset of the tab strip below the panel top.
     */
    private static byte tabOffsetY;
    /**
     * Mall rows in display order. Entry i is the frame row (11 px high) of the label drawn at row
     * i, so row 0 shows label 2. handleMallMenuKey acts on the row position, not on the label
     * value.
     */
    private static int[] rowOrder;
    /**
     * Selected mall row, wrapped modulo rowOrder.length in handleMallMenuKey.
     */
    private static int rowIndexCursor;
    /**
     * Position in GameMain.partyIds of the member shown by the status, equipment and skill pages.
     * It is an index into partyIds, not a role id, and is wrapped modulo partyIds.length.
     */
    static int partyIndex;
    /**
     * Kinds passed to GameMain.findSlotsByKind for each inventory panel. Each entry equals its
     * index, which is why the discard and sell paths can pass selectedPanel itself as the kind.
     */
    private static byte[] panelKinds;
    /**
     * Focused inventory panel: 0 lists kind-0 slots (item definitions), 1 lists kind-1 slots
     * (equipment definitions), and -1 means the inventory is not focused. The grid tooltip and the
     * item action menu check it.
     */
    private static int selectedPanel;
    /**
     * Grid cursor row as an absolute list row, not a screen row. The cell index is cursorRow * 5 +
     * cursorCol in the five-column bag grid and (cursorRow << 2) + cursorCol in the four-column
     * battle grids.
     */
    static byte cursorRow;
    /**
     * Grid cursor column: 0-4 in the bag grid, 0-3 in the battle grids.
     */
    static byte cursorCol;
    /**
     * First list row visible in the current grid; cursorRow - firstRow is the on-screen row where
     * the cursor frame is drawn.
     */
    static byte firstRow;
    /**
     * Characters per wrapped line, used by wrapDescription, by the story text split and by every
     * drawRichText call that wraps.
     */
    static byte lineWidth;
    /**
     * Party position targeted when using an item from the target list. handleSkillPartyKey also
     * resets it to 0.
     */
    private static int selectedSlot;
    /**
     * Equipment slot 0-4 of the shown member. The five slots sit around the figure at the
     * positions in slotOffsets, and handleEquipSlotKey moves between them by screen position.
     */
    static int equipSlot;
    /**
     * Frames since the equip picker opened. It is reset when the picker opens or closes and
     * incremented by each drawEquipPicker call.
     */
    static int animStep;
    /**
     * Set true when the equip picker list is prepared and false when handleEquipPickerKey closes
     * the picker.
     */
    static boolean animating;
    /**
     * Point cost of each active-skill tier, paid in order by updateSkillProgress. Its length (8)
     * is the top active level, and handleSkillKey stops adding points at that level.
     */
    private static byte[] activeExpTable;
    /**
     * Point cost of each passive tier. Once all nine tiers are paid, the last entry (10) also
     * prices each repeat of the final tier, and every repeat raises bonusPoints.
     */
    private static byte[] passiveExpTable;
    /**
     * Passive skill names, one row per unit type and nine per row. The ninth entry, index
     * passiveExpTable.length - 1, names the repeatable final tier.
     */
    private static String[][] skillNames;
    /**
     * Passive skill descriptions parallel to skillNames. For the repeatable final tier, drawSkills
     * appends the current bonus percent to the text.
     */
    private static String[][] skillDescs;
    /**
     * Points still missing for the next tier of the tree last passed to updateSkillProgress. It
     * stays 0 once every active tier is paid.
     */
    private static byte pointsCost;
    /**
     * Repeats bought on the final passive tier, as computed by updateSkillProgress. handleSkillKey
     * refuses more points once it reaches 10, and it is 0 while regular passive tiers remain.
     */
    static short bonusPoints;
    /**
     * Selected task tab, 0 or 1. -1 is set whenever the task page is drawn outside scene 30 and
     * when the page is left; it hides the task detail.
     */
    static int taskTab;
    /**
     * Only its length is read, as the upper bound for taskTab.
     */
    private static byte[] taskTabs;
    /**
     * Frame row of each system-menu label. handleSystemMenuKey acts on the position in this array,
     * not on the value.
     */
    private static byte[] menuLabels;
    /**
     * Selected system-menu entry, wrapped modulo menuLabels.length.
     */
    private static int selectedMenu;
    /**
     * When it is 1 and fadeTimer is at most 50, drawBounties overlays image 50 on the story page.
     * It is reset to 0 when the countdown ends.
     */
    static int fadeState;
    /**
     * Current page in the parallel story arrays, wrapped by storyIcons.length.
     */
    static byte storyIndex;
    /**
     * When set, leaving the story page returns to scene 7 instead of scene 3; the countdown end
     * also clears it.
     */
    static boolean storyShown;
    private static byte[] storyIcons;
    private static byte[] storyIds;
    private static byte[] storyNumbers;
    private static String[] storyTexts;
    private static short[][] rewardItems;
    private static byte[] bonusAmounts;
    /**
     * Frames left in the story page's countdown. drawBounties decrements it each frame, and at 0
     * it restores the state and switches to scene 7.
     */
    static int fadeTimer;
    /**
     * Gate for handleBountyKey, which ignores every key while it is false.
     */
    static boolean keysEnabled;
    /**
     * Selected save slot, wrapped modulo SaveData.saveSlotCount.
     */
    private static int archiveSlot;
    /**
     * Step of the running save, passed to SaveData.processRecordOp; it counts 0 to 5 and then
     * resets.
     */
    private static int saveTicks;
    /**
     * Set by handleSaveSlotKey in save mode. While it is set, each drawSaveSlots frame runs one
     * save step.
     */
    private static boolean saving;
    /**
     * Percent that priceOf applies to a definition's price: openShop sets 100 and the sell paths
     * set 50.
     */
    private static int priceFactor;
    /**
     * True when the open shop sells equipment (kind 1). It selects equipment icons and the
     * isSpecialEquip test that decides row placement.
     */
    static boolean weaponMode;
    /**
     * Quantity in the buy or sell dialog, kept between 1 and amountMax by the key handlers.
     */
    private static int amount;
    /**
     * Upper bound for amount: the definition's maxStack when buying, the slot's current count when
     * selling.
     */
    private static int amountMax;
    /**
     * Price of one unit as returned by priceOf when the dialog opened.
     */
    private static int unitPrice;
    /**
     * unitPrice * amount, recomputed after every quantity change and charged or paid on confirm.
     */
    private static int totalPrice;
    /**
     * Currency for handleBuyKey: true charges money, false charges potential. drawAmountDialog
     * also uses it to pick the currency mark.
     */
    private static boolean buying;
    /**
     * Pixel scroll of the help or about text, clamped each frame to 0..textHeight - 152 by
     * drawScrollText.
     */
    static int scrollOffset;
    /**
     * Scroll direction -1, 0 or 1. handleScrollKey sets it, stopScroll clears it, and
     * drawScrollText adds 5 px times this value to scrollOffset each frame.
     */
    private static byte scrollDir;
    private static byte[] pageMarks;
    static int rowHeight;
    /**
     * Reset to true at the start of every drawItemList call. The first special good drawn in that
     * call records its list position in specialStartIndex, so special goods fill the special row
     * from column 0.
     */
    private static boolean firstSpecialPending;
    /**
     * List position of the first special good found in the current drawItemList pass.
     */
    private static int specialStartIndex;
    /**
     * Rows of the current list: slot arrays or task records, cast to short[] where read. It is
     * null for skill lists, whose itemIds index skillDefs instead.
     */
    static Vector items;
    /**
     * Maps each list position to an index into items, or into GameMain.skillDefs for skill lists.
     * It starts null, so setList must run before any screen that reads it is drawn.
     */
    static short[] itemIds;
    /**
     * First list position shown in scrolling lists; the key handlers move it so that selectedIndex
     * stays inside the visible window.
     */
    private static int listOffset;
    /**
     * Selected list position. Screens use it as a list row, a picker cell, a reward cell or a shop
     * entry, and refreshTooltip reads it.
     */
    static int selectedIndex;
    /**
     * Shop cursor row: rows 0 and 1 are normal goods and row 2 is special goods.
     */
    private static int gridRow;
    private static int gridCol;
    /**
     * Passive skill indices for the learned-skills page, listed after the active ones;
     * GameMain.buildSkillRange fills it.
     */
    private static short[] skillIds;
    /**
     * Current tooltip as two rows from parseRichText: row 0 the characters, row 1 their colour
     * codes. The blank placeholder is one space in colour D.
     */
    private static char[][] tooltipChars;
    /**
     * Task text in the same two-row form. A null row 0 makes drawSideText draw nothing.
     */
    private static char[][] sideChars;
    private static int amountDialogWidth;
    /**
     * Frames to wait before shared marquee scrolling starts; it is set to 20 on each key press.
     */
    private static byte marqueeDelay;
    /**
     * Pixel scroll shared by the story text and every scrolling drawRichText box; it is negative
     * while text re-enters from below.
     */
    private static int marqueeOffset;
    /**
     * Pixels the scrollbar is drawn to the left of the x passed to drawScrollBar.
     */
    private static byte scrollbarX;
    /**
     * Pixels kept free at the end of the scrollbar track so the thumb does not overrun it.
     */
    private static byte scrollbarMargin;
    /**
     * Help page lines, filled by loadGameInfo and drawn by drawHelp.
     */
    private static String[] helpLines;
    private static String[] aboutLines;
    /**
     * Shop particles, each {x, y, frame, speed}. initParticles creates them when a shop opens, and
     * drawItemList moves them up each frame.
     */
    private static short[][] particles;
    /**
     * Turns the skill pages into guided allocation. Keys wait for the tutorial, leaving is refused
     * while potential remains, and updateTutorial runs its script.
     */
    static boolean skillLearnMode;
    /**
     * Frame counter of the skill tutorial. handleSkillKey ignores keys until it passes 84.
     */
    private static int tutorialStep;
    private static boolean tutorialPending;

    static {
        // Initial layout constants and tables. The parallel story arrays must keep equal lengths,
        // and the skill name and description tables need one row per unit type.
        GameMenu2.pickerClipHeight = 103;
        GameMenu2.offsetX = 32;
        GameMenu2.offsetY = 56;
        // Seven tabs, identity-mapped: tab i draws frame i.
        GameMenu2.tabIds = new byte[] { 0, 1, 2, 3, 4, 5, 6 };
        GameMenu2.tabOffsetY = 3;
        // Display order of the five mall labels; see rowOrder above.
        GameMenu2.rowOrder = new int[] { 2, 0, 1, 3, 4 };
        GameMenu2.panelKinds = new byte[] { 0, 1, 2, 3 };
        GameMenu2.selectedPanel = -1;
        GameMenu2.cursorRow = 0;
        GameMenu2.cursorCol = 0;
        GameMenu2.firstRow = 0;
        GameMenu2.lineWidth = 8;
        // The first active tier costs 0, so updateSkillProgress gives every unit active level at
        // least 1.
        GameMenu2.activeExpTable = new byte[] { 0, 3, 5, 7, 9, 11, 13, 15 };
        // Tier costs 2 to 16, then 10 for the repeatable final tier; the nine entries sum to 82
        // points.
        GameMenu2.passiveExpTable = new byte[] { 2, 4, 6, 8, 10, 12, 14, 16, 10 };
        GameMenu2.skillNames = new String[][] { { "\u5fa1\u5251\u8bc0\u521d\u7ea7", "\u517b\u751f\u672f\u521d\u7ea7",
                "\u9547\u5fc3\u8bc0\u521d\u7ea7", "\u900d\u9065\u6b65\u521d\u7ea7", "\u5fa1\u5251\u8bc0\u7ec8\u6781",
                "\u517b\u751f\u672f\u7ec8\u6781", "\u9547\u5fc3\u8bc0\u7ec8\u6781", "\u900d\u9065\u6b65\u7ec8\u6781",
                "\u5168\u5c5e\u6027\u63d0\u5347" },
                { "\u660e\u955c\u8bc0\u521d\u7ea7", "\u6d1b\u795e\u8bc0\u521d\u7ea7", "\u771f\u5143\u672f\u521d\u7ea7",
                "\u67af\u5fc3\u8bc0\u521d\u7ea7", "\u660e\u955c\u8bc0\u7ec8\u6781", "\u6d1b\u795e\u8bc0\u7ec8\u6781",
                "\u771f\u5143\u672f\u7ec8\u6781", "\u67af\u5fc3\u8bc0\u7ec8\u6781", "\u5168\u5c5e\u6027\u63d0\u5347" },
                { "\u7075\u4f53\u672f\u521d\u7ea7", "\u9547\u9b42\u5492\u521d\u7ea7", "\u671d\u5143\u6c14\u521d\u7ea7",
                "\u5de7\u6218\u8bc0\u521d\u7ea7", "\u7075\u4f53\u672f\u7ec8\u6781", "\u9547\u9b42\u5492\u7ec8\u6781",
                "\u671d\u5143\u6c14\u7ec8\u6781", "\u5de7\u6218\u8bc0\u7ec8\u6781", "\u5168\u5c5e\u6027\u63d0\u5347" } };
        GameMenu2.skillDescs = new String[][] { { "\u4f24\u5bb3\u589e\u52a05%", "\u8840\u4e0a\u9650\u63d0\u53475%",
                "\u66b4\u51fb\u7387\u63d0\u53475", "\u95ea\u907f\u7387\u63d0\u53475", "\u4f24\u5bb3\u589e\u52a010%",
                "\u8840\u4e0a\u9650\u63d0\u534710%", "\u7206\u51fb\u7387\u63d0\u534710",
                "\u95ea\u907f\u7387\u63d0\u534710", "\u5168\u5c5e\u6027\u63d0\u5347" },
                { "\u84dd\u4e0a\u9650\u63d0\u53475%", "\u4f24\u5bb3\u589e\u52a05%", "\u8840\u4e0a\u9650\u63d0\u53475%",
                "\u66b4\u51fb\u7387\u63d0\u53475", "\u84dd\u4e0a\u9650\u63d0\u534710%", "\u4f24\u5bb3\u589e\u52a010%",
                "\u8840\u4e0a\u9650\u63d0\u534710%", "\u66b4\u51fb\u7387\u63d0\u534710",
                "\u5168\u5c5e\u6027\u63d0\u5347" },
                { "\u8840\u4e0a\u9650\u63d0\u53475%", "\u4f24\u5bb3\u589e\u52a05%", "\u84dd\u4e0a\u9650\u63d0\u53475%",
                "\u66b4\u51fb\u7387\u63d0\u53475", "\u8840\u4e0a\u9650\u63d0\u534710%", "\u4f24\u5bb3\u589e\u52a010%",
                "\u84dd\u4e0a\u9650\u63d0\u534710%", "\u66b4\u51fb\u7387\u63d0\u534710",
                "\u5168\u5c5e\u6027\u63d0\u5347" } };
        GameMenu2.taskTabs = new byte[] { 4, 5 };
        GameMenu2.menuLabels = new byte[] { 0, 2, 3, 9, 4 };
        GameMenu2.storyIndex = 0;
        GameMenu2.storyShown = false;
        // storyIcons, storyIds, storyNumbers, storyTexts, rewardItems and bonusAmounts are
        // parallel, one entry per story. All must match the length of storyIcons, which
        // handleBountyKey wraps by.
        GameMenu2.storyIcons = new byte[] { 0, 1, 2, 3, 4, 5, 8, 7, 6, 9 };
        // Sprite ids of each story's figure; they index FileLoader.spriteFrames and
        // spriteClipData.
        GameMenu2.storyIds = new byte[] { 5, 6, 11, 8, 5, 4, 10, 4, 11, 11 };
        // Drawn as vertical numeral glyphs by drawBounties, which handles values from 1 to 99 with
        // one to three glyphs.
        GameMenu2.storyNumbers = new byte[] { 5, 10, 15, 20, 25, 30, 32, 35, 38, 40 };
        GameMenu2.storyTexts = new String[] { "\u7f8e\u8273\u7684\u8499\u9762\u5973\u6740\u624b\uff0c\u8499\u9762\u4e5f\u63a9\u4e0d\u4f4f\u6444\u4eba\u5fc3\u9b44\u7684\u7f8e\u4e3d\uff0c\u4e0d\u8499\u9762\u7684\u8bdd\uff0c\u8fde\u81ea\u5df1\u7684\u5fc3\u9b44\u90fd\u4f1a\u88ab\u5413\u98de\u2026\u2026",
                "\u4e10\u5e2e\u7b2c\u4e00\u767e\u96f6\u516b\u4ee3\u5f1f\u5b50\uff0c\u56e0\u5077\u5b66\u6253\u72d7\u68d2\u6cd5\u88ab\u9010\u51fa\u4e10\u5e2e\uff0c\u662f\u8fd9\u4e00\u5e26\u51fa\u4e86\u540d\u7684\u5c71\u532a\u3002",
                "\u79bb\u4e16\u516c\u5b50\u7684\u4e8c\u8205\uff0c\u4f9d\u4ed7\u6076\u52bf\u529b\u6a2a\u884c\u9738\u9053\uff0c\u6ca1\u4eba\u6562\u5bf9\u4ed6\u8bf4\u4e00\u4e2a\u4e0d\u5b57\u3002",
                "\u867d\u5916\u8868\u7edd\u7f8e\u5b9e\u800c\u6bd2\u874e\u5fc3\u80a0\uff0c\u5728\u79bb\u4e16\u5c9b\u91cc\u505a\u7740\u89c1\u4e0d\u5f97\u4eba\u7684\u5c11\u5973\u4e70\u5356\uff0c\u8ba9\u4eba\u6068\u4e4b\u5165\u9aa8\u3002",
                "\u4f20\u8a00\u662f\u79bb\u4e16\u516c\u5b50\u7684\u60c5\u4eba\uff0c\u867d\u662f\u5973\u4eba\u4f46\u51fa\u624b\u6bd4\u7537\u4eba\u66f4\u52a0\u6b8b\u5fcd\u3002",
                "\u6c5f\u6e56\u4eba\u79f0\u79bb\u4e16\u516c\u5b50\uff0c\u5251\u51fa\u5982\u98ce\uff0c\u65e2\u51c6\u4e14\u72e0\uff0c\u5f80\u5f80\u4e00\u62db\u593a\u547d\u3002",
                "\u4eba\u9001\u5916\u53f7\u76d7\u5723\uff0c\u6700\u7231\u5403\u9c7c\uff0c\u6bcf\u6b21\u5077\u76d7\u90fd\u80fd\u51ed\u501f\u4e00\u8eab\u4e0a\u7b49\u8f7b\u529f\u9003\u8fc7\u8ffd\u6355\u3002",
                "\u4e3a\u4eba\u9634\u9669\u8d2a\u8d22\uff0c\u867d\u6709\u4e00\u8eab\u597d\u6b66\u827a\u5374\u90fd\u7528\u5728\u65c1\u95e8\u5de6\u9053\uff0c\u4e3a\u4eba\u6240\u4e0d\u9f7f\u3002",
                "\u5916\u8868\u61a8\u539a\uff0c\u6df1\u85cf\u4e0d\u9732\uff0c\u7231\u548c\u4eba\u6bd4\u6b66\uff0c\u4e0d\u66fe\u9047\u8fc7\u654c\u624b\uff0c\u4eba\u79f0\u72ec\u5b64\u6c42\u8d25\u3002",
                "\u4e00\u4ee3\u5927\u4fa0\uff0c\u6740\u4eba\u53ea\u9700\u4e00\u5200\uff0c\u53ef\u60dc\u5341\u5e74\u524d\u534e\u5c71\u4e00\u6218\u8eab\u4e2d\u60c5\u82b1\u4e4b\u6bd2\uff0c\u6b64\u540e\u6210\u4e3a\u6c5f\u6e56\u6700\u5927\u91c7\u82b1\u7ec4\u7ec7\u7684\u5934\u9886\u3002" };
        // Five packed reward cells per story, decoded with GameMain.unpackKind and unpackId. The
        // values 1023 and 1022 are matched specially by drawBounties and refreshRewardTooltip.
        GameMenu2.rewardItems = new short[][] { { 1052, 1064, 1, 1023, 1022 }, { 1069, 1025, 5, 1023, 1022 }, { 1045, 1057, 8, 1023, 1022 }, { 1062, 1042, 14, 1023, 1022 }, { 1030, 1034, 12, 1023, 1022 },
                { 1070, 1050, 2, 1023, 1022 }, { 1047, 1067, 3, 1023, 1022 }, { 1063, 1035, 7, 1023, 1022 }, { 1071, 1059, 10, 1023, 1022 }, { 1031, 1051, 13, 1023, 1022 } };
        // Potential shown in the reward text of cell 1022, one value per story.
        GameMenu2.bonusAmounts = new byte[] { 4, 5, 7, 8, 10, 15, 10, 10, 12, 15 };
        GameMenu2.fadeTimer = 0;
        GameMenu2.keysEnabled = true;
        GameMenu2.scrollDir = 0;
        GameMenu2.pageMarks = new byte[] { 0, 1, 2, 1 };
        GameMenu2.rowHeight = 25;
        // Two-row holders allocated in advance, because parseRichText fills a passed array instead
        // of returning one; refreshRewardTooltip and drawLearnedSkills parse into tooltipChars in
        // place.
        GameMenu2.tooltipChars = new char[2][];
        GameMenu2.sideChars = new char[2][];
        GameMenu2.amountDialogWidth = 108;
        GameMenu2.scrollbarX = 4;
        GameMenu2.scrollbarMargin = 9;
        GameMenu2.skillLearnMode = false;
        GameMenu2.tutorialStep = 0;
        GameMenu2.tutorialPending = false;
    }

    static void drawMainMenu() {
        // Panel corner; every coordinate on the tab pages is relative to it.
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        // Tabs are 23 px apart. Tabs after the selected one shift 16 px right to make room for the
        // wider selected tab, whose 38-px frame drawTab moves 8 px left unless it is tab 0.
        for (int i = 0; i < GameMenu2.tabIds.length; ++i) {
            drawTab(GameMenu2.tabIds[i], x + 3 + i * 23 + ((i > GameMenu2.selectedTab) ? 16 : 0), y + GameMenu2.tabOffsetY, i == GameMenu2.selectedTab);
        }
        // Only the selected tab's page is drawn. Several pages draw only while the main menu
        // itself (scene 3) or their own scene is active, so the main menu shows a preview for some
        // tabs and nothing for others.
        switch (GameMenu2.selectedTab) {
            case 0: {
                final int statusX = TileMap.cameraX + GameMenu2.offsetX;
                final int statusY = TileMap.cameraY + GameMenu2.offsetY;
                // partyIndex indexes partyIds, and the role id found there indexes GameMain.roles.
                final Unit unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]];
                // The member is highlighted only in scene 31, which handleMainMenuKey opens for
                // tab 0; -1 draws every member tab unhighlighted.
                if (MessageBox.scene == 31) {
                    drawPartyTabs(statusX + 8, statusY + 35, GameMenu2.partyIndex);
                }
                else {
                    drawPartyTabs(statusX + 8, statusY + 35, -1);
                }
                final int memberIndex = GameMenu2.partyIndex;
                final byte level = unit.level;
                final int barY = statusY + 90;
                final int barX = statusX + 8;
                // The member sprite alternates frames 0 and 1 every 8 ticks.
                if (MessageBox.scene == 31 || MessageBox.scene == 3) {
                    final short spriteId = GameMain.partyIds[memberIndex];
                    DrawUtil.drawSprite(10, spriteId, FileLoader.spriteFrames[spriteId], FileLoader.spriteClipData[spriteId], barX + 2, barY + 7, (MessageBox.tick % 16 < 8) ? 0 : 1, false, (byte)2, 10000);
                }
                final Unit member = GameMain.roles[GameMain.partyIds[memberIndex]];
                DrawUtil.drawRegion(11, 16, barX + 19 + 8, barY - 13, 0, 0, 60, 7, (byte)0, (byte)0, 10000);
                // The hp bar fills up to 58 px as hp * 58 / maxHp, so hp 30 of 120 gives 14 px.
                // maxHp must be nonzero.
                DrawUtil.drawRegion(11, 16, barX + 20 + 8, barY - 12, 1, 14, member.hp * 58 / member.maxHp, 5, (byte)0, (byte)0, 10000);
                DrawUtil.drawRegion(11, 31, barX + 53, barY - 11, 61, 0, 4, 7, (byte)2, (byte)0, 10000);
                DrawUtil.drawNumber(member.hp, 11, 31, barX + 52, barY - 11, 10, 0, (byte)8, 10000);
                DrawUtil.drawNumber(member.maxHp, 11, 31, barX + 82, barY - 11, 10, 0, (byte)8, 10000);
                DrawUtil.drawRegion(11, 16, barX + 19 + 8, barY + 7, 0, 7, 60, 7, (byte)2, (byte)0, 10000);
                // The mp bar uses the same 58-px scaling with mp and maxMp, and maxMp must be
                // nonzero.
                DrawUtil.drawRegion(11, 16, barX + 20 + 8, barY + 6, 0, 19, member.mp * 58 / member.maxMp, 5, (byte)2, (byte)0, 10000);
                DrawUtil.drawRegion(11, 31, barX + 53, barY + 2, 61, 0, 4, 7, (byte)2, (byte)0, 10000);
                DrawUtil.drawNumber(member.mp, 11, 31, barX + 52, barY + 2, 10, 0, (byte)8, 10000);
                DrawUtil.drawNumber(member.maxMp, 11, 31, barX + 82, barY + 2, 10, 0, (byte)8, 10000);
                DrawUtil.drawImage(11, 19, barX + 6, barY + 16, (byte)0, (byte)0, 10000);
                DrawUtil.drawImage(11, 7, barX + 18, barY + 17, (byte)0, (byte)0, 10000);
                DrawUtil.drawNumber(level, 11, 6, barX + 42, barY + 17, 10, 1, (byte)0, 10000);
                DrawUtil.drawImage(11, 13, statusX + 98, statusY + 58, (byte)0, (byte)0, 10000);
                // Attack, defense, evasion and critChance are drawn 24 px apart down the right
                // column.
                DrawUtil.drawNumber(unit.attack, 11, 30, statusX + 98 + 53, statusY + 63, 10, 1, (byte)3, 10000);
                DrawUtil.drawNumber(unit.defense, 11, 30, statusX + 98 + 53, statusY + 63 + 24, 10, 1, (byte)3, 10000);
                DrawUtil.drawNumber(unit.evasion, 11, 30, statusX + 98 + 53, statusY + 63 + 48, 10, 1, (byte)3, 10000);
                DrawUtil.drawNumber(unit.critChance, 11, 30, statusX + 98 + 53, statusY + 63 + 72, 10, 1, (byte)3, 10000);
                DrawUtil.drawImage(11, 14, statusX + 8, statusY + 129, (byte)0, (byte)0, 10000);
                DrawUtil.drawNumber(GameMain.potential, 11, 29, statusX + 67, statusY + 135, 10, 1, (byte)3, 10000);
                DrawUtil.drawRegion(11, 15, statusX + 8, statusY + 158, 0, 0, 162, 11, (byte)0, (byte)0, 10000);
                // The experience bar fills up to 126 px as exp * 126 / maxExp; exp 50 of 200 gives
                // 31 px.
                DrawUtil.drawRegion(11, 15, statusX + 44, statusY + 159, 36, 11, unit.exp * 126 / unit.maxExp, 11, (byte)0, (byte)0, 10000);
                DrawUtil.drawNumber(unit.exp, 11, 31, statusX + 93, statusY + 163, 10, 1, (byte)8, 10000);
                DrawUtil.drawRegion(11, 31, statusX + 93, statusY + 163, 60, 0, 6, 7, (byte)2, (byte)0, 10000);
                DrawUtil.drawNumber(unit.maxExp, 11, 30, statusX + 99, statusY + 163, 10, 1, (byte)2, 10000);
                DrawUtil.drawImage(11, 10, statusX + 8, statusY + 178, (byte)0, (byte)2, 10000);
                DrawUtil.drawImage(11, 10, statusX + 83, statusY + 178, (byte)0, (byte)3, 10000);
                break;
            }
            case 1: {
                drawInventory();
                break;
            }
            case 2: {
                if (MessageBox.scene == 3) {
                    drawEquipment();
                }
                break;
            }
            case 3: {
                if (MessageBox.scene == 3 || MessageBox.scene == 42) {
                    drawSkills();
                }
                break;
            }
            case 4: {
                // Outside scene 30 taskTab is forced to -1, so the preview in scene 3 shows both
                // tab headers unselected and no task detail.
                if (MessageBox.scene != 30) {
                    GameMenu2.taskTab = -1;
                }
                if (MessageBox.scene == 3) {
                    drawTasks();
                }
                break;
            }
            case 5: {
                if (MessageBox.scene == 3) {
                    drawBounties();
                }
                break;
            }
            case 6: {
                drawSystemMenu();
                break;
            }
            default: {
                break;
            }
        }
        // Soft-key labels and the money total are drawn under every tab.
        drawSoftKeys(1, 0);
        drawMoney();
    }
    
    static void handleMainMenuKey(final int keyCode) {
        final int length = GameMenu2.tabIds.length;
        // Every key first resets the bag to panel 0 at its top and rebuilds the list. Each page
        // therefore opens fresh, and the inventory preview drawn for tab 1 has a list to read.
        GameMenu2.selectedPanel = 0;
        GameMenu2.firstRow = 0;
        GameMenu2.cursorRow = 0;
        GameMenu2.cursorCol = 0;
        setList(GameMain.itemSlots, GameMain.findSlotsByKind(GameMenu2.panelKinds[GameMenu2.selectedPanel]), true);
        refreshTooltip();
        switch (keyCode) {
            // -7 resets the tab to 0 and leaves through openTeleport.
            case -7: {
                GameMenu2.selectedTab = 0;
                GameMain.instance.openTeleport((byte)10, (byte)7);
                break;
            }
            case -6:
            // The two action codes open the page scene for the selected tab.
            case -5: {
                switch (GameMenu2.selectedTab) {
                    case 0: {
                        MessageBox.changeScene((byte)31);
                        break;
                    }
                    case 1: {
                        MessageBox.changeScene((byte)32);
                        break;
                    }
                    case 2: {
                        MessageBox.changeScene((byte)36);
                        break;
                    }
                    case 3: {
                        // Tab 3 opens only when StringUtil.flags[81] is nonzero; otherwise a
                        // message is shown and the scene does not change.
                        if (StringUtil.flags[81] == 0) {
                            MessageBox.loadMessages(new String[] { "\u6280\u80fd\u7cfb\u7edf\u5c1a\u672a\u5f00\u542f" });
                            break;
                        }
                        MessageBox.changeScene((byte)33);
                        break;
                    }
                    case 4: {
                        // The task page needs its list and side text before scene 30 draws, so
                        // both are prepared here for tab 0.
                        GameMenu2.taskTab = 0;
                        GameMenu2.selectedIndex = 0;
                        setList(TaskManager.activeTasks, TaskManager.findTasksOnTab(GameMenu2.taskTab), true);
                        refreshTaskText();
                        MessageBox.changeScene((byte)30);
                        break;
                    }
                    case 5: {
                        MessageBox.changeScene((byte)43);
                        break;
                    }
                    case 6: {
                        GameMenu2.selectedMenu = 0;
                        MessageBox.changeScene((byte)29);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -4: {
                // -4 and -3 step the tab right and left with wrap-around over tabIds.length.
                GameMenu2.selectedTab = ((GameMenu2.selectedTab == length - 1) ? 0 : (GameMenu2.selectedTab + 1));
                return;
            }
            case -3: {
                GameMenu2.selectedTab = ((GameMenu2.selectedTab == 0) ? (length - 1) : (GameMenu2.selectedTab - 1));
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawMallMenu() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        DrawUtil.drawRegion(11, 9, x + 68, y + 9, 0, 0, 45, 14, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 8, y + 42, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 83, y + 42, (byte)0, (byte)1, 10000);
        DrawUtil.drawImage(11, 10, x + 8, y + 178, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 83, y + 178, (byte)0, (byte)1, 10000);
        final int listY = y + 63;
        // Rows are 23 px apart; a bobbing arrow marks rowIndexCursor.
        for (int i = 0; i < GameMenu2.rowOrder.length; ++i) {
            if (i == GameMenu2.rowIndexCursor) {
                DrawUtil.drawImage(11, 8, x + 176 - 32, listY + 9 + i * 23 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10001);
            }
            // The label frame comes from rowOrder, so row i shows label rowOrder[i].
            DrawUtil.drawRegion(11, 77, x + 88 - 37, listY + 9 + i * 23, 0, 11 * GameMenu2.rowOrder[i], 74, 11, (byte)2, (byte)0, 10000);
            // Rows 0 and 1 get an extra mark when PayPoints.hasCredits is false for payment 3 or 1
            // respectively. handleMallMenuKey ignores confirm on those rows in the same case.
            if ((i == 0 && !PayPoints.hasCredits(3)) || (i == 1 && !PayPoints.hasCredits(1))) {
                DrawUtil.drawImage(11, 78, x + 88 + 37 - 29, listY + 9 + i * 23 + 9, (byte)2, (byte)0, 10000);
            }
        }
        drawSoftKeys(1, 0);
    }
    
    static void handleMallMenuKey(final int keyCode) {
        final int length = GameMenu2.rowOrder.length;
        switch (keyCode) {
            case -7: {
                GameMain.instance.openTeleport((byte)10, (byte)7);
                break;
            }
            case -6:
            case -5: {
                // Row positions 0 to 4 open payments 3, 1, 2, 4 and 7.
                switch (GameMenu2.rowIndexCursor) {
                    case 0: {
                        if (PayPoints.hasCredits(3)) {
                            MessageBox.instance.payPoints.openPayment(3);
                        }
                        break;
                    }
                    case 1: {
                        if (PayPoints.hasCredits(1)) {
                            MessageBox.instance.payPoints.openPayment(1);
                        }
                        break;
                    }
                    case 2: {
                        MessageBox.instance.payPoints.openPayment(2);
                        break;
                    }
                    case 3: {
                        MessageBox.instance.payPoints.openPayment(4);
                        break;
                    }
                    case 4: {
                        int capped;
                        // Counts members from the front whose level is at least 40, stopping at
                        // the first lower one. capped equals partyIds.length only when every
                        // member is at 40 or more, and then payment 7 is replaced by a message.
                        for (capped = 0; capped < GameMain.partyIds.length && GameMain.roles[GameMain.partyIds[capped]].level >= 40; ++capped) {}
                        if (capped == GameMain.partyIds.length) {
                            MessageBox.loadMessages(new String[] { "\u7b49\u7ea7\u5df2\u8fbe\u5230\u4e0a\u9650\uff01" });
                            break;
                        }
                        MessageBox.instance.payPoints.openPayment(7);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -2: {
                // -2 and -1 move down and up with wrap.
                GameMenu2.rowIndexCursor = (GameMenu2.rowIndexCursor + 1) % length;
                return;
            }
            case -1: {
                GameMenu2.rowIndexCursor = (GameMenu2.rowIndexCursor + length - 1) % length;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void handleStatusKey(final int keyCode) {
        final int length = GameMain.partyIds.length;
        // Only -7 leaves, to scene 3. The action codes do nothing, and -4 and -3 cycle partyIndex
        // with wrap.
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene((byte)3);
                break;
            }
            case -6:
            case -5: {
                return;
            }
            case -4: {
                GameMenu2.partyIndex = (GameMenu2.partyIndex + 1) % length;
                return;
            }
            case -3: {
                GameMenu2.partyIndex = (GameMenu2.partyIndex + length - 1) % length;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    private static void drawInventory() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        // Two panel tabs stacked 24 px apart. The selected one uses a 36-px frame from the sheet's
        // top row; the other uses a 31-px frame from the row at y 23.
        for (int i = 0; i < 2; ++i) {
            DrawUtil.drawRegion(11, 18, x + 42, y + 62 + i * 24, (i == GameMenu2.selectedPanel) ? (i * 36) : (i * 31), (i == GameMenu2.selectedPanel) ? 0 : 23, (i == GameMenu2.selectedPanel) ? 36 : 31, 23, (byte)8, (byte)0, 10000);
            if (i == GameMenu2.selectedPanel && MessageBox.scene == 32) {
                DrawUtil.drawImage(11, 8, x + 37, y + 57 + i * 24 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10005);
            }
        }
        // A fill and two outlines form the 119x98 grid frame; the same three-rectangle pattern
        // frames the other grids in this class.
        DrawUtil.drawRect(x + 42, y + 36, 119, 98, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(x + 42, y + 36, 119, 98, false, (byte)0, 3021583, 10000);
        DrawUtil.drawRect(x + 43, y + 37, 117, 96, false, (byte)0, 11967076, 10000);
        // 20 empty cells in five columns, which is the four-row visible window.
        drawCellGrid(x + 46, y + 41, 23, 23, 20, 5, 10000);
        // In scenes 60 and 61 the tooltip follows the grid cursor. The bound check keeps an empty
        // cell past the list end from indexing itemIds.
        if ((MessageBox.scene == 60 || MessageBox.scene == 61) && GameMenu2.selectedPanel != -1 && GameMenu2.cursorRow * 5 + GameMenu2.cursorCol < GameMenu2.itemIds.length) {
            drawItemTooltip((short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol]), 195);
        }
        // Draws the visible cells from firstRow * 5 up to 20 cells or the list end; with 7 entries
        // and firstRow 0, cells 0 to 6 are drawn.
        for (int j = GameMenu2.firstRow * 5; j < 20 + GameMenu2.firstRow * 5 && j < GameMenu2.itemIds.length; ++j) {
            final short[] slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[j]);
            final int row = j / 5 - GameMenu2.firstRow;
            final int col = j % 5;
            // Cell positions use fixed camera offsets (79, 98), equal to x + 47 and y + 42 with
            // the default offsets; keep them in step with offsetX and offsetY.
            final int cellX = TileMap.cameraX + 79 + col * 23;
            final int cellY = TileMap.cameraY + 98 + row * 23;
            // slot[1] packs kind and id; slot[2] is the stack count drawn at the cell's bottom
            // right.
            final byte kind = GameMain.unpackKind(slot[1]);
            final short id = GameMain.unpackId(slot[1]);
            final short count = slot[2];
            switch (kind) {
                case 0: {
                    DrawUtil.drawTile(11, 21, cellX, cellY, 18, 1, GameMain.itemDefs[id].icon, 0, (byte)0, (byte)0, 10000);
                    break;
                }
                case 1: {
                    // Equipment icons are numbered from 17, so icon - 17 picks the tile in sheet
                    // 22.
                    DrawUtil.drawTile(11, 22, cellX, cellY, 36, 1, GameMain.equipDefs[id].icon - 17, 0, (byte)0, (byte)0, 10000);
                    break;
                }
                default: {
                    break;
                }
            }
            DrawUtil.drawNumber(count, 11, 31, cellX + 19, cellY + 19, 11, 0, (byte)8, 10000);
        }
        // The hint text depends on whether the main menu (scene 3) or the panel list (scene 32) is
        // active.
        if (MessageBox.scene == 3) {
            drawHint("\u6309#B\u786e\u5b9a\u952e#D\u53ef\u67e5\u770b\u5305\u88f9\uff01", 100);
        }
        else if (MessageBox.scene == 32) {
            drawHint("\u6309#B\u4e0a\u4e0b\u952e#D\u9009\u62e9\u9053\u5177\u6216\u88c5\u5907\uff0c\u6309#B\u786e\u5b9a#D\u952e\u67e5\u770b\uff01", 100);
        }
        DrawUtil.drawRect(x + 5, y + 137, 166, 48, true, (byte)0, 6045999, 10000);
        // The left soft-key label is hidden while the equipment panel is selected.
        drawSoftKeys((GameMenu2.selectedPanel == 0) ? 1 : -1, 0);
        // The cursor frame and arrow appear only in scene 60, drawn at cursorRow - firstRow within
        // the visible window.
        if (MessageBox.scene == 60) {
            DrawUtil.drawRegion(11, 20, x + 45 + 23 * GameMenu2.cursorCol, y + 40 + 23 * (GameMenu2.cursorRow - GameMenu2.firstRow), 20, 0, 22, 22, (byte)0, (byte)0, 10000);
            DrawUtil.drawImage(11, 8, x + 59 + 23 * GameMenu2.cursorCol, y + 49 + 23 * (GameMenu2.cursorRow - GameMenu2.firstRow) + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10000);
        }
        // Row count is ceil(length / 5); 11 entries give 3 rows. With 4 rows visible the bar stays
        // hidden until there are 21 entries.
        drawScrollBar(x + 168, y + 36, 98, 4, (GameMenu2.itemIds.length + 4) / 5, GameMenu2.cursorRow, 10000);
    }
    
    /**
     * The hint starts in colour D and is placed top + 100 px below the top of the view.
     */
    private static void drawHint(final String text, final int top) {
        final char[][] chars = new char[2][];
        parseRichText("#D" + text, chars);
        // With wrap set to lineWidth, drawRichText scrolls the hint when it needs more lines than
        // the 38-px box holds (two).
        drawRichText(chars, TileMap.cameraX + 45, TileMap.cameraY + top + 100, 150, 38, GameMenu2.lineWidth, 10020);
    }
    
    private static void drawItemTooltip(final short[] slot, final int y) {
        // The description is rebuilt and stored in tooltipChars on every call. Wrap -1 breaks
        // lines only at the '\\' markers that buildItemDescription and wrapDescription insert.
        drawRichText(GameMenu2.tooltipChars = buildItemDescription(slot), TileMap.cameraX + 45, TileMap.cameraY + y, 150, 38, -1, 10004);
    }
    
    static void handleInventoryPanelKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                // Clearing the panel focus makes drawInventory drop the panel highlight and the
                // grid tooltip.
                GameMenu2.selectedPanel = -1;
                MessageBox.changeScene((byte)3);
                return;
            }
            case -6:
            case -5: {
                // The action codes enter the grid (scene 60) at its top-left cell with the window
                // at the top.
                GameMenu2.cursorRow = 0;
                GameMenu2.cursorCol = 0;
                GameMenu2.firstRow = 0;
                MessageBox.changeScene((byte)60);
                return;
            }
            case -2:
            case -1: {
                // -2 and -1 toggle between the two panels and reload the list for the new kind.
                GameMenu2.selectedPanel = ((GameMenu2.selectedPanel == 0) ? 1 : 0);
                setList(GameMain.itemSlots, GameMain.findSlotsByKind(GameMenu2.panelKinds[GameMenu2.selectedPanel]), true);
                refreshTooltip();
                return;
            }
            case 48: {
                for (int i = 0; i < 10; ++i) {
                    GameMain.addItems(0, i, 5, true);
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static void handleInventoryGridKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                GameMenu2.cursorRow = 0;
                GameMenu2.cursorCol = 0;
                MessageBox.changeScene((byte)32);
                break;
            }
            case -6:
            case -5: {
                // The action menu (scene 61) opens only on a cell that holds an entry.
                if (GameMenu2.cursorRow * 5 + GameMenu2.cursorCol < GameMenu2.itemIds.length) {
                    MessageBox.changeScene((byte)61);
                    return;
                }
                break;
            }
            case -4: {
                // -4 and -3 wrap the column within 0..4.
                if (GameMenu2.cursorCol < 4) {
                    ++GameMenu2.cursorCol;
                    return;
                }
                GameMenu2.cursorCol = 0;
                return;
            }
            case -3: {
                if (GameMenu2.cursorCol > 0) {
                    --GameMenu2.cursorCol;
                    return;
                }
                GameMenu2.cursorCol = 4;
                return;
            }
            case -2: {
                // The row limit is the last occupied row, but at least 3, so all four visible rows
                // are reachable. firstRow follows so the cursor stays within firstRow..firstRow +
                // 3. With 23 entries the limit is max(3, 4) = 4, and reaching row 4 sets firstRow
                // to 1.
                if (GameMenu2.cursorRow < Math.max(3, (GameMenu2.itemIds.length - 1) / 5)) {
                    ++GameMenu2.cursorRow;
                    GameMenu2.firstRow = (byte)((GameMenu2.cursorRow - 3 > GameMenu2.firstRow) ? (GameMenu2.cursorRow - 3) : GameMenu2.firstRow);
                    return;
                }
                break;
            }
            case -1: {
                if (GameMenu2.cursorRow > 0) {
                    --GameMenu2.cursorRow;
                    // Moving above the window scrolls it so that the cursor becomes the top row.
                    GameMenu2.firstRow = ((GameMenu2.cursorRow < GameMenu2.firstRow) ? GameMenu2.cursorRow : GameMenu2.firstRow);
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static void handleItemActionKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene((byte)60);
                break;
            }
            case -6:
            case -5: {
                // Row 0 on the items panel: items with icon 14 and items with targetMode above 2
                // are refused with a message; anything else opens the target list (scene 34).
                if (MessageBox.subStep == 0 && GameMenu2.selectedPanel == 0) {
                    final Item item = (Item)GameMain.lookupItemDef((short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol]));
                    if (item.icon == 14) {
                        MessageBox.loadMessages(new String[] { "\u4efb\u52a1\u9053\u5177\uff0c\u4e0d\u53ef\u4f7f\u7528" });
                    }
                    else if (item.targetMode > 2) {
                        MessageBox.loadMessages(new String[] { "\u4e0d\u53ef\u4f7f\u7528" });
                    }
                    else {
                        MessageBox.changeScene((byte)34);
                    }
                }
                // Row 1 on items or row 0 on equipment opens the sale dialog. Goods with a
                // positive potentialPrice or icon 14 are refused with a message instead. The three
                // checks use disjoint pairs of subStep and panel, so exactly one of them acts.
                if ((MessageBox.subStep == 1 && GameMenu2.selectedPanel == 0) || (MessageBox.subStep == 0 && GameMenu2.selectedPanel == 1)) {
                    final ActionData action = GameMain.lookupItemDef((short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol]));
                    if (action.potentialPrice > 0) {
                        if (GameMenu2.selectedPanel == 0) {
                            MessageBox.loadMessages(new String[] { "\u795e\u7269\u4e0d\u53ef\u51fa\u552e" });
                        }
                        else {
                            MessageBox.loadMessages(new String[] { "\u795e\u5668\u4e0d\u53ef\u51fa\u552e" });
                        }
                    }
                    else if (action.icon == 14) {
                        MessageBox.loadMessages(new String[] { "\u4efb\u52a1\u9053\u5177\uff0c\u4e0d\u53ef\u51fa\u552e" });
                    }
                    else {
                        openSellDialog(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol]);
                    }
                }
                // Row 1 on the equipment panel opens scene 55.
                if (MessageBox.subStep == 1 && GameMenu2.selectedPanel == 1) {
                    MessageBox.changeScene((byte)55);
                    return;
                }
                break;
            }
            // The up and down codes and codes 50 and 56 all toggle between the two menu rows.
            case -2:
            case -1:
            case 50:
            case 56: {
                if (MessageBox.subStep == 1) {
                    MessageBox.subStep = 0;
                    return;
                }
                MessageBox.subStep = 1;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawDiscardConfirm() {
        // A confirm box built from two mirrored halves of image 41, with the tile pair from sheet
        // 90 under its corners.
        final int x = TileMap.cameraX + 82;
        final int y = TileMap.cameraY + 135;
        DrawUtil.drawImage(11, 41, x, y, (byte)0, (byte)0, 10005);
        DrawUtil.drawImage(11, 41, x + 38, y, (byte)0, (byte)1, 10005);
        DrawUtil.drawImage(11, 91, x + 38, y + 24, (byte)4, (byte)0, 10005);
        DrawUtil.drawTile(11, 90, x - 5, y + 49 + 5, 2, 1, 0, 0, (byte)2, (byte)0, 10005);
        DrawUtil.drawTile(11, 90, x + 76 + 5, y + 49 + 5, 2, 1, 1, 0, (byte)8, (byte)0, 10005);
    }
    
    static void handleDiscardKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene((byte)61);
                break;
            }
            case -6:
            case -5: {
                // Removes one unit of kind 1 with the id unpacked from the slot under the grid
                // cursor.
                GameMain.removeItems(1, GameMain.unpackId(((short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol]))[1]), 1);
                MessageBox.loadMessages(new String[] { "\u5df2\u4e22\u5f03\uff01" });
                MessageBox.changeScene((byte)60);
                // selectedPanel is passed straight as the kind; panelKinds maps each panel to the
                // same value.
                setList(GameMain.itemSlots, GameMain.findSlotsByKind(GameMenu2.selectedPanel), true);
                refreshTooltip();
                // After the list shrinks, the window is pulled back. With 6 entries (2 rows) and
                // firstRow 1, firstRow + 3 >= 2, so firstRow becomes max(2 - 4, 0) = 0. A cursor
                // more than three rows below the new top is moved onto the window's last row.
                final int rowCount = (GameMenu2.itemIds.length + 4) / 5;
                if (GameMenu2.firstRow + 3 >= rowCount) {
                    GameMenu2.firstRow = (byte)Math.max(rowCount - 4, 0);
                    if (GameMenu2.cursorRow - GameMenu2.firstRow > 3) {
                        GameMenu2.cursorRow = (byte)(GameMenu2.firstRow + 3);
                        return;
                    }
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static void refreshTooltip() {
        // Reads the selection through selectedIndex, not the grid cursor. A position past the end,
        // an empty list or a negative id (the unequip entry of the equip picker) all produce the
        // one-space placeholder.
        if (GameMenu2.selectedIndex < GameMenu2.itemIds.length) {
            if (GameMenu2.itemIds.length > 0 && GameMenu2.itemIds[GameMenu2.selectedIndex] >= 0) {
                GameMenu2.tooltipChars = buildItemDescription((short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]));
            }
            else {
                GameMenu2.tooltipChars = new char[][] { { ' ' }, { 'D' } };
            }
        }
        else {
            GameMenu2.tooltipChars = new char[][] { { ' ' }, { 'D' } };
        }
    }
    
    /**
     * loadSkillInto sets unit.data, which is then described. The unit's current skill
     * changes as a side effect.
     */
    static void refreshSkillTooltip(final Unit unit) {
        // An empty list gives the placeholder; otherwise selectedIndex must be inside itemIds.
        if (GameMenu2.itemIds.length > 0) {
            GameMain.loadSkillInto(unit, new short[] { GameMenu2.itemIds[GameMenu2.selectedIndex] }, false);
            GameMenu2.tooltipChars = buildSkillDescription(unit.data);
        }
        else {
            GameMenu2.tooltipChars = new char[][] { { ' ' }, { 'D' } };
        }
    }
    
    private static void refreshSkillDefTooltip() {
        if (GameMenu2.itemIds.length > 0) {
            // Skill lists store skillDefs indices in itemIds, so items is not read here.
            GameMenu2.tooltipChars = buildSkillDescription(GameMain.skillDefs[GameMenu2.itemIds[GameMenu2.selectedIndex]]);
        }
        else {
            GameMenu2.tooltipChars = new char[][] { { ' ' }, { 'D' } };
        }
    }
    
    static void refreshTaskText() {
        if (GameMenu2.itemIds.length > 0) {
            // Task records hold the task index in [1]. Column 1 of TaskManager.taskNames is the
            // text parsed into sideChars; column 0 is the title that the list draws.
            final short[] task = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]);
            parseRichText(TaskManager.taskNames[task[1]][1], GameMenu2.sideChars);
        }
        else {
            // A null row 0 is what drawSideText checks before drawing.
            GameMenu2.sideChars[0] = null;
            GameMenu2.sideChars[1] = null;
        }
    }
    
    /**
     * Builds the tooltip for a slot; only the packed cell slot[1] is read. Items show the name
     * (coloured H when bought with potential), the price after a '\\' line marker, then the effect
     * text wrapped at lineWidth. Equipment shows level and price, then each nonzero stat on its
     * own line. Unknown kinds give the blank placeholder.
     */
    private static char[][] buildItemDescription(final short[] slot) {
        final byte kind = GameMain.unpackKind(slot[1]);
        final short id = GameMain.unpackId(slot[1]);
        switch (kind) {
            case 0: {
                final Item item = GameMain.itemDefs[id];
                String price;
                // The price is shown in money when positive; otherwise the potential price is
                // shown with its own unit.
                if (item.price > 0) {
                    price = item.price + "\u4e24";
                }
                else {
                    price = item.potentialPrice + "\u70b9\u6f5c\u80fd";
                }
                // The name is coloured H for goods with a potential price and D otherwise. The
                // trailing '\\' starts the effect text on a new line.
                final String header = ((item.potentialPrice > 0) ? "#H" : "#D") + item.name + "#D " + "\\" + price + "\\";
                String effect;
                // Effect types 0 to 2 with targetMode 3 get a prefix before the effect verb.
                if ((item.effectType == 0 || item.effectType == 1 || item.effectType == 2) && item.targetMode == 3) {
                    effect = "\u5168\u4f53";
                }
                else {
                    effect = "";
                }
                // The first switch picks the effect phrase by effectType; the second switch below
                // appends the numbers or skill name.
                switch (item.effectType) {
                    case 0:
                    case 1:
                    case 2: {
                        effect += "\u6062\u590d";
                        break;
                    }
                    case 3: {
                        effect += "\u89e3\u9664\u6240\u6709\u4e0d\u826f\u72b6\u6001";
                        break;
                    }
                    case 4: {
                        effect += "\u590d\u6d3b\u5e76\u6062\u590d";
                        break;
                    }
                    case 5: {
                        effect += "\u63d0\u53473\u70b9\u6f5c\u80fd";
                        break;
                    }
                    case 6: {
                        effect += "\u6709\u6548\u65f6\u95f4\u5185\u4e0d\u4f1a\u88ab\u654c\u4eba\u8ffd\u8d76";
                        break;
                    }
                    case 7: {
                        effect += "";
                        break;
                    }
                    case 8: {
                        effect += "\u56de\u5230\u7ed1\u5b9a\u7684\u5730\u70b9";
                        break;
                    }
                    case 10: {
                        effect += "\u4f7f\u7528\u540e\u5b66\u4f1a\u6280\u80fd";
                        break;
                    }
                    case 11: {
                        effect += "\u6218\u6597\u4e2d\u53ef\u4ee5\u65bd\u653e";
                        break;
                    }
                    default: {
                        effect += "";
                        break;
                    }
                }
                final short percent = item.percent;
                final short amount = item.amount;
                final byte skillId = item.skillId;
                String detail;
                switch (item.effectType) {
                    case 0: {
                        // Types 0 and 1 print the percent, a '+', then the flat amount, each part
                        // only when positive, in colour E or F. Percent 20 with amount 50 gives
                        // "#E20%+#E50" followed by the suffix.
                        detail = ((percent > 0) ? ("#E" + percent + "%" + ((amount > 0) ? "+" : "")) : "") + ((amount > 0) ? ("#E" + amount + "") : "") + "\u7684\u751f\u547d";
                        break;
                    }
                    case 1: {
                        detail = ((percent > 0) ? ("#F" + percent + "%" + ((amount > 0) ? "+" : "")) : "") + ((amount > 0) ? ("#F" + amount + "") : "") + "\u7684\u5185\u529b";
                        break;
                    }
                    case 2: {
                        // Type 2 prints percent in colour E and amount, also as a percent, in
                        // colour F.
                        detail = "#E" + percent + "%\u7684\u751f\u547d#D\u548c#F" + amount + "%\u7684\u5185\u529b";
                        break;
                    }
                    case 4: {
                        detail = "#E" + percent + "%\u7684\u751f\u547d";
                        break;
                    }
                    case 5: {
                        detail = "";
                        break;
                    }
                    case 10: {
                        // Types 10 and 11 append the name of skillDefs[skillId].
                        detail = GameMain.skillDefs[skillId].name;
                        break;
                    }
                    case 11: {
                        detail = GameMain.skillDefs[skillId].name;
                        break;
                    }
                    default: {
                        detail = "";
                        break;
                    }
                }
                // Only the effect part is wrapped by wrapDescription; the header carries its own
                // '\\' markers.
                final String text = header + wrapDescription(effect + detail);
                final char[][] chars = new char[2][];
                parseRichText(text, chars);
                return chars;
            }
            case 1: {
                final EquipDef equipDef = GameMain.equipDefs[id];
                String price;
                if (equipDef.price > 0) {
                    price = equipDef.price + "\u4e24";
                }
                else {
                    price = equipDef.potentialPrice + "\u70b9\u6f5c\u80fd";
                }
                // Equipment header: name, required level, then the price on the next line.
                final String header = ((equipDef.potentialPrice > 0) ? "#H" : "#D") + equipDef.name + "#D " + equipDef.requiredLevel + "\u7ea7" + "\\" + price;
                // Each nonzero bonus starts its own line with the stat label and a '+' before the
                // value.
                String stats = "";
                if (equipDef.attackBonus != 0) {
                    stats += "\\\u653b\u51fb+" + equipDef.attackBonus;
                }
                if (equipDef.defenseBonus != 0) {
                    stats += "\\\u9632\u5fa1+" + equipDef.defenseBonus;
                }
                if (equipDef.hpBonus != 0) {
                    stats += "\\\u751f\u547d+" + equipDef.hpBonus;
                }
                if (equipDef.mpBonus != 0) {
                    stats += "\\\u5185\u529b+" + equipDef.mpBonus;
                }
                if (equipDef.evasionBonus != 0) {
                    stats += "\\\u95ea\u907f+" + equipDef.evasionBonus;
                }
                if (equipDef.critChanceBonus != 0) {
                    stats += "\\\u66b4\u51fb+" + equipDef.critChanceBonus;
                }
                final String text = header + stats;
                final char[][] chars = new char[2][];
                parseRichText(text, chars);
                return chars;
            }
            default: {
                return new char[][] { { ' ' }, { 'D' } };
            }
        }
    }
    
    // Inserts a line break marker every lineWidth visible characters; "#x" color codes are skipped.
    private static String wrapDescription(String text) {
        // A null text is returned unchanged.
        if (text == null) {
            return null;
        }
        int column = 0;
        for (int i = 0; i < text.length(); ++i) {
            final char ch = text.charAt(i);
            if (ch == '#') {
                ++i;
            }
            else {
                // The marker goes before the character that would be column lineWidth + 1, and i
                // then skips past the inserted marker. With lineWidth 8, a 10-character text
                // becomes 8 characters, '\\', then 2 characters.
                if (column == GameMenu2.lineWidth) {
                    text = text.substring(0, i) + "\\" + text.substring(i);
                    ++i;
                    column = 0;
                }
                ++column;
            }
        }
        return text;
    }
    
    private static char[][] buildSkillDescription(final RoleRecord roleRecord) {
        // A record without a description gives the placeholder. Otherwise the text is coloured D
        // with no markers added, so callers pass a wrap width to drawRichText.
        if (roleRecord.description == null) {
            return new char[][] { { ' ' }, { 'D' } };
        }
        final String text = "#D" + roleRecord.description;
        final char[][] chars = new char[2][];
        parseRichText(text, chars);
        return chars;
    }
    
    static void drawUseTargetMenu() {
        final int panelX = TileMap.cameraX + GameMenu2.offsetX;
        final int panelY = TileMap.cameraY + GameMenu2.offsetY;
        // The inventory is drawn first so the grid stays visible behind the target list.
        drawInventory();
        final int y = panelY + 48;
        final int listX = panelX + 88 - 53;
        DrawUtil.drawImage(11, 53, listX, y, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 53, listX + 54, y, (byte)0, (byte)1, 10000);
        // One 29-px row per member with a portrait, an hp bar scaled to 39 px and an mp bar scaled
        // to 52 px.
        for (int i = 0; i < GameMain.partyIds.length; ++i) {
            DrawUtil.drawRegion(11, 17, listX + 6, y + 6 + i * 29, GameMain.partyIds[i] * 19, 0, 19, 23, (byte)0, (byte)0, 10000);
            // The arrow follows selectedSlot, 29 px per row.
            DrawUtil.drawImage(11, 8, listX + 86, y - 4 + GameMenu2.selectedSlot * 29 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)0, (byte)0, 10000);
            DrawUtil.drawRegion(11, 16, listX + 27, y + 12 + i * 29, 0, 0, 41, 7, (byte)0, (byte)0, 10000);
            // Bar width is hp * 39 / maxHp; hp 60 of 120 gives 19 px.
            DrawUtil.drawRegion(11, 16, listX + 28, y + 13 + i * 29, 0, 14, GameMain.roles[GameMain.partyIds[i]].hp * 39 / GameMain.roles[GameMain.partyIds[i]].maxHp, 5, (byte)0, (byte)0, 10000);
            DrawUtil.drawNumber(GameMain.roles[GameMain.partyIds[i]].hp, 11, 31, listX + 40, y + 14 + i * 29, 10, 1, (byte)2, 10000);
            DrawUtil.drawRegion(11, 16, listX + 27, y + 30 + i * 29, 0, 7, 54, 7, (byte)2, (byte)0, 10000);
            DrawUtil.drawRegion(11, 16, listX + 28, y + 29 + i * 29, 0, 19, GameMain.roles[GameMain.partyIds[i]].mp * 52 / GameMain.roles[GameMain.partyIds[i]].maxMp, 5, (byte)2, (byte)0, 10000);
            DrawUtil.drawNumber(GameMain.roles[GameMain.partyIds[i]].mp, 11, 31, listX + 40, y + 25 + i * 29, 10, 1, (byte)2, 10000);
        }
    }
    
    static void drawItemActionMenu() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY + 60;
        final int menuX = x + 88 - 38;
        DrawUtil.drawImage(11, 41, menuX, y, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 41, menuX + 38, y, (byte)0, (byte)1, 10000);
        // The highlight and arrow sit on row subStep, with rows 20 px apart.
        DrawUtil.drawImage(11, 56, menuX + 8, y + 8 + MessageBox.subStep * 20, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 8, menuX + 68, y - 12 + MessageBox.subStep * 20 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)0, (byte)0, 10000);
        // Each label has a plain tile and a highlighted tile. Tile pair 1/3 labels the sale row on
        // both panels (row 1 for items, row 0 for equipment), matching the branches in
        // handleItemActionKey.
        if (GameMenu2.selectedPanel == 0) {
            DrawUtil.drawTile(11, 55, menuX + 16, y + 8, 1, 6, 0, (MessageBox.subStep == 0) ? 2 : 0, (byte)0, (byte)0, 10000);
            DrawUtil.drawTile(11, 55, menuX + 16, y + 28, 1, 6, 0, (MessageBox.subStep == 1) ? 3 : 1, (byte)0, (byte)0, 10000);
        }
        else {
            DrawUtil.drawTile(11, 55, menuX + 16, y + 8, 1, 6, 0, (MessageBox.subStep == 0) ? 3 : 1, (byte)0, (byte)0, 10000);
            DrawUtil.drawTile(11, 55, menuX + 16, y + 28, 1, 6, 0, (MessageBox.subStep == 1) ? 5 : 4, (byte)0, (byte)0, 10000);
        }
    }
    
    static void handleUseTargetKey(final int keyCode) {
        final int length = GameMain.partyIds.length;
        switch (keyCode) {
            // -7 breaks to the final changeScene(60) and returns to the grid; a successful use
            // ends the same way.
            case -7: {
                break;
            }
            case -6:
            case -5: {
                final short[] slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol]);
                // When canUseItem refuses, the handler returns and the target list stays open.
                if (GameMain.canUseItem((byte)GameMain.partyIds[GameMenu2.selectedSlot], slot)) {
                    if (GameMenu2.selectedSlot == -1) {
                        for (int i = 0; i < length; ++i) {
                            GameMain.applyHealItem(slot, GameMain.roles[GameMain.partyIds[i]]);
                        }
                    }
                    else {
                        GameMain.applyHealItem(slot, GameMain.roles[GameMain.partyIds[GameMenu2.selectedSlot]]);
                    }
                    // One unit of the slot is consumed. setList with reset false then keeps the
                    // selection and window, clamped to the possibly shorter list.
                    GameMain.reduceSlot(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol], 1);
                    setList(GameMain.itemSlots, GameMain.findSlotsByKind(GameMenu2.panelKinds[GameMenu2.selectedPanel]), false);
                    refreshTooltip();
                    break;
                }
                return;
            }
            case -2: {
                // -2 stops at the last member and -1 stops at 0; neither wraps.
                if (GameMenu2.selectedSlot >= 0 && GameMenu2.selectedSlot < length - 1) {
                    ++GameMenu2.selectedSlot;
                    return;
                }
                return;
            }
            case -1: {
                if (GameMenu2.selectedSlot > 0) {
                    --GameMenu2.selectedSlot;
                    return;
                }
                return;
            }
            default: {
                return;
            }
        }
        MessageBox.changeScene((byte)60);
    }
    
    static void drawEquipment() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        final Unit unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]];
        // The member tab is highlighted everywhere except the main menu (scene 3).
        if (MessageBox.scene == 3) {
            drawPartyTabs(x + 8, y + 35, -1);
        }
        else {
            drawPartyTabs(x + 8, y + 35, GameMenu2.partyIndex);
        }
        if (MessageBox.scene == 3) {
            drawHint("\u6309#B\u786e\u5b9a\u952e#D\u8fdb\u5165\u4eba\u7269\u88c5\u5907\u754c\u9762\uff01", 102);
        }
        else if (MessageBox.scene == 36) {
            drawHint("\u6309#B\u5de6\u53f3\u952e#D\u9009\u62e9\u4eba\u7269\uff0c\u6309#B\u786e\u5b9a\u952e#D\u53ef\u66f4\u6362\u88c5\u5907\uff01", 102);
        }
        else if (MessageBox.scene == 37 && unit.equipment[GameMenu2.equipSlot] == null) {
            drawHint("\u6309#B\u786e\u5b9a\u952e#D\u9009\u62e9\u88c5\u5907\uff01", 102);
        }
        final short spriteId = GameMain.partyIds[GameMenu2.partyIndex];
        final int figureY = y + 87;
        final int figureX = x + 33;
        DrawUtil.drawImage(11, 76, figureX - 8, figureY + 10, (byte)2, (byte)0, 10000);
        DrawUtil.drawSprite(10, spriteId, FileLoader.spriteFrames[spriteId], FileLoader.spriteClipData[spriteId], figureX, figureY + 7, (MessageBox.tick % 16 < 8) ? 0 : 1, false, (byte)2, 10000);
        // Five slot frames around the figure, at the same relative offsets as slotOffsets below.
        DrawUtil.drawRegion(11, 61, figureX - 25, figureY - 11, 0, 0, 20, 20, (byte)2, (byte)0, 10000);
        DrawUtil.drawRegion(11, 61, figureX + 25, figureY - 11, 20, 20, 20, 20, (byte)2, (byte)0, 10000);
        DrawUtil.drawRegion(11, 61, figureX - 28, figureY + 20, 0, 20, 20, 20, (byte)2, (byte)0, 10000);
        DrawUtil.drawRegion(11, 61, figureX + 28, figureY + 20, 20, 40, 20, 20, (byte)2, (byte)0, 10000);
        DrawUtil.drawRegion(11, 61, figureX, figureY + 34, 0, 40, 20, 20, (byte)2, (byte)0, 10000);
        final int slotsY = y + 86;
        final int slotsX = x + 34;
        // Index i is the equipment slot, matching equipSlot and unit.equipment[i]. Element [1] of
        // an equipped entry is the packed cell that unpackId reads.
        final int[][] slotOffsets = { { -25, -11 }, { 25, -11 }, { -28, 20 }, { 28, 20 }, { 0, 34 } };
        for (int i = 0; i < 5; ++i) {
            if (unit.equipment[i] != null) {
                DrawUtil.drawTile(11, 22, slotsX + slotOffsets[i][0], slotsY + slotOffsets[i][1], 36, 1, GameMain.equipDefs[GameMain.unpackId(unit.equipment[i][1])].icon - 17, 0, (byte)2, (byte)0, 10000);
            }
        }
        final int gridX = x + 85;
        final int gridY = y + 53;
        DrawUtil.drawRect(gridX, gridY, 72, 69, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(gridX, gridY, 72, 69, false, (byte)0, 3021583, 10000);
        DrawUtil.drawRect(gridX + 1, gridY + 1, 70, 67, false, (byte)0, 11967076, 10000);
        // A 3x3 grid of empty cells that the picker's drawItemList fills.
        drawCellGrid(gridX + 3, gridY + 3, 23, 23, 9, 3, 10000);
        DrawUtil.drawImage(11, 43, x + 5, y + 125, (byte)0, (byte)0, 10000);
        // Attack, defense, evasion and critChance are drawn about 41 px apart along one row.
        DrawUtil.drawNumber(unit.attack, 11, 30, x + 46 - 12, y + 130, 10, 1, (byte)3, 10000);
        DrawUtil.drawNumber(unit.defense, 11, 30, x + 87 - 12, y + 130, 10, 1, (byte)3, 10000);
        DrawUtil.drawNumber(unit.evasion, 11, 30, x + 128 - 12, y + 130, 10, 1, (byte)3, 10000);
        DrawUtil.drawNumber(unit.critChance, 11, 30, x + 168 - 12, y + 130, 10, 1, (byte)3, 10000);
        DrawUtil.drawImage(11, 59, x + 162, y + 55, (byte)0, (byte)0, 10000);
        drawTextFrame(x + 7, y + 143, 162, 41);
        drawSoftKeys(1, 0);
    }
    
    private static void drawTextFrame(final int x, final int y, final int w, final int h) {
        // Same fill-and-two-outlines frame as the grids, used as the text box under several pages.
        DrawUtil.drawRect(x, y, 162, h, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(x, y, 162, h, false, (byte)0, 3021583, 10000);
        DrawUtil.drawRect(x + 1, y + 1, 160, h - 2, false, (byte)0, 11967076, 10000);
    }
    
    static void handleEquipPartyKey(final int keyCode) {
        final int length = GameMain.partyIds.length;
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene((byte)3);
                break;
            }
            // Confirm builds the candidate list for the current member and slot from
            // GameMain.roleEquipTypes, resets the picker counter and opens the slot view (scene
            // 37).
            case -6:
            case -5: {
                // roleEquipTypes for this member and slot selects which stored equipment is
                // offered.
                setList(GameMain.itemSlots, GameMain.findSlotsMatching(FileLoader.roleEquipTypes[GameMain.partyIds[GameMenu2.partyIndex]][GameMenu2.equipSlot]), true);
                refreshTooltip();
                GameMenu2.animStep = 0;
                GameMenu2.animating = true;
                MessageBox.changeScene((byte)37);
                return;
            }
            case -4: {
                // Changing member resets the slot to 0 and rebuilds the tooltip for that slot.
                GameMenu2.partyIndex = (GameMenu2.partyIndex + 1) % length;
                GameMenu2.equipSlot = 0;
                refreshEquipTooltip();
                return;
            }
            case -3: {
                GameMenu2.partyIndex = (GameMenu2.partyIndex + length - 1) % length;
                GameMenu2.equipSlot = 0;
                refreshEquipTooltip();
                return;
            }
            case -2: {
                // -2 and -1 cycle slots 0-4 in index order here, unlike the positional moves in
                // handleEquipSlotKey.
                GameMenu2.equipSlot = (GameMenu2.equipSlot + 1) % 5;
                refreshEquipTooltip();
                return;
            }
            case -1: {
                GameMenu2.equipSlot = (GameMenu2.equipSlot + 5 - 1) % 5;
                refreshEquipTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void handleEquipSlotKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene((byte)36);
                break;
            }
            case -6:
            case -5: {
                // Rebuilds the candidate list for the current member and slot, then opens the
                // picker (scene 38) with its counter at 0.
                setList(GameMain.itemSlots, GameMain.findSlotsMatching(FileLoader.roleEquipTypes[GameMain.partyIds[GameMenu2.partyIndex]][GameMenu2.equipSlot]), true);
                refreshTooltip();
                GameMenu2.animStep = 0;
                GameMenu2.animating = true;
                MessageBox.changeScene((byte)38);
                return;
            }
            case -4: {
                // Slots 0 and 2 form the left column, 1 and 3 the right, with 4 centred below.
                // Horizontal moves swap columns; from 4, -4 goes to 3 and -3 goes to 2.
                switch (GameMenu2.equipSlot) {
                    case 0:
                    case 2: {
                        ++GameMenu2.equipSlot;
                        break;
                    }
                    case 1:
                    case 3:
                    case 4: {
                        --GameMenu2.equipSlot;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                refreshEquipTooltip();
                return;
            }
            case -3: {
                switch (GameMenu2.equipSlot) {
                    case 0:
                    case 2: {
                        ++GameMenu2.equipSlot;
                        break;
                    }
                    case 1:
                    case 3: {
                        --GameMenu2.equipSlot;
                        break;
                    }
                    case 4: {
                        GameMenu2.equipSlot -= 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                refreshEquipTooltip();
                return;
            }
            case -2: {
                // -2 moves down: 0 to 2, 1 to 3, 2 and 3 to 4, and 4 wraps to 0.
                switch (GameMenu2.equipSlot) {
                    case 0:
                    case 1: {
                        GameMenu2.equipSlot += 2;
                        break;
                    }
                    case 2:
                    case 3: {
                        GameMenu2.equipSlot = 4;
                        break;
                    }
                    case 4: {
                        GameMenu2.equipSlot = 0;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                refreshEquipTooltip();
                return;
            }
            case -1: {
                // -1 moves up: 0 and 1 to 4, 2 to 0, 3 to 1, and 4 to 2.
                switch (GameMenu2.equipSlot) {
                    case 0:
                    case 1: {
                        GameMenu2.equipSlot = 4;
                        break;
                    }
                    case 2:
                    case 3: {
                        GameMenu2.equipSlot -= 2;
                        break;
                    }
                    case 4: {
                        GameMenu2.equipSlot = 2;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                refreshEquipTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    private static void refreshEquipTooltip() {
        final Unit unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]];
        // The equipped entry is wrapped in a temporary slot {0, cell, 1} whose cell packCell(1,
        // ...) builds from the entry's [1], because buildItemDescription reads only slot[1].
        if (GameMenu2.equipSlot < unit.equipment.length && unit.equipment[GameMenu2.equipSlot] != null) {
            GameMenu2.tooltipChars = buildItemDescription(new short[] { 0, GameMain.packCell(1, unit.equipment[GameMenu2.equipSlot][1]), 1 });
        }
        else {
            GameMenu2.tooltipChars = new char[][] { { ' ' }, { 'D' } };
        }
    }
    
    static void drawEquipPicker() {
        drawEquipment();
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        // The clip limits the picker to the top pickerClipHeight px of the panel; the full-screen
        // clip is restored afterwards so later draws are not cut.
        DrawUtil.setClip(x, y, 176, GameMenu2.pickerClipHeight, 10000);
        // Layout 0 draws the 3x3 picker with 9 cells.
        drawItemList(x, y, 3, 2, 1, 9, 0, true);
        DrawUtil.setClip(TileMap.cameraX, TileMap.cameraY, TileMap.screenWidth, TileMap.screenHeight, 10000);
        // animStep counts frames since the picker opened.
        ++GameMenu2.animStep;
    }
    
    static void handleEquipPickerKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                GameMenu2.animStep = 0;
                GameMenu2.animating = false;
                MessageBox.changeScene((byte)37);
                break;
            }
            case -6:
            case -5: {
                // Position 0 unequips the slot. Other positions equip the stored entry only if the
                // member's level reaches requiredLevel; otherwise a message is shown and the
                // picker stays open.
                if (GameMenu2.selectedIndex < GameMenu2.itemIds.length) {
                    final Unit unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]];
                    if (GameMenu2.selectedIndex == 0) {
                        GameMain.unequipSlot(unit, GameMenu2.equipSlot);
                    }
                    else {
                        final short[] slot = (short[])GameMain.itemSlots.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]);
                        if (unit.level < GameMain.equipDefs[GameMain.unpackId(slot[1])].requiredLevel) {
                            MessageBox.loadMessages(new String[] { "\u7b49\u7ea7\u4e0d\u8db3\uff01" });
                            return;
                        }
                        GameMain.equipFromSlot(unit, GameMenu2.equipSlot, GameMenu2.itemIds[GameMenu2.selectedIndex]);
                    }
                    GameMenu2.animStep = 0;
                    GameMenu2.animating = false;
                    // Stats are recomputed after any equipment change.
                    unit.refreshStats();
                }
                // The slot view is reopened even when the selection lies past the list end and
                // nothing changed.
                MessageBox.changeScene((byte)37);
                return;
            }
            case -4: {
                // -4 and -3 wrap the column within its row of three; position 5 (row 1, column 2)
                // moves to 3 on -4. Positions past the list end are allowed, and refreshTooltip
                // shows the placeholder for them.
                if (GameMenu2.selectedIndex % 3 < 2) {
                    ++GameMenu2.selectedIndex;
                }
                else {
                    GameMenu2.selectedIndex -= 2;
                }
                // Keeps the selection inside a 9-cell window.
                if (GameMenu2.selectedIndex >= GameMenu2.listOffset + 9) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex - 9 + 1;
                }
                refreshTooltip();
                return;
            }
            case -3: {
                if (GameMenu2.selectedIndex % 3 > 0) {
                    --GameMenu2.selectedIndex;
                }
                else {
                    GameMenu2.selectedIndex += 2;
                }
                if (GameMenu2.selectedIndex < GameMenu2.listOffset) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex;
                }
                refreshTooltip();
                return;
            }
            case -2: {
                // -2 and -1 wrap the row within 0..2 by adding or removing 3 or 6; position 7 (row
                // 2) moves to 1 on -2.
                if (GameMenu2.selectedIndex / 3 < 2) {
                    GameMenu2.selectedIndex += 3;
                }
                else {
                    GameMenu2.selectedIndex -= 6;
                }
                refreshTooltip();
                return;
            }
            case -1: {
                if (GameMenu2.selectedIndex / 3 > 0) {
                    GameMenu2.selectedIndex -= 3;
                }
                else {
                    GameMenu2.selectedIndex += 6;
                }
                refreshTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawSkills() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        final Unit unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]];
        // The member tab is highlighted only in scenes 33, 41 and 42.
        if (MessageBox.scene != 33 && MessageBox.scene != 41 && MessageBox.scene != 42) {
            drawPartyTabs(x + 8, y + 35, -1);
        }
        else {
            drawPartyTabs(x + 8, y + 35, GameMenu2.partyIndex);
        }
        if (MessageBox.scene == 3) {
            drawHint("\u6309#B\u786e\u5b9a\u952e#D\u8fdb\u5165\u6280\u80fd\u754c\u9762\uff01", 100);
        }
        else if (MessageBox.scene == 33) {
            drawHint("\u6309#B\u5de6\u53f3\u952e#D\u9009\u62e9\u4eba\u7269\uff0c\u6309#B\u786e\u5b9a\u952e#D\u53ef\u67e5\u770b\u6216\u5b66\u4e60\u6280\u80fd\uff01", 100);
        }
        // Scene 42, opened from row 2 of the tree view, draws its own list, so the tree panels are
        // skipped.
        if (MessageBox.scene != 42) {
            DrawUtil.drawImage(11, 44, x + 16, y + 54, (byte)0, (byte)0, 10005);
            DrawUtil.drawImage(11, 44, x + 104, y + 54, (byte)0, (byte)0, 10005);
            // In scene 41, subStep 0 is the active tree, 1 the passive tree and 2 the bottom
            // button. The selected tree box blinks by switching frame rows every 8 ticks.
            if (MessageBox.subStep < 2 && MessageBox.scene == 41) {
                DrawUtil.drawRegion(11, 46, x + 16 + 89 * MessageBox.subStep, y + 70, 0, 24 * (MessageBox.tick / 8 % 2), 58, 24, (byte)0, (byte)0, 10010);
                DrawUtil.drawRegion(11, 45, x + 25, y + 62, (MessageBox.subStep == 0) ? 39 : 0, 0, 39, 39, (byte)0, (byte)0, 10005);
            }
            else {
                DrawUtil.drawRegion(11, 45, x + 25, y + 62, 0, 0, 39, 39, (byte)0, (byte)0, 10005);
            }
            DrawUtil.drawRegion(11, 45, x + 114, y + 62, (MessageBox.subStep == 1) ? 39 : 0, 39, 39, 39, (byte)0, (byte)0, 10005);
            DrawUtil.drawRegion(11, 47, x + 21, y + 108, 0, 0, 6, 5, (byte)0, (byte)0, 10005);
            DrawUtil.drawRegion(11, 47, x + 60, y + 108, 6, 0, 6, 5, (byte)0, (byte)0, 10005);
            DrawUtil.drawRegion(11, 47, x + 111, y + 108, 0, 0, 6, 5, (byte)0, (byte)0, 10005);
            DrawUtil.drawRegion(11, 47, x + 150, y + 108, 6, 0, 6, 5, (byte)0, (byte)0, 10005);
            // Points spent on each tree, under the two boxes.
            DrawUtil.drawNumber(unit.activePoints, 11, 30, x + 42, y + 112, 10, 0, (byte)5, 10000);
            DrawUtil.drawNumber(unit.passivePoints, 11, 30, x + 132, y + 112, 10, 0, (byte)5, 10000);
            DrawUtil.drawImage(11, 10, x + 8, y + 115, (byte)0, (byte)0, 10000);
            DrawUtil.drawImage(11, 10, x + 83, y + 115, (byte)0, (byte)1, 10000);
            DrawUtil.drawRegion(11, 36, x + 5, y + 120, 0, (MessageBox.subStep == 2) ? 16 : 0, 69, 16, (byte)0, (byte)0, 10000);
            DrawUtil.drawImage(11, 54, x + 100, y + 120, (byte)0, (byte)0, 10000);
            DrawUtil.drawNumber(GameMain.potential, 11, 29, x + 155, y + 131, 10, 0, (byte)5, 10005);
            if (MessageBox.scene == 41) {
                int arrowX = x;
                int arrowY = y;
                switch (MessageBox.subStep) {
                    case 0: {
                        arrowX += 70;
                        arrowY += 100;
                        break;
                    }
                    case 1: {
                        arrowX += 155;
                        arrowY += 100;
                        break;
                    }
                    case 2: {
                        arrowX += 70;
                        arrowY += 130;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                DrawUtil.drawImage(11, 8, arrowX, arrowY + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10005);
            }
            if (MessageBox.scene == 41) {
                final char[][] chars = new char[2][];
                if (MessageBox.subStep == 0) {
                    // Shows the points still missing and the next active skill, whose skillDefs
                    // index is unit.skillSlots[activeLevel + 1][0].
                    if (unit.activeLevel < GameMenu2.activeExpTable.length) {
                        final RoleRecord roleRecord = GameMain.skillDefs[unit.skillSlots[unit.activeLevel + 1][0]];
                        parseRichText("#D\u8fd8\u5dee#B" + GameMenu2.pointsCost + "#D\u70b9\u5b66\u4f1a#B" + roleRecord.name + "#D\uff0c" + roleRecord.description, chars);
                    }
                    else {
                        parseRichText("#D\u4e3b\u52a8\u6280\u80fd\u5df2\u5168\u90e8\u5b66\u4f1a", chars);
                    }
                }
                else if (MessageBox.subStep == 1) {
                    // Passive text names the next regular tier while rank is below the last index.
                    // After that it names the repeatable tier with bonusPoints * 3 + 3 percent (2
                    // repeats give 9%) until bonusPoints reaches 10. pointsCost must be current
                    // for this tree, which is why handleSkillKey recomputes it on each tree
                    // switch.
                    if (unit.rank < GameMenu2.passiveExpTable.length - 1) {
                        parseRichText("#D\u8fd8\u5dee#B" + GameMenu2.pointsCost + "#D\u70b9\u5b66\u4f1a#B" + GameMenu2.skillNames[unit.type][unit.rank] + "#D\uff0c" + GameMenu2.skillDescs[unit.type][unit.rank], chars);
                    }
                    else if (GameMenu2.bonusPoints < 10) {
                        parseRichText("#D\u8fd8\u5dee#B" + GameMenu2.pointsCost + "#D\u70b9\u5b66\u4f1a#B" + GameMenu2.skillNames[unit.type][GameMenu2.passiveExpTable.length - 1] + "#D\uff0c" + GameMenu2.skillDescs[unit.type][GameMenu2.passiveExpTable.length - 1] + (GameMenu2.bonusPoints * 3 + 3) + "%", chars);
                    }
                    else {
                        parseRichText("#D\u88ab\u52a8\u6280\u80fd\u5df2\u5168\u90e8\u5b66\u4f1a", chars);
                    }
                }
                else if (MessageBox.subStep == 2) {
                    parseRichText("#B\u6309\u786e\u5b9a\u952e#D\u67e5\u770b\u5df2\u5b66\u6280\u80fd", chars);
                }
                else {
                    parseRichText("", chars);
                }
                // Text box below the trees; with wrap 8 and a 45-px box it scrolls past two lines.
                drawRichText(chars, x + 10, y + 140, 150, 45, 8, 10010);
            }
        }
        drawTextFrame(x + 7, y + 138, 162, 48);
        drawSoftKeys(1, 0);
    }
    
    /**
     * Turns a unit's spent skill points into a tier level. Each table entry is the cost of the
     * next tier, paid in order from the running remainder. The first tier the remainder cannot pay
     * sets pointsCost to the amount still missing. tree is 0 for the active tree and 1 for the
     * passive tree; any other tree only clears pointsCost. Example with activePoints 8: tiers
     * costing 0, 3 and 5 are paid (level 3, remainder 0), then 7 > 0, so pointsCost becomes 7.
     */
    static void updateSkillProgress(final Unit unit, final int tree) {
        // Starts from 0 so an unknown tree leaves no stale cost. Levels are written only for paid
        // tiers; if no tier is paid, rank keeps its previous value.
        GameMenu2.pointsCost = 0;
        if (tree == 0) {
            int points = unit.activePoints;
            for (int i = 0; i < GameMenu2.activeExpTable.length; ++i) {
                if (GameMenu2.activeExpTable[i] > points) {
                    GameMenu2.pointsCost = (byte)(GameMenu2.activeExpTable[i] - points);
                    return;
                }
                points -= GameMenu2.activeExpTable[i];
                unit.activeLevel = (byte)(i + 1);
            }
        }
        else if (tree == 1) {
            // Same payment loop on passivePoints, with break instead of return so that the repeat
            // check below runs.
            int points = unit.passivePoints;
            for (int j = 0; j < GameMenu2.passiveExpTable.length; ++j) {
                if (GameMenu2.passiveExpTable[j] > points) {
                    GameMenu2.pointsCost = (byte)(GameMenu2.passiveExpTable[j] - points);
                    break;
                }
                points -= GameMenu2.passiveExpTable[j];
                unit.rank = (byte)(j + 1);
            }
            // Past the last passive tier the final tier repeats, each repeat raising the bonus level.
            if (unit.rank == GameMenu2.passiveExpTable.length) {
                // Points 90 pay all nine tiers (82 points), leaving 8, so bonusPoints = 8 / 10 + 1
                // = 1 and pointsCost = 10 - 8 = 2.
                GameMenu2.bonusPoints = (short)(points / GameMenu2.passiveExpTable[GameMenu2.passiveExpTable.length - 1] + 1);
                GameMenu2.pointsCost = (byte)(GameMenu2.passiveExpTable[GameMenu2.passiveExpTable.length - 1] - points % GameMenu2.passiveExpTable[GameMenu2.passiveExpTable.length - 1]);
            }
            else {
                GameMenu2.bonusPoints = 0;
            }
        }
    }
    
    static void handleSkillPartyKey(final int keyCode) {
        final int length = GameMain.partyIds.length;
        switch (keyCode) {
            case -7: {
                // In learn mode, -7 is refused with a message while potential remains and
                // otherwise does nothing. Outside learn mode it returns to scene 3.
                if (GameMenu2.skillLearnMode) {
                    if (GameMain.potential > 0) {
                        MessageBox.loadMessages(new String[] { "\u6f5c\u80fd\u70b9\u8fd8\u672a\u5206\u914d\u5b8c" });
                        return;
                    }
                    break;
                }
                MessageBox.changeScene((byte)3);
                break;
            }
            case -6:
            case -5: {
                // Opens the tree view (scene 41) with pointsCost computed for the active tree.
                GameMenu2.selectedSlot = 0;
                final Unit unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]];
                MessageBox.changeScene((byte)41);
                updateSkillProgress(unit, 0);
                return;
            }
            case -4: {
                GameMenu2.partyIndex = (GameMenu2.partyIndex + 1) % length;
                return;
            }
            case -3: {
                GameMenu2.partyIndex = (GameMenu2.partyIndex + length - 1) % length;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawLearnedSkills() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        // Active skills come first (itemIds, skillDefs indices), then passive ones (skillIds,
        // indices into the name tables).
        final int activeCount = GameMenu2.itemIds.length;
        final int passiveCount = GameMenu2.skillIds.length;
        // Highlight bar and arrow at selectedIndex - listOffset in a 3-row window, rows 29 px
        // apart.
        DrawUtil.drawRegion(11, 71, x + 14, y + 56 + (GameMenu2.selectedIndex - GameMenu2.listOffset) * 29, 0, 48, 113, 20, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 8, x + 103, y + 77 + (GameMenu2.selectedIndex - GameMenu2.listOffset) * 29 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10001);
        for (int i = 0; i < 3; ++i) {
            final int index = GameMenu2.listOffset + i;
            String name = "";
            if (index < activeCount) {
                name = GameMain.skillDefs[GameMenu2.itemIds[index]].name;
                // Tile 0 marks active rows and tile 1 marks passive rows.
                DrawUtil.drawTile(11, 25, x + 125, y + 56 + i * 29, 1, 2, 0, 0, (byte)0, (byte)0, 10001);
            }
            else if (index < activeCount + passiveCount) {
                // Passive rows are indexed past the active ones by index - activeCount.
                name = GameMenu2.skillNames[GameMain.partyIds[GameMenu2.partyIndex]][GameMenu2.skillIds[index - activeCount]];
                DrawUtil.drawTile(11, 25, x + 125, y + 56 + i * 29, 1, 2, 0, 1, (byte)0, (byte)0, 10001);
            }
            DrawUtil.drawRegion(11, 71, x + 12, y + 54 + i * 29, 0, 0, 145, 24, (byte)0, (byte)0, 10000);
            DrawUtil.drawText(name, x + 17, y + 58 + i * 29, (byte)0, (index == GameMenu2.selectedIndex) ? 16777145 : 8663318, 10000);
        }
        // Active rows draw the tooltip that refreshSkillDefTooltip built. Passive rows reparse
        // their description into tooltipChars every frame.
        if (GameMenu2.selectedIndex < activeCount) {
            drawRichText(GameMenu2.tooltipChars, x + 10, y + 140, 150, 45, GameMenu2.lineWidth, 10010);
        }
        else if (GameMenu2.selectedIndex < activeCount + passiveCount) {
            parseRichText("#D" + GameMenu2.skillDescs[GameMain.partyIds[GameMenu2.partyIndex]][GameMenu2.skillIds[GameMenu2.selectedIndex - activeCount]], GameMenu2.tooltipChars);
            drawRichText(GameMenu2.tooltipChars, x + 10, y + 140, 150, 45, GameMenu2.lineWidth, 10010);
        }
        // A 3-row window over all active and passive rows.
        drawScrollBar(x + 165, y + 55, 75, 3, activeCount + passiveCount, GameMenu2.selectedIndex, 10000);
    }
    
    static void handleLearnedSkillsKey(final int keyCode) {
        final int activeCount = GameMenu2.itemIds.length;
        final int passiveCount = GameMenu2.skillIds.length;
        switch (keyCode) {
            case -7: {
                // -7 returns to the tree view with the selection reset.
                GameMenu2.selectedIndex = 0;
                MessageBox.changeScene((byte)41);
                break;
            }
            case -6:
            case -5: {
                return;
            }
            case -2: {
                // Down stops at the last row and the window follows to keep 3 rows visible. Only
                // active rows rebuild the tooltip here, because passive rows are parsed in the
                // draw.
                if (GameMenu2.selectedIndex < activeCount + passiveCount - 1) {
                    ++GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex >= GameMenu2.listOffset + 3) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex - 3 + 1;
                }
                if (GameMenu2.selectedIndex < activeCount) {
                    refreshSkillDefTooltip();
                    return;
                }
                break;
            }
            case -1: {
                if (GameMenu2.selectedIndex > 0) {
                    --GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex < GameMenu2.listOffset) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex < activeCount) {
                    refreshSkillDefTooltip();
                    return;
                }
                break;
            }
            default: {
                break;
            }
        }
    }
    
    static void handleSkillKey(final int keyCode) {
        final Unit unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]];
        // In learn mode, keys are ignored until the tutorial passes step 84.
        if ((GameMenu2.skillLearnMode && GameMenu2.tutorialStep > 84) || !GameMenu2.skillLearnMode) {
            switch (keyCode) {
                case -7: {
                    // In learn mode, leaving requires all potential to be spent; it then ends the
                    // mode and returns to scene 7. Otherwise -7 goes back to the member view.
                    if (GameMenu2.skillLearnMode) {
                        if (GameMain.potential > 0) {
                            MessageBox.loadMessages(new String[] { "\u6f5c\u80fd\u70b9\u8fd8\u672a\u5206\u914d\u5b8c" });
                            return;
                        }
                        GameMenu2.skillLearnMode = false;
                        GameMenu2.tutorialPending = false;
                        GameMenu2.tutorialStep = 0;
                        MessageBox.changeScene((byte)7);
                        return;
                    }
                    MessageBox.changeScene((byte)33);
                    break;
                }
                case -6:
                case -5: {
                    switch (MessageBox.subStep) {
                        case 0: {
                            // Active tree: one potential point moves into activePoints,
                            // updateSkillProgress recomputes the level, and a message names the
                            // new skill when the level rose. A full tree ignores the key.
                            if (unit.activeLevel == GameMenu2.activeExpTable.length) {
                                return;
                            }
                            if (GameMain.potential > 0) {
                                --GameMain.potential;
                                ++unit.activePoints;
                                final byte activeLevel = unit.activeLevel;
                                updateSkillProgress(unit, 0);
                                if (unit.activeLevel > activeLevel) {
                                    MessageBox.loadMessages(new String[] { "\u5b66\u4f1a\u4e3b\u52a8\u6280\u80fd", "#B" + GameMain.skillDefs[unit.skillSlots[unit.activeLevel][0]].name });
                                }
                                break;
                            }
                            MessageBox.loadMessages(new String[] { "\u6f5c\u80fd\u70b9\u4e0d\u8db3\uff01", "\u5728\u5546\u57ce\u4e2d\u53ef\u8d2d\u4e70" });
                            break;
                        }
                        case 1: {
                            // The passive tree is full once all tiers are paid and 10 repeats are
                            // bought.
                            if (unit.rank == GameMenu2.passiveExpTable.length && GameMenu2.bonusPoints >= 10) {
                                return;
                            }
                            if (GameMain.potential > 0) {
                                --GameMain.potential;
                                ++unit.passivePoints;
                                // The cost before spending decides. When only 1 point was missing,
                                // this point completes a tier, so the message names
                                // skillNames[type][rank - 1] and stats are refreshed.
                                final byte pointsCost = GameMenu2.pointsCost;
                                updateSkillProgress(unit, 1);
                                if (pointsCost == 1) {
                                    MessageBox.loadMessages(new String[] { "\u5b66\u4f1a\u88ab\u52a8\u6280\u80fd", "#B" + GameMenu2.skillNames[unit.type][unit.rank - 1] });
                                    // exp is saved and restored around refreshStats, so learning a
                                    // passive skill cannot change the unit's experience.
                                    final int exp = unit.exp;
                                    unit.refreshStats();
                                    unit.exp = exp;
                                }
                                break;
                            }
                            MessageBox.loadMessages(new String[] { "\u6f5c\u80fd\u70b9\u4e0d\u8db3\uff01", "\u5728\u5546\u57ce\u4e2d\u53ef\u8d2d\u4e70" });
                            break;
                        }
                        case 2: {
                            // Row 2 opens the learned list: active skills go into itemIds with no
                            // items vector, passive entries into skillIds.
                            setList(null, GameMain.collectLearnedSkills(unit), true);
                            GameMenu2.skillIds = GameMain.buildSkillRange(unit);
                            refreshSkillDefTooltip();
                            MessageBox.changeScene((byte)42);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    // In learn mode, spending the last point acts as -7 and ends the mode.
                    if (GameMain.potential == 0 && GameMenu2.skillLearnMode) {
                        handleSkillKey(-7);
                        return;
                    }
                    break;
                }
                case -4:
                case -3: {
                    // -4 and -3 toggle between the two trees and recompute pointsCost for the tree
                    // now shown; from row 2 they do nothing.
                    if (MessageBox.subStep == 0) {
                        MessageBox.subStep = 1;
                        updateSkillProgress(unit, 1);
                        return;
                    }
                    if (MessageBox.subStep == 1) {
                        MessageBox.subStep = 0;
                        updateSkillProgress(unit, 0);
                        return;
                    }
                    break;
                }
                case -2: {
                    // -2 selects the bottom button (row 2); -1 returns to the active tree.
                    MessageBox.subStep = 2;
                    return;
                }
                case -1: {
                    MessageBox.subStep = 0;
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    static void drawTasks() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        if (MessageBox.scene == 3) {
            drawHint("\u6309#B\u786e\u5b9a\u952e#D\u53ef\u67e5\u770b\u4efb\u52a1\uff01", 75);
        }
        // Two header halves per tab; regions 0 and 2 are the highlighted versions of the left and
        // right halves. Tab 0 uses 0 and 3, tab 1 uses 1 and 2, and any other value, including -1,
        // uses 1 and 3.
        final int[][] tabRegions = { { 0, 0, 76, 12 }, { 76, 0, 63, 12 }, { 0, 12, 76, 12 }, { 76, 12, 63, 12 } };
        switch (GameMenu2.taskTab) {
            case 0: {
                DrawUtil.drawRegion(11, 26, x + 12, y + 35, tabRegions[0], (byte)0, (byte)0, 10000);
                DrawUtil.drawRegion(11, 26, x + 97, y + 35, tabRegions[3], (byte)0, (byte)0, 10000);
                break;
            }
            case 1: {
                DrawUtil.drawRegion(11, 26, x + 12, y + 35, tabRegions[1], (byte)0, (byte)0, 10000);
                DrawUtil.drawRegion(11, 26, x + 97, y + 35, tabRegions[2], (byte)0, (byte)0, 10000);
                break;
            }
            default: {
                DrawUtil.drawRegion(11, 26, x + 12, y + 35, tabRegions[1], (byte)0, (byte)0, 10000);
                DrawUtil.drawRegion(11, 26, x + 97, y + 35, tabRegions[3], (byte)0, (byte)0, 10000);
                break;
            }
        }
        DrawUtil.drawImage(11, 10, x + 8, y + 50, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 83, y + 50, (byte)0, (byte)1, 10000);
        switch (GameMenu2.taskTab) {
            // Tab 1 is a scrolling list of three 29-px rows with a detail box below. Other values
            // show only the first task and a taller detail box.
            case 1: {
                if (GameMenu2.itemIds.length > 0) {
                    DrawUtil.drawRegion(11, 71, x + 14, y + 56 + (GameMenu2.selectedIndex - GameMenu2.listOffset) * 29, 0, 48, 113, 20, (byte)0, (byte)0, 10000);
                }
                for (int row = 0; row < 3; ++row) {
                    final int index = GameMenu2.listOffset + row;
                    DrawUtil.drawRegion(11, 71, x + 12, y + 54 + row * 29, 0, 0, 145, 24, (byte)0, (byte)0, 10000);
                    if (index < GameMenu2.itemIds.length) {
                        final short[] task = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[index]);
                        final String name = TaskManager.taskNames[task[1]][0];
                        // Rows whose task state is 3 get an extra mark.
                        if (TaskManager.taskStates[task[1]] == 3) {
                            DrawUtil.drawImage(11, 57, x + 122, y + 52 + row * 29, (byte)0, (byte)0, 10000);
                        }
                        DrawUtil.drawText(name, x + 17, y + 58 + row * 29, (byte)0, (index == GameMenu2.selectedIndex) ? 16777145 : 8663318, 10000);
                    }
                }
                drawScrollBar(x + 165, y + 55, 75, 3, GameMenu2.itemIds.length, GameMenu2.selectedIndex, 10000);
                drawTextFrame(x + 7, y + 137, 162, 46);
                drawSideText(x + 10, y + 140, 150, 40);
                break;
            }
            default: {
                DrawUtil.drawRegion(11, 71, x + 12, y + 62, 0, 0, 145, 24, (byte)0, (byte)0, 10000);
                drawTextFrame(x + 7, y + 105, 162, 77);
                // taskTab -1 hides the detail; drawMainMenu sets it outside scene 30.
                if (GameMenu2.itemIds != null && GameMenu2.itemIds.length > 0 && GameMenu2.taskTab != -1) {
                    final short[] task = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[0]);
                    DrawUtil.drawText(TaskManager.taskNames[task[1]][0], x + 17, y + 66, (byte)0, 8663318, 10000);
                    drawSideText(x + 10, y + 108, 150, 70);
                }
                break;
            }
        }
        if (MessageBox.scene != 3) {
            // The arrow sits over the selected tab, 80 px per tab, and is not drawn in the main
            // menu.
            DrawUtil.drawImage(11, 8, x + 83 + GameMenu2.taskTab * 80, y + 44 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10001);
        }
        drawSoftKeys(-1, 0);
    }
    
    static void handleTaskKey(final int keyCode) {
        // Tab 0 shows a single task, so navigation there is limited to position 0.
        final int rowCount = (GameMenu2.taskTab == 0) ? 1 : GameMenu2.itemIds.length;
        switch (keyCode) {
            case -7: {
                GameMenu2.taskTab = -1;
                // Leaving resets taskTab to -1 and returns to the scene that was active before.
                MessageBox.changeScene(MessageBox.prevScene);
                break;
            }
            case -6:
            case -5: {
                return;
            }
            case -4: {
                // -4 and -3 change tab without wrap, bounded by taskTabs.length. The list is
                // reloaded at the top even when the tab did not change.
                if (GameMenu2.taskTab < GameMenu2.taskTabs.length - 1) {
                    ++GameMenu2.taskTab;
                }
                setList(TaskManager.activeTasks, TaskManager.findTasksOnTab(GameMenu2.taskTab), true);
                refreshTaskText();
                return;
            }
            case -3: {
                if (GameMenu2.taskTab > 0) {
                    --GameMenu2.taskTab;
                }
                setList(TaskManager.activeTasks, TaskManager.findTasksOnTab(GameMenu2.taskTab), true);
                refreshTaskText();
                return;
            }
            case -2: {
                // Down and up move within rowCount and keep a 3-row window, updating the side text
                // each time.
                if (GameMenu2.selectedIndex < rowCount - 1) {
                    ++GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex >= GameMenu2.listOffset + 3) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex - 3 + 1;
                }
                refreshTaskText();
                return;
            }
            case -1: {
                if (GameMenu2.selectedIndex > 0) {
                    --GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex < GameMenu2.listOffset) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex;
                }
                refreshTaskText();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawSystemMenu() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        DrawUtil.drawImage(11, 10, x + 8, y + 40, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 83, y + 40, (byte)0, (byte)1, 10000);
        DrawUtil.drawImage(11, 10, x + 8, y + 180, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 83, y + 180, (byte)0, (byte)1, 10000);
        // Labels 19 px apart, each a tile row chosen by menuLabels; the arrow appears only in
        // scene 29.
        for (int i = 0; i < GameMenu2.menuLabels.length; ++i) {
            DrawUtil.drawTile(11, 5, x + 33, y + 47 + i * 19, 1, 10, 0, GameMenu2.menuLabels[i], (byte)0, (byte)0, 10000);
            if (GameMenu2.selectedMenu == i && MessageBox.scene == 29) {
                DrawUtil.drawImage(11, 8, x + 142, y + 27 + i * 19 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)0, (byte)0, 10005);
            }
        }
        drawSoftKeys(1, 0);
    }
    
    static void handleSystemMenuKey(final int keyCode) {
        final int length = GameMenu2.menuLabels.length;
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene((byte)3);
                break;
            }
            case -6:
            case -5: {
                // Entries 0 to 4 open scenes 12, 27, 4, 5 and 76.
                switch (GameMenu2.selectedMenu) {
                    case 0: {
                        MessageBox.changeScene((byte)12);
                        return;
                    }
                    case 1: {
                        MessageBox.changeScene((byte)27);
                        return;
                    }
                    case 2: {
                        MessageBox.changeScene((byte)4);
                        return;
                    }
                    case 3: {
                        MessageBox.changeScene((byte)5);
                        return;
                    }
                    case 4: {
                        MessageBox.changeScene((byte)76);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                return;
            }
            case -2: {
                // -2 and -1 wrap over menuLabels.length.
                GameMenu2.selectedMenu = (GameMenu2.selectedMenu + 1) % length;
                return;
            }
            case -1: {
                GameMenu2.selectedMenu = (GameMenu2.selectedMenu + length - 1) % length;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawBounties() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        final int[][] frameRegions = { { 0, 0, 13, 50 }, { 13, 0, 14, 31 }, { 27, 0, 14, 31 }, { 13, 31, 20, 18 } };
        if (MessageBox.scene == 3) {
            drawHint("\u6309#B\u786e\u5b9a\u952e#D\u53ef\u67e5\u770b\u6c5f\u6e56\u5956\u52b1\uff01", 75);
        }
        // Scene 43 shows the story page: two side markers that shift 2 px every other 6-tick
        // period, scrolling text and the countdown.
        if (MessageBox.scene == 43) {
            DrawUtil.drawRegion(11, 4, x + 8 - ((MessageBox.tick / 6 % 2 == 0) ? 2 : 0), y + 53, 0, 0, 14, 11, (byte)0, (byte)0, 10005);
            DrawUtil.drawRegion(11, 4, x + 157 + ((MessageBox.tick / 6 % 2 == 0) ? 2 : 0), y + 53, 14, 0, 14, 11, (byte)0, (byte)2, 10005);
            // The text is split into lines of lineWidth characters and drawn 17 px apart inside a
            // 150x70 clip.
            final String[] lines = MessageBox.splitText(GameMenu2.storyTexts[GameMenu2.storyIndex], GameMenu2.lineWidth);
            final int textY = y + 110;
            final int textX = x + 10;
            DrawUtil.setClip(textX, textY, 150, 70, 10010);
            final int length = lines.length;
            // A key press restarts the scroll after a 20-frame delay.
            if (MessageBox.keyDown) {
                GameMenu2.marqueeDelay = 20;
                GameMenu2.marqueeOffset = 0;
            }
            // Only more than 4 lines scroll, since 70 px holds four rows of 17. After the last
            // line passes the top, the offset restarts at -75, below the box.
            if (length > 4) {
                if (GameMenu2.marqueeDelay > 0) {
                    --GameMenu2.marqueeDelay;
                }
                if (GameMenu2.marqueeDelay == 0 && ++GameMenu2.marqueeOffset >= length * 17) {
                    GameMenu2.marqueeOffset = -75;
                }
            }
            for (int i = 0; i < length; ++i) {
                DrawUtil.drawText(lines[i], textX, textY + i * 17 - GameMenu2.marqueeOffset, (byte)0, 15720599, 10010);
            }
            // The clip is reset to a fixed 240x320 area at the camera.
            DrawUtil.setClip(TileMap.cameraX, TileMap.cameraY, 240, 320, 10010);
            // Image 50 is overlaid when this story's flag, StringUtil.flags[81 + icon], is 1, or
            // when fadeState is 1 and fadeTimer is at most 50.
            if ((GameMenu2.fadeState == 1 && GameMenu2.fadeTimer <= 50) || StringUtil.flags[81 + GameMenu2.storyIcons[GameMenu2.storyIndex]] == 1) {
                DrawUtil.drawImage(11, 50, x + 50, y + 54, (byte)0, (byte)0, 10100);
            }
            if (GameMenu2.fadeTimer == 0) {
                GameMenu2.keysEnabled = true;
            }
            // While fadeTimer runs, a second copy of image 50 moves 2 px every 3 frames. At 0 it
            // re-enables keys, clears the story state, resets the main tab and returns to scene 7.
            if (GameMenu2.fadeTimer > 0) {
                DrawUtil.drawImage(11, 50, x + 37, y + 54 + 2 * ((GameMenu2.fadeTimer % 6 < 3) ? -1 : 1), (byte)0, (byte)0, 10100);
                if (--GameMenu2.fadeTimer == 0) {
                    GameMenu2.keysEnabled = true;
                    GameMenu2.fadeState = 0;
                    GameMenu2.keysEnabled = true;
                    GameMenu2.storyShown = false;
                    GameMenu2.selectedTab = 0;
                    MessageBox.changeScene((byte)7);
                }
            }
        }
        // Scene 44 shows the rewards: the cursor cell is at selectedIndex, cells 25 px apart, with
        // the reward tooltip below.
        if (MessageBox.scene == 44) {
            DrawUtil.drawImage(11, 8, x + 63 + GameMenu2.selectedIndex * 25, y + 98 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10100);
            DrawUtil.drawRegion(11, 20, x + 46 + GameMenu2.selectedIndex * 25, y + 84, 20, 0, 22, 22, (byte)0, (byte)0, 10006);
            drawRichText(GameMenu2.tooltipChars, x + 10, y + 110, 150, 70, -1, 10010);
        }
        DrawUtil.drawRegion(11, 48, x + 5, y + 50, frameRegions[3], (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 48, x + 71, y + 32, frameRegions[0], (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 48, x + 114, y + 32, frameRegions[0], (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 48, x + 153, y + 50, frameRegions[3], (byte)0, (byte)3, 10000);
        DrawUtil.drawRegion(11, 48, x + 91, y + 36, frameRegions[1], (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 48, x + 136, y + 36, frameRegions[2], (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 76, x + 28, y + 72, (byte)0, (byte)0, 10000);
        // The story's figure, from storyIds.
        DrawUtil.drawSprite(10, GameMenu2.storyIds[GameMenu2.storyIndex], FileLoader.spriteFrames[GameMenu2.storyIds[GameMenu2.storyIndex]], FileLoader.spriteClipData[GameMenu2.storyIds[GameMenu2.storyIndex]], x + 55, y + 75, 0, false, (byte)8, 10000);
        final byte number = GameMenu2.storyNumbers[GameMenu2.storyIndex];
        final int numberY = y + 36;
        final int numberX = x + 72;
        // The number is drawn vertically with numeral glyphs: frame 9 is "ten", frames 0-8 are one to nine.
        if (number <= 10) {
            // A single glyph: 5 draws frame 4.
            DrawUtil.drawNumber(number - 1, 11, 60, numberX, numberY + 16, 10, 0, (byte)0, 10000);
        }
        else if (number < 20) {
            // 11 to 19 draw "ten" then the units glyph; 15 draws frames 9 and 4.
            DrawUtil.drawNumber(9, 11, 60, numberX, numberY + 8, 10, 0, (byte)0, 10000);
            DrawUtil.drawNumber(number % 10 - 1, 11, 60, numberX, numberY + 24, 10, 0, (byte)0, 10000);
        }
        else if (number % 10 == 0) {
            // Multiples of ten from 20 draw the tens glyph then "ten"; 30 draws frames 2 and 9.
            DrawUtil.drawNumber(number / 10 - 1, 11, 60, numberX, numberY + 8, 10, 0, (byte)0, 10000);
            DrawUtil.drawNumber(9, 11, 60, numberX, numberY + 24, 10, 0, (byte)0, 10000);
        }
        else {
            // Other values draw tens, "ten", units; 32 draws frames 2, 9 and 1.
            DrawUtil.drawNumber(number / 10 - 1, 11, 60, numberX, numberY, 10, 0, (byte)0, 10000);
            DrawUtil.drawNumber(9, 11, 60, numberX, numberY + 16, 10, 0, (byte)0, 10000);
            DrawUtil.drawNumber(number % 10 - 1, 11, 60, numberX, numberY + 32, 10, 0, (byte)0, 10000);
        }
        DrawUtil.drawTile(11, 42, x + 117, y + 36, 10, 1, GameMenu2.storyIcons[GameMenu2.storyIndex], 0, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 49, x + 10, y + 86, (byte)0, (byte)0, 10005);
        drawCellGrid(x + 47, y + 85, 25, 23, 5, 5, 10005);
        // Reward cells unpack like slot[1] cells: kind 0 shows an item icon, kind 1 an equipment
        // icon. Ids 1023 and 1022 get the fixed tiles 16 and 17 instead of a definition's icon.
        for (int j = 0; j < GameMenu2.rewardItems[GameMenu2.storyIndex].length; ++j) {
            final short cell = GameMenu2.rewardItems[GameMenu2.storyIndex][j];
            final int cellY = y + 86;
            final int cellX = x + 48 + j * 25;
            final byte kind = GameMain.unpackKind(cell);
            final short id = GameMain.unpackId(cell);
            switch (kind) {
                case 0: {
                    if (id == 1023) {
                        DrawUtil.drawTile(11, 21, cellX, cellY, 18, 1, 16, 0, (byte)0, (byte)0, 10005);
                        break;
                    }
                    if (id == 1022) {
                        DrawUtil.drawTile(11, 21, cellX, cellY, 18, 1, 17, 0, (byte)0, (byte)0, 10005);
                        break;
                    }
                    DrawUtil.drawTile(11, 21, cellX, cellY, 18, 1, GameMain.itemDefs[id].icon, 0, (byte)0, (byte)0, 10005);
                    break;
                }
                case 1: {
                    DrawUtil.drawTile(11, 22, cellX, cellY, 36, 1, GameMain.equipDefs[id].icon - 17, 0, (byte)0, (byte)0, 10005);
                    break;
                }
                default: {
                    break;
                }
            }
        }
        DrawUtil.drawRect(x + 5, y + 83, 166, 23, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(x + 5, y + 107, 166, 75, true, (byte)0, 6045999, 10000);
        drawSoftKeys(1, 0);
    }
    
    static void handleBountyKey(final int keyCode) {
        final int length = GameMenu2.storyIcons.length;
        // Keys are ignored while keysEnabled is false. drawBounties sets it again once fadeTimer is
        // zero.
        if (GameMenu2.keysEnabled) {
            switch (keyCode) {
                case -7: {
                    // Leaving goes to scene 7 when the page was opened with storyShown, otherwise
                    // to scene 3.
                    if (GameMenu2.storyShown) {
                        GameMenu2.storyShown = false;
                        MessageBox.changeScene((byte)7);
                        return;
                    }
                    MessageBox.changeScene((byte)3);
                    break;
                }
                case -6:
                case -5: {
                    // Confirm opens the reward view on the first reward.
                    GameMenu2.selectedIndex = 0;
                    refreshRewardTooltip();
                    MessageBox.changeScene((byte)44);
                    return;
                }
                case -4: {
                    // -4 and -3 flip pages with wrap over the story arrays.
                    GameMenu2.storyIndex = (byte)((GameMenu2.storyIndex + 1) % length);
                    return;
                }
                case -3: {
                    GameMenu2.storyIndex = (byte)((GameMenu2.storyIndex + length - 1) % length);
                    return;
                }
                default: {
                    break;
                }
            }
        }
    }
    
    private static void refreshRewardTooltip() {
        short cell;
        // Cells 1023 and 1022 get fixed texts, the latter with this story's bonusAmounts value,
        // parsed into the existing tooltipChars arrays.
        if ((cell = GameMenu2.rewardItems[GameMenu2.storyIndex][GameMenu2.selectedIndex]) == 1023) {
            parseRichText(wrapDescription("#D\u6076\u4eba\u8eab\u4e0a\u603b\u4f1a\u6709\u82b1\u4e0d\u5b8c\u7684\u91d1\u94f6\u8d22\u5b9d"), GameMenu2.tooltipChars);
            return;
        }
        if (cell == 1022) {
            parseRichText(wrapDescription("#D\u6c5f\u6e56\u7ecf\u5386\u8ba9\u4f60\u63d0\u5347" + GameMenu2.bonusAmounts[GameMenu2.storyIndex] + "\u70b9\u6f5c\u80fd"), GameMenu2.tooltipChars);
            return;
        }
        // Other cells are described through a temporary slot, since buildItemDescription reads
        // only slot[1].
        GameMenu2.tooltipChars = buildItemDescription(new short[] { 0, cell, 1 });
    }
    
    static void handleRewardKey(final int keyCode) {
        final int length = GameMenu2.rewardItems[GameMenu2.storyIndex].length;
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene((byte)43);
                break;
            }
            case -6:
            case -5: {
                return;
            }
            case -4: {
                // -4 and -3 wrap over this story's reward cells.
                GameMenu2.selectedIndex = (GameMenu2.selectedIndex + 1) % length;
                refreshRewardTooltip();
                return;
            }
            case -3: {
                GameMenu2.selectedIndex = (GameMenu2.selectedIndex + length - 1) % length;
                refreshRewardTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawBattleSkillList() {
        // The battle menus use a fixed position (61, 78) from the camera instead of the panel
        // offsets.
        final int x = TileMap.cameraX + 61;
        final int y = TileMap.cameraY + 78;
        final int length = GameMenu2.itemIds.length;
        DrawUtil.drawImage(11, 65, x, y, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 65, x + 59, y, (byte)0, (byte)1, 10000);
        // Highlight at selectedIndex - listOffset in a 4-row window, 25 px per row.
        DrawUtil.drawRegion(11, 81, x + 10, y + 9 + (GameMenu2.selectedIndex - GameMenu2.listOffset) * 25, 0, 48, 113, 20, (byte)0, (byte)0, 10000);
        for (int i = 0; i < 4; ++i) {
            final int index = i + GameMenu2.listOffset;
            DrawUtil.drawRegion(11, 81, x + 8, y + 7 + i * 25, 0, 24, 115, 24, (byte)0, (byte)0, 10000);
            if (index < length) {
                final boolean selected = index == GameMenu2.selectedIndex;
                final RoleRecord roleRecord = GameMain.skillDefs[GameMenu2.itemIds[index]];
                final short mpCost = roleRecord.mpCost;
                final String name = roleRecord.name;
                // The name is drawn without its last two characters, so names must have at least
                // two; the mp cost is drawn at the row's right.
                DrawUtil.drawText(name.substring(0, name.length() - 2), x + 12, y + 8 + i * 25 + 12, (byte)1, selected ? 16777145 : 8663318, 10000);
                DrawUtil.drawNumber(mpCost, 11, 28, x + 108, y + 7 + i * 25 + 12, 10, 1, (byte)7, 10000);
            }
        }
        DrawUtil.drawRoundRect(x + 6, y + 109, 105, 48, 2, 2, true, (byte)0, 6045999, 10000);
        final int boxX = x + 4;
        final int boxY = y + 109;
        DrawUtil.drawRoundRect(boxX, boxY, 110, 48, 4, 4, true, (byte)0, 6045999, 10000);
        // tooltipChars can still be null before any tooltip is built; the box is then left empty.
        if (GameMenu2.tooltipChars != null) {
            drawRichText(GameMenu2.tooltipChars, boxX + 1, boxY + 1, 108, 46, GameMenu2.lineWidth, 10000);
        }
        DrawUtil.drawTile(11, 90, x - 5, y + 163 + 5, 2, 1, 0, 0, (byte)2, (byte)0, 10000);
        DrawUtil.drawTile(11, 90, x + 118 + 5, y + 163 + 5, 2, 1, 1, 0, (byte)8, (byte)0, 10000);
    }
    
    static void handleBattleSkillKey(final int keyCode) {
        final int length = GameMenu2.itemIds.length;
        switch (keyCode) {
            case -2: {
                // Down stops at the last skill, up stops at 0, and each move rebuilds the skill
                // tooltip.
                if (GameMenu2.selectedIndex < length - 1) {
                    ++GameMenu2.selectedIndex;
                }
                // The list draws four rows, so the window is four rows.
                if (GameMenu2.selectedIndex >= GameMenu2.listOffset + 4) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex - 4 + 1;
                }
                refreshSkillDefTooltip();
                break;
            }
            case -1: {
                if (GameMenu2.selectedIndex > 0) {
                    --GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex < GameMenu2.listOffset) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex;
                }
                refreshSkillDefTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawBattleItemGrid() {
        final int x = TileMap.cameraX + 61;
        final int y = TileMap.cameraY + 78;
        final int length = GameMenu2.itemIds.length;
        DrawUtil.drawImage(11, 65, x, y, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 65, x + 59, y, (byte)0, (byte)1, 10000);
        DrawUtil.drawRect(x + 5, y + 8, 95, 79, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(x + 5, y + 8, 95, 79, false, (byte)0, 3021583, 10000);
        DrawUtil.drawRect(x + 6, y + 9, 93, 77, false, (byte)0, 11967076, 10000);
        // 12 cells in four columns form a 3-row window; (firstRow << 2) is the first visible list
        // position.
        drawCellGrid(x + 8, y + 13, 23, 24, 12, 4, 10000);
        for (int i = 0; i < 12; ++i) {
            // Cells past the list end stay empty.
            if ((GameMenu2.firstRow << 2) + i < length) {
                final short[] slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[(GameMenu2.firstRow << 2) + i]);
                final int cellX = x + i % 4 * 23 + 9;
                final int cellY = y + i / 4 * 24 + 14;
                final short id = GameMain.unpackId(slot[1]);
                final short count = slot[2];
                DrawUtil.drawTile(11, 21, cellX, cellY, 18, 1, GameMain.itemDefs[id].icon, 0, (byte)0, (byte)0, 10000);
                DrawUtil.drawNumber(count, 11, 31, cellX + 19, cellY + 19, 11, 0, (byte)8, 10000);
            }
        }
        // Rows are ceil(length / 4); 9 items give 3 rows, so the bar appears only from 13 items.
        drawScrollBar(x + 108, y + 8, 80, 3, (length + 3) / 4, GameMenu2.cursorRow, 10000);
        DrawUtil.drawRegion(11, 20, x + 7 + 23 * GameMenu2.cursorCol, y + 12 + 24 * (GameMenu2.cursorRow - GameMenu2.firstRow), 20, 0, 22, 22, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 8, x + 21 + 23 * GameMenu2.cursorCol, y + 21 + 24 * (GameMenu2.cursorRow - GameMenu2.firstRow) + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10000);
        // Tooltip box and money total below the grid.
        drawTooltipBox(x + 4, y + 91, 110, 48);
        DrawUtil.drawImage(11, 19, x + 65, y + 143, (byte)3, (byte)0, 10000);
        DrawUtil.drawImage(11, 1, x + 17, y + 145, (byte)0, (byte)0, 10000);
        DrawUtil.drawNumber(GameMain.money, 11, 28, x + 65, y + 146, 10, 1, (byte)3, 10000);
        DrawUtil.drawTile(11, 90, x - 5, y + 163 + 5, 2, 1, 0, 0, (byte)2, (byte)0, 10000);
        DrawUtil.drawTile(11, 90, x + 118 + 5, y + 163 + 5, 2, 1, 1, 0, (byte)8, (byte)0, 10000);
    }
    
    static void handleBattleItemGridKey(final int keyCode) {
        final int length = GameMenu2.itemIds.length;
        switch (keyCode) {
            case -4: {
                // Each move recomputes selectedIndex as row * 4 + column, because refreshTooltip
                // reads selectedIndex, not the cursor.
                if (GameMenu2.cursorCol < 3) {
                    ++GameMenu2.cursorCol;
                }
                else {
                    GameMenu2.cursorCol = 0;
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                break;
            }
            case -3: {
                if (GameMenu2.cursorCol > 0) {
                    --GameMenu2.cursorCol;
                }
                else {
                    GameMenu2.cursorCol = 3;
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                return;
            }
            case -2: {
                // The row limit is the last occupied row, but at least 2 for three visible rows.
                // firstRow follows to keep the cursor in the window: 14 items give max(2, 3) = 3,
                // and reaching row 3 sets firstRow to 1.
                if (GameMenu2.cursorRow < Math.max(2, (length - 1) / 4)) {
                    ++GameMenu2.cursorRow;
                    GameMenu2.firstRow = (byte)((GameMenu2.cursorRow - 2 > GameMenu2.firstRow) ? (GameMenu2.cursorRow - 2) : GameMenu2.firstRow);
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                return;
            }
            case -1: {
                if (GameMenu2.cursorRow > 0) {
                    --GameMenu2.cursorRow;
                    GameMenu2.firstRow = ((GameMenu2.cursorRow < GameMenu2.firstRow) ? GameMenu2.cursorRow : GameMenu2.firstRow);
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawBattleItemGridCompact() {
        // Same as drawBattleItemGrid but with a 2-row window of 8 cells, no counts, and the
        // potential total above the tooltip.
        final int x = TileMap.cameraX + 61;
        final int y = TileMap.cameraY + 78;
        final int length = GameMenu2.itemIds.length;
        DrawUtil.drawImage(11, 65, x, y, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 65, x + 59, y, (byte)0, (byte)1, 10000);
        DrawUtil.drawRect(x + 5, y + 8, 95, 55, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(x + 5, y + 8, 95, 55, false, (byte)0, 3021583, 10000);
        DrawUtil.drawRect(x + 6, y + 9, 93, 53, false, (byte)0, 11967076, 10000);
        drawCellGrid(x + 8, y + 13, 23, 24, 8, 4, 10000);
        for (int i = 0; i < 8; ++i) {
            if ((GameMenu2.firstRow << 2) + i < length) {
                final short[] slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[(GameMenu2.firstRow << 2) + i]);
                final int cellX = x + i % 4 * 23 + 9;
                final int cellY = y + i / 4 * 24 + 14;
                DrawUtil.drawTile(11, 21, cellX, cellY, 18, 1, GameMain.itemDefs[GameMain.unpackId(slot[1])].icon, 0, (byte)0, (byte)0, 10000);
            }
        }
        drawScrollBar(x + 108, y + 8, 56, 2, (length + 3) / 4, GameMenu2.cursorRow, 10000);
        DrawUtil.drawRegion(11, 20, x + 7 + 23 * GameMenu2.cursorCol, y + 12 + 24 * (GameMenu2.cursorRow - GameMenu2.firstRow), 20, 0, 22, 22, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 8, x + 21 + 23 * GameMenu2.cursorCol, y + 21 + 24 * (GameMenu2.cursorRow - GameMenu2.firstRow) + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10000);
        DrawUtil.drawImage(11, 54, x + 38, y + 71, (byte)0, (byte)0, 10000);
        DrawUtil.drawNumber(GameMain.potential, 11, 29, x + 93, y + 82, 10, 0, (byte)5, 10005);
        drawTooltipBox(x + 4, y + 91, 110, 48);
        DrawUtil.drawImage(11, 19, x + 65, y + 143, (byte)3, (byte)0, 10000);
        DrawUtil.drawImage(11, 1, x + 17, y + 145, (byte)0, (byte)0, 10000);
        DrawUtil.drawNumber(GameMain.money, 11, 28, x + 65, y + 146, 10, 1, (byte)3, 10000);
        DrawUtil.drawTile(11, 90, x - 5, y + 163 + 5, 2, 1, 0, 0, (byte)2, (byte)0, 10000);
        DrawUtil.drawTile(11, 90, x + 118 + 5, y + 163 + 5, 2, 1, 1, 0, (byte)8, (byte)0, 10000);
    }
    
    static void handleBattleItemGridCompactKey(final int keyCode) {
        final int length = GameMenu2.itemIds.length;
        switch (keyCode) {
            case -4: {
                if (GameMenu2.cursorCol < 3) {
                    ++GameMenu2.cursorCol;
                }
                else {
                    GameMenu2.cursorCol = 0;
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                break;
            }
            case -3: {
                if (GameMenu2.cursorCol > 0) {
                    --GameMenu2.cursorCol;
                }
                else {
                    GameMenu2.cursorCol = 3;
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                return;
            }
            case -2: {
                // Same as handleBattleItemGridKey for a 2-row window: minimum limit 1 and window
                // top cursorRow - 1.
                if (GameMenu2.cursorRow < Math.max(1, (length - 1) / 4)) {
                    ++GameMenu2.cursorRow;
                    GameMenu2.firstRow = (byte)((GameMenu2.cursorRow - 1 > GameMenu2.firstRow) ? (GameMenu2.cursorRow - 1) : GameMenu2.firstRow);
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                return;
            }
            case -1: {
                if (GameMenu2.cursorRow > 0) {
                    --GameMenu2.cursorRow;
                    GameMenu2.firstRow = ((GameMenu2.cursorRow < GameMenu2.firstRow) ? GameMenu2.cursorRow : GameMenu2.firstRow);
                }
                GameMenu2.selectedIndex = (GameMenu2.cursorRow << 2) + GameMenu2.cursorCol;
                refreshTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawSaveSlots() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        final int listX = x + 88 - 74;
        final int listY = y + 32;
        // The title frame at y 0 of sheet 83 is drawn in scene 12; any other scene uses the frame
        // at y 84.
        if (MessageBox.scene == 12) {
            DrawUtil.drawRegion(11, 83, listX + 17, y + 8, 0, 0, 110, 14, (byte)0, (byte)0, 10000);
        }
        else {
            DrawUtil.drawRegion(11, 83, listX + 17, y + 8, 0, 84, 110, 14, (byte)0, (byte)0, 10000);
        }
        // One 78-px card per slot; the selected card gets a different fill and an inner outline.
        for (int i = 0; i < SaveData.saveSlotCount; ++i) {
            final boolean selected = i == GameMenu2.archiveSlot;
            DrawUtil.drawRoundRect(listX, listY + i * 78, 148, 76, 4, 4, true, (byte)0, selected ? 8802345 : 12492889, 10000);
            if (selected) {
                DrawUtil.drawRoundRect(listX + 2, listY + 1 + i * 78, 143, 73, 4, 4, false, (byte)0, 16773495, 10000);
            }
            for (int j = 0; j < 2; ++j) {
                // The label number is 1 for slot 0 and 2 for any other slot.
                DrawUtil.drawText("\u5b58\u6863" + ((i == 0) ? "1" : "2"), listX + 25, listY + 15 + i * 78, (byte)4, selected ? 16777145 : 8663318, 10000);
            }
            // savedTimes[i][0] of 0 marks an empty slot; otherwise party, levels and name are
            // drawn.
            if (SaveData.savedTimes[i][0] == 0) {
                DrawUtil.drawText("\u65e0\u8bb0\u5f55", listX + 74, listY + 38 + i * 78, (byte)4, selected ? 16777145 : 8663318, 10000);
            }
            else {
                drawSaveSlotInfo(listX + 3, listY + 28, i, selected);
            }
        }
        drawSoftKeys(1, 0);
        // The save is spread over frames. Each draw calls processRecordOp with saveTicks 0 to 5;
        // the sixth step saves the pay credits (after op 4 has closed the store), shows the
        // message and clears the state.
        if (GameMenu2.saving) {
            // Runs one save step per frame while saving.
            SaveData.processRecordOp(GameMenu2.archiveSlot, GameMenu2.saveTicks);
            if (++GameMenu2.saveTicks > 5) {
                SaveData.savePayState();
                MessageBox.loadMessages(new String[] { "\u4fdd\u5b58\u6210\u529f" });
                GameMenu2.saveTicks = 0;
                GameMenu2.saving = false;
            }
        }
    }
    
    private static void drawSaveSlotInfo(final int x, final int y, final int slot, final boolean selected) {
        // Members 48 px apart. y is offset by slot * 78 here, so callers pass the first card's
        // position.
        for (int i = 0; i < SaveData.savedPartyIds[slot].length; ++i) {
            DrawUtil.drawRegion(11, 17, x + i * 48 + 12, y + slot * 78, SaveData.savedPartyIds[slot][i] * 19, 0, 19, 23, (byte)0, (byte)0, 10000);
            DrawUtil.drawImage(11, 7, x + i * 48 + 2, y + slot * 78 + 28, (byte)0, (byte)0, 10000);
            DrawUtil.drawNumber(SaveData.savedLevels[slot][i], 11, 6, x + i * 48 + 26, y + slot * 78 + 28, 10, 1, (byte)0, 10000);
        }
        if (SaveData.savedNames[slot] != null) {
            DrawUtil.drawText(SaveData.savedNames[slot], x + 94, y + slot * 78 - 13, (byte)4, selected ? 16777145 : 8663318, 10000);
        }
    }
    
    static void handleSaveSlotKey(final int keyCode, final boolean saveMode) {
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene(MessageBox.prevScene);
                break;
            }
            case -6:
            case -5: {
                // In save mode confirm only starts the save in drawSaveSlots. In load mode a slot
                // whose header [1] is 0 is refused; otherwise the slot is recorded and
                // scheduleTeleport(4) takes over.
                if (saveMode) {
                    GameMenu2.saving = true;
                    return;
                }
                // Load mode checks element [1] of the slot's header, while the empty-slot display
                // checks element [0].
                if (SaveData.savedTimes[GameMenu2.archiveSlot][1] == 0) {
                    MessageBox.loadMessages(new String[] { "\u6ca1\u6709\u5b58\u6863" });
                    return;
                }
                GameMain.pendingSaveSlot = (byte)GameMenu2.archiveSlot;
                GameMain.instance.scheduleTeleport((byte)4);
                MessageBox.changeScene((byte)1);
                GameMain.scriptPending = true;
                return;
            }
            case -2: {
                // -2 and -1 wrap over SaveData.saveSlotCount.
                GameMenu2.archiveSlot = (GameMenu2.archiveSlot + 1) % SaveData.saveSlotCount;
                return;
            }
            case -1: {
                GameMenu2.archiveSlot = (GameMenu2.archiveSlot + SaveData.saveSlotCount - 1) % SaveData.saveSlotCount;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static int priceOf(final short[] slot) {
        // Special goods are priced in potential and the rest in money, both scaled by priceFactor
        // percent. Price 25 at factor 50 gives 12 after integer division.
        final byte kind = GameMain.unpackKind(slot[1]);
        final short id = GameMain.unpackId(slot[1]);
        // The definition is used only for the special test; for kind 1 it must be an EquipDef.
        final ActionData action = GameMain.lookupItemDef(slot);
        switch (kind) {
            case 0: {
                if (isSpecialItem(action)) {
                    return GameMain.itemDefs[id].potentialPrice * GameMenu2.priceFactor / 100;
                }
                return GameMain.itemDefs[id].price * GameMenu2.priceFactor / 100;
            }
            case 1: {
                if (isSpecialEquip((EquipDef)action)) {
                    return GameMain.equipDefs[id].potentialPrice * GameMenu2.priceFactor / 100;
                }
                return GameMain.equipDefs[id].price * GameMenu2.priceFactor / 100;
            }
            default: {
                return 0;
            }
        }
    }
    
    static byte potentialPriceOf(final short[] slot) {
        // Unscaled potential price for kinds 0 and 1, 0 for any other kind.
        final byte kind = GameMain.unpackKind(slot[1]);
        final short id = GameMain.unpackId(slot[1]);
        switch (kind) {
            case 0: {
                return GameMain.itemDefs[id].potentialPrice;
            }
            case 1: {
                return GameMain.equipDefs[id].potentialPrice;
            }
            default: {
                return 0;
            }
        }
    }
    
    static void openShop(final int kind, final short[] ids, final int unused) {
        // Builds a new vector of one-count slots, so itemIds is 0..n-1 in the order of ids.
        final Vector slots = new Vector();
        GameMenu2.priceFactor = 100;
        // Goods of kind 1 are equipment, drawn and priced as such.
        GameMenu2.weaponMode = kind == 1;
        final short[] itemIds = new short[ids.length];
        for (int i = 0; i < ids.length; ++i) {
            slots.addElement(GameMain.newItemSlot(kind, ids[i], 1));
            itemIds[i] = (short)i;
        }
        // Particles start inside the 170x30 band below the goods.
        initParticles(TileMap.cameraX + 32, TileMap.cameraY + 147, 170, 30);
        setList(slots, itemIds, true);
        // While GameMain.inBattle the list is prepared, but dialog 53 is not opened.
        if (!GameMain.inBattle) {
            MessageBox.changeScene((byte)53);
        }
    }
    
    static void drawShop() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        DrawUtil.drawImage(11, 58, x + 49, y + 8, (byte)0, (byte)0, 10000);
        DrawUtil.drawRect(x + 8, y + 34, 163, 47, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(x + 8, y + 34, 163, 47, false, (byte)0, 3021583, 10000);
        DrawUtil.drawRect(x + 9, y + 35, 161, 45, false, (byte)0, 11967076, 10000);
        // The upper 14 cells (two rows of 7) hold normal goods and the lower 7 hold special goods,
        // matching shopIndexAt's rows.
        drawCellGrid(x + 11, y + 37, 23, 23, 14, 7, 10000);
        DrawUtil.drawRect(x + 8, y + 89, 163, 25, true, (byte)0, 6045999, 10000);
        DrawUtil.drawRect(x + 8, y + 89, 163, 25, false, (byte)0, 3021583, 10000);
        DrawUtil.drawRect(x + 9, y + 90, 161, 23, false, (byte)0, 11967076, 10000);
        drawCellGrid(x + 11, y + 92, 23, 23, 7, 7, 10000);
        DrawUtil.drawImage(11, 54, x + 98, y + 120, (byte)0, (byte)0, 10000);
        DrawUtil.drawNumber(GameMain.potential, 11, 29, x + 155, y + 131, 10, 0, (byte)5, 10005);
        DrawUtil.drawRect(x + 5, y + 137, 166, 48, true, (byte)0, 6045999, 10000);
        // Layout 3 draws the goods, particles, cursor and tooltip.
        drawItemList(x + 3, y + 36, 3, 6, 2, 5, 3, GameMenu2.weaponMode);
        drawSoftKeys(1, 0);
        drawMoney();
    }
    
    static void handleShopKey(final int keyCode) {
        final int length = GameMenu2.itemIds.length;
        switch (keyCode) {
            case -7: {
                GameMenu2.gridRow = 0;
                GameMenu2.gridCol = 0;
                MessageBox.changeScene((byte)7);
                break;
            }
            case -6:
            case -5: {
                // Only a cell mapped to a list entry opens the amount dialog. Rows 0 and 1 buy
                // with money, row 2 with potential.
                if (length > 0 && shopIndexAt(GameMenu2.gridRow, GameMenu2.gridCol, GameMenu2.itemIds.length) != -1) {
                    GameMenu2.selectedIndex = shopIndexAt(GameMenu2.gridRow, GameMenu2.gridCol, GameMenu2.itemIds.length);
                    openAmountDialog(GameMenu2.itemIds[GameMenu2.selectedIndex], GameMenu2.gridRow <= 1);
                    return;
                }
                break;
            }
            case -4: {
                // The column wraps within 0..6 and the row within 0..2; drawItemList draws the
                // shop tooltip from this grid cursor.
                if (GameMenu2.gridCol < 6) {
                    ++GameMenu2.gridCol;
                }
                else {
                    GameMenu2.gridCol = 0;
                }
                refreshTooltip();
                return;
            }
            case -3: {
                if (GameMenu2.gridCol > 0) {
                    --GameMenu2.gridCol;
                }
                else {
                    GameMenu2.gridCol = 6;
                }
                refreshTooltip();
                return;
            }
            case -2: {
                if (GameMenu2.gridRow < 2) {
                    ++GameMenu2.gridRow;
                }
                else {
                    GameMenu2.gridRow = 0;
                }
                refreshTooltip();
                return;
            }
            case -1: {
                if (GameMenu2.gridRow > 0) {
                    --GameMenu2.gridRow;
                }
                else {
                    GameMenu2.gridRow = 2;
                }
                refreshTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    // Rows 0-1 hold the normal goods (7 per row); row 2 holds the special goods, which sit at the end of the list.
    private static int shopIndexAt(final int row, final int col, final int count) {
        int index = -1;
        final short[] itemIds = GameMenu2.itemIds;
        final boolean weaponMode = GameMenu2.weaponMode;
        int specialCount = 0;
        // The special count is taken again from the whole list on every call. count must equal the
        // list length, or the row-2 offsets land on the wrong entries.
        for (int i = 0; i < itemIds.length; ++i) {
            final short[] slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[i]);
            if (!weaponMode) {
                if (isSpecialItem(GameMain.lookupItemDef(slot))) {
                    ++specialCount;
                }
            }
            else {
                if (isSpecialEquip((EquipDef)GameMain.lookupItemDef(slot))) {
                    ++specialCount;
                }
            }
        }
        if (row < 2) {
            // With 10 goods, 3 of them special, rows 0 and 1 reach positions 0..6; row 1 column 0
            // would be 7, which exceeds 6, so it gives -1. Row 2 column 1 gives 10 - 3 + 1 = 8.
            if (row * 7 + col <= count - 1 - specialCount) {
                index = row * 7 + col;
            }
        }
        else if (col <= specialCount - 1) {
            index = count - specialCount + col;
        }
        return index;
    }
    
    /**
     * slotIndex indexes items directly and is already an itemIds value. Amount starts at 1, and
     * maxStack is the upper bound. buying true charges money, false charges potential; the shop
     * passes true for its two normal rows.
     */
    static void openAmountDialog(final int slotIndex, final boolean buying) {
        GameMenu2.amount = 1;
        GameMenu2.amountMax = 1;
        final short[] slot;
        final ActionData action = GameMain.lookupItemDef(slot = (short[])GameMenu2.items.elementAt(slotIndex));
        // unitPrice uses the current priceFactor, which openShop sets to 100.
        GameMenu2.unitPrice = priceOf(slot);
        GameMenu2.amountMax = action.maxStack;
        GameMenu2.totalPrice = GameMenu2.amount * GameMenu2.unitPrice;
        GameMenu2.buying = buying;
        // While GameMain.inBattle the battle menu state changes instead of opening dialog 54.
        if (GameMain.inBattle) {
            BattleScreen.setState(BattleScreen.GS_SHOP_BUY);
            return;
        }
        MessageBox.changeScene((byte)54);
    }
    
    static void drawBuyDialog() {
        final int x = TileMap.cameraX + GameMenu2.offsetX + 88;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        // Reads items at selectedIndex directly. handleShopKey passed itemIds[selectedIndex] to
        // openAmountDialog, and openShop makes both values equal.
        final ActionData action = GameMain.lookupItemDef((short[])GameMenu2.items.elementAt(GameMenu2.selectedIndex));
        drawAmountDialog(x, y + 62, GameMenu2.weaponMode ? (byte)1 : (byte)0, action.icon, GameMenu2.amount, true);
    }
    
    static void handleBuyKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                if (GameMain.inBattle) {
                    BattleScreen.setState(BattleScreen.GS_SHOP_LIST);
                    return;
                }
                MessageBox.changeScene((byte)53);
                break;
            }
            case -6:
            case -5: {
                // Money purchase: refused with a message when money is below totalPrice.
                if (GameMenu2.buying) {
                    if (GameMain.money < GameMenu2.totalPrice) {
                        MessageBox.loadMessages(new String[] { "\u91d1\u94b1\u4e0d\u8db3\uff01", "\u5728\u5546\u57ce\u4e2d\u53ef\u8d2d\u4e70" });
                        return;
                    }
                    final short[] slot;
                    final byte kind = GameMain.unpackKind((slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]))[1]);
                    final short id = GameMain.unpackId(slot[1]);
                    // A slot whose packed cell equals 16 is not stored; each unit becomes 3
                    // potential, so amount 4 gives 12.
                    if (slot[1] == 16) {
                        GameMain.money -= GameMenu2.totalPrice;
                        GameMain.potential += GameMenu2.amount * 3;
                        MessageBox.loadMessages(new String[] { "\u5931\u53bb\u91d1\u94b1" + GameMenu2.totalPrice + "\u4e24", "\u63d0\u5347\u4e86" + GameMenu2.amount * 3 + "\u70b9\u6f5c\u80fd" });
                    }
                    else if (GameMain.hasRoomFor(kind, id, GameMenu2.amount)) {
                        GameMain.addItems(kind, id, GameMenu2.amount, true);
                        GameMain.money -= GameMenu2.totalPrice;
                        MessageBox.loadMessages(new String[] { "\u5931\u53bb\u91d1\u94b1" + GameMenu2.totalPrice + "\u4e24", "\u5f97\u5230" + GameMain.defAt(kind, id).name + "x" + GameMenu2.amount });
                    }
                }
                else if (GameMain.potential < GameMenu2.totalPrice) {
                    MessageBox.loadMessages(new String[] { "\u6f5c\u80fd\u70b9\u4e0d\u8db3\uff01", "\u5728\u5546\u57ce\u4e2d\u53ef\u8d2d\u4e70" });
                }
                else {
                    final short[] slot;
                    final byte kind = GameMain.unpackKind((slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]))[1]);
                    final short id = GameMain.unpackId(slot[1]);
                    if (GameMain.hasRoomFor(kind, id, GameMenu2.amount)) {
                        GameMain.addItems(kind, id, GameMenu2.amount, true);
                        GameMain.potential -= GameMenu2.totalPrice;
                        MessageBox.loadMessages(new String[] { "\u5931\u53bb\u6f5c\u80fd" + GameMenu2.totalPrice + "\u70b9", "\u5f97\u5230#H" + GameMain.defAt(kind, id).name + "#Ax" + GameMenu2.amount });
                    }
                }
                // Either way the list is shown again: a battle state while GameMain.inBattle,
                // scene 53 otherwise.
                if (GameMain.inBattle) {
                    BattleScreen.setState(BattleScreen.GS_SHOP_LIST);
                    return;
                }
                MessageBox.changeScene((byte)53);
                return;
            }
            case -4: {
                // -4 and -3 change the amount by 1 within 1..amountMax; -1 adds 10 capped at
                // amountMax and -2 subtracts 10 floored at 1. With amountMax 99 and amount 95, -1
                // gives 99.
                if (GameMenu2.amount < GameMenu2.amountMax) {
                    ++GameMenu2.amount;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            case -3: {
                if (GameMenu2.amount > 1) {
                    --GameMenu2.amount;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            case -2: {
                if (GameMenu2.amount > 10) {
                    GameMenu2.amount -= 10;
                }
                else {
                    GameMenu2.amount = 1;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            case -1: {
                if (GameMenu2.amount < GameMenu2.amountMax - 10) {
                    GameMenu2.amount += 10;
                }
                else {
                    GameMenu2.amount = GameMenu2.amountMax;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void openSellList(final int panel, final int unused) {
        GameMenu2.selectedPanel = panel;
        // The sale dialog (58) and the bag grid it returns to (60) show the bag tab.
        GameMenu2.selectedTab = 1;
        // Selling pays half of the definition's price.
        GameMenu2.priceFactor = 50;
        // selectedPanel is passed straight as the kind, and the list starts at the top.
        setList(GameMain.itemSlots, GameMain.findSlotsByKind(GameMenu2.selectedPanel), true);
        MessageBox.changeScene((byte)52);
    }
    
    static void drawSellList() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        // Tab frame 6 is drawn as an unselected tab near the panel's right edge.
        drawTab(6, x + 176 - 50, y, false);
        drawSoftKeys((GameMenu2.selectedPanel == 0) ? 1 : -1, 0);
        drawMoney();
    }
    
    static void handleSellListKey(final int keyCode) {
        final int length = GameMenu2.itemIds.length;
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene(MessageBox.prevScene);
                break;
            }
            case -6:
            case -5: {
                if (length > 0) {
                    // The sale dialog reads the good at the bag grid's cursor.
                    GameMenu2.cursorRow = (byte)(GameMenu2.selectedIndex / 5);
                    GameMenu2.cursorCol = (byte)(GameMenu2.selectedIndex % 5);
                    openSellDialog(GameMenu2.itemIds[GameMenu2.selectedIndex]);
                    return;
                }
                break;
            }
            case -2: {
                // Down and up move within the list and keep a 5-row window, rebuilding the
                // tooltip.
                if (GameMenu2.selectedIndex < length - 1) {
                    ++GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex >= GameMenu2.listOffset + 5) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex - 5 + 1;
                }
                refreshTooltip();
                return;
            }
            case -1: {
                if (GameMenu2.selectedIndex > 0) {
                    --GameMenu2.selectedIndex;
                }
                if (GameMenu2.selectedIndex < GameMenu2.listOffset) {
                    GameMenu2.listOffset = GameMenu2.selectedIndex;
                }
                refreshTooltip();
                return;
            }
            default: {
                break;
            }
        }
    }
    
    /**
     * The sell price uses factor 50. The upper bound is the slot's current count, slot[2].
     */
    private static void openSellDialog(final int slotIndex) {
        // slotIndex is an index into items, already taken from itemIds by the caller.
        final short[] slot = (short[])GameMenu2.items.elementAt(slotIndex);
        GameMenu2.priceFactor = 50;
        GameMenu2.unitPrice = priceOf(slot);
        GameMenu2.amount = 1;
        GameMenu2.amountMax = slot[2];
        MessageBox.changeScene((byte)58);
        GameMenu2.totalPrice = GameMenu2.amount * GameMenu2.unitPrice;
    }
    
    static void drawSellDialog() {
        final int x = TileMap.cameraX + GameMenu2.offsetX + 88;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        // The good is read through the grid cursor, which handleSellListKey and the bag grid both
        // set.
        final ActionData action = GameMain.lookupItemDef((short[])GameMenu2.items.elementAt(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol]));
        drawAmountDialog(x, y + 62, (byte)GameMenu2.selectedPanel, action.icon, GameMenu2.amount, false);
    }
    
    static void handleSellKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene(MessageBox.prevScene);
                break;
            }
            case -6:
            case -5: {
                // Removes amount from the slot, reloads the list for the panel, pays totalPrice
                // and returns to the grid. The window is then pulled back as in handleDiscardKey.
                GameMain.reduceSlot(GameMenu2.itemIds[GameMenu2.cursorRow * 5 + GameMenu2.cursorCol], GameMenu2.amount);
                setList(GameMain.itemSlots, GameMain.findSlotsByKind(GameMenu2.selectedPanel), true);
                refreshTooltip();
                GameMain.addMoney(GameMenu2.totalPrice);
                MessageBox.changeScene((byte)60);
                final int rowCount = (GameMenu2.itemIds.length + 4) / 5;
                if (GameMenu2.firstRow + 3 >= rowCount) {
                    GameMenu2.firstRow = (byte)Math.max(rowCount - 4, 0);
                    if (GameMenu2.cursorRow - GameMenu2.firstRow > 3) {
                        GameMenu2.cursorRow = (byte)(GameMenu2.firstRow + 3);
                        return;
                    }
                }
                break;
            }
            case -4: {
                // Quantity keys work as in handleBuyKey, with the slot's count as the upper bound.
                if (GameMenu2.amount < GameMenu2.amountMax) {
                    ++GameMenu2.amount;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            case -3: {
                if (GameMenu2.amount > 1) {
                    --GameMenu2.amount;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            case -2: {
                if (GameMenu2.amount > 10) {
                    GameMenu2.amount -= 10;
                }
                else {
                    GameMenu2.amount = 1;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            case -1: {
                if (GameMenu2.amount < GameMenu2.amountMax - 10) {
                    GameMenu2.amount += 10;
                }
                else {
                    GameMenu2.amount = GameMenu2.amountMax;
                }
                GameMenu2.totalPrice = GameMenu2.unitPrice * GameMenu2.amount;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void drawVolume() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        DrawUtil.drawRegion(11, 83, x + 33, y + 7, 0, 42, 110, 14, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 8, y + 62, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 83, y + 62, (byte)0, (byte)1, 10000);
        DrawUtil.drawImage(11, 10, x + 8, y + 178, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 83, y + 178, (byte)0, (byte)1, 10000);
        // Seven empty notches 10 px apart.
        for (int i = 0; i < 7; ++i) {
            DrawUtil.drawRegion(11, 62, x + 56 + i * 10, y + 140 - 10, i * 7, 0, 7, 47, (byte)2, (byte)0, 10000);
        }
        // Volume moves in steps of 12, so volume / 12 notches are filled; volume 48 fills 4.
        for (int j = 0; j < MusicPlayer.volume / 12; ++j) {
            DrawUtil.drawRegion(11, 62, x + 57 + j * 10, y + 140 - 11, 49 + j * 6, 0, 5, 47, (byte)2, (byte)0, 10000);
        }
        DrawUtil.drawRegion(11, 69, x + 33, y + 133, 0, 0, 16, 6, (byte)2, (byte)0, 10000);
        DrawUtil.drawRegion(11, 69, x + 130, y + 133, 16, 0, 16, 6, (byte)2, (byte)0, 10000);
        drawSoftKeys(-1, 0);
    }
    
    static void handleVolumeKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene(MessageBox.prevScene);
                break;
            }
            case -4: {
                MusicPlayer.volume += 12;
                break;
            }
            case -3: {
                MusicPlayer.volume -= 12;
                break;
            }
            default: {
                break;
            }
        }
        // Every key, including unhandled ones and -7, clamps the volume to 0..96 and applies it.
        // At 0 the track is paused; any other value resumes it.
        MusicPlayer.setVolume(MusicPlayer.volume = Math.max(Math.min(MusicPlayer.volume, 96), 0));
        if (MusicPlayer.volume != 0) {
            MusicPlayer.resumeTrack();
            return;
        }
        MusicPlayer.pauseTrack();
    }
    
    static void drawHelp() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        final int textX = x + 88 - 78;
        final int textY = y + 5;
        DrawUtil.drawRegion(11, 83, textX + 27, y + 7, 0, 14, 110, 14, (byte)0, (byte)0, 10000);
        // The help text scrolls under a 152-px clip below the title.
        drawScrollText(GameMenu2.helpLines, textX, textY, 156, 184, 19, 10000);
        drawSoftKeys(-1, 0);
    }
    
    static void handleScrollKey(final int keyCode) {
        switch (keyCode) {
            case -7: {
                MessageBox.changeScene(MessageBox.prevScene);
                break;
            }
            case -2: {
                // Sets the direction that drawScrollText applies every frame until stopScroll
                // clears it.
                GameMenu2.scrollDir = 1;
                return;
            }
            case -1: {
                GameMenu2.scrollDir = -1;
                return;
            }
            default: {
                break;
            }
        }
    }
    
    static void stopScroll() {
        GameMenu2.scrollDir = 0;
    }
    
    private static void drawScrollText(final String[] lines, final int x, int y, final int w, final int h, final int lineHeight, final int depth) {
        // Text starts 30 px below y, leaving room for the title.
        y += 30;
        // Characters per line follow the font width; a width of 12 gives 12 per line.
        final int charsPerLine = 152 / MessageBox.charWidth;
        DrawUtil.setClip(x, y, 156, 152, 10000);
        final int textTop = y - GameMenu2.scrollOffset;
        int lineCount = 0;
        for (int i = 0; i < lines.length; ++i) {
            // One source line may wrap into several drawn lines; lineCount counts drawn lines.
            lineCount += drawWrappedLines(lines[i], x, textTop + lineCount * 19, 19, 0, 10000, charsPerLine, (byte)0);
        }
        DrawUtil.setClip(TileMap.cameraX, TileMap.cameraY, 240, 320, 10000);
        final int textHeight = lineCount * 19;
        // The scroll range has textHeight - 152 + 1 positions. At one position or fewer, the bar is
        // hidden.
        drawScrollBar(x + 156, y, 152, 1, textHeight - 152 + 1, GameMenu2.scrollOffset, 10000);
        // Moves 5 px per frame, then clamps. max is applied after min, so a text shorter than the
        // box keeps offset 0.
        GameMenu2.scrollOffset += GameMenu2.scrollDir * 5;
        GameMenu2.scrollOffset = Math.min(textHeight - 152, GameMenu2.scrollOffset);
        GameMenu2.scrollOffset = Math.max(0, GameMenu2.scrollOffset);
    }
    
    static void drawAbout() {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        final int y = TileMap.cameraY + GameMenu2.offsetY;
        drawPanel(x, y, 10000);
        final int textX = x + 88 - 78;
        final int textY = y + 5;
        DrawUtil.drawRegion(11, 83, textX + 27, y + 7, 0, 28, 110, 14, (byte)0, (byte)0, 10000);
        drawScrollText(GameMenu2.aboutLines, textX, textY, 156, 184, 19, 10000);
        drawSoftKeys(-1, 0);
    }
    
    static void handleAboutKey(final int keyCode) {
        handleScrollKey(keyCode);
    }
    
    private static void drawPanel(final int x, final int y, final int depth) {
        // In the listed scenes a translucent full-screen layer dims the map behind the panel.
        if (MessageBox.scene == 3 || MessageBox.scene == 31 || MessageBox.scene == 32 || MessageBox.scene == 60 || MessageBox.scene == 33 || MessageBox.scene == 41 || MessageBox.scene == 34 || MessageBox.scene == 36 || MessageBox.scene == 61 || MessageBox.scene == 38 || MessageBox.scene == 37 || MessageBox.scene == 4 || MessageBox.scene == 29 || MessageBox.scene == 53 || MessageBox.scene == 30 || MessageBox.scene == 44 || MessageBox.scene == 43 || MessageBox.scene == 42 || MessageBox.scene == 54 || MessageBox.scene == 58 || MessageBox.scene == 27 || MessageBox.scene == 12 || MessageBox.scene == 5 || MessageBox.scene == 6 || MessageBox.scene == 55) {
            DrawUtil.fillAlphaRect(TileMap.cameraX, TileMap.cameraY, 240, 320, -2013265920, 10000);
        }
        // The panel is 176 px wide, built from two mirrored 88-px halves: a 49-px top, two 55-px
        // middle pieces and a 47-px bottom, 206 px tall in total.
        DrawUtil.drawRegion(11, 0, x, y, 0, 0, 88, 49, (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 0, x + 88, y, 0, 0, 88, 49, (byte)0, (byte)1, 10000);
        DrawUtil.drawRegion(11, 0, x, y + 49, 0, 50, 88, 55, (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 0, x + 88, y + 49, 0, 50, 88, 55, (byte)0, (byte)1, 10000);
        DrawUtil.drawRegion(11, 0, x, y + 104, 0, 50, 88, 55, (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 0, x + 88, y + 104, 0, 50, 88, 55, (byte)0, (byte)1, 10000);
        DrawUtil.drawRegion(11, 0, x, y + 159, 0, 106, 88, 47, (byte)0, (byte)0, 10000);
        DrawUtil.drawRegion(11, 0, x + 88, y + 159, 0, 106, 88, 47, (byte)0, (byte)1, 10000);
    }
    
    private static void drawTab(final int tab, final int x, final int y, final boolean selected) {
        // The selected tab is 38 px wide and drawn 8 px left unless it is tab 0. In scene 3 its
        // right half blinks, visible for 8 of every 12 ticks.
        if (selected) {
            if (MessageBox.scene != 3) {
                DrawUtil.drawRegion(11, 3, x + ((tab != 0) ? -8 : 0), y, tab * 38, 0, 38, 23, (byte)0, (byte)0, 10000);
            }
            else {
                DrawUtil.drawRegion(11, 3, x + ((tab != 0) ? -8 : 0), y, tab * 38, 0, 19, 23, (byte)0, (byte)0, 10000);
                if (MessageBox.tick / 4 % 3 < 2) {
                    DrawUtil.drawRegion(11, 3, x + ((tab != 0) ? -8 : 0) + 19, y, tab * 38 + 19, 0, 19, 23, (byte)0, (byte)0, 10000);
                }
            }
        }
        else {
            // Unselected tabs use a 14x19 frame, 3 px lower.
            DrawUtil.drawRegion(11, 2, x, y + 3, tab * 14, 0, 14, 19, (byte)0, (byte)0, 10000);
        }
    }
    
    /**
     * Draws count empty cells, cols per row, spaced cellW by cellH px.
     */
    private static void drawCellGrid(final int x, final int y, final int cellW, final int cellH, final int count, final int cols, final int depth) {
        for (int i = 0; i < count; ++i) {
            DrawUtil.drawRegion(11, 20, x + i % cols * cellW, y + i / cols * cellH, 0, 0, 20, 20, (byte)0, (byte)0, depth);
        }
    }
    
    /**
     * left of -1 hides the left label; the right label is always drawn.
     */
    private static void drawSoftKeys(final int left, final int right) {
        final int x = TileMap.cameraX + GameMenu2.offsetX;
        // The labels sit 203 px below the panel top, at its left and right edges.
        final int y = TileMap.cameraY + GameMenu2.offsetY + 208 - 5;
        if (left != -1) {
            DrawUtil.drawRegion(11, 11, x + 4, y, 0, 0, 39, 16, (byte)2, (byte)0, 10000);
        }
        DrawUtil.drawRegion(11, 11, x + 176 - 4, y, 39, 0, 39, 16, (byte)8, (byte)0, 10000);
    }
    
    private static void drawMoney() {
        final int x = TileMap.cameraX + GameMenu2.offsetX + 88;
        final int y = TileMap.cameraY + GameMenu2.offsetY + 208 - 6;
        // Money total right of the panel centre, with image 1 to its left.
        DrawUtil.drawImage(11, 19, x + 9, y, (byte)5, (byte)0, 10000);
        DrawUtil.drawImage(11, 1, x - 40, y - 2, (byte)2, (byte)0, 10000);
        DrawUtil.drawNumber(GameMain.money, 11, 28, x + 9, y - 3, 10, 1, (byte)5, 10000);
    }
    
    /**
     * highlighted is the highlighted member, or -1 for none. The arrow is hidden in dialogs 37, 38, 41 and
     * 42.
     */
    private static void drawPartyTabs(final int x, final int y, final int highlighted) {
        DrawUtil.drawImage(11, 10, x, y + 15, (byte)0, (byte)0, 10000);
        DrawUtil.drawImage(11, 10, x + 75, y + 15, (byte)0, (byte)1, 10000);
        for (int i = 0; i < GameMain.partyIds.length; ++i) {
            // Each member's 53-px tab; the highlighted one uses the 12-px frame at y 11.
            DrawUtil.drawRegion(11, 12, x + i * 53, y, GameMain.partyIds[i] * 53, (i == highlighted) ? 11 : 0, 53, (i == highlighted) ? 12 : 11, (byte)0, (byte)0, 10000);
            if (i == highlighted && MessageBox.scene != 42 && MessageBox.scene != 41 && MessageBox.scene != 37 && MessageBox.scene != 38) {
                DrawUtil.drawImage(11, 8, x + i * 53 + 42, y + 6 + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10000);
            }
        }
    }
    
    static void drawEquipSlotCursor(final int slot) {
        // Each call rebuilds the picker list and resets the picker counter before drawing the
        // cursor.
        setList(GameMain.itemSlots, GameMain.findSlotsMatching(FileLoader.roleEquipTypes[GameMain.partyIds[GameMenu2.partyIndex]][GameMenu2.equipSlot]), true);
        refreshTooltip();
        GameMenu2.animStep = 0;
        GameMenu2.animating = true;
        final int[][] slotOffsets = { { -25, -11 }, { 25, -11 }, { -28, 20 }, { 28, 20 }, { 0, 34 } };
        final int x = TileMap.cameraX + GameMenu2.offsetX + 32;
        final int y = TileMap.cameraY + GameMenu2.offsetY + 88;
        DrawUtil.drawRegion(11, 20, x + slotOffsets[slot][0], y + slotOffsets[slot][1], 20, 0, 22, 22, (byte)2, (byte)0, 10000);
        DrawUtil.drawImage(11, 8, x + slotOffsets[slot][0] + 15, y - 5 + slotOffsets[slot][1] + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10005);
        final Unit unit;
        // Shows the tooltip of the entry in the given slot, if there is one.
        if ((unit = GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]]).equipment[slot] != null) {
            drawItemTooltip(new short[] { 0, GameMain.packCell(1, unit.equipment[slot][1]), 1 }, 200);
        }
    }
    
    /**
     * layout: 0 is the 3x3 equipment picker, 1 and 4 are skill rows, 2 is task rows and 3 is the
     * shop grid. cellCount is the number of rows or cells. rowTop sets the first row's y, and
     * rowGap is the spacing beyond 19 px. equipment picks equipment over items in the shop.
     */
    private static void drawItemList(final int x, final int y, final int unused, final int rowTop, final int rowGap, int cellCount, final int layout, final boolean equipment) {
        final int length = GameMenu2.itemIds.length;
        // The picker cursor is drawn except in scene 37, with its row clamped to 2. Layout 3 draws
        // the shop cursor instead, with row 2 moved 9 px down for the special band.
        if (layout != 4 && layout != 3 && MessageBox.scene != 37) {
            DrawUtil.drawRegion(11, 20, x + 87 + 23 * (GameMenu2.selectedIndex % 3), y + 55 + 23 * Math.min(2, GameMenu2.selectedIndex / 3), 20, 0, 22, 22, (byte)0, (byte)0, 10002);
            DrawUtil.drawImage(11, 8, x + 102 + 23 * (GameMenu2.selectedIndex % 3), y + 43 + 23 * Math.min(2, GameMenu2.selectedIndex / 3) + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)0, (byte)0, 10006);
        }
        else if (layout == 3) {
            DrawUtil.drawRegion(11, 20, x + 7 + 23 * GameMenu2.gridCol, y + 22 + 23 * GameMenu2.gridRow + ((GameMenu2.gridRow > 1) ? 9 : 0), 20, 0, 22, 22, (byte)2, (byte)0, 10002);
            DrawUtil.drawImage(11, 8, x + 22 + 23 * GameMenu2.gridCol, y + 15 + 23 * GameMenu2.gridRow + ((GameMenu2.gridRow > 1) ? 9 : 0) + ((MessageBox.tick % 8 < 4) ? -1 : 1), (byte)2, (byte)0, 10005);
        }
        if (layout == 3) {
            // The shop walks 21 cells (three rows of 7) over the whole list and ignores
            // listOffset.
            cellCount = 21;
        }
        // Reset before the cell loop, so the first special good found in this pass fixes column 0
        // of the special row.
        GameMenu2.firstSpecialPending = true;
        GameMenu2.specialStartIndex = 0;
        if (layout == 3) {
            final int bandX = TileMap.cameraX + 32;
            final int bandY = TileMap.cameraY + 147;
            final byte[][] particleRegions = { { 0, 0, 5, 7 }, { 5, 0, 5, 9 }, { 10, 0, 7, 11 } };
            // Particles rise by their speed each frame and respawn inside the band once they reach
            // its top edge.
            for (int i = 0; i < GameMenu2.particles.length; ++i) {
                GameMenu2.particles[i][1] -= GameMenu2.particles[i][3];
                if (GameMenu2.particles[i][1] <= bandY) {
                    resetParticle(i, bandX, bandY, 170, 30);
                }
                DrawUtil.drawRegion(11, 82, GameMenu2.particles[i][0], GameMenu2.particles[i][1], particleRegions[GameMenu2.particles[i][2]], (byte)2, (byte)0, 10004);
            }
        }
        for (int j = 0; j < cellCount; ++j) {
            final int rowX = x + 3;
            final int rowY = y + rowTop + j * (rowGap + 19);
            final int index;
            if ((index = j + ((layout != 3) ? GameMenu2.listOffset : 0)) < length) {
                final boolean selected = index == GameMenu2.selectedIndex;
                switch (layout) {
                    case 0: {
                        // A picker cell whose itemIds value is -1 is the unequip entry, drawn as
                        // image 37 in the first cell.
                        if (GameMenu2.itemIds[j] == -1) {
                            DrawUtil.drawImage(11, 37, x + 91, y + 60, (byte)0, (byte)0, 10002);
                            break;
                        }
                        final short[] slot;
                        final ActionData action = (EquipDef)GameMain.lookupItemDef(slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[j]));
                        final short count = slot[2];
                        // Equipment icon from sheet 22 (icon - 17), with the stack count drawn
                        // beside it.
                        DrawUtil.drawRegion(11, 22, x + 112 - 23 + 23 * (j % 3), y + 75 + 23 * (j / 3), (action.icon - 17) * 18, 0, 18, 18, (byte)2, (byte)0, 10003);
                        DrawUtil.drawNumber(count, 11, 31, x + 107 + 23 * (j % 3), y + 75 + 23 * (j / 3), 11, 0, (byte)8, 10003);
                        break;
                    }
                    case 1: {
                        drawSkillRow(rowX, rowY, index, selected, 10000);
                        break;
                    }
                    case 2: {
                        final short[] task = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[index]);
                        DrawUtil.drawText(TaskManager.taskNames[task[1]][0], rowX + 2, rowY + 9, (byte)1, selected ? 12309122 : 0, 10000);
                        break;
                    }
                    case 3: {
                        final short[] slot = (short[])GameMenu2.items.elementAt(GameMenu2.itemIds[index]);
                        if (equipment) {
                            final EquipDef equipDef = (EquipDef)GameMain.lookupItemDef(slot);
                            if (!isSpecialEquip(equipDef)) {
                                // Normal goods fill rows of 7 at y 20 and y 43 by list position.
                                DrawUtil.drawRegion(11, 22, x + 9 + 23 * ((index < 7) ? index : (index - 7)), y + ((index < 7) ? 20 : 43), (equipDef.icon - 17) * 18, 0, 18, 18, (byte)2, (byte)0, 10003);
                                break;
                            }
                            if (GameMenu2.firstSpecialPending) {
                                GameMenu2.specialStartIndex = index;
                                GameMenu2.firstSpecialPending = false;
                            }
                            DrawUtil.drawRegion(11, 22, x + 9 + 23 * (index - GameMenu2.specialStartIndex), y + 43 + 32, (equipDef.icon - 17) * 18, 0, 18, 18, (byte)2, (byte)0, 10003);
                            break;
                        }
                        final ActionData action;
                        if (!isSpecialItem(action = GameMain.lookupItemDef(slot))) {
                            DrawUtil.drawRegion(11, 21, x + 9 + 23 * ((index < 7) ? index : (index - 7)), y + ((index < 7) ? 20 : 43), action.icon * 18, 0, 18, 18, (byte)2, (byte)0, 10003);
                            break;
                        }
                        if (GameMenu2.firstSpecialPending) {
                            GameMenu2.specialStartIndex = index;
                            GameMenu2.firstSpecialPending = false;
                        }
                        // As for equipment: the special row, columns counted from the first special.
                        DrawUtil.drawRegion(11, 21, x + 9 + 23 * (index - GameMenu2.specialStartIndex), y + 43 + 32, action.icon * 18, 0, 18, 18, (byte)2, (byte)0, 10003);
                        break;
                    }
                    case 4: {
                        drawSkillRow(rowX, rowY, index, selected, 10000);
                        break;
                    }
                    default: {
                        break;
                    }
                }
            }
        }
        // After the cells, the picker shows the unequip label for position 0 or the tooltip of the
        // selected entry.
        if (layout == 0 && GameMenu2.selectedIndex < GameMenu2.itemIds.length) {
            if (GameMenu2.selectedIndex == 0) {
                if (MessageBox.scene != 37) {
                    DrawUtil.drawText("\u5378\u4e0b", x + 22, y + 9 + 155, (byte)1, 15720599, 10002);
                }
            }
            else {
                drawItemTooltip((short[])GameMain.itemSlots.elementAt(GameMenu2.itemIds[GameMenu2.selectedIndex]), 200);
            }
        }
        // The shop tooltip follows the grid cursor through shopIndexAt.
        if (layout == 3 && shopIndexAt(GameMenu2.gridRow, GameMenu2.gridCol, GameMenu2.itemIds.length) != -1) {
            final int index = shopIndexAt(GameMenu2.gridRow, GameMenu2.gridCol, GameMenu2.itemIds.length);
            drawItemTooltip((short[])GameMenu2.items.elementAt(GameMenu2.itemIds[index]), 195);
        }
    }
    
    private static boolean isSpecialItem(final ActionData actionData) {
        // Goods whose icon is in this list are special: they go in the shop's third row and are
        // priced in potential.
        final int[] specialIcons = { 3, 7, 10, 13 };
        for (int i = 0; i < specialIcons.length; ++i) {
            if (actionData.icon == specialIcons[i]) {
                return true;
            }
        }
        return false;
    }
    
    private static boolean isSpecialEquip(final EquipDef equipDef) {
        // Equipment icons in this list are special, with the same shop placement and pricing as
        // special items.
        final int[] specialIcons = { 19, 20, 21, 22, 25, 26, 27, 28, 31, 32, 33, 34, 37, 38, 39, 40, 43, 44, 45, 46, 49, 50, 51, 52 };
        for (int i = 0; i < specialIcons.length; ++i) {
            if (equipDef.icon == specialIcons[i]) {
                return true;
            }
        }
        return false;
    }
    
    private static void drawSkillRow(final int x, final int y, final int index, final boolean selected, final int depth) {
        // Name at the left and mp cost at the right; selected rows use a different text colour.
        final RoleRecord roleRecord = GameMain.skillDefs[GameMenu2.itemIds[index]];
        final short mpCost = roleRecord.mpCost;
        DrawUtil.drawText(roleRecord.name, x + 2, y + 9, (byte)1, selected ? 12309122 : 0, 10000);
        DrawUtil.drawNumber(mpCost, 11, 28, x + 170 - 22, y + 9, 10, 1, (byte)7, 10000);
    }
    
    /**
     * Sets the list the menus index. items holds the rows, and itemIds maps each list position to
     * an index into items; items may be null when the ids point at skillDefs instead. With reset
     * true, selection and scroll go back to the top. With reset false they are kept, but clamped to
     * a 5-row window, and itemIds must not be null.
     */
    static void setList(final Vector items, final short[] itemIds, final boolean reset) {
        GameMenu2.items = items;
        GameMenu2.itemIds = itemIds;
        if (reset) {
            GameMenu2.listOffset = 0;
            GameMenu2.selectedIndex = 0;
            return;
        }
        // With reset false, selection 7, offset 4 and a new length of 6 give selection 5 and
        // offset max(0, 6 - 5) = 1.
        final int[] view = { GameMenu2.selectedIndex, GameMenu2.listOffset, itemIds.length, 5 };
        if (view[0] >= view[2]) {
            view[0] = Math.max(0, view[2] - 1);
        }
        if (view[1] + view[3] > view[2]) {
            view[1] = Math.max(0, view[2] - view[3]);
        }
        GameMenu2.selectedIndex = view[0];
        GameMenu2.listOffset = view[1];
    }
    
    private static void drawTooltipBox(final int x, final int y, final int w, final int h) {
        DrawUtil.drawRoundRect(x, y, 110, 48, 4, 4, true, (byte)0, 6045999, 10000);
        // A null tooltip leaves the box empty; wrap -1 breaks only at '\\' markers.
        if (GameMenu2.tooltipChars != null) {
            drawRichText(GameMenu2.tooltipChars, x + 1, y + 1, 110, 46, -1, 10000);
        }
    }
    
    private static void drawSideText(final int x, final int y, final int w, final int h) {
        // Draws only when refreshTaskText left text in row 0.
        if (GameMenu2.sideChars[0] != null) {
            drawRichText(GameMenu2.sideChars, x + 1, y + 1, 148, h - 2, GameMenu2.lineWidth, 10000);
        }
    }
    
    /**
     * x is the dialog's centre x; the dialog is 108 px wide. kind is 0 for an item icon and 1 for
     * an equipment icon, and buyDialog is true for buying.
     */
    private static void drawAmountDialog(int x, final int y, final byte kind, final byte icon, final int amount, final boolean buyDialog) {
        x -= GameMenu2.amountDialogWidth / 2;
        DrawUtil.drawImage(11, 53, x, y, (byte)0, (byte)0, 10005);
        DrawUtil.drawImage(11, 53, x + 54, y, (byte)0, (byte)1, 10005);
        // The title tile is 1 for buying and 0 for selling.
        DrawUtil.drawTile(11, 38, x + 18, y + 18, 1, 2, 0, buyDialog ? 1 : 0, (byte)0, (byte)0, 10005);
        DrawUtil.drawRegion(11, 20, x + 66, y + 14, 0, 0, 20, 20, (byte)0, (byte)0, 10000);
        switch (kind) {
            case 0: {
                DrawUtil.drawTile(11, 21, x + 67, y + 15, 18, 1, icon, 0, (byte)0, (byte)0, 10005);
                break;
            }
            case 1: {
                DrawUtil.drawTile(11, 22, x + 67, y + 15, 36, 1, icon - 17, 0, (byte)0, (byte)0, 10005);
                break;
            }
            default: {
                break;
            }
        }
        DrawUtil.drawImage(11, 56, x + 24, y + 41, (byte)0, (byte)0, 10005);
        DrawUtil.drawImage(11, 56, x + 24, y + 64, (byte)0, (byte)0, 10005);
        DrawUtil.drawNumber(amount, 11, 28, x + 54, y + 47, 10, 1, (byte)4, 10005);
        DrawUtil.drawTile(11, 69, x + 14, y + 45, 2, 1, 0, 0, (byte)0, (byte)0, 10005);
        DrawUtil.drawTile(11, 69, x + 79, y + 45, 2, 1, 1, 0, (byte)0, (byte)0, 10005);
        // A potential purchase shows the region from sheet 21 as the currency mark; other dialogs
        // show image 1, which drawMoney also places beside the money total.
        if (!GameMenu2.buying && buyDialog) {
            DrawUtil.drawRegion(11, 21, x + 14, y + 60, 305, 0, 19, 18, (byte)0, (byte)0, 10005);
        }
        else {
            DrawUtil.drawImage(11, 1, x + 14, y + 66, (byte)0, (byte)0, 10005);
        }
        DrawUtil.drawNumber(GameMenu2.totalPrice, 11, 28, x + 54, y + 70, 10, 1, (byte)4, 10005);
    }
    
    /**
     * Draws text from parseRichText inside a clip box, 17 px per line. wrap is the wrap width in
     * characters; -1 means lines break only at '\\' markers. Example with wrap 8 and 20 characters:
     * (20 + 8 - 1) / 8 = 3 lines.
     */
    private static void drawRichText(final char[][] text, final int x, final int y, final int w, final int h, final int wrap, final int depth) {
        DrawUtil.setClip(x, y, w, h, depth);
        // A 45-px box holds 2 lines.
        final int visibleLines = h / 17;
        int lineCount;
        if (wrap == -1) {
            lineCount = 1;
            for (int i = 0; i < text[0].length; ++i) {
                if (text[0][i] == '\\') {
                    ++lineCount;
                }
            }
        }
        else {
            lineCount = (text[0].length + wrap - 1) / wrap;
        }
        // marqueeDelay and marqueeOffset are shared with the story marquee in drawBounties. Every
        // scrolling call in one frame advances the same offset, and all of them restart on
        // MessageBox.keyDown.
        if (MessageBox.keyDown) {
            GameMenu2.marqueeDelay = 20;
            GameMenu2.marqueeOffset = 0;
        }
        // Text taller than the box scrolls upward after a short delay and wraps around.
        if (lineCount > visibleLines) {
            if (GameMenu2.marqueeDelay > 0) {
                --GameMenu2.marqueeDelay;
            }
            // After the last line passes the top, the text restarts below the box. An offset of
            // -(h + 5) puts the first line 5 px under the bottom edge. Example: 4 lines in a
            // 45-px box scroll to offset 68, then restart at -50.
            if (GameMenu2.marqueeDelay == 0 && ++GameMenu2.marqueeOffset >= lineCount * 17) {
                GameMenu2.marqueeOffset = -h - 5;
            }
        }
        // Text starts at y - marqueeOffset; the clip set above hides the lines outside the box.
        DrawUtil.drawColoredText(text, x, y - GameMenu2.marqueeOffset, MessageBox.charWidth, 17, wrap, (byte)0, depth);
        DrawUtil.setClip(TileMap.cameraX, TileMap.cameraY, 240, 320, depth);
    }
    
    /**
     * h is the track height, visible the number of visible rows, total the total rows and
     * position the current position. The bar is skipped when everything fits. Because visible is
     * at least 1 in every call here, that early return also keeps total - 1 above zero for the
     * division below.
     */
    private static void drawScrollBar(final int x, final int y, final int h, final int visible, final int total, final int position, final int depth) {
        if (visible >= total) {
            return;
        }
        DrawUtil.drawRegion(11, 59, x - GameMenu2.scrollbarX, y, 0, 0, 7, 18, (byte)0, (byte)0, depth);
        // The track is a top cap, 30-px middle pieces, a shorter remainder piece and a bottom cap.
        // Height 98 leaves 62 px: two 30-px pieces and a 2-px remainder.
        for (int i = 0; i < (h - 36) / 30; ++i) {
            DrawUtil.drawRegion(11, 59, x - GameMenu2.scrollbarX, y + 18 + i * 30, 0, 17, 7, 30, (byte)0, (byte)0, depth);
        }
        if ((h - 36) % 30 != 0) {
            final int rest = (h - 36) % 30;
            DrawUtil.drawRegion(11, 59, x - GameMenu2.scrollbarX, y + h - 18 - rest, 0, 17, 7, rest, (byte)0, (byte)0, depth);
        }
        DrawUtil.drawRegion(11, 59, x - GameMenu2.scrollbarX, y + h - 18, 0, 48, 7, 18, (byte)0, (byte)0, depth);
        final int trackTop = y + 14;
        final int trackLength = h - 28;
        // The thumb moves over h - 28 - scrollbarMargin px in total - 1 steps. Example: height 98, 8
        // rows, position 7 gives (70 - 9) * 7 / 7 = 61 px below the track start.
        DrawUtil.drawImage(11, 75, x - GameMenu2.scrollbarX, trackTop + (trackLength - GameMenu2.scrollbarMargin) * position / (total - 1), (byte)0, (byte)0, depth);
    }
    
    /**
     * Cuts text into chunks of charsPerLine characters, lineHeight px apart. It always draws at
     * least one line, even for an empty string, and returns the count. Example: 25 characters with
     * charsPerLine 10 give 3 lines.
     */
    public static int drawWrappedLines(final String text, final int x, final int y, final int lineHeight, final int color, final int depth, final int charsPerLine, final byte anchor) {
        int start = 0;
        int i = 0;
        final int length = text.length();
        int end;
        do {
            // The last chunk may be shorter than charsPerLine.
            end = Math.min(start + charsPerLine, length);
            DrawUtil.drawText(text.substring(start, end), x, y + i * lineHeight, (byte)0, color, depth);
            start = end;
            ++i;
        } while (end < length);
        return i;
    }
    
    // Splits "#x"-coded text into characters (row 0) and their color codes (row 1).
    public static void parseRichText(final String text, final char[][] chars) {
        int length;
        // The first pass sizes the arrays, since each '#' hides itself and its code: "#Bab#Dc" has
        // 7 characters and two codes, giving 3.
        int visibleLength = length = text.length();
        for (int i = 0; i < length; ++i) {
            if (text.charAt(i) == '#') {
                visibleLength -= 2;
            }
        }
        chars[0] = new char[visibleLength];
        chars[1] = new char[visibleLength];
        int pos = 0;
        // Text before the first code is colour A.
        char color = 'A';
        for (int j = 0; j < length; ++j) {
            char ch;
            if ((ch = text.charAt(j)) == '#') {
                // The character after '#' becomes the colour of everything that follows until the
                // next code.
                ++j;
                color = text.charAt(j);
            }
            else {
                chars[0][pos] = ch;
                chars[1][pos] = color;
                ++pos;
            }
        }
    }
    
    static void loadGameInfo() {
        // section 0 scans for an opening tag. Sections 1 to 5 collect lines until one contains
        // "/>", then copy them into the help lines, the about lines or the three MessageBox
        // tables.
        int section = 0;
        final Vector<String> collected = new Vector<String>();
        final String[] lines = StringUtil.split(ResourceLoader.loadText("/gameInfo.txt"), "\n");
        for (int j = 0; j < lines.length; ++j) {
            // The tag lines and the closing line are not collected.
            if (section != 0) {
                if (lines[j].indexOf("/>") != -1) {
                    switch (section) {
                        case 1: {
                            GameMenu2.helpLines = new String[collected.size()];
                            collected.copyInto(GameMenu2.helpLines);
                            break;
                        }
                        case 2: {
                            GameMenu2.aboutLines = new String[collected.size()];
                            collected.copyInto(GameMenu2.aboutLines);
                            break;
                        }
                        case 3: {
                            MessageBox.titles = new String[collected.size()];
                            collected.copyInto(MessageBox.titles);
                            break;
                        }
                        case 4: {
                            MessageBox.bodies = new String[collected.size()];
                            collected.copyInto(MessageBox.bodies);
                            break;
                        }
                        case 5: {
                            MessageBox.labels = new String[collected.size()];
                            collected.copyInto(MessageBox.labels);
                            break;
                        }
                        default: {
                            break;
                        }
                    }
                    collected.removeAllElements();
                    section = 0;
                }
                else {
                    collected.addElement(lines[j]);
                }
            }
            else if (lines[j].indexOf("<help") != -1) {
                section = 1;
            }
            else if (lines[j].indexOf("<about") != -1) {
                section = 2;
            }
            else if (lines[j].indexOf("<game") != -1) {
                section = 3;
            }
            else if (lines[j].indexOf("<dis") != -1) {
                section = 4;
            }
            else if (lines[j].indexOf("<load") != -1) {
                section = 5;
            }
        }
    }
    
    private static void initParticles(final int x, final int y, final int w, final int h) {
        // 12 particles, each {x, y, frame, speed}.
        GameMenu2.particles = new short[12][4];
        for (int i = 0; i < GameMenu2.particles.length; ++i) {
            resetParticle(i, x, y, 170, 30);
        }
    }
    
    private static void resetParticle(final int index, final int x, final int y, final int w, final int h) {
        // Random x across the width, random y within the band height, a frame from randomInt(2)
        // and a speed from randomRange(2, 4).
        GameMenu2.particles[index][0] = (short)DrawUtil.randomRange(x, x + w);
        GameMenu2.particles[index][1] = (short)DrawUtil.randomRange(y, y + h);
        GameMenu2.particles[index][2] = (short)DrawUtil.randomInt(2);
        GameMenu2.particles[index][3] = (short)DrawUtil.randomRange(2, 4);
    }
    
    private static void drawBlinkRect(final int x, final int y, final int w, final int h) {
        // The red outline shows for 2 of every 4 ticks, at depth 20000 above the menus.
        if (MessageBox.tick % 4 < 2) {
            DrawUtil.drawRect(x, y, w, h, false, (byte)0, 16711680, 20000);
        }
    }
    
    static void updateTutorial() {
        // Runs only in learn mode while MessageBox.msgState is 0, so the script pauses while a
        // message is open. Each call advances tutorialStep by one.
        if (!GameMenu2.skillLearnMode || MessageBox.msgState != 0) {
            return;
        }
        // Step 0 only advances.
        if (GameMenu2.tutorialStep == 0) {}
        else if (GameMenu2.tutorialStep == 1) {
            // Step 1 opens the tree view on the active tree, with its cost computed.
            GameMenu2.selectedTab = 3;
            MessageBox.subStep = 0;
            MessageBox.changeScene((byte)41);
            updateSkillProgress(GameMain.roles[GameMain.partyIds[GameMenu2.partyIndex]], 0);
        }
        else if (GameMenu2.tutorialStep > 1 && GameMenu2.tutorialStep <= 20) {
            // The script alternates a message step, a selection step and about 19 frames of a
            // blinking highlight: the active box (steps 2 to 20), the passive box (23 to 41), the
            // lower right area (43 to 61) and the lower left row (64 to 82).
            drawBlinkRect(TileMap.cameraX + 42, TileMap.cameraY + 110, 72, 53);
        }
        else if (GameMenu2.tutorialStep == 21) {
            GameMenu2.selectedTab = 3;
            MessageBox.subStep = 0;
            MessageBox.loadMessages(new String[] { "\u4e3b\u52a8\u6280\u80fd\u53ef\u4ee5\u5b66\u4f1a\u534e\u4e3d\u7684#B\u6218\u6597\u6280\u80fd" });
        }
        else if (GameMenu2.tutorialStep == 22) {
            MessageBox.subStep = 1;
        }
        else if (GameMenu2.tutorialStep > 22 && GameMenu2.tutorialStep <= 41) {
            drawBlinkRect(TileMap.cameraX + 131, TileMap.cameraY + 110, 72, 53);
        }
        else if (GameMenu2.tutorialStep == 42) {
            MessageBox.loadMessages(new String[] { "\u88ab\u52a8\u6280\u80fd\u53ef\u4ee5#B\u5f3a\u5316\u81ea\u8eab\u8d44\u8d28" });
        }
        else if (GameMenu2.tutorialStep > 42 && GameMenu2.tutorialStep <= 61) {
            drawBlinkRect(TileMap.cameraX + 126, TileMap.cameraY + 173, 80, 20);
        }
        else if (GameMenu2.tutorialStep == 62) {
            MessageBox.loadMessages(new String[] { "\u5269\u4f59\u70b9\u6570\u4e3a#B\u961f\u4f0d\u5171\u7528#A\uff0c\u6ce8\u610f\u5408\u7406\u5206\u914d" });
        }
        else if (GameMenu2.tutorialStep == 63) {
            MessageBox.subStep = 2;
        }
        else if (GameMenu2.tutorialStep > 63 && GameMenu2.tutorialStep <= 82) {
            drawBlinkRect(TileMap.cameraX + 34, TileMap.cameraY + 173, 80, 20);
        }
        else if (GameMenu2.tutorialStep == 83) {
            MessageBox.loadMessages(new String[] { "#B\u5df2\u5b66\u6280\u80fd#A\u53ef\u4ee5\u67e5\u770b\u81ea\u8eab\u5df2\u5b66\u4f1a\u7684\u6240\u6709\u4e3b\u52a8\u88ab\u52a8\u6280\u80fd" });
        }
        else if (GameMenu2.tutorialStep == 84) {
            // Step 84 returns to the member view with a final message. handleSkillKey accepts keys
            // from step 85 onward.
            MessageBox.changeScene((byte)33);
            MessageBox.subStep = 0;
            MessageBox.loadMessages(new String[] { "\u73b0\u5728\u5c31\u5c1d\u8bd5\u5206\u914d\u5b8c\u6240\u6709\u7684\u6f5c\u80fd\u70b9\u5427" });
        }
        else if (GameMenu2.tutorialStep == 200) {
            // Keeps the counter between 85 and 200 after the script ends; after the increment
            // below it continues from 86.
            GameMenu2.tutorialStep = 85;
        }
        ++GameMenu2.tutorialStep;
    }
}
