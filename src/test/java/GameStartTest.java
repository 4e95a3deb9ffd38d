/*
 * Starts the GloftSPC5 MIDlet under the headless host and checks that it builds one Game with one
 * thread in Game.run, that pause and a key set and clear mode 8, and that the HAS-BLOOD property
 * drives Game.hasBlood.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;
import org.microemu.app.Headless;

public class GameStartTest
{
	private static int gameThreads()
	{
		// Counts the threads whose stack is inside Game.run, which never returns once started.
		int count = 0;
		for( StackTraceElement[] stack : Thread.getAllStackTraces().values() )
			for( StackTraceElement e : stack )
				if( e.getClassName().equals( "Game" ) && e.getMethodName().equals( "run" ) )
					count++;
		return count;
	}

	@Test
	public void startBuildsOneGameAndReadsHasBlood() throws Exception
	{
		Headless.main( new String[] { "--usesystemclassloader", "GloftSPC5" } );
		Game game = GloftSPC5.g;
		assertNotNull( game );
		assertSame( game, Game.instance );
		// a missing HAS-BLOOD keeps hasBlood true
		assertTrue( Game.hasBlood );
		// Gives the game thread time to start.
		Thread.sleep( 200 );
		assertEquals( 1, gameThreads() );

		// pauseApp holds the animation until a key is pressed
		GloftSPC5.instance.pauseApp();
		GloftSPC5.instance.startApp();
		// Restarting after a pause keeps the same Game and starts no second thread.
		assertSame( game, GloftSPC5.g );
		assertEquals( 1, gameThreads() );
		assertEquals( 8, GameCanvas.gameMode );
		game.keyPressed( 0 );
		assertEquals( 0, GameCanvas.gameMode );

		// a fresh start with HAS-BLOOD 0 clears it
		File jad = File.createTempFile( "game", ".jad" );
		FileWriter w = new FileWriter( jad );
		w.write( "HAS-BLOOD: 0\n" );
		w.close();
		GloftSPC5.g = null;
		Headless.main( new String[] { "--usesystemclassloader", "--propertiesjad", jad.getPath(), "GloftSPC5" } );
		assertFalse( Game.hasBlood );
	}
}
