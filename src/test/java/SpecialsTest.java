/*
 * Tries each special beside level 1's enemy. The form (slot 0) drains health over time. The blast
 * (slot 3) costs slot3Cost and hits the enemy in view. The freeze (slot 2) keeps the enemy's
 * column and step still. The drain (slot 1) turns hits into stamina.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SpecialsTest {
	@Test
	public void formBlastDrainAndFreezeCostHealthAndDoTheirWork() throws Exception {
		GEngine engine = Play.toPlay();
		Play.toEnemy();

		Play.press( Play.SPECIAL );
		assertEquals( "the form", 4, engine.player.mode );
		Play.waitFor( "health drains in the form", () -> engine.player.health < 100, 3000 );
		// A second SPECIAL ends the form only after effectTimer reaches -1; it then returns the
		// player to mode 0.
		Play.waitFor( "the form can end", () -> engine.player.effectTimer == -1, 3000 );
		Play.press( Play.SPECIAL );
		assertEquals( 0, engine.player.mode );
		int health = engine.player.health;

		Play.press( Play.NEXT );
		Play.press( Play.NEXT );
		Play.press( Play.NEXT );
		assertEquals( 3, engine.selectedSlot );
		int enemyHp = engine.enemyTable[0][5];
		Play.press( Play.SPECIAL );
		assertEquals( "the blast", health - GEngine.slot3Cost, engine.player.health );
		assertTrue( "the blast hits the enemy in view", engine.enemyTable[0][5] < enemyHp );
		// After the blast, health is too low for slots 1 to 3, so the selection falls back to 0
		// and NEXT cannot move it.
		Play.waitFor( "the selection goes back to the form", () -> engine.selectedSlot == 0, 2000 );
		Play.press( Play.NEXT );
		assertEquals( "no other special is affordable", 0, engine.selectedSlot );

		// The chest in column 2 refills health to 100, a known base: the freeze leaves 100 -
		// slot2Cost, and the drain then takes slot1Cost more.
		Play.toColumn( 2 );
		Play.press( Play.FIRE );
		Play.waitFor( "the full health chest", () -> engine.gameState == 21, 3000 );
		Play.closeMessage();
		assertEquals( 100, engine.player.health );
		Play.showEnemy();

		Play.press( Play.NEXT );
		Play.press( Play.NEXT );
		assertEquals( 2, engine.selectedSlot );
		Play.press( Play.SPECIAL );
		assertEquals( "the freeze", 100 - GEngine.slot2Cost, engine.player.health );
		int col = engine.enemyTable[0][0], step = engine.enemyTable[0][8];
		Thread.sleep( 500 );
		assertEquals( "the enemy is frozen", col, engine.enemyTable[0][0] );
		assertEquals( step, engine.enemyTable[0][8] );

		Play.press( Play.NEXT );
		Play.press( Play.SPECIAL );
		assertEquals( "the drain", 100 - GEngine.slot2Cost - GEngine.slot1Cost, engine.player.health );
		// Stamina at 50 leaves room to see the drain raise it.
		engine.player.stamina = 50;
		engine.player.defense = 20; // the enemy's shots take nothing now
		int hp = engine.enemyTable[0][5];
		engine.keyPressed( Play.FIRE );
		Play.waitFor( "a hit on the enemy", () -> engine.enemyTable[0][5] < hp, 5000 );
		engine.keyReleased( Play.FIRE );
		assertTrue( "the drain gives stamina on hits", engine.player.stamina > 50 );
	}
}
