/*
 * Loads a sprite sheet from a binary stream and draws its frames from a 16-bit pixel array through
 * Nokia DirectGraphics. The constructor reads, in a fixed order, a table of source regions, a list
 * of frames (each a run of parts), a body box and an attack box for each frame, and the action
 * pages. drawFrame turns each part of a frame into a region, a position and flip flags, then calls
 * drawRegion, which culls against the rectangle last given to setClip. That rectangle starts as
 * 0,0,128,128.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

public final class SpriteSheet
{
	private short[] pixels;
	/**
	 * Four shorts per region: source x, y, width and height.
	 */
	public short[] regions;
	/**
	 * Each frame holds four bytes per part: region index, flip bits, then signed x and y offsets.
	 */
	public byte[][] frames;
	private byte[] bodyBoxes;
	private byte[] attackBoxes;
	public byte[][] actionPages;
	private short clipX;
	private short clipY;
	private short clipWidth;
	private short clipHeight;
	
	public SpriteSheet( short[] pixels, DataInputStream dis ) throws IOException
	{
		this.pixels = pixels;
		// 跳过两个未使用的头部字段
		dis.readUnsignedShort();
		dis.readUnsignedShort();
		int regionCount = dis.readUnsignedShort();
		this.regions = new short[regionCount << 2];
		// A flag of 1 means region values are stored as unsigned bytes; any other value means
		// unsigned shorts.
		boolean useByte = dis.readByte() == 1;
		for( int i = 0; i < regionCount; i++ )
		{
			this.regions[i << 2] = (short)(useByte ? dis.readUnsignedByte() : dis.readUnsignedShort());
			this.regions[( i << 2 ) + 1] = (short)(useByte ? dis.readUnsignedByte() : dis.readUnsignedShort());
			this.regions[( i << 2 ) + 2] = (short)(useByte ? dis.readUnsignedByte() : dis.readUnsignedShort());
			this.regions[( i << 2 ) + 3] = (short)(useByte ? dis.readUnsignedByte() : dis.readUnsignedShort());
		}
		int frameCount = dis.readUnsignedShort();
		this.bodyBoxes = new byte[frameCount << 2];
		this.attackBoxes = new byte[frameCount << 2];
		this.frames = new byte[frameCount][];
		for( int i = 0; i < frameCount; i++ )
		{
			dis.readUnsignedByte();
			// Gives the number of parts, so the frame needs four bytes per part. The body box and
			// then the attack box follow the part data.
			int frameLength = dis.readUnsignedByte();
			this.frames[i] = new byte[frameLength << 2];
			dis.readFully(frames[i], 0, (frameLength << 2));
			dis.readFully(this.bodyBoxes, (i << 2), 4);
			dis.readFully(this.attackBoxes, (i << 2), 4);
		}
		int pageCount = dis.readUnsignedShort();
		this.actionPages = new byte[pageCount][];
		for( int i = 0; i < pageCount; i++ )
		{
			dis.readUnsignedByte();
			int pageLength = dis.readUnsignedByte();
			this.actionPages[i] = new byte[pageLength];
			dis.readFully(this.actionPages[i], 0, pageLength);
		}
		setClip(0, 0, 128, 128);
	}
	
	public final short getActionPage( int actionID, int pageID )
	{
		if( actionID >= 0 && actionID < this.actionPages.length && pageID >= 0 && pageID < this.actionPages[actionID].length )
		{
			// The mask reads the page byte as unsigned, so a stored -1 returns 255.
			return( short )( this.actionPages[actionID][pageID] & 255 );
		}
		else
		{
			throw new IllegalArgumentException( "actionID:" + actionID + ",pageID:" + pageID );
		}
	}
	
	public final short[] getBodyBox( int frameIndex )
	{
		// Returns a new array each call; the stored bytes are sign-extended, so -3 stays -3.
		short[] box = new short[4];
		for( int i = 0; i < 4; i++ )
		{
			box[i] = this.bodyBoxes[( frameIndex << 2 ) + i];
		}
		return box;
	}
	
	public final short[] getAttackBox( int frameIndex )
	{
		short[] box = new short[4];
		for( int i = 0; i < 4; i++ )
		{
			box[i] = this.attackBoxes[( frameIndex << 2 ) + i];
		}
		return box;
	}
	
	public final void setClip( int x, int y, int width, int height )
	{
		this.clipX = (short)x;
		this.clipY = (short)y;
		this.clipWidth = (short)width;
		this.clipHeight = (short)height;
	}
	
	public final void drawFrame( Graphics g, short frameIndex, short x, short y, boolean xFlip, boolean yFlip )
	{
		byte[] parts = this.frames[frameIndex];
		for( short i = 0; i < parts.length; i += 4 )
		{
			short regionOffset = (short)( ( parts[i] & 255 ) << 2 );
			short partFlip = (short)( parts[i + 1] & 255 );
			short sx = this.regions[regionOffset];
			short sy = this.regions[regionOffset + 1];
			short sw = this.regions[regionOffset + 2];
			short sh = this.regions[regionOffset + 3];
			// Because != binds tighter than ^, a part's own flip bit toggles the flip of the whole
			// frame.
			boolean flipX = xFlip ^ ( partFlip & 1 ) != 0;
			boolean flipY = yFlip ^ ( partFlip & 2 ) != 0;
			// A flipped frame mirrors each part's offset around the anchor.
			short px = (short)( xFlip ? x - parts[i + 2] : x + parts[i + 2] );
			short py = (short)( yFlip ? y - parts[i + 3] : y + parts[i + 3] );
			// Shifting by the region's size keeps a flipped part on the mirrored side. With x=50,
			// offset 10, width 8 and xFlip set, px is 32, so the part covers 32..40, which mirrors
			// the unflipped 60..68 about 50.
			px = (short)( px - ( flipX ? sw : 0 ) );
			py = (short)( py - ( flipY ? sh : 0 ) );
			drawRegion( this.pixels, sx, sy, sw, sh, flipFlags( flipX, flipY ), px, py, g );
		}
	}
	
	private void drawRegion( short[] img, short sx, short sy, short width, short height, int transform, short x, short y, Graphics g )
	{
		// Skips regions lying wholly outside the clip rectangle; touching edges still count as
		// overlap.
		if( x <= this.clipX + this.clipWidth && x + width >= this.clipX && y <= this.clipY + this.clipHeight && y + height >= this.clipY )
		{
			// The graphics clip becomes the intersection: the larger of the two top and left edges
			// and the smaller of the two bottom and right edges.
			short top = this.clipY > y ? this.clipY : y;
			short nearY = this.clipY + this.clipHeight < y + height ? this.clipY : y;
			short nearHeight = this.clipY + this.clipHeight < y + height ? this.clipHeight : height;
			int bottom = nearY + nearHeight;
			short left = this.clipX > x ? this.clipX : x;
			short nearX = this.clipX + this.clipWidth < x + width ? this.clipX : x;
			short nearWidth = this.clipX + this.clipWidth < x + width ? this.clipWidth : width;
			int right = nearX + nearWidth;
			g.setClip(left, top, right - left, bottom - top);
			DirectGraphics directGraphics = DirectUtils.getDirectGraphics( g );
			// The array's second-to-last entry holds its row width, which serves as the scanline
			// length. With width 64, sx=8 and sy=2, the offset is 136. The format is 4444 ARGB,
			// drawn with alpha.
			directGraphics.drawPixels(img, true, img[img.length - 2] * sy + sx, img[img.length - 2], x, y, width, height, transform, 4444);
		}
	}
	
	/**
	 * Maps the two flip booleans onto DirectGraphics flags; when both are set, the two flags are
	 * ORed together.
	 */
	private static int flipFlags( boolean xFlip, boolean yFlip )
	{
		if( !xFlip && !yFlip )
		{
			return 0;
		}
		else if( xFlip && !yFlip )
		{
			return DirectGraphics.FLIP_HORIZONTAL;
		}
		else if( !xFlip && yFlip )
		{
			return DirectGraphics.FLIP_VERTICAL;
		}
		else
		{
			return DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL;
		}
	}

}
