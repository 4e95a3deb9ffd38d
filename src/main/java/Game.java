/*
 * Loads a graphics pack and a sound pack on its own thread, then repaints a demo screen at a fixed
 * rate while keys cycle through the sounds. loadLevel reads a pack's offset table into shared
 * static fields, readEntry pulls entries forward from that one stream, and closeStream drops it,
 * so calls go load, reads in increasing order, close. paint draws plain black until run has
 * published the font.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Game extends GameCanvas implements Runnable
{
	static Game instance;
	static boolean hasBlood;
	static boolean altMode;

	// The open resource pack: a little-endian entry count, then count + 1 offsets from the end of
	// that table (one per entry and one for the end), then the entries.
	private static DataInputStream stream;
	private static int[] entryOffsets;
	private static int streamPos;

	private static final String TEXT = "PRESS A KEY TO PLAY A {SOUND}";
	private volatile Animation sprite;
	private volatile Animation font;
	// The last sound played by a key, 1 to 32.
	private int nextSound;

	Game( MIDlet midlet, Display display )
	{
	}

	void startThread()
	{
		new Thread( this ).start();
	}

	public void run()
	{
		// The graphics pack: the sprite, the font and the font's code map.
		loadLevel( "/1" );
		Animation sprite = new Animation();
		byte[] data = readEntry( 0 );
		sprite.loadFrom( data, data.length );
		Animation font = new Animation();
		data = readEntry( 1 );
		font.loadFrom( data, data.length );
		data = readEntry( 2 );
		closeStream();
		DataInputStream codes = new DataInputStream( new ByteArrayInputStream( data ) );
		// Four bytes a code; any leftover bytes past a multiple of four are ignored.
		int[] codeMap = new int[data.length / 4];
		try
		{
			for( int i = 0; i < codeMap.length; i++ )
				codeMap[i] = readInt( codes );
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.getMessage() );
		}
		Animation.loadCodeMap( codeMap );
		// The sprite draws from its cached images; the font stays uncached.
		sprite.cachePalettes( 1 );
		sprite.releaseData();
		// The font is assigned last: paint tests only font, so once it is non-null the sprite is
		// set too.
		this.sprite = sprite;
		this.font = font;

		// The sound pack: 0 to 16 MIDI, 17 to 32 WAV. The music (entry 0) loops on channel 0.
		SoundManager.init( 33 );
		SoundManager.loadAllSounds();
		for( int i = 0; i < 33; i++ )
			SoundManager.preloadSound( i );
		// The arguments are channel, sound, priority, volume and loop count, as SoundTest reads
		// them back.
		SoundManager.enqueue( 0, 0, 1, 100, 0 );

		while( true )
		{
			repaint();
			try
			{
				Thread.sleep( 1000 / Config.frameRate );
			}
			catch( InterruptedException e )
			{
			}
		}
	}

	protected void paint( Graphics g )
	{
		g.setColor( 0 );
		g.fillRect( 0, 0, getWidth(), getHeight() );
		if( font == null )
			return;
		sprite.drawAnimatedDefault( g, 0, true, getWidth() / 2 - 16, getHeight() / 3, 0, 0, 0 );
		font.drawTextBlock( g, TEXT, getWidth() / 2, getHeight() * 2 / 3, getWidth(), Graphics.TOP | Graphics.HCENTER );
	}

	// Pauses the game: animation frames hold and the sound stops until a key is pressed.
	protected void hideNotify()
	{
		gameMode = 8;
		SoundManager.stopAll();
	}

	// A key resumes the paused game and its music, or else plays the next sound on channel 1.
	protected void keyPressed( int keyCode )
	{
		// hideNotify sets mode 8, so the first key after a pause restarts the music rather than
		// playing an effect.
		if( gameMode == 8 )
		{
			gameMode = 0;
			SoundManager.enqueue( 0, 0, 1, 100, 0 );
		}
		else
		{
			// Cycles 1 to 32: 0 gives 1, 31 gives 32 and 32 wraps to 1.
			nextSound = nextSound % 32 + 1;
			SoundManager.enqueue( 1, nextSound, 1, 100, 1 );
		}
	}

	static void loadLevel( String name )
	{
		try
		{
			stream = new DataInputStream( Game.class.getResourceAsStream( name ) );
			entryOffsets = new int[readInt( stream ) + 1];
			for( int i = 0; i < entryOffsets.length; i++ )
				entryOffsets[i] = readInt( stream );
			// Offsets count from the end of the table, which is where the stream now stands.
			streamPos = 0;
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.getMessage() );
		}
	}

	// Entries are read in increasing order; the ones in between are skipped.
	static byte[] readEntry( int i )
	{
		try
		{
			// With "ab", "cde", "f" at offsets 0, 2, 5, 6, reading entry 0 leaves streamPos at 2,
			// so reading entry 2 skips 3 bytes and reads 1.
			stream.skipBytes( entryOffsets[i] - streamPos );
			byte[] data = new byte[entryOffsets[i + 1] - entryOffsets[i]];
			stream.readFully( data );
			streamPos = entryOffsets[i + 1];
			return data;
		}
		catch( IOException e )
		{
			throw new RuntimeException( e.getMessage() );
		}
	}

	static void closeStream()
	{
		try
		{
			stream.close();
		}
		catch( IOException e )
		{
		}
		stream = null;
		entryOffsets = null;
	}

	// Reads a little-endian int.
	private static int readInt( DataInputStream in ) throws IOException
	{
		// Lowest byte first: 01 02 00 00 gives 0x0201, which is 513.
		return in.readUnsignedByte() | in.readUnsignedByte() << 8 | in.readUnsignedByte() << 16 | in.readUnsignedByte() << 24;
	}
}
