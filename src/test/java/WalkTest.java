/*
 * Walking right stops at the locked door in column 7, at x 147 minus CH.margin, and half a second
 * more of RIGHT does not move the player. LEFT then turns the player to facing -1 and walks back.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WalkTest {
	@Test
	public void sixWalksRightUntilTheDoorAndFourTurnsAndWalksLeft() throws Exception {
		GEngine engine = Play.toPlay();
		int x = Play.worldX();
		Play.walkToWall();
		assertTrue( Play.worldX() > x );
		int stop = Play.worldX();
		assertEquals( "the locked door in column 7 stops the player", 7 * 21 - CH.margin, stop );
		engine.keyPressed( Play.RIGHT );
		Thread.sleep( 500 );
		engine.keyReleased( Play.RIGHT );
		assertEquals( stop, Play.worldX() );
		Play.hold( Play.LEFT, "the player turns and walks left", () -> Play.worldX() < stop - 10, 5000 );
		assertEquals( -1, engine.player.facing );
	}
}
