/*
 * Plants a save for level 10 in the GERMSlevel record store before reaching the menu, then
 * continues it. Its exit must lead to the ending dialog and then to the main menu, not to another
 * level.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class EndingTest {
	@Test
	public void theTenthExitShowsTheEndingAndSavesNothing() throws Exception {
		Play.start();
		// a game saved by the ninth level's exit: level 10, then the player's stats
		byte[] save = { 9, 0, 0, 0, 100, 0, 0, 0, 100, 0, 0, 0, 80, 0, 0, 0, 60, 5, 7, 10, 3, 5, 0, 0 };
		// Passing true creates the store if it is absent. On a fresh store the first addRecord
		// gets record ID 1, which the final check reads back.
		RecordStore store = RecordStore.openRecordStore( "GERMSlevel", true );
		store.addRecord( save, 0, save.length );
		store.closeRecordStore();
		GEngine engine = Play.toMenu();
		Play.tap( Play.DOWN );
		assertEquals( 1, engine.menuCursor );
		Play.press( Play.FIRE );
		Play.waitFor( "level 10 plays", () -> engine.gameState == 0 && engine.player != null, 5000 );
		assertEquals( 9, engine.levelIndex );
		assertEquals( 80, engine.player.stamina );
		Play.exitLevel( 11 );
		Play.closeLevelMessage();
		Play.waitFor( "the ending", () -> engine.gameState == 115 && engine.dialogNextState == 100, 3000 );
		assertEquals( GEngine.menuLabels[16], engine.dialogTitle );
		assertEquals( "THE ROOTS ARE", engine.dialogLines[0] );
		Play.press( Play.FIRE );
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 3000 );

		store = RecordStore.openRecordStore( "GERMSlevel", true );
		// The first byte still holds the level 10 index written above, so taking the last exit
		// stored nothing over it.
		assertEquals( "the save still holds level 10", 9, store.getRecord( 1 )[0] );
		store.closeRecordStore();
	}
}
