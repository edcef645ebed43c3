/*
 * Clears level 1's traps up to the exit in column 18. It checks that level 2 starts from its own
 * spawn with level 1's remaining stamina, no keys, and a save recorded.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelDoneTest {
	@Test
	public void theExitSavesAndLevelTwoPlaysWithTheStatsCarriedOver() throws Exception {
		GEngine engine = Play.toPlay();
		Play.fallThrough();
		Play.exitLevel( 18 );
		assertEquals( "LEVEL DONE!", GEngine.messageTexts[engine.messageIndex] );
		int stamina = engine.player.stamina;
		assertTrue( "the traps took stamina", stamina < 100 );
		Play.closeLevelMessage();
		Play.waitFor( "level 2 plays", () -> engine.gameState == 0 && engine.levelIndex == 1, 5000 );
		assertEquals( "level 2's own spawn", 21, Play.worldX() );
		assertEquals( stamina, engine.player.stamina );
		assertEquals( 0, engine.player.keyCount );
		assertTrue( engine.hasSavedGame );
		assertEquals( 35, engine.baseMap[11][3] );
	}
}
