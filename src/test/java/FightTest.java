import static org.junit.Assert.*;

import java.util.Random;
import java.util.concurrent.Callable;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 4 (no save), 7, 8, 9, 10, 12 and 18 (keys) of JOBS.md. Each test plays on a screen of its
 * own (Game.newScreen), frame by frame with the keys the phone sends, from a seeded random, so
 * long fights and the campaign run fast and the same each time; the shown screen idles meanwhile.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest {
	static final int KEY7 = '7', KEY9 = '9';
	Object s;

	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 0\n");
	}

	@Before
	public void seed() throws Exception {
		((Random) Game.field(Game.gameClass("GameCanvas"), "random").get(null)).setSeed(6);
	}

	int n(String field) throws Exception {
		return Game.num(s, field);
	}

	short[] stats() throws Exception {
		return (short[]) Game.get(s, "heroStats");
	}

	byte[] sprite() throws Exception {
		return (byte[]) Game.get(s, "spriteData");
	}

	short[] arr(String field) throws Exception {
		return (short[]) Game.get(s, field);
	}

	byte[] bytes(String field) throws Exception {
		return (byte[]) Game.get(s, field);
	}

	Callable<Boolean> is(final String field, final int value) {
		return new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return n(field) == value;
			}
		};
	}

	void frames(int count) throws Exception {
		Game.frames(s, count, null);
	}

	/** Holds a key down for some frames. */
	void hold(int code, int count) throws Exception {
		Game.call(s, "keyPressed", code);
		frames(count);
		Game.call(s, "keyReleased", code);
		frames(1);
	}

	/** Reads every open page with fire, until events, messages and stage changes are over. */
	void readPages() throws Exception {
		int quiet = 0;
		for (int i = 0; i < 400 && quiet < 3; i++) {
			if (n("pageIndex") != -1) {
				Game.key(s, Game.FIRE);
				quiet = 0;
			} else {
				boolean busy = n("activeIndex") != -1 || n("messageTimer") != 0 || (Boolean) Game.get(s, "stagePending");
				frames(1);
				quiet = busy ? 0 : quiet + 1;
			}
		}
		assertEquals("settled", 3, quiet);
	}

	/** A new game on a screen of its own, through its opening pages into the first scene. */
	void newGame() throws Exception {
		s = Game.newScreen();
		Game.set(s, "firstChapter", true);
		Game.set(s, "screenState", 7);
		assertTrue(Game.frames(s, 5, is("screenState", 3)));
		readPages();
	}

	/** Jumps the campaign to a task.tbl row, as the end of the stage before it does. */
	void toStage(int row) throws Exception {
		Game.set(s, "stageIndex", row);
		Game.set(s, "stagePending", true);
		Game.set(s, "scriptReady", false);
		frames(2);
		readPages();
	}

	/** Kills every monster still standing and waits until they are gone and messages are over. */
	void clear() throws Exception {
		short[] hp = arr("enemyHp");
		if (hp != null)
			for (int i = 0; i < hp.length; i++)
				if (bytes("enemyTypes")[i] <= 4 && hp[i] > 0)
					hp[i] = 0;
		Game.set(s, "pendingMonsters", 0);
		assertTrue(Game.frames(s, 400, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return ((byte[]) Game.get(s, "heroConditions"))[3] == -13 && n("messageTimer") == 0;
			}
		}));
	}

	void stand(int x, int y) throws Exception {
		Game.set(s, "posX", x);
		Game.set(s, "posY", y);
	}

	/** Puts the hero up-right of the actor, close but not touching, facing it (4), and presses fire. */
	void talkTo(int actor) throws Exception {
		int r = ((byte[][]) Game.get(s, "kindBounds"))[bytes("enemyTypes")[actor]][0];
		stand(arr("enemyX")[actor] + 8 + r, arr("enemyY")[actor] - 2 - r / 2);
		sprite()[4] = 4;
		Game.key(s, Game.FIRE);
	}

	/**
	 * Leaves through the door of that direction (3 up, -4 left, 4 right, -3 down, the facings
	 * that face them): stands on the door's cell (the talk scene's exit cell) and walks that way.
	 */
	void go(int dir) throws Exception {
		clear();
		byte[] d = ((byte[][]) Game.get(s, "doorLayouts"))[n("mode")];
		int k = dir == 3 ? 4 : dir == -4 ? 6 : dir == 4 ? 8 : 10;
		int col = d[k], row = d[k + 1];
		if (n("loadedLevel") == 5) {
			col = d[4] + 2;
			row = d[5] - 1;
		}
		stand(col * n("tileWidth") + n("tileWidth") / 2, row * n("tileHeight") + n("tileHeight") / 2);
		final int level = n("loadedLevel");
		Game.call(s, "keyPressed", dir == 3 ? Game.LEFT : dir == -4 ? Game.UP : dir == 4 ? Game.DOWN : Game.RIGHT);
		assertTrue("through door " + dir, Game.frames(s, 10, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return n("loadedLevel") != level || (Boolean) Game.get(s, "stagePending");
			}
		}));
		Game.call(s, "keyReleased", dir == 3 ? Game.LEFT : dir == -4 ? Game.UP : dir == 4 ? Game.DOWN : Game.RIGHT);
	}

	/** Direction of the first step of a shortest way through the floor's rooms. */
	static int firstStep(byte[][] grid, int col, int row, int toCol, int toRow) {
		int[][] dist = new int[grid.length][grid[0].length];
		for (int[] line : dist)
			java.util.Arrays.fill(line, -1);
		java.util.ArrayDeque<int[]> todo = new java.util.ArrayDeque<int[]>();
		dist[toRow][toCol] = 0;
		todo.add(new int[] {toCol, toRow});
		int[][] steps = {{0, -1, 3}, {-1, 0, -4}, {1, 0, 4}, {0, 1, -3}};
		while (!todo.isEmpty()) {
			int[] c = todo.poll();
			for (int[] st : steps) {
				int x = c[0] + st[0], y = c[1] + st[1];
				if (y >= 0 && y < grid.length && x >= 0 && x < grid[0].length && grid[y][x] != 0 && dist[y][x] < 0) {
					dist[y][x] = dist[c[1]][c[0]] + 1;
					todo.add(new int[] {x, y});
				}
			}
		}
		for (int[] st : steps) {
			int x = col + st[0], y = row + st[1];
			if (y >= 0 && y < grid.length && x >= 0 && x < grid[0].length && dist[y][x] == dist[row][col] - 1)
				return st[2];
		}
		throw new AssertionError("no way to " + toCol + "," + toRow);
	}

	/** Walks room to room (through the corridors) to that cell of the floor, or until a new floor. */
	void walkTo(int col, int row) throws Exception {
		int floor = n("floorIndex");
		for (int i = 0; i < 20 && n("floorIndex") == floor && (n("gridCol") != col || n("gridRow") != row); i++) {
			int dir = firstStep((byte[][]) Game.get(s, "grid"), n("gridCol"), n("gridRow"), col, row);
			go(dir);
			assertEquals("in a corridor", dir, n("corridorDir"));
			go(dir);
		}
	}

	@Test
	public void job04_continueWithNoSaveStartsANewGame() throws Exception {
		assertNull(Game.record());
		s = Game.newScreen();
		Game.set(s, "screenState", 2);
		assertTrue(Game.frames(s, 40, is("menuTimer", 8)));
		Game.key(s, Game.DOWN);
		assertEquals(1, n("menuRow"));
		Game.key(s, Game.FIRE);
		assertTrue(Game.frames(s, 5, is("screenState", 3)));
		assertEquals(0, n("stageIndex"));
		assertEquals(((byte[][]) Game.get(s, "scriptData"))[0][2], n("activeIndex"));
	}

	@Test
	public void job07_walkDashBlowsSkillsHurtMonsters() throws Exception {
		newGame();
		toStage(2);
		short[] ex = arr("enemyX"), ey = arr("enemyY"), hp = arr("enemyHp");
		for (int i = 0; i < ex.length; i++)
			ex[i] = ey[i] = -500; // out of the way until needed
		int x = n("posX"), y = n("posY");
		hold(Game.RIGHT, 3);
		assertEquals("facing +x +y", -3, sprite()[4]);
		int dx = n("posX") - x, dy = n("posY") - y;
		assertTrue("walks the diagonal: " + dx + "," + dy, dx > 0 && dx == 2 * dy);

		// Walking +x +y under the floor's right corner with a monster just below: the monster
		// stops the y step and the edge the x step, so the smaller x step goes on, with no y.
		byte[] d = ((byte[][]) Game.get(s, "doorLayouts"))[n("mode")];
		int cornerX = d[2] * n("tileWidth"), cornerY = d[3] * n("tileHeight");
		stand(cornerX - 11, cornerY + 4);
		ex[0] = (short) n("posX");
		ey[0] = (short) (n("posY") + 7 + ((byte[][]) Game.get(s, "kindBounds"))[bytes("enemyTypes")[0]][0]);
		hold(Game.RIGHT, 3);
		assertEquals("no step up when facing down", cornerY + 4, n("posY"));
		assertEquals(cornerX - 9, n("posX"));
		ex[0] = ey[0] = -500;

		Game.call(s, "keyPressed", Game.LEFT);
		for (int i = 0; i < 60; i++) {
			frames(1);
			assertTrue("inside the walkable area", (Boolean) Game.call(s, "isWalkable", n("posX"), n("posY")));
		}
		Game.call(s, "keyReleased", Game.LEFT);
		assertEquals(3, sprite()[4]);

		stand(x = n("mapWidth") / 2, n("mapHeight") / 2);
		frames(10);
		Game.key(s, KEY7);
		boolean dashed = false;
		for (int i = 0; i < 6; i++, frames(1))
			dashed |= sprite()[2] == 3;
		assertTrue("7 dashes", dashed);
		assertTrue("far along the facing", x - n("posX") >= 16);

		// A monster in reach of the blow, in front of the hero (facing 3: -x -y).
		stand(n("mapWidth") / 2, n("mapHeight") / 2);
		frames(10);
		int m = 0;
		hp[m] = 100;
		ex[m] = (short) (n("posX") - 16);
		ey[m] = (short) (n("posY") - 2);
		int kill = stats()[16], exp = stats()[0];
		Game.call(s, "keyPressed", Game.FIRE);
		frames(1);
		Game.call(s, "keyReleased", Game.FIRE);
		assertEquals("fire plays the list's first blow", 8 - 22 - bytes("comboMoves")[0], sprite()[2]);
		int px = ex[m], py = ey[m];
		for (int i = 0; i < 6 && hp[m] > 0; i++) {
			px = ex[m];
			py = ey[m];
			frames(1);
		}
		assertTrue("the blow hurts", hp[m] <= 0);
		int back = ((byte[][]) Game.get(s, "kindBounds"))[bytes("enemyTypes")[m]][3];
		assertEquals("knocked back along the facing", -back, ex[m] - px);
		assertEquals(-(back >> 1), ey[m] - py);
		assertEquals("hit streak", 1, stats()[15]);
		frames(1);
		assertEquals("kill count", kill + 1, stats()[16]);
		assertTrue("experience", stats()[0] > exp);
		assertTrue(Game.drawn.contains("1 斩\n") && Game.drawn.contains((kill + 1) + " 杀\n"));

		// One blow on two monsters: each is knocked back by its own push, not by the sum.
		int[] two = {ex.length - 2, ex.length - 1}, before = new int[2];
		for (int k = 0; k < 2; k++) {
			hp[two[k]] = 1000; // not killed: no experience, no level-up to wait for
			ex[two[k]] = (short) (n("posX") - 16);
			ey[two[k]] = (short) (n("posY") - 2);
		}
		Game.call(s, "keyPressed", Game.FIRE);
		for (int i = 0; i < 6 && (hp[two[0]] == 1000 || hp[two[1]] == 1000); i++) {
			for (int k = 0; k < 2; k++)
				before[k] = hp[two[k]] == 1000 ? ex[two[k]] : before[k];
			frames(1);
		}
		Game.call(s, "keyReleased", Game.FIRE);
		for (int k = 0; k < 2; k++)
			assertEquals("monster " + k, -((byte[][]) Game.get(s, "kindBounds"))[bytes("enemyTypes")[two[k]]][3], ex[two[k]] - before[k]);
		for (int k : two)
			ex[k] = ey[k] = -500;

		// 净天 skill 震 (-27): learnt, chosen, 灵气 for it; 9 casts it once the stance is up.
		assertTrue(Game.frames(s, 60, is("messageTimer", 0)));
		bytes("learntSkills")[0] = 1;
		sprite()[7] = -27;
		stats()[4] = 60;
		assertTrue("stance up", Game.frames(s, 30, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return sprite()[5] == -16 && (sprite()[2] == 0 || sprite()[2] == 5);
			}
		}));
		m = 1;
		hp[m] = 100;
		ex[m] = (short) (n("posX") + 10);
		ey[m] = (short) (n("posY") + 5);
		Game.key(s, KEY9);
		assertEquals("the skill's action", 16, sprite()[2]);
		assertEquals("灵气 paid", 50, stats()[4]);
		frames(8);
		assertTrue("the skill hurts", hp[m] < 100);
	}

	@Test
	public void job08_levelUpRaisesCapsGrowsCombosLearnsSkillsAndSpiritRegenerates() throws Exception {
		newGame();
		short[][] levels = (short[][]) Game.get(s, "levelStats");
		for (int level = 2; level <= 3; level++) {
			int combos = bytes("comboMoves").length;
			stats()[0] = levels[level - 2][0];
			frames(1);
			assertEquals(level, stats()[1]);
			assertEquals(0, stats()[0]);
			short[] row = levels[level - 1];
			assertArrayEquals(new short[] {row[3], row[3], row[4], row[4], row[5], row[6]},
					new short[] {stats()[3], stats()[2], stats()[5], stats()[4], stats()[6], stats()[7]});
			assertEquals("combo list", combos + (row[1] > 0 ? 1 : 0), bytes("comboMoves").length);
			assertTrue(Game.drawn.contains("\u5347\u7ea7"));
			if (row[2] >= 0) {
				assertEquals("skill learnt", 1, bytes("learntSkills")[row[2]]);
				assertTrue(String.valueOf(Game.get(s, "currentMessage")).contains("\u5b66\u4f1a" + "\u51c0\u5929"));
			}
			assertTrue(Game.frames(s, 60, is("messageTimer", 0)));
		}
		stats()[4] = 0;
		frames(100);
		assertTrue("灵气 regenerates", stats()[4] >= 2);
	}

	@Test
	public void job09_monstersWanderAttackDieDropAndComeBack() throws Exception {
		newGame();
		toStage(2);
		final short[] ex = arr("enemyX"), ey = arr("enemyY"), hp = arr("enemyHp");
		final short[] x0 = ex.clone(), y0 = ey.clone();
		assertTrue("they move", Game.frames(s, 50, new Callable<Boolean>() {
			public Boolean call() {
				return !java.util.Arrays.equals(x0, ex) || !java.util.Arrays.equals(y0, ey);
			}
		}));
		final int life = stats()[2];
		ex[0] = (short) (n("posX") - 12);
		ey[0] = (short) (n("posY") + 2);
		assertTrue("a monster's attack costs life", Game.frames(s, 200, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return stats()[2] < life;
			}
		}));

		Game.set(s, "pendingMonsters", 40);
		final byte[] kind = bytes("enemyTypes");
		int kills = stats()[16], back = 0, drop = -1;
		for (int i = 0; i < 400 && drop < 0; i++) {
			for (int j = 0; j < hp.length; j++) {
				if (kind[j] == 8 && hp[j] == 1)
					drop = j;
				if (kind[j] <= 4 && hp[j] > 0 && i % 8 == 0)
					hp[j] = 0;
			}
			short[] before = hp.clone();
			frames(1);
			for (int j = 0; j < hp.length; j++)
				if (before[j] == -1 && hp[j] > 0) {
					back++;
					assertTrue("comes back out of sight", Math.abs(ex[j] - n("posX")) >= 64 || Math.abs(ey[j] - n("posY")) >= 47);
				}
		}
		assertTrue("deaths counted", stats()[16] > kills);
		assertTrue("they come back while the budget lasts", back > 0);
		assertTrue("a drop", drop >= 0);

		Game.set(s, "pendingMonsters", 0);
		assertTrue(Game.frames(s, 100, is("messageTimer", 0)));
		int page = bytes("animTick")[drop];
		stats()[2] = 1;
		stats()[4] = 0;
		short stones = stats()[13];
		stand(ex[drop], ey[drop]);
		frames(1);
		assertEquals("picked up", -1, hp[drop]);
		if (page == 1 || page == 2 || page == 5)
			assertTrue("life", stats()[2] > 40);
		if (page == 3 || page == 4 || page == 5)
			assertTrue("灵气", stats()[4] >= 10);
		if (page == 6)
			assertEquals("a stone", stones + 1, stats()[13]);
	}

	@Test
	public void job10_zeroLifePlaysDeathShowsGameOverAndReturnsToMenu() throws Exception {
		newGame();
		stats()[2] = 0;
		frames(1);
		assertEquals("the death sheet", 2, ((Object[]) Game.get(Game.get(s, "heroSheet"), "actionPages")).length);
		assertTrue(Game.frames(s, 20, new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return stats()[2] == -1;
			}
		}));
		frames(1);
		assertTrue(Game.drawn.contains("\u6e38\u620f" + "\u7ed3\u675f\uff01"));
		assertTrue("main menu", Game.frames(s, 40, is("screenState", 2)));
		assertNull(Game.get(s, "heroStats"));
		assertFalse((Boolean) Game.get(s, "stagePending"));
	}

	@Test
	public void job12_campaignTalkDungeonFightAndClose() throws Exception {
		newGame();
		byte[][] task = (byte[][]) Game.get(s, "scriptData");
		// Talk scene: talk to the person, then leave through the exit.
		assertEquals(1, task[0][0]);
		talkTo(0);
		assertEquals("first talk", task[0][5 + 2 * task[0][5] + 8], n("activeIndex"));
		readPages();
		assertEquals(" 任务：" + ((String[]) Game.get(s, "campaignNames"))[1], Game.get(s, "currentMessage"));
		assertNotNull("the next stage waits at the exit", Game.get(s, "pendingStage"));
		go(3);
		readPages();

		// Dungeon: floors of rooms and corridors, encounters, the target on the last floor.
		assertEquals(1, n("stageIndex"));
		assertEquals(2, task[1][0]);
		assertTrue(String.valueOf(Game.get(s, "currentMessage")).contains("第1层"));
		int floors = task[1][6];
		for (int floor = 1; floor < floors; floor++) {
			walkTo(n("endCol"), n("endRow"));
			assertEquals(floor, n("floorIndex"));
			assertTrue(String.valueOf(Game.get(s, "currentMessage")).contains("第" + (floor + 1) + "层"));
		}
		byte[] target = bytes("targetSpec");
		assertEquals("a target to find", 1, target[0]);
		walkTo(target[4], target[5]);
		assertEquals("the target", 8, bytes("enemyTypes")[0]);
		talkTo(0);
		assertEquals(target[3], n("activeIndex"));
		readPages();

		// Fight map: the next stage once no monster is left.
		assertEquals(2, n("stageIndex"));
		assertEquals(task[2][4], n("loadedLevel"));
		assertTrue(arr("enemyHp").length > 0);
		clear();
		assertTrue(Game.frames(s, 30, is("stageIndex", 3)));
		readPages();

		// Closing row: saves and returns to the main menu.
		assertEquals(0, task[3][0]);
		assertEquals(2, n("screenState"));
		assertEquals("saved at the closing row", 3, Game.record()[2]);
	}

	@Test
	public void job18_cheatKeysKeepLifeAndSpiritFull() throws Exception {
		newGame();
		stats()[2] = 1;
		frames(1);
		assertEquals("no cheat yet", 1, stats()[2]);
		for (int key : new int[] {'1', '0', '0', '1'})
			Game.key(s, key);
		stats()[2] = 1;
		stats()[4] = 0;
		frames(1);
		assertEquals(stats()[3], stats()[2]);
		assertEquals(stats()[5], stats()[4]);
	}
}
