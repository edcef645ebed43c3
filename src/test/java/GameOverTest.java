/*
 * Opens the door without flipping the switch and walks right into the hazard, which holds the
 * player in mode 6 until stamina runs out. Closing the game over message returns to the main menu
 * with no save made.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
	@Test
	public void theHazardHoldsThePlayerUntilTheGameIsOver() throws Exception {
		GEngine engine = Play.toPlay();
		Play.openDoor();
		Play.hold( Play.RIGHT, "the hazard holds the player", () -> engine.player.mode == 6, 15000 );
		Play.waitFor( "game over", () -> engine.gameState == 91, 5000 );
		assertTrue( engine.player.stamina < 1 );
		assertEquals( "GAME OVER", GEngine.messageTexts[engine.messageIndex] );
		Play.closeLevelMessage();
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 3000 );
		assertFalse( engine.hasSavedGame );
	}
}
