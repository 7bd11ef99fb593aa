import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Stage changes of DungeonScreen.updateScript on crafted task.tbl rows (scriptData): the fight map
 * (mode 3), the closing save (mode 0), the dungeon floors (mode 2), and the talk scene and its
 * exit (mode 1).
 */
public class CampaignTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 0\n");
	}

	/** A screen after initAssets with the given campaign rows and an idle-only hero table. */
	static Object screen(byte[]... rows) throws Exception {
		Object s = Game.newScreen();
		Game.call(s, "initAssets");
		Game.set(s, "scriptData", rows);
		Game.set(s, "heroTransitions", new byte[][] {Game.bytes(0, 0)});
		return s;
	}

	/** Enters campaign row slot: the opening-event pass, then (with the event done) the build pass. */
	static int enter(Object s, int slot) throws Exception {
		Game.set(s, "stageIndex", slot);
		Game.set(s, "stagePending", true);
		Game.set(s, "scriptReady", false);
		Game.set(s, "messageTimer", 0);
		script(s);
		int opening = Game.num(s, "activeIndex");
		Game.set(s, "activeIndex", -1);
		script(s);
		return opening;
	}

	static void script(Object s) throws Exception {
		Game.call(s, "updateScript");
	}

	/** Asserts that the stage change to row next has been asked for. */
	static void assertNext(Object s, int next) throws Exception {
		assertEquals("next row", next, Game.num(s, "stageIndex"));
		assertTrue("entered on the next passes", (Boolean) Game.get(s, "stagePending"));
		assertFalse((Boolean) Game.get(s, "scriptReady"));
	}

	@Test
	public void fightMapMovesOnOnceNoMonsterIsLeft() throws Exception {
		// Mode 3, opening event 5, next row 1, stage 7, one kind: mini level 1 x1 facing -3 at
		// tile (9, 8) + (2, 3).
		Object s = screen(Game.bytes(3, 0, 5, 1, 7, 1, 0, 1, 1, -3, 9, 8, 2, 3), Game.bytes(0, 0));
		assertEquals("opening event from byte 2", 5, enter(s, 0));
		assertEquals(7, Game.num(s, "loadedLevel"));
		assertArrayEquals(Game.bytes(0), Game.byteField(s, "enemyTypes"));
		int tw = Game.num(s, "tileWidth"), th = Game.num(s, "tileHeight");
		assertArrayEquals(new short[] {(short) (9 * tw + 2)}, Game.shortField(s, "enemyX"));
		assertArrayEquals(new short[] {(short) (8 * th + 3)}, Game.shortField(s, "enemyY"));
		assertEquals(-3, Game.byteField(s, "enemyDirections")[0]);

		Game.call(s, "updateMonsters");
		script(s);
		assertEquals("a monster is left", 0, Game.num(s, "stageIndex"));
		Game.shortField(s, "enemyHp")[0] = -1;
		Game.byteField(s, "spriteData")[2] = 8;
		Game.call(s, "updateMonsters");
		script(s);
		assertEquals("the hero's blow plays out first", 0, Game.num(s, "stageIndex"));
		Game.byteField(s, "spriteData")[2] = 0;
		script(s);
		assertNext(s, 1);
	}

	@Test
	public void closingRowTakesItsEventFromByteOneAndEndsTheCampaign() throws Exception {
		Object s = screen(Game.bytes(0, 0), Game.bytes(0, 0), Game.bytes(0, 4));
		assertEquals("mode 0: opening event from byte 1", 4, enter(s, 2));
		assertNull(Game.get(s, "heroStats"));
		assertEquals(0, Game.num(s, "stageIndex"));
		assertEquals(-1, Game.num(s, "floorIndex"));
	}

	@Test
	public void dungeonFloorsThenTheTargetEvent() throws Exception {
		// Mode 2, opening 3, next row 1, zone 0, 2 floors without encounters: a 2 x 1 grid, then
		// 1 x 2; target kind 3 (the last floor's end cell) with event 6.
		Object s = screen(Game.bytes(2, 0, 3, 1, 0, 0, 2, 2, 1, 0, 1, 2, 0, 3, 0, 6), Game.bytes(0, 0));
		assertEquals(3, enter(s, 0));
		assertEquals(0, Game.num(s, "floorIndex"));
		assertTrue((String) Game.get(s, "currentMessage"), ((String) Game.get(s, "currentMessage")).endsWith(" \u7b2c1\u5c42"));
		byte[][] grid = (byte[][]) Game.get(s, "grid");
		assertEquals("stage from the start room", grid[0][1] - 1, Game.num(s, "loadedLevel"));
		assertArrayEquals("floor 2's block", Game.bytes(1, 2, 0), ((byte[][]) Game.get(s, "mobSpawns"))[1]);

		// Leaving the corridor left of the start room reaches the end cell (0, 0).
		Game.set(s, "messageTimer", 0);
		Game.set(s, "corridorDir", -4);
		Game.set(s, "exitDirection", -4);
		Game.byteField(s, "spriteData")[4] = -4;
		script(s);
		assertEquals("floor 2", 1, Game.num(s, "floorIndex"));
		assertTrue(((String) Game.get(s, "currentMessage")).endsWith(" \u7b2c2\u5c42"));
		assertEquals(20, Game.num(s, "messageTimer"));
		grid = (byte[][]) Game.get(s, "grid");
		assertEquals("a 1 x 2 grid", 2, grid.length);
		assertEquals(1, grid[0].length);
		assertEquals(grid[0][0] - 1, Game.num(s, "loadedLevel"));
		byte[] door = ((byte[][]) Game.get(s, "doorLayouts"))[grid[0][0] - 1];
		assertEquals("came in by the right door", (door[8] + 1) * Game.num(s, "tileWidth"), Game.num(s, "posX"));
		assertEquals(door[9] * Game.num(s, "tileHeight"), Game.num(s, "posY"));
		assertEquals(0, Game.num(s, "exitDirection"));

		// The end cell of the last floor fires the target event; once it is done, the next row.
		Game.set(s, "corridorDir", -3);
		Game.set(s, "exitDirection", -3);
		Game.byteField(s, "spriteData")[4] = -3;
		script(s);
		assertEquals("target event", 6, Game.num(s, "activeIndex"));
		assertEquals(0, Game.num(s, "stageIndex"));
		Game.set(s, "activeIndex", -1);
		script(s);
		assertNext(s, 1);
	}

	@Test
	public void talkSceneOpensTheExitToTheNextStage() throws Exception {
		// Mode 1, next row 2 (through the exit), one person (kind 5) facing -4 on page 1 at tile
		// (5, 9); first talk event 3, later talks 4, no stage of its own.
		Object s = screen(Game.bytes(1, 0, 0, 2, 0, 1, 5, 1, -4, 1, 0, 5, 9, 0, 0, 3, 4, -127, 0), Game.bytes(0, 0), Game.bytes(0, 0));
		byte[][] pages = new byte[44][];
		for (int i = 0; i < pages.length; i++)
			pages[i] = new byte[50];
		Game.set(Game.get(s, "heroSheet"), "actionPages", pages);
		short[] st = Game.shortField(s, "heroStats");
		st[2] = 1;
		enter(s, 0);
		assertEquals(5, Game.num(s, "loadedLevel"));
		assertEquals("life refilled", st[3], st[2]);
		assertArrayEquals(Game.bytes(5), Game.byteField(s, "enemyTypes"));
		assertEquals(1, Game.byteField(s, "enemyAnimRows")[0]);
		int x = Game.shortField(s, "enemyX")[0], y = Game.shortField(s, "enemyY")[0];

		// Fire, facing 4 with the person down-left of the hero.
		Game.set(s, "posX", x + 4);
		Game.set(s, "posY", y - 2);
		Game.byteField(s, "spriteData")[4] = 4;
		Game.set(s, "talkTarget", 0);
		for (int talk : new int[] {3, 4}) {
			Game.set(s, "keysPressed", 16);
			script(s);
			assertEquals(talk, Game.num(s, "activeIndex"));
			Game.set(s, "activeIndex", -1);
		}
		assertEquals("turned to the hero", -4, Game.byteField(s, "enemyDirections")[0]);
		Game.set(s, "keysPressed", 0);
		Game.set(s, "talkTarget", -1);
		script(s);
		assertEquals("all talked to, but not through the exit yet", 0, Game.num(s, "stageIndex"));
		assertFalse((Boolean) Game.get(s, "stagePending"));

		// The talk map's one exit, as updateBattle finds it.
		byte[] door = ((byte[][]) Game.get(s, "doorLayouts"))[0];
		Game.set(s, "posX", (door[4] + 2) * Game.num(s, "tileWidth") + 6);
		Game.set(s, "posY", (door[5] - 1) * Game.num(s, "tileHeight") + 12);
		Game.call(s, "updateBattle");
		script(s);
		assertEquals("facing away from it", 0, Game.num(s, "stageIndex"));
		Game.byteField(s, "spriteData")[4] = 3;
		Game.call(s, "updateBattle");
		assertEquals(3, Game.num(s, "exitDirection"));
		script(s);
		assertNext(s, 2);
	}
}
