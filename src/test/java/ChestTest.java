/*
 * Plays level 1 from the spawn. Pressing 5 in column 3 opens the key chest, which turns its tile
 * from 10 to 11, gives one key and shows a message that must close before play resumes. Pressing 5
 * in column 4 then takes a stamina pickup.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChestTest {
	@Test
	public void fiveOpensTheKeyChestAndTakesTheStaminaPickup() throws Exception {
		GEngine engine = Play.toPlay();
		Play.toColumn( 3 );
		Play.press( Play.FIRE );
		Play.waitFor( "the chest's message", () -> engine.gameState == 21, 3000 );
		assertEquals( 11, engine.baseMap[3][3] );
		assertEquals( "YOU FOUND A KEY", GEngine.messageTexts[engine.messageIndex] );
		assertEquals( 1, engine.player.keyCount );
		Play.closeMessage();
		Play.waitFor( "play", () -> engine.gameState == 0, 3000 );

		// Stamina is lowered to 50 first so the pickup's +20 shows as a change from 50 to 70.
		engine.player.stamina = 50;
		Play.toColumn( 4 );
		Play.press( Play.FIRE );
		Play.waitFor( "the pickup's message", () -> engine.gameState == 21, 3000 );
		assertEquals( "STAMINA +20", GEngine.messageTexts[engine.messageIndex] );
		assertEquals( 70, engine.player.stamina );
		assertEquals( 1, engine.baseMap[4][3] );
	}
}
