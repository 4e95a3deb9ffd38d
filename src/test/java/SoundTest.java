/*
 * Exercises SoundManager's queue, priorities and release through the running game, reading its
 * private per-channel arrays by reflection at index 1, the effects channel. The two calls after
 * destroy pass only if they throw nothing.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.app.Headless;

// The game sets SoundManager going; the last test (by name) destroys it.
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class SoundTest
{
	@BeforeClass
	public static void startGame() throws Exception
	{
		Headless.main( new String[] { "--usesystemclassloader", "GloftSPC5" } );
		// the music, a MIDI entry queued by the game, reaches isChannelReady
		assertTrue( waitForReady( 0 ) );
	}

	private static boolean waitForReady( int channel ) throws InterruptedException
	{
		// Polls every 10 ms up to 300 times, about three seconds, then reports the state at that
		// point.
		for( int i = 0; i < 300 && !SoundManager.isChannelReady( channel ); i++ )
			Thread.sleep( 10 );
		return SoundManager.isChannelReady( channel );
	}

	private static Object field( String name ) throws Exception
	{
		Field f = SoundManager.class.getDeclaredField( name );
		f.setAccessible( true );
		return f.get( null );
	}

	private static int channel1( String name ) throws Exception
	{
		return ( (int[]) field( name ) )[1];
	}

	private static int waitForSound( int soundId ) throws Exception
	{
		for( int i = 0; i < 300 && channel1( "currentSound" ) != soundId; i++ )
			Thread.sleep( 10 );
		return channel1( "currentSound" );
	}

	@Test
	public void enqueueGivesThePlayerItsLoopCountVolumeAndPriority() throws Exception
	{
		// Channel 1, sound 3, priority 5, volume 50 and loop count 3, as the asserts below read
		// them back.
		SoundManager.enqueue( 1, 3, 5, 50, 3 );
		assertTrue( waitForReady( 1 ) );
		// this host's MIDI VolumeControl keeps no level, so the channel's record is read
		assertEquals( 50, channel1( "channelVolume" ) );
		assertEquals( 3, channel1( "loopCounts" ) );
		assertEquals( 5, channel1( "priorities" ) );

		// a less important sound (higher value) waits while 3 plays
		SoundManager.enqueue( 1, 4, 9, 100, 1 );
		// The wait gives the lower-priority request time to take over if it could.
		Thread.sleep( 400 );
		assertEquals( 3, channel1( "currentSound" ) );

		// a newer request blanks the older one still pending
		SoundManager.enqueue( 1, 7, 1, 100, 1 );
		SoundManager.enqueue( 1, 8, 1, 100, 1 );
		int[] events = (int[]) field( "queueEvents" );
		// Pending requests sit in five-int slots from index 35, with the sound id second; any slot
		// still holding 7 must have its first int cleared.
		for( int slot = 35; slot < 70; slot += 5 )
			if( events[slot + 1] == 7 )
				assertEquals( 0, events[slot] );
		assertEquals( 8, waitForSound( 8 ) );

		// entries under 20 bytes are never queued
		( (byte[][]) field( "sounds" ) )[9] = new byte[19];
		SoundManager.enqueue( 1, 9, 0, 100, 1 );
		assertEquals( 8, channel1( "soundIds" ) );
	}

	@Test
	public void keysPlayTheNextSoundPauseStopsAllAndDestroyReleases() throws Exception
	{
		Game game = GloftSPC5.g;
		game.keyPressed( 0 );
		game.keyPressed( 0 );
		// The two keys take nextSound from 0 to 1 and then to 2.
		assertEquals( 2, channel1( "soundIds" ) );
		assertTrue( waitForReady( 1 ) );

		GloftSPC5.instance.pauseApp();
		assertFalse( SoundManager.isChannelReady( 0 ) );
		assertFalse( SoundManager.isChannelReady( 1 ) );
		// the key that resumes starts the music again
		game.keyPressed( 0 );
		assertTrue( waitForReady( 0 ) );

		GloftSPC5.instance.destroyApp( true );
		assertFalse( SoundManager.isChannelReady( 0 ) );
		assertNull( field( "players" ) );
		// a sound asked for after release is not played
		SoundManager.enqueue( 1, 2, 1, 100, 1 );
		// the host hides the canvas after destroy, which stops all sound again
		game.hideNotify();
	}
}
