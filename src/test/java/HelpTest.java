/*
 * Opens Help, fourth in the main menu, by wrapping up twice from New game. It checks the first and
 * last lines, that the text spans more than one page, that DOWN scrolls it, and that 5 leaves it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
	@Test
	public void helpShowsSectionZeroScrollsAndGoesBack() throws Exception {
		GEngine engine = Play.toMenu();
		Play.tap( Play.UP );
		Play.tap( Play.UP );
		assertEquals( 3, engine.menuCursor );
		Play.press( Play.FIRE );
		Play.waitFor( "the help dialog", () -> engine.gameState == 115, 3000 );
		assertEquals( GEngine.menuLabels[3], engine.dialogTitle );
		assertEquals( "2 4 6 8: MOVE", engine.dialogLines[0] );
		assertEquals( "TO END A LEVEL.", engine.dialogLines[engine.dialogLines.length - 1] );
		assertTrue( "help is longer than a page", engine.scrollItemCount > engine.linesPerPage );
		Play.tap( Play.DOWN );
		assertTrue( engine.scrollOffset > 0 );
		Play.press( Play.FIRE );
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 3000 );
	}
}
