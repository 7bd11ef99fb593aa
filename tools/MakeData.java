import java.awt.image.BufferedImage;
import java.awt.image.IndexColorModel;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.imageio.ImageIO;

/*
 * Writes the game's resources: placeholder art (flat colours), the sprite sheets, the maps and the
 * tables. The game never runs it. From the repository root:
 *
 *     java tools/MakeData.java src/main/resources
 *
 * Every format is the one the game's loaders read (SpriteSheet, GameCanvas.loadImageWithPalette,
 * DungeonScreen.loadLevelCells, readByteArrays, readStringTable); every number is big-endian.
 * The data is just enough for a short play through every job: a talk scene, a dungeon of two
 * floors, a fight map and the closing save.
 */
public class MakeData
{
	static File dir;

	public static void main( String[] args ) throws IOException
	{
		dir = new File( args.length > 0 ? args[0] : "src/main/resources" );
		dir.mkdirs();
		pictures();
		hero();
		monsters();
		people();
		tiles();
		maps();
		tables();
	}

	// ---------------------------------------------------------------- files and pictures

	static void save( String name, byte[] data ) throws IOException
	{
		FileOutputStream out = new FileOutputStream( new File( dir, name ) );
		out.write( data );
		out.close();
	}

	/**
	 * An indexed picture: pixels are palette indices. With clear set, index 0 is transparent (a
	 * tRNS chunk); the palette goes into the PLTE chunk, which a .plt file may later replace.
	 */
	static class Pic
	{
		int width, height;
		int[] palette;
		boolean clear;
		byte[] pixels;

		Pic( int width, int height, int[] palette, boolean clear )
		{
			this.width = width;
			this.height = height;
			this.palette = palette;
			this.clear = clear;
			pixels = new byte[width * height];
		}

		void fill( int x, int y, int w, int h, int index )
		{
			for( int j = y; j < y + h; j++ )
				for( int i = x; i < x + w; i++ )
					pixels[j * width + i] = (byte)index;
		}

		void write( String name ) throws IOException
		{
			int n = palette.length;
			byte[] r = new byte[n], g = new byte[n], b = new byte[n], a = new byte[n];
			for( int i = 0; i < n; i++ )
			{
				r[i] = (byte)( palette[i] >> 16 );
				g[i] = (byte)( palette[i] >> 8 );
				b[i] = (byte)palette[i];
				a[i] = (byte)( clear && i == 0 ? 0 : 255 );
			}
			BufferedImage image = new BufferedImage( width, height, BufferedImage.TYPE_BYTE_INDEXED, new IndexColorModel( 8, n, r, g, b, a ) );
			image.getRaster().setDataElements( 0, 0, width, height, pixels );
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write( image, "png", out );
			byte[] png = out.toByteArray();
			// The game copies a .plt over the bytes after the "PLTE" tag, so that chunk must be
			// there and hold exactly this palette.
			if( plteLength( png ) != n * 3 )
				throw new IOException( name + ": no PLTE chunk of " + n + " colours" );
			save( name, png );
		}
	}

	/** Length of the PLTE chunk's data, or -1. */
	static int plteLength( byte[] png )
	{
		for( int i = 4; i + 3 < png.length; i++ )
			if( png[i] == 'P' && png[i + 1] == 'L' && png[i + 2] == 'T' && png[i + 3] == 'E' )
				return ( ( png[i - 4] & 255 ) << 24 ) | ( ( png[i - 3] & 255 ) << 16 ) | ( ( png[i - 2] & 255 ) << 8 ) | ( png[i - 1] & 255 );
		return -1;
	}

	/** A .plt file: the RGB bytes of a palette, as they stand in a PLTE chunk. */
	static void writePalette( String name, int[] colours ) throws IOException
	{
		byte[] data = new byte[colours.length * 3];
		for( int i = 0; i < colours.length; i++ )
		{
			data[i * 3] = (byte)( colours[i] >> 16 );
			data[i * 3 + 1] = (byte)( colours[i] >> 8 );
			data[i * 3 + 2] = (byte)colours[i];
		}
		save( name, data );
	}

	/** Splash pages (0.png, 1.png) and the intro picture (c.png): one colour each. */
	static void pictures() throws IOException
	{
		Pic p = new Pic( 48, 48, new int[] { 0x208080 }, false );
		p.write( "0.png" );
		p = new Pic( 64, 24, new int[] { 0xe08020 }, false );
		p.write( "1.png" );
		p = new Pic( 64, 32, new int[] { 0x806030, 0xc0a060 }, false );
		p.fill( 4, 4, 56, 24, 1 );
		p.write( "c.png" );
	}

	// ---------------------------------------------------------------- sprite sheets

	/**
	 * A sprite sheet (.ani) under construction. Regions are rectangles of the picture; a frame is
	 * a list of parts (region, flip bits, x and y offset from the sprite's feet) with its body box
	 * (bodyBoxes) and attack box (attackBoxes), each left, top, right, bottom; a page is a row of frames
	 * played one per step.
	 */
	static class Sheet
	{
		Pic pic;
		ByteArrayOutputStream regions = new ByteArrayOutputStream(), frames = new ByteArrayOutputStream(), pages = new ByteArrayOutputStream();
		int regionCount, frameCount, pageCount;

		Sheet( Pic pic )
		{
			this.pic = pic;
		}

		/** Paints the rectangle in one palette colour and returns its region number. */
		int region( int x, int y, int w, int h, int colour )
		{
			pic.fill( x, y, w, h, colour );
			regions.write( x );
			regions.write( y );
			regions.write( w );
			regions.write( h );
			return regionCount++;
		}

		/** parts: region, flip, dx, dy for each part. Returns the frame number. */
		int frame( int[] body, int[] hit, int... parts )
		{
			frames.write( 0 );
			frames.write( parts.length / 4 );
			for( int i = 0; i < parts.length; i++ )
				frames.write( parts[i] );
			for( int i = 0; i < 4; i++ )
				frames.write( body[i] );
			for( int i = 0; i < 4; i++ )
				frames.write( hit[i] );
			return frameCount++;
		}

		void page( int... entries )
		{
			pages.write( 0 );
			pages.write( entries.length );
			for( int i = 0; i < entries.length; i++ )
				pages.write( entries[i] );
			pageCount++;
		}

		void write( String name ) throws IOException
		{
			pic.write( name + ".png" );
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream( bytes );
			out.writeShort( 0 );
			out.writeShort( 0 );
			out.writeShort( regionCount );
			out.writeByte( 1 ); // region values are single bytes
			regions.writeTo( out );
			out.writeShort( frameCount );
			frames.writeTo( out );
			out.writeShort( pageCount );
			pages.writeTo( out );
			out.close();
			save( name + ".ani", bytes.toByteArray() );
		}
	}

	static final int[] NONE = { 0, 0, 0, 0 };

	/*
	 * h.ani: 44 pages, page p (facings 4 and -3, front colour) and p + 22 (facings 3 and -4, back
	 * colour) for hero action p; hero.tbl names the page of each action. hd.ani: the death, 2 pages.
	 */
	static void hero() throws IOException
	{
		// colours: 0 clear, 1 front, 2 back, 3 hurt, 4-7 the blades of blows 8-11, 8 aura, 9 dash trail
		Sheet s = new Sheet( new Pic( 56, 24, new int[] { 0, 0x3060e0, 0x203880, 0xe03030, 0xffffff, 0x40e0e0, 0xf0e040, 0x60f040, 0xffa020, 0xa0c0ff }, true ) );
		int[] bodies = { s.region( 0, 0, 12, 24, 1 ), s.region( 12, 0, 12, 24, 2 ) };
		int hurt = s.region( 24, 0, 12, 24, 3 );
		int[] blades = { s.region( 36, 0, 20, 4, 4 ), s.region( 36, 4, 20, 4, 5 ), s.region( 36, 8, 20, 4, 6 ), s.region( 36, 12, 20, 4, 7 ) };
		int aura = s.region( 36, 16, 16, 4, 8 );
		int trail = s.region( 36, 20, 16, 2, 9 );
		// Unflipped a sprite faces -x (facings 3, 4); the game mirrors frames and boxes for -3, -4.
		int[] body = { -6, -24, 6, 0 };
		int[] reach = { -30, -24, 2, 8 };
		int[] bladeY = { -22, -14, -10, -18 };
		int[][] f = new int[2][];
		for( int h = 0; h < 2; h++ )
		{
			int b = bodies[h];
			f[h] = new int[] {
					s.frame( body, NONE, b, 0, -6, -24 ), // 0 stand
					s.frame( body, NONE, b, 0, -6, -25 ), // 1 step
					s.frame( body, reach, b, 0, -6, -24, blades[0], 0, -26, bladeY[0] ), // 2-5 blows
					s.frame( body, reach, b, 0, -6, -24, blades[1], 0, -26, bladeY[1] ),
					s.frame( body, reach, b, 0, -6, -24, blades[2], 0, -26, bladeY[2] ),
					s.frame( body, reach, b, 0, -6, -24, blades[3], 0, -26, bladeY[3] ),
					s.frame( body, NONE, aura, 0, -8, -2, b, 0, -6, -24 ), // 6 stance
					s.frame( body, reach, aura, 0, -8, -28, aura, 0, -8, -2, b, 0, -6, -24, blades[0], 0, -26, -14 ), // 7 skill, hits
					s.frame( body, NONE, aura, 0, -8, -28, aura, 0, -8, -2, b, 0, -6, -24 ), // 8 skill
					s.frame( body, NONE, hurt, 0, -6, -24 ), // 9 hurt
					s.frame( body, NONE, trail, 0, 4, -14, b, 0, -6, -24 ) }; // 10 dash
		}
		for( int h = 0; h < 2; h++ )
		{
			int[] x = f[h];
			s.page( x[0], x[0], x[0], x[0], x[0], x[0] ); // 0 idle
			s.page( x[1], x[0] ); // 1 walk, first step
			s.page( x[1], x[0], x[1], x[0] ); // 2 walk
			s.page( x[10], x[10], x[10], x[10] ); // 3 dash
			s.page( x[0] ); // 4 (unused)
			s.page( x[6], x[6], x[6] ); // 5 stance up
			s.page( x[6], x[0] ); // 6 stance down
			s.page( x[0] ); // 7 (unused)
			for( int k = 0; k < 4; k++ )
				s.page( x[0], x[2 + k], x[2 + k], x[2 + k] ); // 8-11 the blows
			for( int k = 0; k < 4; k++ )
				s.page( x[0] ); // 12-15 (unused)
			s.page( x[6], x[8], x[8], x[8], x[8], x[8], x[8], x[8] ); // 16: hits all within 30 px at step 5
			s.page( x[7], x[7], x[7], x[7], x[7], x[7], x[7], x[7] ); // 17
			s.page( x[7], x[7], x[7], x[7], x[7], x[7] ); // 18
			s.page( x[8], x[8], x[8], x[8], x[8], x[8] ); // 19
			s.page( x[9], x[9] ); // 20 hurt
			s.page( x[9], x[9], x[9] ); // 21 knocked back
		}
		s.write( "h" );

		s = new Sheet( new Pic( 36, 16, new int[] { 0, 0xa02020, 0x601010 }, true ) );
		int kneel = s.region( 0, 0, 12, 16, 1 );
		int lying = s.region( 12, 0, 24, 8, 2 );
		int k = s.frame( body, NONE, kneel, 0, -6, -16 );
		int l = s.frame( body, NONE, lying, 0, -12, -8 );
		s.page( k, k, l, l );
		s.page( k, k, l, l );
		s.write( "hd" );
	}

	/*
	 * mini.ani (kind 0): 8 pages, rows 0-3 of shortSequence (idle, walk, attack, death) for
	 * facings 4/-3, then again for 3/-4. knight.ani (kind 2): 10 pages, rows 0-4 of longSequence
	 * (idle, walk, attack, hurt, death). Each has as many frames as pages.
	 */
	static void monsters() throws IOException
	{
		int[] body = { -8, -16, 8, 0 };
		int[] reach = { -26, -20, 2, 8 };
		// colours: 0 clear, 1 front, 2 back, 3 claw, 4 corpse
		Sheet s = new Sheet( new Pic( 48, 12, new int[] { 0, 0x30a030, 0x206020, 0xc0e040, 0x607030 }, true ) );
		int[] bodies = { s.region( 0, 0, 12, 12, 1 ), s.region( 12, 0, 12, 12, 2 ) };
		int claw = s.region( 24, 0, 10, 4, 3 );
		int corpse = s.region( 34, 0, 14, 5, 4 );
		for( int h = 0; h < 2; h++ )
		{
			int b = bodies[h];
			int idle = s.frame( body, NONE, b, 0, -6, -12 );
			int walk = s.frame( body, NONE, b, 0, -6, -13 );
			int hit = s.frame( body, reach, b, 0, -6, -12, claw, 0, -16, -8 );
			int dead = s.frame( NONE, NONE, corpse, 0, -7, -5 );
			s.page( idle, idle, idle, idle );
			s.page( walk, idle, walk, idle );
			s.page( idle, idle, idle, hit, idle, idle ); // strikes once a page
			s.page( idle, dead, dead, dead );
		}
		s.write( "mini" );
		// mini at level 5 (task.tbl): same picture, other colours
		writePalette( "mini5.plt", new int[] { 0, 0xa030c0, 0x602080, 0xff6060, 0x503060 } );

		// colours: 0 clear, 1 front, 2 back, 3 lance, 4 hurt, 5 corpse
		s = new Sheet( new Pic( 60, 20, new int[] { 0, 0x8090a0, 0x505c68, 0xe0e0e0, 0xffffff, 0x404040 }, true ) );
		bodies = new int[] { s.region( 0, 0, 12, 20, 1 ), s.region( 12, 0, 12, 20, 2 ) };
		int lance = s.region( 36, 0, 18, 3, 3 );
		int flash = s.region( 24, 0, 12, 20, 4 );
		corpse = s.region( 36, 4, 18, 6, 5 );
		for( int h = 0; h < 2; h++ )
		{
			int b = bodies[h];
			int idle = s.frame( body, NONE, b, 0, -6, -20 );
			int walk = s.frame( body, NONE, b, 0, -6, -21 );
			int hit = s.frame( body, reach, b, 0, -6, -20, lance, 0, -22, -12 );
			int hurt = s.frame( body, NONE, flash, 0, -6, -20 );
			int dead = s.frame( NONE, NONE, corpse, 0, -9, -6 );
			s.page( idle, idle, idle, idle );
			s.page( walk, idle, walk, idle );
			s.page( idle, idle, idle, idle, hit, idle, idle );
			s.page( hurt, hurt, hurt );
			s.page( hurt, dead, dead, dead );
		}
		s.write( "knight" );
	}

	/*
	 * NPC.ani (kinds 5 and 6): page 0 front, page 1 back. it.ani (kind 8): frame 0 the quest
	 * target, frames 1-6 the drops (1 +50 life, 2 +200 life, 3 +10 灵气, 4 +30 灵气, 5 both, 6 a
	 * stone); every page is that row, so any facing half shows the same.
	 */
	static void people() throws IOException
	{
		int[] body = { -6, -24, 6, 0 };
		Sheet s = new Sheet( new Pic( 24, 24, new int[] { 0, 0xf09040, 0x905020 }, true ) );
		int front = s.frame( body, NONE, s.region( 0, 0, 12, 24, 1 ), 0, -6, -24 );
		int back = s.frame( body, NONE, s.region( 12, 0, 12, 24, 2 ), 0, -6, -24 );
		s.page( front );
		s.page( back );
		s.write( "NPC" );

		s = new Sheet( new Pic( 60, 12, new int[] { 0, 0xff40ff, 0xff8080, 0xff2020, 0x80a0ff, 0x2040ff, 0xc060ff, 0xffffff }, true ) );
		int[] f = new int[7];
		f[0] = s.frame( new int[] { -6, -12, 6, 0 }, NONE, s.region( 0, 0, 12, 12, 1 ), 0, -6, -12 );
		for( int i = 1; i < 7; i++ )
			f[i] = s.frame( new int[] { -4, -8, 4, 0 }, NONE, s.region( 4 + i * 8, 0, 8, 8, 1 + i ), 0, -4, -8 );
		for( int i = 0; i < 4; i++ )
			s.page( f );
		s.write( "it" );
	}

	// ---------------------------------------------------------------- tiles and maps

	static final int TW = 16, TH = 8;
	static final int FLOOR = 0, FLOOR2 = 1, WALL = 2, DOOR = 3, EXIT = 4;

	/*
	 * f2.png: one row of 16 x 8 tiles (floor, floor, wall, door, exit). Its own colours show on
	 * stages above 5 (the fight map, stage 7); f.plt recolours it for stages 0-5.
	 */
	static void tiles() throws IOException
	{
		Pic p = new Pic( 5 * TW, TH, new int[] { 0xc8b478, 0xb8a468, 0x403020, 0x903020, 0xf0d040 }, false );
		for( int i = 0; i < 5; i++ )
			p.fill( i * TW, 0, TW, TH, i );
		p.fill( WALL * TW, 0, TW, 1, DOOR ); // a line on the wall, to see its edge
		p.write( "f2.png" );
		writePalette( "f.plt", new int[] { 0x5a9a3c, 0x4e8a34, 0x1e3c14, 0x8b5a2b, 0xe8c040 } );
	}

	/**
	 * doorLayouts of DungeonScreen, by mode (stage % 5): columns 0-3 the walkable diamond from
	 * (x1, y1) to (x2, y2) in tiles, then the up, left, right and down doors (column, row).
	 */
	static final int[][] LAYOUTS = {
			{ 0, 9, 10, 9, 2, 3, 7, 3, 2, 11, 7, 11 },
			{ 0, 11, 14, 11, 3, 4, 10, 4, 3, 14, 10, 14 },
			{ 0, 13, 18, 13, 4, 5, 13, 5, 4, 17, 13, 17 },
			{ 0, 12, 10, 8, -1, -1, 8, 3, 1, 13, -1, -1 },
			{ 0, 8, 10, 12, 1, 3, -1, -1, -1, -1, 8, 13 } };

	/**
	 * Cells each door covers when shut (setStage), as (column, row) offsets from its pair: up, left,
	 * right, down. They are drawn as door tiles; the cells setStage copies over them are wall.
	 */
	static final int[][] DOOR_CELLS = {
			{ 0, 2, 0, 3, -1, 3, -1, 2 },
			{ 0, 2, 0, 3, 1, 3, 1, 2 },
			{ 0, 0, 0, 1, -1, 0, -1, 1 },
			{ 0, 0, 0, 1, 1, 0, 1, 1 } };

	/*
	 * m.bin entries 0-4: the maps of modes 0-4 (rooms 0-2, corridor 3 left-right, corridor 4
	 * up-down); entry 5: the talk scene (collision of mode 0). Each is big enough for every cell its
	 * doorLayouts row names, and the rooms' centres (the first room's start, the target's place)
	 * are the diamonds' centres.
	 */
	static void maps() throws IOException
	{
		int[][] sizes = { { 10, 18 }, { 14, 22 }, { 18, 26 }, { 11, 16 }, { 10, 16 }, { 10, 18 } };
		ByteArrayOutputStream table = new ByteArrayOutputStream(), body = new ByteArrayOutputStream();
		DataOutputStream ends = new DataOutputStream( table );
		DataOutputStream out = new DataOutputStream( body );
		for( int m = 0; m < 6; m++ )
		{
			int cols = sizes[m][0], rows = sizes[m][1];
			int[] d = LAYOUTS[m % 5];
			int[] cell = new int[cols * rows];
			for( int r = 0; r < rows; r++ )
				for( int c = 0; c < cols; c++ )
					cell[r * cols + c] = inside( c * TW + TW / 2, r * TH + TH / 2, d ) ? ( r + c ) % 2 == 0 ? FLOOR : FLOOR2 : WALL;
			if( m < 5 )
			{
				for( int k = 0; k < 4; k++ )
					if( d[5 + k * 2] > 0 )
						for( int i = 0; i < 8; i += 2 )
							cell[( d[5 + k * 2] + DOOR_CELLS[k][i + 1] ) * cols + d[4 + k * 2] + DOOR_CELLS[k][i]] = DOOR;
			}
			else
			{
				// the talk scene's one exit, round ((up column + 2) * 16 + 6, (up row - 1) * 8 + 12)
				cell[2 * cols + 4] = cell[2 * cols + 5] = cell[3 * cols + 4] = cell[3 * cols + 5] = EXIT;
			}
			out.write( new byte[3] ); // ignored
			out.writeShort( cols );
			out.writeShort( rows );
			out.writeShort( TW );
			out.writeShort( TH );
			for( int i = 0; i < cell.length; i++ )
				out.writeShort( cell[i] );
			ends.writeInt( body.size() );
		}
		ByteArrayOutputStream file = new ByteArrayOutputStream();
		DataOutputStream f = new DataOutputStream( file );
		f.writeShort( 6 );
		table.writeTo( f );
		body.writeTo( f );
		save( "m.bin", file.toByteArray() );
	}

	/** DungeonScreen.isInsideDiamond on the diamond of a doorLayouts row, in pixels. */
	static boolean inside( int x, int y, int[] d )
	{
		int x1 = d[0] * TW, y1 = d[1] * TH, x2 = d[2] * TW, y2 = d[3] * TH;
		return x > x1 && x < x2 && Math.abs( y - y1 ) * 2 < x - x1 && Math.abs( y - y2 ) * 2 < x2 - x;
	}

	// ---------------------------------------------------------------- tables

	static void table( String name, byte[][] rows ) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeShort( rows.length );
		for( int i = 0; i < rows.length; i++ )
		{
			out.writeShort( rows[i].length );
			out.write( rows[i] );
		}
		out.close();
		save( name, bytes.toByteArray() );
	}

	static byte[] bytes( int... values )
	{
		byte[] b = new byte[values.length];
		for( int i = 0; i < values.length; i++ )
			b[i] = (byte)values[i];
		return b;
	}

	static byte[] join( byte[]... parts )
	{
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for( int i = 0; i < parts.length; i++ )
			out.write( parts[i], 0, parts[i].length );
		return out.toByteArray();
	}

	/*
	 * Offsets of the values in a hero.tbl entry. Each is matched against a heroConditions slot that
	 * updateBattle fills every frame (0 in the entry = any value).
	 */
	static final int INPUT = 2; // [0]: -1 none, -2 a direction held, -3 fire, -4 key 9 (in stance -16), -5 key 7
	static final int HIT = 3; // [1]: -7 hit by a knight, -8 by a mini
	static final int DASHFIRE = 5; // [4]: -12 fire pressed early in a dash in stance -16
	static final int STANCE = 7; // [2]: -15 low, -16 raised (9 works)
	static final int BLOW = 8; // [7]: the combo list's entry, -22 纵 -23 横 -24 刺 -25 连
	static final int SKILLOK = 10; // [6]: -20 the chosen skill is learnt and 灵气 covers it
	static final int SKILL = 11; // [8]: the chosen 净天 skill, -27 震 -28 绝 -29 咆 -30 天

	/** One entry: go to action next, at once if mid is 1, else when the page ends; then field, value pairs. */
	static byte[] go( int next, int mid, int... pairs )
	{
		byte[] e = new byte[12];
		e[0] = (byte)next;
		e[1] = (byte)mid;
		for( int i = 0; i < pairs.length; i += 2 )
			e[pairs[i]] = (byte)pairs[i + 1];
		return e;
	}

	/** Entries that cut into idling, walking, the stance or a hit reaction: the dash, the skills, the blows. */
	static byte[] actions()
	{
		return join( go( 3, 1, INPUT, -5 ),
				go( 16, 1, INPUT, -4, SKILLOK, -20, SKILL, -27 ), go( 17, 1, INPUT, -4, SKILLOK, -20, SKILL, -28 ),
				go( 18, 1, INPUT, -4, SKILLOK, -20, SKILL, -29 ), go( 19, 1, INPUT, -4, SKILLOK, -20, SKILL, -30 ),
				go( 8, 1, INPUT, -3, BLOW, -22 ), go( 9, 1, INPUT, -3, BLOW, -23 ),
				go( 10, 1, INPUT, -3, BLOW, -24 ), go( 11, 1, INPUT, -3, BLOW, -25 ) );
	}

	/** A hit (20 by a knight, 21 by a mini) stops idling, walking and the stance; blows go on. */
	static byte[] hits()
	{
		return join( go( 20, 1, HIT, -7 ), go( 21, 1, HIT, -8 ) );
	}

	static void tables() throws IOException
	{
		// hero.tbl: one row per hero action, [action, page of h.ani, entries]; row 0 is the start.
		// The first entry that matches wins. Every row ends with a plain "page ended" entry, so no
		// page runs past its end. Actions 4, 7 and 12-15 are never entered.
		byte[][] hero = new byte[16][];
		hero[0] = join( bytes( 0, 0 ), hits(), actions(), go( 1, 1, INPUT, -2 ), go( 5, 0, STANCE, -15 ), go( 0, 0 ) ); // idle; after a page, raise the stance
		hero[1] = join( bytes( 1, 1 ), hits(), actions(), go( 0, 1, INPUT, -1 ), go( 2, 0, INPUT, -2 ), go( 1, 1, INPUT, -2 ), go( 0, 0 ) ); // walk, first step
		hero[2] = join( bytes( 2, 2 ), hits(), actions(), go( 0, 1, INPUT, -1 ), go( 2, 1, INPUT, -2 ), go( 0, 0 ) ); // walk
		hero[3] = join( bytes( 3, 3 ), go( 8, 0, DASHFIRE, -12 ), go( 0, 0 ) ); // dash (7); with fire early, turn and strike
		hero[4] = join( bytes( 5, 5 ), hits(), actions(), go( 1, 1, INPUT, -2 ), go( 0, 0 ) ); // stance raised: 9 casts
		hero[5] = join( bytes( 6, 6 ), hits(), go( 0, 0 ) ); // stance lowered
		for( int k = 0; k < 4; k++ ) // blows 8-11; fire during a blow chains the list's next entry
			hero[6 + k] = join( bytes( 8 + k, 8 + k ),
					go( 8, 0, INPUT, -3, BLOW, -22 ), go( 9, 0, INPUT, -3, BLOW, -23 ),
					go( 10, 0, INPUT, -3, BLOW, -24 ), go( 11, 0, INPUT, -3, BLOW, -25 ), go( 0, 0 ) );
		for( int k = 0; k < 4; k++ ) // skills 16-19, then the stance drops
			hero[10 + k] = join( bytes( 16 + k, 16 + k ), go( 6, 0 ) );
		hero[14] = join( bytes( 20, 20 ), actions(), go( 0, 0 ) ); // hurt; fire, 7 or 9 cut it short
		hero[15] = join( bytes( 21, 21 ), actions(), go( 0, 0 ) ); // knocked back
		table( "hero.tbl", hero );

		// scripts.tbl: event scripts. Opcodes: -1 skip stage right up down left (load a map),
		// -2 n (kind count)*n then (facing col row dx dy) per actor (spawn), -3 (clear actors),
		// -4 sheet (-112 the death sheet hd, else h), -5 who col row dx dy (place; -1 = hero),
		// -6 page (show words.tbl row, wait), -9 stage (task message and save; -1 = done),
		// -11 who page step facing (set animation).
		table( "scripts.tbl", new byte[][] {
				// 0: a new game. The talk map; the hero lies (death sheet, last step) by a person;
				// two pages; task 0 and save. The hero sheet comes back when the script ends.
				bytes( -1, 0, 5, 0, 0, 0, 0, -4, -112, -11, -1, 0, 3, 4, -5, -1, 6, 7, 0, 4,
						-2, 1, 5, 1, -4, 5, 9, 0, 0, -11, 0, 1, 0, -4, -6, 0, -6, 1, -9, 0 ),
				bytes( -6, 2, -9, 1 ), // 1: first talk to the person: a page, task 1 and save
				bytes( -6, 3 ), // 2: later talks
				bytes( -1, 0, 5, 0, 0, 0, 0, -6, 4 ), // 3: the dungeon opens (the map is for a Continue)
				bytes( -6, 5, -9, -1 ), // 4: the dungeon's target found: a page, "done" and save
				// 5: the fight map: clear, load stage 7 (map 2, doors shut), place the hero, a page
				bytes( -3, -1, 0, 7, 0, 0, 0, 0, -5, -1, 9, 13, 0, 0, -6, 6 ),
				bytes( -1, 0, 7, 0, 0, 0, 0, -6, 7 ) } ); // 6: the closing words

		// words.tbl: the dialogue pages, one string a sentence (6 characters a line, 12 a page).
		String[][] words = {
				{ "\u2026\u2026", "\u8fd9\u662f\u54ea\u91cc\uff1f" }, // ... where is this?
				{ "\u4f60\u7ec8\u4e8e\u9192\u4e86\u3002", "\u68ee\u6797\u91cc\u51fa\u73b0\u4e86\u602a\u7269\uff0c\u6751\u5b50\u5f88\u5371\u9669\u3002" }, // you are awake; monsters in the forest
				{ "\u8bf7\u53bb\u68ee\u6797\u6df1\u5904\uff0c", "\u628a\u9057\u7269\u5e26\u56de\u6765\u3002" }, // go deep into the forest, bring back the relic
				{ "\u8def\u4e0a\u5c0f\u5fc3\u3002" }, // take care
				{ "\u8fdb\u5165\u68ee\u6797\u3002" }, // into the forest
				{ "\u627e\u5230\u9057\u7269\u4e86\uff01" }, // found the relic
				{ "\u6709\u57cb\u4f0f\uff01", "\u6253\u5012\u6240\u6709\u7684\u654c\u4eba\uff01" }, // an ambush! defeat them all
				{ "\u7ec8\u4e8e\u53ef\u4ee5\u56de\u6751\u5b50\u4e86\u3002" } }; // back to the village at last
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream out = new DataOutputStream( bytes );
		out.writeShort( words.length );
		for( int i = 0; i < words.length; i++ )
		{
			out.writeShort( words[i].length );
			for( int j = 0; j < words[i].length; j++ )
				out.writeUTF( words[i][j] );
		}
		out.close();
		save( "words.tbl", bytes.toByteArray() );

		// task.tbl: the campaign, one row per stage; byte 0 the mode, byte 2 (mode 0: byte 1) the
		// opening script.
		table( "task.tbl", new byte[][] {
				// 0, talk scene (a new game starts here): mode 1, -, script 0, next stage 1, not at
				// once (leave through the exit), 1 kind: kind 5 x1; the person: facing -4, page 1,
				// step 0, tile (5, 9) + (0, 0), first talk script 1, later script 2, no stage of its
				// own (-127), -
				bytes( 1, 0, 0, 1, 0, 1, 5, 1, -4, 1, 0, 5, 9, 0, 0, 1, 2, -127, 0 ),
				// 1, dungeon: mode 2, -, script 3, next stage 2, -, zone 0 (maps 0-4), 2 floors;
				// floor 0: a 3 x 1 grid, encounters on 60% of the rooms and corridors entered:
				// roll <= 15 mini (kind 0) level 5, else knight (kind 2) level 1; floor 1: a 1 x 2
				// grid, the same; target kind 1, one target: -, script 4
				bytes( 2, 0, 3, 2, 0, 0, 2, 3, 1, 60, 15, 0, 5, 100, 2, 1, 1, 2, 60, 15, 0, 5, 100, 2, 1, 1, 1, 0, 4 ),
				// 2, fight map: mode 3, -, script 5, next stage 3, stage 7, 2 kinds: mini 5 x2,
				// knight 1 x2; each: facing, tile col, row, dx, dy
				bytes( 3, 0, 5, 3, 7, 2, 0, 5, 2, 2, 1, 2, 4, 4, 13, 0, 0, 4, 14, 13, 0, 0, -3, 9, 8, 0, 0, 3, 9, 18, 0, 0 ),
				// 3, the end: mode 0, script 6; then save and back to the menu
				bytes( 0, 6 ) } );
	}
}
