import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The hero's rules in DungeonScreen.updateBattle: the transition table heroTransitions matched against
 * heroConditions, what the keys put into heroConditions[0], the combo list and skill costs, and the level-up.
 * Each test runs updateBattle on its own screen with its own small tables.
 */
public class BattleTest {
	static final int LEFT_BIT = 1 << 2, UP_BIT = 1 << 0, DOWN_BIT = 1 << 1, RIGHT_BIT = 1 << 3, FIRE_BIT = 1 << 4, KEY7_BIT = 1 << 18,
			KEY9_BIT = 1 << 20;

	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 0\n");
	}

	/** A screen after initAssets whose hero pages (44, two halves) all have the given length. */
	static Object hero(int pageLength) throws Exception {
		Object s = Game.newScreen();
		Game.call(s, "initAssets");
		byte[][] pages = new byte[44][];
		for (int i = 0; i < pages.length; i++)
			pages[i] = new byte[pageLength];
		Game.set(Game.get(s, "heroSheet"), "actionPages", pages);
		return s;
	}

	static byte[] sprite(Object s) throws Exception {
		return (byte[]) Game.get(s, "spriteData");
	}

	static byte[] stage(Object s) throws Exception {
		return (byte[]) Game.get(s, "heroConditions");
	}

	static short[] stats(Object s) throws Exception {
		return (short[]) Game.get(s, "heroStats");
	}

	static void battle(Object s, int held, int pressed) throws Exception {
		Game.set(s, "keyState", held);
		Game.set(s, "keysPressed", pressed);
		Game.call(s, "updateBattle");
	}

	/** Puts the hero in action 0 (row 0), frame 0 of page 0. */
	static void idle(Object s) throws Exception {
		byte[] sp = sprite(s);
		sp[0] = sp[1] = sp[2] = sp[3] = 0;
	}

	// The values the ten bytes 2..11 of an entry are compared with, in the state set by
	// distinctState: [0] input, [1] hit, (unused), [4], [3], [2], [7], [5], [6], [8].
	static final byte[] STATE = Game.bytes(-2, -7, 99, -11, -14, -16, -24, -18, -20, -28);

	/** A state in which every compared heroConditions field holds a value of its own. */
	static void distinctState(Object s) throws Exception {
		idle(s);
		byte[] sp = sprite(s), st = stage(s);
		sp[5] = -16; // stance, copied into [2]
		sp[6] = 1; // combo index: [7] = comboMoves[1]
		sp[7] = -28; // chosen skill, copied into [8]; learnt and paid for, so [6] = -20
		Game.set(s, "comboMoves", Game.bytes(-22, -24));
		Game.set(s, "learntSkills", Game.bytes(0, 1, 0, 0));
		stats(s)[4] = 60;
		st[1] = -7;
		st[3] = -14;
		st[5] = -18;
	}

	@Test
	public void anEntryFiresOnlyWhenEachComparedFieldMatchesOrIsZero() throws Exception {
		Object s = hero(6);
		// k = -1: every byte exact; then each byte in turn set to another value, then to 0.
		for (int k = -1; k < STATE.length; k++) {
			for (int zero = 0; zero < (k < 0 ? 1 : 2); zero++) {
				byte[] want = STATE.clone();
				if (k >= 0)
					want[k] = zero == 1 ? 0 : (byte) (want[k] - 1);
				// A decoy entry first (to action 7 on key 7), then the entry under test (to 1).
				byte[] row = new byte[26];
				System.arraycopy(Game.bytes(0, 0, 7, 1, -5), 0, row, 0, 5);
				row[14] = 1;
				row[15] = 1;
				System.arraycopy(want, 0, row, 16, 10);
				Game.set(s, "heroTransitions", new byte[][] {row, Game.bytes(1, 1), Game.bytes(7, 7)});
				distinctState(s);
				battle(s, LEFT_BIT, 0);
				boolean fires = k < 0 || k == 2 || zero == 1;
				assertEquals(k < 0 ? "all exact" : "byte " + (k + 2) + (zero == 1 ? " = 0" : " differing"), fires ? 1 : 0, sprite(s)[2]);
				if (fires) {
					assertEquals("the new action's row", 1, sprite(s)[3]);
					assertEquals("its page, in the half of facing 3", 1 + 22, sprite(s)[0]);
					assertEquals("frame restarts", 0, sprite(s)[1]);
				} else {
					assertEquals("the page goes on", 1, sprite(s)[1]);
				}
			}
		}
	}

	@Test
	public void aFlagZeroEntryWaitsForThePageEndAndSameActionKeepsItsFrame() throws Exception {
		Object s = hero(6);
		((byte[][]) Game.get(Game.get(s, "heroSheet"), "actionPages"))[0] = new byte[4];
		Game.set(s, "heroTransitions", new byte[][] {Game.bytes(0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0), Game.bytes(1, 1)});
		idle(s);
		sprite(s)[1] = 1;
		battle(s, 0, 0);
		battle(s, 0, 0);
		assertEquals("mid-page: no change", 0, sprite(s)[2]);
		assertEquals(3, sprite(s)[1]);
		battle(s, 0, 0);
		assertEquals("page 0 (4 frames) ended: change", 1, sprite(s)[2]);
		assertEquals(0, sprite(s)[1]);

		// A may-change entry back into the running action does not restart its page.
		Game.set(s, "heroTransitions", new byte[][] {Game.bytes(0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0)});
		idle(s);
		battle(s, 0, 0);
		battle(s, 0, 0);
		assertEquals(0, sprite(s)[2]);
		assertEquals(2, sprite(s)[1]);
	}

	@Test
	public void keysSetTheInputCodeAndDirectionsTheFacing() throws Exception {
		Object s = hero(6);
		// Row 0: input -2 walks at once; row 1 (action 8, a blow) has no way out.
		Game.set(s, "heroTransitions", new byte[][] {Game.bytes(0, 0, 1, 1, -2, 0, 0, 0, 0, 0, 0, 0, 0, 0), Game.bytes(1, 1), Game.bytes(8, 8)});
		int[][] cases = { // held, pressed, stance, input code, facing (0: not checked)
				{0, 0, -15, -1, 0}, {LEFT_BIT, 0, -15, -2, 3}, {UP_BIT, 0, -15, -2, -4}, {DOWN_BIT, 0, -15, -2, 4},
				{RIGHT_BIT, 0, -15, -2, -3}, {0, FIRE_BIT, -15, -3, 0}, {0, KEY7_BIT, -15, -5, 0}, {0, KEY9_BIT, -16, -4, 0},
				{0, KEY9_BIT, -15, -1, 0}};
		for (int[] c : cases) {
			idle(s);
			sprite(s)[5] = (byte) c[2];
			battle(s, c[0], c[1]);
			String what = "held " + c[0] + " pressed " + c[1] + " stance " + c[2];
			assertEquals(what, c[3], stage(s)[0]);
			if (c[4] != 0) {
				assertEquals(what, c[4], sprite(s)[4]);
				assertEquals("page 1 in the facing's half", c[4] == 3 || c[4] == -4 ? 23 : 1, sprite(s)[0]);
			}
		}
		// Fire during a blow is kept: the next frame reads -3 with no key; not so from idle.
		byte[] sp = sprite(s);
		sp[0] = sp[1] = 0;
		sp[2] = 8;
		sp[3] = 2;
		battle(s, 0, FIRE_BIT);
		battle(s, 0, 0);
		assertEquals(-3, stage(s)[0]);
		idle(s);
		battle(s, 0, FIRE_BIT);
		battle(s, 0, 0);
		assertEquals(-1, stage(s)[0]);
	}

	@Test
	public void blowsWalkTheComboListAndWrap() throws Exception {
		Object s = hero(6);
		// Fire from idle and from a blow (action 8) chains a blow at once, whatever the entry.
		byte[] blow = Game.bytes(8, 1, -3, 0, 0, 0, 0, 0, 0, 0, 0, 0);
		byte[] idleRow = new byte[14], blowRow = new byte[14];
		System.arraycopy(blow, 0, idleRow, 2, 12);
		System.arraycopy(blow, 0, blowRow, 2, 12);
		blowRow[0] = blowRow[1] = 8;
		Game.set(s, "heroTransitions", new byte[][] {idleRow, blowRow});
		Game.set(s, "comboMoves", Game.bytes(-22, -23, -23));
		idle(s);
		int[][] expect = {{1, -17}, {2, -18}, {0, -18}, {1, -17}}; // index after the blow, heroConditions[5]
		for (int[] e : expect) {
			battle(s, 0, FIRE_BIT);
			assertEquals(8, sprite(s)[2]);
			assertEquals("combo index", e[0], sprite(s)[6]);
			assertEquals("repeat/wrap flag", e[1], stage(s)[5]);
		}
		battle(s, 0, 0);
		assertEquals("the next frame matches the entry it points at", -23, stage(s)[7]);
	}

	@Test
	public void aSkillNeedsItsFlagAndSpiritAndPaysForIt() throws Exception {
		Object s = hero(6);
		// Key 9 in the raised stance with skill 绝 (-28) available: action 17.
		Game.set(s, "heroTransitions", new byte[][] {Game.bytes(0, 0, 17, 1, -4, 0, 0, 0, 0, -16, 0, 0, -20, -28), Game.bytes(17, 17)});
		int[][] cases = {{0, 60, 0}, {1, 19, 0}, {1, 20, 17}}; // learnt, spirit, action reached
		for (int[] c : cases) {
			idle(s);
			sprite(s)[5] = -16;
			sprite(s)[7] = -28;
			Game.set(s, "learntSkills", Game.bytes(0, c[0], 0, 0));
			stats(s)[4] = (short) c[1];
			battle(s, 0, KEY9_BIT);
			assertEquals("learnt " + c[0] + " spirit " + c[1], c[2], sprite(s)[2]);
		}
		assertEquals("the cost is paid", 0, stats(s)[4]);
		assertEquals("its effect starts", 2, Game.num(s, "animationType"));
	}

	static final short[][] LEVELS = {{10, 0, -1, 50, 10, 6, 6}, {30, 1, 2, 111, 22, 33, 44}, {40, 0, -1, 120, 23, 34, 45}};

	/** A hero screen with the LEVELS table and an idle-only transition table. */
	static Object levelled() throws Exception {
		Object s = hero(50);
		Game.set(s, "levelStats", LEVELS);
		Game.set(s, "heroTransitions", new byte[][] {Game.bytes(0, 0)});
		return s;
	}

	@Test
	public void experienceAtTheThresholdRaisesTheLevel() throws Exception {
		Object s = levelled();
		short[] st = stats(s);
		st[0] = 9;
		battle(s, 0, 0);
		assertEquals("9 of 10: no level-up", 1, st[1]);
		assertEquals(0, Game.num(s, "messageTimer"));

		st[0] = 10;
		battle(s, 0, 0);
		assertEquals(2, st[1]);
		byte[] combo = (byte[]) Game.get(s, "comboMoves");
		assertTrue("a blow of the four", combo[1] <= -22 && combo[1] >= -25);
		String m = (String) Game.get(s, "currentMessage");
		assertTrue(m, m.contains("\u589e\u81f3  2") && m.contains("\u5b66\u4f1a\u51c0\u5929  \u5486"));
		assertEquals(40, Game.num(s, "messageTimer"));
	}

	@Test
	public void levelUpLimits() throws Exception {
		Object s = levelled();
		short[] st = stats(s);
		// A full combo list of 10 does not grow.
		byte[] ten = Game.bytes(-22, -22, -22, -22, -22, -22, -22, -22, -22, -22);
		Game.set(s, "comboMoves", ten);
		st[0] = 10;
		battle(s, 0, 0);
		assertEquals(2, st[1]);
		assertEquals(10, ((byte[]) Game.get(s, "comboMoves")).length);
		// A row with neither a new blow nor a skill: only the stats.
		Game.set(s, "learntSkills", Game.bytes(0, 0, 0, 0));
		st[0] = 30;
		battle(s, 0, 0);
		assertEquals(3, st[1]);
		assertEquals(10, ((byte[]) Game.get(s, "comboMoves")).length);
		assertArrayEquals(Game.bytes(0, 0, 0, 0), (byte[]) Game.get(s, "learntSkills"));
		String m = (String) Game.get(s, "currentMessage");
		assertTrue(m, m.contains("\u5347\u7ea7") && !m.contains("\u589e\u81f3") && !m.contains("\u5b66\u4f1a"));
		// The last level is the top.
		st[0] = 40;
		battle(s, 0, 0);
		assertEquals(3, st[1]);
		assertEquals(40, st[0]);
	}
}
