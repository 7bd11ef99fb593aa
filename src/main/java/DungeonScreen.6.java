/*
 * Draws framed panels and shaded pulsing arrows, builds a random grid with a walkable path, and
 * interprets byte-coded scripts from npcDialog. The scripts move the hero and enemies, spawn
 * monsters, swap the hero's sprite sheet, open dialogue pages and record progress. The screen
 * shares the inherited graphics, engine, pixel, pointer, spriteData and imageData state with
 * GameCanvas. cursorCol and attackPower serve as the walk cursor while generateGrid runs, and as
 * the current cell afterwards. The openUp, openLeft, moving and openDown neighbour flags are
 * written both by generateGrid and by script opcode -1. runScript needs activeIndex to name a
 * script; each call resumes at activeSlot and pauses after opcode -6, so the next call carries on
 * past the page.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

public final class DungeonScreen extends GameCanvas {

    private byte mode;

    private String[] IMAGES_COUNT = { "", "f2.png" };

    /** Whether the current grid cell has an open neighbour above. */
    private boolean openUp;
    /** Whether the current grid cell has an open neighbour to the left. */
    private boolean openLeft;
    /** Whether the current grid cell has an open neighbour to the right. */
    private boolean moving;
    /** Whether the current grid cell has an open neighbour below. */
    private boolean openDown;
    /**
     * Pixel size of one tile; script opcodes place sprites at tile * tileWidth (or tileHeight)
     * plus a signed pixel offset.
     */
    private short tileWidth;
    private short tileHeight;
    private int counter = 0;

    /**
     * While true, opcode -9 still advances but skips saving and the message; runScript sets it
     * back to false when a script ends.
     */
    private boolean loaded;
    private final byte[][] sequenceTable = { { 0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4 }, { 1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4 }, { 2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4 }, { 5, 3 } };
    private SpriteSheet[] animations;
    /**
     * Per enemy, the index into animations of that enemy's sprite sheet, read when a spawn opcode
     * picks its starting row.
     */
    private byte[] spriteIndex;
    /**
     * Per enemy animation row; spawning sets it to half the sheet's action page count, or 0 when
     * the direction byte is 4 or -3.
     */
    private byte[] enemyAnimRows;
    private byte[] animTick;
    private byte[] enemyDirections;
    /** Enemy screen X position. */
    private short[] enemyX;
    /** Enemy screen Y position. */
    private short[] enemyY;
    private short damageCounter;
    /** Phase of the pulsing arrow, 0 to 3. */
    private short lifeMax = 2;
    /**
     * drawPanel draws the banner once, when panelTicks exceeds 4; after that bannerShown blocks
     * it, and the shown code only ever sets the flag to true.
     */
    private short panelTicks;
    private short panelRow;
    private boolean bannerShown;
    /** Grid. */
    private byte[][] grid;
    /** Column of the start cell. */
    private byte exitCol;
    /** Row of the start cell. */
    private byte exitRow;
    /** Column of the end cell. */
    private byte endX;
    /** Row of the end cell. */
    private byte endY;
    /**
     * Dialogue page opened by opcode -6, read as unsigned so 0 to 255; -1 means no page.
     */
    private short pageIndex = -1;
    private short elapsed = -1;
    /** Index of the running script, -1 for none. */
    private byte activeIndex = -1;
    /**
     * Pointer target after each runScript call: -1 follows the hero, 0 or more follows that enemy,
     * and -2 or less leaves the pointer alone.
     */
    private byte lastTouch = -1;
    /** Instruction pointer into the running script. */
    private short activeSlot;
    /** NPC dialogue/script opcodes. */
    private byte[][] npcDialog;
    /**
     * Campaign index recorded by opcode -9 and used to index campaignNames; -1 after the finishing
     * form of that opcode.
     */
    private byte savedStage = -1;
    private byte saveSlot = -1;

    /** Column of the current grid cell. */
    private byte cursorCol;
    /** Row of the current grid cell. */
    private byte attackPower;
    private byte defense;
    private String currentMessage;
    /**
     * Opcode -9 sets this to 20 together with currentMessage.
     */
    private byte messageTimer;
    private short textOffset;
    private short scrollOffsetX;

    public boolean needsRedraw = true;

    /**
     * Draws a framed panel across the screen.
     */
    private void drawPanel(int top, int height, int base) {
        super.graphics.setColor(229, 220, 189);
        super.graphics.fillRect(0, top, 128, height);
        if (panelTicks > 4 && !bannerShown) {
            drawBanner(base + panelRow * height - 1 + 15);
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
    private final void drawPulse(int x, int y, int direction, boolean animate) {
        // Each animated call advances the phase, and the phase wraps from 4 back to 0, so it
        // cycles 0 to 3.
        if (animate) {
            lifeMax++;
        }
        if (lifeMax > 3) {
            lifeMax = 0;
        }
        for (byte ring = 0; ring < 4; ring++) {
            if (animate) {
                // Each channel is its base plus 20 * ring minus 60 minus 20 * phase. Ring 3 at
                // phase 0 gives (255, 201, 126), and ring 0 at phase 3 gives (135, 81, 6).
                super.graphics.setColor(255 + 20 * ring - 60 - lifeMax * 20, 201 + 20 * ring - 60 - lifeMax * 20, 126 + 20 * ring - 60 - lifeMax * 20);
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

            exitCol = (byte) (cols - 1);
            exitRow = 0;
            endX = 0;
            endY = (byte) (rows - 1);
            cursorCol = exitCol;
            attackPower = exitRow;
            defense = 0;
            return;
        }
        // 0: square grid, 1: taller than wide, 2: wider than tall
        byte shape = 0;
        // Square grids start at (col 0, row 1) or (col 1, row 0). Taller grids start at a random
        // column of the top row, and wider grids at a random row of the left column.
        if (cols == rows) {
            cursorCol = (byte) GameCanvas.randomRange(0, 1);
            attackPower = cursorCol != 0 ? (byte) 0 : 1;
        } else if (cols < rows) {
            shape = 1;
            cursorCol = (byte) GameCanvas.randomRange(0, cols - 1);
            attackPower = 0;
        } else if (cols > rows) {
            shape = 2;
            cursorCol = 0;
            attackPower = (byte) GameCanvas.randomRange(0, rows - 1);
        }
        exitCol = cursorCol;
        exitRow = attackPower;
        grid[attackPower][cursorCol] = (byte) GameCanvas.randomRange(1, 3);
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
                    if (cursorCol == 0) {
                        cursorCol += grid[attackPower][1] != 0 ? 2 : 1;
                    } else if (cursorCol == cols - 1) {
                        cursorCol -= grid[attackPower][cols - 2] != 0 ? 2 : 1;
                    } else {
                        cursorCol += step <= 0 ? -1 : 1;
                    }
                } else if (attackPower == 0) {
                    attackPower += grid[1][cursorCol] != 0 ? 2 : 1;
                } else if (attackPower == rows - 1) {
                    attackPower -= grid[rows - 2][cursorCol] != 0 ? 2 : 1;
                } else {
                    attackPower += step <= 0 ? -1 : 1;
                }
                // Both halves reduce to the bottom-right corner, which is the only finishing cell
                // for square grids.
                if (attackPower == rows - 1 && cursorCol > cols - 2 || cursorCol == cols - 1 && attackPower > rows - 2) {
                    searching = false;
                }
            } else if (shape == 1) {
                if (pick == 0) {
                    if (cursorCol == 0) {
                        cursorCol += grid[attackPower][1] != 0 ? 2 : 1;
                    } else if (cursorCol == cols - 1) {
                        cursorCol -= grid[attackPower][cols - 2] != 0 ? 2 : 1;
                    } else {
                        cursorCol += step <= 0 ? -1 : 1;
                    }
                } else if (attackPower == 0) {
                    attackPower += grid[1][cursorCol] != 0 ? 2 : 1;
                } else if (attackPower == rows - 1) {
                    attackPower -= grid[rows - 2][cursorCol] != 0 ? 2 : 1;
                } else {
                    attackPower += step <= 0 ? -1 : 1;
                }
                // Tall grids finish on any cell of the bottom row, and wide grids (below) on any
                // cell of the right column.
                if (attackPower == rows - 1) {
                    searching = false;
                }
            } else if (shape == 2) {
                if (pick == 0) {
                    if (attackPower == 0) {
                        attackPower += grid[1][cursorCol] != 0 ? 2 : 1;
                    } else if (attackPower == rows - 1) {
                        attackPower -= grid[rows - 2][cursorCol] != 0 ? 2 : 1;
                    } else {
                        attackPower += step <= 0 ? -1 : 1;
                    }
                } else if (cursorCol == 0) {
                    cursorCol += grid[attackPower][1] != 0 ? 2 : 1;
                } else if (cursorCol == cols - 1) {
                    cursorCol -= grid[attackPower][cols - 2] != 0 ? 2 : 1;
                } else {
                    cursorCol += step <= 0 ? -1 : 1;
                }
                if (cursorCol == cols - 1) {
                    searching = false;
                }
            }
            // Each visited cell becomes 1 for rolls 1 to 60, 2 for 61 to 85, and 3 for 86 to 100,
            // giving 60%, 25% and 15%.
            if ((pick = (byte) GameCanvas.randomRange(1, 100)) <= 60) {
                grid[attackPower][cursorCol] = 1;
            } else if (pick <= 85) {
                grid[attackPower][cursorCol] = 2;
            } else {
                grid[attackPower][cursorCol] = 3;
            }
        }

        endX = cursorCol;
        endY = attackPower;
        // Half the time start and end swap, so the walk's far end can become the start.
        if (GameCanvas.randomRange(0, 1) == 0) {
            byte swap = endX;
            endX = exitCol;
            exitCol = swap;
            swap = endY;
            endY = exitRow;
            exitRow = swap;
        }
        cursorCol = exitCol;
        attackPower = exitRow;
        // Bounds checks come first, so cells on the outer edge report closed on that side; moving
        // holds the right-hand neighbour.
        openUp = attackPower != 0 && grid[attackPower - 1][cursorCol] != 0;
        openLeft = cursorCol != 0 && grid[attackPower][cursorCol - 1] != 0;
        moving = cursorCol != grid[attackPower].length - 1 && grid[attackPower][cursorCol + 1] != 0;
        openDown = attackPower != grid.length - 1 && grid[attackPower + 1][cursorCol] != 0;
        defense = 0;
    }

    /** Runs the active script until it waits on a dialogue page or ends. */
    private final void runScript() throws Exception {
        boolean running = true;
        while (running && activeSlot < npcDialog[activeIndex].length) {
            switch (npcDialog[activeIndex][activeSlot]) {
                case -1:
                    // Bytes 3 to 6 set the right, up, down and left flags, and byte 2 is the stage
                    // passed to setStage; byte 1 is skipped.
                    moving = npcDialog[activeIndex][activeSlot + 3] == 1;
                    openUp = npcDialog[activeIndex][activeSlot + 4] == 1;
                    openDown = npcDialog[activeIndex][activeSlot + 5] == 1;
                    openLeft = npcDialog[activeIndex][activeSlot + 6] == 1;
                    setStage(npcDialog[activeIndex][activeSlot + 2]);
                    activeSlot += 7;
                    break;

                case -2:
                    // Byte 1 is n, followed by n (kind, count) pairs and then 5 bytes per spawned
                    // enemy. Each kind becomes a (kind, 1, count) triple for loadMonsters.
                    byte[] spawnData = new byte[npcDialog[activeIndex][activeSlot + 1] * 3];
                    byte total = 0;
                    for (byte kind = 0; kind < npcDialog[activeIndex][activeSlot + 1]; kind++) {
                        spawnData[kind * 3] = npcDialog[activeIndex][activeSlot + 1 + kind * 2 + 1];
                        spawnData[kind * 3 + 1] = 1;
                        spawnData[kind * 3 + 2] = npcDialog[activeIndex][activeSlot + 1 + kind * 2 + 2];
                        total += spawnData[kind * 3 + 2];
                    }

                    loadMonsters(spawnData);
                    // Relies on loadMonsters leaving the enemy arrays with at least total entries.
                    // For n = 1 and pair (7, 2), enemy 0 reads direction, tile X, tile Y, X offset
                    // and Y offset from slot + 4 to slot + 8, and the record advances by 14.
                    for (byte enemy = 0; enemy < total; enemy++) {
                        enemyDirections[enemy] = npcDialog[activeIndex][activeSlot + 1 + npcDialog[activeIndex][activeSlot + 1] * 2 + enemy * 5 + 1];
                        enemyAnimRows[enemy] = enemyDirections[enemy] != 4 && enemyDirections[enemy] != -3 ? (byte) (animations[spriteIndex[enemy]].actionPages.length >> 1) : 0;
                        enemyX[enemy] = (short) (npcDialog[activeIndex][activeSlot + 1 + npcDialog[activeIndex][activeSlot + 1] * 2 + enemy * 5 + 2] * tileWidth + npcDialog[activeIndex][activeSlot + 1 + npcDialog[activeIndex][activeSlot + 1] * 2 + enemy * 5 + 4]);
                        enemyY[enemy] = (short) (npcDialog[activeIndex][activeSlot + 1 + npcDialog[activeIndex][activeSlot + 1] * 2 + enemy * 5 + 3] * tileHeight + npcDialog[activeIndex][activeSlot + 1 + npcDialog[activeIndex][activeSlot + 1] * 2 + enemy * 5 + 5]);
                    }

                    activeSlot += 2 + npcDialog[activeIndex][activeSlot + 1] * 2 + total * 5;
                    break;

                case -3:
                    resetArrays();
                    activeSlot += 1;
                    break;

                case -4:
                    // Byte 1 chooses the sheet: -112 loads the hd files and any other value loads
                    // h. The clip keeps drawing inside the view below viewY.
                    if (npcDialog[activeIndex][activeSlot + 1] == -112) {
                        super.engine = new SpriteSheet(GameCanvas.loadImage("hd.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("hd.ani"))));
                    } else {
                        super.engine = new SpriteSheet(GameCanvas.loadImage("h.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("h.ani"))));
                    }
                    super.engine.setClip(super.viewX, super.viewY, 128, 128 - super.viewY);
                    activeSlot += 2;
                    break;

                case -5:
                    // Target -1 moves the hero, and any other value is an enemy index. For
                    // example, tile X 3 with tileWidth 16 and offset 4 gives x 52.
                    if (npcDialog[activeIndex][activeSlot + 1] == -1) {
                        super.pixelX = (short) (npcDialog[activeIndex][activeSlot + 2] * tileWidth + npcDialog[activeIndex][activeSlot + 4]);
                        super.pixelY = (short) (npcDialog[activeIndex][activeSlot + 3] * tileHeight + npcDialog[activeIndex][activeSlot + 5]);
                    } else {
                        enemyX[npcDialog[activeIndex][activeSlot + 1]] = (short) (npcDialog[activeIndex][activeSlot + 2] * tileWidth + npcDialog[activeIndex][activeSlot + 4]);
                        enemyY[npcDialog[activeIndex][activeSlot + 1]] = (short) (npcDialog[activeIndex][activeSlot + 3] * tileHeight + npcDialog[activeIndex][activeSlot + 5]);
                    }
                    activeSlot += 6;
                    break;

                case -6:
                    // Masking makes byte -1 page 255. Clearing running stops the loop here so the
                    // page can show.
                    pageIndex = (short) (npcDialog[activeIndex][activeSlot + 1] & 255);
                    elapsed = 0;
                    textOffset = 0;
                    scrollOffsetX = 0;
                    activeSlot += 2;
                    running = false;
                    break;

                case -9:
                    if (!loaded) {
                        // Byte 1 of -1 clears the stage and zeroes imageData[15] and [16];
                        // otherwise byte 1 is the stage whose name goes into the message. Both
                        // forms save through saveSlot.
                        if (npcDialog[activeIndex][activeSlot + 1] == -1) {
                            savedStage = -1;
                            currentMessage = "　　任务完成！";
                            super.imageData[16] = 0;
                            super.imageData[15] = 0;
                        } else {
                            savedStage = npcDialog[activeIndex][activeSlot + 1];
                            currentMessage = (new StringBuffer()).append(" 任务：").append(campaignNames[savedStage]).toString();
                        }
                        syncRecordStore(saveSlot);
                        messageTimer = 20;
                    }
                    activeSlot += 2;
                    break;

                case -11:
                    // Target -1 writes the hero's spriteData[0], [1] and [4]; otherwise the bytes
                    // set that enemy's row, tick and direction.
                    if (npcDialog[activeIndex][activeSlot + 1] == -1) {
                        super.spriteData[0] = npcDialog[activeIndex][activeSlot + 2];
                        super.spriteData[1] = npcDialog[activeIndex][activeSlot + 3];
                        super.spriteData[4] = npcDialog[activeIndex][activeSlot + 4];
                    } else {
                        enemyAnimRows[npcDialog[activeIndex][activeSlot + 1]] = npcDialog[activeIndex][activeSlot + 2];
                        animTick[npcDialog[activeIndex][activeSlot + 1]] = npcDialog[activeIndex][activeSlot + 3];
                        enemyDirections[npcDialog[activeIndex][activeSlot + 1]] = npcDialog[activeIndex][activeSlot + 4];
                    }
                    activeSlot += 5;
                    break;
            }
        }
        // Runs after every call, including a pause on a page, so the pointer tracks its target
        // after each scripted move.
        if (lastTouch > -2) {
            if (lastTouch == -1) {
                super.pointerX = super.pixelX;
                super.pointerY = super.pixelY;
            } else {
                super.pointerX = enemyX[lastTouch];
                super.pointerY = enemyY[lastTouch];
            }
        }
        // When the script is finished, it is cleared and the hero is restored. The h sheet is
        // reloaded when the current sheet has fewer than 3 action pages, and spriteData[0] is
        // chosen by whether spriteData[4] is 4 or -3.
        if (activeSlot >= npcDialog[activeIndex].length) {
            activeIndex = -1;
            activeSlot = 0;
            needsRedraw = true;
            if (super.engine.actionPages.length < 3) {
                super.engine = new SpriteSheet(GameCanvas.loadImage("h.png", null), new DataInputStream(new ByteArrayInputStream(GameCanvas.readResource("h.ani"))));
                super.engine.setClip(super.viewX, super.viewY, 128, 128 - super.viewY);
            }
            super.spriteData[2] = 0;
            super.spriteData[0] = super.spriteData[4] == 4 || super.spriteData[4] == -3 ? (byte) 0 : 22;
            super.spriteData[1] = 0;
            loaded = false;
        }
    }

}
