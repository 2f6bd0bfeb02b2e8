package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Arrays;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The public calls of jobs 10 and 11, and the key, table and sound rules under the jobs.
 */
public class CallsTest {
    @BeforeClass
    public static void start() {
        // Every test in this class shares the one running MIDlet, so each test must leave it back
        // on the main menu.
        Phone.toMainMenu( "plain.jad" );
    }

    /**
     * The table shows as a type-3 menu; a score goes in at its rank and the table is saved.
     */
    @Test
    public void highScoresGoInByRankAndAreSaved() {
        Phone.mainMenu();
        // Four presses down from the first entry land on the fifth entry, index 4.
        for ( int i = 0; i < 4; ++i ) {
            Phone.press( Phone.DOWN );
        }
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 5 );
        assertEquals( 3, SceneManager.currentMenu[1] );
        // 450 goes in at index 1, between 500 and 400, and pushes the last score out. 200 then
        // only equals the last score and gets -1, so a tie does not enter.
        assertEquals( 1, SceneManager.insertHighScore( 450 ) );
        assertEquals( -1, SceneManager.insertHighScore( 200 ) );
        // Clearing the array before loading proves the table comes back from storage and not from
        // memory.
        Engine.highScores = new int[5];
        Engine.loadSettings();
        assertEquals( "[500, 450, 400, 300, 200]", Arrays.toString( Engine.highScores ) );
        // The new entry at index 1 is stored with an empty name.
        assertEquals( "[AAA, , BBB, CCC, DDD]", Arrays.toString( Engine.highScoreNames ) );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
    }

    /**
     * One key press latched as the game loop does it, then handed to handleTextKeys.
     */
    private static void type(final int key, final StringBuffer buffer) {
        // Holding the canvas lock keeps the game thread from latching or resetting keys between
        // these steps.
        synchronized ( GameCanvas.instance ) {
            GameCanvas.instance.keyPressed( key );
            GameCanvas.latchKeys();
            SceneManager.handleTextKeys( buffer );
            // The key is never released here, so the latched state is cleared for the next call to
            // count as a fresh press.
            GameCanvas.resetKeys();
        }
    }

    /**
     * Multi-tap letters, the length limit, delete, and digits in mode 1.
     */
    @Test
    public void textEntryTypesLettersAndDigits() {
        final StringBuffer name = new StringBuffer();
        SceneManager.inputMode = 2;
        SceneManager.maxInputLength = 3;
        // Four taps on one key leave a single "a", so repeated taps replace the letter instead of
        // adding one.
        for ( int i = 0; i < 4; ++i ) {
            type( 50, name );
        }
        assertEquals( "a", name.toString() );
        // Two taps on key 51 give its second letter. A different key then starts a new letter.
        type( 51, name );
        type( 51, name );
        type( 52, name );
        assertEquals( "aEG", name.toString() );
        // A fourth letter is dropped because maxInputLength is 3.
        type( 53, name );
        assertEquals( "aEG", name.toString() );
        // Key -3 deletes the last character.
        type( -3, name );
        assertEquals( "aE", name.toString() );
        SceneManager.inputMode = 1;
        // Key codes 48 to 57 are the digits '0' to '9', so in mode 1 key 57 enters '9'.
        type( 57, name );
        assertEquals( "aE9", name.toString() );
        // The input mode is static, so it is put back for the other tests.
        SceneManager.inputMode = 0;
    }

    /**
     * Digits double as the d-pad and fire; a press shows for one frame, the hold until release; the
     * soft keys trade sides when swapped.
     */
    @Test
    public void keyMasksAndSoftKeySwap() {
        synchronized ( GameCanvas.instance ) {
            GameCanvas.resetKeys();
            // Key 56 ('8') sets d-pad bit 2 and also reports digit 8.
            GameCanvas.instance.keyPressed( 56 );
            GameCanvas.latchKeys();
            assertEquals( 2, GameCanvas.getCurrentMask( 2 ) );
            assertEquals( 8, GameCanvas.getPressedDigit() );
            // A second latch with no new press clears the current bit but keeps the held bit.
            GameCanvas.latchKeys();
            assertEquals( 0, GameCanvas.getCurrentMask( 2 ) );
            assertEquals( 2, GameCanvas.getHeldMask( 2 ) );
            GameCanvas.instance.keyReleased( 56 );
            GameCanvas.latchKeys();
            assertEquals( 0, GameCanvas.getHeldMask( 2 ) );
            GameCanvas.softKeysSwapped = true;
            // With the soft keys swapped, key -6 reports the 0x40000 bit of the soft-key mask
            // 0x60000.
            GameCanvas.instance.keyPressed( -6 );
            GameCanvas.latchKeys();
            assertEquals( 0x40000, GameCanvas.getCurrentMask( 0x60000 ) );
            GameCanvas.clearSoftKeys();
            GameCanvas.setSoftKey( 3, 0 );
            assertEquals( 3, GameCanvas.getSoftKey( 0 ) );
            assertEquals( -1, GameCanvas.getSoftKey( 1 ) );
            // A negative value empties the slot, which then reads back as -1.
            GameCanvas.setSoftKey( -2, 0 );
            assertEquals( -1, GameCanvas.getSoftKey( 0 ) );
            GameCanvas.softKeysSwapped = false;
            GameCanvas.resetKeys();
            // This flag is cleared so that waitMenu waits until a menu has set its soft keys
            // again.
            SceneManager.softKeysSet = false;
        }
    }

    /**
     * The layout is a UTF header, three ints, the entry count, then per entry an int, a UTF, an
     * int and a UTF.
     */
    private static DataInputStream table(final int count, final int entries) throws IOException {
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream( bytes );
        out.writeUTF( "records" );
        out.writeInt( 5 );
        out.writeInt( 1 );
        // This third int is read back as minor.
        out.writeInt( 2 );
        // The count is written apart from the entries so that a table can claim more entries than
        // it holds.
        out.writeInt( count );
        for ( int i = 0; i < entries; ++i ) {
            // Codes run 10, 11, 12…, so entry 2 has code 12.
            out.writeInt( 10 + i );
            out.writeUTF( "player" + i );
            out.writeInt( i );
            out.writeUTF( "text" + i );
        }
        return new DataInputStream( new ByteArrayInputStream( bytes.toByteArray() ) );
    }

    /**
     * A whole table, a negative count, and a table cut short, which keeps its complete entries.
     */
    @Test
    public void dataTableLoadsWholeEntriesOnly() throws IOException {
        final DataTable data = new DataTable();
        assertEquals( 3, data.load( table( 3, 3 ) ) );
        assertEquals( "player2", data.labels[2] );
        assertEquals( 12, data.codes[2] );
        assertEquals( 2, data.minor );
        // A negative count fails with -1.
        assertEquals( -1, new DataTable().load( table( -1, 0 ) ) );
        final DataTable cut = new DataTable();
        // Four entries are claimed but only two are written. The load fails, yet count stays at
        // the two complete entries.
        assertEquals( -1, cut.load( table( 4, 2 ) ) );
        assertEquals( 2, cut.count );
        assertEquals( "text1", cut.texts[1] );
    }

    /**
     * A clip loads from whichever of its AMR, WAV or MIDI files there is, and not without one.
     */
    @Test
    public void clipsFallBackAcrossFileTypes() {
        final SoundPlayer player = new SoundPlayer();
        // Three slots mean indexes 0 to 2, so slot 3 below is refused even for a clip that exists.
        player.resize( 3 );
        assertTrue( player.loadClip( 0, "/theme_175" ) );
        assertTrue( player.loadClip( 1, "/tone" ) );
        assertFalse( player.loadClip( 2, "/missing" ) );
        assertFalse( player.loadClip( 3, "/theme_175" ) );
    }

    /**
     * Turning sound off while the device fails to stop a started clip drops that player.
     */
    @Test
    public void failedStopReleasesThePlayer() throws Exception {
        final SoundPlayer sound = new SoundPlayer();
        // The player field is set through reflection so that setEnabled meets a player whose stop
        // fails.
        final java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField( "player" );
        field.setAccessible( true );
        field.set( sound, java.lang.reflect.Proxy.newProxyInstance( Player.class.getClassLoader(), new Class[]{Player.class}, ( proxy, method, args ) -> {
            if ( method.getName().equals( "stop" ) ) {
                throw new MediaException( "device error" );
            }
            // Every other call answers null. A proxied method with a primitive return type would
            // then throw, so getState is answered with STARTED for stop to be tried.
            return method.getName().equals( "getState" ) ? Integer.valueOf( Player.STARTED ) : null;
        } ) );
        // Marked as playing so that turning sound off has a clip to stop.
        sound.playing = true;
        sound.setEnabled( false );
        assertFalse( sound.playing );
        assertEquals( null, field.get( sound ) );
    }
}
