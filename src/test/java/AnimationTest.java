/*
 * Draws SpriteData sprites into fresh images and reads the pixels back to check palette and pixel
 * formats, mirrored parts, fills, clipping, remaps, frame timing and text layout. A new mutable
 * image starts white, so white marks a pixel left undrawn.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class AnimationTest
{
	private static final int RED = SpriteData.RED, BLUE = SpriteData.BLUE, WHITE = SpriteData.WHITE;

	@BeforeClass
	public static void host()
	{
		Headless.main( new String[0] );
	}

	private static int rgb( Image img, int x, int y )
	{
		return SpriteData.rgb( img, x, y );
	}

	@Test
	public void eachPaletteAndPixelFormatParsesAndDraws()
	{
		// palette format, its two entries (the first transparent), what the second draws as, pixel
		// format, and module 0: transparent, colour, colour, transparent
		Object[][] table = {
			{ 0x8888, new int[] { 0, 0, 0, 0, 0xFF, 0, 0, 0xFF }, BLUE, 22018, new int[] { 0, 1, 1, 0 } },
			{ 0x4444, new int[] { 0, 0, 0x4C, 0xF8 }, 0xFF8844CC, 25840, new int[] { 0, 5, 0 } },
			{ 0x5515, new int[] { 0, 0, 0xFF, 0xFF }, 0xFFF8F8F8, 10225, new int[] { 0, 0x82, 1, 0 } },
			{ 0x6505, new int[] { 0x1F, 0xF8, 0xFF, 0xFF }, 0xFFF8FCF8, 22258, new int[] { 1, 0, 2, 1, 0x81, 0 } },
			{ 0x8888, new int[] { 0, 0, 0, 0, 0xFF, 0, 0, 0xFF }, BLUE, 5632, new int[] { 0x01, 0x10 } },
			{ 0x8888, new int[] { 0, 0, 0, 0, 0xFF, 0, 0, 0xFF }, BLUE, 1024, new int[] { 0x14 } },
			{ 0x8888, new int[] { 0, 0, 0, 0, 0xFF, 0, 0, 0xFF }, BLUE, 512, new int[] { 0x60 } } };
		for( Object[] row : table )
		{
			int colour = (Integer) row[2];
			int[] module = (int[]) row[4];
			Animation a = SpriteData.sample( false, (Integer) row[0], (int[]) row[1], (Integer) row[3], module, module );
			// cached, so that the transparent entry is blended (this host's drawRGB writes it black)
			a.cachePalettes( 1 );
			Image img = Image.createImage( 8, 8 );
			// Animation 0 starts on frame 0, which puts module 0 at 0,0, so the module's four
			// pixels land row by row on 2,2, 3,2, 2,3 and 3,3.
			a.drawAnimatedDefault( img.getGraphics(), 0, true, 2, 2, 0, 0, 0 );
			String format = "pixel format " + row[3];
			assertEquals( format, WHITE, rgb( img, 2, 2 ) );
			assertEquals( format, colour, rgb( img, 3, 2 ) );
			assertEquals( format, colour, rgb( img, 2, 3 ) );
			assertEquals( format, WHITE, rgb( img, 3, 3 ) );
		}
	}

	@Test
	public void mirroredPartFillFrameRemapAndClipDraw()
	{
		Animation a = SpriteData.sample( false );
		Image img = Image.createImage( 12, 12 );
		Graphics g = img.getGraphics();
		// frame 1: module 1 (blue red / red blue) at 5,2 and mirrored at 5,5
		a.drawFrame( g, 0, 1, 2, 2, 0, 0, 0 );
		assertEquals( BLUE, rgb( img, 5, 2 ) );
		// Mirroring turns module 1's blue top-left into red.
		assertEquals( RED, rgb( img, 5, 5 ) );
		// frame 2: the 3x2 fill at -2,0
		a.drawFrame( g, 1, 0, 2, 8, 0, 0, 0 );
		// Drawn at 2,8, the fill covers x 0 to 2, so 3,9 lies past its edge.
		assertEquals( SpriteData.GREEN, rgb( img, 2, 9 ) );
		assertEquals( WHITE, rgb( img, 3, 9 ) );
		// frame 0 with only its right column inside the clip: module 0 is red blue / blue red
		g.setClip( 1, 0, 8, 2 );
		// The clip starts at x 1, so module 0's red 0,0 is skipped and its blue 1,0 is drawn.
		a.drawFrame( g, 0, 0, 0, 0, 0, 0, 0 );
		assertEquals( WHITE, rgb( img, 0, 0 ) );
		assertEquals( BLUE, rgb( img, 1, 0 ) );
		// remap 0 draws module 0 as module 1
		a.setActiveRemap( 0 );
		g.setClip( 0, 0, 12, 12 );
		a.drawFrame( g, 0, 0, 0, 0, 0, 0, 0 );
		// The remap draws module 1, whose top-left is blue, where the clipped draw left white.
		assertEquals( BLUE, rgb( img, 0, 0 ) );
	}

	// For each call, 0 where animation 0 shows frame 0 (red at 2,2) and 1 where it shows frame 1.
	private static String framesShown( Animation a, boolean loop, int calls )
	{
		String shown = "";
		for( int i = 0; i < calls; i++ )
		{
			Image img = Image.createImage( 8, 8 );
			a.drawAnimatedDefault( img.getGraphics(), 0, loop, 2, 2, 0, 0, 0 );
			// Frame 1's parts start at x 3, so they leave 2,2 white.
			shown += rgb( img, 2, 2 ) == RED ? "0" : "1";
		}
		return shown;
	}

	@Test
	public void framesShowForTheirDelayLoopOrHoldAndHoldInMode8()
	{
		Animation a = SpriteData.sample( false );
		// Each draw advances one tick: two on frame 0, three on frame 1, and then the loop
		// restarts.
		assertEquals( "0011100", framesShown( a, true, 7 ) );
		a.resetAnimation( 0 );
		assertEquals( "0011111", framesShown( a, false, 7 ) );
		a.resetAnimation( 0 );
		// The mode is static, so it is reset to 0 afterwards for the other tests.
		GameCanvas.gameMode = 8;
		assertEquals( "0000", framesShown( a, true, 4 ) );
		GameCanvas.gameMode = 0;
	}

	@Test
	public void cachedThenReleasedSpriteStillDraws()
	{
		Animation a = SpriteData.sample( false );
		a.cachePalettes( 1 );
		a.releaseData();
		Image img = Image.createImage( 8, 8 );
		a.drawAnimatedDefault( img.getGraphics(), 0, true, 2, 2, 0, 0, 0 );
		// The fill sits at 0,2, so drawn at 2,2 its green reaches 2,4.
		assertEquals( RED, rgb( img, 2, 2 ) );
		assertEquals( SpriteData.GREEN, rgb( img, 2, 4 ) );
	}

	@Test
	public void textLandsAtItsAnchorWrapsSwitchesPaletteAndMeasures()
	{
		Animation font = SpriteData.font();
		Image img = Image.createImage( 40, 30 );
		// "{A}B" (10 wide) and "A" (4 wide), two lines 4 high, centred on 30,20
		font.drawTextBlock( img.getGraphics(), "{A}B A", 30, 20, 10, Graphics.HCENTER | Graphics.VCENTER );
		// The braces switch to palette 1, so 'A' draws blue from x 25 and the 'B' after them draws
		// red.
		assertEquals( WHITE, rgb( img, 24, 16 ) );
		assertEquals( BLUE, rgb( img, 25, 16 ) );
		assertEquals( RED, rgb( img, 29, 16 ) );
		assertEquals( WHITE, rgb( img, 34, 16 ) );
		// The second line, "A" alone, starts 4 lower at y 20, and centred on 30 it begins at x 28.
		assertEquals( WHITE, rgb( img, 27, 20 ) );
		assertEquals( RED, rgb( img, 28, 20 ) );
		assertEquals( 2, font.getLineCount( "{A}B A", 10 ) );
		assertEquals( 10, font.getTextWidth( "{A}B A", 10 ) );
		assertArrayEquals( new int[] { 14, 12 }, font.measureText( "{A}B A", 10 ) );
	}
}
