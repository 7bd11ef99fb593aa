/*
 * Checks how GMIDlet's run() fetches and parses an item-check reply, using a local HTTP server
 * that returns whatever body a test puts in reply. Each run() call resets the midlet's fields,
 * sets the stone count, calls run synchronously and waits for the "道具验证" form to be shown. States
 * 0 and 1 turn "ok|count|name|...|" replies into choice lists. State 3 turns "ok|code|text|" into
 * a message and may take a stone. The server alternates between replies with a length and chunked
 * replies, so both are read.
 */
import static org.junit.Assert.*;

import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.Callable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/** GMIDlet.run: the item-check replies parsed by state, against a server on 127.0.0.1. */
public class GMIDletTest {
	/**
	 * The text the midlet shows when a reply does not parse or carries an unknown check code.
	 */
	static final String FAILED = "连接失败,稍后重试!";
	static HttpServer server;
	static int port;
	/**
	 * Volatile because the server's handler thread writes asked and reads reply while the test
	 * thread does the reverse.
	 */
	static volatile String reply, asked;
	static volatile boolean chunked;
	/**
	 * The heroStats array of the screen put on the midlet; run() reads and lowers the stone count
	 * at index 13.
	 */
	static short[] stats;

	static void serve() throws Exception {
		// Port is still 0 here, so the server binds a free port; the real one is read back once
		// the server has started.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				asked = ex.getRequestURI().toString();
				byte[] body = reply.getBytes("UTF-8");
				// A length of 0 makes HttpServer send a chunked body, so the client cannot know
				// the length in advance.
				ex.sendResponseHeaders(200, chunked ? 0 : body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		port = server.getAddress().getPort();
	}

	@BeforeClass
	public static void start() throws Exception {
		serve();
		// Must follow serve(), because the item-server property needs the port the server actually
		// got.
		Game.start("item-server: http://127.0.0.1:" + port + "\n");
		// run() takes its stone from the midlet's screen: give it a screen with stats of its own
		Object screen = Game.newScreen();
		Game.call(screen, "initAssets");
		stats = (short[]) Game.get(screen, "heroStats");
		// Setting the midlet's screen field makes run() take stones from this off-screen stats
		// array rather than from the displayed game.
		Game.set(Game.midlet, "screen", screen);
	}

	@AfterClass
	public static void stop() {
		server.stop(0);
	}

	/** Runs one request in the given state against the reply and returns the form then shown. */
	static Form run(int state, String body, int stones) throws Exception {
		reply = body;
		chunked = !chunked; // replies alternate: with a length, and chunked (length unknown)
		asked = null;
		stats[13] = (short) stones;
		// Clearing message, form and asked means that anything found afterwards was produced by
		// this run, not left over from an earlier test.
		Game.set(Game.midlet, "message", null);
		Game.set(Game.midlet, "state", state);
		Game.set(Game.midlet, "requestPath", "/legendlite1/Test.asp?n=" + state);
		Game.set(Game.midlet, "form", null);
		Game.call(Game.midlet, "run");
		final Object form = Game.get(Game.midlet, "form");
		// The display switch happens asynchronously, so the form is polled for up to three
		// seconds.
		assertTrue("no form shown", form != null && Game.waitFor(new Callable<Boolean>() {
			public Boolean call() {
				return Display.getDisplay(Game.midlet).getCurrent() == form;
			}
		}, 3000));
		assertEquals("道具验证", ((Form) form).getTitle());
		return (Form) form;
	}

	static String[] choices(Form f) {
		ChoiceGroup g = (ChoiceGroup) f.get(0);
		String[] s = new String[g.size()];
		for (int i = 0; i < s.length; i++)
			s[i] = g.getString(i);
		return s;
	}

	@Test
	public void areaReplyGivesCountMinusOneNames() throws Exception {
		// A count of 4 yields 4 - 1 = 3 area names, so the fourth name in the reply is dropped.
		Form f = run(0, "ok|4|一区|二区|三区|四区|", 1);
		assertEquals("/legendlite1/Test.asp?n=0", asked);
		String[] want = {"一区", "二区", "三区"};
		assertArrayEquals(want, (String[]) Game.get(Game.midlet, "areaNames"));
		assertArrayEquals(want, choices(f));
	}

	@Test
	public void serverReplyGivesCountNames() throws Exception {
		// For servers the count is taken as given: 2 yields the first two names, and 朱雀 is
		// ignored.
		Form f = run(1, "ok|2|青龙|白虎|朱雀|", 1);
		String[] want = {"青龙", "白虎"};
		assertArrayEquals(want, (String[]) Game.get(Game.midlet, "serverNames"));
		assertArrayEquals(want, choices(f));
	}

	@Test
	public void listRepliesThatDoNotParseOrMissTheKeptChoiceStillShowAForm() throws Exception {
		for (int state = 0; state < 2; state++) {
			Game.set(Game.midlet, "areaNames", null);
			Game.set(Game.midlet, "serverNames", null);
			// "ok|" has no count field, so both list states fall back to the failure text and move
			// to state 3.
			Form f = run(state, "ok|", 1);
			assertEquals(FAILED, ((StringItem) f.get(0)).getText());
			assertEquals(3, Game.num(Game.midlet, "state"));
		}
		Game.set(Game.midlet, "serverIndex", 1); // the second server, chosen in another area
		// A kept serverIndex of 1 with a one-server reply is past the end of the new list, yet the
		// form still lists that one name.
		assertArrayEquals(new String[] {"青龙"}, choices(run(1, "ok|1|青龙|", 1)));
		Game.set(Game.midlet, "serverIndex", 0);
	}

	static void checkGives(String body, String message, int stonesLeft) throws Exception {
		// Starts every check with 2 stones, so a taken stone shows up as 1.
		Form f = run(3, body, 2);
		assertEquals(body, message, Game.get(Game.midlet, "message"));
		assertEquals(body, message, ((StringItem) f.get(0)).getText());
		assertEquals(body, stonesLeft, stats[13]);
		assertEquals(3, Game.num(Game.midlet, "state"));
	}

	@Test
	public void checkCodesShowTheirTextAndCodesThreeAndFourTakeAStone() throws Exception {
		// Code 0 shows the reply's own text and keeps both stones. Codes 3 and 4 show fixed texts
		// and leave 1 stone. Codes 5 and 7, a non-numeric code, a missing text field and an
		// unclosed text all show the failure text and keep 2.
		checkGives("ok|0|获得物品一件|", "获得物品一件", 2);
		checkGives("ok|3|x|", " 当天物品已爆完!", 1);
		checkGives("ok|4|x|", "没有特别的事情发生.", 1);
		checkGives("ok|5|x|", FAILED, 2);
		checkGives("ok|7|x|", FAILED, 2);
		checkGives("ok|x|y|", FAILED, 2);
		checkGives("ok|4|", FAILED, 2); // two fields only
		checkGives("ok|0|获得物品一件", FAILED, 2); // the text has no closing bar
	}

	@Test
	public void encodeUrlKeepsSafeCharactersAndEscapesUtf8Bytes() throws Exception {
		// Letters, digits and *.-_ stay as they are and the space becomes +. Every other byte of
		// the UTF-8 form becomes lowercase %xx: 一 is e4 b8 80, and / & = ~ and tab are escaped as
		// well.
		assertEquals("aZ09*.-_+%e4%b8%80%e5%8c%ba%2f%26%3d%7e%09",
				Game.call(Game.midlet.getClass(), "encodeUrl", "aZ09*.-_ 一区/&=~\t"));
	}
}
