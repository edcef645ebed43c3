/*
 * With nothing saved, the cursor goes from New game (0) straight to 2, skipping Continue (1). It
 * also wraps between the first entry and Exit (4) in both directions.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MenuTest {
	@Test
	public void cursorWrapsAndSkipsContinueWhileNothingIsSaved() throws Exception {
		GEngine engine = Play.toMenu();
		assertEquals( 0, engine.menuCursor );
		Play.tap( Play.DOWN );
		assertEquals( "Continue is skipped", 2, engine.menuCursor );
		Play.tap( Play.UP );
		assertEquals( 0, engine.menuCursor );
		Play.tap( Play.UP );
		assertEquals( "up from the top wraps to Exit", 4, engine.menuCursor );
		Play.tap( Play.DOWN );
		assertEquals( "down from Exit wraps to the top", 0, engine.menuCursor );
	}
}
