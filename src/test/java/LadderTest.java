/*
 * Climbs down the ladder in column 5 (x 5 * 21 + 3 = 108) to the lower floor, checks that the tile
 * at the player's row is 32, then holds UP until the player is back at y 73.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LadderTest {
	@Test
	public void eightClimbsDownTheLadderAndTwoClimbsBack() throws Exception {
		GEngine engine = Play.toPlay();
		Play.climbDown();
		assertEquals( "on the ladder's column", 5 * 21 + 3, Play.worldX() );
		assertEquals( 32, engine.baseMap[5][( Play.worldY() + CH.headroom ) / 25] );
		Play.hold( Play.UP, "the player climbs back", () -> Play.worldY() == 73 && engine.player.mode == 0, 10000 );
	}
}
