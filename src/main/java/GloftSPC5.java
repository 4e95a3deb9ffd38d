/*
 * MIDlet entry point: the first startApp builds the single Game, reads the HAS-BLOOD property and
 * starts the game thread. Pause hides the game, and destroy releases sound before notifying the
 * platform.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GloftSPC5 extends MIDlet {
	static Game g = null;
	static GloftSPC5 instance = null;
	
	public GloftSPC5() {
		instance = this;
	}

	protected void destroyApp(boolean unconditional) {
		SoundManager.release();
		notifyDestroyed();
	}

	protected void pauseApp() {
		g.hideNotify();
	}

	protected void startApp() {
		if( g == null )
		{
			Game.instance = g = new Game( this, Display.getDisplay( this ) );
			Game.hasBlood = true;
			
			try {
				// A missing property makes equals throw, and the catch then keeps hasBlood true.
				Game.hasBlood = !getAppProperty("HAS-BLOOD").equals("0");
			}
			catch( Exception e ) {}
			Game.altMode = true;
			
			g.startThread();
		}
		
		// This runs on every start, so resuming after a pause shows the existing game again.
		Display.getDisplay( instance ).setCurrent( g );
	}
}
