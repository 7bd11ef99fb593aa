/**
 * Runs the per-frame script of a chain of challenge stages, each described by one row of
 * challengeConfig. The row's first byte picks the mode: 0 saves and leaves, 1 is a talk scene with
 * placed enemies, 2 is a randomly generated dungeon of several floors, and 3 is a fixed fight map.
 * updateScript first handles the player's defeat and any pending stage entry (cScrMap), and
 * otherwise runs the checks of the current mode. stageID, eventDone, encounterArray, gridData with
 * gridRow/gridCol, corridorDir and exitDirection carry state between frames, and between the room,
 * corridor and floor changes that setStage, loadMonsters, resetArrays and generateGrid carry out.
 */
public final class DungeonScreen extends BaseScreen {
   private byte subState;
   private String[] imageFiles = {"", "f2.png"};
   // Exits of the current dungeon room: up, left, right, down.
   private boolean doorUp;
   private boolean doorLeft;
   private boolean doorRight;
   private boolean doorDown;
   private short[] frameData;
   private byte[] mapData;
   private short tileW;
   private short tileH;
   private short mapWidth;
   private short mapHeight;
   /**
    * Starts at -1 so that the first setStage call is never skipped by the mapId comparisons in
    * updateScript.
    */
   private byte mapId = -1;
   private byte stage;
   private SpriteSheet[] spriteSheets;
   /**
    * Kind of each spawned monster; kind 8 is the last-floor target, which is always placed at the
    * map centre.
    */
   private byte[] monsterTiles;
   /**
    * enemySkin, enemyFrame, enemyAction, enemyDir, enemyHp, enemyX and enemyY are parallel arrays
    * indexed by enemy number. They are filled after loadMonsters, and every loop treats
    * enemyFrame.length as the enemy count.
    */
   private byte[] enemySkin;
   private byte[] enemyFrame;
   private byte[] enemyAction;
   private byte[] enemyDir;
   private short[] enemyHp;
   private short[] enemyX;
   private short[] enemyY;
   // Monsters still to be spawned after the first batch of five.
   private byte pendingMonsters;
   public byte state = 0;
   private short animTimer;
   /**
    * Direction the player must face to leave the current map: 3 is up (row - 1), -3 down (row +
    * 1), 4 right (col + 1), -4 left (col - 1). 0 means no exit is pending.
    */
   private byte exitDirection = 0;
   /**
    * Rooms of the current floor, indexed [row][col]; 0 is no room, and any other value minus one
    * is the room layout and map offset within the zone.
    */
   private byte[][] gridData;
   private byte startX;
   private byte startY;
   private byte endX;
   private byte endY;
   /**
    * -1 while no dialog is open; the all-events-done checks wait for both this and eventId to be
    * -1.
    */
   private short activeDialog = -1;
   /**
    * Event to run next, taken from challengeConfig or encounterArray; -1 means none.
    */
   private byte eventId = -1;
   private final String[] names = new String[] {"森林", "净土", "遗迹", "山岩"};
   private byte[][] challengeConfig;
   // Set when the scene described by challengeConfig[stageID] is to be entered.
   private boolean cScrMap;
   /**
    * False on the first pass after cScrMap is set, so that the opening event runs before the stage
    * is built.
    */
   private boolean challengeReady;
   private byte stageID = -1;
   /**
    * Index into encounterData for the current dungeon floor; the last floor, encounterData.length
    * - 1, holds the targets.
    */
   private byte floor = -1;
   private byte gridCol;
   private byte gridRow;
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
   private byte[] encounterArray;
   /**
    * Per floor: [gridArg1, gridArg2, encounter percent, then triples of cumulative threshold,
    * monster type, monster level].
    */
   private byte[][] encounterData;
   private byte targetIndex;
   /**
    * Index in the stage row of the target block that follows the last floor block.
    */
   private short targetOffset;
   private String message;
   /**
    * Frames left to show message; while it is nonzero, defeat handling and stage entry wait.
    */
   private byte msgTimer;
   public int cursor2 = 0;

   /**
    * Called each frame. It returns early after any teardown or stage change, so later steps never
    * see the nulled or replaced state.
    */
   private final void updateScript() throws Exception {
      // Action code -14 cancels any pending exit.
      if (super.playerAction[3] == -14) {
         this.exitDirection = 0;
      }

      // Defeat: once playerStats[2] falls below zero and the message has finished, all player and
      // map state is dropped and state becomes 2. The return is needed because every array used
      // below is now null.
      if (super.playerStats[2] < 0 && this.msgTimer == 0) {
         this.mapId = -1;
         this.frameData = null;
         this.mapData = null;
         this.resetArrays();
         super.playerInputLocked = false;
         super.isPaused = false;
         super.engine = null;
         super.playerAnim = null;
         super.playerAction = null;
         super.requestedScreenId = null;
         super.flag = null;
         super.playerStats = null;
         this.stage = 0;
         this.pendingStage = null;
         this.eventDone = null;
         this.cScrMap = false;
         this.state = 2;
         this.cursor2 = 0;
         return;
      }

      // Stage entry runs in two passes, one frame apart, so the opening event fires before the
      // player is moved into the new scene.
      if (this.cScrMap && this.msgTimer == 0) {
         // The first pass only shows the scene's opening event.
         if (!this.challengeReady) {
            this.challengeReady = true;
            // Modes other than 0 take their opening event from byte 2 and mode 0 from byte 1. For
            // example, a row starting {2, 7, 9, ...} gives eventId 9.
            this.eventId = this.challengeConfig[this.stageID][0] != 0
               ? this.challengeConfig[this.stageID][2]
               : this.challengeConfig[this.stageID][1];
            return;
         }

         this.cScrMap = false;
         this.corridorDir = 0;
         this.exitDirection = 0;
         this.pendingMonsters = 0;
         // Clears the previous stage's enemies before the new mode spawns its own.
         this.resetArrays();
         super.playerAnim[5] = -15;
         super.playerAction[2] = -15;
         super.playerAction[3] = -13;
         super.playerStats[16] = 0;
         super.playerAnim[1] = super.playerAnim[2] = super.playerAnim[3] = 0;
         // Facing 4 or -3 selects frame 0; any other facing selects frame 22.
         super.playerAnim[0] = (byte)(super.playerAnim[4] != 4 && super.playerAnim[4] != -3 ? 22 : 0);
         // Mode 0 ends the chain: the stage is saved through syncRecordStore, then the same
         // teardown as defeat runs, with stageID reset to 0 and floor to -1.
         if (this.challengeConfig[this.stageID][0] == 0) {
            this.syncRecordStore(this.stageID);
            this.mapId = -1;
            this.frameData = null;
            this.mapData = null;
            super.playerInputLocked = false;
            super.isPaused = false;
            super.engine = null;
            super.playerAnim = null;
            super.playerAction = null;
            super.requestedScreenId = null;
            super.flag = null;
            super.playerStats = null;
            this.stage = 0;
            this.stageID = 0;
            this.floor = -1;
            this.pendingStage = null;
            this.eventDone = null;
            this.cScrMap = false;
            this.state = 2;
            this.cursor2 = 0;
         } else if (this.challengeConfig[this.stageID][0] == 1) {
            this.gridData = null;
            // playerStats[2] and [4] are refilled from getBoundary(1) and getBoundary(2) on entry
            // to a talk scene.
            super.playerStats[2] = (short)this.getBoundary((byte)1);
            super.playerStats[4] = (short)this.getBoundary((byte)2);
            // Talk scenes always use map 5; it is reloaded only if another map is showing.
            if (this.mapId != 5) {
               this.setStage((byte)5);
            }

            // Builds triples for loadMonsters: the kind, a second byte fixed at 1, and the count.
            // The counts are summed, so eventDone gets one flag per enemy.
            byte[] monsterSpec = new byte[this.challengeConfig[this.stageID][5] * 3];
            byte monsterCount = 0;

            for (int i = 0; i < this.challengeConfig[this.stageID][5]; i++) {
               monsterSpec[i * 3] = this.challengeConfig[this.stageID][5 + 2 * i + 1];
               monsterSpec[i * 3 + 1] = 1;
               monsterSpec[i * 3 + 2] = this.challengeConfig[this.stageID][5 + 2 * i + 2];
               monsterCount += this.challengeConfig[this.stageID][5 + 2 * i + 2];
            }

            this.loadMonsters(monsterSpec);
            this.eventDone = new byte[monsterCount];

            for (int i = 0; i < monsterCount; i++) {
               // Per-enemy bytes +1 to +7: direction, frame, action, tile x, tile y, pixel x
               // offset, pixel y offset. For example, a tile x of 3 with offset 4 and tileW 16
               // gives x = 52.
               this.enemyDir[i] = this.challengeConfig[this.stageID][5 + 2 * this.challengeConfig[this.stageID][5] + 11 * i + 1];
               this.enemyFrame[i] = this.challengeConfig[this.stageID][5 + 2 * this.challengeConfig[this.stageID][5] + 11 * i + 2];
               this.enemyAction[i] = this.challengeConfig[this.stageID][5 + 2 * this.challengeConfig[this.stageID][5] + 11 * i + 3];
               this.enemyX[i] = (short)(
                  this.challengeConfig[this.stageID][5 + 2 * this.challengeConfig[this.stageID][5] + 11 * i + 4] * this.tileW
                     + this.challengeConfig[this.stageID][5 + 2 * this.challengeConfig[this.stageID][5] + 11 * i + 6]
               );
               this.enemyY[i] = (short)(
                  this.challengeConfig[this.stageID][5 + 2 * this.challengeConfig[this.stageID][5] + 11 * i + 5] * this.tileH
                     + this.challengeConfig[this.stageID][5 + 2 * this.challengeConfig[this.stageID][5] + 11 * i + 7]
               );
               // Talking enemies get 30000 hit points.
               this.enemyHp[i] = 30000;
            }
         } else if (this.challengeConfig[this.stageID][0] == 2) {
            super.playerStats[16] = 0;
            this.floor = 0;
            this.encounterData = null;
            this.encounterArray = null;
            this.generateGrid(this.challengeConfig[this.stageID][7], this.challengeConfig[this.stageID][8]);
            this.doorUp = this.gridRow > 0 && this.gridData[this.gridRow - 1][this.gridCol] != 0;
            this.doorLeft = this.gridCol > 0 && this.gridData[this.gridRow][this.gridCol - 1] != 0;
            this.doorRight = this.gridCol < this.gridData[this.gridRow].length - 1 && this.gridData[this.gridRow][this.gridCol + 1] != 0;
            this.doorDown = this.gridRow < this.gridData.length - 1 && this.gridData[this.gridRow + 1][this.gridCol] != 0;
            // The map id is zone * 5 plus the room value minus one. For example, zone 2 and room
            // value 3 give map 12.
            this.setStage((byte)(this.challengeConfig[this.stageID][5] * 5 + this.gridData[this.gridRow][this.gridCol] - 1));
            // The first room is entered at its centre, not at a door.
            super.playerX = (short)(this.mapWidth >> 1);
            super.playerY = (short)(this.mapHeight >> 1);
            super.lastTouchTime = super.playerX;
            super.lastTouchDirection = super.playerY;
            this.message = "    " + this.names[this.challengeConfig[this.stageID][5]] + " 第1层";
            this.msgTimer = 20;
            // offset points one byte before each floor block, so the block is read from offset +
            // 1.
            short offset = 6;
            this.encounterData = new byte[this.challengeConfig[this.stageID][6]][];

            // Each floor: three header bytes, then encounter triples up to the one whose chance reaches 100.
            for (int i = 0; i < this.encounterData.length; i++) {
               // A nonzero encounter percent means the block carries encounter triples. Counting
               // stops at the first threshold of 100 or more, and that triple is included.
               if (this.challengeConfig[this.stageID][offset + 3] != 0) {
                  byte count = 0;

                  while (this.challengeConfig[this.stageID][offset + 3 + count * 3 + 1] < 100) {
                     count++;
                  }

                  // For example, thresholds 60 then 100 give count 1, a 9-byte block, and offset
                  // moves on by 9.
                  this.encounterData[i] = new byte[3 + (count + 1) * 3];
                  System.arraycopy(this.challengeConfig[this.stageID], offset + 1, this.encounterData[i], 0, this.encounterData[i].length);
                  offset += 3 + 3 * (count + 1);
               } else {
                  this.encounterData[i] = new byte[3];
                  System.arraycopy(this.challengeConfig[this.stageID], offset + 1, this.encounterData[i], 0, 3);
                  offset += 3;
               }
            }

            this.targetOffset = (short)(offset + 1);
            // Target kind 1 is placed here only when the first floor is also the last; otherwise
            // the floor-change code places the targets.
            if (this.challengeConfig[this.stageID][this.targetOffset] == 1 && this.floor == this.encounterData.length - 1) {
               this.encounterArray = new byte[2 + this.challengeConfig[this.stageID][this.targetOffset + 1] * 4];
               this.encounterArray[0] = this.challengeConfig[this.stageID][this.targetOffset];
               this.encounterArray[1] = this.challengeConfig[this.stageID][this.targetOffset + 1];
               this.eventDone = new byte[this.challengeConfig[this.stageID][this.targetOffset + 1]];

               // Place each target in a random occupied room other than the start room.
               for (byte target = 0; target < this.challengeConfig[this.stageID][this.targetOffset + 1]; target++) {
                  while (true) {
                     // Rolls random cells until one holds a room that is not the start cell.
                     byte row = (byte)BaseScreen.randomRange(0, this.gridData.length - 1);
                     byte col = (byte)BaseScreen.randomRange(0, this.gridData[0].length - 1);
                     if (this.gridData[row][col] != 0
                        && (col != this.startX || row != this.startY)) {
                        this.encounterArray[2 + target * 4 + 0] =
                           this.challengeConfig[this.stageID][this.targetOffset + 2 + target * 2 + 0];
                        this.encounterArray[2 + target * 4 + 1] =
                           this.challengeConfig[this.stageID][this.targetOffset + 2 + target * 2 + 1];
                        this.encounterArray[2 + target * 4 + 2] = col;
                        this.encounterArray[2 + target * 4 + 3] = row;
                        this.eventDone[target] = 0;
                        break;
                     }
                  }
               }

               return;
            }

            // Any other target kind has a single flag, and its three bytes are copied as they are.
            this.eventDone = new byte[1];
            this.encounterArray = new byte[]{
               this.challengeConfig[this.stageID][this.targetOffset],
               this.challengeConfig[this.stageID][this.targetOffset + 1],
               this.challengeConfig[this.stageID][this.targetOffset + 2]
            };
         } else if (this.challengeConfig[this.stageID][0] == 3) {
            this.gridData = null;
            if (this.mapId != this.challengeConfig[this.stageID][4]) {
               this.setStage(this.challengeConfig[this.stageID][4]);
            }

            byte[] monsterSpec = new byte[this.challengeConfig[this.stageID][5] * 3];
            byte monsterCount = 0;

            for (int i = 0; i < this.challengeConfig[this.stageID][5]; i++) {
               monsterSpec[i * 3] = this.challengeConfig[this.stageID][5 + 3 * i + 1];
               monsterSpec[i * 3 + 1] = this.challengeConfig[this.stageID][5 + 3 * i + 2];
               monsterSpec[i * 3 + 2] = this.challengeConfig[this.stageID][5 + 3 * i + 3];
               monsterCount += monsterSpec[i * 3 + 2];
            }

            this.loadMonsters(monsterSpec);

            for (int i = 0; i < monsterCount; i++) {
               this.enemyDir[i] = this.challengeConfig[this.stageID][5 + this.challengeConfig[this.stageID][5] * 3 + 5 * i + 1];
               // Facing 4 or -3 uses frame 0; the other facings start at the middle of the skin's
               // frame list.
               this.enemyFrame[i] = this.enemyDir[i] != 4 && this.enemyDir[i] != -3
                  ? (byte)(this.spriteSheets[this.enemySkin[i]].frames.length >> 1)
                  : 0;
               this.enemyAction[i] = 0;
               this.enemyX[i] = (short)(
                  this.challengeConfig[this.stageID][5 + this.challengeConfig[this.stageID][5] * 3 + 5 * i + 2]
                        * this.tileW
                     + this.challengeConfig[this.stageID][5 + this.challengeConfig[this.stageID][5] * 3 + 5 * i + 4]
               );
               this.enemyY[i] = (short)(
                  this.challengeConfig[this.stageID][5 + this.challengeConfig[this.stageID][5] * 3 + 5 * i + 3]
                        * this.tileH
                     + this.challengeConfig[this.stageID][5 + this.challengeConfig[this.stageID][5] * 3 + 5 * i + 5]
               );
            }
         }
      } else if (this.challengeConfig[this.stageID][0] == 1) {
         byte nextStage = -1;
         boolean immediate = false;
         // The player talks to the enemy in front of him.
         if (super.playerScreenState != -1 && this.hasKey(16, (byte)1) && (
               super.playerAnim[4] == 4
                  && this.enemyX[super.playerScreenState] < super.playerX
                  && this.enemyY[super.playerScreenState] > super.playerY
                  || super.playerAnim[4] == 3
                     && this.enemyX[super.playerScreenState] < super.playerX
                     && this.enemyY[super.playerScreenState] < super.playerY
                  || super.playerAnim[4] == -3
                     && this.enemyX[super.playerScreenState] > super.playerX
                     && this.enemyY[super.playerScreenState] > super.playerY
                  || super.playerAnim[4] == -4
                     && this.enemyX[super.playerScreenState] > super.playerX
                     && this.enemyY[super.playerScreenState] < super.playerY
            )) {
            // The enemy turns to face the player by taking the opposite direction.
            this.enemyDir[super.playerScreenState] = (byte)(-super.playerAnim[4]);
            this.enemyFrame[super.playerScreenState] = this.enemyDir[super.playerScreenState] != 4 && this.enemyDir[super.playerScreenState] != -3
               ? (byte)(this.spriteSheets[this.enemySkin[super.playerScreenState]].frames.length >> 1)
               : 0;
            // Record byte +8 is the first-talk event and +9 the event for later talks, chosen by
            // the enemy's eventDone flag.
            this.eventId = this.challengeConfig[this.stageID]
               [5
                  + 2 * this.challengeConfig[this.stageID][5]
                  + 11 * super.playerScreenState
                  + (this.eventDone[super.playerScreenState] == 0 ? 8 : 9)];
            this.eventDone[super.playerScreenState] = 1;
            // -127 in byte +10 means talking to this enemy leads to no stage; otherwise byte +11
            // equal to 1 makes the change immediate.
            if (this.challengeConfig[this.stageID]
                  [5 + 2 * this.challengeConfig[this.stageID][5] + 11 * super.playerScreenState + 10]
               != -127) {
               nextStage = this.challengeConfig[this.stageID]
                  [5 + 2 * this.challengeConfig[this.stageID][5] + 11 * super.playerScreenState + 10];
               if (this.challengeConfig[this.stageID]
                     [5 + 2 * this.challengeConfig[this.stageID][5] + 11 * super.playerScreenState + 11]
                  == 1) {
                  immediate = true;
               }
            }
         }

         // Checked only when no event or dialog is running. A missing eventDone array counts as
         // not done.
         if (this.eventId == -1 && this.activeDialog == -1) {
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
               nextStage = this.challengeConfig[this.stageID][3];
               if (this.challengeConfig[this.stageID][4] == 1) {
                  immediate = true;
               }
            }
         }

         if (nextStage != -1) {
            if (immediate) {
               this.stageID = nextStage;
               this.cScrMap = true;
               this.challengeReady = false;
            } else {
               this.cScrMap = false;
               if (this.pendingStage == null) {
                  this.pendingStage = new byte[]{nextStage};
               } else {
                  this.pendingStage[0] = nextStage;
               }
            }
         }

         // The delayed stage starts when the player faces the pending exit direction.
         if (this.exitDirection != 0 && super.playerAnim[4] == this.exitDirection && this.pendingStage != null) {
            this.exitDirection = 0;
            this.corridorDir = 0;
            this.stageID = this.pendingStage[0];
            this.cScrMap = true;
            this.challengeReady = false;
            this.pendingStage = null;
            return;
         }
      } else if (this.challengeConfig[this.stageID][0] == 3) {
         // Mode 3 ends when playerAnim[2] reaches 0 while action code -13, set on entry, is still
         // in place; byte 3 is the next stage.
         if (super.playerAnim[2] == 0 && super.playerAction[3] == -13) {
            this.stageID = this.challengeConfig[this.stageID][3];
            this.cScrMap = true;
            this.challengeReady = false;
            return;
         }
      } else if (this.challengeConfig[this.stageID][0] == 2) {
         byte nextStage = -1;
         if (this.eventId == -1 && this.activeDialog == -1) {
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
               nextStage = this.challengeConfig[this.stageID][3];
            }
         }

         if (nextStage != -1) {
            this.stageID = nextStage;
            this.cScrMap = true;
            this.challengeReady = false;
            return;
         }

         // Leaving a corridor at its far end: check for the floor's exit room.
         if (this.exitDirection != 0 && this.corridorDir == this.exitDirection && super.playerAnim[4] == this.exitDirection) {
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

            if (col == this.endX && row == this.endY) {
               this.resetArrays();
               // On any floor but the last, reaching the end cell builds the next floor from that
               // floor's grid arguments.
               if (this.floor < this.challengeConfig[this.stageID][6] - 1) {
                  this.floor++;
                  this.generateGrid(this.encounterData[this.floor][0], this.encounterData[this.floor][1]);
                  this.doorUp = this.gridRow > 0 && this.gridData[this.gridRow - 1][this.gridCol] != 0;
                  this.doorLeft = this.gridCol > 0 && this.gridData[this.gridRow][this.gridCol - 1] != 0;
                  this.doorRight = this.gridCol < this.gridData[this.gridRow].length - 1 && this.gridData[this.gridRow][this.gridCol + 1] != 0;
                  this.doorDown = this.gridRow < this.gridData.length - 1 && this.gridData[this.gridRow + 1][this.gridCol] != 0;
                  byte room = (byte)(this.gridData[this.gridRow][this.gridCol] - 1);
                  // The player is placed at the door of the new room opposite the travel
                  // direction, using tile coordinates from bytes 4 to 11 of roomLayouts[room]. For
                  // example, going right with byte 7 at 5 and tileH 16 gives y = (5 + 3) * 16 + 8
                  // = 136.
                  switch (this.exitDirection) {
                     case -4:
                        this.doorRight = true;
                        super.playerX = (short)(this.roomLayouts[room][8] * this.tileW + this.tileW);
                        super.playerY = (short)(this.roomLayouts[room][9] * this.tileH);
                        break;
                     case -3:
                        this.doorUp = true;
                        super.playerX = (short)((this.roomLayouts[room][4] + 1) * this.tileW);
                        super.playerY = (short)((this.roomLayouts[room][5] + 3) * this.tileH + (this.tileH >> 1));
                        break;
                     case 3:
                        this.doorDown = true;
                        super.playerX = (short)(this.roomLayouts[room][10] * this.tileW);
                        super.playerY = (short)(this.roomLayouts[room][11] * this.tileH);
                        break;
                     case 4:
                        this.doorLeft = true;
                        super.playerX = (short)(this.roomLayouts[room][6] * this.tileW);
                        super.playerY = (short)((this.roomLayouts[room][7] + 3) * this.tileH + (this.tileH >> 1));
                        break;
                     default:
                        break;
                  }

                  // Door flags are worked out again from the grid once the new room is loaded.
                  this.setStage((byte)(this.challengeConfig[this.stageID][5] * 5 + this.gridData[this.gridRow][this.gridCol] - 1));
                  this.doorUp = this.gridRow > 0 && this.gridData[this.gridRow - 1][this.gridCol] != 0;
                  this.doorLeft = this.gridCol > 0 && this.gridData[this.gridRow][this.gridCol - 1] != 0;
                  this.doorRight = this.gridCol < this.gridData[this.gridRow].length - 1 && this.gridData[this.gridRow][this.gridCol + 1] != 0;
                  this.doorDown = this.gridRow < this.gridData.length - 1 && this.gridData[this.gridRow + 1][this.gridCol] != 0;
                  super.lastTouchTime = super.playerX;
                  super.lastTouchDirection = super.playerY;
                  this.exitDirection = 0;
                  this.message = "     " + this.names[this.challengeConfig[this.stageID][5]] + " 第" + (this.floor + 1) + "层";
                  this.msgTimer = 20;
                  // Kind 1 targets are spread over the last floor as soon as it is entered.
                  if (this.floor == this.encounterData.length - 1
                     && this.challengeConfig[this.stageID][this.targetOffset] == 1) {
                     this.encounterArray = new byte[2 + this.challengeConfig[this.stageID][this.targetOffset + 1] * 4];
                     this.encounterArray[0] = this.challengeConfig[this.stageID][this.targetOffset];
                     this.encounterArray[1] = this.challengeConfig[this.stageID][this.targetOffset + 1];
                     this.eventDone = new byte[this.challengeConfig[this.stageID][this.targetOffset + 1]];

                     for (byte target = 0; target < this.challengeConfig[this.stageID][this.targetOffset + 1]; target++) {
                        while (true) {
                           byte targetRow = (byte)BaseScreen.randomRange(0, this.gridData.length - 1);
                           byte targetCol = (byte)BaseScreen.randomRange(0, this.gridData[0].length - 1);
                           if (this.gridData[targetRow][targetCol] != 0
                              && (targetCol != this.startX || targetRow != this.startY)) {
                              this.encounterArray[2 + target * 4 + 0] =
                                 this.challengeConfig[this.stageID][this.targetOffset + 2 + target * 2 + 0];
                              this.encounterArray[2 + target * 4 + 1] =
                                 this.challengeConfig[this.stageID][this.targetOffset + 2 + target * 2 + 1];
                              this.encounterArray[2 + target * 4 + 2] = targetCol;
                              this.encounterArray[2 + target * 4 + 3] = targetRow;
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
               if (this.encounterArray[0] == 3 && this.floor == this.encounterData.length - 1) {
                  this.eventId = this.encounterArray[2];
                  this.eventDone[0] = 1;
                  return;
               }
            }
         }

         // Talking to the spawned target on the last floor uses the same facing test as mode 1.
         if (this.floor == this.encounterData.length - 1
            && super.playerScreenState != -1
            && this.hasKey(16, (byte)1)
            && (
               super.playerAnim[4] == 4
                  && this.enemyX[super.playerScreenState] < super.playerX
                  && this.enemyY[super.playerScreenState] > super.playerY
                  || super.playerAnim[4] == 3
                     && this.enemyX[super.playerScreenState] < super.playerX
                     && this.enemyY[super.playerScreenState] < super.playerY
                  || super.playerAnim[4] == -3
                     && this.enemyX[super.playerScreenState] > super.playerX
                     && this.enemyY[super.playerScreenState] > super.playerY
                  || super.playerAnim[4] == -4
                     && this.enemyX[super.playerScreenState] > super.playerX
                     && this.enemyY[super.playerScreenState] < super.playerY
            )) {
            // A kind 1 target gets hit points of -1; other kinds only turn to face the player.
            if (this.encounterArray[0] == 1) {
               this.enemyHp[super.playerScreenState] = -1;
            } else {
               this.enemyDir[super.playerScreenState] = (byte)(-super.playerAnim[4]);
               this.enemyFrame[super.playerScreenState] = this.enemyDir[super.playerScreenState] != 4 && this.enemyDir[super.playerScreenState] != -3
                  ? (byte)(this.spriteSheets[this.enemySkin[super.playerScreenState]].frames.length >> 1)
                  : 0;
            }

            // The event is the target's second config byte; targetIndex was set when its room was
            // entered.
            this.eventId = this.encounterArray[2 + this.targetIndex * 4 + 1];
            this.eventDone[this.targetIndex] = 1;
         }

         // Moving on from a room into a corridor, or from a corridor into a room.
         if (!this.cScrMap && this.eventId == -1 && this.exitDirection != 0 && super.playerAnim[4] == this.exitDirection) {
            this.resetArrays();
            boolean spawn = true;
            // Maps come in groups of five per zone; offsets 3 and 4 are used for corridors here.
            byte zone = (byte)(this.mapId / 5);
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

               this.doorUp = this.gridRow > 0 && this.gridData[this.gridRow - 1][this.gridCol] != 0;
               this.doorLeft = this.gridCol > 0 && this.gridData[this.gridRow][this.gridCol - 1] != 0;
               this.doorRight = this.gridCol < this.gridData[this.gridRow].length - 1 && this.gridData[this.gridRow][this.gridCol + 1] != 0;
               this.doorDown = this.gridRow < this.gridData.length - 1 && this.gridData[this.gridRow + 1][this.gridCol] != 0;
               this.corridorDir = 0;
               byte room = (byte)(this.gridData[this.gridRow][this.gridCol] - 1);
               nextMap = (byte)(zone * 5 + room);
               switch (this.exitDirection) {
                  case -4:
                     super.playerX = (short)(this.roomLayouts[room][8] * this.tileW + this.tileW);
                     super.playerY = (short)(this.roomLayouts[room][9] * this.tileH);
                     break;
                  case -3:
                     super.playerX = (short)((this.roomLayouts[room][4] + 1) * this.tileW);
                     super.playerY = (short)((this.roomLayouts[room][5] + 3) * this.tileH + (this.tileH >> 1));
                     break;
                  case 3:
                     super.playerX = (short)(this.roomLayouts[room][10] * this.tileW);
                     super.playerY = (short)(this.roomLayouts[room][11] * this.tileH);
                     break;
                  case 4:
                     super.playerX = (short)(this.roomLayouts[room][6] * this.tileW);
                     super.playerY = (short)((this.roomLayouts[room][7] + 3) * this.tileH + (this.tileH >> 1));
                     break;
                  default:
                     break;
               }

               // A room holding an unfinished kind 1 target spawns one kind 8 monster instead of a
               // random encounter.
               if (this.encounterArray[0] == 1 && this.floor == this.encounterData.length - 1) {
                  for (byte target = 0; target < this.encounterArray[1]; target++) {
                     if (this.gridCol == this.encounterArray[2 + target * 4 + 2]
                        && this.gridRow == this.encounterArray[2 + target * 4 + 3]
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
               this.doorUp = this.exitDirection == 3 || this.exitDirection == -3;
               this.doorDown = this.doorUp;
               this.doorLeft = !this.doorUp;
               this.doorRight = this.doorLeft;
               if (this.corridorDir != 4 && this.corridorDir != -4) {
                  nextMap = (byte)(zone * 5 + 4);
                  // Going up starts at tile (8, 13) and going down at (2, 6.5). For example, with
                  // tileH 16, going down gives y = 7 * 16 - 8 = 104.
                  super.playerX = (short)(this.tileW * (this.corridorDir == 3 ? 8 : 2));
                  super.playerY = (short)(this.corridorDir == 3 ? this.tileH * 13 : this.tileH * 7 - (this.tileH >> 1));
               } else {
                  nextMap = (byte)(zone * 5 + 3);
                  super.playerX = (short)(this.tileW * (this.corridorDir == 4 ? 8 : 2));
                  super.playerY = (short)(this.corridorDir == 4 ? this.tileH * 7 - (this.tileH >> 1) : this.tileH * 13);
               }
            }

            // Random encounter: pick the monster kind by a roll against the floor's cumulative chances.
            if (spawn && BaseScreen.randomRange(1, 100) <= this.encounterData[this.floor][2]) {
               byte index = 3;
               byte roll = (byte)BaseScreen.randomRange(1, 100);

               while (roll > this.encounterData[this.floor][index]) {
                  index += 3;
               }

               byte monsterType = this.encounterData[this.floor][index + 1];
               byte monsterLevel = this.encounterData[this.floor][index + 2];
               // Group size depends on where the player arrives: room value 1 gives 4 ± 1, value 2
               // gives 8 ± 2, other rooms 10 ± 3, and corridors 3 ± 1.
               if (this.corridorDir == 0) {
                  if (this.gridData[this.gridRow][this.gridCol] != 1) {
                     if (this.gridData[this.gridRow][this.gridCol] == 2) {
                        this.pendingMonsters = (byte)(8 + BaseScreen.randomRange(-2, 2));
                     } else {
                        this.pendingMonsters = (byte)(10 + BaseScreen.randomRange(-3, 3));
                     }
                  } else {
                     this.pendingMonsters = (byte)(4 + BaseScreen.randomRange(-1, 1));
                  }
               } else {
                  this.pendingMonsters = (byte)(3 + BaseScreen.randomRange(-1, 1));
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
            if (this.enemyFrame != null) {
               for (byte enemy = 0; enemy < this.enemyFrame.length; enemy++) {
                  // Re-rolls the position of each enemy on a blocked spot until it is walkable,
                  // with a random facing. A kind 8 target is always put back at the map centre.
                  while (!this.isWalkable(this.enemyX[enemy], this.enemyY[enemy])) {
                     this.enemyDir[enemy] = (new byte[]{4, -3, 3, -4})[BaseScreen.randomRange(0, 3)];
                     this.enemyFrame[enemy] = this.enemyDir[enemy] != 4 && this.enemyDir[enemy] != -3
                        ? (byte)(this.spriteSheets[this.enemySkin[enemy]].frames.length >> 1)
                        : 0;
                     this.enemyX[enemy] = (short)(
                        this.monsterTiles[enemy] == 8 ? this.mapWidth >> 1 : BaseScreen.randomRange(0, this.mapWidth)
                     );
                     this.enemyY[enemy] = (short)(
                        this.monsterTiles[enemy] == 8 ? this.mapHeight >> 1 : BaseScreen.randomRange(0, this.mapHeight)
                     );
                  }
               }
            }

            // lastTouchTime and lastTouchDirection take the player's new entry position.
            super.lastTouchTime = super.playerX;
            super.lastTouchDirection = super.playerY;
         }
      }
   }
}
