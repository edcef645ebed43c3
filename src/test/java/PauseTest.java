import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The menu soft key opens the pause menu in state 30. Pressing 5 on its first choice, No, resumes
 * play. The OK soft key on the second choice, Yes, ends the game, drops the player and leaves no
 * save.
 */
public class PauseTest {
	@Test
	public void menuPausesNoResumesAndYesQuitsToTheMainMenu() throws Exception {
		GEngine engine = Play.toPlay();
		Play.softKey( "menuCommand" );
		assertEquals( 30, engine.gameState );
		Play.press( Play.FIRE );
		Play.waitFor( "No resumes play", () -> engine.gameState == 0, 3000 );
		assertNotNull( engine.player );
		Play.softKey( "menuCommand" );
		Play.tap( Play.DOWN );
		Play.softKey( "okCommand" );
		Play.waitFor( "Yes goes to the main menu", () -> engine.gameState == 100, 3000 );
		assertNull( engine.player );
		assertFalse( "quitting does not save", engine.hasSavedGame );
	}
}
