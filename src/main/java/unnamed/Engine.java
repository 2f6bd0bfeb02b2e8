/*
 * Static state shared by the whole game, plus helpers for it: reading packed int records from
 * resources, running a timed track (a clip plus a black wipe counted in updates), word-wrapping
 * dialog text and persisting settings in a record store. setSequence starts a track, updateGame
 * advances it once per update, paintGame draws its wipe, and clearState ends it. refreshMenu and
 * loadSettings write and read the same fields in the same order, so a change to one must be
 * matched in the other.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * The engine's shared state and services: screen, images, text, sound, scenes, the tracks of
 * /seq.bin and the saved settings. GameContext is the canvas that runs it.
 */
public abstract class Engine extends GameCanvas {
    /**
     * Set from the canvas size when GameContext initialises; layout code divides and centres by
     * these values.
     */
    public static int screenWidth;
    public static int screenHeight;
    /**
     * Indexed by file number: GameContext loads 0 to 8 at start-up and 9 to 19 one per loading
     * update; a slot stays null if its image failed to load.
     */
    public static final Image[] images = new Image[20];
    public static TextTable textTable;
    public static SoundPlayer soundPlayer;
    public static boolean soundOn = true;
    public static boolean soundAvailable;
    public static Scene currentScene;
    public static boolean paused = false;
    public static boolean pauseRequested = false;
    public static StringBuffer resumeText = new StringBuffer();
    /**
     * Saved settings: the language (0 not chosen yet, 1 to 5), the level reached and the high
     * score table.
     */
    public static int language = 0;
    public static int progress = 0;
    /**
     * These defaults stand until loadSettings finds a saved table, which replaces both arrays with
     * the saved length.
     */
    public static int[] highScores = { 500, 400, 300, 200, 100 };
    public static StringBuffer[] highScoreNames = { new StringBuffer( "AAA" ), new StringBuffer( "BBB" ), new StringBuffer( "CCC" ), new StringBuffer( "DDD" ), new StringBuffer( "EEE" ) };
    public static String infoUrl;
    public static int currentSceneId;
    public static int menuLevel = 3;
    public static boolean inMenu;
    public static boolean showBusy;
    public static boolean repaintPending;
    public static boolean redrawRequested;
    public static boolean forceRedraw;
    public static int subMode;
    public static boolean sequenceRunning = false;
    public static boolean sequenceDone = false;
    /**
     * The current track, { id, clip, frames }, and the updates it has run.
     */
    private static short[] track;
    /**
     * Counts updates since setSequence and is compared against track[2], the frame count.
     */
    private static int trackFrame;
    /**
     * True before any track and after clearState; while it is set, isSequenceValid reports false
     * for every track.
     */
    private static boolean trackCleared = true;
    /**
     * Empty until showDialog fills it, so drawMessage draws nothing before then.
     */
    private static StringBuffer[] messageLines = new StringBuffer[0];
    private static int messageMargin;
    private static final String SETTINGS = "settings";

    public static void setScene(final Scene scene, final boolean resetKeys) {
        Engine.currentScene = scene;
        if ( resetKeys ) {
            GameCanvas.resetKeys();
        }
    }

    public static void applyScene() {
        Engine.paused = false;
    }

    public static void clearPending() {
        GameCanvas.resetKeys();
    }

    public static boolean isAnyKeyPressed() {
        return GameCanvas.getCurrentMask( -1 ) != 0;
    }

    /**
     * Record n of the file as shorts; null when the file has no record n.
     */
    public static short[] readSequence(final String file, final int id) {
        // Each int is narrowed to a short, keeping its low 16 bits, so values outside -32768 to
        // 32767 wrap.
        final int[] values = readFrames( file, id );
        if ( values == null ) {
            return null;
        }
        final short[] result = new short[values.length];
        for ( int i = 0; i < values.length; ++i ) {
            result[i] = (short)values[i];
        }
        return result;
    }

    /**
     * The file holds an int count, then per record an int length and that many ints.
     */
    public static int[] readFrames(final String file, final int id) {
        // A missing resource gives null rather than an exception.
        final InputStream stream = Engine.class.getResourceAsStream( file );
        if ( stream == null ) {
            return null;
        }
        final DataInputStream in = new DataInputStream( stream );
        try {
            // Records are scanned in order: with count 3, lengths 2, 4 and 1, and id 2, the scan
            // skips 8 and then 16 bytes and reads one int. A negative or too-large id ends the
            // loop and gives null.
            final int count = in.readInt();
            for ( int n = 0; n < count; ++n ) {
                final int length = in.readInt();
                if ( n == id ) {
                    final int[] values = new int[length];
                    for ( int i = 0; i < length; ++i ) {
                        values[i] = in.readInt();
                    }
                    return values;
                }
                in.skipBytes( length * 4 );
            }
        }
        catch ( IOException e ) {}
        finally {
            try {
                in.close();
            }
            catch ( IOException e ) {}
        }
        return null;
    }

    /**
     * Makes the track current, plays its clip (-1: none) and runs it for its frame count.
     */
    public static void setSequence(final short[] sequence) {
        Engine.track = sequence;
        Engine.trackFrame = 0;
        Engine.trackCleared = false;
        Engine.sequenceRunning = true;
        Engine.sequenceDone = false;
        // sequence[1] is the clip index; a negative value plays nothing but the wipe still runs.
        if ( SoundPlayer.enabled && sequence[1] >= 0 ) {
            Engine.soundPlayer.play( sequence[1] );
        }
    }

    public static void updateGame() {
        // The pre-increment means a track of 20 frames finishes on its 20th update, which then
        // sets sequenceDone.
        if ( Engine.sequenceRunning && ++Engine.trackFrame >= Engine.track[2] ) {
            Engine.sequenceRunning = false;
            Engine.sequenceDone = true;
        }
    }

    /**
     * The track's wipe: a black band that grows down the screen as the track runs.
     */
    public static void paintGame(final Graphics g) {
        if ( Engine.sequenceRunning ) {
            g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );
            g.setColor( 0 );
            // The band's height is screenHeight * trackFrame / frames, multiplied first so integer
            // division keeps precision; for example, 208 px at frame 5 of 20 gives 52 px.
            g.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight * Engine.trackFrame / Engine.track[2] );
        }
    }

    public static boolean isSequenceValid(final short[] sequence) {
        // Only the ids at index 0 are compared, so two different arrays with the same id count as
        // the same track.
        return !Engine.trackCleared && Engine.track[0] == sequence[0];
    }

    public static void clearState() {
        Engine.trackCleared = true;
        Engine.sequenceRunning = false;
        Engine.sequenceDone = false;
        if ( SoundPlayer.enabled ) {
            Engine.soundPlayer.stopPlayback();
        }
    }

    public static void restart() {
        // Replays the current track from frame 0, including its clip; setSequence must have been
        // called before.
        setSequence( Engine.track );
    }

    public static void prepareSequence(final short[] sequence) {
        if ( SoundPlayer.enabled && sequence[1] >= 0 ) {
            // Loads the clip ahead of play so setSequence can start it without waiting.
            Engine.soundPlayer.loadClip( sequence[1], SoundPlayer.clipNames[sequence[1]] );
        }
    }

    /**
     * Wraps the text at spaces into at most maxLines lines that fit between the margins, and sets
     * the right soft key (-1 hides it).
     */
    public static void showDialog(final int maxLines, final int margin, final StringBuffer text, final int rightSoftKey) {
        // Usable width is the screen less both margins; for example, 176 - 28 = 148 px.
        final int width = Engine.screenWidth - ( margin << 1 );
        final StringBuffer[] lines = new StringBuffer[maxLines];
        final String s = text.toString();
        StringBuffer line = new StringBuffer();
        int count = 0;
        // The loop stops once maxLines lines are full, and any remaining words are dropped.
        for ( int i = 0; i < s.length() && count < maxLines; ) {
            int end = s.indexOf( ' ', i );
            if ( end < 0 ) {
                end = s.length();
            }
            final String word = s.substring( i, end );
            final int length = line.length();
            line.append( length > 0 ? " " : "" ).append( word );
            // The length check keeps a word on a line it starts even when that word alone is wider
            // than the limit.
            if ( length > 0 && Engine.textTable.measure( line ) > width ) {
                // Cutting back to the old length removes both the word and its space; the word
                // then starts the next line.
                line.setLength( length );
                lines[count++] = line;
                line = new StringBuffer( word );
            }
            // end + 1 steps over the separating space, or past the end of the text after the last
            // word.
            i = end + 1;
        }
        // The last partial line is kept only if a line slot remains.
        if ( line.length() > 0 && count < maxLines ) {
            lines[count++] = line;
        }
        Engine.messageLines = new StringBuffer[count];
        // Copying into an exact-sized array lets drawMessage loop over every entry without null
        // checks.
        System.arraycopy( lines, 0, Engine.messageLines, 0, count );
        Engine.messageMargin = margin;
        GameCanvas.setSoftKey( rightSoftKey, 1 );
    }

    public static void drawMessage(final Graphics g, int y) {
        // Lines are drawn one lineHeight apart from the given y, at the margin saved by
        // showDialog.
        for ( int i = 0; i < Engine.messageLines.length; ++i, y += Engine.textTable.lineHeight ) {
            Engine.textTable.drawText( g, Engine.messageMargin, y, Engine.messageLines[i] );
        }
    }

    /**
     * Saves the language, the level reached, the sound setting and the high scores.
     */
    public static void refreshMenu() {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            final DataOutputStream out = new DataOutputStream( bytes );
            out.writeInt( Engine.language );
            out.writeInt( Engine.progress );
            out.writeBoolean( Engine.soundOn );
            // The count is written first so loadSettings can size the arrays before reading the
            // entries.
            out.writeInt( Engine.highScores.length );
            for ( int i = 0; i < Engine.highScores.length; ++i ) {
                out.writeInt( Engine.highScores[i] );
                out.writeUTF( Engine.highScoreNames[i].toString() );
            }
            writeRecord( SETTINGS, bytes.toByteArray() );
        }
        catch ( Exception e ) {}
    }

    protected static void loadSettings() {
        final byte[] data = readRecord( SETTINGS );
        // With no stored record, the defaults declared above remain in effect.
        if ( data == null ) {
            return;
        }
        try {
            final DataInputStream in = new DataInputStream( new ByteArrayInputStream( data ) );
            Engine.language = in.readInt();
            Engine.progress = in.readInt();
            Engine.soundOn = in.readBoolean();
            final int count = in.readInt();
            Engine.highScores = new int[count];
            Engine.highScoreNames = new StringBuffer[count];
            for ( int i = 0; i < count; ++i ) {
                Engine.highScores[i] = in.readInt();
                Engine.highScoreNames[i] = new StringBuffer( in.readUTF() );
            }
        }
        catch ( IOException e ) {}
    }

    /**
     * The first record of the named store, or null when there is none.
     */
    protected static byte[] readRecord(final String name) {
        RecordStore store = null;
        try {
            store = RecordStore.openRecordStore( name, false );
            // Record ids in a record store start at 1, and only that first record is used. Opening
            // with false throws when the store does not exist, which the catch turns into null.
            return store.getNumRecords() > 0 ? store.getRecord( 1 ) : null;
        }
        catch ( Exception e ) {
            return null;
        }
        finally {
            closeStore( store );
        }
    }

    protected static void writeRecord(final String name, final byte[] data) throws Exception {
        // Passing true creates the store on the first save.
        final RecordStore store = RecordStore.openRecordStore( name, true );
        try {
            // An existing record 1 is overwritten in place; otherwise addRecord writes the first
            // record of the new store.
            if ( store.getNumRecords() > 0 ) {
                store.setRecord( 1, data, 0, data.length );
            }
            else {
                store.addRecord( data, 0, data.length );
            }
        }
        finally {
            // The store is closed even when writing throws, and the exception still reaches the
            // caller.
            closeStore( store );
        }
    }

    private static void closeStore(final RecordStore store) {
        try {
            if ( store != null ) {
                store.closeRecordStore();
            }
        }
        catch ( Exception e ) {}
    }
}
