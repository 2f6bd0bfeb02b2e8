package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The level choice, continue, and the ring game from loading to its end.
 */
public class GameTest {
    @BeforeClass
    public static void start() {
        Phone.toMainMenu( "plain.jad" );
    }

    @Before
    public void mainMenu() {
        // Each test starts from the main menu's first entry.
        Phone.mainMenu();
    }

    /**
     * New game, the level that many entries down, the "get ready" message, then the game loaded.
     */
    static GameScene startGame(final int level) {
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the level choice", () -> Engine.currentScene instanceof MenuScreen );
        for ( int i = 0; i < level; ++i ) {
            Phone.press( Phone.DOWN );
        }
        Phone.press( Phone.FIRE );
        // State 79 under the scene manager is the message screen, here the "get ready" message.
        Phone.waitFor( "get ready", () -> Engine.currentScene == SceneManager.instance && SceneManager.state == 79 );
        Phone.press( Phone.FIRE );
        // Three lives mark the game as loaded and set up.
        Phone.waitFor( "the game", () -> Engine.currentScene instanceof GameScene && ( (GameScene) Engine.currentScene ).lives == 3 );
        return (GameScene) Engine.currentScene;
    }

    /**
     * Presses fire the moment the highlight meets the active ring, or misses it, and waits for the
     * judgement.
     */
    static void lock(final GameScene game, final boolean hit) {
        Phone.waitFor( "a chance", () -> {
            synchronized ( GameCanvas.instance ) {
                // The check and the press happen under the canvas lock, so the highlight cannot
                // move between them. For a hit the highlight must be on the active ring's
                // position; for a miss it must not.
                if ( game.state == 6666 && !game.waiting && ( game.activeSlot == game.ringPos[game.activeRing] ) == hit ) {
                    GameCanvas.instance.keyPressed( Phone.FIRE );
                    return true;
                }
                return false;
            }
        } );
        // The key is released outside the lock, after the game thread has had it down.
        GameCanvas.instance.keyReleased( Phone.FIRE );
        // The last lock ends the game instead of setting waiting, so a state change also counts as
        // the press.
        Phone.waitFor( "the press", () -> game.waiting || game.state != 6666 );
        Phone.waitFor( "the judgement", () -> !game.waiting );
    }

    @Test
    public void newGameStartsAtTheChosenLevel() {
        final GameScene game = startGame( 1 );
        // The level index chosen is both the difficulty and the saved progress.
        assertEquals( 1, GameScene.difficulty );
        assertEquals( 1, Engine.progress );
        assertEquals( 6666, game.getState() );
    }

    /**
     * With a level saved, continue opens the level choice at it.
     */
    @Test
    public void continueStartsAtTheSavedLevel() {
        Engine.progress = 2;
        Phone.mainMenu();
        // Rows are four ints from index 7. Text 11 as entry 1 only appears when a level is saved.
        assertEquals( 11, SceneManager.currentMenu[7 + 4] );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the level choice", () -> Engine.currentScene instanceof MenuScreen );
        assertEquals( 2, ( (MenuScreen) Engine.currentScene ).selection );
        Engine.progress = 0;
    }

    /**
     * Every ring locked wins; after the flash fire returns to the main menu.
     */
    @Test
    public void lockingEveryRingWins() {
        final GameScene game = startGame( 2 );
        // Rings are played from the last, 2, down to 0.
        for ( int ring = 2; ring >= 0; --ring ) {
            assertEquals( ring, game.activeRing );
            lock( game, true );
        }
        assertEquals( 6667, game.getState() );
        assertEquals( 21, GameContext.messageId );
        assertEquals( 3, game.lives );
        // Fire is only pressed once the flash has ended.
        Phone.waitFor( "the flash", () -> !game.animating );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
        assertTrue( game.isFinished() );
    }

    /**
     * A miss costs a life and the ring turns again; the last life loses.
     */
    @Test
    public void missesCostLivesUntilTheGameIsLost() {
        final GameScene game = startGame( 0 );
        lock( game, true );
        // A miss on ring 1 keeps ring 1 active and resets its state, while ring 2 stays locked.
        lock( game, false );
        assertEquals( 2, game.lives );
        assertEquals( 1, game.activeRing );
        assertEquals( 0, game.ringStates[1] );
        assertEquals( 1, game.ringStates[2] );
        // Three lives, so the third miss loses.
        lock( game, false );
        lock( game, false );
        assertEquals( 0, game.lives );
        assertEquals( 6668, game.getState() );
        assertEquals( 20, GameContext.messageId );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
    }

    private static void waitPauseMenu(final int menu) {
        // The pause only counts once the request has been applied.
        Phone.waitFor( "pause menu " + menu, () -> Engine.paused && !Engine.pauseRequested && SceneManager.currentMenu[0] == menu );
    }

    /**
     * In the game: the right soft key or the phone hiding the game opens the pause menu;
     * resume goes on, sound can be switched there and quit leaves for the menus.
     */
    @Test
    public void pauseInTheGame() {
        final GameScene game = startGame( 0 );
        Phone.press( Phone.RIGHT_SOFT );
        waitPauseMenu( 8 );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the game again", () -> !Engine.paused );
        assertEquals( game, Engine.currentScene );
        assertEquals( 6666, game.getState() );
        ( (GameContext) GameCanvas.instance ).hideNotify();
        waitPauseMenu( 8 );
        // The second entry switches sound. The game started with it off, so one press turns it on.
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        assertTrue( Engine.soundOn );
        // The third entry quits.
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
    }

    /**
     * In the menus: the pause menu, resume back to the main menu; in the level choice, quit
     * leaves for the main menu.
     */
    @Test
    public void pauseInTheMenus() {
        ( (GameContext) GameCanvas.instance ).hideNotify();
        waitPauseMenu( 7 );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the level choice", () -> Engine.currentScene instanceof MenuScreen );
        Phone.press( Phone.RIGHT_SOFT );
        waitPauseMenu( 7 );
        // In the menus the quit entry is also third.
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
    }
}
