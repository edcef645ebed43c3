/*
 * Flipping level 1's switch in column 9 with UP sets its object state to 4 and the hazard object's
 * to -1. The player can then walk past column 12 and stays in mode 0.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SwitchTest {
	@Test
	public void twoOnTheSwitchRemovesTheHazard() throws Exception {
		GEngine engine = Play.toPlay();
		assertEquals( 2, engine.objectTable[1][0] );
		Play.flipSwitch();
		assertEquals( "the switch is on", 4, engine.objectTable[0][0] );
		assertEquals( "the hazard is gone", -1, engine.objectTable[1][0] );
		assertEquals( 3, engine.rowObjectIndex[3][0] );
		Play.hold( Play.RIGHT, "the player walks past the hazard", () -> Play.worldX() > 12 * 21, 10000 );
		assertEquals( 0, engine.player.mode );
	}
}
