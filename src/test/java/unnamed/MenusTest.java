package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;
import org.microemu.app.ui.Message;

/**
 * The menus of a game whose JAD names a "more games" URL: jobs 2, 3, 4, 9, 12 and 13, and the
 * rules they rest on.
 */
public class MenusTest {
    private static final List<String> requests = new ArrayList<>();

    @BeforeClass
    public static void start() {
        // Platform requests reach the test as message texts through this listener.
        Message.addListener( (level, title, text, error) -> requests.add( text ) );
        // This JAD names a URL, which adds entry 17 to the main menu.
        Phone.toMainMenu( "info.jad" );
    }

    /**
     * Each test starts on the main menu's first entry.
     */
    @Before
    public void mainMenu() {
        Phone.mainMenu();
    }

    /**
     * With a level saved so that the main menu has eight entries.
     */
    @Test
    public void cursorScrollsAndSubmenusReturn() {
        // The main menu on screen keeps its seven entries. The eighth, 11, only shows once
        // returning from help reloads it.
        Engine.progress = 1;
        for ( int i = 0; i < 3; ++i ) {
            Phone.press( Phone.DOWN );
        }
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 9 );
        assertEquals( "help is a message screen", 1, SceneManager.currentMenu[1] );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
        assertEquals( "10 11 1 12 13 14 16 17", Phone.entries() );
        // The back key on the main menu stays there and resets the selection to 0.
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitMenu( 0 );
        assertEquals( 0, SceneManager.selectedIndex );
        // Up from the first entry wraps to the last and scrolls by one.
        Phone.press( Phone.UP );
        assertEquals( 7, SceneManager.selectedIndex );
        assertEquals( 1, SceneManager.scrollOffset );
        // Down from the last entry wraps to the first and scrolls back.
        Phone.press( Phone.DOWN );
        assertEquals( 0, SceneManager.selectedIndex );
        assertEquals( 0, SceneManager.scrollOffset );
        // With entry 11 added, menu 2 moves from index 2 to index 3.
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 2 );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitMenu( 0 );
        Engine.progress = 0;
    }

    private static void open(final int entry, final int menu) {
        for ( int i = 0; i < entry; ++i ) {
            Phone.press( Phone.DOWN );
        }
        Phone.press( Phone.FIRE );
        Phone.waitMenu( menu );
    }

    /**
     * A language chosen from the options reloads the options in it and is saved.
     */
    @Test
    public void languageFromTheOptionsIsUsedAndSaved() {
        open( 2, 2 );
        open( 1, 4 );
        open( 2, 2 );
        // The stored language is the entry index plus one, so index 2 saves 3. ExitTest's index 1
        // gives 2 in the same way.
        assertEquals( "Lingua", TextTable.getText( 25 ) );
        // Cleared first so that the 3 read back comes from storage.
        Engine.language = 0;
        Engine.loadSettings();
        assertEquals( 3, Engine.language );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitMenu( 0 );
    }

    /**
     * The options' sound entry turns sound on and off, its label follows and it is saved.
     */
    @Test
    public void soundEntryTogglesAndIsSaved() {
        open( 2, 2 );
        // The first entry's text id is the sound label: 1 while off, 2 while on.
        assertEquals( 1, SceneManager.currentMenu[7] );
        Phone.press( Phone.FIRE );
        assertEquals( 2, SceneManager.currentMenu[7] );
        assertTrue( Engine.soundPlayer.soundOn );
        // Engine.soundOn is the saved setting; the player keeps its own flag.
        Engine.soundOn = false;
        Engine.loadSettings();
        assertTrue( Engine.soundOn );
        Phone.press( Phone.FIRE );
        assertEquals( 1, SceneManager.currentMenu[7] );
        assertEquals( false, Engine.soundPlayer.soundOn );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitMenu( 0 );
    }

    /**
     * The sound check's label tells what the phone plays.
     */
    @Test
    public void soundCheckLabelFollowsTheDevice() {
        open( 2, 2 );
        open( 2, 2 );
        // Row 2's label depends on what the device reports it plays.
        assertEquals( DeviceInfo.supportsSound() ? -61 : -62, SceneManager.currentMenu[7 + 2 * 4] );
        assertEquals( DeviceInfo.supportsSound(), Engine.soundAvailable );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitMenu( 0 );
    }

    /**
     * The credits' message, the credits, any key back to the main menu.
     */
    @Test
    public void creditsReturnToTheMainMenu() {
        for ( int i = 0; i < 5; ++i ) {
            Phone.press( Phone.DOWN );
        }
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the message", () -> SceneManager.state == 79 && Engine.currentSceneId == 130 );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the credits", () -> Engine.currentScene instanceof CreditsScreen );
        // Any key leaves the credits; down is used here.
        Phone.press( Phone.DOWN );
        Phone.waitMenu( 0 );
    }

    /**
     * The entry asks the phone to open the JAD's URL. The emulator takes it without
     * closing the game, so the menu stays; a phone that must close the game first gets menu 12.
     */
    @Test
    public void moreGamesOpensTheUrl() {
        for ( int i = 0; i < 6; ++i ) {
            Phone.press( Phone.DOWN );
        }
        assertEquals( 17, SceneManager.currentMenu[7 + SceneManager.selectedIndex * 4] );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the request", () -> requests.toString().contains( "http://localhost/games" ) );
        Phone.waitMenu( 0 );
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // platformRequest answering true is a phone that must close the game first. Every other
        // call goes through to the real emulator.
        MIDletBridge.setMicroEmulator( (MicroEmulator) Proxy.newProxyInstance( MicroEmulator.class.getClassLoader(), new Class[] { MicroEmulator.class },
                (proxy, method, args) -> method.getName().equals( "platformRequest" ) ? Boolean.TRUE : method.invoke( emulator, args ) ) );
        Phone.press( Phone.FIRE );
        // The real emulator is put back right after the press, before waiting for menu 12.
        MIDletBridge.setMicroEmulator( emulator );
        Phone.waitMenu( 12 );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
    }

    /**
     * Submenus stack and the back key pops them one at a time.
     */
    @Test
    public void backPopsTheMenuStack() {
        open( 2, 2 );
        open( 1, 4 );
        // Two submenus pushed give top index 1, and an empty stack is -1.
        assertEquals( 1, SceneManager.menuStackTop );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitMenu( 2 );
        Phone.press( Phone.RIGHT_SOFT );
        Phone.waitMenu( 0 );
        assertEquals( -1, SceneManager.menuStackTop );
    }

    private static String filtered(final int menu) {
        // loadMenu applies the entry conditions directly, without any keys.
        SceneManager.loadMenu( menu );
        return Phone.entries();
    }

    /**
     * The entry conditions: saved level (1), operator builds (3 to 6, 9), a URL (7).
     */
    @Test
    public void entryConditions() {
        // The lock keeps the game thread out while the menus are reloaded and the statics swapped.
        synchronized ( GameCanvas.instance ) {
            final String url = Engine.infoUrl;
            assertEquals( "10 1 12 13 14 16 17", filtered( 0 ) );
            Engine.infoUrl = null;
            Engine.progress = 2;
            NetworkTask.isOperatorBuild = true;
            // A saved level adds 11, an operator build swaps 17 for 38, and the missing URL
            // removes 17.
            assertEquals( "10 11 1 12 13 14 16 38", filtered( 0 ) );
            NetworkTask.operatorId = 3;
            assertEquals( "197 198 0", filtered( 19 ) );
            // Row 1's third field follows the operator id: 22 for operator 3, 14 for operator 1.
            assertEquals( 22, SceneManager.currentMenu[7 + 4 + 2] );
            NetworkTask.operatorId = 1;
            assertEquals( "195 198 0", filtered( 19 ) );
            assertEquals( 14, SceneManager.currentMenu[7 + 4 + 2] );
            NetworkTask.completed = true;
            // Once completed, menu 19 loses its first entry and the main menu loses 38.
            assertEquals( "198 0", filtered( 19 ) );
            assertEquals( "10 11 1 12 13 14 16", filtered( 0 ) );
            NetworkTask.isOperatorBuild = false;
            NetworkTask.completed = false;
            Engine.progress = 0;
            Engine.infoUrl = url;
            // The main menu is reloaded with the restored values before leaving the lock.
            SceneManager.loadMenu( 0 );
        }
        Phone.waitMenu( 0 );
    }
}
