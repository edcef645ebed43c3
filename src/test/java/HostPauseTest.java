/*
 * Hides the game behind a Form while RIGHT and 5 are held, as the host does for an incoming call.
 * It checks that the held keys are dropped and the HUD stays marked for redrawing until the game
 * is shown again.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

public class HostPauseTest {
	@Test
	public void hidingClearsHeldKeysAndShowingRepaints() throws Exception {
		GEngine engine = Play.toPlay();
		engine.keyPressed( Play.RIGHT );
		engine.keyPressed( Play.FIRE );
		Display display = Display.getDisplay( GEngine.midlet );
		display.setCurrent( new Form( "call" ) );
		Play.waitFor( "the host hides the game", () -> engine.moveX == 0 && engine.actionPressed == 0, 3000 );
		int x = Play.worldX();
		// Half a second is about five 100 ms frames, enough for a RIGHT still held to move the
		// player.
		Thread.sleep( 500 );
		assertEquals( "no key is held while hidden", x, Play.worldX() );
		assertEquals( "the HUD waits to be drawn again", 1, engine.needsRepaint );
		display.setCurrent( engine );
		Play.waitFor( "the game is shown", () -> engine.isShown(), 3000 );
		Play.waitFor( "the HUD is drawn again", () -> engine.needsRepaint == 0, 3000 );
	}
}
