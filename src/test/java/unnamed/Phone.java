package unnamed;

import java.util.function.BooleanSupplier;

import org.microemu.app.Headless;

/**
 * Runs the real MIDlet in MicroEmulator without a window, in this JVM, and plays it through its
 * keys: soft keys -6 and -7, arrows -1 to -4, fire -5.
 */
final class Phone {
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    /**
     * jad: a file of the test resources, or a path.
     */
    static void start(final String jad, final String... options) {
        // A leading slash marks a file path; anything else is a test resource.
        final String path = jad.startsWith( "/" ) ? jad : Phone.class.getResource( "/" + jad ).getPath();
        final String[] args = new String[options.length + 4];
        System.arraycopy( options, 0, args, 0, options.length );
        // The options go first, then the fixed arguments, ending with the MIDlet class.
        System.arraycopy( new String[] { "--usesystemclassloader", "--propertiesjad", path, "com.ixtatec._24II._24II" }, 0, args, options.length, 4 );
        // Headless.main runs on its own thread, so the test goes on while the MIDlet's statics are
        // shared with it.
        new Thread( () -> Headless.main( args ) ).start();
        waitFor( "the first scene", () -> Engine.currentScene instanceof SceneManager && ( (SceneManager) Engine.currentScene ).initialized );
    }

    /**
     * A first start in English with sound off, the logos, intro and title skipped.
     */
    static void toMainMenu(final String jad) {
        start( jad );
        waitMenu( 4 );
        press( FIRE );
        waitMenu( 3 );
        press( DOWN );
        press( FIRE );
        for ( int state : new int[] { 69, 1, 2, 3 } ) {
            waitFor( "state " + state, () -> SceneManager.state == state && !SceneManager.sequenceActive );
            press( FIRE );
        }
        waitMenu( 0 );
    }

    /**
     * Back on the main menu's first entry, from wherever a test left the game.
     */
    static void mainMenu() {
        // Under the canvas lock the scene switch and menu load cannot interleave with the game
        // thread.
        synchronized ( GameCanvas.instance ) {
            Engine.setScene( SceneManager.instance, true );
            Engine.applyScene();
            SceneManager.instance.showMainMenu();
        }
        waitMenu( 0 );
    }

    static void press(final int key) {
        synchronized ( GameCanvas.instance ) {
            GameCanvas.instance.keyPressed( key );
        }
        // The key stays down 200 ms so the game loop can latch it. The 100 ms after release lets
        // it see the release before the next press.
        pause( 200 );
        synchronized ( GameCanvas.instance ) {
            GameCanvas.instance.keyReleased( key );
        }
        pause( 100 );
    }

    /**
     * Waits until the menu is loaded, its wipe has run and it takes input.
     */
    static void waitMenu(final int id) {
        waitFor( "menu " + id, () -> Engine.currentScene == SceneManager.instance && SceneManager.state == 4 && !SceneManager.sequenceActive
                && SceneManager.currentMenu[0] == id && SceneManager.softKeysSet && !Engine.paused );
    }

    /**
     * The menu's entries by text id.
     */
    static String entries() {
        final StringBuilder texts = new StringBuilder();
        // Entry count is at index 5; entries are rows of four from index 7, each starting with a
        // text id.
        for ( int i = 0; i < SceneManager.currentMenu[5]; ++i ) {
            texts.append( texts.length() > 0 ? " " : "" ).append( SceneManager.currentMenu[7 + i * 4] );
        }
        return texts.toString();
    }

    static void waitFor(final String what, final BooleanSupplier condition) {
        // Gives up after 20 seconds and polls every 20 ms.
        final long end = System.currentTimeMillis() + 20000;
        while ( !condition.getAsBoolean() ) {
            if ( System.currentTimeMillis() > end ) {
                throw new AssertionError( "timed out waiting for " + what );
            }
            pause( 20 );
        }
    }

    static void pause(final long millis) {
        try {
            Thread.sleep( millis );
        }
        catch ( InterruptedException e ) {
            // An interrupt fails the test instead of being swallowed.
            throw new AssertionError( e );
        }
    }
}
