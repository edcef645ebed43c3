/*
 * Holds 5 beside level 1's lower-floor enemy until its hit points in enemyTable[0][5] fall below
 * 30 and then to zero, then waits for its shots to lower stamina below 100.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FightTest {
	@Test
	public void shotsTakeTheEnemyDownAndItsShotsTakeStamina() throws Exception {
		GEngine engine = Play.toPlay();
		Play.toEnemy();
		// keyPressed is called directly, not through Play.press, so fire stays held across all the
		// waits until keyReleased.
		engine.keyPressed( Play.FIRE );
		Play.waitFor( "a projectile flies", () -> engine.weapon.activeCount > 0, 2000 );
		Play.waitFor( "the enemy is hit", () -> engine.enemyTable[0][5] < 30, 5000 );
		Play.waitFor( "the enemy is gone", () -> engine.enemyTable[0][5] <= 0, 15000 );
		engine.keyReleased( Play.FIRE );
		Play.waitFor( "the enemy's shots take stamina", () -> engine.player.stamina < 100, 5000 );
	}
}
