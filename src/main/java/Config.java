// This build's settings.
final class Config
{
	static final boolean soundEnabled = true;
	// Stream caching builds every WAV player at load time, which needs an audio line.
	static final boolean streamCache = false;
	// Off gives two sound channels: music on 0, effects on 1.
	static final boolean stereo = false;
	static final boolean useThread = true;
	static final boolean prefetch = false;
	/**
	 * Game sleeps 1000 / frameRate milliseconds between repaints, so 20 gives 50 ms.
	 */
	static final int frameRate = 20;
}
