/*
 * Runs one frame of the player's update on a dungeon floor: level-ups and regeneration, a death
 * sequence, input-driven action selection through a transition table, isometric movement with
 * enemy and wall collision, exit detection, loading the current hitbox, and damage and knockback
 * to nearby enemies. Stats live in imageData, the animation and action state in spriteData, and
 * the condition vector matched against frameData in stageData; these arrays come from GameCanvas.
 * Enemies are parallel arrays indexed by slot. The steps depend on their order: movement uses the
 * action chosen this frame, and the damage pass tests the hitbox loaded just before it.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * 处理一层地牢的地图查询、碰撞检测、怪物行为和战斗画面绘制。
 */
public final class DungeonScreen extends GameCanvas {

	/**
	 * Row of doorOffsets used by every exit position computed in the exit check.
	 */
	private byte mode;

	private String[] TILE_SETS = { "", "f2.png" };
	/** 是否存在上方出口。 */
	private boolean canMoveUp;
	/** 是否存在左侧出口。 */
	private boolean active;
	/** 是否存在右侧出口。 */
	private boolean canMoveRight;
	/** 是否存在下方出口。 */
	private boolean canMoveDown;
	private short[] frames;
	/**
	 * Together with tileHeight, scales doorOffsets grid coordinates into world pixels for the exit
	 * circles.
	 */
	private short tileWidth;
	private short tileHeight;
	/**
	 * The value 5 selects the single-exit layout in the exit check; any other value uses the four
	 * flag-controlled exits.
	 */
	private byte loadedLevel = -1;

	/**
	 * Copied into blinkPhase on every hit, so the hit counter imageData[15] survives 25 frames
	 * without a new hit.
	 */
	private byte ALERT_DURATION = 25;

	/**
	 * Counts down once per frame and is reset on each hit; when it is zero the hit counter
	 * imageData[15] is cleared.
	 */
	private byte blinkPhase;

	/**
	 * Set when action 8 follows action 3. It is cleared once the animation frame passes 3, or
	 * consumed by the next ordinary hit to start animationType 5.
	 */
	private boolean comboActive;

	/**
	 * Cycles 0..100 and drives the regeneration tick.
	 */
	public int frameCounter = 0;

	/**
	 * Index into cheatPatterns. Once it equals the array length, imageData[2] and [4] are refilled
	 * to their caps every frame.
	 */
	private byte cheatBoost;

	/**
	 * Key masks checked in order while the 1 << 23 key is pressed; a press that does not match
	 * resets the index to 0.
	 */
	private int[] cheatPatterns = { 4096, 2048, 2048, 4096 };
	private final byte[][] animFramesA = { { 0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4 },
			{ 1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4 }, { 2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4 }, { 5, 3 } };

	/**
	 * Rows are indexed by enemy type (bgTiles): column 0 is the collision radius, column 3 the
	 * knockback step and column 4 the behaviour timer. Only types 0, 2, 5, 6 and 8 have data.
	 */
	private static final byte[][] monsterStats = { { 2, 14, 2, 2, 0 }, {}, { 2, 14, 2, 2, 0 }, {}, {}, { 2, 12, 2, 2, 2 },
			{ 10, 12, 2, 2, 2 }, {}, { 6, 6, 2, 2, 2 } };
	private SpriteSheet[] animations;
	/**
	 * Per-slot type. Type 8 slots are pickups, types up to 4 can be damaged, and types above 4 can
	 * become screenId.
	 */
	private byte[] bgTiles;
	/**
	 * Per-slot level; selects a block of 5 columns in enemyTable, starting at (level - 1) * 5.
	 */
	private byte[] enemyLevels;
	/**
	 * Sprite sheet index into animations per slot; its length is the enemy count that every other
	 * per-enemy array follows.
	 */
	private byte[] spriteIndex;
	private byte[] enemyAnimRows;
	/**
	 * Current frame within enemyAnimRows. For type 8 slots, a non-zero value also selects the
	 * pickup reward.
	 */
	private byte[] animTick;
	/**
	 * Facing per slot; -3 and -4 mirror the enemy hitbox horizontally.
	 */
	private byte[] enemyDirections;
	/**
	 * Set to 1 when the enemy is hit, while behaviorTimer is loaded from monsterStats column 4.
	 */
	private byte[] behavior;

	private byte[] behaviorTimer;
	/** 敌人当前生命值。 */
	private short[] enemyHp;
	/** 敌人世界坐标 X。 */
	private short[] enemyX;
	/** 敌人世界坐标 Y。 */
	private short[] enemyY;
	/**
	 * Result of this frame's hit test for each slot; only true entries take damage.
	 */
	private boolean[] alerted;

	/**
	 * When true, type 4 enemies are ignored by the collision pass.
	 */
	private boolean flyingBlocked;

	/**
	 * Type written into a pickup slot once it is collected; keys is the sprite index written
	 * alongside it.
	 */
	private byte ammo;

	private byte keys;

	private short counter;

	/**
	 * 玩家所处出口的方向，0 表示不在任何出口附近。
	 */
	private byte pendingAction = 0;

	/**
	 * When it equals both pendingAction and the facing, input handling is skipped for the frame.
	 */
	private byte defense;

	private String currentMessage;

	/**
	 * Frames left to show currentMessage; level-ups set 40 and death sets 20.
	 */
	private byte messageTimer;

	/** 需要重绘界面。 */
	public boolean needsRedraw = true;

	/**
	 * 处理升级、灵气恢复、动作输入、怪物碰撞、伤害和出口检测。
	 */
	private final void updateBattle() throws IOException {
		// 检查升级条件
		if (super.imageData[0] >= levelTable[super.imageData[1] - 1][0] && super.imageData[1] < levelTable.length) {
			// Reached when experience imageData[0] meets column 0 of the levelTable row for the
			// current level (row = level - 1). Experience restarts at 0 and the level rises.
			// Columns 3 to 6 of the new row go into stats [3], [5], [6] and [7], and [2] and [4]
			// are refilled to their getBoundary caps.
			super.imageData[0] = 0;
			super.imageData[1]++;
			super.imageData[3] = levelTable[super.imageData[1] - 1][3];
			super.imageData[5] = levelTable[super.imageData[1] - 1][4];
			super.imageData[6] = levelTable[super.imageData[1] - 1][5];
			super.imageData[7] = levelTable[super.imageData[1] - 1][6];
			super.imageData[2] = (short) getBoundary((byte) 1);
			super.imageData[4] = (short) getBoundary((byte) 2);
			// Builds a multi-line message listing the new stat values; extra lines are appended
			// below when something else unlocks.
			currentMessage = "        >>" + "\u5347\u7ea7" + "<<    \n    " + "\u751f\u547d"
					+ " " + super.imageData[3] + "   " + "\u7075\u6c14" + " " + super.imageData[5] + "\n    "
					+ "\u653b\u51fb" + " " + super.imageData[6] + "    " + "\u9632\u5fa1" + " " + super.imageData[7];
			// A positive column 1 grows the combo list by one entry picked at random from four
			// values, but only while it holds fewer than 10 entries.
			if (levelTable[super.imageData[1] - 1][1] > 0 && super.levelData.length < 10) {
				byte[] newLevelData = new byte[super.levelData.length + 1];
				System.arraycopy(super.levelData, 0, newLevelData, 0, super.levelData.length);
				newLevelData[super.levelData.length] = new byte[] { -22, -23, -24, -25 }[GameCanvas.randomRange(0, 3)];
				super.levelData = newLevelData;
				currentMessage = currentMessage + "\n    " + "\u8fde\u51fb\u6570" + "\u589e\u81f3"
						+ "  " + super.levelData.length;
			}
			// Column 2 is -1 or a bufferData slot 0..3 to set to 1. The same index picks the name
			// appended to the message, and these flags gate the skills checked at the stageData[6]
			// step.
			if (levelTable[super.imageData[1] - 1][2] != -1) {
				super.bufferData[levelTable[super.imageData[1] - 1][2]] = 1;
				currentMessage = currentMessage + "\n    " + "\u5b66\u4f1a" + "\u51c0\u5929" + "  "
						+ (new String[] { "" + "\u9707", "" + "\u7edd", "" + "\u5486", "" + "\u5929" })[levelTable[super.imageData[1] - 1][2]];
			}
			messageTimer = 40;
			needsRedraw = true;
		}
		// 连击计数超时清零
		if (blinkPhase > 0) {
			// Each frame without a hit shortens the window; at zero the hit counter resets.
			blinkPhase--;
		} else {
			super.imageData[15] = 0;
		}

		// 作弊与事件处理
		if (cheatBoost < cheatPatterns.length) {
			// Only while the 1 << 23 key is held does the next pattern key get checked.
			if (((GameCanvas) this).hasKey(1 << 23, (byte) 1)) {
				if (((GameCanvas) this).hasKey(cheatPatterns[cheatBoost], (byte) 1)) {
					needsRedraw = true;
				} else {
					cheatBoost = 0;
				}
			}
		} else {
			super.imageData[2] = (short) getBoundary((byte) 1);
			super.imageData[4] = (short) getBoundary((byte) 2);
		}
		// A zero imageData[2] starts the death sequence. The first frame swaps the player's sprite
		// sheet for hd.png/hd.ani and uses paused to mark that the swap happened.
		if (super.imageData[2] == 0) {
			if (!super.paused) {
				super.paused = true;
				super.engine = new SpriteSheet(GameCanvas.loadImageWithPalette("hd.png", null),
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

				// Plays the death page to its last frame, then sets imageData[2] to -1. From then
				// on the negative value makes every later frame return at once.
				if (super.spriteData[1] != super.engine.actionPages[super.spriteData[0]].length - 1) {
					super.spriteData[1]++;
				} else {
					super.imageData[2] = -1;
					currentMessage = "    " + "\u6e38\u620f" + "\u7ed3\u675f\uff01";
					messageTimer = 20;
				}
			}
		} else {
			if (super.imageData[2] < 0) {
				return;
			}
			// 计数到40的倍数时灵气恢复1点
			frameCounter = frameCounter < 100 ? frameCounter + 1 : 0;
			if (frameCounter % 40 == 0 && super.imageData[4] < getBoundary((byte) 2)) {
				super.imageData[4]++;
				needsRedraw = true;
			}

			// Standing in an exit while facing it, with defense matching, freezes action selection
			// for this frame.
			if (pendingAction != 0 && defense == pendingAction && super.spriteData[4] == pendingAction) {

			} else {
				// The input code defaults to -1, or -3 when an attack was buffered. A direction
				// key sets -2 and a target facing: bits 2, 0, 1 and 3 map to 3, -4, 4 and -3.
				int directionCode = -1;
				if (super.started) {
					directionCode = -3;
				}
				byte targetDirection = 0;
				if (((GameCanvas) this).hasKey(1 << 2, (byte) 0)) {
					directionCode = -2;
					targetDirection = 3;
				} else if (((GameCanvas) this).hasKey(1 << 0, (byte) 0)) {
					directionCode = -2;
					targetDirection = -4;
				} else if (((GameCanvas) this).hasKey(1 << 1, (byte) 0)) {
					directionCode = -2;
					targetDirection = 4;
				} else if (((GameCanvas) this).hasKey(1 << 3, (byte) 0)) {
					directionCode = -2;
					targetDirection = -3;
				}

				// 动作输入映射
				if (((GameCanvas) this).hasKey(1 << 4, (byte) 1)) {
					directionCode = -3;
					super.started = super.spriteData[2] == 8 || super.spriteData[2] == 9 || super.spriteData[2] == 10 || super.spriteData[2] == 11;
				} else if (super.spriteData[5] == -16 && super.animationType == 0 && ((GameCanvas) this).hasKey(1 << 20, (byte) 1)) {
					directionCode = -4;
					super.animationFrame = 0;
				} else if (((GameCanvas) this).hasKey(1 << 18, (byte) 1)) {
					directionCode = -5;
				}
				// stageData is the condition vector: [0] input code, [2] stance, [4] action-3
				// flag, [6] skill availability, [7] current combo entry, [8] spriteData[7].
				super.stageData[0] = (byte) directionCode;
				super.stageData[2] = super.spriteData[5];

				// The -12 flag is only raised when attack is pressed in stance -16 within the
				// first three frames of action 3; any other action resets it to -11.
				if (super.spriteData[2] != 3) {
					super.stageData[4] = -11;
				} else if (super.stageData[4] != -12 && ((GameCanvas) this).hasKey(1 << 4, (byte) 1) && super.spriteData[1] < 3 && super.stageData[2] == -16) {
					super.stageData[4] = -12;
				}

				super.stageData[8] = super.spriteData[7];
				super.stageData[7] = super.levelData[super.spriteData[6]];
				// stageData[6] is -20 only when the skill's unlock flag is set and imageData[4]
				// covers its cost. For example, -28 needs at least 20 points and bufferData[1] ==
				// 1. The costs 10, 20, 30 and 50 match the deductions made when actions 16..19
				// start.
				if (super.spriteData[7] == -26) {
					super.stageData[6] = -19;
				} else if (super.spriteData[7] == -27) {
					super.stageData[6] = (super.imageData[4] >= 10 && super.bufferData[0] == 1) ? (byte) -20
							: (byte) -19;
				} else if (super.spriteData[7] == -28) {
					super.stageData[6] = (super.imageData[4] >= 20 && super.bufferData[1] == 1) ? (byte) -20
							: (byte) -19;
				} else if (super.spriteData[7] == -29) {
					super.stageData[6] = (super.imageData[4] >= 30 && super.bufferData[2] == 1) ? (byte) -20
							: (byte) -19;
				} else if (super.spriteData[7] == -30) {
					super.stageData[6] = (super.imageData[4] >= 50 && super.bufferData[3] == 1) ? (byte) -20
							: (byte) -19;
				}

				// The frame advances before matching, so a value equal to the page length means
				// the current animation just ended.
				super.spriteData[1]++;
				comboActive = super.spriteData[1] <= 3 && comboActive;

				// Entries start at index 2 and are 12 bytes each: byte 0 is the target action,
				// byte 1 == 1 allows the change mid-animation, and bytes 2..11 (except 4) must
				// equal the paired stageData field or be 0 as a wildcard. The first matching entry
				// wins.
				byte[] stateEntry = super.frameData[super.spriteData[3]];
				byte matchedAction = -99;
				for (int entryIndex = 2; entryIndex < stateEntry.length; entryIndex += 12) {
					if ((stateEntry[entryIndex + 1] == 1 || super.spriteData[1] == super.engine.actionPages[super.spriteData[0]].length)
							&& (stateEntry[entryIndex + 2] == 0 || stateEntry[entryIndex + 2] == super.stageData[0])
							&& (stateEntry[entryIndex + 3] == 0 || stateEntry[entryIndex + 3] == super.stageData[1])
							&& (stateEntry[entryIndex + 5] == 0 || stateEntry[entryIndex + 5] == super.stageData[4])
							&& (stateEntry[entryIndex + 6] == 0 || stateEntry[entryIndex + 6] == super.stageData[3])
							&& (stateEntry[entryIndex + 7] == 0 || stateEntry[entryIndex + 7] == super.stageData[2])
							&& (stateEntry[entryIndex + 8] == 0 || stateEntry[entryIndex + 8] == super.stageData[7])
							&& (stateEntry[entryIndex + 9] == 0 || stateEntry[entryIndex + 9] == super.stageData[5])
							&& (stateEntry[entryIndex + 10] == 0 || stateEntry[entryIndex + 10] == super.stageData[6])
							&& (stateEntry[entryIndex + 11] == 0 || stateEntry[entryIndex + 11] == super.stageData[8])) {
						matchedAction = stateEntry[entryIndex];
						break;
					}
				}

				// The default for stageData[1] each frame is -6.
				super.stageData[1] = -6;
				if (matchedAction != -99) {
					super.started = false;
					// From actions 20 and 21, any transition resets the combo and stance and pays
					// the cost of actions 16..19.
					if (super.spriteData[2] != 20 && super.spriteData[2] != 21) {
						if (matchedAction != 8 && matchedAction != 9 && matchedAction != 10 && matchedAction != 11) {
							if (matchedAction != 12 && matchedAction != 13 && matchedAction != 14 && matchedAction != 15) {
								// Actions outside 8..15 reset the combo index to the first entry.
								// Action 5 sets stance -16 and action 6 sets stance -15.
								super.spriteData[6] = 0;
								super.stageData[5] = -17;
								switch (matchedAction) {
									case 5:
										super.spriteData[5] = -16;
										break;
									case 6:
										super.spriteData[5] = -15;
										break;
									case 16:
										super.stageData[1] = -6;
										super.stageData[5] = -17;
										super.spriteData[6] = 0;
										super.stageData[7] = super.levelData[0];
										super.imageData[4] -= 10;
										break;
									case 17:
										super.stageData[1] = -6;
										super.stageData[5] = -17;
										super.spriteData[6] = 0;
										super.stageData[7] = super.levelData[0];
										super.imageData[4] -= 20;
										break;
									case 18:
										super.stageData[1] = -6;
										super.stageData[5] = -17;
										super.spriteData[6] = 0;
										super.stageData[7] = super.levelData[0];
										super.imageData[4] -= 30;
										break;
									case 19:
										super.stageData[1] = -6;
										super.stageData[5] = -17;
										super.spriteData[6] = 0;
										super.stageData[7] = super.levelData[0];
										super.imageData[4] -= 50;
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
										super.stageData[1] = -6;
										super.stageData[5] = -18;
										super.spriteData[4] = (byte) -super.spriteData[4];
									} else {
										super.spriteData[6]++;
										// The combo index wraps to 0 after the last entry. For
										// example, with 3 entries, index 2 becomes 3 and wraps.
										// stageData[5] is -18 at the wrap or when the next entry
										// repeats the previous one, otherwise -17.
										if (super.spriteData[6] == super.levelData.length) {
											super.stageData[5] = -18;
											super.spriteData[6] = 0;
										} else {
											super.stageData[5] = (super.levelData[super.spriteData[6]] == super.levelData[super.spriteData[6] - 1]) ? (byte) -18
													: (byte) -17;
										}
									}
									break;
								case 9:
								case 10:
								case 11:
									super.spriteData[6]++;
									if (super.spriteData[6] == super.levelData.length) {
										super.stageData[5] = -18;
										super.spriteData[6] = 0;
									} else {
										super.stageData[5] = (super.levelData[super.spriteData[6]] == super.levelData[super.spriteData[6] - 1]) ? (byte) -18
												: (byte) -17;
									}
									break;
								default:
									break;
							}
						}
					} else {
						super.stageData[1] = -6;
						super.stageData[5] = -17;
						super.spriteData[6] = 0;

						super.stageData[7] = super.levelData[0];
						switch (matchedAction) {
							case 16:
								super.imageData[4] -= 10;
								break;
							case 17:
								super.imageData[4] -= 20;
								break;
							case 18:
								super.imageData[4] -= 30;
								break;
							case 19:
								super.imageData[4] -= 50;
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
					// Finds the frameData row whose first byte is the new action. It restarts the
					// animation unless the same action continues mid-page, then takes the page
					// from byte 1.
					for (byte candidateIndex = 0; candidateIndex < super.frameData.length; candidateIndex = (byte) (candidateIndex + 1)) {
						if (super.frameData[candidateIndex][0] == matchedAction) {
							if (matchedAction != super.spriteData[2] || super.spriteData[1] == super.engine.actionPages[super.spriteData[0]].length) {
								super.spriteData[1] = 0;
							}
							super.spriteData[0] = super.frameData[candidateIndex][1];
							// Pages come in two halves by facing: 3 and -4 use the upper half, 4
							// and -3 the lower. With 8 pages, page 1 becomes 5 when facing 3.
							if (super.spriteData[4] == 3 || super.spriteData[4] == -4) {
								if (super.spriteData[0] < super.engine.actionPages.length / 2) {
									super.spriteData[0] += super.engine.actionPages.length >> 1;
								}
							} else if ((super.spriteData[4] == 4 || super.spriteData[4] == -3) && super.spriteData[0] >= super.engine.actionPages.length / 2) {
								super.spriteData[0] -= super.engine.actionPages.length >> 1;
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
			super.screenId = -1;
			boolean blockX = false;
			boolean blockY = false;
			if (spriteIndex != null) {
				for (byte enemyIndex = 0; enemyIndex < spriteIndex.length; enemyIndex++) {
					// Skips dead slots, slots outside a 64-pixel box around the player, and type 4
					// when flyingBlocked is set.
					if (enemyHp[enemyIndex] <= 0 || Math.abs(enemyX[enemyIndex] - super.posX) > 64 || Math.abs(enemyY[enemyIndex] - super.posY) > 64 || (bgTiles[enemyIndex] == 4 && flyingBlocked)) {
						continue;
					} else if (bgTiles[enemyIndex] == 8 && animTick[enemyIndex] != 0 && GameCanvas.circlesOverlap(super.posX, super.posY, 8, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
						switch (animTick[enemyIndex]) {
							case 1:
								super.imageData[2] = (short) (super.imageData[2] + 50);
								break;
							case 2:
								super.imageData[2] = (short) (super.imageData[2] + 200);
								break;
							case 3:
								super.imageData[4] = (short) (super.imageData[4] + 10);
								break;
							case 4:
								super.imageData[4] = (short) (super.imageData[4] + 30);
								break;
							case 5:
								super.imageData[2] = (short) (super.imageData[2] + 50);
								super.imageData[4] = (short) (super.imageData[4] + 10);
								break;
							case 6:
								super.imageData[13] = (short) (super.imageData[13] + 1);
								break;
							default:
								break;
						}
						if (super.imageData[2] > getBoundary((byte) 1)) {
							super.imageData[2] = (short) getBoundary((byte) 1);
						}
						if (super.imageData[4] > getBoundary((byte) 2)) {
							super.imageData[4] = (short) getBoundary((byte) 2);
						}
						// The collected slot is turned into a dead slot of type ammo, with its
						// sprite set to keys and parked on the last frame of the middle row.
						enemyHp[enemyIndex] = -1;
						bgTiles[enemyIndex] = ammo;
						spriteIndex[enemyIndex] = keys;
						enemyAnimRows[enemyIndex] = (byte) ((animations[spriteIndex[enemyIndex]].actionPages.length >> 1) - 1);
						animTick[enemyIndex] = (byte) (animations[spriteIndex[enemyIndex]].actionPages[enemyAnimRows[enemyIndex]].length - 1);
						needsRedraw = true;
						continue;
					} else if ((actionId == 8 || actionId == 9 || actionId == 10 || actionId == 11) && GameCanvas.circlesOverlap(super.posX + moveX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
						blockX = true;
						blockY = true;
						continue;
					} else if ((actionId == 17 || actionId == 3) && super.spriteData[1] == super.engine.actionPages[super.spriteData[0]].length - 1 && GameCanvas.circlesOverlap(super.posX + moveX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
						// On the last frame of action 3 or 17, the enemy is thrown diagonally away
						// from the player by 6 plus its radius on each axis. Each axis moves only
						// where collidesWith accepts the new point.
						byte targetDirection = super.posX > enemyX[enemyIndex] ? (super.posY > enemyY[enemyIndex] ? (byte) 3 : (byte) 4) : (super.posY > enemyY[enemyIndex] ? (byte) -4 : (byte) -3);
						byte enemyMoveX = 0;
						byte enemyMoveY = 0;
						switch (targetDirection) {
							case -4:
								enemyMoveX = (byte) (0 + (6 + monsterStats[bgTiles[enemyIndex]][0]));
								enemyMoveY = (byte) (0 - (6 + monsterStats[bgTiles[enemyIndex]][0]));
								break;
							case -3:
								enemyMoveX = (byte) (0 + (6 + monsterStats[bgTiles[enemyIndex]][0]));
								enemyMoveY = (byte) (0 + (6 + monsterStats[bgTiles[enemyIndex]][0]));
								break;
							case 3:
								enemyMoveX = (byte) (0 - (6 + monsterStats[bgTiles[enemyIndex]][0]));
								enemyMoveY = (byte) (0 - (6 + monsterStats[bgTiles[enemyIndex]][0]));
								break;
							case 4:
								enemyMoveX = (byte) (0 - (6 + monsterStats[bgTiles[enemyIndex]][0]));
								enemyMoveY = (byte) (0 + (6 + monsterStats[bgTiles[enemyIndex]][0]));
								break;
							default:
								break;
						}
						if (collidesWith(enemyX[enemyIndex] + enemyMoveX, enemyY[enemyIndex])) {
							enemyX[enemyIndex] = (short) (enemyX[enemyIndex] + enemyMoveX);
						}
						if (collidesWith(enemyX[enemyIndex], enemyY[enemyIndex] + enemyMoveY)) {
							enemyY[enemyIndex] = (short) (enemyY[enemyIndex] + enemyMoveY);
						}
						continue;
					}
					// For actions 1 and 2, the step is first reduced to 1 (y) or 2 (x) and blocked
					// only if it still overlaps. Action 21 blocks outright. The block flags
					// accumulate across enemies.
					if (moveY != 0 && GameCanvas.circlesOverlap(super.posX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
						if (actionId == 2 || actionId == 1) {
							moveY = moveY > 0 ? (byte) 1 : (byte) -1;
							if (GameCanvas.circlesOverlap(super.posX, super.posY + moveY, 6, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
								blockY = true;
							}
						} else if (actionId == 21) {
							blockY = true;
						}
					}
					if (moveX != 0 && GameCanvas.circlesOverlap(super.posX + moveX, super.posY, 6, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
						if (actionId == 2 || actionId == 1) {
							moveX = moveX > 0 ? (byte) 2 : (byte) -2;
							if (GameCanvas.circlesOverlap(super.posX + moveX, super.posY, 6, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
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
					if (bgTiles[enemyIndex] > 4 && animTick[enemyIndex] == 0 && GameCanvas.circlesOverlap(super.posX, super.posY, 10, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0])) {
						super.screenId = enemyIndex;
					}
				}
			}
			// When collidesWith rejects the target, the step falls back to smaller ones. Action 3
			// tries 8/4, then 4/2, then 2/1, then stops, while walks and attacks try their step,
			// then 2/1, then stop.
			if (moveX != 0 || moveY != 0) {
				if (actionId == 2 || actionId == 1 || actionId == 8 || actionId == 9 || actionId == 10 || actionId == 11) {
					if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
						moveX = moveX > 0 ? (byte) 2 : (byte) -2;
						moveY = moveY > 0 ? (byte) 1 : (byte) -1;
						if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
							moveX = 0;
							moveY = 0;
						}
					}
				} else if (actionId == 3) {
					if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
						moveX = moveX > 0 ? (byte) 4 : (byte) -4;
						moveY = moveY > 0 ? (byte) 2 : (byte) -2;
						if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
							moveX = moveX > 0 ? (byte) 2 : (byte) -2;
							moveY = moveY > 0 ? (byte) 1 : (byte) -1;
							if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
								moveX = 0;
								moveY = 0;
							}
						}
					}
				} else if (actionId == 21) {
					if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
						moveX = 0;
						moveY = 0;
					}
				} else if (actionId == 17 && !collidesWith(super.posX + moveX, super.posY + moveY)) {
					moveX = moveX > 0 ? (byte) 4 : (byte) -4;
					moveY = moveY > 0 ? (byte) 2 : (byte) -2;
					if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
						moveX = moveX > 0 ? (byte) 2 : (byte) -2;
						moveY = moveY > 0 ? (byte) 1 : (byte) -1;
						if (!collidesWith(super.posX + moveX, super.posY + moveY)) {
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
			pendingAction = 0;

			// 区域切换检测
			if (loadedLevel == 5) {
				// Exit centres are doorOffsets grid cells scaled by tile size plus a pixel offset.
				// For example, cell x 3 with tileWidth 16 gives 3*16+8 = 56 for the up exit.
				int outX = (doorOffsets[mode][4] + 2) * tileWidth + 6;
				int outY = (doorOffsets[mode][5] - 1) * tileHeight + 12;
				if (GameCanvas.circlesOverlap(outX, outY, 25, super.posX, super.posY, 6)) {
					pendingAction = 3;
				}
			} else {
				if (canMoveUp) {
					int outX = doorOffsets[mode][4] * tileWidth + 8;
					int outY = (doorOffsets[mode][5] + 1) * tileHeight + 18;
					if (GameCanvas.circlesOverlap(outX, outY, 25, super.posX, super.posY, 6)) {
						pendingAction = 3;
					}
				}
				if (active) {
					int outX = (doorOffsets[mode][6] + 1) * tileWidth - 6;
					int outY = (doorOffsets[mode][7] + 1) * tileHeight + 10;
					if (GameCanvas.circlesOverlap(outX, outY, 29, super.posX, super.posY, 6)) {
						pendingAction = -4;
					}
				}
				if (canMoveRight) {
					int outX = doorOffsets[mode][8] * tileWidth + 1;
					int outY = (doorOffsets[mode][9] + 2) * tileHeight - 3;
					if (GameCanvas.circlesOverlap(outX, outY, 25, super.posX, super.posY, 6)) {
						pendingAction = 4;
					}
				}
				if (canMoveDown) {
					int outX = (doorOffsets[mode][10] + 1) * tileWidth - 3;
					int outY = (doorOffsets[mode][11] + 2) * tileHeight + 5;
					if (GameCanvas.circlesOverlap(outX, outY, 29, super.posX, super.posY, 6)) {
						pendingAction = -3;
					}
				}
			}
			// 加载当前动画帧碰撞盒
			short frameIndex = super.engine.getActionPage(super.spriteData[0], super.spriteData[1]);
			// The frame's anchor box (tileMap) and flag box (tileFlags) come from the engine as
			// left, top, right, bottom.
			super.tileMap = super.engine.getAnchor(frameIndex);
			super.tileFlags = super.engine.getFlags(frameIndex);
			// For facings -3 and -4, the box is mirrored by negating and swapping left and right.
			// For example, left -5 and right 7 become -7 and 5, and both then give width 12.
			if (super.spriteData[4] == -3 || super.spriteData[4] == -4) {
				short temp = (short) -super.tileMap[2];
				super.tileMap[2] = (short) -super.tileMap[0];
				super.tileMap[0] = temp;
				temp = (short) -super.tileFlags[2];
				super.tileFlags[2] = (short) -super.tileFlags[0];
				super.tileFlags[0] = temp;
			}
			// Converts right and bottom into width and height for the rectangle tests.
			super.tileMap[2] = (short) (super.tileMap[2] - super.tileMap[0]);
			super.tileMap[3] = (short) (super.tileMap[3] - super.tileMap[1]);
			super.tileFlags[2] = (short) (super.tileFlags[2] - super.tileFlags[0]);
			super.tileFlags[3] = (short) (super.tileFlags[3] - super.tileFlags[1]);

			// Damage pass for attacks 8..11 and skills 16..18 against live enemies of type 4 or
			// lower within 64 pixels.
			if ((actionId == 8 || actionId == 9 || actionId == 10 || actionId == 11 || actionId == 16 || actionId == 17 || actionId == 18) && spriteIndex != null) {
				for (int enemyIndex = 0; enemyIndex < spriteIndex.length; enemyIndex++) {
					if (bgTiles[enemyIndex] > 4 || enemyHp[enemyIndex] <= 0 || Math.abs(enemyX[enemyIndex] - super.posX) > 64 || Math.abs(enemyY[enemyIndex] - super.posY) > 64) {
						continue;
					} else {
						// On frame 5 of action 16, every enemy within 30 pixels is hit, with no
						// box test.
						if (super.spriteData[2] == 16 && super.spriteData[1] == 5) {
							alerted[enemyIndex] = GameCanvas.circlesOverlap(super.posX, super.posY, 30, enemyX[enemyIndex], enemyY[enemyIndex], monsterStats[bgTiles[enemyIndex]][0]);
						} else {
							// Otherwise the player's flag box is tested against the enemy's
							// current anchor box, mirrored for its facing; a zero-size box on
							// either side means no hit.
							short[] enemyHitbox = animations[spriteIndex[enemyIndex]].getAnchor(animations[spriteIndex[enemyIndex]].getActionPage(enemyAnimRows[enemyIndex], animTick[enemyIndex]));
							if (enemyDirections[enemyIndex] == -3 || enemyDirections[enemyIndex] == -4) {
								int temp = -enemyHitbox[2];
								enemyHitbox[2] = (short) -enemyHitbox[0];
								enemyHitbox[0] = (short) temp;
							}
							enemyHitbox[2] = (short) (enemyHitbox[2] - enemyHitbox[0]);
							enemyHitbox[3] = (short) (enemyHitbox[3] - enemyHitbox[1]);
							if ((enemyHitbox[2] == 0 && enemyHitbox[3] == 0) || (super.tileFlags[2] == 0 && super.tileFlags[3] == 0)) {
								continue;
							}
							alerted[enemyIndex] = GameCanvas.rectsOverlap(super.posX + super.tileFlags[0], super.posY + super.tileFlags[1], super.tileFlags[2], super.tileFlags[3], enemyX[enemyIndex] + enemyHitbox[0], enemyY[enemyIndex] + enemyHitbox[1], enemyHitbox[2], enemyHitbox[3]);
						}
						if (alerted[enemyIndex]) {
							// Base damage is 120% of getBoundary(3): 25 gives 30. Action 16 adds
							// 30 (60), and action 17 doubles and adds 30 (90). Action 18 and
							// ordinary attacks subtract the enemy's level-based column from
							// enemyTable, while action 19 keeps the base.
							int hitChance = getBoundary((byte) 3) * 120 / 100;
							if (actionId == 16) {
								hitChance = hitChance + 30;
							} else if (actionId == 17) {
								hitChance = (hitChance << 1) + 30;
							} else if (actionId == 18) {
								hitChance = hitChance - enemyTable[bgTiles[enemyIndex]][(enemyLevels[enemyIndex] - 1) * 5 + 1];
							} else if (actionId != 19) {
								hitChance = hitChance - enemyTable[bgTiles[enemyIndex]][(enemyLevels[enemyIndex] - 1) * 5 + 1];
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
							enemyHp[enemyIndex] = (short) (enemyHp[enemyIndex] - (hitChance + GameCanvas.randomRange(-2, 2) > 0 ? hitChance : 1));
							if (enemyHp[enemyIndex] <= 0) {
								enemyHp[enemyIndex] = 0;
							}
							// Each hit refreshes the streak window and raises the hit counter,
							// capped at 99.
							blinkPhase = ALERT_DURATION;
							if (super.imageData[15] < 99) {
								super.imageData[15]++;
							}
							super.ready = actionId == 18;
							behavior[enemyIndex] = 1;
							behaviorTimer[enemyIndex] = monsterStats[bgTiles[enemyIndex]][4];
							byte enemyType = bgTiles[enemyIndex];
							// The knockback starts from the player's leftover step. Action 16
							// after frame 5 pushes radially, decaying from 10/5 at frame 6; other
							// attacks push along the player's facing by monsterStats column 3,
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
										moveX = (byte) (moveX + monsterStats[enemyType][3]);
										moveY = (byte) (moveY - (monsterStats[enemyType][3] >> 1));
										break;
									case -3:
										moveX = (byte) (moveX + monsterStats[enemyType][3]);
										moveY = (byte) (moveY + (monsterStats[enemyType][3] >> 1));
										break;
									case 3:
										moveX = (byte) (moveX - monsterStats[enemyType][3]);
										moveY = (byte) (moveY - (monsterStats[enemyType][3] >> 1));
										break;
									case 4:
										moveX = (byte) (moveX - monsterStats[enemyType][3]);
										moveY = (byte) (moveY + (monsterStats[enemyType][3] >> 1));
										break;
									default:
										break;
								}
							}
							// Actions 17 and 18 never move the struck enemy, and neither does a
							// target that collidesWith rejects.
							if (actionId == 17 || actionId == 18 || !collidesWith(enemyX[enemyIndex] + moveX, enemyY[enemyIndex] + moveY)) {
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
}
