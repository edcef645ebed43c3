/*
 * A new game starts on level 1 with stamina and health at 100, no keys, the player at x 42 (column
 * 2) and y 73 (3 * 25 - 2), and the key chest tile in place.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
	@Test
	public void newGamePlaysLevelOneFromItsSpawn() throws Exception {
		GEngine engine = Play.toPlay();
		assertEquals( 0, engine.gameState );
		assertEquals( 0, engine.levelIndex );
		assertEquals( 2 * 21, Play.worldX() );
		assertEquals( 3 * 25 - 2, Play.worldY() );
		assertEquals( 100, engine.player.stamina );
		assertEquals( 100, engine.player.health );
		assertEquals( 0, engine.player.keyCount );
		assertEquals( "the key chest is in place", 10, engine.baseMap[3][3] );
	}
}
