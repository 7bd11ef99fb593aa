/*
 * Loads and runs a dungeon level's monsters and their drops, with each creature stored as one
 * index across a set of parallel per-instance arrays. loadMonsters builds those arrays and a
 * sprite sheet per spec triple from packed resources. updateMonsters then runs once per tick over
 * every index. For each one it rolls a weighted behaviour from the player's distance, advances a
 * small action/event state machine over the sheet's animation rows, moves the creature diagonally,
 * tests its attack box against the player and handles death, drops and respawns. resetArrays drops
 * every per-level array so the next loadMonsters starts clean.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class DungeonScreen extends GameCanvas {
    private byte mode;
    private String[] imageNames = {"", "f2.png"};
    private boolean active;
    private short mapWidth;
    private short mapHeight;
    private byte[] rawData;
    private SpriteSheet[] sprites;
    private int[][] collisionGrid;
    /**
     * Set back to 0 whenever a monster's attack box lands on the player.
     */
    private byte blinkPhase;
    /**
     * Transition table for one monster type: each row starts with an action code and the animation
     * row it plays, then holds triples of (next action, immediate flag, event). For example, {2,
     * 2, 1, 0, -2, ...} says action 2 plays row 2, and on event -2 goes to action 1 only once the
     * row has finished, because its flag is 0. Row {5, 3} plays row 3 and has no way out.
     */
    private final byte[][] animFramesA = {{0, 0, 1, 1, -2, 1, 1, -3, 0, 0, -1, 2, 1, -4}, {1, 1, 1, 0, -2, 1, 0, -3, 0, 1, -1, 2, 1, -4}, {2, 2, 1, 0, -2, 1, 0, -3, 0, 0, -1, 2, 0, -4}, {5, 3}};
    /**
     * Indexed by monster type 0 to 4, the value kept in bgTiles, to pick the transition table that
     * updateMonsters walks.
     */
    private final byte[][][] animSets = {animFramesA, emptyFramesA, animFramesB, null, emptyFramesB};
    /**
     * Indexed by type. Entry 0 is the body radius that blocks a move onto the player, entry 1 is
     * the radius used in the proximity tests, and entry 2 is the step length per tick.
     */
    private static final byte[][] monsterStats = {{2, 14, 2, 2, 0}, new byte[0], {2, 14, 2, 2, 0}, new byte[0], new byte[0], {2, 12, 2, 2, 2}, {10, 12, 2, 2, 2}, new byte[0], {6, 6, 2, 2, 2}};
    /**
     * Sheet loaded once from it.png/it.ani and kept across levels, since resetArrays does not
     * clear it. It always fills the last animations slot and is used by type 8 and by every drop.
     */
    private SpriteSheet currentSprite;
    /**
     * One sheet per spec triple, plus the shared currentSprite in the final slot.
     */
    private SpriteSheet[] animations;
    /**
     * Holds each instance's type from the spec. Drops rewrite it to 8, which takes them out of the
     * monster logic because that needs a type of 4 or less.
     */
    private byte[] bgTiles;
    private byte[] enemyLevels;
    /**
     * Either 0 or 2; added to the proximity band times 3 to choose the itemTable row of behaviour
     * odds.
     */
    private byte[] itemFlags;
    /**
     * Index into animations for this instance, set to its spec triple's position.
     */
    private byte[] spriteIndex;
    /**
     * Current animation row in the sheet's actionPages, later moved into the half that matches the
     * facing.
     */
    private byte[] enemyAnimRows;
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
     * Diagonal direction code. Per tick, -4 means +x −y, -3 means +x +y, 3 means −x −y and 4 means
     * −x +y, so negating a code reverses the move.
     */
    private byte[] enemyDirections;
    /**
     * Last proximity band (0, 1 or 2) seen for this instance; -1 forces a fresh behaviour roll.
     */
    private byte[] chestFlags;
    private byte[] behavior;
    /**
     * Ticks left before the behaviour is re-rolled; it is only counted down while the band stays
     * the same.
     */
    private byte[] behaviorTimer;
    /**
     * Greater than 0 means alive, 0 means dying, and -1 means gone and waiting for a respawn;
     * drops are set to 1.
     */
    private short[] enemyHp;
    private short[] enemyX;
    private short[] enemyY;
    /**
     * One-shot flag consumed by updateMonsters. For types other than 0 and 1 it turns the creature
     * and fires event -6.
     */
    private boolean[] alerted;
    private boolean flyingBlocked;
    /**
     * Respawn budget: each gone instance that is brought back uses one point, and while any remain
     * spriteData[3] reads -14.
     */
    private byte actionPoints;
    /**
     * Type and slot of the last spec triple whose type is 4 or less.
     */
    private byte lastEnemyType;
    private byte lastEnemySlot;
    private short counter;
    /**
     * Set whenever the player's stats or a monster's death or drop state changes.
     */
    public boolean needsRedraw = true;

    /**
     * Drops every per-level array and asks the VM to collect garbage. It leaves currentSprite in
     * place so the next load can reuse it.
     */
    private final void resetArrays() {
        this.animations = null;
        this.bgTiles = null;
        this.enemyLevels = null;
        this.itemFlags = null;
        this.spriteIndex = null;
        this.enemyAnimRows = null;
        this.animTick = null;
        this.actionCode = null;
        this.enemyDirections = null;
        this.chestFlags = null;
        this.behavior = null;
        this.behaviorTimer = null;
        this.enemyHp = null;
        this.enemyX = null;
        this.enemyY = null;
        this.alerted = null;
        this.sprites = null;
        this.collisionGrid = null;
        System.gc();
    }

    // spec holds (type, level, count) triples
    private final void loadMonsters(byte[] spec) throws IOException {
        SpriteSheet[] anims;
        int slot;
        SpriteSheet sheet;

        // Loaded only on the first call; later levels reuse the cached sheet.
        if (this.currentSprite == null) {
            this.currentSprite = new SpriteSheet(loadImageWithPalette("it.png", null),
                new DataInputStream(new ByteArrayInputStream(readResource("it.ani"))));
            this.currentSprite.setClip(this.viewX, this.viewY, 128, 95);
        }

        // For example, spec {0, 1, 3, 8, 1, 2} gives three slots, 0 for the mini sheet, 1 for type
        // 8 and 2 for currentSprite, and five instances in total.
        this.animations = new SpriteSheet[spec.length / 3 + 1];
        this.animations[this.animations.length - 1] = this.currentSprite;

        byte total = 0;
        // The running total is narrowed to a byte on each step, so the spec's counts must add up
        // to 127 or less.
        for (int i = 0; i < spec.length; i += 3) {
            total = (byte) (total + spec[i + 2]);
        }

        this.bgTiles = new byte[total];
        this.enemyLevels = new byte[total];
        this.itemFlags = new byte[total];
        this.spriteIndex = new byte[total];
        this.enemyAnimRows = new byte[total];
        this.animTick = new byte[total];
        this.actionCode = new byte[total];
        this.enemyDirections = new byte[total];
        this.chestFlags = new byte[total];
        this.behavior = new byte[total];
        this.behaviorTimer = new byte[total];
        this.enemyHp = new short[total];
        this.enemyX = new short[total];
        this.enemyY = new short[total];
        this.alerted = new boolean[total];

        int idx = 0;
        for (int off = 0; off < spec.length; off += 3) {
            byte type = spec[off];
            byte param = spec[off + 1];
            // The last triple whose type is 4 or less wins.
            if (type <= 4) {
                this.lastEnemyType = type;
                this.lastEnemySlot = (byte) (off / 3);
            }

            switch (type) {
                case 0:
                    anims = this.animations;
                    slot = off / 3;
                    // Level 1 keeps the image's own colours, while any other level loads a palette
                    // file named from the prefix and that level number.
                    sheet = new SpriteSheet(loadImageWithPalette("mini.png", param == 1 ? null :
                        new StringBuffer().append("mini").append(param).append(".plt").toString()),
                        new DataInputStream(new ByteArrayInputStream(readResource("mini.ani"))));
                    anims[slot] = sheet;
                    break;
                case 2:
                    anims = this.animations;
                    slot = off / 3;
                    sheet = new SpriteSheet(loadImageWithPalette("knight.png", param == 1 ? null :
                        new StringBuffer().append("knight").append(param).append(".plt").toString()),
                        new DataInputStream(new ByteArrayInputStream(readResource("knight.ani"))));
                    anims[slot] = sheet;
                    break;
                case 5:
                case 6:
                    anims = this.animations;
                    slot = off / 3;
                    sheet = new SpriteSheet(loadImageWithPalette("NPC.png", null),
                        new DataInputStream(new ByteArrayInputStream(readResource("NPC.ani"))));
                    anims[slot] = sheet;
                    break;
                case 8:
                    anims = this.animations;
                    slot = off / 3;
                    // Type 8 reuses the shared sheet rather than loading its own.
                    sheet = this.currentSprite;
                    anims[slot] = sheet;
                    break;
            }

            // Only types 0, 2, 5, 6 and 8 fill their slot in the switch above, and this call needs
            // that slot filled.
            this.animations[off / 3].setClip(this.viewX, this.viewY, 128, 95);
            for (int j = 0; j < spec[off + 2]; j++) {
                this.bgTiles[idx] = type;
                this.enemyLevels[idx] = param;
                // Type 0 at level 1 or 4, and also level 0, uses column 0 of the behaviour odds;
                // every other instance uses column 2.
                this.itemFlags[idx] = (byte) (type == 0 && (param < 2 || param == 4) ? 0 : 2);
                this.actionCode[idx] = 0;
                this.enemyDirections[idx] = 4;
                this.chestFlags[idx] = (byte) -1;
                this.behavior[idx] = 1;
                this.behaviorTimer[idx] = 0;
                // Types above 4 start with 10 HP. Monsters take the fourth value of their level's
                // five-value block in enemyTable, so level 2 reads index 8.
                this.enemyHp[idx] = (short) (type > 4 ? 10 : this.enemyTable[type][(param - 1) * 5 + 3]);
                this.alerted[idx] = false;
                this.spriteIndex[idx] = (byte) (off / 3);
                this.enemyAnimRows[idx] = 0;
                this.animTick[idx] = 0;
                idx++;
            }
        }
    }

    /**
     * Runs one tick for every instance. Live monsters think, animate, move and attack; dying ones
     * play out and may leave a drop; gone ones respawn off-screen while actionPoints last.
     * spriteData[3] ends as -14 if any monster of type 4 or less is alive or any respawn is
     * pending, and as -13 otherwise.
     */
    private final void updateMonsters() {
        // Written before the null check, so spriteData[3] reads -13 even when no monsters are
        // loaded.
        this.spriteData[3] = -13;

        if (this.spriteIndex == null) return;

        for (int idx = 0; idx < this.spriteIndex.length; idx++) {
            // The && binds tighter than the ||, so a pending respawn alone keeps the flag at -14.
            if (this.actionPoints > 0 || this.enemyHp[idx] > 0 && this.bgTiles[idx] <= 4) {
                this.spriteData[3] = -14;
            }

            byte level = this.enemyLevels[idx];
            byte type = this.bgTiles[idx];

            // Only runs while animationType is 0. Gone instances (HP -1) and drops (type 8) skip
            // to the respawn branch below.
            if (this.animationType == 0 && this.enemyHp[idx] >= 0 && this.bgTiles[idx] <= 4) {
                SpriteSheet sheet = this.animations[this.spriteIndex[idx]];
                byte[][] frames = this.animSets[type];

                if (this.enemyHp[idx] != 0) {
                    this.spriteData[3] = -14;
                    int hits = 0;
                    // Band 0 means the player is out of range, 1 means within the wider circle of
                    // radius 20, and 2 means within the inner circle of radius 6.
                    if (circlesOverlap(this.posX, this.posY, 20, this.enemyX[idx], this.enemyY[idx], monsterStats[type][1])) {
                        hits = 1;
                        if (circlesOverlap(this.posX, this.posY, 6, this.enemyX[idx], this.enemyY[idx], monsterStats[type][1])) {
                            hits = 2;
                        }
                    }

                    // A new behaviour is rolled when the timer runs out or the band changes, and
                    // the new band is saved first.
                    if (this.behaviorTimer[idx] == 0 || this.chestFlags[idx] != hits) {
                        this.chestFlags[idx] = (byte) hits;

                        // Each itemTable row holds (chance out of 100, behaviour, duration)
                        // triples that are tried in order, and the first roll that passes wins. If
                        // none passes, the timer stays at 0, so the roll is repeated next tick.
                        pickBehavior:
                        for (int t = 0; t < this.itemTable[hits * 3 + this.itemFlags[idx]].length; t += 3) {
                            if (randomRange(1, 100) <= this.itemTable[hits * 3 + this.itemFlags[idx]][t]) {
                                this.behavior[idx] = this.itemTable[hits * 3 + this.itemFlags[idx]][t + 1];
                                // Behaviour 4 is kept only for type 4; other types fall back to 1.
                                if (this.behavior[idx] == 4 && type != 4) {
                                    this.behavior[idx] = 1;
                                }

                                this.behaviorTimer[idx] = this.itemTable[hits * 3 + this.itemFlags[idx]][t + 2];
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
                    // Negating playerStatus[4] gives the reverse diagonal of that code, and event
                    // -6 takes priority over the behaviour's own event.
                    if (this.alerted[idx] && this.bgTiles[idx] != 0 && this.bgTiles[idx] != 1) {
                        this.enemyDirections[idx] = (byte) (-this.playerStatus[4]);
                        animEvent = -6;
                        this.alerted[idx] = false;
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
                    for (int row = 0; row < frames.length; row++) {
                        // Only the first row for the current action is used, and if none of its
                        // triples match, the action and tick stay as they are.
                        if (frames[row][0] == this.actionCode[idx]) {
                            int j = 2;

                            while (true) {
                                if (j >= frames[row].length) {
                                    break findTransition;
                                }

                                // A triple fires on its event when its flag is 1, or once the
                                // current row has played all its pages. For example, in
                                // animFramesA, action 0 with event -4 jumps at once to action 2,
                                // and action 2 only leaves on -2, -3, -1 or -4 after its row
                                // finishes.
                                if ((frames[row][j + 1] == 1 || this.animTick[idx] == sheet.actionPages[this.enemyAnimRows[idx]].length) && animEvent == frames[row][j + 2]) {
                                    break;
                                }

                                j += 3;
                            }

                            // After a match, the row for the new action supplies its animation
                            // row, and the tick restarts at 0.
                            this.actionCode[idx] = frames[row][j];

                            for (int k = 0; k < frames.length; k++) {
                                if (frames[k][0] == this.actionCode[idx]) {
                                    this.enemyAnimRows[idx] = frames[k][1];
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
                                dx = dx + monsterStats[type][2];
                                dy = dy - (monsterStats[type][2] >> 1);
                                break;
                            case -3:
                                dx = dx + monsterStats[type][2];
                                dy = dy + (monsterStats[type][2] >> 1);
                                break;
                            case 3:
                                dx = dx - monsterStats[type][2];
                                dy = dy - (monsterStats[type][2] >> 1);
                                break;
                            case 4:
                                dx = dx - monsterStats[type][2];
                                dy = dy + (monsterStats[type][2] >> 1);
                        }

                        // Behaviour 5 backs off along the reverse of its heading.
                        if (this.behavior[idx] == 5) {
                            dx = -dx;
                            dy = -dy;
                        }
                    }

                    // The whole step is cancelled if it would push the body circle into the
                    // player's radius-6 circle or if collidesWith rejects the target point.
                    if (circlesOverlap(this.posX, this.posY, 6, this.enemyX[idx] + dx, this.enemyY[idx] + dy, monsterStats[type][0]) || !this.collidesWith(this.enemyX[idx] + dx, this.enemyY[idx] + dy)) {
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
                        short[] frame = sheet.getFlags(sheet.getActionPage(this.enemyAnimRows[idx], this.animTick[idx]));
                        // When facing +x (-3 or -4), the box is mirrored about the creature's x.
                        // For example, offsets 2..10 become −10..−2.
                        if (this.enemyDirections[idx] == -3 || this.enemyDirections[idx] == -4) {
                            short left = (short) (-frame[2]);
                            short right = (short) (-frame[0]);
                            frame[0] = left;
                            frame[2] = right;
                        }

                        // The corner pair becomes a width and height for rectsOverlap, and an
                        // all-zero size means the page has no attack box.
                        frame[2] = (short) (frame[2] - frame[0]);
                        frame[3] = (short) (frame[3] - frame[1]);
                        // A hit needs spriteData[1] to be -6, and setting it to -7 or -8 below
                        // means no other monster can hit until it is set back to -6 outside this
                        // method. Player states 3 and 16 to 19 are also never hit.
                        if ((frame[2] != 0 || frame[3] != 0) && this.playerStatus[2] != 3 && this.playerStatus[2] != 16 && this.playerStatus[2] != 17 && this.playerStatus[2] != 18 && this.playerStatus[2] != 19 && this.spriteData[1] == -6 && rectsOverlap(this.posX + this.tileMap[0], this.posY + this.tileMap[1], this.tileMap[2], this.tileMap[3], this.enemyX[idx] + frame[0], this.enemyY[idx] + frame[1], frame[2], frame[3])) {
                            if (this.imageData[2] > 0) {
                                // The attack is the first value of the level's enemyTable block
                                // and the defence is getBoundary(4). The first cut is attack minus
                                // defence, and never less than 1.
                                int damage = this.enemyTable[type][(this.enemyLevels[idx] - 1) * 5 + 0] - this.getBoundary((byte) 4);
                                this.imageData[2] = (short) (this.imageData[2] - (damage <= 0 ? 1 : damage));
                                // The second cut is attack minus twice the defence when that is
                                // positive, and otherwise 1. For example, attack 10 and defence 3
                                // takes 7 then 4, and attack 4 and defence 3 takes 1 then 1.
                                if (this.enemyTable[type][(this.enemyLevels[idx] - 1) * 5 + 0] > this.getBoundary((byte) 4) * 2) {
                                    this.imageData[2] = (short) (this.imageData[2] - (this.enemyTable[type][(this.enemyLevels[idx] - 1) * 5 + 0] - this.getBoundary((byte) 4) * 2));
                                } else {
                                    this.imageData[2] = (short) (this.imageData[2] - 1);
                                }

                                // Clamped so the stat never goes below 0.
                                if (this.imageData[2] < 0) {
                                    this.imageData[2] = 0;
                                }

                                this.needsRedraw = true;
                            }

                            // Types 2 and 3 set -7; types 0, 1 and 4 set -8 and also pass their
                            // heading into playerStatus[8].
                            this.spriteData[1] = (byte) (type != 4 && type != 1 && type != 0 ? -7 : -8);
                            this.blinkPhase = 0;
                            if (this.spriteData[1] == -8) {
                                this.playerStatus[8] = this.enemyDirections[idx];
                            }
                        }
                    }
                } else {
                    // On the first tick at 0 HP, the death action is entered once. The kill is
                    // counted in imageData[16], and the fifth value of the level's block is added
                    // to imageData[0].
                    if (this.actionCode[idx] != 5) {
                        this.actionCode[idx] = 5;
                        this.imageData[16] = (short) (this.imageData[16] + 1);

                        for (int j = 0; j < frames.length; j++) {
                            if (frames[j][0] == this.actionCode[idx]) {
                                this.enemyAnimRows[idx] = frames[j][1];
                                this.animTick[idx] = 0;
                                break;
                            }
                        }

                        this.imageData[0] += this.enemyTable[type][(this.enemyLevels[idx] - 1) * 5 + 4];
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
                        this.spriteIndex[idx] = (byte) (this.animations.length - 1);
                        this.enemyDirections[idx] = 4;
                        this.enemyHp[idx] = 1;
                        this.enemyAnimRows[idx] = 0;
                        this.bgTiles[idx] = 8;
                        this.animTick[idx] = 6;
                    } else if (randomRange(1, this.enemyLevels[idx] < 3 ? 3 : 2) == 1) {
                        byte pick = (byte) randomRange(0, this.enemyLevels[idx] < 3 ? 2 : 3);
                        this.spriteIndex[idx] = (byte) (this.animations.length - 1);
                        this.enemyDirections[idx] = 4;
                        this.enemyHp[idx] = 1;
                        this.enemyAnimRows[idx] = 0;
                        this.bgTiles[idx] = 8;
                        if (this.enemyLevels[idx] < 3) {
                            this.animTick[idx] = (new byte[]{1, 3, 5})[pick];
                        } else {
                            // Higher-level drops pick page 2, 4, 5 or 5, so page 5 comes up half
                            // the time.
                            this.animTick[idx] = (new byte[]{2, 4, 5, 5})[pick];
                        }
                    }
                }
            } else if (this.enemyHp[idx] < 0 && this.actionPoints > 0) {
                // The respawn state matches loadMonsters, except that types above 4 come back with
                // 0 HP rather than 10.
                this.actionPoints = (byte) (this.actionPoints - 1);
                this.itemFlags[idx] = (byte) (type == 0 && (level < 2 || level == 4) ? 0 : 2);
                this.actionCode[idx] = 0;
                this.enemyDirections[idx] = 4;
                this.chestFlags[idx] = (byte) -1;
                this.behavior[idx] = 1;
                this.behaviorTimer[idx] = 0;
                this.enemyHp[idx] = (short) (type > 4 ? 0 : this.enemyTable[type][(level - 1) * 5 + 3]);
                this.alerted[idx] = false;
                this.enemyAnimRows[idx] = 0;
                this.animTick[idx] = 0;

                // respawn outside the visible area around the player
                while (!this.collidesWith(this.enemyX[idx], this.enemyY[idx]) || Math.abs(this.enemyX[idx] - this.posX) < this.clipWidth >> 1 && Math.abs(this.enemyY[idx] - this.posY) < this.clipHeight >> 1) {
                    // New points are drawn until collidesWith accepts one that lies outside the
                    // rectangle of half the clip width and half the clip height centred on the
                    // player. If the old point already qualifies, the loop body never runs.
                    this.enemyX[idx] = (short) randomRange(0, this.mapWidth);
                    this.enemyY[idx] = (short) randomRange(0, this.mapHeight);
                }
            }
        }

    }
}
