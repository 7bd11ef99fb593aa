/*
 * Loads a stage into this screen and holds the fixed tables and game state that the rest of the
 * canvas reads. setStage picks the image frames, with or without a palette. It then fetches the
 * stage's cell array and, for every stage but 5, covers each exit whose flag is false with tiles
 * copied from nearby cells. The four exit flags and loadedLevel are shared state: the flags must
 * be set before the call, and loadedLevel turns a repeat call for the same stage into a no-op.
 * Stage 5 also resets several inherited sprite and stage slots to fixed starting values.
 */
import javax.microedition.lcdui.Image;

// Main game screen: holds the game state and its tables, and switches the loaded stage,
// building the map data for it.
public final class DungeonScreen extends GameCanvas {
    private byte mode;
    /**
     * One row per mode (stage % 5), with twelve entries read as column/row pairs. setStage uses
     * pairs 4-5, 6-7, 8-9 and 10-11. A row entry of -1 turns off that pair's patch, as in rows 3
     * and 4.
     */
    private byte[][] doorLayouts = {
            {0, 9, 10, 9, 2, 3, 7, 3, 2, 11, 7, 11},
            {0, 11, 14, 11, 3, 4, 10, 4, 3, 14, 10, 14},
            {0, 13, 18, 13, 4, 5, 13, 5, 4, 17, 13, 17},
            {0, 12, 10, 8, -1, -1, 8, 3, 1, 13, -1, -1},
            {0, 8, 10, 12, 1, 3, -1, -1, -1, -1, 8, 13}};
    /**
     * setStage only ever reads index 1.
     */
    private String[] imageNames = {"", "f2.png"};

    /**
     * Exit flags read by setStage, where a false flag covers that exit's cells: canMoveUp drives
     * pair 4-5, active pair 6-7, canMoveRight pair 8-9 and canMoveDown pair 10-11.
     */
    private boolean canMoveUp;
    private boolean active;
    private boolean canMoveRight;
    private boolean canMoveDown;
    /**
     * Replaced only when the stage group (stage / 5) changes, so stages in the same group of five
     * share one set of frames.
     */
    private short[] frames;
    /**
     * Row-major cell array, where cell (row, col) sits at row * mapColumns + col.
     */
    private byte[] mapData;

    private short tileWidth;
    private short tileHeight;
    private short mapColumns;
    private short mapRows;
    private short mapWidth;
    private short mapHeight;
    private byte[] byteTable;

    private int frame = 0;
    /**
     * Stays -1 until the first setStage completes. It is assigned only as that method's last step,
     * so a load that throws keeps the old value and the next call tries again.
     */
    private byte loadedLevel = -1;

    private SpriteSheet[] sprites;
    private int[][] intTable;
    private boolean loaded;
    /**
     * Twenty rows of seven values. Column 3 rises by 22 per row from 50 and column 4 by 2 from 10,
     * so row 2 holds 94 and 14. Column 2 is -1 in most rows and 0 to 3 in four of them.
     */
    private short[][] levelStats = {
            {10, 0, -1, 50, 10, 6, 6},
            {30, 1, -1, 72, 12, 8, 10},
            {120, 1, 0, 94, 14, 10, 12},
            {252, 0, -1, 116, 16, 12, 14},
            {448, 1, -1, 138, 18, 14, 16},
            {700, 0, 1, 160, 20, 18, 18},
            {1008, 1, -1, 182, 22, 20, 20},
            {1372, 0, -1, 204, 24, 22, 22},
            {1792, 1, -1, 226, 26, 24, 24},
            {2106, 0, -1, 248, 28, 26, 26},
            {2600, 0, 2, 270, 30, 28, 28},
            {3146, 1, -1, 292, 32, 30, 30},
            {3744, 0, -1, 314, 34, 32, 32},
            {4394, 0, -1, 336, 36, 34, 34},
            {4704, 1, -1, 358, 38, 36, 36},
            {5400, 0, -1, 380, 40, 38, 38},
            {6144, 0, -1, 402, 42, 40, 40},
            {6936, 0, -1, 424, 44, 42, 42},
            {7776, 1, -1, 446, 46, 44, 44},
            {7942, 0, 3, 468, 48, 46, 46}
    };
    private byte hitFlashDuration = 25;
    private byte subState;
    private boolean waiting;
    public int frameCounter = 0;
    private byte phase;
    /**
     * Evaluates to 4096, 2048, 2048 and 4096.
     */
    private int[] blockSizes = {8 * 1024 / 2, 2 * 1024, 2 * 1024, 8 * 1024 / 2};
    /**
     * Three rows of 14 values, then the pair {5, 3}. longSequence repeats these rows with 4, 1, -6
     * appended, adds a fourth row and ends with {5, 4}. In both tables the final pair's second
     * value equals the number of rows before it.
     */
    private final byte[][] shortSequence = {{0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4},
            {1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4},
            {2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4},
            {5, 3}};
    private final byte[][] emptySequence = new byte[0][];
    private final byte[][] longSequence = {{0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4, 4, 1, -6},
            {1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4, 4, 1, -6},
            {2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4, 4, 1, -6},
            {4, 3, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4, 4, 1, -6},
            {5, 4}};
    private final byte[][] blankSequence = new byte[0][];
    /**
     * Slot 3 is null and slots 1 and 4 are zero-length, so code reading this table meets both a
     * null entry and an empty one.
     */
    private final byte[][][] sequences = {shortSequence, emptySequence, longSequence, null, blankSequence};
    /**
     * Nine rows, empty at 1, 3, 4 and 7, five values elsewhere. kindParams below also has nine
     * rows, empty at 1, 4 and 7, with 9 or 15 values in the rest.
     */
    private static final byte[][] kindBounds = {
            {2, 14, 2, 2, 0},
            {},
            {2, 14, 2, 2, 0},
            {},
            {},
            {2, 12, 2, 2, 2},
            {10, 12, 2, 2, 2},
            {},
            {6, 6, 2, 2, 2}};
    private byte[][] kindParams = {
            {20, 0, 8, 10, 1, 15, 70, 2, 4},
            {},
            {50, 0, 15, 30, 1, 5, 20, 2, 8},
            {15, 0, 8, 10, 1, 10, 60, 2, 5, 0, 5, 5, 15, 4, 1},
            {},
            {10, 0, 8, 5, 1, 6, 35, 2, 8, 5, 5, 10, 45, 4, 1},
            {70, 3, 1, 0, 4, 1, 30, 1, 8, 0, 5, 8, 0, 6, 5},
            {},
            {60, 3, 1, 5, 4, 1, 0, 1, 2, 15, 5, 12, 20, 6, 24}
    };
    /**
     * Rows 0 and 2 hold 25 values each, read as five groups of five. Sums such as 10 + 4 are
     * constants, so row 0 begins 45, 20, 14, 999, 0. From the second group on, each group's second
     * and third values are equal, for example 8, 8 in 24, 8, 8, 80, 10.
     */
    private short[][] kindStats = {
            {45, 20, 10 + 4, 999, 0, 3 * 8, 8, 8, 80, 10, 29, 10, 10, 150, 15, 5 + 30, 12, 12, 220, 18, 2 * 8, 6, 6, 4 * 9, 6},
            {},
            {10, 4, 4, 9 * 2, 5, 8 + 11, 6, 6, 72, 8, 8 + 16, 8, 8, 120, 12, 8 + 20, 10, 10, 150, 16, 5 + 30, 13, 13, 200, 21},
            {},
            {}
    };
    private SpriteSheet mainSprite;
    private SpriteSheet[] extraSprites;
    private byte[] bgTiles;

    private byte[] enemyLevels;
    private byte[] itemFlags;
    private byte[] spriteIndex;
    private byte[] enemyAnimRows;
    private byte[] animTick;
    private byte[] actionCode;
    private byte[] enemyDirections;
    private byte[] chestFlags;
    private byte[] behavior;
    private byte[] behaviorTimer;
    private short[] enemyHp;
    private short[] enemyX;
    private short[] enemyY;
    private boolean[] alerted;
    private boolean flyingBlocked;
    private byte actionPoints;
    private byte ammo;
    private byte keys;
    public byte loadState = 0;
    private Image image;
    private byte introStep;
    private byte introTimer;
    private String loadingText = "\u7f51\u7edc\u4f20\u8f93\u4e2d...";
    private byte dotTick;
    private boolean firstChapter;
    private short scrollX = 0;
    private short slideMargin = 8;
    private boolean dialogOpen;
    private String[] dialogLines = {" \u3000\u3000\u5e38\u5e74\u7684\u6218\u4e89\uff0c\u7ed9",
            " \u5927\u5730\u7b3c\u7f69\u4e0a\u539a\u539a\u7684\u9634",
            " \u5f71\u3002\u6bcf\u4e2a\u4eba\u90fd\u60f3\u5bfb\u89c5", " \u90a3\u9057\u5931\u7684\u51c0\u571f\u3002",
            "\u3000\u3000\u7ecf\u8fc7\u957f\u65f6\u95f4\u6218\u4e89\uff0c",
            " \u8fd9\u4e00\u5207\u4e0d\u4f1a\u7ed3\u675f\uff0c\u4e5f",
            " \u4e0d\u4f1a\u8ba9\u4eba\u6c11\u83b7\u5f97\u5e73\u9759",
            " \u7684\u751f\u6d3b\u3002\u6211\u8981\u9003\u79bb\u8fd9", " \u573a\u8f6e\u56de\u3002", " "};
    private boolean menuOpen;
    private short counter;
    private short lifeMax = 2;
    private short score;
    private short menuTimer;
    private short bonus;
    private boolean gameOver;
    private String[] menuLabels = {"\u65b0\u5efa\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u8bbe\u7f6e",
            "\u5e2e\u3000\u3000\u52a9", "", "\u9000\u3000\u3000\u51fa", "\u97f3\u4e50", "\u9707\u52a8", "\u5f00",
            "\u5173", "\u6e38\u620f\u7b80\u4ecb", "\u4f7f\u7528\u89c4\u5219", "\u64cd\u4f5c\u65b9\u6cd5",
            "\u5173\u3000\u3000\u4e8e", "     \u4e3a\u5bfb\u627e\u51c0\u571f\uff0c\u800c",
            "\u9003\u79bb\u6218\u573a\u7684\u5251\u58eb\u3002\u5c06",
            "\u6bc1\u706d\u7684\u6751\u5e84\u3002\u5bfb\u6c42\u4e0d",
            "\u6b7b\u4e4b\u8eab\u7684\u4eba\u3002\u53d1\u751f\u5728",
            "3\u4e2a\u4eba\u4e4b\u95f4\u7684\u6545\u4e8b\u3002 ", "     \u901a\u8fc7\u548c\u660e\u5f69\u5bf9\u8bdd",
            "\u4e86\u89e3\u4fe1\u606f\uff0c\u5e76\u9886\u53d6\u65b0",
            "\u4efb\u52a1\u3002\u901a\u8fc7\u6751\u5b50\u5de6\u4e0a",
            "\u89d2\u7684\u5165\u53e3\u5230\u8fbe\u4efb\u52a1\u5b8c",
            "\u6210\u5730\u70b9\u3002\u6218\u6597\u573a\u666f\u7531",
            "\u623f\u95f4\u7ec4\u6210\u3002\u53ea\u6709\u6740\u6b7b",
            "\u6240\u6709\u7684\u654c\u4eba\u624d\u80fd\u591f\u6253",
            "\u5f00\u4e0b\u4e00\u4e2a\u623f\u95f4\u7684\u5927\u95e8\u3002",
            "\u5b8c\u6210\u4efb\u52a1\u540e\u8fd4\u56de\u6751\u5b50\u3002",
            "\u6740\u654c\u4eba\u53ef\u4ee5\u5f97\u5230\u7269\u54c1",
            "\uff0c\u5b83\u4eec\u6216\u8005\u53ef\u4ee5\u8865\u5145",
            "\u73a9\u5bb6\u7684\u751f\u547d\uff0c\u6216\u8005\u53ef",
            "\u4ee5\u4e0a\u4f20\u5230\u7f51\u7edc\u6e38\u620f\u4f20",
            "\u5947\u4e16\u754c\u4e2d\uff0c\u5f97\u5230\u610f\u60f3",
            "\u4e0d\u5230\u7684\u793c\u7269\u3002\u751f\u547d\u503c",
            "\u7b49\u4e8e\u96f6\uff0c\u6e38\u620f\u5931\u8d25\u3002",
            "\u8fd4\u56de\u4e3b\u83dc\u5355\u754c\u9762\u3002\u4efb",
            "\u52a1\u5b8c\u6210\u540e\u81ea\u52a8\u4fdd\u5b58\u6e38",
            "\u620f\u8fdb\u5ea6\uff0c\u5e76\u53ef\u624b\u52a8\u4fdd", "\u5b58\u4e3b\u89d2\u72b6\u6001\u3002",
            "\u65b9\u5411\u952e\u6216\u6570\u5b572\u30014", "\u30016\u30018\u952e\uff1a\u79fb\u52a8",
            "\u4e2d\u5fc3\u952e\u6216\u6570\u5b575\u952e\uff1a", "\u653b\u51fb       ",
            "\u6570\u5b577\u952e\uff1a\u95ea\u8eab", "\u6570\u5b579\u952e\uff1a\u51c0\u5929",
            "\u5de6\u529f\u80fd\u952e\uff1a\u7cfb\u7edf\u83dc\u5355",
            "\u53f3\u529f\u80fd\u952e\uff1a\u529f\u80fd\u83dc\u5355", "", "", "\u661f\u6cb3",
            "\u767e\u5b9d\u7bb1\u72ec\u5bb6\u53d1\u884c", "www.publisher.example",
            "\u5ba2\u670d\u7535\u8bdd\u53ca\u90ae\u7bb1\uff1a", "010-00000000", "service@publisher.example",
            "\u5185\u5bb9\u63d0\u4f9b\uff1a", "\u793a\u4f8b\u5de5\u4f5c\u5ba4",
            "\u5f00\u53d1\u56e2\u961f", "www.developer.example", "\u7248\u672c\u53f7\uff1a1.0", "", "", "", ""};
    private short selectedOption = 1;
    private short previousOption = 0;
    private byte pendingAction = 0;
    private byte[][] grid;
    private byte exitCol;
    private byte exitRow;
    private byte savedStage;
    private byte endY;
    private String[][] messages;
    private short pageIndex = -1;
    private short elapsed = -1;
    private byte activeIndex = -1;
    private byte lastTouch = -1;
    private short activeSlot;
    private byte[][] campaign;
    private byte hitCount;
    private byte missCount;
    private final String[] terrainNames = {"\u68ee\u6797", "\u51c0\u571f", "\u9057\u8ff9", "\u5c71\u5ca9"};

    private byte endX = -1;
    private String[] campaignNames = {"\u8425\u6551\u660e\u5f69", "\u660e\u5f69\u8bad\u7ec3\u4e00",
            "\u660e\u5f69\u8bad\u7ec3\u4e8c", "\u660e\u5f69\u8bad\u7ec3\u4e09", "\u660e\u5f69\u8bad\u7ec3\u56db",
            "\u660e\u5f69\u8bad\u7ec3\u4e94"};

    private byte[][] scriptData;
    private boolean dataLoaded;
    private boolean scriptReady;
    private byte saveSlot = -1;
    private byte loadSlot = -1;
    private byte cursorCol;
    private byte attackPower;
    private byte defense;
    private byte[] bufferA;
    private byte[] bufferB;
    private byte[] stepCommand;

    private byte[][] mobSpawns;
    private byte enemyIndex;
    private short flashTimer;
    private byte cameraMode = -1;
    private boolean inMenu;

    private String currentMessage;
    private byte messageTimer;
    public int cursor2 = 0;
    private boolean canMove = true;
    private boolean canAttack = true;
    private boolean canUseItem;
    private boolean canOpenChest;
    private boolean canTalk;
    private byte cursorStep = 1;
    private byte cursor = 2;
    private byte confirmState;
    private byte jumpCount;
    private byte fireCount;

    public int difficultyLevel = 1;

    private short textOffset;
    private short cameraOffsetY;

    public boolean needsRedraw = true;

    /**
     * Only stores the MIDlet in the inherited field; no stage data exists until setStage runs.
     */
    public DungeonScreen(GMIDlet midlet) {
        super.midlet = midlet;
    }

    /**
     * Expects stage >= 0 so that stage % 5 indexes one of the five doorLayouts rows. Any exception
     * from the image or cell loaders passes to the caller before loadedLevel changes.
     */
    private final void setStage(byte stage) throws Exception {
        // Because of this early return, exit flags changed after a stage is loaded take effect
        // only once a different stage is loaded.
        if (stage == loadedLevel) return;

        pendingAction = 0;
        needsRedraw = true;

        // Stage 5 has its own path. Its cells are requested with 5 itself rather than 5 % 5,
        // inherited slots are reset, and the exit patching below never runs for it.
        if (stage == 5) {
            // Keeps the current frames only when the previous stage was 6 to 9. Coming from
            // nothing, from 0 to 4, or from 20 reloads them. Example: from 7, 5 / 5 and 7 / 5 are
            // both 1, so nothing is loaded.
            if (loadedLevel == -1 || stage / 5 != loadedLevel / 5 || loadedLevel == 20) {
                frames = GameCanvas.loadImageWithPalette(imageNames[1], "f.plt");
            }
            mode = 0;
            mapData = loadLevelCells(5);
            loadedLevel = 5;

            super.imageData[16] = 0;
            super.spriteData[1] = 0;
            super.spriteData[3] = 0;
            super.spriteData[2] = 0;
            // spriteData[4] is not written here, so the value left by earlier play decides between
            // 0 and 22.
            super.spriteData[0] = super.spriteData[4] == 4 || super.spriteData[4] == -3 ? (byte) 0 : (byte) 22;
            super.stageData[0] = -1;
            super.stageData[1] = -6;
            super.spriteData[5] = -15;
            super.stageData[2] = -15;
            super.stageData[3] = -13;
            // Leaves before the general assignment at the end, which is why loadedLevel is set to
            // 5 above.
            return;
        }

        // Stages above 5 load frames without a palette and stages below 5 with f.plt. Example:
        // stage 8 after 6 keeps the frames, while stage 3 after 7 reloads them with the palette.
        if (loadedLevel == -1 || stage / 5 != loadedLevel / 5) {
            if (stage > 5) frames = GameCanvas.loadImageWithPalette(imageNames[1], null);
            if (stage < 5) frames = GameCanvas.loadImageWithPalette(imageNames[1], "f.plt");
        }

        mode = (byte) (stage % 5);
        // Drops the old array first so it is no longer referenced while the new one is built.
        mapData = null;
        mapData = loadLevelCells(stage % 5);

        // Where an exit flag is off, copy neighbouring tiles over that exit's cells.
        if (!canMoveRight && doorLayouts[mode][9] > 0) {
            // With c = entry 8 and r = entry 9, covers rows r and r+1 in columns c-1 and c,
            // copying from rows r+1 and r+2. Mode 0 example: c = 2 and r = 11, so cell (11, 2)
            // takes (12, 3) and (12, 1) takes (13, 1).
            mapData[doorLayouts[mode][9] * mapColumns + doorLayouts[mode][8]] = mapData[(doorLayouts[mode][9] + 1) * mapColumns + (doorLayouts[mode][8] + 1)];
            mapData[(doorLayouts[mode][9] + 1) * mapColumns + doorLayouts[mode][8]] = mapData[(doorLayouts[mode][9] + 2) * mapColumns + (doorLayouts[mode][8] + 1)];
            mapData[doorLayouts[mode][9] * mapColumns + (doorLayouts[mode][8] - 1)] = mapData[(doorLayouts[mode][9] + 2) * mapColumns + (doorLayouts[mode][8] + 1)];
            mapData[(doorLayouts[mode][9] + 1) * mapColumns + (doorLayouts[mode][8] - 1)] = mapData[(doorLayouts[mode][9] + 2) * mapColumns + (doorLayouts[mode][8] - 1)];
        }

        // The mirror of the block above, for entries 10 and 11: columns c and c+1 take values from
        // columns c-1 and c+1. Mode 0: c = 7 and r = 11, so (11, 7) takes (12, 6). Row 3 has -1
        // here and skips this block.
        if (!canMoveDown && doorLayouts[mode][11] > 0) {
            mapData[doorLayouts[mode][11] * mapColumns + doorLayouts[mode][10]] = mapData[(doorLayouts[mode][11] + 1) * mapColumns + (doorLayouts[mode][10] - 1)];
            mapData[(doorLayouts[mode][11] + 1) * mapColumns + doorLayouts[mode][10]] = mapData[(doorLayouts[mode][11] + 2) * mapColumns + (doorLayouts[mode][10] - 1)];
            mapData[doorLayouts[mode][11] * mapColumns + (doorLayouts[mode][10] + 1)] = mapData[(doorLayouts[mode][11] + 2) * mapColumns + (doorLayouts[mode][10] - 1)];
            mapData[(doorLayouts[mode][11] + 1) * mapColumns + (doorLayouts[mode][10] + 1)] = mapData[(doorLayouts[mode][11] + 2) * mapColumns + (doorLayouts[mode][10] + 1)];
        }

        // Entries 4 and 5. The covered cells sit two rows below the stored row, at rows r+2 and
        // r+3 in columns c-1 and c, filled from column c+1. Mode 0: c = 2 and r = 3, so (5, 2) and
        // (6, 2) take (4, 3) and (5, 3).
        if (!canMoveUp && doorLayouts[mode][5] > 0) {
            mapData[(doorLayouts[mode][5] + 2) * mapColumns + doorLayouts[mode][4]] = mapData[(doorLayouts[mode][5] + 1) * mapColumns + (doorLayouts[mode][4] + 1)];
            mapData[(doorLayouts[mode][5] + 3) * mapColumns + doorLayouts[mode][4]] = mapData[(doorLayouts[mode][5] + 2) * mapColumns + (doorLayouts[mode][4] + 1)];
            mapData[(doorLayouts[mode][5] + 3) * mapColumns + doorLayouts[mode][4] - 1] = mapData[(doorLayouts[mode][5] + 1) * mapColumns + (doorLayouts[mode][4] + 1)];
            mapData[(doorLayouts[mode][5] + 2) * mapColumns + doorLayouts[mode][4] - 1] = mapData[(doorLayouts[mode][5] + 0) * mapColumns + (doorLayouts[mode][4] + 1)];
        }

        // Driven by the active flag and entries 6 and 7. Rows r+2 and r+3 in columns c and c+1 are
        // filled from columns c+1 and c+2 lower down. Mode 0: c = 7 and r = 3, so (5, 7) takes (7,
        // 9). Row 4 has -1 here and skips this block.
        if (!active && doorLayouts[mode][7] > 0) {
            mapData[(doorLayouts[mode][7] + 2) * mapColumns + doorLayouts[mode][6]] = mapData[(doorLayouts[mode][7] + 4) * mapColumns + (doorLayouts[mode][6] + 2)];
            mapData[(doorLayouts[mode][7] + 3) * mapColumns + doorLayouts[mode][6]] = mapData[(doorLayouts[mode][7] + 4) * mapColumns + (doorLayouts[mode][6] + 1)];
            mapData[(doorLayouts[mode][7] + 3) * mapColumns + doorLayouts[mode][6] + 1] = mapData[(doorLayouts[mode][7] + 4) * mapColumns + (doorLayouts[mode][6] + 2)];
            mapData[(doorLayouts[mode][7] + 2) * mapColumns + doorLayouts[mode][6] + 1] = mapData[(doorLayouts[mode][7] + 3) * mapColumns + (doorLayouts[mode][6] + 2)];
        }

        // Recorded only after all patching, so the check at the top always compares against a
        // fully built stage.
        loadedLevel = stage;
    }

}
