/*
 * Drives one running MIDlet through the shared Game helper. The static screen s, and the values
 * saved, savedX and savedY, carry state from test to test. NAME_ASCENDING ordering with the a_ to
 * g_ prefixes makes each test start where the previous one stopped, so running one alone or
 * renaming one breaks the chain. Numeric fields are read by name, and until polls a
 * space-separated list of field=value conditions until all of them hold or the time runs out.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * Jobs 3, 11, 13, 14, 4, 15 and 17 of JOBS.md on the running MIDlet, in that order on one game:
 * new game, its opening event, the status bar, the system menu (which saves and returns to the
 * main menu), continue from that save, the function menu, pause.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest {
	/**
	 * The game screen created by Game.start; every helper and test reads and drives this one
	 * object.
	 */
	static Object s;
	/**
	 * A copy of heroStats taken in d_ just before saving, compared in e_ after Continue.
	 */
	static short[] saved;
	static int savedX, savedY;

	@BeforeClass
	public static void start() throws Exception {
		Game.start("cheat: 0\n");
		s = Game.screen;
	}

	static int n(String field) throws Exception {
		return Game.num(s, field);
	}

	static short[] stats() throws Exception {
		return (short[]) Game.get(s, "heroStats");
	}

	static boolean until(final String condition, long ms) throws Exception {
		return Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// Each token must be name=value with an integer value. For "pageNumber=0
				// shownLength=12", both fields must match in the same poll, and the first mismatch
				// returns false.
				for (String c : condition.split(" "))
					if (n(c.substring(0, c.indexOf('='))) != Integer.parseInt(c.substring(c.indexOf('=') + 1)))
						return false;
				return true;
			}
		}, ms);
	}

	/** Opens a menu of the play screen with the soft key; the game takes it once play ran a few frames. */
	static void open(int softKey, int inMenu) throws Exception {
		// Up to six tries, each 400 ms apart, stop as soon as playMode reads 1, because an early
		// press can be ignored; the final assert fails if none took.
		for (int i = 0; i < 6 && !until("playMode=1", 10); i++) {
			Thread.sleep(400);
			Game.press(softKey);
		}
		assertEquals(1, n("playMode"));
		// Callers pass 1 for the left soft key's menu and 0 for the right's, so this tells the two
		// menus apart.
		assertEquals(inMenu == 1, Game.get(s, "inMenu"));
	}

	/** Fire in the system menu, once it has counted enough input passes to take it. */
	static void confirm() throws Exception {
		Thread.sleep(800);
		Game.press(Game.FIRE);
	}

	static void readPages() throws Exception {
		// Presses Fire at most 40 times while a page or a script is still active; only the closed
		// page is then asserted.
		for (int i = 0; i < 40 && (n("pageIndex") != -1 || n("activeIndex") != -1); i++)
			Game.press(Game.FIRE);
		assertEquals(-1, n("pageIndex"));
	}

	@Test
	public void a_job03_newGameLoadsAndRunsTheOpeningEvent() throws Exception {
		// A separate screen set to state 7 and drawn once checks the loading text without touching
		// s.
		Object loading = Game.newScreen();
		Game.set(loading, "screenState", 7);
		Game.frame(loading);
		assertTrue(Game.drawn.contains("载入中 …"));

		Game.toMenu();
		Game.press(Game.FIRE);
		assertTrue(until("screenState=3", 10000));
		assertTrue((Boolean) Game.get(s, "firstChapter"));
		assertEquals(0, n("stageIndex"));
		byte[][] task = (byte[][]) Game.get(s, "scriptData");
		assertNotNull("tables loaded", task);
		assertNotNull(Game.get(s, "messages"));
		assertTrue("the opening event runs", until("pageIndex=0", 5000));
		// The opening event is the one named by byte 2 of script row 0; e_ checks the same
		// relation for row 1.
		assertEquals(task[0][2], n("activeIndex"));
		assertEquals(5, n("loadedLevel"));
		assertTrue("the hero stands in the map", (Boolean) Game.call(s, "isWalkable", n("posX"), n("posY")));
	}

	@Test
	public void b_job11_dialoguePagesAdvanceWithFireThenTaskMessageAndSave() throws Exception {
		String[][] words = (String[][]) Game.get(s, "messages");
		int page = n("pageIndex");
		// Waits until the whole first sentence of the current page has typed out, then checks its
		// first six characters (fewer if shorter) on screen.
		assertTrue("the page types out", until("pageNumber=0 shownLength=" + words[page][0].length(), 5000));
		assertTrue(Game.look().contains(words[page][0].substring(0, Math.min(6, words[page][0].length()))));
		Game.press(Game.FIRE);
		assertEquals("fire: next sentence", 1, n("pageNumber"));
		readPages();
		String task = " 任务：" + ((String[]) Game.get(s, "campaignNames"))[0];
		assertEquals(task, Game.get(s, "currentMessage"));
		assertTrue(Game.look().contains(task));
		// Byte 2 of the record holds the slot and byte 3 the stage, in the layout RecordStoreTest
		// spells out.
		byte[] r = Game.record();
		assertEquals("saved: record length", 48, r.length);
		assertEquals("slot", 0, r[2]);
		assertEquals("stage", 0, r[3]);
		assertTrue("the scene's person is placed", Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Game.get(s, "eventDone") != null;
			}
		}, 10000));
		assertEquals(30000, ((short[]) Game.get(s, "enemyHp"))[0]);
	}

	@Test
	public void c_job13_statusBarShowsLevelExperienceBarsAndSkill() throws Exception {
		// The values are set and painted inside one Game.sync call. Experience is half of
		// levelStats[0][0], for "50%", and life is half of its maximum. Stat 4 equals stat 5 for a
		// full bar, and skill entry 0 is learnt with spriteData[7] at -27, for "震".
		String shown = Game.sync(new Callable<String>() {
			public String call() throws Exception {
				short[] st = stats();
				short[][] levels = (short[][]) Game.get(s, "levelStats");
				st[0] = (short) (levels[0][0] / 2);
				st[2] = (short) (st[3] / 2);
				st[4] = st[5];
				((byte[]) Game.get(s, "spriteData"))[7] = -27;
				((byte[]) Game.get(s, "learntSkills"))[0] = 1;
				Game.set(s, "needsRedraw", true);
				Game.call(s, "paint", Game.shot());
				return Game.drawn;
			}
		});
		for (String t : new String[] {"等级", "经验", "1", "50%", "震"})
			assertTrue(t, shown.contains(t + "\n"));
		// Both samples lie on row 20: x 40 falls in the filled half of the life bar, x 110 in the
		// empty half.
		assertEquals("life bar, full half", 0x3277f2, Game.pixel(40, 20));
		assertEquals("life bar, empty half", 0x111111, Game.pixel(110, 20));
		assertEquals("灵气 bar full", 0xff660f, Game.pixel(110, 26));
	}

	@Test
	public void d_job14_systemMenuContinueHelpSaveReturn() throws Exception {
		open(Game.SOFT_LEFT, 1);
		String shown = Game.look();
		for (String t : new String[] {"继续游戏", "帮助", "保存", "回主菜单"})
			assertTrue(t, shown.contains(t));
		confirm();
		assertTrue("continue", until("playMode=0", 3000));

		// Down then Fire picks the second entry, help. Down turns to its second page, and the
		// right soft key closes it.
		open(Game.SOFT_LEFT, 1);
		Game.press(Game.DOWN);
		confirm();
		assertTrue("help", (Boolean) Game.get(s, "helpShown"));
		String[] labels = (String[]) Game.get(s, "menuLabels");
		assertTrue(Game.look().contains(labels[39]));
		Game.press(Game.DOWN);
		assertTrue("help page 2", Game.look().contains(labels[44]));
		Game.press(Game.SOFT_RIGHT);
		assertFalse((Boolean) Game.get(s, "helpShown"));

		// What the save must keep, for e_job04: the stage row of the dungeon, stats, combo list, skills.
		Game.set(s, "stageIndex", 1);
		// Experience 7 is checked again in the saved bytes below. The three stones are checked
		// again in f_, after the save has been loaded.
		stats()[0] = 7;
		stats()[13] = 3;
		Game.set(s, "comboMoves", new byte[] {-22, -25, -24});
		Game.set(s, "learntSkills", new byte[] {0, 1, 0, 0});
		// A clone, so later changes to the live stats leave the expected copy as it was.
		saved = stats().clone();
		savedX = n("posX");
		savedY = n("posY");
		// One more Down reaches save; it asks for confirmation (confirmState 1), and Left then
		// Fire picks yes.
		Game.press(Game.DOWN);
		confirm();
		assertEquals("save asks", 1, n("confirmState"));
		assertTrue(Game.look().contains("保存         是     否"));
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertEquals("   进度保存完毕!", Game.get(s, "currentMessage"));
		assertTrue(Game.look().contains("进度保存完毕!"));
		byte[] r = Game.record();
		assertEquals(1, r[2]);
		// Bytes 8 and 9 hold the first stat as a big-endian short, after the four flag, slot and
		// stage bytes and the two position shorts. For 7 they are 0 and 7; masking the low byte
		// with 255 stops a negative byte from sign-extending.
		assertEquals(7, r[8] << 8 | r[9] & 255);

		// Waits for the save message to time out before the next menu key press.
		assertTrue(until("messageTimer=0", 5000));
		Game.press(Game.DOWN);
		confirm();
		assertEquals("return asks", 2, n("confirmState"));
		Game.press(Game.LEFT);
		Game.press(Game.FIRE);
		assertTrue("back to the main menu", until("screenState=2", 3000));
		// Returning to the main menu drops the hero stats, so the next test can only get them back
		// by loading.
		assertNull(Game.get(s, "heroStats"));
	}

	@Test
	public void e_job04_continueBringsTheSaveBack() throws Exception {
		// Waits for the main menu's timer to reach 8; Down then Fire chooses the entry below the
		// first.
		assertTrue(until("menuTimer=8", 10000));
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertTrue(until("screenState=3", 10000));
		assertFalse((Boolean) Game.get(s, "firstChapter"));
		assertEquals("stage", 1, n("stageIndex"));
		assertEquals("its opening event", ((byte[][]) Game.get(s, "scriptData"))[1][2], n("activeIndex"));
		// The stats, combo list, skills and position set in d_ must all come back from the record.
		assertArrayEquals("stats", saved, stats());
		assertArrayEquals("combo list", new byte[] {-22, -25, -24}, (byte[]) Game.get(s, "comboMoves"));
		assertArrayEquals("skills", new byte[] {0, 1, 0, 0}, (byte[]) Game.get(s, "learntSkills"));
		assertEquals(savedX, n("posX"));
		assertEquals(savedY, n("posY"));
		readPages();
		assertTrue("the dungeon of stage 1 opens", Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Game.get(s, "grid") != null;
			}
		}, 10000));
	}

	@Test
	public void f_job15_functionMenuCombosSkillsStatusStones() throws Exception {
		// Starts only after the loaded task message has timed out.
		assertTrue(until("messageTimer=0", 5000));
		open(Game.SOFT_RIGHT, 0);
		String shown = Game.look();
		for (String t : new String[] {"招式", "净天", "状态", "验证"})
			assertTrue(t, shown.contains(t));
		Game.press(Game.FIRE);
		// Fire on the first entry opens the combo editor (cursorStep 8). Down, Right and Up turn
		// the saved list {-22,-25,-24} into {-23,-24,-24}.
		assertEquals("招式", 8, n("cursorStep"));
		Game.press(Game.DOWN);
		Game.press(Game.RIGHT);
		Game.press(Game.UP);
		assertArrayEquals(new byte[] {-23, -24, -24}, (byte[]) Game.get(s, "comboMoves"));
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("净天", 9, n("cursorStep"));
		// Only learntSkills[1] is set, from d_. Up must not select -29, while Right selects -28.
		Game.press(Game.UP);
		assertNotEquals("咆 not learnt", -29, ((byte[]) Game.get(s, "spriteData"))[7]);
		Game.press(Game.RIGHT);
		assertEquals(-28, ((byte[]) Game.get(s, "spriteData"))[7]);
		byte[] learnt = (byte[]) Game.get(s, "learntSkills");
		// Marks two more skills as learnt for a single drawing, then unmarks them, so the game
		// keeps the state that was saved.
		learnt[0] = learnt[2] = 1; // 震 and 咆 as well as 绝
		shown = Game.look();
		learnt[0] = learnt[2] = 0;
		for (String t : new String[] {"震", "绝", "咆"})
			assertTrue("each learnt skill is labelled: " + t, shown.contains(t + "\n"));
		Game.press(Game.FIRE);
		Game.press(Game.DOWN);
		Game.press(Game.DOWN);
		Game.press(Game.FIRE);
		assertEquals("状态", 10, n("cursorStep"));
		short[] st = stats();
		// Distinct numbers, so that each one can be found in the drawn text.
		st[6] = 123;
		st[7] = 45;
		st[3] = 678;
		st[5] = 90;
		shown = Game.look();
		for (String t : new String[] {"123", "45", "678", "90"})
			assertTrue(t, shown.contains(t + "\n"));
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("验证", 19, n("cursorStep"));
		// The stone count of 3 set in d_ has come through the save and load.
		assertEquals(3, stats()[13]);
		assertTrue("the stone count", Game.look().contains(" 3\n"));
		Game.press(Game.SOFT_RIGHT);
		Game.press(Game.SOFT_RIGHT);
		assertTrue("back to play", until("playMode=0", 3000));
	}

	@Test
	public void g_job17_pauseOrHideOpensTheSystemMenu() throws Exception {
		// Pause and resume go through the emulator's MIDlet access inside Game.sync; afterwards
		// play must be in the menu.
		Game.sync(new Callable<Object>() {
			public Object call() throws Exception {
				MIDletBridge.getMIDletAccess(Game.midlet).pauseApp();
				MIDletBridge.getMIDletAccess(Game.midlet).startApp();
				return null;
			}
		});
		assertTrue("paused", until("playMode=1", 3000));
		assertTrue((Boolean) Game.get(s, "inMenu"));
		confirm();
		assertTrue(until("playMode=0", 3000));

		// Showing another Form and then the screen again must also bring up the menu, with the
		// game still running.
		Display display = Display.getDisplay(Game.midlet);
		final Form other = new Form("");
		display.setCurrent(other);
		assertTrue(Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Display.getDisplay(Game.midlet).getCurrent() == other;
			}
		}, 3000));
		display.setCurrent(Game.screen);
		assertTrue("hidden and shown", until("playMode=1", 3000));
		assertTrue((Boolean) Game.get(s, "inMenu"));
		assertTrue((Boolean) Game.get(s, "running"));
	}
}
