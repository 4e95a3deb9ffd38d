/**
 * Runnable whose run and reset have empty bodies; the static fields are only initialised.
 */
final class IdleTask implements Runnable
{
	private static int current;
	private static final int LIMIT;
	private static boolean active;

	static
	{
		current = -1;
		LIMIT = 2;
		active = false;
	}

	static void reset()
	{
	}

	public final void run() {
	}
}
