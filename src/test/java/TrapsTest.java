/*
 * After the switch, walking right lets the dropping block take stamina at or past column 13. The
 * floor in column 15 then gives way, its overlay tile cleared, and the player lands at y 148 in
 * that column.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TrapsTest {
	@Test
	public void theDroppingBlockHurtsAndTheFloorGivesWay() throws Exception {
		GEngine engine = Play.toPlay();
		Play.flipSwitch();
		int stamina = engine.player.stamina;
		Play.hold( Play.RIGHT, "the block drops on the player", () -> engine.player.stamina < stamina, 10000 );
		assertTrue( Play.worldX() + CH.probeOffset >= 13 * 21 );
		Play.hold( Play.RIGHT, "the player falls to the lower floor", () -> Play.worldY() == 148 && engine.player.mode == 0, 20000 );
		assertEquals( "the floor under the trap is gone", 0, engine.overlayMap[15][4] );
		assertEquals( "landed under the trap", 15, ( Play.worldX() + CH.probeOffset ) / 21 );
	}
}
