/*
 * From launch, the splash screens pass to the main menu without key presses. titleMode is back at
 * 0, the menu, popup and message strings are loaded, and no saved game exists.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
	@Test
	public void splashScreensPassToTheMainMenuWithTheStringsLoaded() throws Exception {
		GEngine engine = Play.start();
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 15000 );
		assertEquals( "the title splash was the last shown", 0, engine.titleMode );
		assertEquals( "NEW GAME", GEngine.menuLabels[0] );
		assertEquals( "LOADING...", GEngine.popupLabels[7] );
		assertEquals( "LEVEL DONE!", GEngine.messageTexts[21] );
		assertFalse( engine.hasSavedGame );
	}
}
