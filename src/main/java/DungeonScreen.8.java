/**
 * Runs one frame of the dungeon screen, either as a logic step or as a drawing step depending on
 * whether graphics is set. With no graphics it handles dialogue paging, active events through
 * runEvent, or normal movement, actor and trigger updates. With graphics it moves the camera,
 * draws the map, the sprites in depth order, the counters, the panel and the message box. The two
 * passes share the dialogue, event and timer fields, so what the logic pass sets is what the
 * drawing pass shows.
 */
public final class DungeonScreen extends GameCanvas {
    private byte mode;
    private String[] imageNames = { "", "f2.png" };
    private boolean canMoveUp;
    private boolean active;
    private boolean canMoveRight;
    private boolean canMoveDown;
    private short[] frames;
    private short mapWidth;             // 地图宽度（像素）
    private short mapHeight;            // 地图高度（像素）
    private byte[] byteTable;
    private int frame;
    private Sprite[] sprites;           // 其他精灵 + 玩家精灵
    private int[][] collisionGrid;
    private byte yCursor;
    private final byte[][] animFramesA = { { 0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4 },
            { 1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4 }, { 2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4 },
            { 5, 3 } };
    private Sprite[] animations;
    /**
     * Parallel per-enemy arrays indexed alike: sprite slot, animation row, tick, direction and
     * position.
     */
    private byte[] spriteIndex;
    private byte[] enemyAnimRows;
    private byte[] animTick;
    private byte[] enemyDirections;
    private short[] enemyX;
    private short[] enemyY;
    private short counter;
    private String[][] messages;                // 对话消息字符串
    private short pageIndex = -1;             // 当前对话组索引，-1=无对话
    private short elapsed = -1;             // 当前对话页号，-1=无对话
    private byte activeIndex = -1;
    /**
     * Together with activeIndex, selects the current entry in npcDialog; activeIndex -1 means no
     * event is running.
     */
    private short activeSlot;
    private byte[][] npcDialog;
    private byte hitCount;                // 震屏剩余帧数
    private byte missCount;                // 震屏抖动幅度（像素）
    private byte cameraMode=-1;
    private boolean inMenu;
    private short animFrame;
    private short widthOffset;
    private String currentMessage;          // 文本框中显示的文字
    private byte messageTimer;               // 文本框剩余显示帧数
    /**
     * Frame counter gating the 512/1024 keys; it wraps back to 0 above 1000.
     */
    public int cursor2  = 0;
    private short textOffset;              // 对话文字显示偏移（当前页已显示字数）
    private short cameraOffsetY;              // 当前页已显示字数，12=整页
    public boolean needsRedraw = true;
	private final void updateFrame() throws Exception {
		// 按下512或1024键时清空按键状态并设置 cameraMode
		if (cursor2 > 1000)
			cursor2 = 0;
		// The post-increment runs every frame, but the keys are only tested after six calls since
		// the last reset, because the comparison sees 0 through 5 first.
		if (cursor2++ > 5 && (((GameCanvas) this).hasKey(512, (byte) 1)
				|| ((GameCanvas) this).hasKey(1024, (byte) 1))) {
			// Records whether key 512 or key 1024 triggered the change; the key state is then
			// wiped so this press is not read again, and any open message box is closed.
			inMenu = ((GameCanvas) this).hasKey(512, (byte) 1);
			keyState = 0;
			keysPressed = 0;
			keysReleased = 0;
			cameraMode = 1;
			messageTimer = 0;
			cursor2 = 0;
			return;
		}
		// A null graphics marks a logic-only pass; every path in this branch returns before any
		// drawing.
		if (graphics == null) {
			// 对话模式输入处理
			if (pageIndex != -1) {
				if (((GameCanvas) this).hasKey(16, (byte) 1)) {
					// 按键16：推进文字/切换页
					if (cameraOffsetY == 12) {
						// 当前页已显示满12字，推进到下一段
						textOffset += cameraOffsetY;
						cameraOffsetY = 0;
						return;
					}
					// Example with a 30-character sentence: pages show characters 0–12 and then
					// 12–24; the last 6 then grow one per frame until offset 24 plus 6 equals 30,
					// and the next press moves on.
					if (textOffset + cameraOffsetY == messages[pageIndex][elapsed]
							.length()) {
						// 当前句子已完整显示
						if (elapsed < messages[pageIndex].length - 1) {
							// 还有下一句，重置偏移继续
							elapsed++;
							textOffset = 0;
							cameraOffsetY = 0;
						} else {
							// 全部对话结束，退出
							pageIndex = -1;
							elapsed = -1;
							needsRedraw = true;
							// Clearing the keys stops the press that closed the dialogue from also
							// reaching movement on the next frame.
							keyState = 0;
							keysPressed = 0;
							keysReleased = 0;
							return;
						}
					} else if (messages[pageIndex][elapsed].length() - textOffset > 12) {
						cameraOffsetY = 12;
					} else {
						cameraOffsetY = (short) (messages[pageIndex][elapsed]
								.length() - textOffset);
					}
					return;
				} else if (cameraOffsetY != 12) {
					// Without a key press the page types one character per frame until it is full
					// or the sentence ends.
					if (cameraOffsetY != messages[pageIndex][elapsed].length()
							- textOffset) {
						cameraOffsetY++;
						return;
					}
				} else {
					return;
				}
			}
			else if (activeIndex != -1) {
				runEvent();
				return;
			} else if (messageTimer != 0) {
				return;
			} else {
				// Normal play order: the player moves first, then the actors, then the triggers
				// are checked.
				updateMovement();
				updateActors();
				updateTriggers();
			}
			return;
		}

        if (activeIndex == -1) {
            // 焦点坐标逐步向 posX/posY 靠拢
            int speed = (super.spriteData[2] != 17) ? 4 : (10 + (super.spriteData[1] << 3));
            if (super.pointerX > super.posX) {
                GameCanvas target = this;
                target.pointerX = (short) (target.pointerX - ((super.pointerX - super.posX > speed) ? speed : (super.pointerX - super.posX)));
            } else if (super.pointerX < super.posX) {
                GameCanvas target = this;
                target.pointerX = (short) (target.pointerX + ((super.posX - super.pointerX > speed) ? speed : (super.posX - super.pointerX)));
            }
            if (super.pointerY > super.posY) {
                GameCanvas target = this;
                target.pointerY = (short) (target.pointerY - ((super.pointerY - super.posY > (speed >> 1)) ? (speed >> 1) : (super.pointerY - super.posY)));
            } else if (super.pointerY < super.posY) {
                GameCanvas target = this;
                target.pointerY = (short) (target.pointerY + ((super.posY - super.pointerY > (speed >> 1)) ? (speed >> 1) : (super.posY - super.pointerY)));
            }
        }

        // 震屏：随机抖动镜头
        if (hitCount > 0) {
            // The counter drops before the offsets are computed, so jitter applies only on frames
            // where the remaining count is even and nonzero, which is every other frame.
            hitCount--;
        }
        // Centres the view on the focus point; the vertical centre sits 15 pixels higher.
        super.cameraX = (short) (super.pointerX + ((hitCount != 0) && (hitCount % 2 != 1) ? GameCanvas.randomRange(-missCount, missCount) : 0) - (super.clipWidth >> 1));
        super.cameraY = (short) ((super.pointerY + ((hitCount != 0) && (hitCount % 2 != 1) ? GameCanvas.randomRange(-missCount, missCount) : 0)) - 15 - (super.clipHeight >> 1));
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
            drawMapLayer();
        }

        // These animation types are drawn before the sprites, so they appear beneath them.
        if (super.animationType == 1 || super.animationType == 3 || super.animationType == 4) {
            ((GameCanvas) this).drawAnimation(super.posX, super.posY);
        }

        // 其他精灵与玩家排序后依次绘制
        if (animations != null) {
            // These arrays are created on the first draw and reused each frame; the player always
            // takes the last slot and the last row.
            if (sprites == null) {
                sprites = new Sprite[animations.length + 1];
                collisionGrid = new int[spriteIndex.length + 1][5];
            }
            System.arraycopy(animations, 0, sprites, 0, animations.length);
            sprites[sprites.length - 1] = super.engine;
            for (int i = 0; i < spriteIndex.length; i++) {
                // Each row holds the sprite slot, the frame page, the direction, x and y;
                // sortByDepth reorders the rows and the loop below draws them in that order.
                collisionGrid[i][0] = spriteIndex[i];
                collisionGrid[i][1] = animations[spriteIndex[i]].getActionPage(enemyAnimRows[i], animTick[i]);
                collisionGrid[i][2] = enemyDirections[i];
                collisionGrid[i][3] = enemyX[i];
                collisionGrid[i][4] = enemyY[i];
            }
            collisionGrid[collisionGrid.length - 1][0] = sprites.length - 1;
            collisionGrid[collisionGrid.length - 1][1] = super.engine.getActionPage(super.spriteData[0], super.spriteData[1]);
            collisionGrid[collisionGrid.length - 1][2] = super.spriteData[4];
            collisionGrid[collisionGrid.length - 1][3] = super.posX;
            collisionGrid[collisionGrid.length - 1][4] = super.posY;
            sortByDepth(collisionGrid, 0, collisionGrid.length - 1);
            for (int i = 0; i < collisionGrid.length; i++) {
                // A direction of -4 or -3 draws the frame mirrored.
                sprites[collisionGrid[i][0]].drawFrame(super.graphics, (short) collisionGrid[i][1], (short) (collisionGrid[i][3] - super.cameraX + super.viewX), (short) (collisionGrid[i][4] - super.cameraY + super.viewY), collisionGrid[i][2] == -4 || collisionGrid[i][2] == -3, false);
            }
        } else {
            // 无其他精灵时只绘制玩家
            super.engine.drawFrame(super.graphics, super.engine.getActionPage(super.spriteData[0], super.spriteData[1]), (short) (super.posX - super.cameraX + super.viewX), (short) (super.posY - super.cameraY + super.viewY), super.spriteData[4] == -4 || super.spriteData[4] == -3, false);
        }

        // Types 2 and 5 are drawn after the sprites, so they cover them.
        if (super.animationType == 2 || super.animationType == 5) {
            ((GameCanvas) this).drawAnimation(super.posX, super.posY);
        }

        // 斩/杀计数
        if (activeIndex == -1) {
            if (super.imageData[15] > 0) {
                super.graphics.setClip(0, 40, 128, 88);
                // The colour pair depends on yCursor % 3, and the text style changes when that
                // value is 1.
                if (yCursor % 3 != 1) {
                    ((GameCanvas) this).drawOutlinedText(new StringBuffer().append("").append(super.imageData[15]).append(" 斩").toString(), 3, 40, super.largeFont, 0, -1048576, 5);
                } else {
                    ((GameCanvas) this).drawOutlinedText(new StringBuffer().append("").append(super.imageData[15]).append(" 斩").toString(), 3, 40, super.largeFont, -1, -1, 5);
                }
            }
            if (super.imageData[16] > 0) {
                super.graphics.setClip(60, 100, 68, 28);
                super.graphics.setFont(super.smallFont);
                super.graphics.setColor(-1048576);
                super.graphics.drawString(new StringBuffer().append("").append(super.imageData[16]).append(" 杀").toString(), 125, 125, 40);
            }
        }

        paintPanel();

        // 文本框（含“升级”时放大显示）
        if (messageTimer > 0) {
            --messageTimer;
            // A message containing 升级 gets a full-screen box instead of the small strip.
            if (currentMessage.indexOf("升级") == -1) {
                drawRoundedBox(0, 64, 128, 22);
                ((GameCanvas) this).drawWrappedText(currentMessage, 6, 69, 0, 20, super.smallFont, 10066329, 0, 2);
            } else {
                // The skip key only works once fewer than 20 frames remain, so the box is shown
                // for a minimum time.
                if (messageTimer < 20 && ((GameCanvas) this).hasKey(8388608, (byte) 1)) {
                    messageTimer = 0;
                }
                drawRoundedBox(0, 34, 128, 94);
                ((GameCanvas) this).drawWrappedText(currentMessage, 6, 39, 2, 20, super.smallFont, 10066329, 0, 2);
            }
      }

      // 恢复裁剪，事件值为 -1/-2/-3 时黑屏
      super.graphics.setClip(0, 0, 128, 128);
      // Event entries -1, -2 and -3 black out the whole screen over everything drawn before.
      if (activeIndex != -1 && (npcDialog[activeIndex][activeSlot] == -1 || npcDialog[activeIndex][activeSlot] == -2 || npcDialog[activeIndex][activeSlot] == -3)) {
          super.graphics.setColor(0);
          super.graphics.fillRect(0, 0, 128, 128);
      }
  }
}
