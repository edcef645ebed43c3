import static org.junit.Assert.*;

import org.junit.Test;

public class ExitTest {
	@Test
	public void exitTellsTheHostTheMidletIsDestroyed() throws Exception {
		// Exit is last in the main menu and is reached by wrapping up from the top. Choosing it
		// must make MicroEmulator's bridge drop the MIDlet's context.
		GEngine engine = Play.toMenu();
		Play.tap( Play.UP );
		assertEquals( 4, engine.menuCursor );
		assertNotNull( org.microemu.MIDletBridge.getMIDletContext( GEngine.midlet ) );
		Play.press( Play.FIRE );
		Play.waitFor( "the host drops the MIDlet", () -> org.microemu.MIDletBridge.getMIDletContext( GEngine.midlet ) == null, 3000 );
	}
}
