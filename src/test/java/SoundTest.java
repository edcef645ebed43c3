/*
 * Checks that firing plays clip 1 and clears pendingSound while sound is on. After sound is turned
 * off in the options, a shot must leave its sound pending (1) and the clip silent.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import com.samsung.util.AudioClip;

public class SoundTest {
	/**
	 * Reads AudioClip's playing flag by reflection, because the field is package-private in
	 * com.samsung.util.
	 */
	static boolean playing( AudioClip clip ) throws Exception {
		java.lang.reflect.Field f = AudioClip.class.getDeclaredField( "playing" );
		f.setAccessible( true );
		return f.getBoolean( clip );
	}

	@Test
	public void firingPlaysClipOneOnlyWithSoundOn() throws Exception {
		GEngine engine = Play.toPlay();
		Play.press( Play.FIRE );
		Play.waitFor( "clip 1 plays", () -> playing( engine.soundClips[1] ), 3000 );
		assertEquals( -1, engine.pendingSound );

		Play.softKey( "menuCommand" );
		Play.tap( Play.DOWN );
		Play.press( Play.FIRE );
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 3000 );
		Play.tap( Play.DOWN );
		Play.press( Play.FIRE );
		Play.press( Play.FIRE );
		assertEquals( 0, engine.soundEnabled );
		Play.tap( Play.UP );
		Play.press( Play.FIRE );
		Play.waitFor( "the main menu", () -> engine.gameState == 100, 3000 );
		// Stopping the clip by hand makes the final check depend only on the second game's shot.
		engine.soundClips[1].stop();
		Play.newGame();
		Play.press( Play.FIRE );
		Thread.sleep( 500 );
		assertEquals( "the shot's sound waits unplayed", 1, engine.pendingSound );
		assertFalse( playing( engine.soundClips[1] ) );
	}
}
