/*
 * Runs the pause screens on a 128 by 128 area through one method that does two jobs: when the
 * inherited graphics context is set it only paints, and when it is null it only reads keys and
 * changes state. There are two groups of screens. The inMenu list (continue, help, save, return to
 * main menu) runs on cursor, confirmState and canTalk. The other group runs on cursorStep: a top
 * list whose rows open a move page, a selection page, a stats page and a stone-check page. A
 * message set through messageTimer is painted on top for that many paint passes, and leaving a
 * screen clears the inherited key fields and sets cameraMode to 0.
 */
import java.io.IOException;

public final class GameScreen extends BaseCanvas {
    private byte mode;
    private String[] imageNames = {"", "f2.png"};
    private boolean active;
    private boolean canMoveRight;
    private short[] frames;
    private byte[] mapData;
    private byte[] byteTable;
    private byte loadedLevel = -1;
    private byte blinkPhase;
    public byte loadState = 0;
    private short counter;
    private short pageIndex = -1;
    private boolean dataLoaded;
    private byte saveSlot = -1;
    private byte[] bufferA;
    private byte[] bufferB;
    private byte cameraMode = -1;
    /**
     * Chooses which of the two groups of screens is painted and read.
     */
    private boolean inMenu;
    private String currentMessage;
    /**
     * Paint passes left for currentMessage; while it is positive in the inMenu list, all keys are
     * ignored.
     */
    private byte messageTimer;
    /**
     * Counts input passes that reach the confirm test in the inMenu list; a confirm is accepted
     * only after this has passed 5, and it is reset to 0 when the list closes or when it goes
     * above 1000.
     */
    public int cursor2 = 0;
    /**
     * Answer picked on the save prompt, true for yes; it starts false, so the prompt opens on no.
     */
    private boolean canUseItem;
    /**
     * Answer picked on the return-to-main-menu prompt, true for yes; it starts false, so the
     * prompt opens on no.
     */
    private boolean canOpenChest;
    /**
     * True while the help pages are shown instead of the list; up and down then pick a page
     * instead of moving the cursor.
     */
    private boolean canTalk;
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
     * Index of the selected levelData entry on the move page; left and right keep it within
     * 0..length-1.
     */
    private byte jumpCount;
    private byte fireCount;
    /**
     * Help page shown, 1 or 2.
     */
    public int cursor3 = 1;
    public boolean frame = true;

    /**
     * Draws the menu pages while a graphics context is set; otherwise handles their keys.
     */
    private final void handleKeys() throws IOException {
        // The counter is only compared with 5, so wrapping it here does not change behaviour.
        if (this.cursor2 > 1000) {
            this.cursor2 = 0;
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
                            this.cursorStep = this.cursorStep == 18 ? (byte) (3)
                                    : (this.cursorStep == 1 ? (byte) (18) : (byte) (this.cursorStep - 1));
                            return;
                        }

                        if (this.hasKey(2, (byte) 1)) {
                            // Down runs the same cycle the other way, for example 3 gives 18, then
                            // 1.
                            this.cursorStep = this.cursorStep == 18 ? (byte) (1)
                                    : (this.cursorStep == 3 ? (byte) (18) : (byte) (this.cursorStep + 1));
                            return;
                        }

                        if (this.hasKey(1024, (byte) 1)) {
                            // Clearing the three inherited key fields stops the same press from
                            // being read again once the top list closes; cursorStep goes back to 1
                            // so the list reopens on its first row.
                            super.keyState = 0;
                            super.keysPressed = 0;
                            super.keysReleased = 0;
                            this.frame = true;
                            this.cameraMode = 0;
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
                                this.jumpCount = 0;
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
                            if (super.levelData[this.jumpCount] == -23) {
                                super.levelData[this.jumpCount] = -22;
                                return;
                            }
                            if (super.levelData[this.jumpCount] == -24) {
                                super.levelData[this.jumpCount] = -23;
                                return;
                            }
                            if (super.levelData[this.jumpCount] == -25) {
                                super.levelData[this.jumpCount] = -24;
                                return;
                            }
                            return;
                        }

                        if (this.hasKey(2, (byte) 1)) {
                            if (super.levelData[this.jumpCount] == -22) {
                                super.levelData[this.jumpCount] = -23;
                                return;
                            }
                            if (super.levelData[this.jumpCount] == -23) {
                                super.levelData[this.jumpCount] = -24;
                                return;
                            }
                            if (super.levelData[this.jumpCount] == -24) {
                                super.levelData[this.jumpCount] = -25;
                                return;
                            }
                            return;
                        }

                        if (this.hasKey(4, (byte) 1) && this.jumpCount > 0) {
                            this.jumpCount--;
                            return;
                        }

                        if (this.hasKey(8, (byte) 1) && this.jumpCount < super.levelData.length - 1) {
                            this.jumpCount++;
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
                        // the matching bufferData flag is 1: left -27, right -28, up -29, down
                        // -30. A confirm press breaks out to the top list instead.
                        if (this.hasKey(4, (byte) 1) && super.bufferData[0] == 1) {
                            super.spriteData[7] = -27;
                        } else if (this.hasKey(8, (byte) 1) && super.bufferData[1] == 1) {
                            super.spriteData[7] = -28;
                        } else if (this.hasKey(1, (byte) 1) && super.bufferData[2] == 1) {
                            super.spriteData[7] = -29;
                        } else if (this.hasKey(2, (byte) 1) && super.bufferData[3] == 1) {
                            super.spriteData[7] = -30;
                        } else if (this.hasKey(512, (byte) 1) || this.hasKey(16, (byte) 1)) {
                            break;
                        }

                        // Reached after a choice or when no key matched; frame is set to true on
                        // every pass that stays on this page.
                        this.frame = true;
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

                        // If imageData[13] counts at least one stone, the request is handed to the
                        // midlet and run on a new thread, so it does not run on the caller's
                        // thread; midlet.state, loadState and requestPath are set before the
                        // thread starts, so they are in place when it runs.
                        if (super.imageData[13] > 0) {
                            super.midlet.state = 0;
                            this.loadState = 6;
                            super.midlet.requestPath = "/legendlite1/GetAreaList.asp";
                            this.frame = true;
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
            // still runs; its first two tests then fail because canTalk is set.
            if (this.hasKey(1, (byte) 1) && this.canTalk) {
                this.cursor3 = 1;
            } else if (this.hasKey(2, (byte) 1) && this.canTalk) {
                this.cursor3 = 2;
            }

            // Up and down move the cursor only while no prompt is open, and they wrap: up from 2
            // gives 5, down from 5 gives 2.
            if (this.hasKey(1, (byte) 1) && !this.canTalk) {
                if (this.confirmState == 0) {
                    this.cursor = (byte) (this.cursor > 2 ? this.cursor - 1 : 5);
                    return;
                }
            } else if (this.hasKey(2, (byte) 1) && !this.canTalk) {
                if (this.confirmState == 0) {
                    this.cursor = (byte) (this.cursor < 5 ? this.cursor + 1 : 2);
                    return;
                }
            } else if (this.hasKey(4, (byte) 1)) {
                if (this.cursor == 4 && this.confirmState == 1) {
                    this.canUseItem = true;
                    return;
                }
                if (this.cursor == 5 && this.confirmState == 2) {
                    this.canOpenChest = true;
                    return;
                }
            } else if (this.hasKey(8, (byte) 1)) {
                if (this.cursor == 4 && this.confirmState == 1) {
                    this.canUseItem = false;
                    return;
                }
                if (this.cursor == 5 && this.confirmState == 2) {
                    this.canOpenChest = false;
                    return;
                }
            } else if (this.cursor2++ > 5 && (this.hasKey(512, (byte) 1) || this.hasKey(16, (byte) 1))) {
                // Continue clears the keys, both prompt answers, the cursor and the counter, and
                // sets cameraMode to 0.
                if (this.cursor == 2) {
                    super.keyState = 0;
                    super.keysPressed = 0;
                    super.keysReleased = 0;
                    this.canOpenChest = false;
                    this.canUseItem = false;
                    this.confirmState = 0;
                    this.cursor = 2;
                    this.frame = true;
                    this.cameraMode = 0;
                    this.cursor2 = 0;
                    return;
                }

                if (this.cursor == 3) {
                    this.fireCount = 39;
                    this.canTalk = true;
                    return;
                }

                // A confirm while a prompt is open always closes it; the action runs only if yes
                // is selected, and otherwise the list simply returns to normal.
                if (this.confirmState != 0) {
                    this.confirmState = 0;

                    if (this.cursor == 4) {
                        if (this.canUseItem) {
                            this.canUseItem = false;
                            this.messageTimer = 20;
                            // The result of saveProgress picks the success or the failure message,
                            // which is shown for 20 paint passes.
                            this.currentMessage = this.saveProgress(this.saveSlot) ? "   进度保存完毕!" : "   进度保存失败!";
                            return;
                        }
                    } else if (this.cursor == 5 && this.canOpenChest) {
                        // Returning to the main menu drops every loaded level, sprite, stage and
                        // image array and both local buffers, and resets the selection state so
                        // the screens reopen on their first rows. It sets loadState to 2 and then
                        // asks System.gc to reclaim memory.
                        this.canOpenChest = false;
                        super.keyState = 0;
                        super.keysPressed = 0;
                        super.keysReleased = 0;
                        this.loadedLevel = -1;
                        this.frames = null;
                        this.mapData = null;
                        this.resetArrays();
                        this.blinkPhase = 0;
                        super.ready = false;
                        super.paused = false;
                        super.engine = null;
                        super.spriteData = null;
                        super.stageData = null;
                        super.levelData = null;
                        super.bufferData = null;
                        super.imageData = null;
                        this.pageIndex = -1;
                        this.bufferA = null;
                        this.bufferB = null;
                        this.dataLoaded = false;
                        this.cursorStep = 1;
                        this.cursor = 2;
                        this.cameraMode = 0;
                        this.loadState = 2;
                        this.cursor2 = 0;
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
                // Continue does, but leaves cursor2 unchanged.
                if (this.canTalk) {
                    this.canTalk = false;
                    return;
                }

                this.frame = true;
                super.keyState = 0;
                super.keysPressed = 0;
                super.keysReleased = 0;
                this.canOpenChest = false;
                this.canUseItem = false;
                this.confirmState = 0;
                this.cursor = 2;
                this.cameraMode = 0;
                return;
            }
        } else {
            // Paint pass: the background and border cover the 128 by 128 area, and the two
            // soft-key labels sit in the bottom corners, anchored BOTTOM|LEFT (36) and
            // BOTTOM|RIGHT (40).
            super.graphics.setColor(13748393);
            super.graphics.setClip(0, 0, 128, 128);
            super.graphics.fillRect(0, 0, 128, 128);
            super.graphics.setColor(8673610);
            super.graphics.drawRect(0, 0, 127, 127);

            super.graphics.setColor(8673610);
            super.graphics.drawString("确定", 3, 125, 36);
            super.graphics.drawString("返回", 125, 125, 40);

            if (this.inMenu) {
                if (this.canTalk) {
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
                    super.graphics.fillRect(118, (this.cursor3 - 1) * 68 / 2 + 18 + 1, 6, 34);
                    super.graphics.setFont(super.smallFont);
                    for (int i = 0; i < 5; i++) {
                        super.graphics.setColor(10656379);
                        // Five lines per page, starting at fireCount + (cursor3 - 1) * 5, centred
                        // at x 60 with anchor TOP|HCENTER (17) and spaced 18 pixels apart.
                        super.graphics.drawString(this.helpLines[this.fireCount + i + (this.cursor3 - 1) * 5], 60, 13 + i * 18, 17);
                        super.graphics.setColor(3420432);
                        super.graphics.drawString(this.helpLines[this.fireCount + i + (this.cursor3 - 1) * 5], 60, 13 + i * 18, 17);
                    }
                    return;
                }

                if (this.confirmState == 1) {
                    // Highlight behind the chosen answer: yes at x 65 and no at x 90 on the save
                    // row, and 76 and 101 on the return row.
                    super.graphics.fillRoundRect(this.canUseItem ? 65 : 90, 62, 21, 16, 8, 8);
                }
                if (this.confirmState == 2) {
                    super.graphics.fillRoundRect(this.canOpenChest ? 76 : 101, 80, 21, 16, 8, 8);
                }

                // The highlighted row gets the first colour pair and the other rows get the
                // second.
                this.drawText("继续游戏", 16, 28, super.smallFont, this.cursor == 2 ? 8287849 : 10787193,
                        this.cursor == 2 ? 0 : 8091753, 2);
                this.drawText("帮助", 16, 46, super.smallFont, this.cursor == 3 ? 8287849 : 10787193,
                        this.cursor == 3 ? 0 : 8091753, 2);
                this.drawText("保存" + (this.confirmState == 1 ? "         是     否" : ""), 16, 64, super.smallFont,
                        this.cursor == 4 ? 8287849 : 10787193, this.cursor == 4 ? 0 : 8091753, 2);
                this.drawText("回主菜单" + (this.confirmState == 2 ? "      是     否" : ""), 16, 82, super.smallFont,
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
                        super.graphics.drawRect(39, 8 + 20 * (this.cursorStep == 18 ? (byte) 4 : this.cursorStep), 51, 17);
                        for (byte i = 0; i < 4; i++) {
                            this.drawText((new String[]{"招式", "净天", "状态", "验证"})[i],
                                    50, 30 + i * 20, super.smallFont, 16777215, 0, 3);
                        }
                        break;
                    case 8: {
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawText("招式", 15, 8, super.smallFont, 0, 16777215, 3);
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
                        for (int i = 0; i < super.levelData.length; i++) {
                            String label;
                            int color;
                            if (super.levelData[i] == -22) {
                                label = "纵";
                                color = -65536;
                            } else if (super.levelData[i] == -23) {
                                label = "横";
                                color = 4095;
                            } else if (super.levelData[i] == -24) {
                                label = "刺";
                                color = 16773120;
                            } else {
                                if (super.levelData[i] != -25) {
                                    continue;
                                }
                                label = "连";
                                color = 1048320;
                            }
                            this.drawText(label, slots[i * 2] + 7, slots[i * 2 + 1] + 8 - 22, super.smallFont, color, -1, 3);
                        }
                        // The up arrow is hidden at -22 and the down arrow at -25, which are the
                        // points where input stops.
                        if (super.levelData[this.jumpCount] != -22) {
                            this.drawArrow(slots[this.jumpCount * 2] + 13, slots[this.jumpCount * 2 + 1] + 1 - 24, 2, true);
                        }
                        if (super.levelData[this.jumpCount] != -25) {
                            this.drawArrow(slots[this.jumpCount * 2] + 7, slots[this.jumpCount * 2 + 1] + 24 - 24, 3, true);
                        }
                        break;
                    }
                    case 9:
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawText("净天", 15, 8, super.smallFont, 0, 16777215, 3);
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
                        if (super.bufferData[0] == 1) {
                            this.drawText("震", 29, 67, super.smallFont, -1048576, -1, 3);
                            break;
                        }
                        if (super.bufferData[1] == 1) {
                            this.drawText("绝", 89, 66, super.smallFont, -4096, -1, 3);
                            break;
                        }
                        if (super.bufferData[2] == 1) {
                            this.drawText("咆", 58, 43, super.smallFont, 1048320, -1, 3);
                            break;
                        }
                        if (super.bufferData[3] == 1) {
                            this.drawText("天", 60, 91, super.smallFont, 4095, -1, 3);
                        }
                        break;
                    case 10:
                    case 11:
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawText("状态", 15, 8, super.smallFont, 0, 16777215, 3);
                        this.drawText("攻击              防御", 6, 40, super.smallFont, 10066329, 0, 2);
                        this.drawText("生命              灵气", 6, 60, super.smallFont, 10066329, 0, 2);
                        super.graphics.setColor(13748393);
                        super.graphics.fillRect(1, 111, 34, 16);
                        super.graphics.setColor(16777215);
                        // getStat is called with 3, 4, 1 and 2, filling the four places in the
                        // same order as the labels on the two rows.
                        super.graphics.drawString("" + this.getStat((byte) 3), 31, 40, 20);
                        super.graphics.drawString("" + this.getStat((byte) 4), 98, 40, 20);
                        super.graphics.drawString("" + this.getStat((byte) 1), 31, 60, 20);
                        super.graphics.drawString("" + this.getStat((byte) 2), 98, 60, 20);
                        break;
                    case 19:
                        super.graphics.setColor(0);
                        super.graphics.drawRect(6, 6, 46, 17);
                        this.drawText("验证", 15, 8, super.smallFont, 0, 16777215, 3);
                        // Shows the same imageData[13] count that the confirm test checks before
                        // sending the request.
                        this.drawText("传奇之石 " + super.imageData[13], 36, 28, super.smallFont, 0, 16777215, 3);
                        this.drawOutlinedText("联网验证传奇之石就有机会获得蓝海网游《传奇世界》的神秘道具。",
                                4, 44, 2, 9, super.smallFont, 10066329, 0, 2);
                        this.drawOutlinedText("是否验证传奇之石？", 10, 101, 2, 9, super.smallFont,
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
            this.drawPanel(0, 64, 128, 22);
            this.drawOutlinedText(this.currentMessage, 6, 69, 0, 20, super.smallFont, 10066329, 0, 2);
        }
    }
}
