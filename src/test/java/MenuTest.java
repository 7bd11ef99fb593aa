/*
 * Drives the running MIDlet through the emulator's key events and inspects the displayed screen's
 * fields and drawn text. The tests depend on each other and run in name order. The first passes
 * the splash pages and the story, the second moves and wraps the main menu and then opens help,
 * the third pages through help and back, and the last exits and checks what was saved. Each test
 * starts in the screen state the previous one left.
 */
import static org.junit.Assert.*;

import java.util.concurrent.Callable;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Jobs 1, 2, 5 and 6 of JOBS.md on the running MIDlet: start, main menu, help and exit, with the
 * keys the emulator's phone sends. The tests follow one another on the same running game.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest {
	@BeforeClass
	public static void start() throws Exception {
		// Seeding the record store right after start lets the first test observe the saved flags
		// being read back.
		Game.start("cheat: 0\n");
		// Saved settings flags as an earlier run would leave them: attack flag 0, move flag 1.
		Game.record(new byte[] {0, 1});
	}

	static int state() throws Exception {
		// The values seen here are 0 for splash, 1 for story, 2 for the main menu and 5 for help.
		return Game.num(Game.screen, "screenState");
	}

	static String[] labels() throws Exception {
		return (String[]) Game.get(Game.screen, "menuLabels");
	}

	@Test
	public void job01_splashPagesStoryThenMenu() throws Exception {
		assertEquals(0, state());
		assertTrue(Game.look().contains("移动互连  无限可能"));
		assertTrue("second splash page", Game.waitFor("introStep", 1, 10000));
		assertTrue(Game.look().contains("示例游戏工作室"));
		assertTrue("story", Game.waitFor("screenState", 1, 10000));
		assertFalse("settings read from the record store", (Boolean) Game.get(Game.screen, "canAttack"));
		assertTrue((Boolean) Game.get(Game.screen, "canMove"));
		String[] story = (String[]) Game.get(Game.screen, "storyLines");
		assertTrue(Game.look().contains(story[0]));
		assertNotNull("c.png", Game.get(Game.screen, "image"));
		// A key is only taken once scrollOffset has passed 4, so pressing any earlier would be
		// lost.
		assertTrue("keys count once the story has scrolled a little", Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Game.num(Game.screen, "scrollOffset") > 4;
			}
		}, 5000));
		// The character '0' is passed as its key code, 48.
		Game.press('0');
		assertTrue("a key stops the scroll", (Boolean) Game.get(Game.screen, "scrollDone"));
		// A counter of -1 marks the point where the "press any key" prompt is drawn.
		assertTrue(Game.waitFor("counter", -1, 5000));
		assertTrue(Game.look().contains("按任意键继续..."));
		Game.press('0');
		assertTrue("the menu unfolds", Game.waitFor("screenState", 2, 5000));
	}

	@Test
	public void job02_mainMenuMovesWrapsAndChooses() throws Exception {
		// A menuTimer of 8 means the menu has finished unfolding and takes keys.
		assertTrue(Game.waitFor("menuTimer", 8, 10000));
		String shown = Game.look();
		for (int row : new int[] {0, 1, 3, 5})
			assertTrue(labels()[row], shown.contains(labels()[row]));
		assertEquals(0, Game.num(Game.screen, "menuRow"));
		// Each pair is a key and the row it leads to. UP from row 0 wraps to 3 and '8' from 3
		// wraps to 0, so the menu has rows 0 to 3, and '2' and '8' act like UP and DOWN.
		int[][] moves = {{Game.DOWN, 1}, {Game.UP, 0}, {Game.UP, 3}, {'8', 0}, {'2', 3}, {Game.UP, 2}};
		for (int[] m : moves) {
			Game.press(m[0]);
			assertEquals("after key " + m[0], m[1], Game.num(Game.screen, "menuRow"));
		}
		Game.press('5');
		assertTrue("row 2 (help) chosen with 5", Game.waitFor("screenState", 5, 3000));
	}

	@Test
	public void job05_helpPagesAndBack() throws Exception {
		assertEquals(5, state());
		String shown = Game.look();
		assertTrue(shown.contains(labels()[10]) && shown.contains(labels()[14]));
		// Eleven presses of DOWN stop at page 10, showing that the last page does not wrap.
		for (int i = 0; i < 11; i++)
			Game.press(Game.DOWN);
		assertEquals("ten pages, no wrap", 10, Game.num(Game.screen, "helpPage"));
		Game.look();
		shown = Game.look();
		assertTrue("last heading", shown.contains(labels()[13]));
		assertTrue("last page", shown.contains(labels()[14 + 9 * 5 + 2]));
		// '2', UP and '2' each turn back one page, so page 10 becomes 7.
		Game.press('2');
		Game.press(Game.UP);
		Game.press('2');
		assertEquals(7, Game.num(Game.screen, "helpPage"));
		Game.look();
		assertTrue(Game.look().contains(labels()[12]));
		Game.press(Game.SOFT_RIGHT);
		assertTrue("right soft key goes back", Game.waitFor("screenState", 2, 3000));
		// Leaving help sets helpPage back to 1.
		assertEquals(1, Game.num(Game.screen, "helpPage"));
	}

	@Test
	public void job06_exitSavesFlagsAndEnds() throws Exception {
		// A four-byte record lets the test check that exit rewrites only the first two bytes and
		// keeps the rest.
		Game.record(new byte[] {1, 0, 7, 7});
		assertTrue(Game.waitFor("menuTimer", 8, 10000));
		// UP from row 2, where the help test left the menu, selects row 3, the exit row.
		Game.press(Game.UP);
		assertEquals(3, Game.num(Game.screen, "menuRow"));
		Game.press(Game.SOFT_LEFT);
		assertTrue("the MIDlet ends", Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				// The midlet's screen field becomes null once the MIDlet has ended.
				return Game.get(Game.midlet, "screen") == null;
			}
		}, 5000));
		assertFalse((Boolean) Game.get(Game.screen, "running"));
		// The flags 0 and 1 are the ones read from the seed record in the first test, written back
		// over 1 and 0. The trailing 7, 7 are kept.
		assertArrayEquals("flags saved, the rest kept", new byte[] {0, 1, 7, 7}, Game.record());
	}
}
