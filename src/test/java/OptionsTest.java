/*
 * Turns sound off and cycles the HUD size through three values in the options screen. It then
 * checks that loadSettings restores both from storage after the fields are overwritten, and that
 * the stored size sets the HUD's top edge in play.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
	@Test
	public void optionsToggleSoundCycleHudSizeAndAreStored() throws Exception {
		GEngine engine = Play.toMenu();
		assertEquals( 1, engine.soundEnabled );
		Play.tap( Play.DOWN );
		Play.press( Play.FIRE );
		Play.waitFor( "the options", () -> engine.gameState == 110, 3000 );
		Play.press( Play.FIRE );
		assertEquals( 0, engine.soundEnabled );
		Play.tap( Play.DOWN );
		Play.press( Play.FIRE );
		assertEquals( 1, engine.hudSize );
		Play.press( Play.FIRE );
		assertEquals( 2, engine.hudSize );
		Play.press( Play.FIRE );
		assertEquals( "the third value wraps to the first", 0, engine.hudSize );
		// This fourth press takes hudSize from 0 to 1, the value loadSettings must bring back
		// after the screen closes.
		Play.press( Play.FIRE );
		Play.tap( Play.DOWN );
		Play.press( Play.FIRE );
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 3000 );

		engine.soundEnabled = 1;
		engine.hudSize = 0;
		engine.loadSettings();
		assertEquals( 0, engine.soundEnabled );
		assertEquals( 1, engine.hudSize );

		Play.newGame();
		assertEquals( "the HUD takes a third of the screen", engine.screenHeight - engine.screenHeight / 3, engine.hudTop );
	}
}
