import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Druid extends MIDlet {

	private Display display = null;
	private Thread gameThread = null;
	private GEngine engine = null;

	/**
	 * Called when MIDlet is started. Creates the engine and its thread
	 * the first time.
	 */
	protected void startApp() {
		// These guards keep a resume after pauseApp from creating a second engine or game thread.
		if( display == null ) {
			engine = new GEngine( this );
			display = Display.getDisplay( this );
			display.setCurrent( engine );
		}
		if( gameThread == null ) {
			gameThread = new Thread( engine );
			gameThread.start();
		}
	}

	protected void pauseApp() {
		// Only raises the engine's flag; the game thread is not stopped.
		engine.needsRepaint = 1;
	}

	protected void destroyApp( boolean unconditional ) {
		Display.getDisplay( this ).setCurrent( null );
		notifyDestroyed();
	}
}
