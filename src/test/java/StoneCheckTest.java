import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Job 16 of JOBS.md: the stone check of the function menu's 验证 page, against the item-check
 * server stand-in. The server's port is in the item-server property from the start, but the
 * server itself starts only after the network error test.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoneCheckTest {
	static int port;

	@BeforeClass
	public static void start() throws Exception {
		ServerSocket free = new ServerSocket(0);
		port = free.getLocalPort();
		free.close();
		Game.start("cheat: 0\nitem-server: http://127.0.0.1:" + port + "\n");
		Game.toMenu();
		Game.play();
		for (int i = 0; i < 6 && Game.num(Game.screen, "playMode") != 1; i++) {
			Thread.sleep(300);
			Game.press(Game.SOFT_RIGHT);
		}
		Game.press(Game.UP);
		Game.press(Game.FIRE);
		assertEquals("the 验证 page", 19, Game.num(Game.screen, "cursorStep"));
	}

	static short[] stats() throws Exception {
		return (short[]) Game.get(Game.screen, "heroStats");
	}

	/** Waits for a form other than the one given to be shown. */
	static Form next(final Displayable before) throws Exception {
		assertTrue("a form", Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				Displayable d = Display.getDisplay(Game.midlet).getCurrent();
				return d instanceof Form && d != before;
			}
		}, 10000));
		return (Form) Display.getDisplay(Game.midlet).getCurrent();
	}

	/** The command of that type on the form, as its soft key gives it. */
	static void command(final Form f, final int type) throws Exception {
		Game.sync(new Callable<Object>() {
			public Object call() throws Exception {
				((javax.microedition.lcdui.CommandListener) Game.midlet).commandAction(new Command("", type, 1), f);
				return null;
			}
		});
	}

	static String text(Form f) {
		return ((StringItem) f.get(0)).getText();
	}

	/** Back in play on the 验证 page, taking keys again. */
	static void backInPlay() throws Exception {
		assertTrue(Game.waitFor(new Callable<Boolean>() {
			public Boolean call() throws Exception {
				return Display.getDisplay(Game.midlet).getCurrent() == Game.screen && Game.num(Game.screen, "screenState") == 3;
			}
		}, 5000));
		Thread.sleep(300);
	}

	@Test
	public void a_noStoneMessage() throws Exception {
		stats()[13] = 0;
		String page = Game.look();
		page = page.substring(0, page.indexOf(" 0\n"));
		String stone = page.substring(page.lastIndexOf('\n') + 1); // the stone's name, drawn before its count
		Game.set(Game.screen, "currentMessage", "");
		Game.press(Game.FIRE);
		String m = (String) Game.get(Game.screen, "currentMessage");
		assertTrue(m, stone.length() > 0 && m.contains(stone) && Game.look().contains(m.trim()));
		assertEquals(3, Game.num(Game.screen, "screenState"));
		assertSame(Game.screen, Display.getDisplay(Game.midlet).getCurrent());
	}

	@Test
	public void b_networkErrorForm() throws Exception {
		stats()[13] = 5;
		Game.press(Game.FIRE);
		Form f = next(null);
		String shown = Game.look(); // the first pass after the form hid the screen only notes that
		String waiting = "\u7f51\u7edc\u4f20\u8f93\u4e2d";
		assertTrue(shown.contains(waiting) || Game.look().contains(waiting));
		assertEquals("无法连接网络，请检查网络连接。", text(f));
		command(f, Command.OK);
		backInPlay();
		assertEquals(5, stats()[13]);
	}

	@Test
	public void c_checksAgainstTheServer() throws Exception {
		ItemCheckServer.main(new String[] {"" + port});
		stats()[13] = 5;

		Game.press(Game.FIRE);
		Form f = next(null);
		command(f, Command.CANCEL);
		backInPlay();

		Game.press(Game.FIRE);
		f = next(null);
		((ChoiceGroup) f.get(0)).setSelectedIndex(1, true);
		command(f, Command.OK);
		f = next(f);
		assertTrue("a server list", ((ChoiceGroup) f.get(0)).size() > 0);
		command(f, Command.OK);
		f = next(f);
		command(f, Command.OK);
		Form again = next(f);
		assertTrue("an empty account asks again", again.get(1) instanceof TextField);
		((TextField) again.get(1)).setString("hero");
		command(again, Command.OK);
		f = next(again);
		assertTrue("the server's answer for the account", text(f).contains("hero"));
		command(f, Command.OK);
		backInPlay();
		assertEquals(5, stats()[13]);
	}
}
