/*
 * Checks the door that ends level 1's first floor. Without a key, 5 shows the locked message.
 * After taking the chest's key, 5 asks a question, and its second choice opens the door and spends
 * the key.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class DoorTest {
	@Test
	public void theDoorIsLockedWithoutAKeyAndOpensWithOne() throws Exception {
		GEngine engine = Play.toPlay();
		Play.walkToWall();
		Play.press( Play.FIRE );
		Play.waitFor( "the locked message", () -> engine.gameState == 21, 3000 );
		assertEquals( 18, engine.messageIndex );
		assertEquals( 19, engine.messageSubIndex );
		Play.closeMessage();

		Play.takeKey();
		Play.walkToWall();
		Play.press( Play.FIRE );
		Play.waitFor( "the door question", () -> engine.gameState == 40, 3000 );
		Play.tap( Play.DOWN );
		assertEquals( 1, engine.menuCursor );
		Play.press( Play.FIRE );
		Play.waitFor( "play", () -> engine.gameState == 0, 3000 );
		// The door's overlay tile in column 7 is cleared, so the last hold passes only once the
		// player walks past x 147.
		assertEquals( 0, engine.overlayMap[7][3] );
		assertEquals( 0, engine.player.keyCount );
		Play.hold( Play.RIGHT, "the player walks through the doorway", () -> Play.worldX() > 7 * 21, 5000 );
	}
}
