import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The monsters' rules in DungeonScreen.updateMonsters: the transition table `sequences` driven by
 * behaviour events, attacks on the hero, death with its drop, and the respawn budget. Each test
 * loads its monsters with loadMonsters on map 0 and swaps in its own tables and page lengths.
 */
public class MonsterTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 0\n");
	}

	// Level blocks of five: attack, defence, -, life, experience.
	static final short[] STATS = {30, 5, 5, 200, 7, 30, 5, 5, 200, 7, 30, 5, 5, 200, 7, 30, 5, 5, 200, 7, 30, 5, 5, 200, 7};

	/**
	 * A screen on map 0 (tiles from m.bin) with the monsters of spec; the hero far away. Every
	 * monster sheet gets 8 pages of lengths 3, 4, 5, 6 (twice, one half per facing), kinds 0 and 2
	 * the given transition table, and kindStats STATS.
	 */
	static Object monsters(byte[][] table, int... spec) throws Exception {
		Object s = Game.newScreen();
		Game.call(s, "initAssets");
		Game.call(s, "setStage", 0);
		Game.call(s, "loadMonsters", (Object) Game.bytes(spec));
		Object[] sheets = (Object[]) Game.get(s, "extraSprites");
		for (int i = 0; i < sheets.length - 1; i++) {
			byte[][] pages = new byte[8][];
			for (int p = 0; p < 8; p++)
				pages[p] = new byte[3 + p % 4];
			Game.set(sheets[i], "actionPages", pages);
		}
		Object[] sequences = (Object[]) Game.get(s, "sequences");
		sequences[0] = sequences[2] = table;
		Game.set(s, "kindStats", new short[][] {STATS, {}, STATS, {}, {}});
		short[] x = (short[]) Game.get(s, "enemyX"), y = (short[]) Game.get(s, "enemyY");
		for (int i = 0; i < x.length; i++) {
			x[i] = (short) (60 + 10 * i); // inside map 0's walkable diamond
			y[i] = 72;
		}
		return s;
	}

	/** Monster i keeps behaviour b this tick: same band (0, far), timer left. */
	static void behave(Object s, int i, int behaviour) throws Exception {
		Game.byteField(s, "behavior")[i] = (byte) behaviour;
		Game.byteField(s, "behaviorTimer")[i] = 100;
		Game.byteField(s, "lastBand")[i] = 0;
	}

	static void tick(Object s) throws Exception {
		Game.call(s, "updateMonsters");
	}

	@Test
	public void eachBehaviourEventLeadsWhereTheTableSays() throws Exception {
		// Action 0: event -1 to 10, -2 to 11, -3 to 12, -4 to 13, -6 to 14, all at once.
		byte[][] table = {Game.bytes(0, 0, 10, 1, -1, 11, 1, -2, 12, 1, -3, 13, 1, -4, 14, 1, -6), Game.bytes(10, 1),
				Game.bytes(11, 2), Game.bytes(12, 3), Game.bytes(13, 1), Game.bytes(14, 2), Game.bytes(5, 3)};
		Object s = monsters(table, 0, 1, 1, 2, 1, 1); // a mini (0) and a knight (1)
		int[][] cases = { // monster, behaviour, hit, action, page
				{0, 1, 0, 10, 1}, {0, 0, 0, 11, 2}, {0, 5, 0, 12, 3}, {0, 3, 0, 13, 1},
				{0, 1, 1, 10, 1}, // a mini does not react to a blow
				{1, 1, 1, 14, 2 + 4}}; // a knight does, turned to face the hero (facing -4: upper half)
		for (int[] c : cases) {
			int i = c[0];
			Game.byteField(s, "actionCode")[i] = 0;
			Game.byteField(s, "animTick")[i] = 0;
			Game.byteField(s, "enemyAnimRows")[i] = 0;
			Game.byteField(s, "enemyDirections")[i] = 4;
			((boolean[]) Game.get(s, "wasHit"))[i] = c[2] == 1;
			behave(s, i, c[1]);
			tick(s);
			String what = "monster " + i + " behaviour " + c[1] + " hit " + c[2];
			assertEquals(what, c[3], Game.byteField(s, "actionCode")[i]);
			assertEquals(what, c[4], Game.byteField(s, "enemyAnimRows")[i]);
			assertEquals(what, 0, Game.byteField(s, "animTick")[i]);
		}
		assertFalse("the blow is used up", ((boolean[]) Game.get(s, "wasHit"))[1]);
		assertEquals(-4, Game.byteField(s, "enemyDirections")[1]);
	}

	@Test
	public void aWaitingTripleFiresOnlyAtTheEndOfTheRow() throws Exception {
		// Action 0 plays page 1 (4 steps) and leaves on event -2 only when it has played out.
		Object s = monsters(new byte[][] {Game.bytes(0, 1, 11, 0, -2), Game.bytes(11, 2), Game.bytes(5, 3)}, 0, 1, 1);
		Game.byteField(s, "enemyAnimRows")[0] = 1;
		behave(s, 0, 0); // event -2
		for (int t = 1; t <= 3; t++) {
			tick(s);
			assertEquals("tick " + t, 0, Game.byteField(s, "actionCode")[0]);
			assertEquals(t, Game.byteField(s, "animTick")[0]);
		}
		tick(s);
		assertEquals(11, Game.byteField(s, "actionCode")[0]);
		assertEquals(2, Game.byteField(s, "enemyAnimRows")[0]);
		assertEquals(0, Game.byteField(s, "animTick")[0]);
	}

	@Test
	public void anAttackBoxOnTheHeroCostsLifeOnce() throws Exception {
		Object s = monsters(new byte[][] {Game.bytes(2, 0), Game.bytes(5, 3)}, 0, 1, 1);
		Object sheet = ((Object[]) Game.get(s, "extraSprites"))[0];
		System.arraycopy(Game.bytes(-10, -10, 10, 10), 0, (byte[]) Game.get(sheet, "attackBoxes"), 0, 4); // frame 0
		Game.set(s, "heroBodyBox", new short[] {-5, -20, 10, 20}); // the hero's body: x, y, w, h
		Game.set(s, "posX", 60);
		Game.set(s, "posY", 72);
		Game.byteField(s, "actionCode")[0] = 2;
		short[] st = Game.shortField(s, "heroStats");
		byte[] stage = Game.byteField(s, "heroConditions");
		st[2] = 500;
		st[7] = 10; // defence: cuts of 30 - 10 and 30 - 2 * 10
		stage[1] = -6;
		Game.byteField(s, "spriteData")[2] = 3; // dashing: never hit
		tick(s);
		assertEquals(500, st[2]);
		Game.byteField(s, "spriteData")[2] = 0;
		Game.byteField(s, "animTick")[0] = 0;
		tick(s);
		assertEquals(470, st[2]);
		assertEquals("hit by a mini", -8, stage[1]);
		assertEquals("knocked along its facing", Game.byteField(s, "enemyDirections")[0], Game.byteField(s, "spriteData")[8]);
		Game.byteField(s, "animTick")[0] = 0;
		tick(s);
		assertEquals("no second hit until the hero has reacted", 470, st[2]);
	}

	@Test
	public void aDeadMonsterPlaysItsDeathRowThenGoesOrDrops() throws Exception {
		Object s = monsters(new byte[][] {Game.bytes(0, 0), Game.bytes(5, 3)}, 0, 1, 1);
		boolean gone = false, dropped = false;
		for (int trial = 0; trial < 300 && !(gone && dropped) || trial < 20; trial++) {
			int level = trial % 2 == 0 ? 1 : 3;
			Game.byteField(s, "enemyLevels")[0] = (byte) level;
			Game.byteField(s, "enemyTypes")[0] = 0;
			Game.byteField(s, "spriteIndex")[0] = 0;
			Game.byteField(s, "actionCode")[0] = 0;
			Game.byteField(s, "enemyDirections")[0] = 4;
			Game.shortField(s, "enemyHp")[0] = 0;
			short[] st = Game.shortField(s, "heroStats");
			st[0] = st[16] = 0;
			tick(s);
			assertEquals("death action", 5, Game.byteField(s, "actionCode")[0]);
			assertEquals("its row", 3, Game.byteField(s, "enemyAnimRows")[0]);
			assertEquals("experience of its level", 7, st[0]);
			assertEquals("one kill", 1, st[16]);
			for (int t = 1; t < 6; t++) { // page 3 has 6 steps
				tick(s);
				assertEquals(t, Game.byteField(s, "animTick")[0]);
				assertEquals(0, Game.shortField(s, "enemyHp")[0]);
			}
			tick(s);
			assertEquals("counted once", 1, st[16]);
			if (Game.shortField(s, "enemyHp")[0] == -1) {
				gone = true;
				assertEquals(0, Game.byteField(s, "enemyTypes")[0]);
				assertEquals("last page stays shown", 5, Game.byteField(s, "animTick")[0]);
			} else {
				dropped = true;
				assertEquals(1, Game.shortField(s, "enemyHp")[0]);
				assertEquals(8, Game.byteField(s, "enemyTypes")[0]);
				assertEquals("the shared item sheet", 1, Game.byteField(s, "spriteIndex")[0]);
				String pages = level < 3 ? "1356" : "2456";
				assertTrue("drop " + Game.byteField(s, "animTick")[0], pages.indexOf('0' + Game.byteField(s, "animTick")[0]) >= 0);
			}
		}
		assertTrue(gone && dropped);
	}

	@Test
	public void goneMonstersComeBackWhileTheBudgetLasts() throws Exception {
		Object s = monsters(new byte[][] {Game.bytes(0, 0), Game.bytes(5, 3)}, 0, 1, 1);
		Game.set(s, "posX", 30);
		Game.set(s, "posY", 72);
		Game.set(s, "pendingMonsters", 2);
		short[] hp = Game.shortField(s, "enemyHp"), x = Game.shortField(s, "enemyX"), y = Game.shortField(s, "enemyY");
		byte[] stage = Game.byteField(s, "heroConditions");
		for (int left = 1; left >= 0; left--) {
			hp[0] = -1;
			x[0] = 30; // on the hero
			Game.byteField(s, "actionCode")[0] = 5;
			tick(s);
			assertEquals("a point used", left, Game.num(s, "pendingMonsters"));
			assertEquals("full life of its level", 200, hp[0]);
			assertEquals(0, Game.byteField(s, "actionCode")[0]);
			assertEquals("gone, but the budget counts as monsters left", -14, stage[3]);
			assertTrue("walkable", (Boolean) Game.call(s, "isWalkable", x[0], y[0]));
			assertTrue("out of view", Math.abs(x[0] - 30) >= 64 || Math.abs(y[0] - 72) >= 64);
		}
		hp[0] = -1;
		tick(s);
		assertEquals("no budget: stays gone", -1, hp[0]);
		assertEquals("none left", -13, stage[3]);
	}
}
