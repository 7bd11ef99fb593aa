/*
 * Drives a full-screen game canvas. Key callbacks fold presses into bit masks. run() does one
 * frame: update(), repaint, reschedule through callSerially, then a paced sleep. paint() calls the
 * subclass's update() again with graphics set, then clears the per-frame pressed and released
 * masks. The drawing helpers use the graphics field, which this class sets only while paint()
 * runs, so they belong in update() during painting. Static helpers cover random ranges, overlap
 * tests, resource reading and decoding an image with a swapped palette into 4444 pixels.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
    Base canvas for the game.
    - Tracks key state, pressed and released keys.
    - Runs one update/repaint step per call and reschedules itself.
    - Provides resource loading, collision and text/animation drawing helpers.
*/

public abstract class GameCanvas extends FullCanvas implements Runnable
{
	
    public SpriteSheet heroSheet;
	
	
    // keyState holds the keys that are down; keysPressed and keysReleased
    // collect the changes until the next paint
    public int keyState, keysPressed, keysReleased;
    
    public byte[][] heroTransitions;
    
    public byte[] spriteData;
    public byte[] heroConditions;
    public byte[] comboMoves;
    public byte[] learntSkills;
    
    public short[] heroStats;
    
    
    /**
     * World position that animation types 2 and 5 of drawAnimation turn into screen space as posX
     * - cameraX + viewX, and likewise for y.
     */
    public short posX;
    public short posY;
    
    
    public short[] heroBodyBox;
    public short[] heroAttackBox;
  
    public byte talkTarget = -1;

      
   
    public boolean ready; 
	public boolean attackBuffered;
	public boolean deathSheetLoaded;
	/**
	 * One-shot flag: the next paint() skips update() and clears it, so the masks are not cleared
	 * for that paint either.
	 */
	public boolean skipPaint;
    

    /**
     * paint() selects smallFont before every update() call, so text drawn without setting a font
     * uses it.
     */
    public Font smallFont, largeFont;
	/**
	 * running is cleared by any exception escaping update() in paint() or run(); run() then ends
	 * the loop and destroys the MIDlet. showNotify() does not clear hidden.
	 */
	public boolean hidden, running = true;    
	
	/**
	 * Must be assigned before run() can finish with running false, because both shutdown calls go
	 * through it.
	 */
	public GMIDlet midlet;
    /**
     * sleepMillis is a one-shot extra pause that run() serves and resets to 0; frameDelay is the
     * target frame length in milliseconds.
     */
    public long sleepMillis, frameDelay;
    /**
     * Working values of run(): frameTime is measured from frameStart and includes any sleepMillis
     * pause served before it.
     */
    private long frameTime, frameStart;
	public Graphics graphics;
    public DirectGraphics directGraphics;
    
    /**
     * One generator shared by every randomRange call.
     */
    private static final Random random = new Random();
    
    
    /**
     * Only animation type 4 uses these, in a setClip that the next setClip in that branch
     * replaces.
     */
    public short clipWidth = 128, clipHeight = 128;
    /**
     * Screen offset added after subtracting the camera: screenX = worldX - cameraX + viewX.
     */
    public short viewX, viewY;
    public short cameraX, cameraY;   //The camera coordinates
    public short focusX, focusY;
    
    /**
     * Scratch values overwritten for each line drawRays draws; they hold nothing between calls.
     */
    private short rayStartX;
    private short rayStartY;
    private short rayEndX;
    private short rayEndY;
    
    /**
     * 0 means no effect; 1 to 5 choose a branch in drawAnimation, which sets it back to 0 when the
     * effect's last frame has been drawn.
     */
    public byte animationType = 0;
    public byte animationFrame;
    



    public GameCanvas()
    {
    	smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    	largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_LARGE);

    	// 90 ms per frame caps the loop near 11 frames per second; run() sleeps whatever part of
    	// it update and painting did not use.
    	frameDelay = 3 * 30;  //Milliseconds per frame
    }
    
    
	//state 0: held, 1: pressed, 2: released; key 1 << 23 matches any key
	public final boolean hasKey(int key, byte state)
	{
	    // Bit 23 tests the whole chosen mask, so hasKey(1 << 23, (byte) 1) is true if any key was
	    // pressed since the last paint. Other values are masks, and several bits may be passed at
	    // once.
	    if (key == 1 << 23)
		{
			return ((state == 0)
						? keyState
					: (state == 1) ? keysPressed : keysReleased) != 0;
		}
		else
		{
			return ((key & ((state == 0)
							? keyState
					: (state == 1) ? keysPressed : keysReleased)) != 0);
		}
	}
	
	
	/**
	 * Bit layout: 0 up, 1 down, 2 left, 3 right, 4 fire, 5 to 8 game A to D, 9 key code -6, 10 key
	 * code -7, 11 digit 0, 12 to 20 digits 1 to 9, 21 star, 22 pound. Bit 23 stays free as the
	 * any-key value of hasKey.
	 */
	public final void keyPressed(int keyCode)
	{
		// Key code -10 changes no mask.
		if (keyCode == -10)
		{
			//ignored key
		}
		else
		{
			// Both the plain break and break katch leave this block, so every key reaches the
			// game-action switch below. A digit the device maps to a game action, such as 2 to UP,
			// sets both its digit bit and the direction bit.
			katch:
			{
				switch (keyCode)
				{
					case Canvas.KEY_NUM1:
						keyState |= 1 << 12;
						keysPressed |= 1 << 12;
						break;
					case Canvas.KEY_NUM2:
						keyState |= 1 << 13;
						keysPressed |= 1 << 13;
						break;
					case Canvas.KEY_NUM3:
						keyState |= 1 << 14;
						keysPressed |= 1 << 14;
						break;
					case Canvas.KEY_NUM4:
						keyState |= 1 << 15;
						keysPressed |= 1 << 15;
						break;
					case Canvas.KEY_NUM5:
						keyState |= 1 << 16;
						keysPressed |= 1 << 16;
						break;
					case Canvas.KEY_NUM6:
						keyState |= 1 << 17;
						keysPressed |= 1 << 17;
						break;
					case Canvas.KEY_NUM7:
						keyState |= 1 << 18;
						keysPressed |= 1 << 18;
						break;
					case Canvas.KEY_NUM8:
						keyState |= 1 << 19;
						keysPressed |= 1 << 19;
						break;
					case Canvas.KEY_NUM9:
						keyState |= 1 << 20;
						keysPressed |= 1 << 20;
						break;
					case Canvas.KEY_POUND:
						keyState |= 1 << 22;
						keysPressed |= 1 << 22;
						break;
					case Canvas.KEY_STAR:
						keyState |= 1 << 21;
						keysPressed |= 1 << 21;
						break;
					case Canvas.KEY_NUM0:
						keyState |= 1 << 11;
						keysPressed |= 1 << 11;
						break;
					case -7:
						keyState |= 1 << 10;
						keysPressed |= 1 << 10;
						break;
					case -6:
						keyState |= 1 << 9;
						keysPressed |= 1 << 9;
						break;
					default:
						break katch;
				}
			}
			

			switch (getGameAction(keyCode))
			{
				case Canvas.LEFT:
					keyState |= 1 << 2;
					keysPressed |= 1 << 2;
					break;
				case Canvas.RIGHT:
					keyState |= 1 << 3;
					keysPressed |= 1 << 3;
					break;
				case Canvas.UP:
					keyState |= 1 << 0;
					keysPressed |= 1 << 0;
					break;
				case Canvas.DOWN:
					keyState |= 1 << 1;
					keysPressed |= 1 << 1;
					break;
				case Canvas.FIRE:
					keyState |= 1 << 4;
					keysPressed |= 1 << 4;
					break;
				case Canvas.GAME_A:
					keyState |= 1 << 5;
					keysPressed |= 1 << 5;
					break;
				case Canvas.GAME_B:
					keyState |= 1 << 6;
					keysPressed |= 1 << 6;
					break;
				case Canvas.GAME_C:
					keyState |= 1 << 7;
					keysPressed |= 1 << 7;
					break;
				case Canvas.GAME_D:
					keyState |= 1 << 8;
					keysPressed |= 1 << 8;
					break;
			}
		}
	}
        
       
	/**
	 * Mirrors keyPressed: it clears the key's bit in keyState and records it in keysReleased. A
	 * press and release within one frame therefore show in both edge masks while keyState is
	 * already clear.
	 */
	public final void keyReleased(int keyCode)
	{
		if (keyCode == -10)
		{
			//ignored key
		}
		else
		{
			katch:
			{
				switch (keyCode)
				{
					case Canvas.KEY_NUM1:
						keyState &= ~(1 << 12);
						keysReleased |= 1 << 12;
						break;
					case Canvas.KEY_NUM2:
						keyState &= ~(1 << 13);
						keysReleased |= 1 << 13;
						break;
					case Canvas.KEY_NUM3:
						keyState &= ~(1 << 14);
						keysReleased |= 1 << 14;
						break;
					case Canvas.KEY_NUM4:
						keyState &= ~(1 << 15);
						keysReleased |= 1 << 15;
						break;
					case Canvas.KEY_NUM5:
						keyState &= ~(1 << 16);
						keysReleased |= 1 << 16;
						break;
					case Canvas.KEY_NUM6:
						keyState &= ~(1 << 17);
						keysReleased |= 1 << 17;
						break;
					case Canvas.KEY_NUM7:
						keyState &= ~(1 << 18);
						keysReleased |= 1 << 18;
						break;
					case Canvas.KEY_NUM8:
						keyState &= ~(1 << 19);
						keysReleased |= 1 << 19;
						break;
					case Canvas.KEY_NUM9:
						keyState &= ~(1 << 20);
						keysReleased |= 1 << 20;
						break;
					case Canvas.KEY_POUND:
						keyState &= ~(1 << 22);
						keysReleased |= 1 << 22;
						break;
					case Canvas.KEY_STAR:
						keyState &= ~(1 << 21);
						keysReleased |= 1 << 21;
						break;
					case Canvas.KEY_NUM0:
						keyState &= ~(1 << 11);
						keysReleased |= 1 << 11;
						break;
					case -7:
						keyState &= ~(1 << 10);
						keysReleased |= 1 << 10;
						break;
					case -6:
						keyState &= ~(1 << 9);
						keysReleased |= 1 << 9;
						break;
					default:
						break katch;
				}
			}
			
			
			switch (getGameAction(keyCode))
			{
				case Canvas.LEFT:
					keyState &= ~(1 << 2);
					keysReleased |= 1 << 2;
					break;
				case Canvas.RIGHT:
					keyState &= ~(1 << 3);
					keysReleased |= 1 << 3;
					break;
				case Canvas.UP:
					keyState &= ~(1 << 0);
					keysReleased |= 1 << 0;
					break;
				case Canvas.DOWN:
					keyState &= ~(1 << 1);
					keysReleased |= 1 << 1;
					break;
				case Canvas.FIRE:
					keyState &= ~(1 << 4);
					keysReleased |= 1 << 4;
					break;
				case Canvas.GAME_A:
					keyState &= ~(1 << 5);
					keysReleased |= 1 << 5;
					break;
				case Canvas.GAME_B:
					keyState &= ~(1 << 6);
					keysReleased |= 1 << 6;
					break;
				case Canvas.GAME_C:
					keyState &= ~(1 << 7);
					keysReleased |= 1 << 7;
					break;
				case Canvas.GAME_D:
					keyState &= ~(1 << 8);
					keysReleased |= 1 << 8;
					break;
			}
		}
	}     

    	
	/**
	 * Called twice per frame: once from run() with graphics as this class leaves it, null, and
	 * once from paint() with graphics set. Whatever it throws stops the game.
	 */
	abstract public void update() throws Exception;
    
	public final void paint(Graphics graphics)		
	{
		try
		{
			// A null Graphics or a pending skipPaint skips the frame's drawing. It also consumes
			// the skip flag.
			if ((graphics == null) || skipPaint)
			{
				skipPaint = false;
			}
			else
			{
				this.graphics = graphics;

				// DirectGraphics wraps the same Graphics for the duration of this paint and is
				// dropped with it afterwards.
				directGraphics = DirectUtils.getDirectGraphics(graphics);

                
				this.graphics.setFont(smallFont);

				update();

				// The edges are cleared only after this update(). An edge recorded before run()
				// calls update() is seen by that call and again by the update() in the following
				// paint.
				keysPressed = keysReleased = 0;

				this.graphics = null;

				directGraphics = null;                                
			}
		}
		catch (Exception e)
		{
			// Clearing running makes the run() that requested this paint shut the MIDlet down once
			// it reaches its final check.
			running = false;
		}
	}
	
	/**
	 * Only records that the canvas went off screen; nothing in this class reads or resets it.
	 */
	public final void hideNotify()
	{
		hidden = true;
	}
	
	public final void showNotify() {}

	public final void run()
	{
		// one frame; callSerially schedules the next run
    	while (running)
		{         
		    // The loop body normally runs once and leaves through the break at its end. An
		    // interrupted sleep repeats the whole frame, and any other exception clears running so
		    // the loop exits.
		    try
		    {
				frameStart = System.currentTimeMillis();

				update();

				repaint();
				serviceRepaints();

				// Queues the next frame on the display's event queue; the sleeps below then pace
				// it.
				GMIDlet.display.callSerially(this);

				// Serves a pause requested before this point. frameStart was taken earlier, so the
				// pause counts toward frameTime: a 200 ms pause makes frameTime exceed frameDelay
				// and the final sleep shrinks to 1 ms.
				if (sleepMillis > 0)
				{
				    Thread.sleep(sleepMillis);
					sleepMillis = 0;
				}

				frameTime = System.currentTimeMillis() - frameStart;

				// sleepMillis is non-zero here only if it was set again during the first sleep.
				// Otherwise the remaining budget is slept: frameTime 30 with frameDelay 90 sleeps
				// 60 ms, and frameTime 120 sleeps 1 ms.
				if (sleepMillis > 0)
				{
				    Thread.sleep(sleepMillis);
				    sleepMillis = 0;
				}
				else
				    Thread.sleep((frameTime < frameDelay) ? (frameDelay - frameTime) : 1);
			}
			catch (InterruptedException ex)
			{
				// Retries the entire frame, including update() and the callSerially request.
				continue;
			}
			catch (Exception e)
			{
			    running = false;
			    continue;
			}
			break;
		}

		
		// Reached with running false only after an exception in update() here or in paint(), or
		// after other code cleared the flag.
		if (!running)
		{
		    midlet.destroyApp(true);
			midlet.notifyDestroyed();
		}
	}  
	
	
	/**
	 * nextInt may be negative, so the remainder lies in -(n-1)..n-1 and abs folds it to 0..n-1.
	 * For randomRange(3, 5), n = 3 and the result is 3, 4 or 5. highVal must not be below lowVal.
	 */
	public static final int randomRange(int lowVal, int highVal)
	{
		return lowVal + Math.abs(random.nextInt() % (highVal - lowVal + 1));
	}
	
	
	/**
	 * Compares squared distance to the squared radius sum, with no square root. Touching counts:
	 * (0,0,r 3) and (5,0,r 2) give 25 <= 25, true.
	 */
	public static final boolean circlesOverlap(int x1, int y1, int r1,
			                                   int x2, int y2, int r2)
	{
		return (((x1 - x2) * (x1 - x2)) + ((y1 - y2) * (y1 - y2))
				<= ((r1 + r2) * (r1 + r2)));
	}
	
	
	/**
	 * True only when target 1 is strictly nearer to the base than target 2, compared by squared
	 * distance. A tie returns false.
	 */
	public static final boolean isCloserThan(int baseX, int baseY,
				int target1X, int target1Y, int target2X, int target2Y)
	{
		return (((target1X - baseX) * (target1X - baseX))
				+ ((target1Y - baseY) * (target1Y - baseY)))
				< (((target2X - baseX) * (target2X - baseX))
				+ ((target2Y - baseY) * (target2Y - baseY)));
	}
	
	/**
	 * Uses strict comparisons, so rectangles that only share an edge do not overlap: x 0, w 10
	 * against x2 10 gives 10 > 10, false.
	 */
	public static final boolean rectsOverlap(int x, int y, int w, int h,
			int x2, int y2, int w2, int h2)
	{
		return (x < x2 + w2) && (x + w > x2) && (y < y2 + h2)
				&& (y + h > y2);
	}
	
	/**
	 * Returns pixels in DirectGraphics 4444 format, row by row with a scan length equal to the
	 * width, followed by width and height. A 16x8 image yields 130 shorts, with the width at index
	 * 128 and the height at 129.
	 */
	public static final short[] loadImageWithPalette(String imagePath, String palettePath)
	throws IOException
	{
		byte imageBytes[] = readResource(imagePath);
		byte paletteBytes[] = (null != palettePath) ? readResource(palettePath) : null;
		
		if (null != paletteBytes)
		{
			// overwrite the data after the "PLTE" chunk tag with the palette
			for (int i = 0; i < imageBytes.length; i++)
			{
				// The bytes are the ASCII tag PLTE. Only the first match is used, and the palette
				// file's bytes overwrite the same number of bytes right after the tag, so the
				// array keeps its length.
				if ((imageBytes[i]   == 0x50) && (imageBytes[i + 1] == 0x4c)
					&& (imageBytes[i + 2] == 0x54) && (imageBytes[i + 3] == 0x45))
				{
					System.arraycopy(paletteBytes, 0, imageBytes, i + 4, paletteBytes.length);
					break;
				}
			}
		}
		
		Image image;
		// The pixel buffer is sized from the decoded image plus two extra slots for the
		// dimensions.
		short[] pixels = new short[(image = DirectUtils.createImage(imageBytes, 0,
                        imageBytes.length)).getWidth() * image.getHeight() + 2];

		DirectUtils.getDirectGraphics(image.getGraphics()).getPixels(pixels,
		                        0, image.getWidth(), 0, 0, image.getWidth(),
		                        image.getHeight(), 4444);

		// the last two entries hold width and height
		pixels[pixels.length - 2] = ((short) image.getWidth());
		pixels[pixels.length - 1] = ((short) image.getHeight());

		return pixels;
	}
	
	
	/**
	 * Returns the whole resource "/" + resourceName as an exact-size array. The one-element arrays
	 * keep a per-name loop in which a null name yields null.
	 */
	public static final byte[] readResource(String resourceName) throws IOException
	{
	    String[] names = new String[]{ resourceName };
	    byte[][] data = new byte[names.length][];
        
        for (int i = 0; i < data.length; i++)
        {
        	if (null == names[i])
        	{
        		data[i] = null;
        	}
        	else
        	{
        	    //Request garbage collection before allocating
        	    System.gc();
        	    int len = 0;

				// The resource is looked up through the String class with an absolute path, so the
				// name is relative to the JAR root.
				DataInputStream dataInputStream = new DataInputStream
         		((names[i].getClass()).getResourceAsStream
				("/" + names[i]));

				// count the bytes of the resource
				try
				{
					// First pass counts the bytes one skip at a time; any exception simply ends
					// the count.
					while (dataInputStream.skip(1) == 1)
					{
						len++;
					}
				}
				catch (Exception ex) {}

				dataInputStream.close();

				// A second stream is opened because the first has been consumed by the counting
				// pass.
				dataInputStream = new DataInputStream
         		((names[i].getClass()).getResourceAsStream
				("/" + names[i]));

				data[i] = new byte[len];
				// readFully fills exactly len bytes and throws if the stream ends earlier.
				dataInputStream.readFully(data[i], 0, data[i].length);
				dataInputStream.close();
            }
        }
        
        return data[0];
	}
	
	//draws the text in lines of at most maxChars characters, also breaking at '\n'
	
	public final void drawWrappedText(String text, int x, int y, int lineGap, int maxChars,
			Font font, int outlineColor, int textColor, int outlineMode)
	{
		// Parameters: x, y are the top left, lineGap is extra space between lines, maxChars is the maximum
		// characters per line, outlineColor is the outline colour, textColor the text colour, and outlineMode the outline
		// mode passed to drawOutlinedText.
		if (font == null)
			font = Font.getDefaultFont();
		// lineStart is the index of the first character of the current line; lineIndex picks its
		// row.
		int lineStart = 0;
		int lineIndex = 0;
		boolean keepDrawing = true;
		// Trace with maxChars 2: "ABCD" draws "AB", "CD" and then an empty line. "AB\nC" draws
		// "AB", then an empty line for the newline met at the start of a line, then "C". Every
		// line drawn uses a row.
		while (keepDrawing)
		{
			boolean newline = false;
			int lineLength;
			// maxChars must be at least 1. With maxChars = 0 no character is consumed and the loop never ends.
			for (lineLength = 0; lineLength < maxChars; lineLength++) {
				if (lineStart + lineLength >= text.length()) {
					keepDrawing = false;
					break;
				}

				if (text.charAt(lineStart + lineLength) == '\n') {
					newline = true;
					break;
				}
			}
			// The newline itself is not included in the line; the step below skips it.
			String line = text.substring(lineStart, lineStart + lineLength);
			// Line n is drawn at y + n * (height + lineGap). With a 12 px font and lineGap = 2, the lines fall
			// at y, y + 14 and y + 28. Lines break at maxChars characters even inside a word.
			drawOutlinedText(line, x, y + lineIndex * (font.getHeight() + lineGap), font, outlineColor, textColor, outlineMode);
			lineStart = lineStart + lineLength + (newline ? 1 : 0);
			lineIndex++;
		}
	}
	
	/**
	 * Draws 2r diagonal lines in the current colour, one per offset from (x - 2y) - r up to (x -
	 * 2y) + r - 1. With r = 30 that is 60 lines. Working values are kept in the rayStart and rayEnd
	 * fields.
	 */
	private final void drawRays(short x, short y, int r, boolean mirror)
	{
		// Each value of line is a ray x = line + 2y, which is a slope of one half. The middle
		// value x - 2y makes the central ray pass through (x, y).
		for (short line = (short) (((short) (x - (y << 1))) - r); line < (((short) (x - (y << 1))) + r); line++)
		{
			// Left end: at column 0 the ray is at y = -line / 2. If that is above the top, it
			// starts instead where it meets y = 0, at x = line.
			rayStartY = (short) ((-line) >> 1);
			// Right end: the ray meets column 176 at y = (176 - line) / 2. Both ends are clamped
			// to rows 0..208, and the x on a clamped edge follows from x = line + 2y.
			rayEndY = (short) ((((128 + 48) - line)) >> 1);

			// Example, line = -20: the start is (0, 10) and the end is (176, 98), drawn as (0, 43)
			// to (176, 131) without mirroring.
			if (rayStartY < 0)
			{
				rayStartY = 0;

				rayStartX = line;
			}
			else
			{
				if (rayStartY > 128 + 80)
				{
					rayStartY = 128 + 80;

					rayStartX = ((short) (line + 2 * (128 + 80)));
				}
				else
				{
					rayStartX = 0;
				}
			}

			if (rayEndY > 128 + 80)
			{
				rayEndY = 128 + 80;

				rayEndX = ((short) (line + 2 * (128 + 80)));
			}
			else
			{
				if (rayEndY < 0)
				{
					rayEndY = 0;

					rayEndX = line;
				}
				else
					rayEndX = (128 + 48);
			}

			// Mirroring swaps the two y values, which turns the slope to minus one half, and
			// shifts the ray by x - 64 + 25 instead of the fixed 33.
			if (mirror)
				graphics.drawLine(rayStartX, rayEndY + (x - 64) + 25, rayEndX, rayStartY + (x - 64) + 25);
			else
				graphics.drawLine(rayStartX, rayStartY + 33, rayEndX, rayEndY + 33);
		}
	}
	
	
	/**
	 * Draws one frame of the effect selected by animationType and advances animationFrame. The
	 * effect must therefore be called once per painted frame. Frames with no case draw nothing but
	 * still count toward the effect's length.
	 */
	public final void drawAnimation(int posX, int posY)
	{
		int height = 33;
		
		// Type 1 runs through frames 0 to 10, eleven calls, as nested ellipses twice as wide as
		// they are tall that grow until frame 10. Frames 1, 6, 7 and 9 are blank.
		if (animationType == 1)           //Explosion
		{
			int locX = posX - cameraX + viewX;
			// The position arguments are used only here: locY is the world y minus 20 in screen
			// space, since height 33 minus 13 is 20.
			int locY = posY - height + 13 - cameraY + viewY;

			// The clip keeps drawing within rows 33 to 127 and columns 0 to 127.
			graphics.setClip(0, 33, 128, 128 - 33);

			switch (animationFrame)
			{
				case 0:
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 8, locY + 12, 16, 8, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 6, locY + 13, 12, 6, 0, 360);
					graphics.setColor(255, 64, 33);
					graphics.fillArc(locX - 4, locY + 14, 8, 4, 0, 360);
					break;
				case 2:
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 20, locY + 6, 40, 20, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 16, locY + 8, 32, 16, 0, 360);
					graphics.setColor(255, 64, 33);
					graphics.fillArc(locX - 12, locY + 10, 24, 12, 0, 360);
					break;
				case 3:
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 50, locY - 9, 100, 50, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 46, locY - 7, 92, 46, 0, 360);
					graphics.setColor(255, 64, 33);
					graphics.fillArc(locX - 42, locY - 5, 84, 42, 0, 360);
					break;
				case 4:
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 58, locY - 13, 116, 58, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 54, locY - 11, 108, 54, 0, 360);
					graphics.setColor(255, 64, 33);
					graphics.fillArc(locX - 50, locY - 9, 100, 50, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 26, locY + 3, 52, 26, 0, 360);
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 22, locY + 5, 44, 22, 0, 360);
					graphics.setColor(255, 255, 255);
					graphics.fillArc(locX - 18, locY + 7, 36, 18, 0, 360);
					break;
				case 5:
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 62, locY - 15, 124, 62, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 58, locY - 13, 116, 58, 0, 360);
					graphics.setColor(255, 64, 33);
					graphics.fillArc(locX - 54, locY - 11, 108, 54, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 42, locY - 5, 84, 42, 0, 360);
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 40, locY - 4, 80, 40, 0, 360);
					graphics.setColor(255, 255, 255);
					graphics.fillArc(locX - 38, locY - 3, 76, 38, 0, 360);
					break;
				case 8:
				case 10:
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 68, locY - 18, 136, 68, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 67, locY - 17, 134, 67, 0, 360);
					graphics.setColor(255, 64, 33);
					graphics.fillArc(locX - 66, locY - 17, 132, 66, 0, 360);
					graphics.setColor(252, 129, 58);
					graphics.fillArc(locX - 58, locY - 13, 116, 58, 0, 360);
					graphics.setColor(250, 230, 109);
					graphics.fillArc(locX - 57, locY - 12, 114, 57, 0, 360);
					graphics.setColor(255, 255, 255);
					graphics.fillArc(locX - 56, locY - 12, 112, 56, 0, 360);
					break;
			}

			if (animationFrame < 10)
			{
				animationFrame++;
			}
			else
			{
				animationFrame = 0;

				animationType = 0;
			}
		}
		else if (animationType == 2)
		{
			// spriteData[4] picks the variant: 4 or -4 gives mirrored rays and a 20 px drop after
			// frame 2. 3 or -3 gives unmirrored rays 10 px lower. Any other value draws only
			// frames 0 and 1.
			byte align = spriteData[4];

			int dy = ((((animationFrame > 2)
					&& ((align == 4) || (align == -4))) ? 20 : 0));

			// uses the stored position, not the arguments
			short locX = (short) (this.posX - cameraX + viewX);
			short locY = (short) (this.posY - 76 - cameraY + viewY + dy);

			// Type 2 runs for frames 0 to 8, nine calls, and sets no clip of its own. Frames 2 and
			// 7 are blank, and the ray widths shrink from frame 4 to frames 6 and 8.
			switch (animationFrame)
			{
				case 0:
					graphics.setColor(145, 92, 248);
					graphics.fillArc((locX - 18), (locY + 18), 36, 36, 0, 360);
					graphics.setColor(202, 116, 255);
					graphics.fillArc((locX - 14), (locY + 22), 28, 28, 0, 360);
					graphics.setColor(252, 148, 255);
					graphics.fillArc((locX - 11), (locY + 25), 22, 22, 0, 360);
					graphics.setColor(255, 255, 255);
					graphics.fillArc((locX - 6), (locY + 30), 12, 12, 0, 360);
					break;
				case 1:
					graphics.setColor(145, 92, 248);
					graphics.fillArc((locX - 37), (locY - 1), 74, 74, 0, 360);
					graphics.setColor(202, 116, 255);
					graphics.fillArc((locX - 35), (locY + 1), 70, 70, 0, 360);
					graphics.setColor(252, 148, 255);
					graphics.fillArc((locX - 33), (locY + 3), 64, 64, 0, 360);
					graphics.setColor(255, 255, 255);
					graphics.fillArc((locX - 31), (locY + 5), 60, 60, 0, 360);
					break;
				case 3:
					if ((align == 4) || (align == -4))
					{
						graphics.setColor(145, 92, 248);
						graphics.fillArc((locX + 15 - 48), (locY - 21 + 16),
										64, 64, 0, 360);
						graphics.setColor(202, 116, 255);
						graphics.fillArc((locX + 16 - 48), (locY - 20 + 16),
										62, 62, 0, 360);
						graphics.setColor(252, 148, 255);
						graphics.fillArc((locX + 17 - 48), (locY - 19 + 16),
										60, 60, 0, 360);
						graphics.setColor(255, 255, 255);
						graphics.fillArc((locX + 18 - 48), (locY - 18 + 16),
										58, 58, 0, 360);
					}
					else if ((align == 3) || (align == -3))
					{
						graphics.setColor(145, 92, 248);
						graphics.fillArc((locX + 15 - 48), (locY - 21 + 46 - 16),
										64, 64, 0, 360);
						graphics.setColor(202, 116, 255);
						graphics.fillArc((locX + 16 - 48), (locY - 20 + 46 - 16),
										62, 62, 0, 360);
						graphics.setColor(252, 148, 255);
						graphics.fillArc((locX + 17 - 48), (locY - 19 + 46 - 16),
										60, 60, 0, 360);
						graphics.setColor(255, 255, 255);
						graphics.fillArc((locX + 18 - 48), (locY - 18 + 46 - 16),
										58, 58, 0, 360);
					}
					break;
				case 4:
					if ((align == 4) || (align == -4))
					{
						graphics.setColor(202, 116, 255);
						// Three passes with shrinking widths (38, 36, 30) paint brighter bands
						// over darker ones, so the widest colour goes first.
						drawRays(locX, locY, 38, true);
						graphics.setColor(252, 148, 255);
						drawRays(locX, locY, 36, true);
						graphics.setColor(255, 255, 255);
						drawRays(locX, locY, 30, true);
					}
					else if ((align == 3) || (align == -3))
					{
						graphics.setColor(202, 116, 255);
						drawRays(locX, (short) (locY + 10), 38, false);
						graphics.setColor(252, 148, 255);
						drawRays(locX, (short) (locY + 10), 36, false);
						graphics.setColor(255, 255, 255);
						drawRays(locX, (short) (locY + 10), 30, false);
					}
					break;
				case 5:
					if ((align == 4) || (align == -4))
					{
						graphics.setColor(202, 116, 255);
						drawRays(locX, locY, 20, true);
						graphics.setColor(252, 148, 255);
						drawRays(locX, locY, 18, true);
						graphics.setColor(255, 255, 255);
						drawRays(locX, locY, 10, true);
					}
					else if ((align == 3) || (align == -3))
					{
						graphics.setColor(202, 116, 255);
						drawRays(locX, (short) (locY + 10), 20, false);
						graphics.setColor(252, 148, 255);
						drawRays(locX, (short) (locY + 10), 18, false);
						graphics.setColor(255, 255, 255);
						drawRays(locX, (short) (locY + 10), 10, false);
					}
					break;
				case 6:
				case 8:
					if ((align == 4) || (align == -4))
					{
						graphics.setColor(202, 116, 255);
						drawRays(locX, locY, 8, true);
						graphics.setColor(252, 148, 255);
						drawRays(locX, locY, 6, true);
						graphics.setColor(255, 255, 255);
						drawRays(locX, locY, 2, true);
					}
					else if ((align == 3) || (align == -3))
					{
						graphics.setColor(202, 116, 255);
						drawRays(locX, (short) (locY + 10), 8, false);
						graphics.setColor(252, 148, 255);
						drawRays(locX, (short) (locY + 10), 6, false);
						graphics.setColor(255, 255, 255);
						drawRays(locX, (short) (locY + 10), 2, false);
					}
					break;
			}
			if (animationFrame < 8)
			{
				animationFrame++;
			}
			else
			{
				animationFrame = 0;

				animationType = 0;
			}
		}
		else if (animationType == 3)
		{
			// Type 3 draws nothing; it stays active while spriteData[2] equals 18 and clears on
			// the first call where it differs.
			if (spriteData[2] == 18)
				return;

			animationType = 0;
		}
		else if (animationType == 4)
		{
			graphics.setClip(viewX, viewY, clipWidth, clipHeight);

			int locX = 0;
			int locY = 0;

			graphics.setClip(0, 33, 128, 128 - 33);

			// Type 4 lasts 116 calls: frames 0 and 115 fill white, and every frame in between
			// fills black.
			switch (animationFrame)
			{
				case 0:
				case 115:
					graphics.setColor(255, 255, 255);
					break;
				default:
					graphics.setColor(0, 0, 0);
					break;
			}
			// The rectangle is larger than the clip, so only the clipped band from row 44 downward
			// is filled.
			graphics.fillRect(locX, locY + 44, 176, 164);

			if (animationFrame < 115)
			{
				animationFrame++;
			}
			else
			{
				animationFrame = 0;

				animationType = 0;
			}
		}
		else if (animationType == 5)
		{
			// Offsets by spriteData[4]: 4 puts the effect 25 px left and 17 up. -3 puts it 25
			// right and 17 up, -4 puts it 25 right and 40 up, and any other value puts it 25 left
			// and 40 up.
			byte align = spriteData[4];
			int locX, locY;

			// uses the stored position, not the arguments
			if (align == 4)
			{
				locX = this.posX - 25 - cameraX + viewX;
				locY = this.posY - 17 - cameraY + viewY;
			}
			else if (align == -3)
			{
				locX = this.posX + 25 - cameraX + viewX;
				locY = this.posY - 17 - cameraY + viewY;
			}
			else if (align == -4)
			{
				locX = this.posX + 25 - cameraX + viewX;
				locY = this.posY - 40 - cameraY + viewY;
			}
			else
			{
				locX = this.posX - 25 - cameraX + viewX;
				locY = this.posY - 40 - cameraY + viewY;
			}

			graphics.setClip(0, 33, 128, 128 - 33);

			// Type 5 lasts four calls: frame 0 is blank, frame 1 a glow, and frames 2 and 3
			// full-width bands centred on locY that narrow from 16 to 8 px.
			switch (animationFrame)
			{
				case 1:
					graphics.setColor(165, 77, 255);
					graphics.fillArc((locX - 15), (locY - 15),
									30, 30, 0, 360);
					graphics.setColor(255, 134, 255);
					graphics.fillArc((locX - 13), (locY - 13),
									26, 26, 0, 360);
					graphics.setColor(0xfc, 0xff, 0xff);
					graphics.fillArc((locX - 9), (locY - 9),
									18, 18, 0, 360);
					break;
				case 2:
					graphics.setColor(165, 77, 255);
					graphics.fillRect(0, (locY - 8), 128, 16);
					graphics.setColor(255, 134, 255);
					graphics.fillRect(0, (locY - 6), 128, 12);
					graphics.setColor(0xfc, 0xff, 0xff);
					graphics.fillRect(0, (locY - 3), 128, 6);
					break;
				case 3:
					graphics.setColor(165, 77, 255);
					graphics.fillRect(0, (locY - 4), 128, 8);
					graphics.setColor(255, 134, 255);
					graphics.fillRect(0, (locY - 3), 128, 6);
					graphics.setColor(0xfc, 0xff, 0xff);
					graphics.fillRect(0, (locY - 1), 128, 2);
					break;
			}

			if (animationFrame < 3)
			{
				animationFrame++;
			}
			else
			{
				animationFrame = 0;

				animationType = 0;
			}
		}
	}
	
	
	//outlineMode selects the outline: 2 shadow, 3 thick shadow, 5 outline, 7 outline with shadow
	public final void drawOutlinedText(String text, int x, int y, Font font, int outlineColor, int textColor, int outlineMode)
	{
		// Only the assignment below depends on the null check; the rest of the method runs on
		// every call.
		if (font == null)
			font = Font.getDefaultFont();
			graphics.setFont(font);
			
			// Resets the clip to the top-left 128x128 area, replacing any clip left by
			// drawAnimation for the rest of the frame.
			graphics.setClip(0, 0, 128, 128);

			if (outlineMode == 2)
			{
				graphics.setColor(outlineColor);
				graphics.drawString(text, x + 1, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			else if (outlineMode == 3)
			{
				graphics.setColor(outlineColor);
				// Mode 3 copies the text one pixel right and one pixel down, which thickens the
				// shadow along both edges.
				graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			else if (outlineMode == 5)
			{
				graphics.setColor(outlineColor);
					graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
				graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
			}
			else if (outlineMode == 7)
			{
				graphics.setColor(outlineColor);
									graphics.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
					// Mode 7 adds two copies offset by 2 px right and down to the four-neighbour
					// outline, giving a shadow outside the outline.
					graphics.drawString(text, x + 2, y, Graphics.TOP | Graphics.LEFT);
					graphics.drawString(text, x, y + 2, Graphics.TOP | Graphics.LEFT);
			}
			// The main text is drawn last in colour textColor, over the outline drawn in outlineColor. Any outlineMode other
			// than 2, 3, 5 or 7 draws only this.
			graphics.setColor(textColor);
			graphics.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
	}
}
