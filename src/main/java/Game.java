import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

final class Game extends GameCanvas implements Runnable
{
	static Game instance;
	static boolean levelReady;
	static boolean altMode;

	// The open resource pack: a little-endian entry count, then count + 1 offsets from the end of
	// that table (one per entry and one for the end), then the entries.
	private static DataInputStream stream;
	private static int[] entryOffsets;
	private static int streamPos;

	Game( MIDlet midlet, Display display )
	{
	}

	void startThread()
	{
		new Thread( this ).start();
	}

	public void run()
	{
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
	}

	protected void hideNotify()
	{
	}

	static void loadLevel( String name )
	{
		try
		{
			stream = new DataInputStream( Game.class.getResourceAsStream( name ) );
			entryOffsets = new int[readInt() + 1];
			for( int i = 0; i < entryOffsets.length; i++ )
				entryOffsets[i] = readInt();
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

	private static int readInt() throws IOException
	{
		return stream.readUnsignedByte() | stream.readUnsignedByte() << 8 | stream.readUnsignedByte() << 16
			| stream.readUnsignedByte() << 24;
	}
}
