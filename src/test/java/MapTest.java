/*
 * Tests DungeonScreen's map code on an off-screen screen. Level cells are read from a made-up
 * m.bin archive supplied through a temporarily replaced resource loader. The walkable area is
 * probed just inside and on the edges of each door layout's diamond, and sortByDepth is compared
 * against Arrays.sort on the fifth element of each row. generateGrid is checked for grids of many
 * sizes by a breadth-first search from its start cell to its end cell.
 */
import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Random;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.util.MIDletResourceLoader;

/** DungeonScreen's map rules: the m.bin archive, the walkable diamond, depth sorting and the floor grid. */
public class MapTest {
	static Object s;

	@BeforeClass
	public static void start() throws Exception {
		Game.start("");
		s = Game.newScreen();
	}

	@Test
	public void emptyCellsAndFlipBitsAreDecoded() throws Exception {
		// Entry 0 has one cell and entry 1 has six. The decoded result shows each value's top two
		// bits moved to bits 7 and 6 and its low six bits kept. For example, 0x8003 gives 0x83 and
		// 0x4005 gives 0x45.
		int[][] entries = {{1}, {0xffff, 0x4005, 0x8003, 0xc03f, 0x0021, 0xfffe}};
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		DataOutputStream o = new DataOutputStream(body);
		int[] ends = new int[entries.length];
		for (int e = 0; e < entries.length; e++) {
			// Each entry is three zero bytes, then shorts for its cell count, 1, 24 and 12, which
			// come back as mapColumns, mapRows, tileWidth and tileHeight, and then the cells.
			o.write(new byte[3]);
			o.writeShort(entries[e].length);
			o.writeShort(1);
			o.writeShort(24);
			o.writeShort(12);
			for (int v : entries[e])
				o.writeShort(v);
			// Each entry's end offset is measured from the start of the body, after any header.
			ends[e] = body.size();
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream(file);
		// The archive starts with the entry count as a short, then each entry's end offset as an
		// int, and then the body.
		f.writeShort(entries.length);
		for (int end : ends)
			f.writeInt(end);
		f.write(body.toByteArray());
		final byte[] bin = file.toByteArray();
		ClassLoader real = MIDletResourceLoader.classLoader;
		// The emulator loads the game's resources through this class loader, so m.bin is served
		// from memory. The finally block restores the real loader for later tests.
		MIDletResourceLoader.classLoader = new ClassLoader(real) {
			public InputStream getResourceAsStream(String name) {
				return name.equals("m.bin") ? new ByteArrayInputStream(bin) : super.getResourceAsStream(name);
			}
		};
		try {
			// Index 1 selects the second, six-cell entry.
			byte[] cells = (byte[]) Game.call(s, "loadLevelCells", 1);
			assertArrayEquals(new byte[] {-1, 0x45, (byte) 0x83, (byte) 0xff, 0x21, (byte) 0xfe}, cells);
			assertEquals(6, Game.num(s, "mapColumns"));
			assertEquals(1, Game.num(s, "mapRows"));
			assertEquals(24, Game.num(s, "tileWidth"));
			assertEquals(12, Game.num(s, "tileHeight"));
			assertEquals(2, Game.num(s, "entryCount"));
		} finally {
			MIDletResourceLoader.classLoader = real;
		}
	}

	@Test
	public void walkableDiamondScalesByTileSizeAndExcludesItsEdges() throws Exception {
		// Per mode, four bytes in tile units: x1, y1, x2, y2 of the diamond's left and right
		// corners.
		byte[][] layouts = (byte[][]) Game.get(s, "doorLayouts");
		Game.set(s, "tileWidth", 16);
		Game.set(s, "tileHeight", 8);
		for (int mode = 0; mode < 5; mode++) {
			Game.set(s, "mode", mode);
			byte[] d = layouts[mode];
			// q is a quarter of the diamond's width. Moving q across and q/2 up or down from a
			// corner lands exactly on an edge that rises one pixel for every two across.
			int x1 = d[0] * 16, y1 = d[1] * 8, x2 = d[2] * 16, y2 = d[3] * 8, q = (x2 - x1) / 4;
			String at = "mode " + mode;
			assertTrue(at, walkable((x1 + x2) / 2, (y1 + y2) / 2));
			assertFalse(at, walkable(x1, y1));
			assertFalse(at, walkable(x2, y2));
			// the left edge rises 1 in 2 from (x1, y1), the right one from (x2, y2)
			assertFalse(at, walkable(x1 + q, y1 + q / 2));
			// One pixel to the right of the edge point is already inside, so only the edge itself
			// is excluded.
			assertTrue(at, walkable(x1 + q + 1, y1 + q / 2));
			assertFalse(at, walkable(x1 + q, y1 - q / 2));
			assertFalse(at, walkable(x2 - q, y2 - q / 2));
			assertTrue(at, walkable(x2 - q - 1, y2 - q / 2));
			assertFalse(at, walkable(x2 - q, y2 + q / 2));
		}
	}

	static boolean walkable(int x, int y) throws Exception {
		return (Boolean) Game.call(s, "isWalkable", x, y);
	}

	@Test
	public void sortByDepthOrdersRowsByElementFour() throws Exception {
		// A fixed seed makes the random cases, and any failure, repeatable.
		Random r = new Random(6);
		int[][] keys = {{}, {5}, {2, 1}, {1, 2, 3, 4, 5, 6}, {6, 5, 4, 3, 2, 1}, {3, 3, 3, 3}, {4, 1, 4, 2, 1, 4, 3, 1}};
		for (int t = 0; t < 60; t++) {
			int[] k = t < keys.length ? keys[t] : new int[1 + r.nextInt(20)];
			if (t >= keys.length)
				for (int i = 0; i < k.length; i++)
					k[i] = r.nextInt(8) - 3;
			// sortByDepth takes the last index as its bound, which would be -1 for an empty array,
			// so that case is skipped.
			if (k.length == 0)
				continue;
			int[][] rows = new int[k.length][];
			for (int i = 0; i < k.length; i++)
				rows[i] = new int[] {i, 0, 0, 0, k[i]};
			int[][] sorted = rows.clone();
			// The rows are sorted in place between inclusive bounds 0 and length-1.
			Game.call(s, "sortByDepth", sorted, 0, sorted.length - 1);
			int[] want = k.clone(), got = new int[k.length];
			Arrays.sort(want);
			boolean[] used = new boolean[k.length];
			for (int i = 0; i < k.length; i++) {
				got[i] = sorted[i][4];
				// The same array object must sit in the slot, so the rows were rearranged rather
				// than copied or rebuilt.
				assertSame(rows[sorted[i][0]], sorted[i]);
				assertFalse("row twice", used[sorted[i][0]]);
				used[sorted[i][0]] = true;
			}
			assertArrayEquals(Arrays.toString(k), want, got);
		}
	}

	@Test
	public void everyFloorGridLinksStartToEndThroughRooms() throws Exception {
		// Sizes are given as columns by rows, so grid.length must equal the second number.
		int[][] sizes = {{2, 2}, {1, 4}, {3, 3}, {5, 5}, {3, 7}, {4, 9}, {8, 4}, {9, 3}};
		for (int[] size : sizes)
			for (int t = 0; t < 150; t++) {
				// Each size is generated 150 times because the layout is random.
				Game.call(s, "generateGrid", size[0], size[1]);
				byte[][] grid = (byte[][]) Game.get(s, "grid");
				int sx = Game.num(s, "startCol"), sy = Game.num(s, "startRow");
				int ex = Game.num(s, "endCol"), ey = Game.num(s, "endRow");
				String at = size[0] + "x" + size[1] + " " + Arrays.deepToString(grid) + " from " + sx + "," + sy + " to " + ex + "," + ey;
				assertEquals(at, size[1], grid.length);
				assertEquals(at, size[0], grid[0].length);
				for (byte[] row : grid)
					for (byte c : row)
						assertTrue(at, c >= 0 && c <= 3);
				assertTrue(at, grid[sy][sx] != 0);
				boolean[][] seen = new boolean[grid.length][grid[0].length];
				// A breadth-first search over the four neighbours of each open cell, starting from
				// the start cell.
				ArrayDeque<int[]> todo = new ArrayDeque<int[]>();
				todo.add(new int[] {sx, sy});
				seen[sy][sx] = true;
				while (!todo.isEmpty()) {
					int[] c = todo.poll();
					int[][] next = {{c[0] + 1, c[1]}, {c[0] - 1, c[1]}, {c[0], c[1] + 1}, {c[0], c[1] - 1}};
					for (int[] p : next)
						if (p[1] >= 0 && p[1] < grid.length && p[0] >= 0 && p[0] < grid[0].length && !seen[p[1]][p[0]]
								&& grid[p[1]][p[0]] != 0) {
							seen[p[1]][p[0]] = true;
							todo.add(p);
						}
				}
				// Reaching the end cell shows that a path of non-zero cells links it to the start.
				assertTrue(at, seen[ey][ex]);
			}
	}
}
