/*
 * Plays sounds through MMAPI Players on one or two channels. Raw entry bytes go into sounds, and
 * storeSound registers them in soundData. enqueue appends play events to a per-channel ring of
 * seven five-int events, and the thread started by init drains each ring, creating, starting,
 * stopping or releasing that channel's Player. Ids 17 and up are WAV and lower ids are MIDI; with
 * Config.streamCache, WAV players are built once and reused. init must run before anything is
 * stored, and release joins the thread before it clears the shared arrays.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

final class SoundManager implements Runnable
{
	private static boolean enabled;
	private static int channelCount;
	private static int volume;
	private static int maxSounds;
	private static boolean ready;
	private static byte[][] soundData;
	private static int[] soundTypes;
	private static Player[] players;
	private static Player[] preloadedPlayers;
	private static int[] currentSound;
	private static int[] priorities;
	/**
	 * Channel states: 0 released, 1 prepared or stopped, 2 playing, 3 paused.
	 */
	private static int[] channelState;
	private static int[] channelVolume;
	private static int[] loopCounts;
	private static Thread thread;
	private static SoundManager instance;
	/**
	 * Each event holds the operation, sound id, priority, volume and loop count, in that order.
	 */
	private static int[] queueEvents;
	/**
	 * queueHead is the slot of the oldest pending event, and queueSize is how many events are
	 * pending.
	 */
	private static int[] queueHead;
	private static int[] queueSize;
	private static byte[][] sounds;
	private static int[] soundIds;

	/**
	 * Folds an index into the ring range 0..6, so 9 becomes 2 and -1 becomes 6.
	 */
	private static int wrapIndex( int i )
	{
		while( i >= 7 )
			i -= 7;
		while( i < 0 )
			i += 7;
		return i;
	}

	/**
	 * Offset of an event's first int: channel 1, slot 2 gives 35 + 10 = 45.
	 */
	private static int queueSlot( int channel, int wrapped )
	{
		return channel * 7 * 5 + wrapped * 5;
	}

	/**
	 * Reads field i of the head event, which is the next one the thread handles.
	 */
	private static int queueValue( int channel, int i )
	{
		return queueEvents[ queueSlot( channel, queueHead[ channel ] ) + i ];
	}

	private static final int TYPE_MIDI = 1;
	private static final int TYPE_WAV = 2;

	static
	{
		enabled = true;
	}


	//cache sounds to memory
	static void loadAllSounds()
	{
		// if no sound:
		sounds = new byte[33][];
		// sounds is allocated before this check, so enqueue's lookup can still index it when sound
		// is off.
		if( !Config.soundEnabled )
			return;
		// Entries are read by index from the "/2" pack, and closeStream releases it afterwards.
		Game.loadLevel("/2");

		if( Config.streamCache ) {
			for( int i = 0; i < 33; i++ ) {
				// MIDI entries 0..16 are kept as raw bytes, while entries 17..32 become players at
				// once; this needs init to have set ready, or storeSound does nothing.
				if ( i < 17 )
					sounds[i] = Game.readEntry( i );
				else {
					storeSound( Game.readEntry( i ), TYPE_WAV, i );
				}
			}
		}
		else {
			// Our simple cache model. Read all data.
			for( int i = 0; i < 33; i++ )
				sounds[i] = Game.readEntry( i );
		}
		Game.closeStream();
	}

	static void loadSounds( )
	{
		// if no sound:
		if( !Config.soundEnabled )
			return;
		Game.loadLevel("/2");

		// WAV entries go straight to storeSound and are not kept in sounds.
		for( int i = 17; i < 33; i++ )
		{
			storeSound( Game.readEntry( i ), TYPE_WAV, i );
		}
		Game.closeStream();
	}

	//start the sound engine
	static void init( int soundCount )
	{
		// Without init, ready stays false, so storeSound, preloadSound and enqueue all return
		// early.
		if( !Config.soundEnabled )
			return;

		channelCount = Config.stereo ? 1 : 2;
		
		players = new Player[channelCount];
		// preloadedPlayers exists only in stream-cache mode, and each reader checks
		// Config.streamCache first.
		if( Config.streamCache )
			preloadedPlayers = new Player[soundCount];
		currentSound = new int[channelCount];
		priorities = new int[channelCount];
		channelState = new int[channelCount];
		channelVolume = new int[channelCount];
		loopCounts = new int[channelCount];
		soundIds = new int[channelCount];

		queueEvents = new int[channelCount * 7 * 5];
		queueHead = new int[channelCount];
		queueSize = new int[channelCount];

		for( int i = 0; i < channelCount; i++ )
		{
			queueHead[i] = 0;
			queueSize[i] = 0;
		}

		// soundCount must cover the highest id stored, which is 32 for loadAllSounds, because
		// storeSound indexes soundData directly.
		maxSounds = soundCount;
		soundData = new byte[maxSounds][];
		soundTypes = new int[maxSounds];

		// A master percentage that scales each sound's volume: 50 × 100 × 100 / 10000 gives level
		// 50.
		volume = 100;
		ready = true;
		if( Config.useThread ) {
			instance = new SoundManager();
			thread = new Thread( instance );
			thread.start();
		}
	}

	static void release()
	{
		if( !Config.soundEnabled )
			return;

		// Clearing thread ends the run loop after its current pass, which is waited for before the
		// arrays it reads are cleared.
		Thread running = thread;
		thread = null;
		if( running != null )
			try { running.join(); } catch( InterruptedException e ) { }

		// stopAll waits 150 ms per channel before stopping it.
		stopAll();

		// This runs while ready is still true, because releaseChannel returns early otherwise;
		// that is why ready is cleared only afterwards.
		for (int channel = 0; channel < channelCount; channel++)
			releaseChannel( channel );

		players = null;
		// No channels are left, so a stopAll after release (the host hides the canvas on destroy)
		// has nothing to stop.
		channelCount = 0;

		ready = false;
		for( int i = 0; i < maxSounds; i++ )
			soundData[i] = null;
		// Stream-cached players were kept open by releaseChannel, so they are closed here.
		if( Config.streamCache )
			for( int i = 0; i < maxSounds; i++ )
				if( preloadedPlayers[i] != null )
					preloadedPlayers[i].close();
		preloadedPlayers = null;

		soundData = null;
		soundTypes = null;
		currentSound = null;
		priorities = null;
		channelState = null;
		channelVolume = null;
		loopCounts = null;
		soundIds = null;
		queueEvents = null;
		queueHead = null;
		queueSize = null;
		System.gc();
	}

	static void preloadSound( int soundId )
	{
		if( !Config.soundEnabled )
			return;
		if( !ready )
			return;
		// A stream-cached WAV that already has a player needs no second one.
		if( Config.streamCache && soundId >= 17 && preloadedPlayers[ soundId ] != null )
			return;
		if( soundId < 0 )
			return;
		
		int type = TYPE_MIDI;

		if ( soundId >= 17 )
			type = TYPE_WAV;

		// Entries shorter than 20 bytes are never stored, which matches the threshold enqueue
		// uses.
		if (sounds[soundId].length < 20)
			return;
		
		storeSound( sounds[soundId], type, soundId );

	}

	private static void storeSound( byte[] p_soundData, int p_type, int index )
	{
		if( !Config.soundEnabled )
			return;
		if( !ready )
			return;

		soundData[index] = p_soundData;
		soundTypes[index] = p_type;
		// Stream-cached WAV ids get their Player now, prefetched when Config.prefetch is set, and
		// prepareChannel reuses it; other ids get a Player at play time.
		if( Config.streamCache && index >= 17 ) {
			String contentType = "audio/midi";
			if( soundTypes[index] == TYPE_WAV )
				contentType = "audio/x-wav";
			try {
				preloadedPlayers[index] = Manager.createPlayer( new ByteArrayInputStream( soundData[index] ), contentType );
				if( Config.prefetch )
					preloadedPlayers[index].prefetch();
			}
			catch( Exception e ) {
				throw rethrow( e );
			}
		}

	}

	static void unloadSound( int soundId )
	{
		// Stream-cached WAVs stay loaded, and for other ids only the soundData reference is
		// dropped while sounds keeps the bytes, so preloadSound can store them again.
		if( Config.streamCache && soundId >= 17 )
			return;

		if( !Config.soundEnabled )
			return;
		if( !ready )
			return;
		if( soundId < 0 )
			return;
		if( soundData[soundId] == null )
			return;

		soundData[soundId] = null;
		System.gc();
	}

	static synchronized void enqueue( int channel, int soundId, int priority, int volume, int loopCount )
	{
		// Ids whose sounds entry is null, such as stream-cached WAVs, skip this length test.
		if (soundId >= 0 && sounds[soundId] != null && sounds[soundId].length < 20)
			return;
		
		if( !Config.soundEnabled )
			return;
		if( soundId < 0 )
			return;

		if( !ready )
			return;

		soundIds[channel] = soundId;

		int operation = 3;
		int count = queueSize[channel];
		int tail = wrapIndex( queueHead[channel] + count );
		// Walks pending events from newest to oldest and cancels any play whose priority value is
		// at least the new one, setting it to 0. For example, a pending priority 5 is cancelled by
		// a new priority 3 but kept for a new priority 7.
		for( int i = 0; i < count; i++ )
		{
			int ptr = queueSlot( channel, wrapIndex( tail - i - 1 ) );
			if( queueEvents[ptr] == operation && queueEvents[ptr + 2] >= priority )
				queueEvents[ptr] = 0;
		}
		// The tail is head + size, wrapped, so head 5 with size 3 puts the event in slot 1.
		int ptr = queueSlot( channel, tail );
		queueEvents[ptr] = operation;
		queueEvents[ptr + 1] = soundId;
		queueEvents[ptr + 2] = priority;
		queueEvents[ptr + 3] = volume;
		queueEvents[ptr + 4] = loopCount;
		// The lock on this method pairs with run's synchronized dequeue.
		queueSize[channel]++;
	}

	private static void prepareChannel(int channel) throws Exception
	{
		if (!enabled)
			return;
		if( !Config.soundEnabled )
			return;

		int soundId = queueValue( channel, 1 );
		int priority = queueValue( channel, 2 );

		//ignore the event while a sound with a lower priority value is playing
		if (channelState[channel] == 2 && priorities[channel] < priority)
			return;
		
		// The same sound, already prepared, playing or paused, keeps its player.
		if (currentSound[channel] == soundId && channelState[channel] != 0)
			return;
		releaseChannel(channel);
		//create the player
		String contentType = "audio/midi";
		// With no preloaded player, players stays null and the method returns at the null check.
		if( Config.streamCache && soundId >= 17 ) {
			if( preloadedPlayers[soundId] != null ) {
				players[channel] = preloadedPlayers[soundId];
			}
		}
		else {
			if (soundTypes[soundId] == TYPE_WAV )
				contentType = "audio/x-wav";
			players[channel] = Manager.createPlayer( new ByteArrayInputStream( soundData[soundId] ), contentType );
		}

		if( players[channel] == null )
			return;
		// When Config.prefetch is set, prefetch is left out here; start performs it if it is still
		// needed.
		players[channel].realize();
		if( !Config.prefetch )
			players[channel].prefetch();
		channelState[channel] = 1;
		currentSound[channel] = soundId;
	}
    
	/**
	 * Sleeps 150 ms on the caller's thread. Any failure, including interruption, is rethrown
	 * unchecked.
	 */
	public static void stopChannel( int channel )
	{
		try
		{
			//stop the channel's player after 150ms
			Thread.sleep( 150L );

			if(players[channel] == null)
			{
				return;
			}
			players[channel].stop();
			// State 1 with currentSound unchanged lets the next play of the same sound reuse this
			// player.
			channelState[channel] = 1;
		}
		catch( Throwable e )
		{
			throw rethrow( e );
		}
	}

	public static boolean isChannelReady( int channel )
	{
		if( !Config.soundEnabled ) {
			return false;
		}
		if( !ready ) {
			return false;
		}
		if( players[channel] == null ) {
			return false;
		}
		// Only a playing channel counts as ready.
		if( players[channel].getState() != Player.STARTED ) {
			return false;
		}
		return true;
	}

	private static void releaseChannel( int channel )
	{
		if( !Config.soundEnabled )
			return;
		if( !ready )
			return;
		if( players[channel] != null )
		{
			try {
				players[channel].stop();
			}
			catch( Exception e ) {
				throw rethrow( e );
			}
			if( !Config.prefetch )
				players[channel].deallocate();
			// Stream-cached players are shared with preloadedPlayers, so they stay open here.
			if( !Config.streamCache )
				players[channel].close();
			players[channel] = null;
			System.gc();
		}

		// Set even with no player, so the next prepare always builds a new one.
		channelState[channel] = 0;
	}

	//stop all channels
	static void stopAll()
	{
		// channelCount is zero after release, so this loop does nothing then.
		for (int channel = 0; channel < channelCount; channel++)
			if( Config.soundEnabled )
				stopChannel( channel );
	}

	//sound thread loop
	public final void run()
	{
		// The loop ends once release clears thread.
		while( thread != null )
		{
			// if no sound the thread will only sleep
			if( Config.soundEnabled && ready )
			{
				for( int channel = 0; channel < channelCount; channel++ )
				{
					// A channel whose player has finished is moved back to state 1 so its old
					// priority no longer blocks plays; this check runs only while events are
					// pending.
					if (queueSize[channel] > 0 && channelState[channel] == 2) {
						//mark the channel stopped once its player is no longer started
						boolean isReady = false;
						try {
							isReady = isChannelReady(channel);
						} catch (Exception ex) {
						}
						if (!isReady) {
							channelState[channel] = 1;
						}
					}
					
					while( queueSize[channel] > 0 )
					{
						try
						{
							// A play cancelled by enqueue, with operation 0, matches no case and
							// is simply dequeued.
							int operation = queueValue( channel, 0);
							switch( operation )
							{
								case 1: // prepare
									prepareChannel( channel );
									break;
								case 4: // stop
									stopChannel( channel );
									break;
								case 2: // release
									releaseChannel( channel );
									break;
								case 5: // Pause
									if (channelState[channel] == 2 && players[channel] != null) {
										players[channel].stop();
										channelState[channel] = 3;
									}
									break;
								case 6: // Resume
									if (channelState[channel] == 3 && players[channel] != null) {
										players[channel].start();
									}
									break;
								case 3: // play
									// Each play waits 150 ms before preparing.
									Thread.sleep( 150L );
									if( !enabled || !Config.soundEnabled )
										break;
									prepareChannel( channel );
									// If prepare left state 2, because a play was priority-blocked
									// or the same sound is still playing, nothing is restarted.
									if( channelState[channel] != 1 || players[channel] == null )
										break;
									int soundId = queueValue( channel, 1);
									int priority = queueValue( channel, 2 );
									int loopCount = queueValue( channel, 4 );
									int soundVolume = queueValue( channel, 3 );
									// A loop count of 0 means endless looping, which MMAPI writes
									// as -1.
									if( loopCount == 0 )
										players[channel].setLoopCount( -1 );
									else
										players[channel].setLoopCount( loopCount );
									((VolumeControl)players[channel].getControl( "VolumeControl" )).setLevel( soundVolume * volume * 100 / 10000 );
									try
									{
										Thread.sleep( 0L );
									}
									catch( Exception e ) { }
									players[channel].start();
									channelState[channel] = 2;
									channelVolume[channel] = soundVolume;
									loopCounts[channel] = loopCount;
									priorities[channel] = priority;
									currentSound[channel] = soundId;
									break;
							}
						}
						catch( Exception e ) { }
						// enqueue reads head and size together under the same lock
						synchronized( SoundManager.class ) {
							// The head advances even after an exception, so a failing event is
							// dropped and not retried.
							queueHead[channel] = wrapIndex( queueHead[channel] + 1 );
							queueSize[channel]--;
						}

					}
				}
			}
			try
			{
				// Polls once per frame, for example every 50 ms at 20 fps.
				Thread.sleep( 1000 / Config.frameRate );
			}
			catch( Exception e )
			{
			}
		}
	}

	// rethrows a checked exception without declaring it
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow( Throwable thrown ) throws T
	{
		// The cast to T is erased, so the original checked exception propagates unchanged; the
		// return type lets callers write throw rethrow(e).
		throw (T) thrown;
	}

}
