import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The event-script opcodes of DungeonScreen.runScript, each on a small script of its own put in
 * npcDialog: -1 set stage, -2 spawn, -3 clear, -4 hero sheet, -5 place, -6 dialogue page (pause),
 * -9 task message and save, -11 set animation, and the reset when a script ends.
 */
public class ScriptTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 0\n");
	}

	static Object screen() throws Exception {
		Object s = Game.newScreen();
		Game.call(s, "initAssets");
		return s;
	}

	/** Starts script 0 of the given scripts and runs it until it pauses or ends. */
	static void run(Object s, byte[]... scripts) throws Exception {
		Game.set(s, "npcDialog", scripts);
		Game.set(s, "activeIndex", 0);
		Game.set(s, "scriptPos", 0);
		Game.call(s, "runScript");
	}

	static boolean flag(Object s, String name) throws Exception {
		return (Boolean) Game.get(s, name);
	}

	static void assertEnded(Object s) throws Exception {
		assertEquals("no script running", -1, Game.num(s, "activeIndex"));
		assertEquals(0, Game.num(s, "scriptPos"));
	}

	@Test
	public void setStageLoadsTheMapWithTheExitsGiven() throws Exception {
		Object s = screen();
		String[] exits = {"canMoveRight", "canMoveUp", "canMoveDown", "canMoveLeft"}; // bytes 3, 4, 5, 6
		for (int k = 0; k < 4; k++) {
			byte[] op = Game.bytes(-1, 0, k, 0, 0, 0, 0);
			op[3 + k] = 1;
			run(s, op);
			assertEquals("stage", k, Game.num(s, "loadedLevel"));
			assertEquals("mode", k, Game.num(s, "mode"));
			assertEquals(Game.num(s, "mapColumns") * Game.num(s, "mapRows"), Game.byteField(s, "mapData").length);
			for (int e = 0; e < 4; e++)
				assertEquals("byte " + (3 + e) + " of stage " + k, e == k, flag(s, exits[e]));
			assertEnded(s);
		}
	}

	@Test
	public void spawnPlaceAndAnimatePauseOnAPageThenClear() throws Exception {
		Object s = screen();
		run(s, Game.bytes(-1, 0, 0, 0, 0, 0, 0, // map 0, for its tile size
				-2, 2, 0, 1, 5, 1, -4, 3, 4, 5, 6, 3, 2, 2, 0, 0, // a mini and a person
				-5, -1, 3, 4, 5, -6, // the hero
				-5, 1, 6, 7, 1, 2, // the person
				-11, 0, 2, 1, 3, // the mini: page 2, step 1, facing 3
				-6, 4, // a page: wait
				-3)); // clear
		int tw = Game.num(s, "tileWidth"), th = Game.num(s, "tileHeight");
		assertArrayEquals("kinds", Game.bytes(0, 5), Game.byteField(s, "enemyTypes"));
		assertArrayEquals(new short[] {(short) (3 * tw + 5), (short) (6 * tw + 1)}, Game.shortField(s, "enemyX"));
		assertArrayEquals(new short[] {(short) (4 * th + 6), (short) (7 * th + 2)}, Game.shortField(s, "enemyY"));
		Object person = ((Object[]) Game.get(s, "extraSprites"))[1];
		int half = ((byte[][]) Game.get(person, "actionPages")).length / 2;
		assertEquals("facing 3 starts in the upper half", half, Game.byteField(s, "enemyAnimRows")[1]);
		assertEquals(3, Game.byteField(s, "enemyDirections")[1]);
		assertArrayEquals("set by -11", Game.bytes(2, 1, 3),
				Game.bytes(Game.byteField(s, "enemyAnimRows")[0], Game.byteField(s, "animTick")[0], Game.byteField(s, "enemyDirections")[0]));
		assertEquals(3 * tw + 5, Game.num(s, "posX"));
		assertEquals(4 * th - 6, Game.num(s, "posY"));
		assertEquals("the view follows the hero", 3 * tw + 5, Game.num(s, "focusX"));

		assertEquals("page shown", 4, Game.num(s, "pageIndex"));
		assertEquals(0, Game.num(s, "pageNumber"));
		assertEquals("paused, not ended", 0, Game.num(s, "activeIndex"));
		assertEquals("resumes after the page", 42, Game.num(s, "scriptPos"));

		Game.call(s, "runScript");
		assertNull("cleared", Game.get(s, "enemyHp"));
		assertNull(Game.get(s, "extraSprites"));
		assertEnded(s);
	}

	@Test
	public void heroSheetAndAnimationHoldUntilTheScriptEnds() throws Exception {
		Object s = screen();
		Game.byteField(s, "spriteData")[2] = 8;
		run(s, Game.bytes(-4, -112, -11, -1, 1, 2, 3, -6, 0, -3));
		assertTrue("the death sheet (under 3 pages)", ((byte[][]) Game.get(Game.get(s, "heroSheet"), "actionPages")).length < 3);
		assertArrayEquals("page, step, facing", Game.bytes(1, 2, 3), Game.bytes(Game.byteField(s, "spriteData")[0], Game.byteField(s, "spriteData")[1], Game.byteField(s, "spriteData")[4]));

		Game.call(s, "runScript");
		assertEnded(s);
		assertTrue("the hero sheet is back", ((byte[][]) Game.get(Game.get(s, "heroSheet"), "actionPages")).length >= 3);
		byte[] sp = Game.byteField(s, "spriteData");
		assertArrayEquals("idle, page 0 of the half of facing 3", Game.bytes(22, 0, 0, 3), Game.bytes(sp[0], sp[1], sp[2], sp[4]));
	}

	/** What a fresh game would load from the record store: slot, task, experience, kills. */
	static int[] saved() throws Exception {
		Object t = screen();
		Game.call(t, "syncRecordStore", -99);
		return new int[] {Game.num(t, "stageIndex"), Game.num(t, "savedStage"), Game.shortField(t, "heroStats")[0], Game.shortField(t, "heroStats")[16]};
	}

	@Test
	public void taskMessageSaves() throws Exception {
		Object s = screen();
		Game.set(s, "stageIndex", 3);
		short[] st = Game.shortField(s, "heroStats");
		st[0] = 77;
		st[15] = 5;
		st[16] = 6;
		run(s, Game.bytes(-9, 2));
		assertEquals(2, Game.num(s, "savedStage"));
		assertEquals(" \u4efb\u52a1\uff1a\u660e\u5f69\u8bad\u7ec3\u4e8c", Game.get(s, "currentMessage")); // task: name 2
		assertEquals(20, Game.num(s, "messageTimer"));
		assertArrayEquals(new int[] {3, 2, 77, 6}, saved());
		assertEnded(s);

		// -1: the task is done; the hit and kill counters restart.
		run(s, Game.bytes(-9, -1));
		assertEquals(-1, Game.num(s, "savedStage"));
		assertTrue(((String) Game.get(s, "currentMessage")).contains("\u4efb\u52a1\u5b8c\u6210"));
		assertEquals(0, st[15]);
		assertEquals(0, st[16]);
		assertArrayEquals(new int[] {3, -1, 77, 0}, saved());

		// Right after a Continue (loaded) it neither shows nor saves; the end clears loaded.
		Game.set(s, "loaded", true);
		Game.set(s, "messageTimer", 0);
		run(s, Game.bytes(-9, 4));
		assertEquals(-1, Game.num(s, "savedStage"));
		assertEquals(0, Game.num(s, "messageTimer"));
		assertArrayEquals(new int[] {3, -1, 77, 0}, saved());
		assertFalse(flag(s, "loaded"));
		assertEnded(s);
	}
}
