/*
 * Checks that Game's pack reader returns each entry asked for and skips past the unread one
 * between them.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GamePackTest
{
	@Test
	public void readsTheEntriesAskedForAndSkipsTheOthers()
	{
		// src/test/resources/pack holds "ab", "cde" and "f"
		Game.loadLevel( "/pack" );
		assertArrayEquals( "ab".getBytes(), Game.readEntry( 0 ) );
		assertArrayEquals( "f".getBytes(), Game.readEntry( 2 ) );
		Game.closeStream();
	}
}
