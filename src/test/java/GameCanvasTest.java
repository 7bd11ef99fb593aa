/*
 * Exercises GameCanvas on an off-screen DungeonScreen by writing its key bitmask fields directly
 * and calling its methods by reflection. Key handling is checked as three masks: held, pressed
 * since the last frame, and released since the last frame. The static helpers for random ranges,
 * overlap tests, distance comparison, resource reading and palette-swapped image loading are
 * compared against independently computed values. These include files read from
 * src/main/resources.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

/** GameCanvas: key bits, the static helpers and resource loading. */
public class GameCanvasTest {
	/**
	 * Bit 23 is a wildcard: hasKey with it is true when any bit at all is set in the chosen
	 * state's mask.
	 */
	static final int ANY = 1 << 23;
	/**
	 * A screen that is never shown, so the game loop never overwrites the key fields a test sets.
	 */
	static Object s;
	static Class gc;

	@BeforeClass
	public static void start() throws Exception {
		Game.start("");
		s = Game.newScreen();
		gc = Game.gameClass("GameCanvas");
	}

	/**
	 * State 0 of hasKey reads keyState (held), state 1 reads keysPressed, and state 2 reads
	 * keysReleased, as the test below establishes.
	 */
	static void keys(int held, int pressed, int released) throws Exception {
		Game.set(s, "keyState", held);
		Game.set(s, "keysPressed", pressed);
		Game.set(s, "keysReleased", released);
	}

	static boolean has(int key, int state) throws Exception {
		return (Boolean) Game.call(s, "hasKey", key, state);
	}

	@Test
	public void anyKeyBitMatchesWhateverKeyIsInThatState() throws Exception {
		keys(0, 0, 0);
		// With all three masks empty, even the wildcard matches nothing.
		assertFalse(has(ANY, 0) || has(ANY, 1) || has(ANY, 2));
		keys(1 << 16, 0, 0);
		assertTrue(has(ANY, 0));
		assertFalse(has(ANY, 1) || has(ANY, 2));
		keys(0, 1 << 4, 0);
		assertTrue(has(ANY, 1));
		assertFalse(has(ANY, 0) || has(ANY, 2));
		keys(0, 0, 1 << 9);
		assertTrue(has(ANY, 2));
		assertFalse(has(ANY, 0) || has(ANY, 1));
		// any other mask needs one of its own bits
		keys(1 << 16, 0, 0);
		// Any other mask matches when it shares at least one bit with the state. 1<<4|1<<16 shares
		// bit 16 with the held mask, while 1<<4 alone shares none.
		assertTrue(has(1 << 4 | 1 << 16, 0));
		assertFalse(has(1 << 4, 0));
	}

	/** The game-action bit a key code also sets (0 up, 1 down, 2 left, 3 right, 4 fire, 5-8 A-D). */
	static int actionBit(int code) throws Exception {
		// Converts the canvas's game action for a key into the bit at that action's index in
		// order. For example, LEFT maps to index 2, giving 1<<2. A key with no action gives 0.
		int a = (Integer) Game.call(s, "getGameAction", code);
		int[] order = {Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE,
				Canvas.GAME_A, Canvas.GAME_B, Canvas.GAME_C, Canvas.GAME_D};
		for (int i = 0; i < order.length; i++)
			if (order[i] == a)
				return 1 << i;
		return 0;
	}

	@Test
	public void pressSetsHeldAndPressedBitsAndReleaseClearsHeldOnly() throws Exception {
		keys(0, 0, 0);
		// The number 5 sets bit 16 and the soft keys set bits 9 and 10, each plus its action bit.
		// Per the assertion below, LEFT sets only its action bit, 1<<2.
		int five = 1 << 16 | actionBit(Canvas.KEY_NUM5);
		int softLeft = 1 << 9 | actionBit(Game.SOFT_LEFT), softRight = 1 << 10 | actionBit(Game.SOFT_RIGHT);
		assertEquals(1 << 2, actionBit(Game.LEFT));
		Game.call(s, "keyPressed", Canvas.KEY_NUM5);
		assertEquals(five, Game.num(s, "keyState"));
		assertEquals(five, Game.num(s, "keysPressed"));
		Game.call(s, "keyPressed", Game.SOFT_LEFT);
		Game.call(s, "keyPressed", Game.SOFT_RIGHT);
		Game.call(s, "keyPressed", Game.LEFT);
		int all = five | softLeft | softRight | 1 << 2;
		assertEquals(all, Game.num(s, "keyState"));
		assertEquals(all, Game.num(s, "keysPressed"));
		// Releasing clears only those keys' bits from keyState. keysPressed stays unchanged, and
		// keysReleased collects the bits of 5 and LEFT.
		Game.call(s, "keyReleased", Canvas.KEY_NUM5);
		Game.call(s, "keyReleased", Game.LEFT);
		assertEquals(softLeft | softRight, Game.num(s, "keyState"));
		assertEquals(all, Game.num(s, "keysPressed"));
		assertEquals(five | 1 << 2, Game.num(s, "keysReleased"));
	}

	static int random(int lo, int hi) throws Exception {
		// randomRange is static, so it is called on the class itself rather than on the screen.
		return (Integer) Game.call(gc, "randomRange", lo, hi);
	}

	@Test
	public void randomRangeIncludesBothEnds() throws Exception {
		boolean[] seen = new boolean[5];
		// 2000 draws are enough to see each of the five values from -2 to 2; the array index v+2
		// maps -2..2 to 0..4.
		for (int i = 0; i < 2000; i++) {
			int v = random(-2, 2);
			assertTrue(v + " out of -2..2", v >= -2 && v <= 2);
			seen[v + 2] = true;
		}
		for (int i = 0; i < 5; i++)
			assertTrue("never drew " + (i - 2), seen[i]);
		// A range with equal bounds can only return that bound.
		assertEquals(7, random(7, 7));
	}

	static boolean is(String name, Object... args) throws Exception {
		return (Boolean) Game.call(gc, name, args);
	}

	@Test
	public void touchingCirclesOverlapTouchingRectanglesDoNotEqualDistancesAreNotCloser() throws Exception {
		// Centres (0,0) and (3,4) are 5 apart. Radii 3 and 2 just touch, and touching counts as
		// overlap. With radii 3 and 1 the sum is only 4, so they do not overlap.
		assertTrue(is("circlesOverlap", 0, 0, 3, 3, 4, 2)); // distance 5 = 3 + 2
		assertFalse(is("circlesOverlap", 0, 0, 3, 3, 4, 1));
		// Rectangles that share only an edge (x 10, or y 10) do not overlap. The 9,9 one shares a
		// 1x1 corner and does.
		assertFalse(is("rectsOverlap", 0, 0, 10, 10, 10, 0, 5, 5));
		assertFalse(is("rectsOverlap", 0, 0, 10, 10, 0, 10, 5, 5));
		assertFalse(is("rectsOverlap", 10, 0, 5, 5, 0, 0, 10, 10));
		assertTrue(is("rectsOverlap", 0, 0, 10, 10, 9, 9, 5, 5));
		// Both points are 5 from the origin, and an equal distance is not closer. From (1,1),
		// (4,4) is about 4.24 away and (1,6) is 5 away, so the order of the two points decides the
		// result.
		assertFalse(is("isCloserThan", 0, 0, 3, 4, 5, 0)); // both 5 away
		assertTrue(is("isCloserThan", 1, 1, 4, 4, 1, 6));
		assertFalse(is("isCloserThan", 1, 1, 1, 6, 4, 4));
	}

	@Test
	public void readResourceReadsTheWholeResource() throws Exception {
		// The expected bytes are read from the source tree, so the test must run from the project
		// root.
		byte[] want = Files.readAllBytes(Paths.get("src/main/resources/m.bin"));
		assertArrayEquals(want, (byte[]) Game.call(gc, "readResource", "m.bin"));
		assertNull(Game.call(gc, "readResource", (Object) null));
	}

	static int argb4444(int a, int r, int g, int b) {
		// Keeps the top four bits of each channel: (255, 0x12, 0xab, 0xff) packs to 0xf1af.
		return (a >> 4) << 12 | (r >> 4) << 8 | (g >> 4) << 4 | b >> 4;
	}

	@Test
	public void paletteFileReplacesThePngColoursAndSizeFollowsThePixels() throws Exception {
		BufferedImage png = ImageIO.read(new File("src/main/resources/f2.png"));
		IndexColorModel cm = (IndexColorModel) png.getColorModel();
		byte[] plt = Files.readAllBytes(Paths.get("src/main/resources/f.plt"));
		// With no palette file, the PNG's own indexed colours are used.
		short[] plain = (short[]) Game.call(gc, "loadImageWithPalette", "f2.png", null);
		short[] recoloured = (short[]) Game.call(gc, "loadImageWithPalette", "f2.png", "f.plt");
		int w = png.getWidth(), h = png.getHeight();
		for (short[] p : new short[][] {plain, recoloured}) {
			// The result holds w*h pixels in row order, followed by the width and the height as
			// two extra entries.
			assertEquals(w * h + 2, p.length);
			assertEquals(w, p[w * h]);
			assertEquals(h, p[w * h + 1]);
		}
		boolean changed = false;
		for (int y = 0; y < h; y++)
			for (int x = 0; x < w; x++) {
				int i = png.getRaster().getSample(x, y, 0), at = y * w + x;
				// Alpha is always full, so the top nibble is f. The short is masked with 0xffff
				// because values of 0x8000 and above come back negative.
				assertEquals(argb4444(255, cm.getRed(i), cm.getGreen(i), cm.getBlue(i)), plain[at] & 0xffff);
				// The palette file holds three bytes per colour index, red, green and blue, which
				// replace the PNG's colour at that index.
				assertEquals(argb4444(255, plt[3 * i] & 255, plt[3 * i + 1] & 255, plt[3 * i + 2] & 255),
						recoloured[at] & 0xffff);
				changed |= plain[at] != recoloured[at];
			}
		// Guards against the palette file matching the PNG's colours, which would make the
		// recoloured comparison prove nothing.
		assertTrue(changed);
	}
}
