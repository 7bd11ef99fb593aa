/*
 * Tests the game's SpriteSheet class through reflection. Each test builds a .ani byte stream with
 * DataOutputStream, then builds a sheet from pixel shorts and that stream. The parsing tests then
 * read its fields and call its box and page getters. The drawing tests render frames onto a black
 * 128 x 128 image and compare every pixel against region 0 at a traced position, mirrored and
 * clipped as expected.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** SpriteSheet: reading a .ani stream and drawing a frame's parts. */
public class SpriteSheetTest {
	@BeforeClass
	public static void start() throws Exception {
		Game.start("");
	}

	/**
	 * The .ani bytes are consumed by the (short[], DataInputStream) constructor itself, so the
	 * stream must be complete before this call.
	 */
	static Object sheet(short[] pixels, byte[] ani) throws Exception {
		return Game.gameClass("SpriteSheet").getConstructor(short[].class, DataInputStream.class)
				.newInstance(pixels, new DataInputStream(new ByteArrayInputStream(ani)));
	}

	/**
	 * Only each value's low 8 bits are written, so -3 becomes 0xFD and 200 becomes 0xC8.
	 */
	static void writeBytes(DataOutputStream o, int... v) throws Exception {
		for (int b : v)
			o.writeByte(b);
	}

	@Test
	public void readsByteRegionsFramesBoxesAndUnsignedPages() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// Two header shorts whose values the assertions never check, then the region count, which
		// sets how many region values follow the flag byte (2 x 4 = 8).
		o.writeShort(7);
		o.writeShort(9);
		o.writeShort(2);
		writeBytes(o, 1, 0, 0, 4, 2, 200, 1, 2, 1); // flag 1: region values are single unsigned bytes
		o.writeShort(2);
		// 99 is not kept in frames[0]; the count 2 makes the sheet store 2 x 4 part bytes.
		writeBytes(o, 99, 2, 0, 1, -3, 5, 1, 2, 4, -6); // frame 0: two parts
		writeBytes(o, 1, -2, 3, 4, 5, 6, -7, 8); // its body and attack boxes
		// Count 0, so only the two boxes follow: body 0,0,0,0 and attack 9,10,11,12.
		writeBytes(o, 99, 0, 0, 0, 0, 0, 9, 10, 11, 12); // frame 1: no parts
		o.writeShort(2);
		// Page 0 has 3 entries, and the last one reads back as 200, so entries are unsigned.
		writeBytes(o, 0, 3, 1, 0, 200);
		writeBytes(o, 0, 1, 1);
		Object s = sheet(new short[] {0, 1, 1}, b.toByteArray());
		assertArrayEquals(new short[] {0, 0, 4, 2, 200, 1, 2, 1}, (short[]) Game.get(s, "regions"));
		byte[][] frames = (byte[][]) Game.get(s, "frames");
		assertArrayEquals(new byte[] {0, 1, -3, 5, 1, 2, 4, -6}, frames[0]);
		assertEquals(0, frames[1].length);
		assertArrayEquals(new short[] {1, -2, 3, 4}, (short[]) Game.call(s, "getBodyBox", 0));
		assertArrayEquals(new short[] {5, 6, -7, 8}, (short[]) Game.call(s, "getAttackBox", 0));
		assertArrayEquals(new short[] {9, 10, 11, 12}, (short[]) Game.call(s, "getAttackBox", 1));
		assertEquals((short) 200, Game.call(s, "getActionPage", 0, 2));
		assertEquals((short) 1, Game.call(s, "getActionPage", 1, 0));
		// Entry index 3 on a 3-entry page, index 1 on a 1-entry page, page 2 of 2, and negative
		// indices must all throw.
		int[][] outside = {{0, 3}, {1, 1}, {2, 0}, {-1, 0}, {0, -1}};
		for (int[] p : outside) {
			try {
				Game.call(s, "getActionPage", p[0], p[1]);
				fail("page " + p[0] + "," + p[1]);
			} catch (IllegalArgumentException expected) {
			}
		}
	}

	@Test
	public void readsShortRegionsWhenTheFlagIsNotOne() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		// The int 0 stands in for the two header shorts.
		o.writeInt(0);
		o.writeShort(1);
		// Flag 0 makes each region value a short, which lets 300 and 1000 fit.
		o.writeByte(0);
		for (int v : new int[] {300, 2, 1000, 5})
			o.writeShort(v);
		o.writeShort(1);
		writeBytes(o, 0, 1, 0, 0, 1, 2, 1, 2, 3, 4, 5, 6, 7, 8);
		o.writeShort(1);
		writeBytes(o, 0, 2, 0, 0);
		Object s = sheet(new short[] {0, 1, 1}, b.toByteArray());
		assertArrayEquals(new short[] {300, 2, 1000, 5}, (short[]) Game.get(s, "regions"));
		assertArrayEquals(new byte[] {0, 0, 1, 2}, ((byte[][]) Game.get(s, "frames"))[0]);
		assertArrayEquals(new short[] {5, 6, 7, 8}, (short[]) Game.call(s, "getAttackBox", 0));
		assertEquals(2, ((byte[][]) Game.get(s, "actionPages"))[0].length);
	}

	// Region 0 of the sheet is 4 x 2 pixels (ARGB 4444); the top right one is transparent.
	static final short[] PIXELS = {
			(short) 0xff00, (short) 0xf0f0, (short) 0xf00f, 0x0fff, 0, 0,
			(short) 0xfff0, (short) 0xf0ff, (short) 0xff0f, (short) 0xffff, 0, 0,
			6, 2}; // scan width and height
	/**
	 * Each 4444 nibble times 0x11 gives these 24-bit colours; the transparent pixel is expected as
	 * 0 because the background stays black.
	 */
	static final int[][] RGB = {{0xff0000, 0x00ff00, 0x0000ff, 0}, {0xffff00, 0x00ffff, 0xff00ff, 0xffffff}};

	/** Frames 0, 1 and 2 each draw region 0 at offset (3, 5), with part flip bits 0, 1 and 2. */
	static Object drawSheet() throws Exception {
		ByteArrayOutputStream b = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(b);
		o.writeInt(0);
		o.writeShort(1);
		writeBytes(o, 1, 0, 0, 4, 2);
		o.writeShort(3);
		for (int flip = 0; flip < 3; flip++)
			writeBytes(o, 0, 1, 0, flip, 3, 5, 0, 0, 0, 0, 0, 0, 0, 0);
		o.writeShort(0);
		return sheet(PIXELS, b.toByteArray());
	}

	/** Draws the frame on black and checks every pixel: region 0 at (left, top), mirrored as told, inside the clip. */
	static void draw(Object s, int frame, int x, int y, boolean fx, boolean fy, int left, int top, boolean mx,
			boolean my, int[] clip) throws Exception {
		Image img = Image.createImage(128, 128);
		Graphics g = img.getGraphics();
		g.setColor(0);
		g.fillRect(0, 0, 128, 128);
		Game.call(s, "setClip", clip[0], clip[1], clip[2], clip[3]);
		Game.call(s, "drawFrame", g, frame, x, y, fx, fy);
		int[] got = new int[128 * 128];
		img.getRGB(got, 0, 128, 0, 0, 128, 128);
		for (int py = 0; py < 128; py++)
			for (int px = 0; px < 128; px++) {
				// A pixel keeps black unless it lies in both the 4 x 2 region at (left, top) and
				// the clip; mirroring then reads source column 3 - dx or row 1 - dy.
				int dx = px - left, dy = py - top, want = 0;
				if (dx >= 0 && dx < 4 && dy >= 0 && dy < 2 && px >= clip[0] && px < clip[0] + clip[2]
						&& py >= clip[1] && py < clip[1] + clip[3])
					want = RGB[my ? 1 - dy : dy][mx ? 3 - dx : dx];
				assertEquals("frame " + frame + " flip " + fx + "," + fy + " at " + px + "," + py,
						Integer.toHexString(want), Integer.toHexString(got[py * 128 + px] & 0xffffff));
			}
	}

	static final int[] ALL = {0, 0, 128, 128};

	@Test
	public void frameFlipMirrorsAroundTheAnchorAndPartFlipBitsXorIt() throws Exception {
		Object s = drawSheet();
		draw(s, 0, 20, 30, true, false, 13, 35, true, false, ALL); // 20 - 3 - width 4
		draw(s, 0, 20, 30, false, true, 23, 23, false, true, ALL); // 30 - 5 - height 2
		// Part flip bit 1 alone ends the mirrored region at x + dx: 20 + 3 - 4 = 19.
		draw(s, 1, 20, 30, false, false, 19, 35, true, false, ALL);
		draw(s, 1, 20, 30, true, false, 17, 35, false, false, ALL); // both flips cancel
		// Part flip bit 2 alone ends it at y + dy: 30 + 5 - 2 = 33.
		draw(s, 2, 20, 30, false, false, 23, 33, false, true, ALL);
		// The frame flip negates dy, giving 30 - 5 = 25, and cancels the part's vertical mirror.
		draw(s, 2, 20, 30, false, true, 23, 25, false, false, ALL);
	}

	@Test
	public void nothingIsDrawnOutsideTheSheetClip() throws Exception {
		Object s = drawSheet();
		draw(s, 0, 20, 30, false, false, 23, 35, false, false, ALL); // transparent pixels left out
		// A clip width of 25 keeps only columns 23 and 24 of the region.
		draw(s, 0, 20, 30, false, false, 23, 35, false, false, new int[] {0, 0, 25, 128});
		// A clip from (25, 36) keeps only the right two pixels of the bottom row.
		draw(s, 0, 20, 30, false, false, 23, 35, false, false, new int[] {25, 36, 100, 92});
		// A clip starting at x 40 excludes the whole region, so the image stays black.
		draw(s, 0, 20, 30, false, false, 23, 35, false, false, new int[] {40, 0, 88, 128});
	}
}
