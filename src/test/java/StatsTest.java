/*
 * Key * opens the stats panel (state 11). It ignores RIGHT and returns to play on 5.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StatsTest {
	@Test
	public void starShowsTheStatsAndFiveReturnsToPlay() throws Exception {
		GEngine engine = Play.toPlay();
		Play.press( Play.STATS );
		Play.waitFor( "the stats panel", () -> engine.gameState == 11, 3000 );
		Play.press( Play.RIGHT );
		assertEquals( "play waits behind the panel", 11, engine.gameState );
		Play.press( Play.FIRE );
		Play.waitFor( "play", () -> engine.gameState == 0, 3000 );
	}
}
