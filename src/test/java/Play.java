import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * Starts Druid in MicroEmulator's windowless host, as the host starts it, and
 * plays it by keys. The game reads the keys once a frame (100 ms).
 */
public class Play {
	/**
	 * MIDP key codes: '2' is 50, '4' 52, '5' 53, '6' 54, '8' 56, '0' 48, '#' 35 and '*' 42.
	 */
	static final int UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56, SPECIAL = 48, NEXT = 35, STATS = 42;
	/**
	 * One engine per JVM: start() launches the host only while this is null, so later tests reuse
	 * the running game.
	 */
	static GEngine engine;

	interface Check {
		boolean ok() throws Exception;
	}

	static GEngine start() throws Exception {
		if( engine == null ) {
			// The system class loader lets the tests and the game share one GEngine class and its
			// statics, such as midlet.
			org.microemu.app.Headless.main( new String[] { "--usesystemclassloader", "Druid" } );
			// No engine exists to drive until the MIDlet is set and its canvas is current.
			waitFor( "the engine is shown", () -> GEngine.midlet != null && Display.getDisplay( GEngine.midlet ).getCurrent() instanceof GEngine, 10000 );
			engine = ( GEngine ) Display.getDisplay( GEngine.midlet ).getCurrent();
		}
		return engine;
	}

	static void waitFor( String what, Check check, long millis ) throws Exception {
		long end = System.currentTimeMillis() + millis;
		// The check runs before the deadline test, so a condition already true passes even with
		// millis 0.
		while( !check.ok() ) {
			if( System.currentTimeMillis() > end ) {
				throw new AssertionError( "timed out waiting until " + what );
			}
			Thread.sleep( 20 );
		}
	}

	/** Holds a key for about three frames. */
	static void press( int key ) throws Exception {
		engine.keyPressed( key );
		// 300 ms spans about three 100 ms frames, so the once-a-frame read sees the key; the 150
		// ms after lets the release reach a frame too.
		Thread.sleep( 300 );
		engine.keyReleased( key );
		Thread.sleep( 150 );
	}

	/** Holds a key until the menu cursor or the dialog moves once. */
	static void tap( int key ) throws Exception {
		// Watching both values lets one helper serve menus and scrolling dialogs.
		int cursor = engine.menuCursor, offset = engine.scrollOffset;
		hold( key, "the cursor moves", () -> engine.menuCursor != cursor || engine.scrollOffset != offset, 3000 );
	}

	/** Holds a key until the check passes. */
	static void hold( int key, String what, Check check, long millis ) throws Exception {
		engine.keyPressed( key );
		try {
			waitFor( what, check, millis );
		}
		finally {
			// Released even on timeout, so no key stays held into the next step or test.
			engine.keyReleased( key );
		}
		Thread.sleep( 300 );
	}

	/** The soft key with this label, as the host hands it to commandAction. */
	static void softKey( String field ) throws Exception {
		// The command fields are private; reflection hands over the same object the host would.
		java.lang.reflect.Field f = GEngine.class.getDeclaredField( field );
		f.setAccessible( true );
		engine.commandAction( ( Command ) f.get( engine ), engine );
		Thread.sleep( 300 );
	}

	/** From the start, with the splash screens skipped by 5, to the main menu. */
	static GEngine toMenu() throws Exception {
		start();
		while( engine.gameState != 100 ) {
			// The splash takes keys only once stateTimer passes 10, as closeMessage also waits.
			if( engine.gameState == 97 && engine.stateTimer > 10 ) {
				press( FIRE );
			}
			Thread.sleep( 50 );
		}
		return engine;
	}

	/** From the main menu through New game, the story and the mission, to play. */
	static GEngine newGame() throws Exception {
		press( FIRE );
		waitFor( "the story", () -> engine.gameState == 115 && engine.dialogNextState == 102, 5000 );
		press( FIRE );
		waitFor( "the mission", () -> engine.gameState == 115 && engine.dialogNextState == 106, 5000 );
		press( FIRE );
		waitFor( "play", () -> engine.gameState == 0 && engine.player != null, 5000 );
		// A few frames of play pass before the first key.
		Thread.sleep( 300 );
		return engine;
	}

	static GEngine toPlay() throws Exception {
		toMenu();
		return newGame();
	}

	static int worldX() {
		// World x is the camera offset plus the on-screen position.
		return engine.player.offsetX + engine.player.posX;
	}

	static int worldY() {
		return engine.player.offsetY + engine.player.posY;
	}

	static void walkTo( int x ) throws Exception {
		if( x > worldX() ) {
			hold( RIGHT, "the player walks right to " + x, () -> worldX() >= x, 20000 );
		}
		else {
			hold( LEFT, "the player walks left to " + x, () -> worldX() <= x, 20000 );
		}
	}

	/** Walks until the player's probe, which chests, ladders and switches answer, is in this column. */
	static void toColumn( int col ) throws Exception {
		// Tiles are 21 wide; the targets keep the probe inside col, e.g. col 3 gives 58 going
		// right and 72 going left.
		if( worldX() < col * 21 - CH.probeOffset ) {
			walkTo( col * 21 - 5 );
		}
		else if( worldX() > col * 21 + 12 ) {
			walkTo( col * 21 + 9 );
		}
	}

	/** Walks right until a wall or door stops the player. */
	static void walkToWall() throws Exception {
		// posX stops at maxX, the furthest the player can go this way.
		hold( RIGHT, "a wall stops the player", () -> engine.player.posX == engine.player.maxX, 20000 );
	}

	/** Waits for a message box to take keys, and closes it with 5. */
	static void closeMessage() throws Exception {
		waitFor( "the message takes keys", () -> engine.stateTimer > 10, 5000 );
		press( FIRE );
	}

	/** Level 1: opens the key chest beside the spawn. */
	static void takeKey() throws Exception {
		toColumn( 3 );
		press( FIRE );
		closeMessage();
	}

	/** Level 1: takes the key, and opens the door with it. */
	static void openDoor() throws Exception {
		takeKey();
		walkToWall();
		press( FIRE );
		waitFor( "the door question", () -> engine.gameState == 40, 3000 );
		tap( DOWN );
		press( FIRE );
	}

	/** Level 1: the door, then the switch that clears the hazard. */
	static void flipSwitch() throws Exception {
		openDoor();
		toColumn( 9 );
		// objectTable[0][0] turns 4 when the switch is on, as SwitchTest checks.
		hold( UP, "the switch flips", () -> engine.objectTable[0][0] == 4, 3000 );
	}

	/** Level 1: past the switch and the dropping block, onto the floor that gives way, down to the lower floor. */
	static void fallThrough() throws Exception {
		flipSwitch();
		hold( RIGHT, "the player falls to the lower floor", () -> worldY() == 148 && engine.player.mode == 0, 30000 );
	}

	/** Walks to the exit in this column and takes it with 5. */
	static void exitLevel( int col ) throws Exception {
		toColumn( col );
		press( FIRE );
		waitFor( "the level done message", () -> engine.gameState == 81, 3000 );
	}

	/** Closes the level done or game over message with 5. */
	static void closeLevelMessage() throws Exception {
		// These messages take keys sooner, once stateTimer passes 2.
		waitFor( "the message takes keys", () -> engine.stateTimer > 2, 3000 );
		press( FIRE );
	}

	/** Level 1: down the ladder, and right until the camera shows the enemy. */
	static void toEnemy() throws Exception {
		climbDown();
		showEnemy();
	}

	/** Level 1, on the enemy's floor: right until the camera shows the enemy. */
	static void showEnemy() throws Exception {
		walkTo( 126 );
		waitFor( "the camera shows the enemy", () -> engine.scrollX > 0 && engine.scrollXState == 0, 5000 );
	}

	/** Level 1: down the ladder to the enemy's floor. */
	static void climbDown() throws Exception {
		toColumn( 5 );
		// 148 is the lower floor, as fallThrough also waits for; mode 0 returns once the climb
		// ends.
		hold( DOWN, "the player climbs down", () -> worldY() == 148 && engine.player.mode == 0, 10000 );
	}
}
