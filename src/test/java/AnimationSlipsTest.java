/*
 * Checks Animation's frame, rect, anchor and cache lookups on SpriteData.sample.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.Headless;

public class AnimationSlipsTest
{
	@BeforeClass
	public static void host()
	{
		Headless.main( new String[0] );
	}

	@Test
	public void frameAtTimeReadsTheAnimationGiven()
	{
		Animation a = SpriteData.sample( false );
		// Animation 0 holds frame 0 for 2 ticks and then frame 1 for 3, so time 3 falls on its
		// second entry.
		assertEquals( 1, a.getFrameAtTime( 0, 3 ) );
		assertEquals( 1, a.getFrameAtTime( 0, 9 ) );
		// The result is the entry's position in animation 1, not the frame number 2 that it shows.
		assertEquals( 0, a.getFrameAtTime( 1, 0 ) );
	}

	@Test
	public void rectForPartStopsAtTheFramesRectCount()
	{
		int[] rect = new int[4];
		Animation a = SpriteData.sample( false );
		assertTrue( a.fillRectForPart( 1, rect, 0, 0, false ) );
		// Frame 0's second rect (1,1,3,3) comes back as left, top, right, bottom: 1, 1, 4, 4.
		assertArrayEquals( new int[] { 1, 1, 4, 4 }, rect );
		assertFalse( a.fillRectForPart( 2, rect, 0, 0, false ) );
		assertArrayEquals( new int[4], rect );
	}

	@Test
	public void anchorAndPartFrameReadTheFrameAndPartGiven()
	{
		for( boolean wide : new boolean[] { false, true } )
		{
			Animation a = SpriteData.sample( wide );
			assertEquals( 3, a.getAnchorX( 1, 0 ) );
			assertEquals( -2, a.getAnchorX( 2, 0 ) );
			assertEquals( 2, a.getPartFrame( 0, 1 ) );
		}
	}

	@Test
	public void fillFrameDrawsAfterClearImageCache()
	{
		Animation a = SpriteData.sample( false );
		a.cachePalettes( 1 );
		a.clearImageCache();
		Image img = Image.createImage( 8, 8 );
		// Animation 1 shows the 3x2 fill at -2,0, so drawn at 4,2 it covers x 2 to 4.
		a.drawAnimatedDefault( img.getGraphics(), 1, true, 4, 2, 0, 0, 0 );
		assertEquals( SpriteData.GREEN, SpriteData.rgb( img, 2, 2 ) );
	}
}
