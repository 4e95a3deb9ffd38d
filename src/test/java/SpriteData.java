/*
 * Writes Animation's binary sprite format for the tests through chained writers, b for bytes, s
 * for 16-bit and i for 32-bit little-endian values, then loads the result. sample writes a header,
 * the module, part and rect tables, further tables for frames and animations, then the palette,
 * pixel data and remap. font builds four glyphs the same way and installs a code map before
 * loading.
 */
import java.io.ByteArrayOutputStream;

import javax.microedition.lcdui.Image;

// Builds sprite data in Animation's format (see Animation.parseData) for the tests.
final class SpriteData
{
	static final int RED = 0xFFFF0000;
	static final int BLUE = 0xFF0000FF;
	static final int GREEN = 0xFF00FF00;
	static final int WHITE = 0xFFFFFFFF;

	private final ByteArrayOutputStream out = new ByteArrayOutputStream();

	SpriteData b( int... v )
	{
		// out.write keeps only the low 8 bits, so wider values can be passed.
		for( int x : v )
			out.write( x );
		return this;
	}

	// little-endian 16 and 32 bits
	SpriteData s( int... v )
	{
		for( int x : v )
			b( x, x >> 8 );
		return this;
	}

	SpriteData i( int... v )
	{
		// GREEN, 0xFF00FF00, writes 00 FF 00 FF, because s drops the sign bits that the shift
		// brings in.
		for( int x : v )
			s( x, x >> 16 );
		return this;
	}

	private SpriteData part( boolean wide, int module, int x, int y, int flags )
	{
		// Wide parts hold x and y in 16 bits, so -2 is FE FF; narrow ones hold them in one byte,
		// FE.
		return wide ? b( module ).s( x, y ).b( flags ) : b( module, x, y, flags );
	}

	static Animation load( SpriteData d )
	{
		Animation a = new Animation();
		byte[] data = d.out.toByteArray();
		a.loadFrom( data, data.length );
		return a;
	}

	/**
	 * Modules: 0 and 1 are 2x2 images, 2 is a green 3x2 fill. Frame 0 is module 0 at 0,0 and the
	 * fill at 0,2, with rects (0,0,2,2) and (1,1,3,3); frame 1 is module 1 at 3,0 and module 1
	 * mirrored at 3,3, with rect (5,5,9,9); frame 2 is the fill at -2,0. Animation 0 shows frame 0
	 * for 2 ticks and frame 1 for 3; animation 1 shows frame 2. Remap 0 draws module 0 as module 1.
	 */
	static Animation sample( boolean wide, int paletteFormat, int[] palette, int pixelFormat, int[] module0, int[] module1 )
	{
		// The 0x400 bit goes with the 16-bit part layout that part writes when wide.
		SpriteData d = new SpriteData().b( 0, 0 ).i( 0x8000 | ( wide ? 0x400 : 0 ) );
		d.s( 3 ).b( 2, 2, 2, 2, 0xFE ).i( GREEN ).b( 3, 2 );
		d.s( 5 ).part( wide, 0, 0, 0, 0 ).part( wide, 2, 0, 2, 0 ).part( wide, 1, 3, 0, 0 ).part( wide, 1, 3, 3, 1 )
			.part( wide, 2, -2, 0, 0 );
		d.s( 4 ).b( 0, 0, 2, 2, 1, 1, 3, 3, 5, 5, 9, 9, 0, 0, 3, 2 );
		d.s( 3 ).b( 2, 0 ).s( 0 ).b( 2, 2, 0 ).s( 2 ).b( 1, 1, 0 ).s( 4 ).b( 1 ).b( new int[12] );
		d.s( 3 ).b( 0, 2, 0, 0, 0, 1, 3, 0, 0, 0, 2, 1, 0, 0, 0 );
		d.s( 2 ).b( 2, 0 ).s( 0 ).b( 1, 0 ).s( 2 );
		// A 0x8888 palette entry is 4 bytes and the others 2, so each test palette holds 2
		// entries.
		d.s( paletteFormat ).b( 1, palette.length / ( paletteFormat == 0x8888 ? 4 : 2 ) ).b( palette ).s( pixelFormat );
		d.s( module0.length ).b( module0 ).s( module1.length ).b( module1 ).s( 0 );
		return load( d.b( 1, 0, 4 ).s( 0, 1 ) );
	}

	// ARGB32 red and blue, 8 bits a pixel: module 0 is red blue / blue red, module 1 the mirror
	static Animation sample( boolean wide )
	{
		return sample( wide, 0x8888, new int[] { 0, 0, 0xFF, 0xFF, 0xFF, 0, 0, 0xFF }, 22018, new int[] { 0, 1, 1, 0 },
			new int[] { 1, 0, 0, 1 } );
	}

	/**
	 * Glyph 0 (the space, 2 wide), 1 (unknown characters, 4), 2 'A' (3) and 3 'B' (5), each 4
	 * high with a rect x of 1; palette 0 is red, palette 1 blue.
	 */
	static Animation font()
	{
		int[] widths = { 2, 4, 3, 5 };
		SpriteData d = new SpriteData().b( 0, 0 ).i( 0x8000 ).s( 4 );
		for( int w : widths )
			d.b( w, 4 );
		d.s( 4 );
		for( int g = 0; g < 4; g++ )
			d.b( g, 0, 0, 0 );
		d.s( 4 );
		for( int w : widths )
			d.b( 1, 0, w, 4 );
		d.s( 4 );
		for( int g = 0; g < 4; g++ )
			d.b( 1, 0 ).s( g ).b( 1 );
		d.b( new int[16] ).s( 0, 0 ).s( 0x8888 ).b( 2, 2 ).i( 0, RED, 0, BLUE ).s( 22018 );
		for( int w : widths )
		{
			d.s( w * 4 );
			// Every pixel is index 1, so each glyph is a solid block in the palette's second
			// colour.
			for( int i = 0; i < w * 4; i++ )
				d.b( 1 );
		}
		Animation.loadCodeMap( new int[] { 2, 'B', 3, 'A', 2 } );
		return load( d );
	}

	static int rgb( Image img, int x, int y )
	{
		int[] pixel = new int[1];
		// Reads one pixel back as ARGB.
		img.getRGB( pixel, 0, 1, x, y, 1, 1 );
		return pixel[0];
	}
}
