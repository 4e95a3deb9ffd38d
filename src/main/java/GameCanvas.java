/*
 * Base canvas holding the static game mode and a drawRGB helper that trims a block to the clip.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

abstract class GameCanvas extends Canvas
{
	// The game's state; animation frames hold while it is 8.
	static int gameMode;

	/**
	 * Draws the part of the w x h rectangle at x, y that lies inside g's clip, with the offset
	 * moved to the first pixel drawn.
	 */
	static void drawClippedRgb( Graphics g, int[] pixels, int offset, int scanlength, int x, int y, int w, int h, boolean alpha )
	{
		int left = Math.max( x, g.getClipX() );
		int top = Math.max( y, g.getClipY() );
		int right = Math.min( x + w, g.getClipX() + g.getClipWidth() );
		int bottom = Math.min( y + h, g.getClipY() + g.getClipHeight() );
		// An empty overlap returns before drawRGB can get a zero or negative size.
		if( right <= left || bottom <= top )
			return;
		// With a 2x2 block at 0,0, scanlength 2 and clip 1,0,8,2, left is 1, so offset grows by 1
		// and a 1x2 column is drawn.
		offset += ( top - y ) * scanlength + left - x;
		g.drawRGB( pixels, offset, scanlength, left, top, right - left, bottom - top, alpha );
	}
}
