/*
 * Reaches level 2 through level 1's exit, which saves the game, then quits to the main menu from
 * the pause menu. It checks that Continue brings back the saved level, the spawn at x 21 and the
 * stamina.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ContinueTest {
	@Test
	public void continueResumesTheSavedLevelWithTheSavedStats() throws Exception {
		GEngine engine = Play.toPlay();
		Play.fallThrough();
		Play.exitLevel( 18 );
		Play.closeLevelMessage();
		Play.waitFor( "level 2 plays", () -> engine.gameState == 0 && engine.levelIndex == 1, 5000 );
		// The stamina on arriving at level 2 is the value Continue must restore.
		int stamina = engine.player.stamina;
		Play.softKey( "menuCommand" );
		Play.tap( Play.DOWN );
		Play.press( Play.FIRE );
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 3000 );

		// While a save exists, the first 5 on New game asks for confirmation (state 105), and a
		// second 5 answers No.
		Play.press( Play.FIRE );
		assertEquals( "New game asks first", 105, engine.gameState );
		Play.press( Play.FIRE );
		Play.waitFor( "No goes back", () -> engine.gameState == 100, 3000 );

		Play.tap( Play.DOWN );
		assertEquals( "Continue is offered", 1, engine.menuCursor );
		Play.press( Play.FIRE );
		Play.waitFor( "the saved level plays", () -> engine.gameState == 0 && engine.player != null, 5000 );
		assertEquals( 1, engine.levelIndex );
		assertEquals( 21, Play.worldX() );
		assertEquals( stamina, engine.player.stamina );
	}
}
