/*
 * Loads a stage into this screen and holds the fixed tables and game state that the rest of the
 * canvas reads. setStage picks the image frames, with or without a palette. It then fetches the
 * stage's cell array and, for every stage but 5, covers each exit whose flag is false with tiles
 * copied from nearby cells. The four exit flags and loadedLevel are shared state: the flags must
 * be set before the call, and loadedLevel turns a repeat call for the same stage into a no-op.
 * Stage 5 also resets several inherited sprite and stage slots to fixed starting values.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

// Main game screen: holds the game state and its tables, and switches the loaded stage,
// building the map data for it.
/**
 * 处理一层地牢的地图查询、碰撞检测、怪物行为和战斗画面绘制。
 */
public final class DungeonScreen extends GameCanvas {
    /**
     * Picks the row of doorLayouts that isWalkable scales into a pixel area.
     */
    /**
     * Row of doorLayouts used by every exit position computed in the exit check.
     */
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
    // 图片名
    private String[] imageNames = {"", "f2.png"};

    /**
     * Exit flags read by setStage, where a false flag covers that exit's cells: canMoveUp drives
     * pair 4-5, canMoveLeft pair 6-7, canMoveRight pair 8-9 and canMoveDown pair 10-11.
     */
    /** 是否存在上方出口。 */
    /** Whether the current grid cell has an open neighbour above. */
    // Exits of the current dungeon room: up, left, right, down.
    private boolean canMoveUp;
    /** 是否存在左侧出口。 */
    /** Whether the current grid cell has an open neighbour to the left. */
    private boolean canMoveLeft;
    /** 是否存在右侧出口。 */
    /** Whether the current grid cell has an open neighbour to the right. */
    private boolean canMoveRight;
    /** 是否存在下方出口。 */
    /** Whether the current grid cell has an open neighbour below. */
    private boolean canMoveDown;
    /**
     * Replaced only when the stage group (stage / 5) changes, so stages in the same group of five
     * share one set of frames.
     */
    /**
     * Pixel data for drawPixels; drawTiles uses its second-to-last element as the scan length.
     */
    private short[] frames;
    /**
     * Row-major cell array, where cell (row, col) sits at row * mapColumns + col.
     */
    /**
     * One byte per cell in row-major order, with -1 for an empty cell; bits 0 to 5 and bits 6 and 7
     * are packed as loadLevelCells builds them.
     */
    private byte[] mapData;

    /**
     * Together with tileHeight, scales doorLayouts grid coordinates into world pixels for the exit
     * circles.
     */
    /**
     * Pixel size of one tile; script opcodes place sprites at tile * tileWidth (or tileHeight)
     * plus a signed pixel offset.
     */
    private short tileWidth;
    private short tileHeight;
    private short mapColumns;
    private short mapRows;
    private short mapWidth; // 地图宽度（像素）
    private short mapHeight; // 地图高度（像素）
    /**
     * Set by openArchive to the entry table of 4-byte big-endian end offsets, and set to null by
     * loadLevelCells after it reads one entry.
     */
    private byte[] entryEnds;

    /**
     * openArchive overwrites this with the entry count of the last archive it opened.
     */
    private int entryCount = 0;
    /**
     * Stays -1 until the first setStage completes. It is assigned only as that method's last step,
     * so a load that throws keeps the old value and the next call tries again.
     */
    /**
     * The value 5 selects the single-exit layout in the exit check; any other value uses the four
     * flag-controlled exits.
     */
    /**
     * Starts at -1 so that the first setStage call is never skipped by the loadedLevel comparisons in
     * updateScript.
     */
    private byte loadedLevel = -1;

    private SpriteSheet[] sprites; // 其他精灵 + 玩家精灵
    private int[][] drawList;
    /**
     * While true, opcode -9 still advances but skips saving and the message; runScript sets it
     * back to false when a script ends.
     */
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
    /**
     * Copied into hitWindow on every hit, so the hit counter heroStats[15] survives 25 frames
     * without a new hit.
     */
    private byte hitWindowLength = 25;
    private byte subState;
    private boolean waiting;
    /**
     * Cycles 0..100 and drives the regeneration tick.
     */
    public int frameCounter = 0;
    private byte phase;
    /**
     * Evaluates to 4096, 2048, 2048 and 4096.
     */
    /**
     * Key masks checked in order while the 1 << 23 key is pressed; a press that does not match
     * resets the index to 0.
     */
    private int[] cheatKeys = {8 * 1024 / 2, 2 * 1024, 2 * 1024, 8 * 1024 / 2};
    /**
     * Three rows of 14 values, then the pair {5, 3}. longSequence repeats these rows with 4, 1, -6
     * appended, adds a fourth row and ends with {5, 4}. In both tables the final pair's second
     * value equals the number of rows before it.
     */
    /**
     * Transition table for one monster type: each row starts with an action code and the animation
     * row it plays, then holds triples of (next action, immediate flag, event). For example, {2,
     * 2, 1, 0, -2, ...} says action 2 plays row 2, and on event -2 goes to action 1 only once the
     * row has finished, because its flag is 0. Row {5, 3} plays row 3 and has no way out.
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
    /**
     * Indexed by monster type 0 to 4, the value kept in enemyTypes, to pick the transition table that
     * updateMonsters walks.
     */
    private final byte[][][] sequences = {shortSequence, emptySequence, longSequence, null, blankSequence};
    /**
     * Nine rows, empty at 1, 3, 4 and 7, five values elsewhere. kindParams below also has nine
     * rows, empty at 1, 4 and 7, with 9 or 15 values in the rest.
     */
    /**
     * Rows are indexed by enemy type (enemyTypes): column 0 is the collision radius, column 3 the
     * knockback step and column 4 the behaviour timer. Only types 0, 2, 5, 6 and 8 have data.
     */
    /**
     * Indexed by type. Entry 0 is the body radius that blocks a move onto the player, entry 1 is
     * the radius used in the proximity tests, and entry 2 is the step length per tick.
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
    /**
     * Sheet loaded once from it.png/it.ani and kept across levels, since resetArrays does not
     * clear it. It always fills the last extraSprites slot and is used by type 8 and by every drop.
     */
    private SpriteSheet mainSprite;
    /**
     * One sheet per spec triple, plus the shared mainSprite in the final slot.
     */
    private SpriteSheet[] extraSprites;
    /**
     * Per-slot type. Type 8 slots are pickups, types up to 4 can be damaged, and types above 4 can
     * become talkTarget.
     */
    /**
     * Holds each instance's type from the spec. Drops rewrite it to 8, which takes them out of the
     * monster logic because that needs a type of 4 or less.
     */
    /**
     * Kind of each spawned monster; kind 8 is the last-floor target, which is always placed at the
     * map centre.
     */
    private byte[] enemyTypes;

    /**
     * Per-slot level; selects a block of 5 columns in kindStats, starting at (level - 1) * 5.
     */
    private byte[] enemyLevels;
    /**
     * Either 0 or 2; added to the proximity band times 3 to choose the kindParams row of behaviour
     * odds.
     */
    private byte[] oddsOffset;
    /**
     * Sprite sheet index into extraSprites per slot; its length is the enemy count that every other
     * per-enemy array follows.
     */
    /**
     * Index into extraSprites for this instance, set to its spec triple's position.
     */
    /**
     * Per enemy, the index into extraSprites of that enemy's sprite sheet, read when a spawn opcode
     * picks its starting row.
     */
    /**
     * spriteIndex, enemyAnimRows, animTick, enemyDirections, enemyHp, enemyX and enemyY are parallel arrays
     * indexed by enemy number. They are filled after loadMonsters, and every loop treats
     * enemyAnimRows.length as the enemy count.
     */
    /**
     * Parallel per-enemy arrays indexed alike: sprite slot, animation row, tick, direction and
     * position.
     */
    private byte[] spriteIndex;
    /**
     * Current animation row in the sheet's actionPages, later moved into the half that matches the
     * facing.
     */
    /**
     * Per enemy animation row; spawning sets it to half the sheet's action page count, or 0 when
     * the direction byte is 4 or -3.
     */
    private byte[] enemyAnimRows;
    /**
     * Current frame within enemyAnimRows. For type 8 slots, a non-zero value also selects the
     * pickup reward.
     */
    /**
     * Page counter within the current row; a transition fires on a "finished" condition when it
     * equals the row's page count.
     */
    private byte[] animTick;
    /**
     * State-machine action. In the shown code, 1 moves the creature, 2 and 3 test the attack box,
     * and 5 is entered on death.
     */
    private byte[] actionCode;
    /**
     * Facing per slot; -3 and -4 mirror the enemy hitbox horizontally.
     */
    /**
     * Diagonal direction code. Per tick, -4 means +x −y, -3 means +x +y, 3 means −x −y and 4 means
     * −x +y, so negating a code reverses the move.
     */
    private byte[] enemyDirections;
    /**
     * Last proximity band (0, 1 or 2) seen for this instance; -1 forces a fresh behaviour roll.
     */
    private byte[] lastBand;
    /**
     * Set to 1 when the enemy is hit, while behaviorTimer is loaded from kindBounds column 4.
     */
    private byte[] behavior;
    /**
     * Ticks left before the behaviour is re-rolled; it is only counted down while the band stays
     * the same.
     */
    private byte[] behaviorTimer;
    /** 敌人当前生命值。 */
    /**
     * Greater than 0 means alive, 0 means dying, and -1 means gone and waiting for a respawn;
     * drops are set to 1.
     */
    private short[] enemyHp;
    /** 敌人世界坐标 X。 */
    /** Enemy screen X position. */
    private short[] enemyX;
    /** 敌人世界坐标 Y。 */
    /** Enemy screen Y position. */
    private short[] enemyY;
    /**
     * Result of this frame's hit test for each slot; only true entries take damage.
     */
    /**
     * One-shot flag consumed by updateMonsters. For types other than 0 and 1 it turns the creature
     * and fires event -6.
     */
    private boolean[] wasHit;
    /**
     * When true, type 4 enemies are ignored by the collision pass.
     */
    private boolean flyingBlocked;
    /**
     * Respawn budget: each gone instance that is brought back uses one point, and while any remain
     * heroConditions[3] reads -14.
     */
    // Monsters still to be spawned after the first batch of five.
    private byte pendingMonsters;
    /**
     * Type written into a pickup slot once it is collected; lastEnemySlot is the sprite index written
     * alongside it.
     */
    /**
     * Type and slot of the last spec triple whose type is 4 or less.
     */
    private byte lastEnemyType;
    private byte lastEnemySlot;
    /**
     * Screen state chosen by the switch in update; 4 has no case, so update does nothing in that
     * state.
     */
    public byte screenState = 0;
    /**
     * One image slot reused in turn by 0.png, 1.png and c.png; it is nulled before the next state
     * loads its own picture.
     */
    private Image image;
    private byte introStep; //启动界面步骤
    private byte introTimer;
    private String loadingText = "\u7f51\u7edc\u4f20\u8f93\u4e2d...";
    private byte dotTick; //“…”计时器
    private boolean firstChapter;
    /**
     * Added to every banner RGB channel in drawBanner and moved by the same steps as slideMargin,
     * so the two always differ by 8 (starting 0 and 8).
     */
    private short bannerShade = 0; //菜单背景色
    private short slideMargin = 8; //菜单条头尾部
    /**
     * Direction flag for drawBanner: true shrinks bannerShade and slideMargin by 4 per frame, false
     * grows them by 2.
     */
    private boolean bannerShrinking; //菜单条背景动画标志
    private String[] storyLines = {" \u3000\u3000\u5e38\u5e74\u7684\u6218\u4e89\uff0c\u7ed9",
            " \u5927\u5730\u7b3c\u7f69\u4e0a\u539a\u539a\u7684\u9634",
            " \u5f71\u3002\u6bcf\u4e2a\u4eba\u90fd\u60f3\u5bfb\u89c5", " \u90a3\u9057\u5931\u7684\u51c0\u571f\u3002",
            "\u3000\u3000\u7ecf\u8fc7\u957f\u65f6\u95f4\u6218\u4e89\uff0c",
            " \u8fd9\u4e00\u5207\u4e0d\u4f1a\u7ed3\u675f\uff0c\u4e5f",
            " \u4e0d\u4f1a\u8ba9\u4eba\u6c11\u83b7\u5f97\u5e73\u9759",
            " \u7684\u751f\u6d3b\u3002\u6211\u8981\u9003\u79bb\u8fd9", " \u573a\u8f6e\u56de\u3002", " "};
    private boolean scrollDone;
    /**
     * In state 1 it counts up while the central strip opens, then is pinned to -1. In state 2 it
     * counts down to a floor of -81 and gates the menu rows appearing one by one.
     */
    private short counter; //动画计数器
    /** Phase of the pulsing arrow, 0 to 3. */
    private short arrowPhase = 2;
    /**
     * Scroll offset passed to drawScrollList, rising by 2 per drawn frame; keys in state 1 are
     * ignored until it exceeds 4.
     */
    private short scrollOffset; //开场文字滚动位置
    /**
     * Frames since the menu finished unfolding, capped at 8; a choice is accepted only once it is
     * above 7.
     */
    /**
     * drawPanel draws the banner once, when menuTimer exceeds 4; after that bannerShown blocks
     * it, and the shown code only ever sets the flag to true.
     */
    private short menuTimer;
    /**
     * Highlighted main-menu row, 0 to 3, wrapping at both ends.
     */
    private short menuRow;
    private boolean bannerShown;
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
    /**
     * Help page, kept between 1 and 10 without wrapping.
     */
    private short helpPage = 1;
    /**
     * Help section 0 to 3 derived from helpPage; it picks the heading label at menuLabels[10
     * + section].
     */
    private short helpSection = 0;
    /**
     * 玩家所处出口的方向，0 表示不在任何出口附近。
     */
    /**
     * Direction the player must face to leave the current map: 3 is up (row - 1), -3 down (row +
     * 1), 4 right (col + 1), -4 left (col - 1). 0 means no exit is pending.
     */
    private byte exitDirection = 0;
    /** Grid. */
    /**
     * Rooms of the current floor, indexed [row][col]; 0 is no room, and any other value minus one
     * is the room layout and map offset within the zone.
     */
    private byte[][] grid;
    /** Column of the start cell. */
    private byte startCol;
    /** Row of the start cell. */
    private byte startRow;
    /**
     * Campaign index recorded by opcode -9 and used to index campaignNames; -1 after the finishing
     * form of that opcode.
     */
    private byte savedStage;
    /** Row of the end cell. */
    private byte endRow;
    // 消息文字表（行=pageIndex，列=pageNumber）
    private String[][] messages; // 对话消息字符串
    /**
     * Dialogue page opened by opcode -6, read as unsigned so 0 to 255; -1 means no page.
     */
    /**
     * -1 while no dialog is open; the all-events-done checks wait for both this and activeIndex to be
     * -1.
     */
    // 当前消息行索引（-1=不显示消息，绘制等级与经验）
    private short pageIndex = -1; // 当前对话组索引，-1=无对话
    // 当前消息列索引（与pageIndex配合定位具体消息）
    private short pageNumber = -1; // 当前对话页号，-1=无对话
    /** Index of the running script, -1 for none. */
    /**
     * Event to run next, taken from scriptData or targetSpec; -1 means none.
     */
    private byte activeIndex = -1;
    /**
     * Focus target after each runScript call: -1 follows the hero, 0 or more follows that enemy,
     * and -2 or less leaves the focus alone.
     */
    private byte focusTarget = -1;
    /** Instruction pointer into the running script. */
    /**
     * Together with activeIndex, selects the current entry in npcDialog; activeIndex -1 means no
     * event is running.
     */
    private short scriptPos;
    private byte[][] campaign;
    private byte shakeFrames; // 震屏剩余帧数
    private byte shakeSize; // 震屏抖动幅度（像素）
    private final String[] terrainNames = {"\u68ee\u6797", "\u51c0\u571f", "\u9057\u8ff9", "\u5c71\u5ca9"};

    /** Column of the end cell. */
    private byte endCol = -1;
    private String[] campaignNames = {"\u8425\u6551\u660e\u5f69", "\u660e\u5f69\u8bad\u7ec3\u4e00",
            "\u660e\u5f69\u8bad\u7ec3\u4e8c", "\u660e\u5f69\u8bad\u7ec3\u4e09", "\u660e\u5f69\u8bad\u7ec3\u56db",
            "\u660e\u5f69\u8bad\u7ec3\u4e94"};

    private byte[][] scriptData;
    // Set when the scene described by scriptData[stageIndex] is to be entered.
    private boolean stagePending;
    /**
     * False on the first pass after stagePending is set, so that the opening event runs before the stage
     * is built.
     */
    private boolean scriptReady;
    /**
     * Row of scriptData used at load: 0 for a new game, otherwise whatever syncRecordStore((byte)
     * -99) leaves.
     */
    private byte stageIndex = -1;
    /**
     * Index into mobSpawns for the current dungeon floor; the last floor, mobSpawns.length
     * - 1, holds the targets.
     */
    private byte floorIndex = -1;
    /** Column of the current grid cell. */
    private byte gridCol;
    /** Row of the current grid cell. */
    private byte gridRow;
    /**
     * When it equals both exitDirection and the facing, input handling is skipped for the frame.
     */
    // Direction of the corridor the player is in, 0 while inside a room.
    private byte corridorDir;
    /**
     * One-element holder for a stage that starts only when the player next walks out through
     * exitDirection; null when there is none.
     */
    private byte[] pendingStage;
    /**
     * One flag per target or talking enemy, 1 once its event has fired; the stage advances when
     * every flag is 1.
     */
    private byte[] eventDone;
    /**
     * Targets of the dungeon's last floor. For kind 1 it is [kind, count, then per target two
     * config bytes, col, row]; otherwise it is three config bytes, where [2] is the final event.
     */
    private byte[] targetSpec;

    /**
     * Per floor: [gridArg1, gridArg2, encounter percent, then triples of cumulative threshold,
     * monster type, monster level].
     */
    private byte[][] mobSpawns;
    private byte targetIndex;
    /**
     * Index in the stage row of the target block that follows the last floor block.
     */
    private short targetOffset;
    /**
     * -1 before the loading message is drawn and 0 after; in play, 0 routes update to updateFrame
     * and 1 to handleKeys.
     */
    private byte playMode = -1;
    /**
     * Chooses which of the two groups of screens is painted and read.
     */
    private boolean inMenu;

    private String currentMessage; // 文本框中显示的文字
    /**
     * Frames left to show currentMessage; level-ups set 40 and death sets 20.
     */
    /**
     * Opcode -9 sets this to 20 together with currentMessage.
     */
    /**
     * Frames left to show message; while it is nonzero, defeat handling and stage entry wait.
     */
    /**
     * Paint passes left for currentMessage; while it is positive in the inMenu list, all keys are
     * ignored.
     */
    private byte messageTimer; // 文本框剩余显示帧数
    /**
     * Frame counter gating the 512/1024 keys; it wraps back to 0 above 1000.
     */
    /**
     * Counts input passes that reach the confirm test in the inMenu list; a confirm is accepted
     * only after this has passed 5, and it is reset to 0 when the list closes or when it goes
     * above 1000.
     */
    public int inputTicks = 0;
    /**
     * canMove and canAttack default to true and are overwritten from bytes 1 and 0 of the first
     * "legend" record.
     */
    private boolean canMove = true;
    private boolean canAttack = true;
    /**
     * Answer picked on the save prompt, true for yes; it starts false, so the prompt opens on no.
     */
    private boolean saveAnswer;
    /**
     * Answer picked on the return-to-main-menu prompt, true for yes; it starts false, so the
     * prompt opens on no.
     */
    private boolean returnAnswer;
    /**
     * True while the help pages are shown instead of the list; up and down then pick a page
     * instead of moving the cursor.
     */
    private boolean helpShown;
    /**
     * Screen and selection for the screens outside inMenu: 1, 2, 3 and 18 are the four rows of the
     * top list, and 8, 9, 10 or 11, and 19 are the pages those rows open.
     */
    private byte cursorStep = 1;
    /**
     * Highlighted row of the inMenu list, kept in 2..5 and wrapping at both ends: 2 continue, 3
     * help, 4 save, 5 return to main menu.
     */
    private byte cursor = 2;
    /**
     * 0 when no yes/no prompt is open, 1 while the save prompt is open, 2 while the return prompt
     * is open; the cursor cannot move while this is non-zero.
     */
    private byte confirmState;
    /**
     * Index of the selected comboMoves entry on the move page; left and right keep it within
     * 0..length-1.
     */
    private byte selectedMove;
    private byte helpTextStart;

    public int difficultyLevel = 1;

    // 消息文字显示起始位置
    private short textOffset; // 对话文字显示偏移（当前页已显示字数）
    // 自起始位置起要显示的文字长度
    private short shownLength; // 当前页已显示字数，12=整页

    /** 需要重绘界面。 */
    /**
     * Set whenever the player's stats or a monster's death or drop state changes.
     */
    // 界面刷新标记：true=需要重绘，false=保持当前界面
    /**
     * needsRedraw starts true, so the first call draws. paintPanel clears it after every draw, so
     * other code must set it to ask for the next repaint.
     */
    public boolean needsRedraw = true;

    /**
     * Counts down once per frame and is reset on each hit; when it is zero the hit counter
     * heroStats[15] is cleared.
     */
    /**
     * Set back to 0 whenever a monster's attack box lands on the player.
     */
    private byte hitWindow;

    /**
     * Set when action 8 follows action 3. It is cleared once the animation frame passes 3, or
     * consumed by the next ordinary hit to start animationType 5.
     */
    private boolean comboActive;

    /**
     * Index into cheatKeys. Once it equals the array length, heroStats[2] and [4] are refilled
     * to their caps every frame.
     */
    private byte cheatIndex;        //作弊

    /** NPC dialogue/script opcodes. */
    private byte[][] npcDialog;

    /**
     * Help page shown, 1 or 2.
     */
    public int helpTextPage = 1;

    private byte yCursor;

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

        exitDirection = 0;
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

            super.heroStats[16] = 0;
            super.spriteData[1] = 0;
            super.spriteData[3] = 0;
            super.spriteData[2] = 0;
            // spriteData[4] is not written here, so the value left by earlier play decides between
            // 0 and 22.
            super.spriteData[0] = super.spriteData[4] == 4 || super.spriteData[4] == -3 ? (byte) 0 : (byte) 22;
            super.heroConditions[0] = -1;
            super.heroConditions[1] = -6;
            super.spriteData[5] = -15;
            super.heroConditions[2] = -15;
            super.heroConditions[3] = -13;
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

        // Driven by the canMoveLeft flag and entries 6 and 7. Rows r+2 and r+3 in columns c and c+1 are
        // filled from columns c+1 and c+2 lower down. Mode 0: c = 7 and r = 3, so (5, 7) takes (7,
        // 9). Row 4 has -1 here and skips this block.
        if (!canMoveLeft && doorLayouts[mode][7] > 0) {
            mapData[(doorLayouts[mode][7] + 2) * mapColumns + doorLayouts[mode][6]] = mapData[(doorLayouts[mode][7] + 4) * mapColumns + (doorLayouts[mode][6] + 2)];
            mapData[(doorLayouts[mode][7] + 3) * mapColumns + doorLayouts[mode][6]] = mapData[(doorLayouts[mode][7] + 4) * mapColumns + (doorLayouts[mode][6] + 1)];
            mapData[(doorLayouts[mode][7] + 3) * mapColumns + doorLayouts[mode][6] + 1] = mapData[(doorLayouts[mode][7] + 4) * mapColumns + (doorLayouts[mode][6] + 2)];
            mapData[(doorLayouts[mode][7] + 2) * mapColumns + doorLayouts[mode][6] + 1] = mapData[(doorLayouts[mode][7] + 3) * mapColumns + (doorLayouts[mode][6] + 2)];
        }

        // Recorded only after all patching, so the check at the top always compares against a
        // fully built stage.
        loadedLevel = stage;
    }

/*
 * Loads and draws a tile map, saves and restores game state in a record store, and reads packed
 * resource files. openArchive reads a table of 4-byte end offsets and leaves a stream at one
 * entry. loadLevelCells uses that stream to decode a level into tile sizes and one byte per cell,
 * the format drawTiles reads from mapData to draw only the tiles the camera can see. initAssets
 * must allocate the state arrays before syncRecordStore runs, because the save format writes and
 * reads exactly as many values as those arrays hold. isWalkable tests a point against a
 * wedge-shaped area scaled from cells to pixels, and sortByDepth orders rows by their element 4.
 */
/**
 * Entry index spans from the end offset of entry index-1 (0 for the first entry) to its own end
 * offset, so its length is end[index] - end[index-1]. The index must be below the entry count, or
 * the table lookup goes past the array.
 */
private final byte[] loadLevelCells(int index) throws Exception {
    DataInputStream dataInput = openArchive("m.bin", index);
    int offset = (index > 0) ? readValue(entryEnds, (index - 1) * 4, false) : 0;
    byte[] entryBytes = new byte[readValue(entryEnds, index * 4, false) - offset];
    dataInput.readFully(entryBytes);
    dataInput.close();
    entryEnds = null;
    int pointer = 3;
    // Bytes 3 to 10 hold four big-endian 16-bit values: columns, rows, tile width and tile height;
    // the cell words start at byte 11, which is why pointer ends up at 3 + 8.
    this.mapColumns = (short) readValue(entryBytes, 3, true);
    this.mapRows = (short) readValue(entryBytes, 5, true);
    this.tileWidth = (short) readValue(entryBytes, 7, true);
    this.tileHeight = (short) readValue(entryBytes, 9, true);
    this.mapWidth = (short) (this.mapColumns * this.tileWidth);
    this.mapHeight = (short) (this.mapRows * this.tileHeight);
    pointer += 8;
    byte[] cells = new byte[mapColumns * mapRows];
    int i = 0;
    while (i < cells.length) {
        short cellWord;
        // readValue returns 65535 for 0xFFFF, and the short cast turns that into -1, the
        // empty-cell marker.
        if ((cellWord = (short) readValue(entryBytes, pointer, true)) == -1) {
            cells[i] = -1;
        } else {
            // The byte cast keeps the low 8 bits, and the OR moves bits 14 and 15 down to bits 6
            // and 7; for example, 0x4005 becomes 5 | 0x40 = 0x45.
            cells[i] = (byte) (cellWord & 16383);
            cells[i] |= ((cellWord & -16384) >> 8);
        }
        i++;
        pointer += 2;
    }
    return cells;
}

private final void drawTiles() {
    int tx, ty, offset, tileType;
    // Starts one tile left of the camera so the first increment puts column 0 at -cameraX.
    tx = -super.cameraX - this.tileWidth;
    for (int i = 0; i < this.mapColumns; ++i) {
        ty = -super.cameraY - this.tileHeight;
        tx += this.tileWidth;
        // Columns wholly left of the clip are skipped; once a column starts past clipWidth, every
        // later column lies further right, so the method returns.
        if (tx + this.tileWidth < 0) {
            continue;
        } else if (tx > super.clipWidth) {
            return;
        }
        // Starting at i - columns and adding columns for each row gives i + j * columns; with 10
        // columns, i = 3 and j = 2, that is 23, the row-major cell.
        offset = i - this.mapColumns;
        for (int j = 0; j < this.mapRows; ++j) {
            ty += this.tileHeight;
            offset += this.mapColumns;
            if (ty + this.tileHeight < 0) {
                continue;
            } else if (ty > super.clipHeight) {
                break;
            }
            // low six bits hold the tile index, bits 6 and 7 select the transform
            if (this.mapData[offset] != -1 && (tileType = this.mapData[offset] & 0x3F) >= 0) {
                int trans = 0;
                // With both bits set, the transform is the sum of the two single-bit values: 8192
                // + 16384 = 24576.
                if (((this.mapData[offset] >> 6) & 1) == 1 && ((this.mapData[offset] >> 7) & 1) == 1) {
                    trans = 24576;
                } else if (((this.mapData[offset] >> 6) & 1) == 1) {
                    trans = 8192;
                } else if (((this.mapData[offset] >> 7) & 1) == 1) {
                    trans = 16384;
                }
                // The source x is tileType * tileWidth, so tiles sit side by side in one strip of
                // frames; the target is shifted by viewX and viewY.
                super.directGraphics.drawPixels(this.frames, true, tileType * this.tileWidth, frames[this.frames.length - 2], tx + super.viewX, ty + super.viewY, this.tileWidth, this.tileHeight, trans, 4444);
            }
        }
    }
}

/**
 * An index of -1 or 0 skips nothing, so the stream stays at the first entry; a larger index skips
 * to the end offset of entry index-1.
 */
private final DataInputStream openArchive(String file, int index) throws Exception {
    DataInputStream dataInput = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(file)));
    this.entryCount = dataInput.readUnsignedShort();
    this.entryEnds = new byte[this.entryCount * 4];
    dataInput.readFully(this.entryEnds, 0, this.entryCount * 4);
    int offset = 0;
    if (index != -1 && index > 0) {
        offset = readValue(this.entryEnds, (index - 1) * 4, false);
    }
    dataInput.skip(offset);
    return dataInput;
}

/**
 * Reads big-endian unsigned bytes; for example, 0x01 0x2C gives 300 in 16-bit mode. The 32-bit
 * form goes negative when the top bit is set.
 */
private static int readValue(byte[] data, int offset, boolean is16Bit) {
    if (is16Bit) {
        return ((data[offset] & 255) << 8) + ((data[offset + 1] & 255));
    }
    return ((data[offset] & 255) << 24) + ((data[offset + 1] & 255) << 16) + ((data[offset + 2] & 255) << 8) + ((data[offset + 3] & 255));
}

/**
 * The point must lie strictly between x1 and x2, and at each end its vertical distance times 2
 * must be below its horizontal distance from that end. For x1 = 0, y1 = y2 = 0, x2 = 100, the
 * point (50, 20) passes because 40 < 50, but (10, 20) fails because 40 < 10 is false.
 */
private static boolean isInsideDiamond(int x, int y, int x1, int y1, int x2, int y2) {
    if (x > x1 && x < x2 && Math.abs(y - y1) * 2 < x - x1 && Math.abs(y - y2) * 2 < x2 - x) {
        return true;
    }
    return false;
}

private final boolean isWalkable(int x, int y) {
    return isInsideDiamond(x, y, this.doorLayouts[this.mode][0] * this.tileWidth, this.doorLayouts[this.mode][1] * this.tileHeight, this.doorLayouts[this.mode][2] * this.tileWidth, this.doorLayouts[this.mode][3] * this.tileHeight);
}

// quicksort of the entries by their element 4
private final void sortByDepth(int[][] entries, int low, int high) {
    // The pivot is saved before its slot is overwritten, and first and last keep the bounds
    // because low and high move during partitioning.
    int first = low;
    int last = high;
    int[] pivot = entries[low];
    boolean scanLow = true;
    while (low < high) {
        while (entries[high][4] >= pivot[4] && low < high) {
            --high;
        }
        if (low != high) {
            entries[low] = entries[high];
            scanLow = false;
        }
        for (;;) {
            if (scanLow) {
                // The high scan stops on a value below the pivot and the low scan stops on a value
                // above it, so equal values can end up on either side.
                if (entries[low][4] > pivot[4] || low >= high) {
                    if (low != high) {
                        entries[high] = entries[low];
                        --high;
                    }
                    break;
                }
                scanLow = false;
            } else {
                ++low;
                scanLow = true;
            }
        }
    }
    entries[low] = pivot;
    if (first < low) {
        sortByDepth(entries, first, low - 1);
    }
    if (last > low) {
        sortByDepth(entries, low + 1, last);
    }
}

// -99 loads the saved game, -1 stores only the two flag bytes, any other value is saved with the game state
private final boolean syncRecordStore(byte slot) {
    RecordStore store = null;
    RecordEnumeration records = null;
    try {
        // Sets loaded and stageIndex 0 before reading, so they stay set even when the store is empty
        // or the read fails. A record that holds only the two flag bytes runs out at the slot
        // read, and the method returns false.
        if (slot == -99) {
            this.loaded = true;
            this.stageIndex = 0;
            store = RecordStore.openRecordStore("legend", true);
            records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                final byte[] savedRecord = records.nextRecord();
                records.destroy();
                records = null;
                store.closeRecordStore();
                store = null;
                final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(savedRecord));
                // The flag bytes are skipped, so a load never changes canAttack or canMove.
                dataInputStream.skipBytes(2);
                this.stageIndex = dataInputStream.readByte();
                this.savedStage = dataInputStream.readByte();
                super.posX = dataInputStream.readShort();
                super.posY = dataInputStream.readShort();
                for (int i = 0; i < super.heroStats.length; ++i) {
                    super.heroStats[i] = dataInputStream.readShort();
                }
                for (int j = 0; j < super.learntSkills.length; ++j) {
                    super.learntSkills[j] = dataInputStream.readByte();
                }
                // The length byte comes before comboMoves, so the array is resized to what was
                // saved.
                super.comboMoves = new byte[dataInputStream.readByte()];
                for (int k = 0; k < super.comboMoves.length; ++k) {
                    super.comboMoves[k] = dataInputStream.readByte();
                }
            }
        }
        else {
            final ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            final DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeByte(this.canAttack ? 1 : 0);
            dataOutputStream.writeByte(this.canMove ? 1 : 0);
            // Record layout: attack flag, move flag, slot, savedStage, posX, posY, the heroStats
            // shorts, the learntSkills bytes, then the comboMoves length and bytes. With the sizes
            // from initAssets this is 2 + 1 + 1 + 4 + 34 + 4 + 1 + 1 = 48 bytes.
            if (slot != -1) {
                dataOutputStream.writeByte(slot);
                dataOutputStream.writeByte(this.savedStage);
                dataOutputStream.writeShort(super.posX);
                dataOutputStream.writeShort(super.posY);
                for (int i = 0; i < super.heroStats.length; ++i) {
                    dataOutputStream.writeShort(super.heroStats[i]);
                }
                for (int j = 0; j < super.learntSkills.length; ++j) {
                    dataOutputStream.writeByte(super.learntSkills[j]);
                }
                dataOutputStream.writeByte(super.comboMoves.length);
                for (int k = 0; k < super.comboMoves.length; ++k) {
                    dataOutputStream.writeByte(super.comboMoves[k]);
                }
            }
            dataOutputStream.close();
            final byte[] newRecord = byteArrayOutputStream.toByteArray();
            store = RecordStore.openRecordStore("legend", true);
            records = store.enumerateRecords(null, null, false);
            if (records.hasNextElement()) {
                final int nextRecordID = records.nextRecordId();
                final byte[] record = store.getRecord(nextRecordID);
                // A -1 call patches only the two flag bytes of the existing record, while a full
                // save copies the stored flags into the new record. So once a record exists, only
                // -1 calls change its flags, and when none exists the first record is simply added
                // as written.
                if (slot == -1) {
                    record[0] = newRecord[0];
                    record[1] = newRecord[1];
                    store.setRecord(nextRecordID, record, 0, record.length);
                }
                else {
                    newRecord[0] = record[0];
                    newRecord[1] = record[1];
                    store.setRecord(nextRecordID, newRecord, 0, newRecord.length);
                }
            }
            else {
                store.addRecord(newRecord, 0, newRecord.length);
            }
        }
        return true;
    }
    catch (Exception ex) {
        return false;
    }
    finally {
        try {
            // When the load path has already released these, the null reference throws, and the
            // empty catch absorbs it.
            records.destroy();
        }
        catch (Exception ex2) {
        }
        records = null;
        try {
            store.closeRecordStore();
        }
        catch (Exception ex2) {
        }
        store = null;
    }
}

/**
 * Format: a short row count, then for each row a short length and that many bytes.
 */
private static byte[][] readByteArrays(String path) throws IOException {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(path)));
    final byte[][] array = new byte[dataInputStream.readShort()][];
    for (int i = 0; i < array.length; ++i) {
        array[i] = new byte[dataInputStream.readShort()];
        for (int j = 0; j < array[i].length; ++j) {
            array[i][j] = dataInputStream.readByte();
        }
    }
    return array;
}

/**
 * Same layout as readByteArrays, but each element is a modified-UTF-8 string.
 */
private static String[][] readStringTable(String path) throws IOException {
    final DataInputStream dataInputStream = new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource(path)));
    final String[][] array = new String[dataInputStream.readShort()][];
    for (int i = 0; i < array.length; ++i) {
        array[i] = new String[dataInputStream.readShort()];
        for (int j = 0; j < array[i].length; ++j) {
            array[i][j] = dataInputStream.readUTF();
        }
    }
    return array;
}

/**
 * Array sizes set here fix how many values syncRecordStore writes and reads, so a save must be
 * loaded with the same sizes.
 */
private final void initAssets() throws IOException {
    System.gc();
    super.heroSheet = new SpriteSheet(GameCanvas.loadImageWithPalette("h.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("h.ani"))));
    super.heroSheet.setClip(0, 33, 128, 95);
    super.spriteData = new byte[9];
    super.heroConditions = new byte[9];
    super.heroStats = new short[17];
    super.comboMoves = new byte[] { -22 };
    super.learntSkills = new byte[] { 0, 0, 0, 0 };
    super.spriteData[0] = 0;
    super.spriteData[1] = 0;
    super.spriteData[2] = 0;
    super.spriteData[3] = 0;
    super.spriteData[4] = 4;
    super.spriteData[5] = -15;
    super.spriteData[6] = 0;
    super.spriteData[7] = -27;
    super.spriteData[8] = 0;
    super.heroStats[0] = 0;
    super.heroStats[1] = 1;
    super.heroStats[2] = 500;
    super.heroStats[3] = 500;
    super.heroStats[4] = 60;
    super.heroStats[5] = 60;
    super.heroStats[6] = 600;
    super.heroStats[7] = 600;
    super.heroStats[15] = 0;
    super.heroStats[16] = 0;
    super.heroStats[13] = 0;
    super.heroConditions[0] = -1;
    super.heroConditions[1] = -6;
    super.heroConditions[2] = -15;
    super.heroConditions[3] = -13;
    super.heroConditions[4] = -11;
    super.heroConditions[5] = -17;
    super.heroConditions[6] = -19;
    // These copy comboMoves[0] and spriteData[7], so they must follow the assignments above.
    super.heroConditions[7] = super.comboMoves[0];
    super.heroConditions[8] = super.spriteData[7];
    // The action page chosen by spriteData[0] and [1] supplies heroBodyBox and heroAttackBox.
    final short actionPage = super.heroSheet.getActionPage(super.spriteData[0], super.spriteData[1]);
    super.heroBodyBox = super.heroSheet.getBodyBox(actionPage);
    super.heroAttackBox = super.heroSheet.getAttackBox(actionPage);
    super.posX = -900;
    super.posY = -900;
    super.focusX = super.posX;
    super.focusY = super.posY;
}

/**
 * Types 1 to 4 map to heroStats[3], [5], [6] and [7]; for example, type 2 gives 60 right after
 * initAssets. Any other type gives -999.
 */
private final int getStat(byte type) {
    switch (type) {
        case 1:
        case 2: {
            return (type == 1) ? super.heroStats[3] : super.heroStats[5];
        }
        case 3:
        case 4: {
            return (type == 3) ? super.heroStats[6] : super.heroStats[7];
        }
        default: {
            return -999;
        }
    }
}

/*
 * Runs one frame of the player's update on a dungeon floor: level-ups and regeneration, a death
 * sequence, input-driven action selection through a transition table, isometric movement with
 * enemy and wall collision, exit detection, loading the current hitbox, and damage and knockback
 * to nearby enemies. Stats live in heroStats, the animation and action state in spriteData, and
 * the condition vector matched against heroTransitions in heroConditions; these arrays come from GameCanvas.
 * Enemies are parallel arrays indexed by slot. The steps depend on their order: movement uses the
 * action chosen this frame, and the damage pass tests the hitbox loaded just before it.
 */
	/**
	 * 处理升级、灵气恢复、动作输入、怪物碰撞、伤害和出口检测。
	 */
	private final void updateBattle() throws IOException {
		// 检查升级条件
		if (super.heroStats[0] >= levelStats[super.heroStats[1] - 1][0] && super.heroStats[1] < levelStats.length) {
			// Reached when experience heroStats[0] meets column 0 of the levelStats row for the
			// current level (row = level - 1). Experience restarts at 0 and the level rises.
			// Columns 3 to 6 of the new row go into stats [3], [5], [6] and [7], and [2] and [4]
			// are refilled to their getStat caps.
			super.heroStats[0] = 0;
			super.heroStats[1]++;
			super.heroStats[3] = levelStats[super.heroStats[1] - 1][3];
			super.heroStats[5] = levelStats[super.heroStats[1] - 1][4];
			super.heroStats[6] = levelStats[super.heroStats[1] - 1][5];
			super.heroStats[7] = levelStats[super.heroStats[1] - 1][6];
			super.heroStats[2] = (short) getStat((byte) 1);
			super.heroStats[4] = (short) getStat((byte) 2);
			// Builds a multi-line message listing the new stat values; extra lines are appended
			// below when something else unlocks.
			currentMessage = "        >>" + "\u5347\u7ea7" + "<<    \n    " + "\u751f\u547d"
					+ " " + super.heroStats[3] + "   " + "\u7075\u6c14" + " " + super.heroStats[5] + "\n    "
					+ "\u653b\u51fb" + " " + super.heroStats[6] + "    " + "\u9632\u5fa1" + " " + super.heroStats[7];
			// A positive column 1 grows the combo list by one entry picked at random from four
			// values, but only while it holds fewer than 10 entries.
			if (levelStats[super.heroStats[1] - 1][1] > 0 && super.comboMoves.length < 10) {
				byte[] newLevelData = new byte[super.comboMoves.length + 1];
				System.arraycopy(super.comboMoves, 0, newLevelData, 0, super.comboMoves.length);
				newLevelData[super.comboMoves.length] = new byte[] { -22, -23, -24, -25 }[GameCanvas.randomRange(0, 3)];
				super.comboMoves = newLevelData;
				currentMessage = currentMessage + "\n    " + "\u8fde\u51fb\u6570" + "\u589e\u81f3"
						+ "  " + super.comboMoves.length;
			}
			// Column 2 is -1 or a learntSkills slot 0..3 to set to 1. The same index picks the name
			// appended to the message, and these flags gate the skills checked at the heroConditions[6]
			// step.
			if (levelStats[super.heroStats[1] - 1][2] != -1) {
				super.learntSkills[levelStats[super.heroStats[1] - 1][2]] = 1;
				currentMessage = currentMessage + "\n    " + "\u5b66\u4f1a" + "\u51c0\u5929" + "  "
						+ (new String[] { "" + "\u9707", "" + "\u7edd", "" + "\u5486", "" + "\u5929" })[levelStats[super.heroStats[1] - 1][2]];
			}
			messageTimer = 40;
			needsRedraw = true;
		}
		// 连击计数超时清零
		if (hitWindow > 0) {
			// Each frame without a hit shortens the window; at zero the hit counter resets.
			hitWindow--;
		} else {
			super.heroStats[15] = 0;
		}

		// 作弊与事件处理
		if (cheatIndex < cheatKeys.length) {
			// The mask 1 << 23 matches any key pressed in this frame; that key must be the next
			// of the pattern, or the pattern starts over.
			if (hasKey(1 << 23, (byte) 1)) {
				if (hasKey(cheatKeys[cheatIndex], (byte) 1)) {
					needsRedraw = true;
					cheatIndex++;
				} else {
					cheatIndex = 0;
				}
			}
		} else {
			super.heroStats[2] = (short) getStat((byte) 1);
			super.heroStats[4] = (short) getStat((byte) 2);
		}
		// A zero heroStats[2] starts the death sequence. The first frame swaps the player's sprite
		// sheet for hd.png/hd.ani and uses deathSheetLoaded to mark that the swap happened.
		if (super.heroStats[2] == 0) {
			if (!super.deathSheetLoaded) {
				super.deathSheetLoaded = true;
				super.heroSheet = new SpriteSheet(GameCanvas.loadImageWithPalette("hd.png", null),
						new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("hd.ani"))));
				// Picks page 1 for facings 3 and -4 and page 0 for 4 and -3, matching the two
				// halves used for the live sprite.
				if (super.spriteData[4] == 3 || super.spriteData[4] == -4) {
					super.spriteData[0] = 1;
				} else if (super.spriteData[4] == 4 || super.spriteData[4] == -3) {
					super.spriteData[0] = 0;
				}
				super.spriteData[1] = 0;
			} else {
				// 方向映射
				if (super.spriteData[4] == 3 || super.spriteData[4] == -4) {
					super.spriteData[0] = 1;
				} else if (super.spriteData[4] == 4 || super.spriteData[4] == -3) {
					super.spriteData[0] = 0;
				}

				// Plays the death page to its last frame, then sets heroStats[2] to -1. From then
				// on the negative value makes every later frame return at once.
				if (super.spriteData[1] != super.heroSheet.actionPages[super.spriteData[0]].length - 1) {
					super.spriteData[1]++;
				} else {
					super.heroStats[2] = -1;
					currentMessage = "    " + "\u6e38\u620f" + "\u7ed3\u675f\uff01";
					messageTimer = 20;
				}
			}
		} else {
			if (super.heroStats[2] < 0) {
				return;
			}
			// 计数到40的倍数时灵气恢复1点
			frameCounter = frameCounter < 100 ? frameCounter + 1 : 0;
			if (frameCounter % 40 == 0 && super.heroStats[4] < getStat((byte) 2)) {
				super.heroStats[4]++;
				needsRedraw = true;
			}

			// Standing in an exit while facing it, with corridorDir matching, freezes action selection
			// for this frame.
			if (exitDirection != 0 && corridorDir == exitDirection && super.spriteData[4] == exitDirection) {

			} else {
				// The input code defaults to -1, or -3 when an attack was buffered. A direction
				// key sets -2 and a target facing: bits 2, 0, 1 and 3 map to 3, -4, 4 and -3.
				int inputCode = -1;
				if (super.attackBuffered) {
					inputCode = -3;
				}
				byte targetDirection = 0;
				if (hasKey(1 << 2, (byte) 0)) {
					inputCode = -2;
					targetDirection = 3;
				} else if (hasKey(1 << 0, (byte) 0)) {
					inputCode = -2;
					targetDirection = -4;
				} else if (hasKey(1 << 1, (byte) 0)) {
					inputCode = -2;
					targetDirection = 4;
				} else if (hasKey(1 << 3, (byte) 0)) {
					inputCode = -2;
					targetDirection = -3;
				}

				// 动作输入映射
				if (hasKey(1 << 4, (byte) 1)) {
					inputCode = -3;
					super.attackBuffered = super.spriteData[2] == 8 || super.spriteData[2] == 9 || super.spriteData[2] == 10 || super.spriteData[2] == 11;
				} else if (super.spriteData[5] == -16 && super.animationType == 0 && hasKey(1 << 20, (byte) 1)) {
					inputCode = -4;
					super.animationFrame = 0;
				} else if (hasKey(1 << 18, (byte) 1)) {
					inputCode = -5;
				}
				// heroConditions is the condition vector: [0] input code, [2] stance, [4] action-3
				// flag, [6] skill availability, [7] current combo entry, [8] spriteData[7].
				super.heroConditions[0] = (byte) inputCode;
				super.heroConditions[2] = super.spriteData[5];

				// The -12 flag is only raised when attack is pressed in stance -16 within the
				// first three frames of action 3; any other action resets it to -11.
				if (super.spriteData[2] != 3) {
					super.heroConditions[4] = -11;
				} else if (super.heroConditions[4] != -12 && hasKey(1 << 4, (byte) 1) && super.spriteData[1] < 3 && super.heroConditions[2] == -16) {
					super.heroConditions[4] = -12;
				}

				super.heroConditions[8] = super.spriteData[7];
				super.heroConditions[7] = super.comboMoves[super.spriteData[6]];
				// heroConditions[6] is -20 only when the skill's unlock flag is set and heroStats[4]
				// covers its cost. For example, -28 needs at least 20 points and learntSkills[1] ==
				// 1. The costs 10, 20, 30 and 50 match the deductions made when actions 16..19
				// start.
				if (super.spriteData[7] == -26) {
					super.heroConditions[6] = -19;
				} else if (super.spriteData[7] == -27) {
					super.heroConditions[6] = (super.heroStats[4] >= 10 && super.learntSkills[0] == 1) ? (byte) -20
							: (byte) -19;
				} else if (super.spriteData[7] == -28) {
					super.heroConditions[6] = (super.heroStats[4] >= 20 && super.learntSkills[1] == 1) ? (byte) -20
							: (byte) -19;
				} else if (super.spriteData[7] == -29) {
					super.heroConditions[6] = (super.heroStats[4] >= 30 && super.learntSkills[2] == 1) ? (byte) -20
							: (byte) -19;
				} else if (super.spriteData[7] == -30) {
					super.heroConditions[6] = (super.heroStats[4] >= 50 && super.learntSkills[3] == 1) ? (byte) -20
							: (byte) -19;
				}

				// The frame advances before matching, so a value equal to the page length means
				// the current animation just ended.
				super.spriteData[1]++;
				comboActive = super.spriteData[1] <= 3 && comboActive;

				// Entries start at index 2 and are 12 bytes each: byte 0 is the target action,
				// byte 1 == 1 allows the change mid-animation, and bytes 2..11 (except 4) must
				// equal the paired heroConditions field or be 0 as a wildcard. The first matching entry
				// wins.
				byte[] stateEntry = super.heroTransitions[super.spriteData[3]];
				byte matchedAction = -99;
				for (int entryIndex = 2; entryIndex < stateEntry.length; entryIndex += 12) {
					if ((stateEntry[entryIndex + 1] == 1 || super.spriteData[1] == super.heroSheet.actionPages[super.spriteData[0]].length)
							&& (stateEntry[entryIndex + 2] == 0 || stateEntry[entryIndex + 2] == super.heroConditions[0])
							&& (stateEntry[entryIndex + 3] == 0 || stateEntry[entryIndex + 3] == super.heroConditions[1])
							&& (stateEntry[entryIndex + 5] == 0 || stateEntry[entryIndex + 5] == super.heroConditions[4])
							&& (stateEntry[entryIndex + 6] == 0 || stateEntry[entryIndex + 6] == super.heroConditions[3])
							&& (stateEntry[entryIndex + 7] == 0 || stateEntry[entryIndex + 7] == super.heroConditions[2])
							&& (stateEntry[entryIndex + 8] == 0 || stateEntry[entryIndex + 8] == super.heroConditions[7])
							&& (stateEntry[entryIndex + 9] == 0 || stateEntry[entryIndex + 9] == super.heroConditions[5])
							&& (stateEntry[entryIndex + 10] == 0 || stateEntry[entryIndex + 10] == super.heroConditions[6])
							&& (stateEntry[entryIndex + 11] == 0 || stateEntry[entryIndex + 11] == super.heroConditions[8])) {
						matchedAction = stateEntry[entryIndex];
						break;
					}
				}

				// The default for heroConditions[1] each frame is -6.
				super.heroConditions[1] = -6;
				if (matchedAction != -99) {
					super.attackBuffered = false;
					// From actions 20 and 21, any transition resets the combo and stance and pays
					// the cost of actions 16..19.
					if (super.spriteData[2] != 20 && super.spriteData[2] != 21) {
						if (matchedAction != 8 && matchedAction != 9 && matchedAction != 10 && matchedAction != 11) {
							if (matchedAction != 12 && matchedAction != 13 && matchedAction != 14 && matchedAction != 15) {
								// Actions outside 8..15 reset the combo index to the first entry.
								// Action 5 sets stance -16 and action 6 sets stance -15.
								super.spriteData[6] = 0;
								super.heroConditions[5] = -17;
								switch (matchedAction) {
									case 5:
										super.spriteData[5] = -16;
										break;
									case 6:
										super.spriteData[5] = -15;
										break;
									case 16:
										super.heroConditions[1] = -6;
										super.heroConditions[5] = -17;
										super.spriteData[6] = 0;
										super.heroConditions[7] = super.comboMoves[0];
										super.heroStats[4] -= 10;
										break;
									case 17:
										super.heroConditions[1] = -6;
										super.heroConditions[5] = -17;
										super.spriteData[6] = 0;
										super.heroConditions[7] = super.comboMoves[0];
										super.heroStats[4] -= 20;
										break;
									case 18:
										super.heroConditions[1] = -6;
										super.heroConditions[5] = -17;
										super.spriteData[6] = 0;
										super.heroConditions[7] = super.comboMoves[0];
										super.heroStats[4] -= 30;
										break;
									case 19:
										super.heroConditions[1] = -6;
										super.heroConditions[5] = -17;
										super.spriteData[6] = 0;
										super.heroConditions[7] = super.comboMoves[0];
										super.heroStats[4] -= 50;
										break;
									default:
										break;
								}
							}
						} else {
							switch (matchedAction) {
								case 8:
									// Action 8 out of action 3 reverses the facing and arms
									// comboActive instead of advancing the combo.
									if (super.spriteData[2] == 3) {
										comboActive = true;
										super.heroConditions[1] = -6;
										super.heroConditions[5] = -18;
										super.spriteData[4] = (byte) -super.spriteData[4];
									} else {
										super.spriteData[6]++;
										// The combo index wraps to 0 after the last entry. For
										// example, with 3 entries, index 2 becomes 3 and wraps.
										// heroConditions[5] is -18 at the wrap or when the next entry
										// repeats the previous one, otherwise -17.
										if (super.spriteData[6] == super.comboMoves.length) {
											super.heroConditions[5] = -18;
											super.spriteData[6] = 0;
										} else {
											super.heroConditions[5] = (super.comboMoves[super.spriteData[6]] == super.comboMoves[super.spriteData[6] - 1]) ? (byte) -18
													: (byte) -17;
										}
									}
									break;
								case 9:
								case 10:
								case 11:
									super.spriteData[6]++;
									if (super.spriteData[6] == super.comboMoves.length) {
										super.heroConditions[5] = -18;
										super.spriteData[6] = 0;
									} else {
										super.heroConditions[5] = (super.comboMoves[super.spriteData[6]] == super.comboMoves[super.spriteData[6] - 1]) ? (byte) -18
												: (byte) -17;
									}
									break;
								default:
									break;
							}
						}
					} else {
						super.heroConditions[1] = -6;
						super.heroConditions[5] = -17;
						super.spriteData[6] = 0;

						super.heroConditions[7] = super.comboMoves[0];
						switch (matchedAction) {
							case 16:
								super.heroStats[4] -= 10;
								break;
							case 17:
								super.heroStats[4] -= 20;
								break;
							case 18:
								super.heroStats[4] -= 30;
								break;
							case 19:
								super.heroStats[4] -= 50;
								break;
							default:
								break;
						}
					}

					// The facing only turns if the new action is not 12..15 and is not an attack
					// (8..11) already past frame 0.
					if (targetDirection != 0 && matchedAction != 12 && matchedAction != 13 && matchedAction != 14 && matchedAction != 15 && (matchedAction != 8 || super.spriteData[1] == 0) && (matchedAction != 9 || super.spriteData[1] == 0) && (matchedAction != 10 || super.spriteData[1] == 0) && (matchedAction != 11 || super.spriteData[1] == 0)) {
						super.spriteData[4] = targetDirection;
					}
					// Finds the heroTransitions row whose first byte is the new action. It restarts the
					// animation unless the same action continues mid-page, then takes the page
					// from byte 1.
					for (byte candidateIndex = 0; candidateIndex < super.heroTransitions.length; candidateIndex = (byte) (candidateIndex + 1)) {
						if (super.heroTransitions[candidateIndex][0] == matchedAction) {
							if (matchedAction != super.spriteData[2] || super.spriteData[1] == super.heroSheet.actionPages[super.spriteData[0]].length) {
								super.spriteData[1] = 0;
							}
							super.spriteData[0] = super.heroTransitions[candidateIndex][1];
							// Pages come in two halves by facing: 3 and -4 use the upper half, 4
							// and -3 the lower. With 8 pages, page 1 becomes 5 when facing 3.
							if (super.spriteData[4] == 3 || super.spriteData[4] == -4) {
								if (super.spriteData[0] < super.heroSheet.actionPages.length / 2) {
									super.spriteData[0] += super.heroSheet.actionPages.length >> 1;
								}
							} else if ((super.spriteData[4] == 4 || super.spriteData[4] == -3) && super.spriteData[0] >= super.heroSheet.actionPages.length / 2) {
								super.spriteData[0] -= super.heroSheet.actionPages.length >> 1;
							}
							super.spriteData[3] = candidateIndex;
							super.spriteData[2] = matchedAction;
							// Actions 16..19 start effect animations 1..4.
							switch (matchedAction) {
								case 16:
									super.animationType = 1;
									needsRedraw = true;
									break;
								case 17:
									super.animationType = 2;
									needsRedraw = true;
									break;
								case 18:
									super.animationType = 3;
									needsRedraw = true;
									break;
								case 19:
									super.animationType = 4;
									needsRedraw = true;
									break;
								default:
									break;
							}
							break;
						}
					}
				}
			}

			// Per-frame step along the isometric diagonals, with x twice y: 8/4 for action 3, 4/2
			// for actions 1 and 2, 2/1 for actions 9 and 11, and none for action 10.
			byte actionId = super.spriteData[2];
			byte dirValue = super.spriteData[4];
			byte moveX = 0;
			byte moveY = 0;
			if (actionId == 2 || actionId == 1) {
				switch (dirValue) {
					case -4:
						moveX = 4;
						moveY = -2;
						break;
					case -3:
						moveX = 4;
						moveY = 2;
						break;
					case 3:
						moveX = -4;
						moveY = -2;
						break;
					case 4:
						moveX = -4;
						moveY = 2;
						break;
					default:
						break;
				}
			} else if (actionId == 9 || actionId == 11) {
				switch (dirValue) {
					case -4:
						moveX = 2;
						moveY = -1;
						break;
					case -3:
						moveX = 2;
						moveY = 1;
						break;
					case 3:
						moveX = -2;
						moveY = -1;
						break;
					case 4:
						moveX = -2;
						moveY = 1;
						break;
					default:
						break;
				}
			} else if (actionId == 10) {
				switch (dirValue) {
					case -4:
						moveX = 0;
						moveY = 0;
						break;
					case -3:
						moveX = 0;
						moveY = 0;
						break;
					case 3:
						moveX = 0;
						moveY = 0;
						break;
					case 4:
						moveX = 0;
						moveY = 0;
						break;
					default:
						break;
				}
			} else if (actionId == 21 && super.spriteData[1] < 5) {
				super.spriteData[4] = (byte) -super.spriteData[8];
				switch (super.spriteData[4]) {
					case -4:
						moveX = (byte) (0 - (4 - super.spriteData[1]));
						moveY = (byte) (0 + (2 - (super.spriteData[1] >> 1)));
						break;
					case -3:
						moveX = (byte) (0 - (4 - super.spriteData[1]));
						moveY = (byte) (0 - (2 - (super.spriteData[1] >> 1)));
						break;
					case 3:
						moveX = (byte) (0 + (4 - super.spriteData[1]));
						moveY = (byte) (0 + (2 - (super.spriteData[1] >> 1)));
						break;
					case 4:
						moveX = (byte) (0 + (4 - super.spriteData[1]));
						moveY = (byte) (0 - (2 - (super.spriteData[1] >> 1)));
						break;
					default:
						break;
				}
			} else if (actionId == 3) {
				switch (dirValue) {
					case -4:
						moveX = 8;
						moveY = -4;
						break;
					case -3:
						moveX = 8;
						moveY = 4;
						break;
					case 3:
						moveX = -8;
						moveY = -4;
						break;
					case 4:
						moveX = -8;
						moveY = 4;
						break;
					default:
						break;
				}
			} else if (actionId == 17 && super.spriteData[1] > 0) {
				// Action 17 moves 12/6 for frames 1..6 and 8/4 after that.
				int velocityBonus = super.spriteData[1] < 7 ? 4 : 0;
				switch (dirValue) {
					case -4:
						moveX = (byte) (0 + (8 + velocityBonus));
						moveY = (byte) (0 - (4 + (velocityBonus >> 1)));
						break;
					case -3:
						moveX = (byte) (0 + (8 + velocityBonus));
						moveY = (byte) (0 + (4 + (velocityBonus >> 1)));
						break;
					case 3:
						moveX = (byte) (0 - (8 + velocityBonus));
						moveY = (byte) (0 - (4 + (velocityBonus >> 1)));
						break;
					case 4:
						moveX = (byte) (0 - (8 + velocityBonus));
						moveY = (byte) (0 + (4 + (velocityBonus >> 1)));
						break;
					default:
						break;
				}
			}
			// Reset each frame; later set to a slot of type above 4 that is idle and within 10
			// pixels.
			super.talkTarget = -1;
			boolean blockX = false;
			boolean blockY = false;
			if (spriteIndex != null) {
				for (byte enemyIndex = 0; enemyIndex < spriteIndex.length; enemyIndex++) {
					// Skips dead slots, slots outside a 64-pixel box around the player, and type 4
					// when flyingBlocked is set.
					if (enemyHp[enemyIndex] <= 0 || Math.abs(enemyX[enemyIndex] - super.posX) > 64 || Math.abs(enemyY[enemyIndex] - super.posY) > 64 || (enemyTypes[enemyIndex] == 4 && flyingBlocked)) {
						continue;
					} else if (enemyTypes[enemyIndex] == 8 && animTick[enemyIndex] != 0 && GameCanvas.circlesOverlap(super.posX, super.posY, 8, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
						switch (animTick[enemyIndex]) {
							case 1:
								super.heroStats[2] = (short) (super.heroStats[2] + 50);
								break;
							case 2:
								super.heroStats[2] = (short) (super.heroStats[2] + 200);
								break;
							case 3:
								super.heroStats[4] = (short) (super.heroStats[4] + 10);
								break;
							case 4:
								super.heroStats[4] = (short) (super.heroStats[4] + 30);
								break;
							case 5:
								super.heroStats[2] = (short) (super.heroStats[2] + 50);
								super.heroStats[4] = (short) (super.heroStats[4] + 10);
								break;
							case 6:
								super.heroStats[13] = (short) (super.heroStats[13] + 1);
								break;
							default:
								break;
						}
						if (super.heroStats[2] > getStat((byte) 1)) {
							super.heroStats[2] = (short) getStat((byte) 1);
						}
						if (super.heroStats[4] > getStat((byte) 2)) {
							super.heroStats[4] = (short) getStat((byte) 2);
						}
						// The collected slot is turned into a dead slot of type lastEnemyType, with its
						// sprite set to lastEnemySlot and parked on the last frame of the middle row.
						enemyHp[enemyIndex] = -1;
						enemyTypes[enemyIndex] = lastEnemyType;
						spriteIndex[enemyIndex] = lastEnemySlot;
						enemyAnimRows[enemyIndex] = (byte) ((extraSprites[spriteIndex[enemyIndex]].actionPages.length >> 1) - 1);
						animTick[enemyIndex] = (byte) (extraSprites[spriteIndex[enemyIndex]].actionPages[enemyAnimRows[enemyIndex]].length - 1);
						needsRedraw = true;
						continue;
					} else if ((actionId == 8 || actionId == 9 || actionId == 10 || actionId == 11) && GameCanvas.circlesOverlap(super.posX + moveX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
						blockX = true;
						blockY = true;
						continue;
					} else if ((actionId == 17 || actionId == 3) && super.spriteData[1] == super.heroSheet.actionPages[super.spriteData[0]].length - 1 && GameCanvas.circlesOverlap(super.posX + moveX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
						// On the last frame of action 3 or 17, the enemy is thrown diagonally away
						// from the player by 6 plus its radius on each axis. Each axis moves only
						// where isWalkable accepts the new point.
						byte targetDirection = super.posX > enemyX[enemyIndex] ? (super.posY > enemyY[enemyIndex] ? (byte) 3 : (byte) 4) : (super.posY > enemyY[enemyIndex] ? (byte) -4 : (byte) -3);
						byte enemyMoveX = 0;
						byte enemyMoveY = 0;
						switch (targetDirection) {
							case -4:
								enemyMoveX = (byte) (0 + (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								enemyMoveY = (byte) (0 - (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								break;
							case -3:
								enemyMoveX = (byte) (0 + (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								enemyMoveY = (byte) (0 + (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								break;
							case 3:
								enemyMoveX = (byte) (0 - (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								enemyMoveY = (byte) (0 - (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								break;
							case 4:
								enemyMoveX = (byte) (0 - (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								enemyMoveY = (byte) (0 + (6 + kindBounds[enemyTypes[enemyIndex]][0]));
								break;
							default:
								break;
						}
						if (isWalkable(enemyX[enemyIndex] + enemyMoveX, enemyY[enemyIndex])) {
							enemyX[enemyIndex] = (short) (enemyX[enemyIndex] + enemyMoveX);
						}
						if (isWalkable(enemyX[enemyIndex], enemyY[enemyIndex] + enemyMoveY)) {
							enemyY[enemyIndex] = (short) (enemyY[enemyIndex] + enemyMoveY);
						}
						continue;
					}
					// For actions 1 and 2, the step is first reduced to 1 (y) or 2 (x) and blocked
					// only if it still overlaps. Action 21 blocks outright. The block flags
					// accumulate across enemies.
					if (moveY != 0 && GameCanvas.circlesOverlap(super.posX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
						if (actionId == 2 || actionId == 1) {
							moveY = moveY > 0 ? (byte) 1 : (byte) -1;
							if (GameCanvas.circlesOverlap(super.posX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
								blockY = true;
							}
						} else if (actionId == 21) {
							blockY = true;
						}
					}
					if (moveX != 0 && GameCanvas.circlesOverlap(super.posX + moveX, super.posY, 6, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
						if (actionId == 2 || actionId == 1) {
							moveX = moveX > 0 ? (byte) 2 : (byte) -2;
							if (GameCanvas.circlesOverlap(super.posX + moveX, super.posY, 6, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
								blockX = true;
							}
						} else if (actionId == 21) {
							blockX = true;
						}
					}
					// Blocked axes are zeroed only when the step brings the player closer to the
					// enemy, so moving away is never stopped.
					if (GameCanvas.isCloserThan(enemyX[enemyIndex], enemyY[enemyIndex], super.posX + moveX, super.posY + moveY, super.posX, super.posY)) {
						if (blockX) {
							moveX = 0;
						}
						if (blockY) {
							moveY = 0;
						}
					}
					if (enemyTypes[enemyIndex] > 4 && animTick[enemyIndex] == 0 && GameCanvas.circlesOverlap(super.posX, super.posY, 10, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0])) {
						super.talkTarget = enemyIndex;
					}
				}
			}
			// When isWalkable rejects the target, the step falls back to smaller ones. Action 3
			// tries 8/4, then 4/2, then 2/1, then stops, while walks and attacks try their step,
			// then 2/1 (an axis that an enemy zeroed stays 0), then stop.
			if (moveX != 0 || moveY != 0) {
				if (actionId == 2 || actionId == 1 || actionId == 8 || actionId == 9 || actionId == 10 || actionId == 11) {
					if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
						moveX = moveX > 0 ? (byte) 2 : moveX < 0 ? (byte) -2 : 0;
						moveY = moveY > 0 ? (byte) 1 : moveY < 0 ? (byte) -1 : 0;
						if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
							moveX = 0;
							moveY = 0;
						}
					}
				} else if (actionId == 3) {
					if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
						moveX = moveX > 0 ? (byte) 4 : (byte) -4;
						moveY = moveY > 0 ? (byte) 2 : (byte) -2;
						if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
							moveX = moveX > 0 ? (byte) 2 : (byte) -2;
							moveY = moveY > 0 ? (byte) 1 : (byte) -1;
							if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
								moveX = 0;
								moveY = 0;
							}
						}
					}
				} else if (actionId == 21) {
					if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
						moveX = 0;
						moveY = 0;
					}
				} else if (actionId == 17 && !isWalkable(super.posX + moveX, super.posY + moveY)) {
					moveX = moveX > 0 ? (byte) 4 : (byte) -4;
					moveY = moveY > 0 ? (byte) 2 : (byte) -2;
					if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
						moveX = moveX > 0 ? (byte) 2 : (byte) -2;
						moveY = moveY > 0 ? (byte) 1 : (byte) -1;
						if (!isWalkable(super.posX + moveX, super.posY + moveY)) {
							moveX = 0;
							moveY = 0;
						}
					}
				}
				super.posX += moveX;
				super.posY += moveY;
			}
			// Recomputed every frame; checks run in the order up, left, right, down, so the last
			// exit in reach wins.
			exitDirection = 0;

			// 区域切换检测
			if (loadedLevel == 5) {
				// Exit centres are doorLayouts grid cells scaled by tile size plus a pixel offset.
				// For example, cell x 3 with tileWidth 16 gives 3*16+8 = 56 for the up exit.
				int outX = (doorLayouts[mode][4] + 2) * tileWidth + 6;
				int outY = (doorLayouts[mode][5] - 1) * tileHeight + 12;
				if (GameCanvas.circlesOverlap(outX, outY, 25, super.posX, super.posY, 6)) {
					exitDirection = 3;
				}
			} else {
				if (canMoveUp) {
					int outX = doorLayouts[mode][4] * tileWidth + 8;
					int outY = (doorLayouts[mode][5] + 1) * tileHeight + 18;
					if (GameCanvas.circlesOverlap(outX, outY, 25, super.posX, super.posY, 6)) {
						exitDirection = 3;
					}
				}
				if (canMoveLeft) {
					int outX = (doorLayouts[mode][6] + 1) * tileWidth - 6;
					int outY = (doorLayouts[mode][7] + 1) * tileHeight + 10;
					if (GameCanvas.circlesOverlap(outX, outY, 29, super.posX, super.posY, 6)) {
						exitDirection = -4;
					}
				}
				if (canMoveRight) {
					int outX = doorLayouts[mode][8] * tileWidth + 1;
					int outY = (doorLayouts[mode][9] + 2) * tileHeight - 3;
					if (GameCanvas.circlesOverlap(outX, outY, 25, super.posX, super.posY, 6)) {
						exitDirection = 4;
					}
				}
				if (canMoveDown) {
					int outX = (doorLayouts[mode][10] + 1) * tileWidth - 3;
					int outY = (doorLayouts[mode][11] + 2) * tileHeight + 5;
					if (GameCanvas.circlesOverlap(outX, outY, 29, super.posX, super.posY, 6)) {
						exitDirection = -3;
					}
				}
			}
			// 加载当前动画帧碰撞盒
			short frameIndex = super.heroSheet.getActionPage(super.spriteData[0], super.spriteData[1]);
			// The frame's body box (heroBodyBox) and attack box (heroAttackBox) come from the heroSheet as
			// left, top, right, bottom.
			super.heroBodyBox = super.heroSheet.getBodyBox(frameIndex);
			super.heroAttackBox = super.heroSheet.getAttackBox(frameIndex);
			// For facings -3 and -4, the box is mirrored by negating and swapping left and right.
			// For example, left -5 and right 7 become -7 and 5, and both then give width 12.
			if (super.spriteData[4] == -3 || super.spriteData[4] == -4) {
				short temp = (short) -super.heroBodyBox[2];
				super.heroBodyBox[2] = (short) -super.heroBodyBox[0];
				super.heroBodyBox[0] = temp;
				temp = (short) -super.heroAttackBox[2];
				super.heroAttackBox[2] = (short) -super.heroAttackBox[0];
				super.heroAttackBox[0] = temp;
			}
			// Converts right and bottom into width and height for the rectangle tests.
			super.heroBodyBox[2] = (short) (super.heroBodyBox[2] - super.heroBodyBox[0]);
			super.heroBodyBox[3] = (short) (super.heroBodyBox[3] - super.heroBodyBox[1]);
			super.heroAttackBox[2] = (short) (super.heroAttackBox[2] - super.heroAttackBox[0]);
			super.heroAttackBox[3] = (short) (super.heroAttackBox[3] - super.heroAttackBox[1]);

			// Damage pass for attacks 8..11 and skills 16..18 against live enemies of type 4 or
			// lower within 64 pixels.
			if ((actionId == 8 || actionId == 9 || actionId == 10 || actionId == 11 || actionId == 16 || actionId == 17 || actionId == 18) && spriteIndex != null) {
				byte stepX = moveX;
				byte stepY = moveY;
				for (int enemyIndex = 0; enemyIndex < spriteIndex.length; enemyIndex++) {
					if (enemyTypes[enemyIndex] > 4 || enemyHp[enemyIndex] <= 0 || Math.abs(enemyX[enemyIndex] - super.posX) > 64 || Math.abs(enemyY[enemyIndex] - super.posY) > 64) {
						continue;
					} else {
						// On frame 5 of action 16, every enemy within 30 pixels is hit, with no
						// box test.
						if (super.spriteData[2] == 16 && super.spriteData[1] == 5) {
							wasHit[enemyIndex] = GameCanvas.circlesOverlap(super.posX, super.posY, 30, enemyX[enemyIndex], enemyY[enemyIndex], kindBounds[enemyTypes[enemyIndex]][0]);
						} else {
							// Otherwise the player's flag box is tested against the enemy's
							// current body box, mirrored for its facing; a zero-size box on
							// either side means no hit.
							short[] enemyHitbox = extraSprites[spriteIndex[enemyIndex]].getBodyBox(extraSprites[spriteIndex[enemyIndex]].getActionPage(enemyAnimRows[enemyIndex], animTick[enemyIndex]));
							if (enemyDirections[enemyIndex] == -3 || enemyDirections[enemyIndex] == -4) {
								int temp = -enemyHitbox[2];
								enemyHitbox[2] = (short) -enemyHitbox[0];
								enemyHitbox[0] = (short) temp;
							}
							enemyHitbox[2] = (short) (enemyHitbox[2] - enemyHitbox[0]);
							enemyHitbox[3] = (short) (enemyHitbox[3] - enemyHitbox[1]);
							if ((enemyHitbox[2] == 0 && enemyHitbox[3] == 0) || (super.heroAttackBox[2] == 0 && super.heroAttackBox[3] == 0)) {
								continue;
							}
							wasHit[enemyIndex] = GameCanvas.rectsOverlap(super.posX + super.heroAttackBox[0], super.posY + super.heroAttackBox[1], super.heroAttackBox[2], super.heroAttackBox[3], enemyX[enemyIndex] + enemyHitbox[0], enemyY[enemyIndex] + enemyHitbox[1], enemyHitbox[2], enemyHitbox[3]);
						}
						if (wasHit[enemyIndex]) {
							// Base damage is 120% of getStat(3): 25 gives 30. Action 16 adds
							// 30 (60), and action 17 doubles and adds 30 (90). Action 18 and
							// ordinary attacks subtract the enemy's level-based column from
							// kindStats, while action 19 keeps the base.
							int damage = getStat((byte) 3) * 120 / 100;
							if (actionId == 16) {
								damage = damage + 30;
							} else if (actionId == 17) {
								damage = (damage << 1) + 30;
							} else if (actionId == 18) {
								damage = damage - kindStats[enemyTypes[enemyIndex]][(enemyLevels[enemyIndex] - 1) * 5 + 1];
							} else if (actionId != 19) {
								damage = damage - kindStats[enemyTypes[enemyIndex]][(enemyLevels[enemyIndex] - 1) * 5 + 1];
								if (comboActive) {
									super.animationType = 5;
									super.animationFrame = 0;
									comboActive = false;
								}
							}
							// The random -2..2 only decides whether the full amount applies;
							// otherwise 1 is dealt. For example, 30 minus a column of 35 gives -5,
							// and since -5 + 2 is still not positive, the hit deals 1. HP is
							// floored at 0.
							enemyHp[enemyIndex] = (short) (enemyHp[enemyIndex] - (damage + GameCanvas.randomRange(-2, 2) > 0 ? damage : 1));
							if (enemyHp[enemyIndex] <= 0) {
								enemyHp[enemyIndex] = 0;
							}
							// Each hit refreshes the streak window and raises the hit counter,
							// capped at 99.
							hitWindow = hitWindowLength;
							if (super.heroStats[15] < 99) {
								super.heroStats[15]++;
							}
							super.ready = actionId == 18;
							behavior[enemyIndex] = 1;
							behaviorTimer[enemyIndex] = kindBounds[enemyTypes[enemyIndex]][4];
							byte enemyType = enemyTypes[enemyIndex];
							moveX = stepX;
							moveY = stepY;
							// The knockback starts from the player's leftover step. Action 16
							// after frame 5 pushes radially, decaying from 10/5 at frame 6; other
							// attacks push along the player's facing by kindBounds column 3,
							// with half in y.
							if (super.spriteData[2] == 16) {
								if (super.spriteData[1] > 5) {
									byte targetDirection = super.posX < enemyX[enemyIndex] ? (super.posY > enemyY[enemyIndex] ? (byte) -4 : (byte) -3) : (super.posY > enemyY[enemyIndex] ? (byte) 3 : (byte) 4);
									switch (targetDirection) {
										case -4:
											moveX = (byte) (moveX + (12 - (super.spriteData[1] - 5 << 1)));
											moveY = (byte) (moveY - (6 - (super.spriteData[1] - 5)));
											break;
										case -3:
											moveX = (byte) (moveX + (12 - (super.spriteData[1] - 5 << 1)));
											moveY = (byte) (moveY + (6 - (super.spriteData[1] - 5)));
											break;
										case 3:
											moveX = (byte) (moveX - (12 - (super.spriteData[1] - 5 << 1)));
											moveY = (byte) (moveY - (6 - (super.spriteData[1] - 5)));
											break;
										case 4:
											moveX = (byte) (moveX - (12 - (super.spriteData[1] - 5 << 1)));
											moveY = (byte) (moveY + (6 - (super.spriteData[1] - 5)));
											break;
										default:
											break;
									}
								}
							} else {
								switch (super.spriteData[4]) {
									case -4:
										moveX = (byte) (moveX + kindBounds[enemyType][3]);
										moveY = (byte) (moveY - (kindBounds[enemyType][3] >> 1));
										break;
									case -3:
										moveX = (byte) (moveX + kindBounds[enemyType][3]);
										moveY = (byte) (moveY + (kindBounds[enemyType][3] >> 1));
										break;
									case 3:
										moveX = (byte) (moveX - kindBounds[enemyType][3]);
										moveY = (byte) (moveY - (kindBounds[enemyType][3] >> 1));
										break;
									case 4:
										moveX = (byte) (moveX - kindBounds[enemyType][3]);
										moveY = (byte) (moveY + (kindBounds[enemyType][3] >> 1));
										break;
									default:
										break;
								}
							}
							// Actions 17 and 18 never move the struck enemy, and neither does a
							// target that isWalkable rejects.
							if (actionId == 17 || actionId == 18 || !isWalkable(enemyX[enemyIndex] + moveX, enemyY[enemyIndex] + moveY)) {
								moveX = 0;
								moveY = 0;
							}
							enemyX[enemyIndex] = (short) (enemyX[enemyIndex] + moveX);
							enemyY[enemyIndex] = (short) (enemyY[enemyIndex] + moveY);
						}
					}
				}
			}
		}
	}

/*
 * Loads and runs a dungeon level's monsters and their drops, with each creature stored as one
 * index across a set of parallel per-instance arrays. loadMonsters builds those arrays and a
 * sprite sheet per spec triple from packed resources. updateMonsters then runs once per tick over
 * every index. For each one it rolls a weighted behaviour from the player's distance, advances a
 * small action/event state machine over the sheet's animation rows, moves the creature diagonally,
 * tests its attack box against the player and handles death, drops and respawns. resetArrays drops
 * every per-level array so the next loadMonsters starts clean.
 */
    /**
     * Drops every per-level array and asks the VM to collect garbage. It leaves mainSprite in
     * place so the next load can reuse it.
     */
    private final void resetArrays() {
        this.extraSprites = null;
        this.enemyTypes = null;
        this.enemyLevels = null;
        this.oddsOffset = null;
        this.spriteIndex = null;
        this.enemyAnimRows = null;
        this.animTick = null;
        this.actionCode = null;
        this.enemyDirections = null;
        this.lastBand = null;
        this.behavior = null;
        this.behaviorTimer = null;
        this.enemyHp = null;
        this.enemyX = null;
        this.enemyY = null;
        this.wasHit = null;
        this.sprites = null;
        this.drawList = null;
        System.gc();
    }

    // spec holds (type, level, count) triples
    private final void loadMonsters(byte[] spec) throws IOException {
        SpriteSheet[] anims;
        int slot;
        SpriteSheet sheet;

        // Loaded only on the first call; later levels reuse the cached sheet.
        if (this.mainSprite == null) {
            this.mainSprite = new SpriteSheet(loadImageWithPalette("it.png", null),
                new DataInputStream(new ByteArrayInputStream(readResource("it.ani"))));
            this.mainSprite.setClip(this.viewX, this.viewY, 128, 95);
        }

        // For example, spec {0, 1, 3, 8, 1, 2} gives three slots, 0 for the mini sheet, 1 for type
        // 8 and 2 for mainSprite, and five instances in total.
        this.extraSprites = new SpriteSheet[spec.length / 3 + 1];
        this.extraSprites[this.extraSprites.length - 1] = this.mainSprite;

        byte total = 0;
        // The running total is narrowed to a byte on each step, so the spec's counts must add up
        // to 127 or less.
        for (int i = 0; i < spec.length; i += 3) {
            total = (byte) (total + spec[i + 2]);
        }

        this.enemyTypes = new byte[total];
        this.enemyLevels = new byte[total];
        this.oddsOffset = new byte[total];
        this.spriteIndex = new byte[total];
        this.enemyAnimRows = new byte[total];
        this.animTick = new byte[total];
        this.actionCode = new byte[total];
        this.enemyDirections = new byte[total];
        this.lastBand = new byte[total];
        this.behavior = new byte[total];
        this.behaviorTimer = new byte[total];
        this.enemyHp = new short[total];
        this.enemyX = new short[total];
        this.enemyY = new short[total];
        this.wasHit = new boolean[total];

        int idx = 0;
        for (int off = 0; off < spec.length; off += 3) {
            byte type = spec[off];
            byte level = spec[off + 1];
            // The last triple whose type is 4 or less wins.
            if (type <= 4) {
                this.lastEnemyType = type;
                this.lastEnemySlot = (byte) (off / 3);
            }

            switch (type) {
                case 0:
                    anims = this.extraSprites;
                    slot = off / 3;
                    // Level 1 keeps the image's own colours, while any other level loads a palette
                    // file named from the prefix and that level number.
                    sheet = new SpriteSheet(loadImageWithPalette("mini.png", level == 1 ? null :
                        new StringBuffer().append("mini").append(level).append(".plt").toString()),
                        new DataInputStream(new ByteArrayInputStream(readResource("mini.ani"))));
                    anims[slot] = sheet;
                    break;
                case 2:
                    anims = this.extraSprites;
                    slot = off / 3;
                    sheet = new SpriteSheet(loadImageWithPalette("knight.png", level == 1 ? null :
                        new StringBuffer().append("knight").append(level).append(".plt").toString()),
                        new DataInputStream(new ByteArrayInputStream(readResource("knight.ani"))));
                    anims[slot] = sheet;
                    break;
                case 5:
                case 6:
                    anims = this.extraSprites;
                    slot = off / 3;
                    sheet = new SpriteSheet(loadImageWithPalette("NPC.png", null),
                        new DataInputStream(new ByteArrayInputStream(readResource("NPC.ani"))));
                    anims[slot] = sheet;
                    break;
                case 8:
                    anims = this.extraSprites;
                    slot = off / 3;
                    // Type 8 reuses the shared sheet rather than loading its own.
                    sheet = this.mainSprite;
                    anims[slot] = sheet;
                    break;
            }

            // Only types 0, 2, 5, 6 and 8 fill their slot in the switch above, and this call needs
            // that slot filled.
            this.extraSprites[off / 3].setClip(this.viewX, this.viewY, 128, 95);
            for (int j = 0; j < spec[off + 2]; j++) {
                this.enemyTypes[idx] = type;
                this.enemyLevels[idx] = level;
                // Type 0 at level 1 or 4, and also level 0, uses column 0 of the behaviour odds;
                // every other instance uses column 2.
                this.oddsOffset[idx] = (byte) (type == 0 && (level < 2 || level == 4) ? 0 : 2);
                this.actionCode[idx] = 0;
                this.enemyDirections[idx] = 4;
                this.lastBand[idx] = -1;
                this.behavior[idx] = 1;
                this.behaviorTimer[idx] = 0;
                // Types above 4 start with 10 HP. Monsters take the fourth value of their level's
                // five-value block in kindStats, so level 2 reads index 8.
                this.enemyHp[idx] = (short) (type > 4 ? 10 : this.kindStats[type][(level - 1) * 5 + 3]);
                this.wasHit[idx] = false;
                this.spriteIndex[idx] = (byte) (off / 3);
                this.enemyAnimRows[idx] = 0;
                this.animTick[idx] = 0;
                idx++;
            }
        }
    }

    /**
     * Runs one tick for every instance. Live monsters think, animate, move and attack; dying ones
     * play out and may leave a drop; gone ones respawn off-screen while pendingMonsters last.
     * heroConditions[3] ends as -14 if any monster of type 4 or less is alive or any respawn is
     * pending, and as -13 otherwise.
     */
    private final void updateMonsters() {
        // Written before the null check, so heroConditions[3] reads -13 even when no monsters are
        // loaded.
        this.heroConditions[3] = -13;

        if (this.spriteIndex == null) return;

        for (int idx = 0; idx < this.spriteIndex.length; idx++) {
            // The && binds tighter than the ||, so a pending respawn alone keeps the flag at -14.
            if (this.pendingMonsters > 0 || this.enemyHp[idx] > 0 && this.enemyTypes[idx] <= 4) {
                this.heroConditions[3] = -14;
            }

            byte level = this.enemyLevels[idx];
            byte type = this.enemyTypes[idx];

            // Only runs while animationType is 0. Gone instances (HP -1) and drops (type 8) skip
            // to the respawn branch below.
            if (this.animationType == 0 && this.enemyHp[idx] >= 0 && this.enemyTypes[idx] <= 4) {
                SpriteSheet sheet = this.extraSprites[this.spriteIndex[idx]];
                byte[][] transitions = this.sequences[type];

                if (this.enemyHp[idx] != 0) {
                    this.heroConditions[3] = -14;
                    int band = 0;
                    // Band 0 means the player is out of range, 1 means within the wider circle of
                    // radius 20, and 2 means within the inner circle of radius 6.
                    if (circlesOverlap(this.posX, this.posY, 20, this.enemyX[idx], this.enemyY[idx], kindBounds[type][1])) {
                        band = 1;
                        if (circlesOverlap(this.posX, this.posY, 6, this.enemyX[idx], this.enemyY[idx], kindBounds[type][1])) {
                            band = 2;
                        }
                    }

                    // A new behaviour is rolled when the timer runs out or the band changes, and
                    // the new band is saved first.
                    if (this.behaviorTimer[idx] == 0 || this.lastBand[idx] != band) {
                        this.lastBand[idx] = (byte) band;

                        // Each kindParams row holds (chance out of 100, behaviour, duration)
                        // triples that are tried in order, and the first roll that passes wins. If
                        // none passes, the timer stays at 0, so the roll is repeated next tick.
                        pickBehavior:
                        for (int t = 0; t < this.kindParams[band * 3 + this.oddsOffset[idx]].length; t += 3) {
                            if (randomRange(1, 100) <= this.kindParams[band * 3 + this.oddsOffset[idx]][t]) {
                                this.behavior[idx] = this.kindParams[band * 3 + this.oddsOffset[idx]][t + 1];
                                // Behaviour 4 is kept only for type 4; other types fall back to 1.
                                if (this.behavior[idx] == 4 && type != 4) {
                                    this.behavior[idx] = 1;
                                }

                                this.behaviorTimer[idx] = this.kindParams[band * 3 + this.oddsOffset[idx]][t + 2];
                                switch (this.behavior[idx]) {
                                    case 0:
                                        // Behaviour 0 faces one of the four diagonals at random.
                                        this.enemyDirections[idx] = (new byte[]{4, 3, -3, -4})[randomRange(0, 3)];
                                        break pickBehavior;
                                    case 2:
                                    case 3:
                                        // Behaviours 2 and 3 turn toward the player, unless the
                                        // creature is already in action 2, which keeps its
                                        // heading. For example, a player to the left of and above
                                        // the monster gives 3, which moves −x −y.
                                        if (this.actionCode[idx] != 2) {
                                            if (this.posX < this.enemyX[idx]) {
                                                this.enemyDirections[idx] = (byte) (this.posY < this.enemyY[idx] ? 3 : 4);
                                            } else {
                                                this.enemyDirections[idx] = (byte) (this.posY < this.enemyY[idx] ? -4 : -3);
                                            }
                                        }
                                        break pickBehavior;
                                    // Behaviour 6 turns away from the player: a player to the
                                    // right and below gives 3, which moves left and up.
                                    case 6:
                                        if (this.posX > this.enemyX[idx]) {
                                            this.enemyDirections[idx] = (byte) (this.posY > this.enemyY[idx] ? 3 : 4);
                                            break pickBehavior;
                                        } else {
                                            this.enemyDirections[idx] = (byte) (this.posY > this.enemyY[idx] ? -4 : -3);
                                            break pickBehavior;
                                        }
                                    default:
                                        break pickBehavior;
                                }
                            }
                        }
                    } else {
                        // Same band and time left, so the current behaviour carries on for another
                        // tick.
                        this.behaviorTimer[idx] = (byte) (this.behaviorTimer[idx] - 1);
                    }

                    int animEvent = -1;
                    // Negating spriteData[4] gives the reverse diagonal of that code, and event
                    // -6 takes priority over the behaviour's own event.
                    if (this.wasHit[idx] && this.enemyTypes[idx] != 0 && this.enemyTypes[idx] != 1) {
                        this.enemyDirections[idx] = (byte) (-this.spriteData[4]);
                        animEvent = -6;
                        this.wasHit[idx] = false;
                    } else {
                        // Each behaviour becomes the event fed to the transition table; behaviour
                        // 1 and anything else leave it at -1.
                        switch (this.behavior[idx]) {
                            case 0:
                                animEvent = -2;
                                break;
                            case 2:
                                animEvent = -2;
                                break;
                            case 3:
                                animEvent = -4;
                                break;
                            case 4:
                                animEvent = -5;
                                break;
                            case 5:
                                animEvent = -3;
                                break;
                            case 6:
                                animEvent = -2;
                                break;
                            default:
                                break;
                        }
                    }

                    // Counted before the transition check, so the "finished" test compares the
                    // tick after it has advanced.
                    this.animTick[idx] = (byte) (this.animTick[idx] + 1);

                    // follow the first matching transition of the current action
                    findTransition:
                    for (int row = 0; row < transitions.length; row++) {
                        // Only the first row for the current action is used, and if none of its
                        // triples match, the action and tick stay as they are.
                        if (transitions[row][0] == this.actionCode[idx]) {
                            int j = 2;

                            while (true) {
                                if (j >= transitions[row].length) {
                                    break findTransition;
                                }

                                // A triple fires on its event when its flag is 1, or once the
                                // current row has played all its pages. For example, in
                                // shortSequence, action 0 with event -4 jumps at once to action 2,
                                // and action 2 only leaves on -2, -3, -1 or -4 after its row
                                // finishes.
                                if ((transitions[row][j + 1] == 1 || this.animTick[idx] == sheet.actionPages[this.enemyAnimRows[idx]].length) && animEvent == transitions[row][j + 2]) {
                                    break;
                                }

                                j += 3;
                            }

                            // After a match, the row for the new action supplies its animation
                            // row, and the tick restarts at 0.
                            this.actionCode[idx] = transitions[row][j];

                            for (int k = 0; k < transitions.length; k++) {
                                if (transitions[k][0] == this.actionCode[idx]) {
                                    this.enemyAnimRows[idx] = transitions[k][1];
                                    this.animTick[idx] = 0;
                                    break;
                                }
                            }
                            break;
                        }
                    }

                    // keep the animation row in the half of the pages that fits the facing direction
                    if ((this.enemyDirections[idx] == 3 || this.enemyDirections[idx] == -4) && this.enemyAnimRows[idx] < sheet.actionPages.length / 2) {
                        // The sheet's rows are split into halves, the first for directions 4 and
                        // -3 and the second for 3 and -4. For example, with 8 rows, row 2 facing 3
                        // becomes row 6.
                        this.enemyAnimRows[idx] = (byte) (this.enemyAnimRows[idx] + sheet.actionPages.length / 2);
                    } else if ((this.enemyDirections[idx] == 4 || this.enemyDirections[idx] == -3) && this.enemyAnimRows[idx] >= sheet.actionPages.length / 2) {
                        this.enemyAnimRows[idx] = (byte) (this.enemyAnimRows[idx] - sheet.actionPages.length / 2);
                    }

                    int dx = 0;
                    int dy = 0;
                    // Only action 1 walks. The vertical step is half the horizontal one, so a step
                    // length of 2 moves ±2 in x and ±1 in y.
                    if (this.actionCode[idx] == 1) {
                        switch (this.enemyDirections[idx]) {
                            case -4:
                                dx = dx + kindBounds[type][2];
                                dy = dy - (kindBounds[type][2] >> 1);
                                break;
                            case -3:
                                dx = dx + kindBounds[type][2];
                                dy = dy + (kindBounds[type][2] >> 1);
                                break;
                            case 3:
                                dx = dx - kindBounds[type][2];
                                dy = dy - (kindBounds[type][2] >> 1);
                                break;
                            case 4:
                                dx = dx - kindBounds[type][2];
                                dy = dy + (kindBounds[type][2] >> 1);
                        }

                        // Behaviour 5 backs off along the reverse of its heading.
                        if (this.behavior[idx] == 5) {
                            dx = -dx;
                            dy = -dy;
                        }
                    }

                    // The whole step is cancelled if it would push the body circle into the
                    // player's radius-6 circle or if isWalkable rejects the target point.
                    if (circlesOverlap(this.posX, this.posY, 6, this.enemyX[idx] + dx, this.enemyY[idx] + dy, kindBounds[type][0]) || !this.isWalkable(this.enemyX[idx] + dx, this.enemyY[idx] + dy)) {
                        dx = 0;
                        dy = 0;
                    }

                    this.enemyX[idx] = (short) (this.enemyX[idx] + dx);
                    this.enemyY[idx] = (short) (this.enemyY[idx] + dy);
                    // Only type 4 leaves flyingBlocked as it is.
                    if (type != 4) {
                        this.flyingBlocked = false;
                    }

                    // Actions 2 and 3 test this page's box against the player. The box arrives as
                    // left, top, right and bottom offsets from the creature.
                    if (this.actionCode[idx] == 2 || this.actionCode[idx] == 3) {
                        short[] attackBox = sheet.getAttackBox(sheet.getActionPage(this.enemyAnimRows[idx], this.animTick[idx]));
                        // When facing +x (-3 or -4), the box is mirrored about the creature's x.
                        // For example, offsets 2..10 become −10..−2.
                        if (this.enemyDirections[idx] == -3 || this.enemyDirections[idx] == -4) {
                            short left = (short) (-attackBox[2]);
                            short right = (short) (-attackBox[0]);
                            attackBox[0] = left;
                            attackBox[2] = right;
                        }

                        // The corner pair becomes a width and height for rectsOverlap, and an
                        // all-zero size means the page has no attack box.
                        attackBox[2] = (short) (attackBox[2] - attackBox[0]);
                        attackBox[3] = (short) (attackBox[3] - attackBox[1]);
                        // A hit needs heroConditions[1] to be -6, and setting it to -7 or -8 below
                        // means no other monster can hit until it is set back to -6 outside this
                        // method. Player states 3 and 16 to 19 are also never hit.
                        if ((attackBox[2] != 0 || attackBox[3] != 0) && this.spriteData[2] != 3 && this.spriteData[2] != 16 && this.spriteData[2] != 17 && this.spriteData[2] != 18 && this.spriteData[2] != 19 && this.heroConditions[1] == -6 && rectsOverlap(this.posX + this.heroBodyBox[0], this.posY + this.heroBodyBox[1], this.heroBodyBox[2], this.heroBodyBox[3], this.enemyX[idx] + attackBox[0], this.enemyY[idx] + attackBox[1], attackBox[2], attackBox[3])) {
                            if (this.heroStats[2] > 0) {
                                // The attack is the first value of the level's kindStats block
                                // and the defence is getStat(4). The first cut is attack minus
                                // defence, and never less than 1.
                                int damage = this.kindStats[type][(this.enemyLevels[idx] - 1) * 5 + 0] - this.getStat((byte) 4);
                                this.heroStats[2] = (short) (this.heroStats[2] - (damage <= 0 ? 1 : damage));
                                // The second cut is attack minus twice the defence when that is
                                // positive, and otherwise 1. For example, attack 10 and defence 3
                                // takes 7 then 4, and attack 4 and defence 3 takes 1 then 1.
                                if (this.kindStats[type][(this.enemyLevels[idx] - 1) * 5 + 0] > this.getStat((byte) 4) * 2) {
                                    this.heroStats[2] = (short) (this.heroStats[2] - (this.kindStats[type][(this.enemyLevels[idx] - 1) * 5 + 0] - this.getStat((byte) 4) * 2));
                                } else {
                                    this.heroStats[2] = (short) (this.heroStats[2] - 1);
                                }

                                // Clamped so the stat never goes below 0.
                                if (this.heroStats[2] < 0) {
                                    this.heroStats[2] = 0;
                                }

                                this.needsRedraw = true;
                            }

                            // Types 2 and 3 set -7; types 0, 1 and 4 set -8 and also pass their
                            // heading into spriteData[8].
                            this.heroConditions[1] = (byte) (type != 4 && type != 1 && type != 0 ? -7 : -8);
                            this.hitWindow = 0;
                            if (this.heroConditions[1] == -8) {
                                this.spriteData[8] = this.enemyDirections[idx];
                            }
                        }
                    }
                } else {
                    // On the first tick at 0 HP, the death action is entered once. The kill is
                    // counted in heroStats[16], and the fifth value of the level's block is added
                    // to heroStats[0].
                    if (this.actionCode[idx] != 5) {
                        this.actionCode[idx] = 5;
                        this.heroStats[16] = (short) (this.heroStats[16] + 1);

                        for (int j = 0; j < transitions.length; j++) {
                            if (transitions[j][0] == this.actionCode[idx]) {
                                this.enemyAnimRows[idx] = transitions[j][1];
                                this.animTick[idx] = 0;
                                break;
                            }
                        }

                        this.heroStats[0] += this.kindStats[type][(this.enemyLevels[idx] - 1) * 5 + 4];
                        this.needsRedraw = true;
                        continue;
                    }

                    // Later ticks play the death row until its last page.
                    this.animTick[idx]++;
                    if (this.animTick[idx] != sheet.actionPages[this.enemyAnimRows[idx]].length) {
                        continue;
                    }

                    // The tick is stepped back so the last page stays shown, and HP -1 marks the
                    // instance as gone for the respawn branch.
                    this.needsRedraw = true;
                    this.animTick[idx]--;
                    this.enemyHp[idx] = -1;
                    // There is a 1 in 45 chance of a drop shown as page 6 of the shared sheet.
                    // Setting type 8 and HP 1 keeps a drop out of both the monster logic and the
                    // respawn branch.
                    if (randomRange(1, 45) == 1) {
                        this.spriteIndex[idx] = (byte) (this.extraSprites.length - 1);
                        this.enemyDirections[idx] = 4;
                        this.enemyHp[idx] = 1;
                        this.enemyAnimRows[idx] = 0;
                        this.enemyTypes[idx] = 8;
                        this.animTick[idx] = 6;
                    } else if (randomRange(1, this.enemyLevels[idx] < 3 ? 3 : 2) == 1) {
                        byte pick = (byte) randomRange(0, this.enemyLevels[idx] < 3 ? 2 : 3);
                        this.spriteIndex[idx] = (byte) (this.extraSprites.length - 1);
                        this.enemyDirections[idx] = 4;
                        this.enemyHp[idx] = 1;
                        this.enemyAnimRows[idx] = 0;
                        this.enemyTypes[idx] = 8;
                        if (this.enemyLevels[idx] < 3) {
                            this.animTick[idx] = (new byte[]{1, 3, 5})[pick];
                        } else {
                            // Higher-level drops pick page 2, 4, 5 or 5, so page 5 comes up half
                            // the time.
                            this.animTick[idx] = (new byte[]{2, 4, 5, 5})[pick];
                        }
                    }
                }
            } else if (this.enemyHp[idx] < 0 && this.pendingMonsters > 0) {
                // The respawn state matches loadMonsters, except that types above 4 come back with
                // 0 HP rather than 10.
                this.pendingMonsters = (byte) (this.pendingMonsters - 1);
                this.oddsOffset[idx] = (byte) (type == 0 && (level < 2 || level == 4) ? 0 : 2);
                this.actionCode[idx] = 0;
                this.enemyDirections[idx] = 4;
                this.lastBand[idx] = -1;
                this.behavior[idx] = 1;
                this.behaviorTimer[idx] = 0;
                this.enemyHp[idx] = (short) (type > 4 ? 0 : this.kindStats[type][(level - 1) * 5 + 3]);
                this.wasHit[idx] = false;
                this.enemyAnimRows[idx] = 0;
                this.animTick[idx] = 0;

                // respawn outside the visible area around the player
                while (!this.isWalkable(this.enemyX[idx], this.enemyY[idx]) || Math.abs(this.enemyX[idx] - this.posX) < this.clipWidth >> 1 && Math.abs(this.enemyY[idx] - this.posY) < this.clipHeight >> 1) {
                    // New points are drawn until isWalkable accepts one that lies outside the
                    // rectangle of half the clip width and half the clip height centred on the
                    // player. If the old point already qualifies, the loop body never runs.
                    this.enemyX[idx] = (short) randomRange(0, this.mapWidth);
                    this.enemyY[idx] = (short) randomRange(0, this.mapHeight);
                }
            }
        }

    }

/*
 * Runs a 128x128 screen as a state machine keyed by screenState. The states are splash screens (0),
 * scrolling intro text with a banner (1), the main menu (2), play (3), paged help (5), a
 * network-wait message (6) and game loading (7). update runs in two kinds of pass. When
 * super.graphics is null it reads keys and changes state; otherwise it draws the current state and
 * advances its animation counters. Fields such as counter, menuTimer, menuRow and helpPage
 * carry values between the two passes. Loading reads the "legend" record store and the table
 * resources, then hands play to updateFrame or handleKeys through playMode.
 */
    public final void update() throws Exception {
        // The first call after the screen was hidden only clears the flag. State 6 is marked for
        // redraw. Play with playMode 0 switches to key handling with inMenu set and messageTimer
        // reset.
        if (super.hidden) {
            super.hidden = false;
            if (screenState == 6) {
                needsRedraw = true;
                return;
            }
            if (screenState == 3 && playMode == 0) {
                inMenu = true;
                messageTimer = 0;
                playMode = 1;
            }
            return;
        }
        switch (screenState) {
            case 0: { //启动画面
                // Key pass: key 0x800000 skips both splash steps and goes straight to the intro.
                if (super.graphics == null) {
                    if (hasKey(0x800000, (byte) 1)) {
                        image = null;   
                        screenState = 1;
                        return;
                    }
                    break;
                }
                // introTimer is not reset between steps. Step 0 shows for draws 1 to 33 and ends
                // once it exceeds 32. Step 1 then ends when it exceeds 48, that is 16 more draws.
                introTimer++;
                switch (introStep) {
                    case 0: {
                        super.graphics.setColor(0xffffff);
                        super.graphics.fillRect(0, 0, 128, 128);
                        //移动互连 无限可能
                        if (image == null) {
                            byte[] data = readResource("0.png");
                            image = Image.createImage(data, 0, data.length);
                        }
                        super.graphics.drawImage(image, 64, 27, Graphics.TOP | Graphics.HCENTER);
                        super.graphics.setColor(0);
                        super.graphics.drawString("移动互连  无限可能", 64, 107, Graphics.TOP | Graphics.HCENTER);
                        if (introTimer > 32) {
                            introStep++;
                            byte[] data = readResource("1.png");
                            image = Image.createImage(data, 0, data.length);
                            return;
                        }
                        break;
                    }
                    case 1: {
                        super.graphics.setColor(0);
                        super.graphics.fillRect(0, 0, 128, 128);
                        //公司商标 和地址  
                        super.graphics.drawImage(image, 64, 24, Graphics.TOP | Graphics.HCENTER);
                        super.graphics.setColor(0xffffff);
                        super.graphics.drawString("示例游戏工作室", 64, 64, Graphics.BOTTOM | Graphics.HCENTER);
                        super.graphics.drawString("开发出品", 64, 84, Graphics.BOTTOM | Graphics.HCENTER);
                        super.graphics.drawString("版 权 所 有", 64, 104, Graphics.BOTTOM | Graphics.HCENTER);
                        super.graphics.drawString("www.studio.example", 64, 124, Graphics.BOTTOM | Graphics.HCENTER);
                        if (introTimer > 48) {
                            image = null;   //公司商标 释放内存
                            RecordStore store = null;
                            RecordEnumeration enumeration = null;
                            try { //读取游戏配置
                                store = RecordStore.openRecordStore("legend", true);
                                enumeration = store.enumerateRecords(null, null, false);
                                // Only the first record is read, because of the break. An empty
                                // store keeps both defaults. A record shorter than two bytes
                                // throws, the catch swallows it, and any field already assigned
                                // keeps its new value.
                                for (; enumeration.hasNextElement();) {
                                    byte[] data = enumeration.nextRecord();
                                    canAttack = data[0] == 1;
                                    canMove = data[1] == 1;
                                    break;
                                }
                            } catch (Exception ex) {
                            } finally {
                                // Each cleanup call has its own catch, so a failure in destroy
                                // still lets closeRecordStore run.
                                try {
                                    enumeration.destroy();
                                } catch (Exception ex1) {
                                }
                                enumeration = null;
                                try {
                                    store.closeRecordStore();
                                } catch (Exception ex2) {
                                }
                                store = null;
                            }
                            screenState = 1;
                        }
                        break;
                    }
                }
                return;
            }
            case 1: { //提示界面
                if (image == null) {
                    byte[] data = readResource("c.png");
                    image = Image.createImage(data, 0, data.length);
                }
                if (super.graphics == null) {
                    // The first key after scrollOffset passes 4 stops the scroll by setting scrollDone. A
                    // second key, accepted only once the banner frame has set counter to -1,
                    // starts the menu fold with counter 5.
                    if (scrollOffset > 4 && !scrollDone && hasKey(0x800000, (byte) 1)) {
                        scrollDone = true;
                        return;
                    }
                    if (counter == -1 && scrollDone && hasKey(0x800000, (byte) 1)) {                          // 开始倒数动画
                        counter = 5;
                        screenState = 2;
                        inputTicks = 0;
                        return;
                    }                          
                    break;
                }
                super.graphics.setColor(0xd1c8a9);
                super.graphics.fillRect(0, 0, 128, 128);

                // counter is 0 when scrollDone first becomes true, so it rises 1 to 4 while the
                // strip opens. At 5 the else branch draws the banner and pins counter at -1, which
                // stops further increments.
                if (counter > -1 && scrollDone) {
                    counter++;
                    //中央图标
                    super.graphics.drawImage(image, 64, 54, Graphics.VCENTER | Graphics.HCENTER);
                }
                if (!scrollDone) {
                    super.graphics.setClip(0, 0, 128, 128);
                    // drawScrollList may set scrollDone itself once every line has scrolled past,
                    // which has the same effect as a key press.
                    drawScrollList(storyLines, 3, 10, 118, 108, scrollOffset, 18);
                    scrollOffset += 2;
                }
                //中央平面 对称展开、折叠
                if (counter < 5 && counter > -1) {
                    // The strip is centred on y=100 with height 4*counter and darkens as it grows.
                    // For counter 3 the colour is (231,225,207) and the rect spans y 94 to 106.
                    super.graphics.setColor(0xff - 4 * counter * 2, 0xff - 5 * counter * 2, 0xff - 8 * counter * 2);
                    super.graphics.fillRect(0, 100 - counter * 2, 128, counter * 4);
                } else {
                    //条幅
                    drawBanner(0x5b); 
                    //中央图标
                    super.graphics.drawImage(image, 64, 54, Graphics.VCENTER | Graphics.HCENTER);
                    super.graphics.setColor(36, 31, 12);
                    super.graphics.drawRect(0, 92, 128, 17);
                    super.graphics.setColor(124, 118, 104);
                    super.graphics.drawRect(0, 93, 128, 15);
                    super.graphics.drawRect(0, 91, 128, 19);
                    super.graphics.setColor(0xffffff);
                    super.graphics.drawString("按任意键继续...", 64, 94, Graphics.TOP | Graphics.HCENTER);
                    counter = -1;
                }
                break;
            }
            case 2: { //主菜单
                if (super.graphics == null) {
                    // Up keys move the highlight up with 0 wrapping to 3; down keys move it down
                    // with 3 wrapping to 0.
                    if (hasKey(0x1, (byte) 1) || hasKey(0x2000, (byte) 1)) {
                        menuRow = (short) (menuRow > 0 ? menuRow - 1 : 3);
                    }
                    if (hasKey(0x2, (byte) 1) || hasKey(0x80000, (byte) 1)) {
                        menuRow = (short) (menuRow < 3 ? menuRow + 1 : 0);
                    }
                    // Row 0 starts a new game (firstChapter true), row 1 loads a saved one, row 2
                    // opens help, and row 3 calls syncRecordStore((byte) -1) and stops the loop.
                    // The resets below make the menu unfold again when it is next shown.
                    if (menuTimer > 7 && (hasKey(0x10000, (byte) 1) || hasKey(0x200, (byte) 1) || hasKey(0x10, (byte) 1))) {
                        switch (menuRow) {
                            case 0:
                            case 1:
                                firstChapter = menuRow == 0;
                                screenState = 7;
                                playMode = -1;
                                break;
                            case 2:
                                screenState = 5;
                                break;
                            case 3: { //退出游戏
                                syncRecordStore((byte) -1);
                                super.running = false;
                                break;
                            }
                        }
                        menuRow = 0;
                        counter = -1;
                        menuTimer = 0;
                        return;
                    }
                    break;
                }
                super.graphics.setColor(0xd1c8a9);
                super.graphics.setClip(0, 0, 128, 128);
                super.graphics.fillRect(0, 0, 128, 128);
                // Entered with counter 5, so the first draw makes it 4. At -79 it jumps to -81 and
                // then stays there.
                counter = (short) (counter > -79 ? counter - 1 : -81);
                //倒计时 中央平铺
                if (counter < 6 && counter > -1) {
                    super.graphics.setColor(0xff - 4 * counter * 2, 0xff - 5 * counter * 2, 0xff - 8 * counter * 2);
                    super.graphics.fillRect(0, 100 - counter * 2, 128, counter * 4);
                }
                // menuTimer starts climbing one per frame once counter is below -4, stopping at 8.
                if (counter < -4 && menuTimer < 8) {
                    menuTimer++;
                }
                // Rows appear staggered by both counters. bannerShown is set per row to whether that
                // row is not the highlighted one, just before its panel is drawn. Rows show
                // menuLabels entries 0, 1, 3 and 5.
                if (counter < -5 && menuTimer > 2) {
                    bannerShown = menuRow != 0;
                    drawPanel(22, 22, 11); //选择框
                    drawOutlinedText(menuLabels[0], 39, 27, super.smallFont, 0xa29a7b, 0x343110, 3);
                }
                if (counter < -8 && menuTimer > 2) {
                    bannerShown = menuRow != 1;
                    drawPanel(44, 22, 11); //选择框
                    drawOutlinedText(menuLabels[1], 39, 50, super.smallFont, 0xa29a7b, 0x343110, 3);
                }
                if (counter < -11 && menuTimer > 4) {
                    bannerShown = menuRow != 2;
                    drawPanel(66, 22, 11); //选择框
                    drawOutlinedText(menuLabels[3], 39, 71, super.smallFont, 0xa29a7b, 0x343110, 3);
                }
                if (counter < -13 && menuTimer > 6) {
                    bannerShown = menuRow != 3;
                    drawPanel(88, 22, 11); //退出游戏 选择框
                    drawOutlinedText(menuLabels[5], 39, 93, super.smallFont, 0xa29a7b, 0x343110, 3);
                }

                super.graphics.setColor(0);
                super.graphics.drawString("Ver1.0", 126, 126, Graphics.BOTTOM | Graphics.RIGHT);
                break;
            }
            case 3: //游戏状态
                switch (playMode) {
                    case 0:
                        updateFrame();
                        return;
                    case 1:
                        handleKeys();
                        return;
                }
                return;
            case 5: {
                if (super.graphics == null) {
                    // Key 1024 returns to the menu and resets counter, menuTimer and the page, so
                    // the menu unfolds afresh.
                    if (hasKey(1024, (byte) 1)) {
                        screenState = 2; //主菜单
                        counter = -1;
                        menuTimer = 0;
                        helpPage = 1;
                        inputTicks = 0;
                    }
                    if ((hasKey(0x1, (byte) 1) || hasKey(0x2000, (byte) 1)) && helpPage > 1) {
                        helpPage--;
                    }
                    if ((hasKey(0x2, (byte) 1) || hasKey(0x80000, (byte) 1)) && helpPage < 10) {
                        helpPage++;
                        return;
                    }
                    break;
                }
                super.graphics.setColor(0xd1c8a9);
                super.graphics.fillRect(0, 0, 128, 128);
                super.graphics.setClip(0, 0, 128, 128);
                drawPanel(1, 22, 20);

                // The heading uses helpSection from the previous frame, because the switch
                // below updates it only after drawing.
                drawOutlinedText(menuLabels[helpSection + 10], 41, 4, super.smallFont, 0xa29a7b, 0x343110, 3);
                super.graphics.setColor(0x84594a);
                super.graphics.drawString("返回", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
                drawPanel(22, 90, 22);
                drawArrow(121, 25, 2, true);
                drawArrow(115, 102, 3, true);
                super.graphics.setColor(0xbdac95);
                super.graphics.fillRect(116, 32, 10, 70);
                super.graphics.setColor(0xf9f0d1);
                // Scroll thumb position: y = 32 + (page-1)*70/10. Page 10 gives 95, so the 4-pixel
                // thumb stays inside the 32 to 102 track.
                super.graphics.fillRect(117, 32 + ((helpPage - 1) * 70) / 10, 8, 4);

                // Page to section: page 1 is section 0, pages 2 to 5 section 1, pages 6 and 7
                // section 2, pages 8 to 10 section 3.
                switch (helpPage) {
                    case 1:
                        helpSection = 0;
                        break;
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                        helpSection = 1;
                        break;
                    case 6:
                    case 7:
                        helpSection = 2;
                        break;
                    case 8:
                    case 9:
                    case 10:
                        helpSection = 3;
                }
                // Five lines per page from menuLabels[14 + (page-1)*5 + b], so page 10 uses
                // entries 59 to 63.
                for (byte b = 0; b < 5; b++) {
                    drawOutlinedText(menuLabels[14 + b + (helpPage - 1) * 5], 2, 26 + b * 17, super.smallFont, 0xa29a7b, 0x343110, 2);
                }
                break;
            }
            case 6: { //网络传输中...
                if (super.graphics == null) {
                    // dotTick advances only on key passes and wraps from 127 to -128 as a byte.
                    dotTick++;
                    return;
                }
                super.graphics.setColor(0xffffff);
                super.graphics.fillRect(0, 0, 128, 128);
                super.graphics.setColor(0);
                // The remainder can be negative after the wrap, hence Math.abs. dotTick -3 gives
                // remainder -3 and abs 3, so 8 characters are shown; the visible length is always
                // 5 to 8.
                super.graphics.drawString(loadingText.substring(0, 5 + Math.abs(dotTick % 4)), 28, 64, Graphics.BOTTOM | Graphics.LEFT);
                return;
            }
            case 7: { //游戏加载
                if (super.graphics == null && hasKey(0x800000, (byte) 1)) {
                    super.keyState = 0;
                }
                if (super.graphics != null) {
                    // The first drawing pass only paints the loading message, sets playMode 0
                    // and super.skipPaint, then returns. The heavy loading below runs on the
                    // following drawing pass.
                    if (playMode == -1) {
                        super.graphics.setColor(0);
                        super.graphics.setClip(0, 0, 128, 128);
                        super.graphics.fillRect(0, 0, 128, 128);
                        drawOutlinedText("载入中 …", 40, 64, super.smallFont, 0x555555, 0xffffff, 2);
                        playMode = 0;
                        super.skipPaint = true;
                        return;
                    }
                    String cheat = super.midlet.getAppProperty("cheat");
                    // The application property "cheat" equal to "1" sets cheatIndex to 100.
                    if (cheat != null && cheat.equals("1")) {
                        cheatIndex = 100;
                    }
                    initAssets();
                    if (firstChapter) {
                        stageIndex = 0;
                    } else {
                        syncRecordStore((byte) -99);
                    }
                    // The tables are read only on the first load; later loads reuse them.
                    if (scriptData == null) {
                        scriptData = readByteArrays("task.tbl");
                        npcDialog = readByteArrays("scripts.tbl");
                        messages = readStringTable("words.tbl");
                        super.heroTransitions = readByteArrays("hero.tbl");
                    }
                    // The first entry of the save slot's scriptData row picks which entry becomes
                    // activeIndex: entry 1 when the first entry is 0, entry 2 otherwise.
                    activeIndex = scriptData[stageIndex][0] == 0 ? scriptData[stageIndex][1] : scriptData[stageIndex][2];
                    focusTarget = -1;
                    scriptPos = 0;
                    stagePending = true;
                    scriptReady = true;
                    // Play uses a 128x95 view starting at y 33, with the focus placed on the
                    // current position.
                    super.clipWidth = 128;
                    super.clipHeight = 95;
                    super.viewX = 0;
                    super.viewY = 33;
                    super.focusX = super.posX;
                    super.focusY = super.posY;
                    screenState = 3;
                }
                break;
            }
        }
    }

    /**
     * Draws eight nested bands, each centred on x=64 and lighter than the one outside it. With
     * slideMargin 8 the outer band spans x -7 to 135.
     */
    private final void drawBanner(int y) {
        super.graphics.setColor(149 + bannerShade, 140 + bannerShade, 109 + bannerShade);
        super.graphics.fillRect(-15 + slideMargin, y, 128 - 2 * slideMargin + 30, 18);
        super.graphics.setColor(159 + bannerShade, 150 + bannerShade, 119 + bannerShade);
        super.graphics.fillRect(15 + slideMargin, y, 98 - 2 * slideMargin, 18);
        super.graphics.setColor(169 + bannerShade, 160 + bannerShade, 129 + bannerShade);
        super.graphics.fillRect(25 + slideMargin, y, 78 - 2 * slideMargin, 18);
        super.graphics.setColor(179 + bannerShade, 170 + bannerShade, 139 + bannerShade);
        super.graphics.fillRect(33 + slideMargin, y, 62 - 2 * slideMargin, 18);
        super.graphics.setColor(184 + bannerShade, 175 + bannerShade, 144 + bannerShade);
        super.graphics.fillRect(39 + slideMargin, y, 50 - 2 * slideMargin, 18);
        super.graphics.setColor(189 + bannerShade, 180 + bannerShade, 149 + bannerShade);
        super.graphics.fillRect(44 + slideMargin, y, 40 - 2 * slideMargin, 18);
        super.graphics.setColor(194 + bannerShade + slideMargin, 185 + bannerShade + slideMargin, 154 + bannerShade + slideMargin);
        super.graphics.fillRect(48 + slideMargin, y, 32 - 2 * slideMargin, 18);
        super.graphics.setColor(209 + bannerShade + slideMargin, 200 + bannerShade + slideMargin, 169 + bannerShade + slideMargin);
        super.graphics.fillRect(51 + slideMargin, y, 26 - 2 * slideMargin, 18);
        // Worked cycle from bannerShade 0, slideMargin 8: +2 gives 2, which is above 0 and sets
        // shrinking. Then 2, -2, -6, -10, -14, -18; -18 is below -16, so growth resumes at +2 per
        // frame.
        if (bannerShrinking) { //判断收 or 放 条幅
            bannerShade -= 4;
            slideMargin -= 4;
        } else {
            bannerShade += 2;
            slideMargin += 2;
        }
        if (bannerShade > 0) { 	//展开条幅 
            bannerShrinking = true;
        }
        if (bannerShade < -16) { //收缩条幅
            bannerShrinking = false;
        }
    }

    /**
     * Draws lines bottom-up: line i's top is at i*lineHeight + y + height - offset - 4, so a
     * larger offset moves text up. The clip trims 4 pixels from the top and bottom, and the colour
     * fades near both edges.
     */
    private final void drawScrollList(String[] lines, int x, int y, int width, int height, int offset, int lineHeight) {
        int[] shades = new int[lines.length];
        super.graphics.setColor(209, 200, 169);  //菜单条背景色
        super.graphics.setClip(x, y + 4, width, height - 4 - 4);
        for (int i = 0; i < lines.length; i++) {
            // Lines outside the top band (y+4 ± lineHeight) start black. Inside it, with the intro
            // call values (y 10, lineHeight 18), shade is top+4. A top of 21 gives (34-25)*17 =
            // 153 grey; a top of 30 gives black. Above 169 the background colour is used, so text
            // fades in from the background.
            if (i * lineHeight + y + height - offset - 4 >= y + 4 + lineHeight || i * lineHeight + y + height - offset - 4 <= y + 4 - lineHeight) {
                super.graphics.setColor(0);
            } else {
                shades[i] = i * lineHeight + height - offset - 4 - 4 + lineHeight;
                if ((34 - shades[i]) * 17 < 169 && (34 - shades[i]) * 17 > -1) {
                    super.graphics.setColor((34 - shades[i]) * 17, (34 - shades[i]) * 17, (34 - shades[i]) * 17);
                } else if ((34 - shades[i]) * 17 > 169) {
                    super.graphics.setColor(209, 200, 169);
                } else if ((34 - shades[i]) * 17 < 0) {
                    super.graphics.setColor(0, 0, 0);
                }
            }
            // The bottom band overrides the colour set above. With the intro values, shade is
            // top-78: a top of 112 gives the background colour, and a top of 101 gives (44,35,4).
            // Lines at or above a top of 100 fall back to black.
            if (i * lineHeight + y + height - offset - 4 < y + height - 4 && i * lineHeight + y + height - offset - 4 > y + height - 4 - 2 * lineHeight) {
                shades[i] = i * lineHeight - offset + 2 * lineHeight;
                if (169 - (34 - shades[i]) * 15 > 0) {
                    super.graphics.setColor(209 - (34 - shades[i]) * 15, 200 - (34 - shades[i]) * 15, 169 - (34 - shades[i]) * 15);
                } else {
                    super.graphics.setColor(0);
                }
            }
            super.graphics.setFont(super.smallFont);
            super.graphics.drawString(lines[i], x + 4, i * lineHeight + y + height - offset - 4, Graphics.TOP | Graphics.LEFT);
        }
        // Once offset passes lines.length*lineHeight + height + lineHeight - 6, the last line is
        // gone and scrollDone ends the scroll.
        if (offset > lines.length * lineHeight + height + 4 + lineHeight - 10) {
            scrollDone = true;
        }
    }

/*
 * Draws framed panels and shaded pulsing arrows, builds a random grid with a walkable path, and
 * interprets byte-coded scripts from npcDialog. The scripts move the hero and enemies, spawn
 * monsters, swap the hero's sprite sheet, open dialogue pages and record progress. The screen
 * shares the inherited graphics, heroSheet, pixel, focus, spriteData and heroStats state with
 * GameCanvas. gridCol and gridRow serve as the walk cursor while generateGrid runs, and as
 * the current cell afterwards. The canMoveUp, canMoveLeft, canMoveRight and canMoveDown neighbour flags are
 * written both by generateGrid and by script opcode -1. runScript needs activeIndex to name a
 * script; each call resumes at scriptPos and pauses after opcode -6, so the next call carries on
 * past the page.
 */
    /**
     * Draws a framed panel across the screen.
     */
    private void drawPanel(int top, int height, int base) {
        super.graphics.setColor(229, 220, 189);
        super.graphics.fillRect(0, top, 128, height);
        if (menuTimer > 4 && !bannerShown) {
            drawBanner(base + menuRow * height - 1 + 15);
            bannerShown = true;
        }
        super.graphics.setColor(36, 31, 12);
        super.graphics.drawRect(0, top + 1, 128, height - 3);
        super.graphics.setColor(124, 118, 104);
        super.graphics.drawRect(0, top + 2, 128, height - 5);
        super.graphics.drawRect(0, top, 128, height - 1);
        // Leaves white selected for whatever is drawn next over the panel.
        super.graphics.setColor(255, 255, 255);
    }

    /** Draws a shaded arrow pointing in the given direction, optionally pulsing. */
    private final void drawArrow(int x, int y, int direction, boolean animate) {
        // Each animated call advances the phase, and the phase wraps from 4 back to 0, so it
        // cycles 0 to 3.
        if (animate) {
            arrowPhase++;
        }
        if (arrowPhase > 3) {
            arrowPhase = 0;
        }
        for (byte ring = 0; ring < 4; ring++) {
            if (animate) {
                // Each channel is its base plus 20 * ring minus 60 minus 20 * phase. Ring 3 at
                // phase 0 gives (255, 201, 126), and ring 0 at phase 3 gives (135, 81, 6).
                super.graphics.setColor(255 + 20 * ring - 60 - arrowPhase * 20, 201 + 20 * ring - 60 - arrowPhase * 20, 126 + 20 * ring - 60 - arrowPhase * 20);
            } else {
                super.graphics.setColor(255 + 20 * ring - 60, 201 + 20 * ring - 60, 126 + 20 * ring - 60);
            }
            switch (direction) {
                case 0:
                    super.graphics.drawLine(x - ring, y + 2 * ring, (x - 6) + ring, y + 6);
                    super.graphics.drawLine((x - 6) + ring, y + 6, x - ring, (y + 12) - 2 * ring);
                    super.graphics.drawLine(x - ring, (y + 12) - 2 * ring, x - ring, y + 2 * ring);
                    break;
                case 1:
                    super.graphics.drawLine(x + ring, y + 2 * ring, (x + 6) - ring, y + 6);
                    super.graphics.drawLine((x + 6) - ring, y + 6, x + ring, (y + 12) - 2 * ring);
                    super.graphics.drawLine(x + ring, (y + 12) - 2 * ring, x + ring, y + 2 * ring);
                    break;
                // Directions 2 and 3 differ in anchor: the up arrow is centred on x, while the
                // down arrow spans x to x + 12.
                case 2:
                    super.graphics.drawLine(x, y + ring, (x + 6) - 2 * ring, (y + 6) - ring);
                    super.graphics.drawLine((x + 6) - 2 * ring, (y + 6) - ring, (x - 6) + 2 * ring, (y + 6) - ring);
                    super.graphics.drawLine((x - 6) + 2 * ring, (y + 6) - ring, x, y + ring);
                    break;
                case 3:
                    super.graphics.drawLine(x + 2 * ring, y + ring, (x + 12) - 2 * ring, y + ring);
                    super.graphics.drawLine((x + 12) - 2 * ring, y + ring, x + 6, (y + 6) - ring);
                    super.graphics.drawLine(x + 6, (y + 6) - ring, x + 2 * ring, y + ring);
                    break;
            }
        }

    }

    /**
     * Generates a random grid with a walkable path between a start and an end cell.
     */
    private final void generateGrid(byte cols, byte rows) {
        grid = new byte[rows][cols];
        // Grids under 3 wide or tall are fully opened, with the start at the top-right corner and
        // the end at the bottom-left; the walk below needs at least 3 cells per axis for its
        // 2-cell edge bounce.
        if (cols < 3 || rows < 3) {
            for (byte col = 0; col < cols; col++) {
                for (byte row = 0; row < rows; row++) {
                    grid[row][col] = (byte) GameCanvas.randomRange(1, 3);
                }

            }

            startCol = (byte) (cols - 1);
            startRow = 0;
            endCol = 0;
            endRow = (byte) (rows - 1);
            gridCol = startCol;
            gridRow = startRow;
            corridorDir = 0;
            return;
        }
        // 0: square grid, 1: taller than wide, 2: wider than tall
        byte shape = 0;
        // Square grids start at (col 0, row 1) or (col 1, row 0). Taller grids start at a random
        // column of the top row, and wider grids at a random row of the left column.
        if (cols == rows) {
            gridCol = (byte) GameCanvas.randomRange(0, 1);
            gridRow = gridCol != 0 ? (byte) 0 : 1;
        } else if (cols < rows) {
            shape = 1;
            gridCol = (byte) GameCanvas.randomRange(0, cols - 1);
            gridRow = 0;
        } else if (cols > rows) {
            shape = 2;
            gridCol = 0;
            gridRow = (byte) GameCanvas.randomRange(0, rows - 1);
        }
        startCol = gridCol;
        startRow = gridRow;
        grid[gridRow][gridCol] = (byte) GameCanvas.randomRange(1, 3);
        // Centre plus or minus 1; for example, 5 rows give a middle row of 1, 2 or 3. The full
        // open cross drawn through these lines joins any walk that crosses it.
        byte midRow = (byte) ((rows >> 1) + GameCanvas.randomRange(-1, 1));
        byte midCol = (byte) ((cols >> 1) + GameCanvas.randomRange(-1, 1));
        // Always holds here, since the small case has already returned.
        if (cols >= 2 && rows >= 2) {
            for (byte row = 0; row < rows; row++) {
                grid[row][midCol] = (byte) GameCanvas.randomRange(1, 3);
            }

            for (byte col = 0; col < cols; col++) {
                grid[midRow][col] = (byte) GameCanvas.randomRange(1, 3);
            }

        }
        byte pick;
        boolean searching;
        // Step budget of one step per cell; if it runs out, the end cell is wherever the walk
        // stopped.
        int steps = rows * cols;
        // random walk until the far edge is reached or the step budget runs out
        for (searching = true; searching && steps > 0; steps--) {
            // pick 0 (a 1 in 2 chance for tall grids, 1 in 3 otherwise) moves along the cross
            // axis, and other values move along the travel axis. Square and wide grids therefore
            // step along their travel axis two times in three.
            if (shape == 1) {
                pick = (byte) GameCanvas.randomRange(0, 1);
            } else {
                pick = (byte) GameCanvas.randomRange(0, 2);
            }
            // Only step 0 moves back by 1, so the walk moves forward three times in four.
            byte step = (byte) GameCanvas.randomRange(0, 3);
            if (shape == 0) {
                if (pick == 0) {
                    // At an edge the cursor moves inward, by 2 when the next cell is already open
                    // and by 1 otherwise. For example, column 0 with grid[row][1] open jumps to
                    // column 2.
                    if (gridCol == 0) {
                        gridCol += grid[gridRow][1] != 0 ? 2 : 1;
                    } else if (gridCol == cols - 1) {
                        gridCol -= grid[gridRow][cols - 2] != 0 ? 2 : 1;
                    } else {
                        gridCol += step <= 0 ? -1 : 1;
                    }
                } else if (gridRow == 0) {
                    gridRow += grid[1][gridCol] != 0 ? 2 : 1;
                } else if (gridRow == rows - 1) {
                    gridRow -= grid[rows - 2][gridCol] != 0 ? 2 : 1;
                } else {
                    gridRow += step <= 0 ? -1 : 1;
                }
                // Both halves reduce to the bottom-right corner, which is the only finishing cell
                // for square grids.
                if (gridRow == rows - 1 && gridCol > cols - 2 || gridCol == cols - 1 && gridRow > rows - 2) {
                    searching = false;
                }
            } else if (shape == 1) {
                if (pick == 0) {
                    if (gridCol == 0) {
                        gridCol += grid[gridRow][1] != 0 ? 2 : 1;
                    } else if (gridCol == cols - 1) {
                        gridCol -= grid[gridRow][cols - 2] != 0 ? 2 : 1;
                    } else {
                        gridCol += step <= 0 ? -1 : 1;
                    }
                } else if (gridRow == 0) {
                    gridRow += grid[1][gridCol] != 0 ? 2 : 1;
                } else if (gridRow == rows - 1) {
                    gridRow -= grid[rows - 2][gridCol] != 0 ? 2 : 1;
                } else {
                    gridRow += step <= 0 ? -1 : 1;
                }
                // Tall grids finish on any cell of the bottom row, and wide grids (below) on any
                // cell of the right column.
                if (gridRow == rows - 1) {
                    searching = false;
                }
            } else if (shape == 2) {
                if (pick == 0) {
                    if (gridRow == 0) {
                        gridRow += grid[1][gridCol] != 0 ? 2 : 1;
                    } else if (gridRow == rows - 1) {
                        gridRow -= grid[rows - 2][gridCol] != 0 ? 2 : 1;
                    } else {
                        gridRow += step <= 0 ? -1 : 1;
                    }
                } else if (gridCol == 0) {
                    gridCol += grid[gridRow][1] != 0 ? 2 : 1;
                } else if (gridCol == cols - 1) {
                    gridCol -= grid[gridRow][cols - 2] != 0 ? 2 : 1;
                } else {
                    gridCol += step <= 0 ? -1 : 1;
                }
                if (gridCol == cols - 1) {
                    searching = false;
                }
            }
            // Each visited cell becomes 1 for rolls 1 to 60, 2 for 61 to 85, and 3 for 86 to 100,
            // giving 60%, 25% and 15%.
            if ((pick = (byte) GameCanvas.randomRange(1, 100)) <= 60) {
                grid[gridRow][gridCol] = 1;
            } else if (pick <= 85) {
                grid[gridRow][gridCol] = 2;
            } else {
                grid[gridRow][gridCol] = 3;
            }
        }

        endCol = gridCol;
        endRow = gridRow;
        // Half the time start and end swap, so the walk's far end can become the start.
        if (GameCanvas.randomRange(0, 1) == 0) {
            byte swap = endCol;
            endCol = startCol;
            startCol = swap;
            swap = endRow;
            endRow = startRow;
            startRow = swap;
        }
        gridCol = startCol;
        gridRow = startRow;
        // Bounds checks come first, so cells on the outer edge report closed on that side; canMoveRight
        // holds the right-hand neighbour.
        canMoveUp = gridRow != 0 && grid[gridRow - 1][gridCol] != 0;
        canMoveLeft = gridCol != 0 && grid[gridRow][gridCol - 1] != 0;
        canMoveRight = gridCol != grid[gridRow].length - 1 && grid[gridRow][gridCol + 1] != 0;
        canMoveDown = gridRow != grid.length - 1 && grid[gridRow + 1][gridCol] != 0;
        corridorDir = 0;
    }

    /** Runs the active script until it waits on a dialogue page or ends. */
    private final void runScript() throws Exception {
        boolean scriptRunning = true;
        while (scriptRunning && scriptPos < npcDialog[activeIndex].length) {
            switch (npcDialog[activeIndex][scriptPos]) {
                case -1:
                    // Bytes 3 to 6 set the right, up, down and left flags, and byte 2 is the stage
                    // passed to setStage; byte 1 is skipped.
                    canMoveRight = npcDialog[activeIndex][scriptPos + 3] == 1;
                    canMoveUp = npcDialog[activeIndex][scriptPos + 4] == 1;
                    canMoveDown = npcDialog[activeIndex][scriptPos + 5] == 1;
                    canMoveLeft = npcDialog[activeIndex][scriptPos + 6] == 1;
                    setStage(npcDialog[activeIndex][scriptPos + 2]);
                    scriptPos += 7;
                    break;

                case -2:
                    // Byte 1 is n, followed by n (kind, count) pairs and then 5 bytes per spawned
                    // enemy. Each kind becomes a (kind, 1, count) triple for loadMonsters.
                    byte[] spawnData = new byte[npcDialog[activeIndex][scriptPos + 1] * 3];
                    byte total = 0;
                    for (byte kind = 0; kind < npcDialog[activeIndex][scriptPos + 1]; kind++) {
                        spawnData[kind * 3] = npcDialog[activeIndex][scriptPos + 1 + kind * 2 + 1];
                        spawnData[kind * 3 + 1] = 1;
                        spawnData[kind * 3 + 2] = npcDialog[activeIndex][scriptPos + 1 + kind * 2 + 2];
                        total += spawnData[kind * 3 + 2];
                    }

                    loadMonsters(spawnData);
                    // Relies on loadMonsters leaving the enemy arrays with at least total entries.
                    // For n = 1 and pair (7, 2), enemy 0 reads direction, tile X, tile Y, X offset
                    // and Y offset from slot + 4 to slot + 8, and the record advances by 14.
                    for (byte enemy = 0; enemy < total; enemy++) {
                        enemyDirections[enemy] = npcDialog[activeIndex][scriptPos + 1 + npcDialog[activeIndex][scriptPos + 1] * 2 + enemy * 5 + 1];
                        enemyAnimRows[enemy] = enemyDirections[enemy] != 4 && enemyDirections[enemy] != -3 ? (byte) (extraSprites[spriteIndex[enemy]].actionPages.length >> 1) : 0;
                        enemyX[enemy] = (short) (npcDialog[activeIndex][scriptPos + 1 + npcDialog[activeIndex][scriptPos + 1] * 2 + enemy * 5 + 2] * tileWidth + npcDialog[activeIndex][scriptPos + 1 + npcDialog[activeIndex][scriptPos + 1] * 2 + enemy * 5 + 4]);
                        enemyY[enemy] = (short) (npcDialog[activeIndex][scriptPos + 1 + npcDialog[activeIndex][scriptPos + 1] * 2 + enemy * 5 + 3] * tileHeight + npcDialog[activeIndex][scriptPos + 1 + npcDialog[activeIndex][scriptPos + 1] * 2 + enemy * 5 + 5]);
                    }

                    scriptPos += 2 + npcDialog[activeIndex][scriptPos + 1] * 2 + total * 5;
                    break;

                case -3:
                    resetArrays();
                    scriptPos += 1;
                    break;

                case -4:
                    // Byte 1 chooses the sheet: -112 loads the hd files and any other value loads
                    // h. The clip keeps drawing inside the view below viewY.
                    if (npcDialog[activeIndex][scriptPos + 1] == -112) {
                        super.heroSheet = new SpriteSheet(GameCanvas.loadImageWithPalette("hd.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("hd.ani"))));
                    } else {
                        super.heroSheet = new SpriteSheet(GameCanvas.loadImageWithPalette("h.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("h.ani"))));
                    }
                    super.heroSheet.setClip(super.viewX, super.viewY, 128, 128 - super.viewY);
                    scriptPos += 2;
                    break;

                case -5:
                    // Target -1 moves the hero, and any other value is an enemy index. For
                    // example, tile X 3 with tileWidth 16 and offset 4 gives x 52.
                    if (npcDialog[activeIndex][scriptPos + 1] == -1) {
                        super.posX = (short) (npcDialog[activeIndex][scriptPos + 2] * tileWidth + npcDialog[activeIndex][scriptPos + 4]);
                        super.posY = (short) (npcDialog[activeIndex][scriptPos + 3] * tileHeight + npcDialog[activeIndex][scriptPos + 5]);
                    } else {
                        enemyX[npcDialog[activeIndex][scriptPos + 1]] = (short) (npcDialog[activeIndex][scriptPos + 2] * tileWidth + npcDialog[activeIndex][scriptPos + 4]);
                        enemyY[npcDialog[activeIndex][scriptPos + 1]] = (short) (npcDialog[activeIndex][scriptPos + 3] * tileHeight + npcDialog[activeIndex][scriptPos + 5]);
                    }
                    scriptPos += 6;
                    break;

                case -6:
                    // Masking makes byte -1 page 255. Clearing scriptRunning stops the loop here so the
                    // page can show.
                    pageIndex = (short) (npcDialog[activeIndex][scriptPos + 1] & 255);
                    pageNumber = 0;
                    textOffset = 0;
                    shownLength = 0;
                    scriptPos += 2;
                    scriptRunning = false;
                    break;

                case -9:
                    if (!loaded) {
                        // Byte 1 of -1 clears the stage and zeroes heroStats[15] and [16];
                        // otherwise byte 1 is the stage whose name goes into the message. Both
                        // forms save through stageIndex.
                        if (npcDialog[activeIndex][scriptPos + 1] == -1) {
                            savedStage = -1;
                            currentMessage = "　　任务完成！";
                            super.heroStats[16] = 0;
                            super.heroStats[15] = 0;
                        } else {
                            savedStage = npcDialog[activeIndex][scriptPos + 1];
                            currentMessage = (new StringBuffer()).append(" 任务：").append(campaignNames[savedStage]).toString();
                        }
                        syncRecordStore(stageIndex);
                        messageTimer = 20;
                    }
                    scriptPos += 2;
                    break;

                case -11:
                    // Target -1 writes the hero's spriteData[0], [1] and [4]; otherwise the bytes
                    // set that enemy's row, tick and direction.
                    if (npcDialog[activeIndex][scriptPos + 1] == -1) {
                        super.spriteData[0] = npcDialog[activeIndex][scriptPos + 2];
                        super.spriteData[1] = npcDialog[activeIndex][scriptPos + 3];
                        super.spriteData[4] = npcDialog[activeIndex][scriptPos + 4];
                    } else {
                        enemyAnimRows[npcDialog[activeIndex][scriptPos + 1]] = npcDialog[activeIndex][scriptPos + 2];
                        animTick[npcDialog[activeIndex][scriptPos + 1]] = npcDialog[activeIndex][scriptPos + 3];
                        enemyDirections[npcDialog[activeIndex][scriptPos + 1]] = npcDialog[activeIndex][scriptPos + 4];
                    }
                    scriptPos += 5;
                    break;
            }
        }
        // Runs after every call, including a pause on a page, so the focus tracks its target
        // after each scripted move.
        if (focusTarget > -2) {
            if (focusTarget == -1) {
                super.focusX = super.posX;
                super.focusY = super.posY;
            } else {
                super.focusX = enemyX[focusTarget];
                super.focusY = enemyY[focusTarget];
            }
        }
        // When the script is finished, it is cleared and the hero is restored. The h sheet is
        // reloaded when the current sheet has fewer than 3 action pages, and spriteData[0] is
        // chosen by whether spriteData[4] is 4 or -3.
        if (scriptPos >= npcDialog[activeIndex].length) {
            activeIndex = -1;
            scriptPos = 0;
            needsRedraw = true;
            if (super.heroSheet.actionPages.length < 3) {
                super.heroSheet = new SpriteSheet(GameCanvas.loadImageWithPalette("h.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("h.ani"))));
                super.heroSheet.setClip(super.viewX, super.viewY, 128, 128 - super.viewY);
            }
            super.spriteData[2] = 0;
            super.spriteData[0] = super.spriteData[4] == 4 || super.spriteData[4] == -3 ? (byte) 0 : 22;
            super.spriteData[1] = 0;
            loaded = false;
        }
    }

/**
 * Runs the per-frame script of a chain of challenge stages, each described by one row of
 * scriptData. The row's first byte picks the mode: 0 saves and leaves, 1 is a talk scene with
 * placed enemies, 2 is a randomly generated dungeon of several floors, and 3 is a fixed fight map.
 * updateScript first handles the player's defeat and any pending stage entry (stagePending), and
 * otherwise runs the checks of the current mode. stageIndex, eventDone, targetSpec, grid with
 * gridRow/gridCol, corridorDir and exitDirection carry state between frames, and between the room,
 * corridor and floor changes that setStage, loadMonsters, resetArrays and generateGrid carry out.
 */
   /**
    * Called each frame. It returns early after any teardown or stage change, so later steps never
    * see the nulled or replaced state.
    */
   private final void updateScript() throws Exception {
      // Action code -14 cancels any pending exit.
      if (super.heroConditions[3] == -14) {
         this.exitDirection = 0;
      }

      // Defeat: once heroStats[2] falls below zero and the message has finished, all player and
      // map state is dropped and state becomes 2. The return is needed because every array used
      // below is now null.
      if (super.heroStats[2] < 0 && this.messageTimer == 0) {
         this.loadedLevel = -1;
         this.frames = null;
         this.mapData = null;
         this.resetArrays();
         super.ready = false;
         super.deathSheetLoaded = false;
         super.heroSheet = null;
         super.spriteData = null;
         super.heroConditions = null;
         super.comboMoves = null;
         super.learntSkills = null;
         super.heroStats = null;
         this.hitWindow = 0;
         this.pendingStage = null;
         this.eventDone = null;
         this.stagePending = false;
         this.screenState = 2;
         this.inputTicks = 0;
         return;
      }

      // Stage entry runs in two passes, one frame apart, so the opening event fires before the
      // player is moved into the new scene.
      if (this.stagePending && this.messageTimer == 0) {
         // The first pass only shows the scene's opening event.
         if (!this.scriptReady) {
            this.scriptReady = true;
            // Modes other than 0 take their opening event from byte 2 and mode 0 from byte 1. For
            // example, a row starting {2, 7, 9, ...} gives activeIndex 9.
            this.activeIndex = this.scriptData[this.stageIndex][0] != 0
               ? this.scriptData[this.stageIndex][2]
               : this.scriptData[this.stageIndex][1];
            return;
         }

         this.stagePending = false;
         this.corridorDir = 0;
         this.exitDirection = 0;
         this.pendingMonsters = 0;
         // Clears the previous stage's enemies before the new mode spawns its own.
         this.resetArrays();
         super.spriteData[5] = -15;
         super.heroConditions[2] = -15;
         super.heroConditions[3] = -13;
         super.heroStats[16] = 0;
         super.spriteData[1] = super.spriteData[2] = super.spriteData[3] = 0;
         // Facing 4 or -3 selects frame 0; any other facing selects frame 22.
         super.spriteData[0] = (byte)(super.spriteData[4] != 4 && super.spriteData[4] != -3 ? 22 : 0);
         // Mode 0 ends the chain: the stage is saved through syncRecordStore, then the same
         // teardown as defeat runs, with stageIndex reset to 0 and floorIndex to -1.
         if (this.scriptData[this.stageIndex][0] == 0) {
            this.syncRecordStore(this.stageIndex);
            this.loadedLevel = -1;
            this.frames = null;
            this.mapData = null;
            super.ready = false;
            super.deathSheetLoaded = false;
            super.heroSheet = null;
            super.spriteData = null;
            super.heroConditions = null;
            super.comboMoves = null;
            super.learntSkills = null;
            super.heroStats = null;
            this.hitWindow = 0;
            this.stageIndex = 0;
            this.floorIndex = -1;
            this.pendingStage = null;
            this.eventDone = null;
            this.stagePending = false;
            this.screenState = 2;
            this.inputTicks = 0;
         } else if (this.scriptData[this.stageIndex][0] == 1) {
            this.grid = null;
            // heroStats[2] and [4] are refilled from getStat(1) and getStat(2) on entry
            // to a talk scene.
            super.heroStats[2] = (short)this.getStat((byte)1);
            super.heroStats[4] = (short)this.getStat((byte)2);
            // Talk scenes always use map 5; it is reloaded only if another map is showing.
            if (this.loadedLevel != 5) {
               this.setStage((byte)5);
            }

            // Builds triples for loadMonsters: the kind, a second byte fixed at 1, and the count.
            // The counts are summed, so eventDone gets one flag per enemy.
            byte[] monsterSpec = new byte[this.scriptData[this.stageIndex][5] * 3];
            byte monsterCount = 0;

            for (int i = 0; i < this.scriptData[this.stageIndex][5]; i++) {
               monsterSpec[i * 3] = this.scriptData[this.stageIndex][5 + 2 * i + 1];
               monsterSpec[i * 3 + 1] = 1;
               monsterSpec[i * 3 + 2] = this.scriptData[this.stageIndex][5 + 2 * i + 2];
               monsterCount += this.scriptData[this.stageIndex][5 + 2 * i + 2];
            }

            this.loadMonsters(monsterSpec);
            this.eventDone = new byte[monsterCount];

            for (int i = 0; i < monsterCount; i++) {
               // Per-enemy bytes +1 to +7: direction, frame, action, tile x, tile y, pixel x
               // offset, pixel y offset. For example, a tile x of 3 with offset 4 and tileWidth 16
               // gives x = 52.
               this.enemyDirections[i] = this.scriptData[this.stageIndex][5 + 2 * this.scriptData[this.stageIndex][5] + 11 * i + 1];
               this.enemyAnimRows[i] = this.scriptData[this.stageIndex][5 + 2 * this.scriptData[this.stageIndex][5] + 11 * i + 2];
               this.animTick[i] = this.scriptData[this.stageIndex][5 + 2 * this.scriptData[this.stageIndex][5] + 11 * i + 3];
               this.enemyX[i] = (short)(
                  this.scriptData[this.stageIndex][5 + 2 * this.scriptData[this.stageIndex][5] + 11 * i + 4] * this.tileWidth
                     + this.scriptData[this.stageIndex][5 + 2 * this.scriptData[this.stageIndex][5] + 11 * i + 6]
               );
               this.enemyY[i] = (short)(
                  this.scriptData[this.stageIndex][5 + 2 * this.scriptData[this.stageIndex][5] + 11 * i + 5] * this.tileHeight
                     + this.scriptData[this.stageIndex][5 + 2 * this.scriptData[this.stageIndex][5] + 11 * i + 7]
               );
               // Talking enemies get 30000 hit points.
               this.enemyHp[i] = 30000;
            }
         } else if (this.scriptData[this.stageIndex][0] == 2) {
            super.heroStats[16] = 0;
            this.floorIndex = 0;
            this.mobSpawns = null;
            this.targetSpec = null;
            this.generateGrid(this.scriptData[this.stageIndex][7], this.scriptData[this.stageIndex][8]);
            this.canMoveUp = this.gridRow > 0 && this.grid[this.gridRow - 1][this.gridCol] != 0;
            this.canMoveLeft = this.gridCol > 0 && this.grid[this.gridRow][this.gridCol - 1] != 0;
            this.canMoveRight = this.gridCol < this.grid[this.gridRow].length - 1 && this.grid[this.gridRow][this.gridCol + 1] != 0;
            this.canMoveDown = this.gridRow < this.grid.length - 1 && this.grid[this.gridRow + 1][this.gridCol] != 0;
            // The map id is zone * 5 plus the room value minus one. For example, zone 2 and room
            // value 3 give map 12.
            this.setStage((byte)(this.scriptData[this.stageIndex][5] * 5 + this.grid[this.gridRow][this.gridCol] - 1));
            // The first room is entered at its centre, not at a door.
            super.posX = (short)(this.mapWidth >> 1);
            super.posY = (short)(this.mapHeight >> 1);
            super.focusX = super.posX;
            super.focusY = super.posY;
            this.currentMessage = "    " + this.terrainNames[this.scriptData[this.stageIndex][5]] + " 第1层";
            this.messageTimer = 20;
            // offset points one byte before each floor block, so the block is read from offset +
            // 1.
            short offset = 6;
            this.mobSpawns = new byte[this.scriptData[this.stageIndex][6]][];

            // Each floor: three header bytes, then encounter triples up to the one whose chance reaches 100.
            for (int i = 0; i < this.mobSpawns.length; i++) {
               // A nonzero encounter percent means the block carries encounter triples. Counting
               // stops at the first threshold of 100 or more, and that triple is included.
               if (this.scriptData[this.stageIndex][offset + 3] != 0) {
                  byte count = 0;

                  while (this.scriptData[this.stageIndex][offset + 3 + count * 3 + 1] < 100) {
                     count++;
                  }

                  // For example, thresholds 60 then 100 give count 1, a 9-byte block, and offset
                  // moves on by 9.
                  this.mobSpawns[i] = new byte[3 + (count + 1) * 3];
                  System.arraycopy(this.scriptData[this.stageIndex], offset + 1, this.mobSpawns[i], 0, this.mobSpawns[i].length);
                  offset += 3 + 3 * (count + 1);
               } else {
                  this.mobSpawns[i] = new byte[3];
                  System.arraycopy(this.scriptData[this.stageIndex], offset + 1, this.mobSpawns[i], 0, 3);
                  offset += 3;
               }
            }

            this.targetOffset = (short)(offset + 1);
            // Target kind 1 is placed here only when the first floor is also the last; otherwise
            // the floor-change code places the targets.
            if (this.scriptData[this.stageIndex][this.targetOffset] == 1 && this.floorIndex == this.mobSpawns.length - 1) {
               this.targetSpec = new byte[2 + this.scriptData[this.stageIndex][this.targetOffset + 1] * 4];
               this.targetSpec[0] = this.scriptData[this.stageIndex][this.targetOffset];
               this.targetSpec[1] = this.scriptData[this.stageIndex][this.targetOffset + 1];
               this.eventDone = new byte[this.scriptData[this.stageIndex][this.targetOffset + 1]];

               // Place each target in a random occupied room other than the start room.
               for (byte target = 0; target < this.scriptData[this.stageIndex][this.targetOffset + 1]; target++) {
                  while (true) {
                     // Rolls random cells until one holds a room that is not the start cell.
                     byte row = (byte)GameCanvas.randomRange(0, this.grid.length - 1);
                     byte col = (byte)GameCanvas.randomRange(0, this.grid[0].length - 1);
                     if (this.grid[row][col] != 0
                        && (col != this.startCol || row != this.startRow)) {
                        this.targetSpec[2 + target * 4 + 0] =
                           this.scriptData[this.stageIndex][this.targetOffset + 2 + target * 2 + 0];
                        this.targetSpec[2 + target * 4 + 1] =
                           this.scriptData[this.stageIndex][this.targetOffset + 2 + target * 2 + 1];
                        this.targetSpec[2 + target * 4 + 2] = col;
                        this.targetSpec[2 + target * 4 + 3] = row;
                        this.eventDone[target] = 0;
                        break;
                     }
                  }
               }

               return;
            }

            // Any other target kind has a single flag, and its three bytes are copied as they are.
            this.eventDone = new byte[1];
            this.targetSpec = new byte[]{
               this.scriptData[this.stageIndex][this.targetOffset],
               this.scriptData[this.stageIndex][this.targetOffset + 1],
               this.scriptData[this.stageIndex][this.targetOffset + 2]
            };
         } else if (this.scriptData[this.stageIndex][0] == 3) {
            this.grid = null;
            if (this.loadedLevel != this.scriptData[this.stageIndex][4]) {
               this.setStage(this.scriptData[this.stageIndex][4]);
            }

            byte[] monsterSpec = new byte[this.scriptData[this.stageIndex][5] * 3];
            byte monsterCount = 0;

            for (int i = 0; i < this.scriptData[this.stageIndex][5]; i++) {
               monsterSpec[i * 3] = this.scriptData[this.stageIndex][5 + 3 * i + 1];
               monsterSpec[i * 3 + 1] = this.scriptData[this.stageIndex][5 + 3 * i + 2];
               monsterSpec[i * 3 + 2] = this.scriptData[this.stageIndex][5 + 3 * i + 3];
               monsterCount += monsterSpec[i * 3 + 2];
            }

            this.loadMonsters(monsterSpec);

            for (int i = 0; i < monsterCount; i++) {
               this.enemyDirections[i] = this.scriptData[this.stageIndex][5 + this.scriptData[this.stageIndex][5] * 3 + 5 * i + 1];
               // Facing 4 or -3 uses row 0; the other facings start at the middle of the skin's
               // action pages.
               this.enemyAnimRows[i] = this.enemyDirections[i] != 4 && this.enemyDirections[i] != -3
                  ? (byte)(this.extraSprites[this.spriteIndex[i]].actionPages.length >> 1)
                  : 0;
               this.animTick[i] = 0;
               this.enemyX[i] = (short)(
                  this.scriptData[this.stageIndex][5 + this.scriptData[this.stageIndex][5] * 3 + 5 * i + 2]
                        * this.tileWidth
                     + this.scriptData[this.stageIndex][5 + this.scriptData[this.stageIndex][5] * 3 + 5 * i + 4]
               );
               this.enemyY[i] = (short)(
                  this.scriptData[this.stageIndex][5 + this.scriptData[this.stageIndex][5] * 3 + 5 * i + 3]
                        * this.tileHeight
                     + this.scriptData[this.stageIndex][5 + this.scriptData[this.stageIndex][5] * 3 + 5 * i + 5]
               );
            }
         }
      } else if (this.scriptData[this.stageIndex][0] == 1) {
         byte nextStage = -1;
         boolean immediate = false;
         // The player talks to the enemy in front of him.
         if (super.talkTarget != -1 && this.hasKey(16, (byte)1) && (
               super.spriteData[4] == 4
                  && this.enemyX[super.talkTarget] < super.posX
                  && this.enemyY[super.talkTarget] > super.posY
                  || super.spriteData[4] == 3
                     && this.enemyX[super.talkTarget] < super.posX
                     && this.enemyY[super.talkTarget] < super.posY
                  || super.spriteData[4] == -3
                     && this.enemyX[super.talkTarget] > super.posX
                     && this.enemyY[super.talkTarget] > super.posY
                  || super.spriteData[4] == -4
                     && this.enemyX[super.talkTarget] > super.posX
                     && this.enemyY[super.talkTarget] < super.posY
            )) {
            // The enemy turns to face the player by taking the opposite direction.
            this.enemyDirections[super.talkTarget] = (byte)(-super.spriteData[4]);
            this.enemyAnimRows[super.talkTarget] = this.enemyDirections[super.talkTarget] != 4 && this.enemyDirections[super.talkTarget] != -3
               ? (byte)(this.extraSprites[this.spriteIndex[super.talkTarget]].actionPages.length >> 1)
               : 0;
            // Record byte +8 is the first-talk event and +9 the event for later talks, chosen by
            // the enemy's eventDone flag.
            this.activeIndex = this.scriptData[this.stageIndex]
               [5
                  + 2 * this.scriptData[this.stageIndex][5]
                  + 11 * super.talkTarget
                  + (this.eventDone[super.talkTarget] == 0 ? 8 : 9)];
            this.eventDone[super.talkTarget] = 1;
            // -127 in byte +10 means talking to this enemy leads to no stage; otherwise byte +11
            // equal to 1 makes the change immediate.
            if (this.scriptData[this.stageIndex]
                  [5 + 2 * this.scriptData[this.stageIndex][5] + 11 * super.talkTarget + 10]
               != -127) {
               nextStage = this.scriptData[this.stageIndex]
                  [5 + 2 * this.scriptData[this.stageIndex][5] + 11 * super.talkTarget + 10];
               if (this.scriptData[this.stageIndex]
                     [5 + 2 * this.scriptData[this.stageIndex][5] + 11 * super.talkTarget + 11]
                  == 1) {
                  immediate = true;
               }
            }
         }

         // Checked only when no event or dialog is running. A missing eventDone array counts as
         // not done.
         if (this.activeIndex == -1 && this.pageIndex == -1) {
            boolean allDone = true;
            if (this.eventDone != null) {
               for (int i = 0; i < this.eventDone.length; i++) {
                  if (this.eventDone[i] == 0) {
                     allDone = false;
                     break;
                  }
               }
            } else {
               allDone = false;
            }

            if (allDone) {
               // Once all flags are set, bytes 3 and 4 of the row give the next stage and whether
               // it starts at once.
               nextStage = this.scriptData[this.stageIndex][3];
               if (this.scriptData[this.stageIndex][4] == 1) {
                  immediate = true;
               }
            }
         }

         if (nextStage != -1) {
            if (immediate) {
               this.stageIndex = nextStage;
               this.stagePending = true;
               this.scriptReady = false;
            } else {
               this.stagePending = false;
               if (this.pendingStage == null) {
                  this.pendingStage = new byte[]{nextStage};
               } else {
                  this.pendingStage[0] = nextStage;
               }
            }
         }

         // The delayed stage starts when the player faces the pending exit direction.
         if (this.exitDirection != 0 && super.spriteData[4] == this.exitDirection && this.pendingStage != null) {
            this.exitDirection = 0;
            this.corridorDir = 0;
            this.stageIndex = this.pendingStage[0];
            this.stagePending = true;
            this.scriptReady = false;
            this.pendingStage = null;
            return;
         }
      } else if (this.scriptData[this.stageIndex][0] == 3) {
         // Mode 3 ends when spriteData[2] reaches 0 while action code -13, set on entry, is still
         // in place; byte 3 is the next stage.
         if (super.spriteData[2] == 0 && super.heroConditions[3] == -13) {
            this.stageIndex = this.scriptData[this.stageIndex][3];
            this.stagePending = true;
            this.scriptReady = false;
            return;
         }
      } else if (this.scriptData[this.stageIndex][0] == 2) {
         byte nextStage = -1;
         if (this.activeIndex == -1 && this.pageIndex == -1) {
            boolean allDone = true;
            if (this.eventDone != null) {
               for (int i = 0; i < this.eventDone.length; i++) {
                  if (this.eventDone[i] == 0) {
                     allDone = false;
                     break;
                  }
               }
            } else {
               allDone = false;
            }

            if (allDone) {
               nextStage = this.scriptData[this.stageIndex][3];
            }
         }

         if (nextStage != -1) {
            this.stageIndex = nextStage;
            this.stagePending = true;
            this.scriptReady = false;
            return;
         }

         // Leaving a corridor at its far end: check for the floor's exit room.
         if (this.exitDirection != 0 && this.corridorDir == this.exitDirection && super.spriteData[4] == this.exitDirection) {
            byte col = this.gridCol;
            byte row = this.gridRow;
            if (this.corridorDir == 3) {
               row--;
            } else if (this.corridorDir == 4) {
               col++;
            } else if (this.corridorDir == -4) {
               col--;
            } else if (this.corridorDir == -3) {
               row++;
            }

            if (col == this.endCol && row == this.endRow) {
               this.resetArrays();
               // On any floor but the last, reaching the end cell builds the next floor from that
               // floor's grid arguments.
               if (this.floorIndex < this.scriptData[this.stageIndex][6] - 1) {
                  this.floorIndex++;
                  this.generateGrid(this.mobSpawns[this.floorIndex][0], this.mobSpawns[this.floorIndex][1]);
                  this.canMoveUp = this.gridRow > 0 && this.grid[this.gridRow - 1][this.gridCol] != 0;
                  this.canMoveLeft = this.gridCol > 0 && this.grid[this.gridRow][this.gridCol - 1] != 0;
                  this.canMoveRight = this.gridCol < this.grid[this.gridRow].length - 1 && this.grid[this.gridRow][this.gridCol + 1] != 0;
                  this.canMoveDown = this.gridRow < this.grid.length - 1 && this.grid[this.gridRow + 1][this.gridCol] != 0;
                  byte room = (byte)(this.grid[this.gridRow][this.gridCol] - 1);
                  // The player is placed at the door of the new room opposite the travel
                  // direction, using tile coordinates from bytes 4 to 11 of doorLayouts[room]. For
                  // example, going right with byte 7 at 5 and tileHeight 16 gives y = (5 + 3) * 16 + 8
                  // = 136.
                  switch (this.exitDirection) {
                     case -4:
                        this.canMoveRight = true;
                        super.posX = (short)(this.doorLayouts[room][8] * this.tileWidth + this.tileWidth);
                        super.posY = (short)(this.doorLayouts[room][9] * this.tileHeight);
                        break;
                     case -3:
                        this.canMoveUp = true;
                        super.posX = (short)((this.doorLayouts[room][4] + 1) * this.tileWidth);
                        super.posY = (short)((this.doorLayouts[room][5] + 3) * this.tileHeight + (this.tileHeight >> 1));
                        break;
                     case 3:
                        this.canMoveDown = true;
                        super.posX = (short)(this.doorLayouts[room][10] * this.tileWidth);
                        super.posY = (short)(this.doorLayouts[room][11] * this.tileHeight);
                        break;
                     case 4:
                        this.canMoveLeft = true;
                        super.posX = (short)(this.doorLayouts[room][6] * this.tileWidth);
                        super.posY = (short)((this.doorLayouts[room][7] + 3) * this.tileHeight + (this.tileHeight >> 1));
                        break;
                     default:
                        break;
                  }

                  // Door flags are worked out again from the grid once the new room is loaded.
                  this.setStage((byte)(this.scriptData[this.stageIndex][5] * 5 + this.grid[this.gridRow][this.gridCol] - 1));
                  this.canMoveUp = this.gridRow > 0 && this.grid[this.gridRow - 1][this.gridCol] != 0;
                  this.canMoveLeft = this.gridCol > 0 && this.grid[this.gridRow][this.gridCol - 1] != 0;
                  this.canMoveRight = this.gridCol < this.grid[this.gridRow].length - 1 && this.grid[this.gridRow][this.gridCol + 1] != 0;
                  this.canMoveDown = this.gridRow < this.grid.length - 1 && this.grid[this.gridRow + 1][this.gridCol] != 0;
                  super.focusX = super.posX;
                  super.focusY = super.posY;
                  this.exitDirection = 0;
                  this.currentMessage = "     " + this.terrainNames[this.scriptData[this.stageIndex][5]] + " 第" + (this.floorIndex + 1) + "层";
                  this.messageTimer = 20;
                  // Kind 1 targets are spread over the last floor as soon as it is entered.
                  if (this.floorIndex == this.mobSpawns.length - 1
                     && this.scriptData[this.stageIndex][this.targetOffset] == 1) {
                     this.targetSpec = new byte[2 + this.scriptData[this.stageIndex][this.targetOffset + 1] * 4];
                     this.targetSpec[0] = this.scriptData[this.stageIndex][this.targetOffset];
                     this.targetSpec[1] = this.scriptData[this.stageIndex][this.targetOffset + 1];
                     this.eventDone = new byte[this.scriptData[this.stageIndex][this.targetOffset + 1]];

                     for (byte target = 0; target < this.scriptData[this.stageIndex][this.targetOffset + 1]; target++) {
                        while (true) {
                           byte targetRow = (byte)GameCanvas.randomRange(0, this.grid.length - 1);
                           byte targetCol = (byte)GameCanvas.randomRange(0, this.grid[0].length - 1);
                           if (this.grid[targetRow][targetCol] != 0
                              && (targetCol != this.startCol || targetRow != this.startRow)) {
                              this.targetSpec[2 + target * 4 + 0] =
                                 this.scriptData[this.stageIndex][this.targetOffset + 2 + target * 2 + 0];
                              this.targetSpec[2 + target * 4 + 1] =
                                 this.scriptData[this.stageIndex][this.targetOffset + 2 + target * 2 + 1];
                              this.targetSpec[2 + target * 4 + 2] = targetCol;
                              this.targetSpec[2 + target * 4 + 3] = targetRow;
                              this.eventDone[target] = 0;
                              break;
                           }
                        }
                     }
                  }

                  return;
               }

               // Target kinds other than 1 end at the last floor's end cell. Kind 3 fires event
               // [2] and sets the only flag, so the completion check above moves to the next stage
               // on a later frame.
               if (this.targetSpec[0] == 3 && this.floorIndex == this.mobSpawns.length - 1) {
                  this.activeIndex = this.targetSpec[2];
                  this.eventDone[0] = 1;
                  return;
               }
            }
         }

         // Talking to the spawned target on the last floor uses the same facing test as mode 1.
         if (this.floorIndex == this.mobSpawns.length - 1
            && super.talkTarget != -1
            && this.hasKey(16, (byte)1)
            && (
               super.spriteData[4] == 4
                  && this.enemyX[super.talkTarget] < super.posX
                  && this.enemyY[super.talkTarget] > super.posY
                  || super.spriteData[4] == 3
                     && this.enemyX[super.talkTarget] < super.posX
                     && this.enemyY[super.talkTarget] < super.posY
                  || super.spriteData[4] == -3
                     && this.enemyX[super.talkTarget] > super.posX
                     && this.enemyY[super.talkTarget] > super.posY
                  || super.spriteData[4] == -4
                     && this.enemyX[super.talkTarget] > super.posX
                     && this.enemyY[super.talkTarget] < super.posY
            )) {
            // A kind 1 target gets hit points of -1; other kinds only turn to face the player.
            if (this.targetSpec[0] == 1) {
               this.enemyHp[super.talkTarget] = -1;
            } else {
               this.enemyDirections[super.talkTarget] = (byte)(-super.spriteData[4]);
               this.enemyAnimRows[super.talkTarget] = this.enemyDirections[super.talkTarget] != 4 && this.enemyDirections[super.talkTarget] != -3
                  ? (byte)(this.extraSprites[this.spriteIndex[super.talkTarget]].actionPages.length >> 1)
                  : 0;
            }

            // The event is the target's second config byte; targetIndex was set when its room was
            // entered.
            this.activeIndex = this.targetSpec[2 + this.targetIndex * 4 + 1];
            this.eventDone[this.targetIndex] = 1;
         }

         // Moving on from a room into a corridor, or from a corridor into a room.
         if (!this.stagePending && this.activeIndex == -1 && this.exitDirection != 0 && super.spriteData[4] == this.exitDirection) {
            this.resetArrays();
            boolean spawn = true;
            // Maps come in groups of five per zone; offsets 3 and 4 are used for corridors here.
            byte zone = (byte)(this.loadedLevel / 5);
            byte nextMap;
            if (this.corridorDir != 0) {
               // Walking back against the corridor's direction leaves gridRow and gridCol as they
               // are, so the player returns to the room he came from.
               if (this.corridorDir == this.exitDirection) {
                  if (this.corridorDir == 3) {
                     this.gridRow--;
                  } else if (this.corridorDir == 4) {
                     this.gridCol++;
                  } else if (this.corridorDir == -4) {
                     this.gridCol--;
                  } else if (this.corridorDir == -3) {
                     this.gridRow++;
                  }
               }

               this.canMoveUp = this.gridRow > 0 && this.grid[this.gridRow - 1][this.gridCol] != 0;
               this.canMoveLeft = this.gridCol > 0 && this.grid[this.gridRow][this.gridCol - 1] != 0;
               this.canMoveRight = this.gridCol < this.grid[this.gridRow].length - 1 && this.grid[this.gridRow][this.gridCol + 1] != 0;
               this.canMoveDown = this.gridRow < this.grid.length - 1 && this.grid[this.gridRow + 1][this.gridCol] != 0;
               this.corridorDir = 0;
               byte room = (byte)(this.grid[this.gridRow][this.gridCol] - 1);
               nextMap = (byte)(zone * 5 + room);
               switch (this.exitDirection) {
                  case -4:
                     super.posX = (short)(this.doorLayouts[room][8] * this.tileWidth + this.tileWidth);
                     super.posY = (short)(this.doorLayouts[room][9] * this.tileHeight);
                     break;
                  case -3:
                     super.posX = (short)((this.doorLayouts[room][4] + 1) * this.tileWidth);
                     super.posY = (short)((this.doorLayouts[room][5] + 3) * this.tileHeight + (this.tileHeight >> 1));
                     break;
                  case 3:
                     super.posX = (short)(this.doorLayouts[room][10] * this.tileWidth);
                     super.posY = (short)(this.doorLayouts[room][11] * this.tileHeight);
                     break;
                  case 4:
                     super.posX = (short)(this.doorLayouts[room][6] * this.tileWidth);
                     super.posY = (short)((this.doorLayouts[room][7] + 3) * this.tileHeight + (this.tileHeight >> 1));
                     break;
                  default:
                     break;
               }

               // A room holding an unfinished kind 1 target spawns one kind 8 monster instead of a
               // random encounter.
               if (this.targetSpec[0] == 1 && this.floorIndex == this.mobSpawns.length - 1) {
                  for (byte target = 0; target < this.targetSpec[1]; target++) {
                     if (this.gridCol == this.targetSpec[2 + target * 4 + 2]
                        && this.gridRow == this.targetSpec[2 + target * 4 + 3]
                        && this.eventDone[target] == 0) {
                        this.targetIndex = target;
                        this.loadMonsters(new byte[]{8, 1, 1});
                        spawn = false;
                        break;
                     }
                  }
               }
            } else {
               // Corridors run only along their own axis: a vertical corridor has only up and down
               // doors, and a horizontal one only left and right.
               this.corridorDir = this.exitDirection;
               this.canMoveUp = this.exitDirection == 3 || this.exitDirection == -3;
               this.canMoveDown = this.canMoveUp;
               this.canMoveLeft = !this.canMoveUp;
               this.canMoveRight = this.canMoveLeft;
               if (this.corridorDir != 4 && this.corridorDir != -4) {
                  nextMap = (byte)(zone * 5 + 4);
                  // Going up starts at tile (8, 13) and going down at (2, 6.5). For example, with
                  // tileHeight 16, going down gives y = 7 * 16 - 8 = 104.
                  super.posX = (short)(this.tileWidth * (this.corridorDir == 3 ? 8 : 2));
                  super.posY = (short)(this.corridorDir == 3 ? this.tileHeight * 13 : this.tileHeight * 7 - (this.tileHeight >> 1));
               } else {
                  nextMap = (byte)(zone * 5 + 3);
                  super.posX = (short)(this.tileWidth * (this.corridorDir == 4 ? 8 : 2));
                  super.posY = (short)(this.corridorDir == 4 ? this.tileHeight * 7 - (this.tileHeight >> 1) : this.tileHeight * 13);
               }
            }

            // Random encounter: pick the monster kind by a roll against the floor's cumulative chances.
            if (spawn && GameCanvas.randomRange(1, 100) <= this.mobSpawns[this.floorIndex][2]) {
               byte index = 3;
               byte roll = (byte)GameCanvas.randomRange(1, 100);

               while (roll > this.mobSpawns[this.floorIndex][index]) {
                  index += 3;
               }

               byte monsterType = this.mobSpawns[this.floorIndex][index + 1];
               byte monsterLevel = this.mobSpawns[this.floorIndex][index + 2];
               // Group size depends on where the player arrives: room value 1 gives 4 ± 1, value 2
               // gives 8 ± 2, other rooms 10 ± 3, and corridors 3 ± 1.
               if (this.corridorDir == 0) {
                  if (this.grid[this.gridRow][this.gridCol] != 1) {
                     if (this.grid[this.gridRow][this.gridCol] == 2) {
                        this.pendingMonsters = (byte)(8 + GameCanvas.randomRange(-2, 2));
                     } else {
                        this.pendingMonsters = (byte)(10 + GameCanvas.randomRange(-3, 3));
                     }
                  } else {
                     this.pendingMonsters = (byte)(4 + GameCanvas.randomRange(-1, 1));
                  }
               } else {
                  this.pendingMonsters = (byte)(3 + GameCanvas.randomRange(-1, 1));
               }

               // At most five are spawned at once; the rest stay in pendingMonsters.
               if (this.pendingMonsters > 5) {
                  this.loadMonsters(new byte[]{monsterType, monsterLevel, 5});
                  this.pendingMonsters = (byte)(this.pendingMonsters - 5);
               } else {
                  this.loadMonsters(new byte[]{monsterType, monsterLevel, this.pendingMonsters});
                  this.pendingMonsters = 0;
               }
            }

            // The new map is loaded before the placement check so that isWalkable tests the new
            // layout.
            this.setStage(nextMap);
            // Move every enemy that ended up on a blocked spot to a new random one.
            if (this.enemyAnimRows != null) {
               for (byte enemy = 0; enemy < this.enemyAnimRows.length; enemy++) {
                  // Re-rolls the position of each enemy on a blocked spot until it is walkable,
                  // with a random facing. A kind 8 target is always put back at the map centre.
                  while (!this.isWalkable(this.enemyX[enemy], this.enemyY[enemy])) {
                     this.enemyDirections[enemy] = (new byte[]{4, -3, 3, -4})[GameCanvas.randomRange(0, 3)];
                     this.enemyAnimRows[enemy] = this.enemyDirections[enemy] != 4 && this.enemyDirections[enemy] != -3
                        ? (byte)(this.extraSprites[this.spriteIndex[enemy]].actionPages.length >> 1)
                        : 0;
                     this.enemyX[enemy] = (short)(
                        this.enemyTypes[enemy] == 8 ? this.mapWidth >> 1 : GameCanvas.randomRange(0, this.mapWidth)
                     );
                     this.enemyY[enemy] = (short)(
                        this.enemyTypes[enemy] == 8 ? this.mapHeight >> 1 : GameCanvas.randomRange(0, this.mapHeight)
                     );
                  }
               }
            }

            // focusX and focusY take the player's new entry position.
            super.focusX = super.posX;
            super.focusY = super.posY;
         }
      }
   }

/**
 * Runs one frame of the dungeon screen, either as a logic step or as a drawing step depending on
 * whether graphics is set. With no graphics it handles dialogue paging, active events through
 * runScript, or normal movement, actor and trigger updates. With graphics it moves the camera,
 * draws the map, the sprites in depth order, the counters, the panel and the message box. The two
 * passes share the dialogue, event and timer fields, so what the logic pass sets is what the
 * drawing pass shows.
 */
	private final void updateFrame() throws Exception {
		// 按下512或1024键时清空按键状态并设置 playMode
		if (inputTicks > 1000)
			inputTicks = 0;
		// The post-increment runs every frame, but the keys are only tested after six calls since
		// the last reset, because the comparison sees 0 through 5 first.
		if (inputTicks++ > 5 && (hasKey(512, (byte) 1)
				|| hasKey(1024, (byte) 1))) {
			// Records whether key 512 or key 1024 triggered the change; the key state is then
			// wiped so this press is not read again, and any open message box is closed.
			inMenu = hasKey(512, (byte) 1);
			keyState = 0;
			keysPressed = 0;
			keysReleased = 0;
			playMode = 1;
			messageTimer = 0;
			inputTicks = 0;
			return;
		}
		// A null graphics marks a logic-only pass; every path in this branch returns before any
		// drawing.
		if (graphics == null) {
			// 对话模式输入处理
			if (pageIndex != -1) {
				if (hasKey(16, (byte) 1)) {
					// 按键16：推进文字/切换页
					if (shownLength == 12) {
						// 当前页已显示满12字，推进到下一段
						textOffset += shownLength;
						shownLength = 0;
						return;
					}
					// Example with a 30-character sentence: pages show characters 0–12 and then
					// 12–24; the last 6 then grow one per frame until offset 24 plus 6 equals 30,
					// and the next press moves on.
					if (textOffset + shownLength == messages[pageIndex][pageNumber]
							.length()) {
						// 当前句子已完整显示
						if (pageNumber < messages[pageIndex].length - 1) {
							// 还有下一句，重置偏移继续
							pageNumber++;
							textOffset = 0;
							shownLength = 0;
						} else {
							// 全部对话结束，退出
							pageIndex = -1;
							pageNumber = -1;
							needsRedraw = true;
							// Clearing the keys stops the press that closed the dialogue from also
							// reaching movement on the next frame.
							keyState = 0;
							keysPressed = 0;
							keysReleased = 0;
							return;
						}
					} else if (messages[pageIndex][pageNumber].length() - textOffset > 12) {
						shownLength = 12;
					} else {
						shownLength = (short) (messages[pageIndex][pageNumber]
								.length() - textOffset);
					}
					return;
				} else if (shownLength != 12) {
					// Without a key press the page types one character per frame until it is full
					// or the sentence ends.
					if (shownLength != messages[pageIndex][pageNumber].length()
							- textOffset) {
						shownLength++;
						return;
					}
				} else {
					return;
				}
			}
			else if (activeIndex != -1) {
				runScript();
				return;
			} else if (messageTimer != 0) {
				return;
			} else {
				// Normal play order: the player moves first, then the actors, then the triggers
				// are checked.
				updateBattle();
				updateMonsters();
				updateScript();
			}
			return;
		}

        if (activeIndex == -1) {
            // 焦点坐标逐步向 posX/posY 靠拢
            int speed = (super.spriteData[2] != 17) ? 4 : (10 + (super.spriteData[1] << 3));
            if (super.focusX > super.posX) {
                super.focusX = (short) (super.focusX - ((super.focusX - super.posX > speed) ? speed : (super.focusX - super.posX)));
            } else if (super.focusX < super.posX) {
                super.focusX = (short) (super.focusX + ((super.posX - super.focusX > speed) ? speed : (super.posX - super.focusX)));
            }
            if (super.focusY > super.posY) {
                super.focusY = (short) (super.focusY - ((super.focusY - super.posY > (speed >> 1)) ? (speed >> 1) : (super.focusY - super.posY)));
            } else if (super.focusY < super.posY) {
                super.focusY = (short) (super.focusY + ((super.posY - super.focusY > (speed >> 1)) ? (speed >> 1) : (super.posY - super.focusY)));
            }
        }

        // 震屏：随机抖动镜头
        if (shakeFrames > 0) {
            // The counter drops before the offsets are computed, so jitter applies only on frames
            // where the remaining count is even and nonzero, which is every other frame.
            shakeFrames--;
        }
        // Centres the view on the focus point; the vertical centre sits 15 pixels higher.
        super.cameraX = (short) (super.focusX + ((shakeFrames != 0) && (shakeFrames % 2 != 1) ? GameCanvas.randomRange(-shakeSize, shakeSize) : 0) - (super.clipWidth >> 1));
        super.cameraY = (short) ((super.focusY + ((shakeFrames != 0) && (shakeFrames % 2 != 1) ? GameCanvas.randomRange(-shakeSize, shakeSize) : 0)) - 15 - (super.clipHeight >> 1));
        // Clamps the camera to the map; when the map is narrower than the clip, the first test
        // already fixes the camera at 0.
        if (super.cameraX < 0) {
            super.cameraX = 0;
        } else if (super.cameraX > mapWidth - super.clipWidth) {
            super.cameraX = (short) (mapWidth - super.clipWidth);
        }
        if (super.cameraY < 0) {
            super.cameraY = 0;
        } else if (super.cameraY > mapHeight - super.clipHeight) {
            super.cameraY = (short) (mapHeight - super.clipHeight);
        }
        if (((super.animationType == 3 && super.animationFrame == 1)) || (((super.animationType == 2 && super.animationFrame == 2)) || (super.animationType == 3 && super.ready))) {
            super.ready = false;
        }

        // 背景填充（黑色）
        super.graphics.setColor(0);
        super.graphics.setClip(0, 33, 128, 95);
        super.graphics.fillRect(0, 33, 128, 95);

        // The map is skipped for animation types 2 and 3, and for type 1 until its frame reaches
        // 6.
        if (((super.animationType != 1 || super.animationFrame >= 6)) && (super.animationType != 2 && super.animationType != 3)) {
            drawTiles();
        }

        // These animation types are drawn before the sprites, so they appear beneath them.
        if (super.animationType == 1 || super.animationType == 3 || super.animationType == 4) {
            drawAnimation(super.posX, super.posY);
        }

        // 其他精灵与玩家排序后依次绘制
        if (extraSprites != null) {
            // These arrays are created on the first draw and reused each frame; the player always
            // takes the last slot and the last row.
            if (sprites == null) {
                sprites = new SpriteSheet[extraSprites.length + 1];
                drawList = new int[spriteIndex.length + 1][5];
            }
            System.arraycopy(extraSprites, 0, sprites, 0, extraSprites.length);
            sprites[sprites.length - 1] = super.heroSheet;
            for (int i = 0; i < spriteIndex.length; i++) {
                // Each row holds the sprite slot, the frame page, the direction, x and y;
                // sortByDepth reorders the rows and the loop below draws them in that order.
                drawList[i][0] = spriteIndex[i];
                drawList[i][1] = extraSprites[spriteIndex[i]].getActionPage(enemyAnimRows[i], animTick[i]);
                drawList[i][2] = enemyDirections[i];
                drawList[i][3] = enemyX[i];
                drawList[i][4] = enemyY[i];
            }
            drawList[drawList.length - 1][0] = sprites.length - 1;
            drawList[drawList.length - 1][1] = super.heroSheet.getActionPage(super.spriteData[0], super.spriteData[1]);
            drawList[drawList.length - 1][2] = super.spriteData[4];
            drawList[drawList.length - 1][3] = super.posX;
            drawList[drawList.length - 1][4] = super.posY;
            sortByDepth(drawList, 0, drawList.length - 1);
            for (int i = 0; i < drawList.length; i++) {
                // A direction of -4 or -3 draws the frame mirrored.
                sprites[drawList[i][0]].drawFrame(super.graphics, (short) drawList[i][1], (short) (drawList[i][3] - super.cameraX + super.viewX), (short) (drawList[i][4] - super.cameraY + super.viewY), drawList[i][2] == -4 || drawList[i][2] == -3, false);
            }
        } else {
            // 无其他精灵时只绘制玩家
            super.heroSheet.drawFrame(super.graphics, super.heroSheet.getActionPage(super.spriteData[0], super.spriteData[1]), (short) (super.posX - super.cameraX + super.viewX), (short) (super.posY - super.cameraY + super.viewY), super.spriteData[4] == -4 || super.spriteData[4] == -3, false);
        }

        // Types 2 and 5 are drawn after the sprites, so they cover them.
        if (super.animationType == 2 || super.animationType == 5) {
            drawAnimation(super.posX, super.posY);
        }

        // 斩/杀计数
        if (activeIndex == -1) {
            if (super.heroStats[15] > 0) {
                super.graphics.setClip(0, 40, 128, 88);
                // The colour pair depends on yCursor % 3, and the text style changes when that
                // value is 1.
                if (yCursor % 3 != 1) {
                    drawOutlinedText(new StringBuffer().append("").append(super.heroStats[15]).append(" 斩").toString(), 3, 40, super.largeFont, 0, -1048576, 5);
                } else {
                    drawOutlinedText(new StringBuffer().append("").append(super.heroStats[15]).append(" 斩").toString(), 3, 40, super.largeFont, -1, -1, 5);
                }
            }
            if (super.heroStats[16] > 0) {
                super.graphics.setClip(60, 100, 68, 28);
                super.graphics.setFont(super.smallFont);
                super.graphics.setColor(-1048576);
                super.graphics.drawString(new StringBuffer().append("").append(super.heroStats[16]).append(" 杀").toString(), 125, 125, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }

        paintPanel();

        // 文本框（含“升级”时放大显示）
        if (messageTimer > 0) {
            --messageTimer;
            // A message containing 升级 gets a full-screen box instead of the small strip.
            if (currentMessage.indexOf("升级") == -1) {
                drawRoundedBox(0, 64, 128, 22);
                drawWrappedText(currentMessage, 6, 69, 0, 20, super.smallFont, 10066329, 0, 2);
            } else {
                // The skip key only works once fewer than 20 frames remain, so the box is shown
                // for a minimum time.
                if (messageTimer < 20 && hasKey(8388608, (byte) 1)) {
                    messageTimer = 0;
                }
                drawRoundedBox(0, 34, 128, 94);
                drawWrappedText(currentMessage, 6, 39, 2, 20, super.smallFont, 10066329, 0, 2);
            }
      }

      // 恢复裁剪，事件值为 -1/-2/-3 时黑屏
      super.graphics.setClip(0, 0, 128, 128);
      // Event entries -1, -2 and -3 black out the whole screen over everything drawn before.
      if (activeIndex != -1 && (npcDialog[activeIndex][scriptPos] == -1 || npcDialog[activeIndex][scriptPos] == -2 || npcDialog[activeIndex][scriptPos] == -3)) {
          super.graphics.setColor(0);
          super.graphics.fillRect(0, 0, 128, 128);
      }
  }

/*
 * Draws a 128x33 status bar at the top of a game canvas, plus a reusable framed rounded box.
 * paintPanel repaints only when needsRedraw is set, or when pageIndex or spriteData[2] force a
 * repaint. When pageIndex is -1 it shows the level, an experience percentage, two proportional
 * bars and a one-character marker; otherwise it shows up to two lines of the message picked by
 * pageIndex and pageNumber. The figures read heroStats, so heroStats[1] must be at least 1 to index
 * levelStats, and heroStats[3] and heroStats[5] must be nonzero before the bar widths are divided.
 */
	// 绘制顶部状态栏
	private final void paintPanel() throws IOException {
		// 刷新条件：需重绘 或 正在显示消息 或 spriteData[2] 为 16~19
		needsRedraw |= pageIndex != -1 || super.spriteData[2] == 16 || super.spriteData[2] == 17 || super.spriteData[2] == 18 || super.spriteData[2] == 19;

		// 需要刷新才执行绘制
		if (needsRedraw) {
			// 重置刷新标记
			needsRedraw = false;
			// 设置绘制区域：宽度128，高度33
			super.graphics.setClip(0, 0, 128, 33);
			// 设置绘制颜色：黑色
			super.graphics.setColor(0);
			// 填充矩形
			super.graphics.fillRect(0, 0, 128, 33);
			// 设置绘制颜色：浅米色
			super.graphics.setColor(13551525);
			// 填充圆角矩形（圆角半径32）
			super.graphics.fillRoundRect(0, 0, 128, 33, 32, 32);
			// 设置绘制颜色：黑色
			super.graphics.setColor(0);
			// 绘制左边圆
			super.graphics.drawArc(1, 1, 30, 30, 0, 360);
			// 设置区域：中部
			super.graphics.setClip(16, 0, 97, 33);
			// 绘制中间矩形边框
			super.graphics.drawRect(15, 1, 98, 30);
			// 设置区域：宽度16，右部
			super.graphics.setClip(112, 0, 16, 33);
			// 绘制右边圆
			super.graphics.drawArc(96, 1, 30, 30, 0, 360);
			// 无消息时绘制等级与经验
			if (pageIndex == -1) {
				// 绘制“等级”标签
				drawOutlinedText("等级", 32, 2, super.smallFont, 10066329, 0, 3);
				// 绘制“经验”标签
				drawOutlinedText("经验", 70, 2, super.smallFont, 10066329, 0, 3);
				// 绘制等级数字
				drawOutlinedText(new StringBuffer().append("").append(super.heroStats[1]).toString(), 58, 4, super.smallFont, 10066329, 0, 3);
				// 计算经验百分比并绘制
				drawOutlinedText(new StringBuffer().append("").append((super.heroStats[0] * 100) / levelStats[super.heroStats[1] - 1][0]).append("%").toString(), 95, 4, super.smallFont, 10066329, 0, 3);
				// 绘制第一进度条
				if (getStat((byte) 1) > 0) {
					// 设置绘制区域：宽度128，高度34
					super.graphics.setClip(0, 0, 128, 34);
					// 设置画笔颜色：深灰色
					super.graphics.setColor(1118481);
					// 填充背景矩形
					super.graphics.fillRect(34, 17, 84, 7);
					// 设置绘制颜色：蓝色
					super.graphics.setColor(50, 119, 242);
					// 宽度按比例计算，最多82
					if ((super.heroStats[2] * 82) / super.heroStats[3] < 83) {
						// 按比例绘制
						super.graphics.fillRect(35, 18, (super.heroStats[2] * 82) / super.heroStats[3], 5);
					} else {
						// 绘制满条
						super.graphics.fillRect(35, 18, 82, 5);
					}
				}
				// 绘制第二进度条
				if (getStat((byte) 2) > 0) {
					// 设置绘制区域：宽度128，高度34
					super.graphics.setClip(0, 0, 128, 34);
					// 设置画笔颜色：深灰色
					super.graphics.setColor(1118481);
					// 填充背景矩形
					super.graphics.fillRect(34, 25, 84, 4);
					// 设置绘制颜色：橙色
					super.graphics.setColor(255, 102, 15);
					// 宽度按比例计算，最多82
					if ((super.heroStats[4] * 82) / super.heroStats[5] < 83) {
						// 按比例绘制
						super.graphics.fillRect(35, 26, (super.heroStats[4] * 82) / super.heroStats[5], 2);
					} else {
						// 绘制满条
						super.graphics.fillRect(35, 26, 82, 2);
					}
				}
				// 绘制特性
				if (super.spriteData[7] == -27) {
					// At most one marker is drawn, chosen by spriteData[7] from -27 to -30, and it
					// appears only when the matching learntSkills slot equals 1. For example,
					// spriteData[7] of -28 with learntSkills[1] of 1 draws the second character.
					if (super.learntSkills[0] == 1) {
						drawOutlinedText("震", 8, 9, super.largeFont, -1048576, 0, 5);
					}
				} else if (super.spriteData[7] == -28) {
					if (super.learntSkills[1] == 1) {
						drawOutlinedText("绝", 8, 9, super.largeFont, -4096, 0, 5);
					}
				} else if (super.spriteData[7] == -29) {
					if (super.learntSkills[2] == 1) {
						drawOutlinedText("咆", 8, 9, super.largeFont, 1048320, 0, 5);
					}
				} else if (super.spriteData[7] == -30 && super.learntSkills[3] == 1) {
					drawOutlinedText("天", 8, 9, super.largeFont, 4095, 0, 5);
				}

			} else {

				// Widens the clip back to the whole panel, because drawing the frame left it on
				// the right-hand strip only.
				super.graphics.setClip(0, 0, 128, 33);
				// 消息文字最多分两行显示，每行最多6个字符
				short lineIndex = 0;
				// The first line ends at most 6 characters past textOffset. With textOffset 0 and
				// shownLength 10, endPos is 6.
				int endPos = (short) (textOffset + (shownLength > 6 ? 6 : shownLength));
				short startPos = textOffset;
				// Stops after two lines or once the remaining length is used up. With
				// shownLength 0, endPos equals startPos and nothing is drawn.
				while ((endPos = (short) endPos) > startPos && lineIndex < 2) {
					drawOutlinedText(messages[pageIndex][pageNumber].substring(startPos, endPos), 43, 3 + (super.smallFont.getHeight() + 1) * lineIndex, super.smallFont, 10656379, 3420432, 2);
					// Each further line is drawn one font height plus one pixel lower than the
					// previous one.
					++lineIndex;
					startPos = (short) endPos;
					// Adds the lesser of 6 and the characters still left. For shownLength 10 the
					// second line spans 6 to 10. For shownLength 3 the step is -3, so endPos
					// drops below startPos and the loop ends after one line.
					endPos += shownLength - 6 * lineIndex > 6 ? 6 : shownLength - 6 * lineIndex;
				}
			}
		}
	}

	// 绘制带边框的圆角面板
	private final void drawRoundedBox(int x, int y, int w, int h) {
		// 设置绘制区域
		super.graphics.setClip(x, y, w, h);
		// 填充底色
		super.graphics.setColor(13748393);
		// Fills the background, then draws three nested outlines, each inset further with a
		// smaller corner arc, in grey, black and grey to give a bevelled border.
		super.graphics.fillRoundRect(x, y, w, h, 6, 6);
		super.graphics.setColor(8222316);
		super.graphics.drawRoundRect(x + 1, y + 1, w - 2, h - 2, 5, 5);
		super.graphics.setColor(0);
		super.graphics.drawRoundRect(x + 2, y + 2, w - 4, h - 4, 4, 4);
		super.graphics.setColor(8222316);
		super.graphics.drawRoundRect(x + 3, y + 3, w - 6, h - 6, 3, 3);
	}

/*
 * Runs the pause screens on a 128 by 128 area through one method that does two jobs: when the
 * inherited graphics context is set it only paints, and when it is null it only reads keys and
 * changes state. There are two groups of screens. The inMenu list (continue, help, save, return to
 * main menu) runs on cursor, confirmState and helpShown. The other group runs on cursorStep: a top
 * list whose rows open a move page, a selection page, a stats page and a stone-check page. A
 * message set through messageTimer is painted on top for that many paint passes, and leaving a
 * screen clears the inherited key fields and sets playMode to 0.
 */
    /**
     * Draws the menu pages while a graphics context is set; otherwise handles their keys.
     */
    private final void handleKeys() throws IOException {
        // The counter is only compared with 5, so wrapping it here does not change behaviour.
        if (this.inputTicks > 1000) {
            this.inputTicks = 0;
        }

        // A null context marks an input pass; every branch below either returns or leaves state
        // for the next paint pass to show.
        if (super.graphics == null) {
            if (!this.inMenu) {
                // Each case handles at most one key action per call and returns, so the order of
                // the tests sets priority: up, down, the 1024 key, then confirm (512 or 16).
                switch (this.cursorStep) {
                    case 1:
                    case 2:
                    case 3:
                    case 18:
                        if (this.hasKey(1, (byte) 1)) {
                            // Up moves round the cycle 1, 2, 3, 18: from 1 it wraps to 18, from 18
                            // it goes to 3, and otherwise it steps down by one. Example: 2 gives
                            // 1, then 18, then 3.
                            this.cursorStep = this.cursorStep == 18 ? 3
                                    : (this.cursorStep == 1 ? 18 : (byte) (this.cursorStep - 1));
                            return;
                        }

                        if (this.hasKey(2, (byte) 1)) {
                            // Down runs the same cycle the other way, for example 3 gives 18, then
                            // 1.
                            this.cursorStep = this.cursorStep == 18 ? 1
                                    : (this.cursorStep == 3 ? 18 : (byte) (this.cursorStep + 1));
                            return;
                        }

                        if (this.hasKey(1024, (byte) 1)) {
                            // Clearing the three inherited key fields stops the same press from
                            // being read again once the top list closes; cursorStep goes back to 1
                            // so the list reopens on its first row.
                            super.keyState = 0;
                            super.keysPressed = 0;
                            super.keysReleased = 0;
                            this.needsRedraw = true;
                            this.playMode = 0;
                            this.cursorStep = 1;
                            return;
                        }

                        if (!this.hasKey(512, (byte) 1) && !this.hasKey(16, (byte) 1)) {
                            return;
                        }

                        // Confirm opens the page for the row: 1 opens 8 with the first entry
                        // selected, 2 opens 9, 3 opens 10, and 18 opens 19.
                        switch (this.cursorStep) {
                            case 1:
                                this.cursorStep = 8;
                                this.selectedMove = 0;
                                return;
                            case 2:
                                this.cursorStep = 9;
                                return;
                            case 3:
                                this.cursorStep = 10;
                                return;
                            case 18:
                                this.cursorStep = 19;
                                return;
                            default:
                                return;
                        }
                    case 8:
                        // up/down cycle the move in the selected slot, left/right pick the slot
                        if (this.hasKey(1, (byte) 1)) {
                            // Up moves the selected value one step toward -22 in the order -25,
                            // -24, -23, -22 and stops at -22; down does the reverse and stops at
                            // -25. Example: -24 pressed up becomes -23, then -22, and further
                            // presses change nothing.
                            if (super.comboMoves[this.selectedMove] == -23) {
                                super.comboMoves[this.selectedMove] = -22;
                                return;
                            }
                            if (super.comboMoves[this.selectedMove] == -24) {
                                super.comboMoves[this.selectedMove] = -23;
                                return;
                            }
                            if (super.comboMoves[this.selectedMove] == -25) {
                                super.comboMoves[this.selectedMove] = -24;
                                return;
                            }
                            return;
                        }

                        if (this.hasKey(2, (byte) 1)) {
                            if (super.comboMoves[this.selectedMove] == -22) {
                                super.comboMoves[this.selectedMove] = -23;
                                return;
                            }
                            if (super.comboMoves[this.selectedMove] == -23) {
                                super.comboMoves[this.selectedMove] = -24;
                                return;
                            }
                            if (super.comboMoves[this.selectedMove] == -24) {
                                super.comboMoves[this.selectedMove] = -25;
                                return;
                            }
                            return;
                        }

                        if (this.hasKey(4, (byte) 1) && this.selectedMove > 0) {
                            this.selectedMove--;
                            return;
                        }

                        if (this.hasKey(8, (byte) 1) && this.selectedMove < super.comboMoves.length - 1) {
                            this.selectedMove++;
                            return;
                        }

                        // Only a confirm press gets past this test, reaching the break that sends
                        // the screen back to row 1 of the top list.
                        if (!this.hasKey(512, (byte) 1) && !this.hasKey(16, (byte) 1)) {
                            return;
                        }
                        break;
                    case 9:
                        // Each direction picks one of four values for spriteData[7], but only if
                        // the matching learntSkills flag is 1: left -27, right -28, up -29, down
                        // -30. A confirm press breaks out to the top list instead.
                        if (this.hasKey(4, (byte) 1) && super.learntSkills[0] == 1) {
                            super.spriteData[7] = -27;
                        } else if (this.hasKey(8, (byte) 1) && super.learntSkills[1] == 1) {
                            super.spriteData[7] = -28;
                        } else if (this.hasKey(1, (byte) 1) && super.learntSkills[2] == 1) {
                            super.spriteData[7] = -29;
                        } else if (this.hasKey(2, (byte) 1) && super.learntSkills[3] == 1) {
                            super.spriteData[7] = -30;
                        } else if (this.hasKey(512, (byte) 1) || this.hasKey(16, (byte) 1)) {
                            break;
                        }

                        // Reached after a choice or when no key matched; needsRedraw is set to true on
                        // every pass that stays on this page.
                        this.needsRedraw = true;
                        return;
                    case 10:
                    case 11:
                        if (this.hasKey(1, (byte) 1)) {
                            // Up swaps between 10 and 11, and down only moves 10 to 11; both
                            // values paint the same stats page.
                            this.cursorStep = (byte) (this.cursorStep == 10 ? this.cursorStep + 1 : this.cursorStep - 1);
                            return;
                        }

                        if (this.hasKey(2, (byte) 1) && this.cursorStep != 11) {
                            this.cursorStep = (byte) (this.cursorStep == 11 ? this.cursorStep - 1 : this.cursorStep + 1);
                            return;
                        }

                        // Only the 1024 key leaves this page, through the break back to the top
                        // list; other keys are ignored.
                        if (this.hasKey(1024, (byte) 1)) {
                            break;
                        }
                        return;
                    case 19:
                        if (!this.hasKey(512, (byte) 1) && !this.hasKey(16, (byte) 1)) {
                            // The 1024 key clears any pending message and goes back to row 1 of
                            // the top list.
                            if (this.hasKey(1024, (byte) 1)) {
                                this.messageTimer = 0;
                                break;
                            }
                            return;
                        }

                        // If heroStats[13] counts at least one stone, the request is handed to the
                        // midlet and run on a new thread, so it does not run on the caller's
                        // thread; midlet.state, screenState and requestPath are set before the
                        // thread starts, so they are in place when it runs.
                        if (super.heroStats[13] > 0) {
                            super.midlet.state = 0;
                            this.screenState = 6;
                            super.midlet.requestPath = "/legendlite1/GetAreaList.asp";
                            this.needsRedraw = true;
                            new Thread(super.midlet).start();
                            return;
                        }

                        // With no stone, a message is shown for 20 paint passes and the screen
                        // stays on this page.
                        this.currentMessage = " 没有传奇之石！";
                        this.messageTimer = 20;
                        return;
                    default:
                        return;
                }

                // Reached by break from pages 8, 9, 10/11 and 19: the screen returns to the first
                // row of the top list.
                this.cursorStep = 1;
                return;
            }

            // In the inMenu list, input waits until any message has finished showing.
            if (this.messageTimer > 0) {
                return;
            }

            // With help open, up and down pick page 1 or 2 but do not return, so the chain below
            // still runs; its first two tests then fail because helpShown is set.
            if (this.hasKey(1, (byte) 1) && this.helpShown) {
                this.helpTextPage = 1;
            } else if (this.hasKey(2, (byte) 1) && this.helpShown) {
                this.helpTextPage = 2;
            }

            // Up and down move the cursor only while no prompt is open, and they wrap: up from 2
            // gives 5, down from 5 gives 2.
            if (this.hasKey(1, (byte) 1) && !this.helpShown) {
                if (this.confirmState == 0) {
                    this.cursor = (byte) (this.cursor > 2 ? this.cursor - 1 : 5);
                    return;
                }
            } else if (this.hasKey(2, (byte) 1) && !this.helpShown) {
                if (this.confirmState == 0) {
                    this.cursor = (byte) (this.cursor < 5 ? this.cursor + 1 : 2);
                    return;
                }
            } else if (this.hasKey(4, (byte) 1)) {
                if (this.cursor == 4 && this.confirmState == 1) {
                    this.saveAnswer = true;
                    return;
                }
                if (this.cursor == 5 && this.confirmState == 2) {
                    this.returnAnswer = true;
                    return;
                }
            } else if (this.hasKey(8, (byte) 1)) {
                if (this.cursor == 4 && this.confirmState == 1) {
                    this.saveAnswer = false;
                    return;
                }
                if (this.cursor == 5 && this.confirmState == 2) {
                    this.returnAnswer = false;
                    return;
                }
            } else if (this.inputTicks++ > 5 && (this.hasKey(512, (byte) 1) || this.hasKey(16, (byte) 1))) {
                // Continue clears the keys, both prompt answers, the cursor and the counter, and
                // sets playMode to 0.
                if (this.cursor == 2) {
                    super.keyState = 0;
                    super.keysPressed = 0;
                    super.keysReleased = 0;
                    this.returnAnswer = false;
                    this.saveAnswer = false;
                    this.confirmState = 0;
                    this.cursor = 2;
                    this.needsRedraw = true;
                    this.playMode = 0;
                    this.inputTicks = 0;
                    return;
                }

                if (this.cursor == 3) {
                    this.helpTextStart = 39;
                    this.helpShown = true;
                    return;
                }

                // A confirm while a prompt is open always closes it; the action runs only if yes
                // is selected, and otherwise the list simply returns to normal.
                if (this.confirmState != 0) {
                    this.confirmState = 0;

                    if (this.cursor == 4) {
                        if (this.saveAnswer) {
                            this.saveAnswer = false;
                            this.messageTimer = 20;
                            // The result of syncRecordStore picks the success or the failure message,
                            // which is shown for 20 paint passes.
                            this.currentMessage = this.syncRecordStore(this.stageIndex) ? "   进度保存完毕!" : "   进度保存失败!";
                            return;
                        }
                    } else if (this.cursor == 5 && this.returnAnswer) {
                        // Returning to the main menu drops every loaded level, sprite, stage and
                        // image array and both local buffers, and resets the selection state so
                        // the screens reopen on their first rows. It sets screenState to 2 and then
                        // asks System.gc to reclaim memory.
                        this.returnAnswer = false;
                        super.keyState = 0;
                        super.keysPressed = 0;
                        super.keysReleased = 0;
                        this.loadedLevel = -1;
                        this.frames = null;
                        this.mapData = null;
                        this.resetArrays();
                        this.hitWindow = 0;
                        super.ready = false;
                        super.deathSheetLoaded = false;
                        super.heroSheet = null;
                        super.spriteData = null;
                        super.heroConditions = null;
                        super.comboMoves = null;
                        super.learntSkills = null;
                        super.heroStats = null;
                        this.pageIndex = -1;
                        this.pendingStage = null;
                        this.eventDone = null;
                        this.stagePending = false;
                        this.cursorStep = 1;
                        this.cursor = 2;
                        this.playMode = 0;
                        this.screenState = 2;
                        this.inputTicks = 0;
                        System.gc();
                        return;
                    }
                } else {
                    // The first confirm on save or on return opens that row's prompt instead of
                    // acting.
                    if (this.cursor == 4) {
                        this.confirmState = 1;
                        return;
                    }
                    if (this.cursor == 5) {
                        this.confirmState = 2;
                        return;
                    }
                }
            } else if (this.hasKey(1024, (byte) 1)) {
                // The 1024 key closes help first; a second press leaves the list the same way
                // Continue does, but leaves inputTicks unchanged.
                if (this.helpShown) {
                    this.helpShown = false;
                    return;
                }

                this.needsRedraw = true;
                super.keyState = 0;
                super.keysPressed = 0;
                super.keysReleased = 0;
                this.returnAnswer = false;
                this.saveAnswer = false;
                this.confirmState = 0;
                this.cursor = 2;
                this.playMode = 0;
                return;
            }
        } else {
            // Paint pass: the background and border cover the 128 by 128 area, and the two
            // soft-key labels sit in the bottom corners, anchored BOTTOM|LEFT and
            // BOTTOM|RIGHT.
            super.graphics.setColor(13748393);
            super.graphics.setClip(0, 0, 128, 128);
            super.graphics.fillRect(0, 0, 128, 128);
            super.graphics.setColor(8673610);
            super.graphics.drawRect(0, 0, 127, 127);

            super.graphics.setColor(8673610);
            super.graphics.drawString("确定", 3, 125, Graphics.BOTTOM | Graphics.LEFT);
            super.graphics.drawString("返回", 125, 125, Graphics.BOTTOM | Graphics.RIGHT);

            if (this.inMenu) {
                if (this.helpShown) {
                    super.graphics.setColor(13748393);
                    // Covers the left soft-key label, because help has no confirm action.
                    super.graphics.fillRect(1, 111, 34, 16);
                    this.drawArrow(121, 10, 2, true);
                    this.drawArrow(115, 89, 3, true);
                    super.graphics.setColor(189, 172, 149);
                    super.graphics.fillRect(117, 19, 8, 68);
                    super.graphics.setColor(249, 240, 209);
                    // The scroll thumb is half of the 68-pixel track: y 19 for page 1 and y 53 for
                    // page 2.
                    super.graphics.fillRect(118, (this.helpTextPage - 1) * 68 / 2 + 18 + 1, 6, 34);
                    super.graphics.setFont(super.smallFont);
                    for (int i = 0; i < 5; i++) {
                        super.graphics.setColor(10656379);
                        // Five lines per page, starting at helpTextStart + (helpTextPage - 1) * 5, centred
                        // at x 60 with anchor TOP|HCENTER and spaced 18 pixels apart.
                        super.graphics.drawString(this.menuLabels[this.helpTextStart + i + (this.helpTextPage - 1) * 5], 60, 13 + i * 18, Graphics.TOP | Graphics.HCENTER);
                        super.graphics.setColor(3420432);
                        super.graphics.drawString(this.menuLabels[this.helpTextStart + i + (this.helpTextPage - 1) * 5], 60, 13 + i * 18, Graphics.TOP | Graphics.HCENTER);
                    }
                    return;
                }

                if (this.confirmState == 1) {
                    // Highlight behind the chosen answer: yes at x 65 and no at x 90 on the save
                    // row, and 76 and 101 on the return row.
                    super.graphics.fillRoundRect(this.saveAnswer ? 65 : 90, 62, 21, 16, 8, 8);
                }
                if (this.confirmState == 2) {
                    super.graphics.fillRoundRect(this.returnAnswer ? 76 : 101, 80, 21, 16, 8, 8);
                }

                // The highlighted row gets the first colour pair and the other rows get the
                // second.
                this.drawOutlinedText("继续游戏", 16, 28, super.smallFont, this.cursor == 2 ? 8287849 : 10787193,
                        this.cursor == 2 ? 0 : 8091753, 2);
                this.drawOutlinedText("帮助", 16, 46, super.smallFont, this.cursor == 3 ? 8287849 : 10787193,
                        this.cursor == 3 ? 0 : 8091753, 2);
                this.drawOutlinedText("保存" + (this.confirmState == 1 ? "         是     否" : ""), 16, 64, super.smallFont,
                        this.cursor == 4 ? 8287849 : 10787193, this.cursor == 4 ? 0 : 8091753, 2);
                this.drawOutlinedText("回主菜单" + (this.confirmState == 2 ? "      是     否" : ""), 16, 82, super.smallFont,
                        this.cursor == 5 ? 8287849 : 10787193, this.cursor == 5 ? 0 : 8091753, 2);
                // With no message pending, painting stops here; otherwise it falls through to the
                // shared message drawing at the end.
                if (this.messageTimer <= 0) {
                    return;
                }
            } else {
                switch (this.cursorStep) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    case 18:
                        super.graphics.setColor(0);
                        // Row 18 is drawn in position 4, and the frame's y is 8 + 20 times the
                        // position, so row 2 is at y 48; labels start at y 30, so row 1's frame at
                        // y 28 surrounds the first label.
                        super.graphics.drawRect(39, 8 + 20 * (this.cursorStep == 18 ? 4 : this.cursorStep), 51, 17);
                        for (byte i = 0; i < 4; i++) {
                            this.drawOutlinedText((new String[]{"招式", "净天", "状态", "验证"})[i],
                                    50, 30 + i * 20, super.smallFont, 16777215, 0, 3);
                        }
                        break;
                    case 8: {
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawOutlinedText("招式", 15, 8, super.smallFont, 0, 16777215, 3);
                        super.graphics.setColor(13748393);
                        // Covers the right soft-key label on this page.
                        super.graphics.fillRect(94, 111, 34, 16);
                        // x/y pairs of the ten move slots
                        short[] slots = {10, 56, 38, 56, 66, 56, 24, 79, 52, 79, 80, 79, 10, 102, 38, 102, 66, 102, 94,
                                102};
                        super.graphics.setColor(0);
                        for (int i = 0; i < 10; i++) {
                            // Each slot is a 26-pixel disc drawn 21 pixels above its stored y,
                            // with an 8-pixel link square to its right on every slot but the
                            // tenth.
                            super.graphics.fillArc(slots[i * 2], slots[i * 2 + 1] + 3 - 24, 26, 26, 0, 360);
                            if (i != 9) {
                                super.graphics.fillRect(slots[i * 2] + 23, slots[i * 2 + 1] + 3 + 9 - 24, 8, 8);
                            }
                        }
                        // Only the values -22 to -25 get a label in their own colour; any other
                        // value leaves the slot blank.
                        for (int i = 0; i < super.comboMoves.length; i++) {
                            String label;
                            int color;
                            if (super.comboMoves[i] == -22) {
                                label = "纵";
                                color = -65536;
                            } else if (super.comboMoves[i] == -23) {
                                label = "横";
                                color = 4095;
                            } else if (super.comboMoves[i] == -24) {
                                label = "刺";
                                color = 16773120;
                            } else {
                                if (super.comboMoves[i] != -25) {
                                    continue;
                                }
                                label = "连";
                                color = 1048320;
                            }
                            this.drawOutlinedText(label, slots[i * 2] + 7, slots[i * 2 + 1] + 8 - 22, super.smallFont, color, -1, 3);
                        }
                        // The up arrow is hidden at -22 and the down arrow at -25, which are the
                        // points where input stops.
                        if (super.comboMoves[this.selectedMove] != -22) {
                            this.drawArrow(slots[this.selectedMove * 2] + 13, slots[this.selectedMove * 2 + 1] + 1 - 24, 2, true);
                        }
                        if (super.comboMoves[this.selectedMove] != -25) {
                            this.drawArrow(slots[this.selectedMove * 2] + 7, slots[this.selectedMove * 2 + 1] + 24 - 24, 3, true);
                        }
                        break;
                    }
                    case 9:
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawOutlinedText("净天", 15, 8, super.smallFont, 0, 16777215, 3);
                        super.graphics.setColor(13748393);
                        super.graphics.fillRect(94, 111, 34, 16);
                        super.graphics.setColor(249, 240, 209);
                        // The chosen option is marked by a 34-pixel disc drawn 4 pixels out around
                        // its 26-pixel disc, which leaves a ring showing.
                        if (super.spriteData[7] == -27) {
                            super.graphics.fillArc(17, 58, 34, 34, 0, 360);
                        }
                        if (super.spriteData[7] == -28) {
                            super.graphics.fillArc(77, 57, 34, 34, 0, 360);
                        }
                        if (super.spriteData[7] == -29) {
                            super.graphics.fillArc(46, 34, 34, 34, 0, 360);
                        }
                        if (super.spriteData[7] == -30) {
                            super.graphics.fillArc(48, 82, 34, 34, 0, 360);
                        }
                        super.graphics.setColor(0);
                        super.graphics.fillArc(21, 62, 26, 26, 0, 360);
                        super.graphics.fillArc(81, 61, 26, 26, 0, 360);
                        super.graphics.fillArc(50, 38, 26, 26, 0, 360);
                        super.graphics.fillArc(52, 86, 26, 26, 0, 360);
                        if (super.learntSkills[0] == 1) {
                            this.drawOutlinedText("震", 29, 67, super.smallFont, -1048576, -1, 3);
                        }
                        if (super.learntSkills[1] == 1) {
                            this.drawOutlinedText("绝", 89, 66, super.smallFont, -4096, -1, 3);
                        }
                        if (super.learntSkills[2] == 1) {
                            this.drawOutlinedText("咆", 58, 43, super.smallFont, 1048320, -1, 3);
                        }
                        if (super.learntSkills[3] == 1) {
                            this.drawOutlinedText("天", 60, 91, super.smallFont, 4095, -1, 3);
                        }
                        break;
                    case 10:
                    case 11:
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawOutlinedText("状态", 15, 8, super.smallFont, 0, 16777215, 3);
                        this.drawOutlinedText("攻击              防御", 6, 40, super.smallFont, 10066329, 0, 2);
                        this.drawOutlinedText("生命              灵气", 6, 60, super.smallFont, 10066329, 0, 2);
                        super.graphics.setColor(13748393);
                        super.graphics.fillRect(1, 111, 34, 16);
                        super.graphics.setColor(16777215);
                        // getStat is called with 3, 4, 1 and 2, filling the four places in the
                        // same order as the labels on the two rows.
                        super.graphics.drawString("" + this.getStat((byte) 3), 31, 40, Graphics.TOP | Graphics.LEFT);
                        super.graphics.drawString("" + this.getStat((byte) 4), 98, 40, Graphics.TOP | Graphics.LEFT);
                        super.graphics.drawString("" + this.getStat((byte) 1), 31, 60, Graphics.TOP | Graphics.LEFT);
                        super.graphics.drawString("" + this.getStat((byte) 2), 98, 60, Graphics.TOP | Graphics.LEFT);
                        break;
                    case 19:
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawOutlinedText("验证", 15, 8, super.smallFont, 0, 16777215, 3);
                        // Shows the same heroStats[13] count that the confirm test checks before
                        // sending the request.
                        this.drawOutlinedText("传奇之石 " + super.heroStats[13], 36, 28, super.smallFont, 0, 16777215, 3);
                        this.drawWrappedText("联网验证传奇之石就有机会获得蓝海网游《传奇世界》的神秘道具。",
                                4, 44, 2, 9, super.smallFont, 10066329, 0, 2);
                        this.drawWrappedText("是否验证传奇之石？", 10, 101, 2, 9, super.smallFont,
                                10066329, 0, 2);
                        break;
                    default:
                        break;
                }
                if (this.messageTimer <= 0) {
                    return;
                }
            }

            // Each paint pass uses up one tick of messageTimer, so a value of 20 shows the panel
            // for 20 passes.
            this.messageTimer--;
            this.drawRoundedBox(0, 64, 128, 22);
            this.drawWrappedText(this.currentMessage, 6, 69, 0, 20, super.smallFont, 10066329, 0, 2);
        }
    }
}
