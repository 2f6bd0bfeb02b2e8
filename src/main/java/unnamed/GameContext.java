/*
 * Builds and drives the engine once the canvas is shown. init reads the screen size, settings, the
 * chosen language's texts, every sound clip and images 0 to 8, then starts the splash scene.
 * showNotify starts one loop thread, which each frame latches keys and updates the current scene
 * under the canvas lock, then repaints and sleeps out the rest of 60 ms. paint holds the same
 * lock, so a scene's update and paint never run at once. Images 9 to 19 load later, one per step
 * through updateLoading and continueLoading, and the player's name is kept in its own record
 * store.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.ByteArrayInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The canvas the MIDlet shows: it loads the engine, runs the frame loop and passes the phone's
 * show and hide events on.
 */
public final class GameContext extends Engine implements Runnable {
    public static MIDlet midlet;
    public static Random random = new Random();
    public static int messageId;
    public static boolean networkBusy;
    public static boolean sceneStarted;
    public static boolean resourcesLoaded = false;
    public static boolean loadingBusy = false;
    public static boolean loadingDone = false;
    public static final Panel panel = new Panel();
    /**
     * Starts at 9 because init has already loaded images 0 to 8.
     */
    private static int loadIndex = 9;
    private static Thread loop;
    private static final int FRAME_MILLIS = 60;
    private static final String USER = "user";
    /**
     * Indexed by Engine.language; 0 (no language chosen yet) falls back to the same English file
     * as 1.
     */
    private static final String[] languageFiles = { "/en.dat", "/en.dat", "/fr.dat", "/it.dat", "/de.dat", "/es.dat" };

    /**
     * Texts that a reply leaves for the screens; slot 5 holds the rating answer.
     */
    public static final class Panel {
        public final StringBuffer[] slots = { new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer(), new StringBuffer() };
    }

    public GameContext(final MIDlet midlet) {
        GameContext.midlet = midlet;
        GameCanvas.instance = this;
    }

    public void init() {
        Engine.screenWidth = getWidth();
        Engine.screenHeight = getHeight();
        // Settings must load before the text table, because they choose the language file.
        loadSettings();
        Engine.textTable = new TextTable();
        Engine.textTable.loadFile( languageFiles[Engine.language] );
        Engine.soundPlayer = new SoundPlayer();
        Engine.soundPlayer.resize( SoundPlayer.clipNames.length );
        for ( int i = 0; i < SoundPlayer.clipNames.length; ++i ) {
            Engine.soundPlayer.loadClip( i, SoundPlayer.clipNames[i] );
        }
        Engine.soundPlayer.setEnabled( Engine.soundOn );
        Engine.infoUrl = midlet.getAppProperty( "MIDlet-Info-URL" );
        for ( int i = 0; i <= 8; ++i ) {
            Engine.images[i] = loadImage( i );
        }
        Engine.setScene( new SplashScreen(), true );
    }

    /**
     * A missing or undecodable image yields null instead of stopping start-up.
     */
    private static Image loadImage(final int n) {
        try {
            return Image.createImage( "/" + n + ".png" );
        }
        catch ( Exception e ) {
            return null;
        }
    }

    public void showNotify() {
        // A second show while the loop is alive keeps the one existing thread.
        if ( GameContext.loop == null ) {
            GameContext.loop = new Thread( this );
            GameContext.loop.start();
        }
    }

    public void hideNotify() {
        // Hiding the canvas pauses the game through the same overlay as the back key.
        goBack();
        if ( Engine.soundPlayer != null ) {
            Engine.soundPlayer.stopPlayback();
        }
    }

    /**
     * Stops the frame loop and the sound, and saves the settings.
     */
    public static void shutdown() {
        // Clearing the field makes the loop's identity check fail on its next pass, which ends the
        // thread.
        GameContext.loop = null;
        if ( Engine.soundPlayer != null ) {
            Engine.soundPlayer.stopPlayback();
        }
        Engine.refreshMenu();
    }

    public void run() {
        final Thread self = Thread.currentThread();
        while ( GameContext.loop == self ) {
            final long start = System.currentTimeMillis();
            synchronized ( GameCanvas.instance ) {
                GameCanvas.latchKeys();
                Engine.currentScene.update();
            }
            repaint();
            serviceRepaints();
            try {
                // The sleep fills the frame out to 60 ms, with a 10 ms floor: 45 ms of work sleeps
                // 15 ms, and 70 ms of work still sleeps 10 ms.
                Thread.sleep( Math.max( 10L, FRAME_MILLIS - ( System.currentTimeMillis() - start ) ) );
            }
            catch ( InterruptedException e ) {}
        }
    }

    protected void paint(final Graphics g) {
        synchronized ( GameCanvas.instance ) {
            Engine.currentScene.paint( g );
            GameCanvas.paintSoftKeys( g );
        }
    }

    /**
     * Opens the pause overlay; the scene's next update loads its pause menu.
     */
    public static void goBack() {
        Engine.resumeText.setLength( 0 );
        Engine.resumeText.append( TextTable.getText( 43 ) );
        Engine.paused = true;
        Engine.pauseRequested = true;
    }

    /**
     * Loads the next game image, 9 to 19, one an update; images once loaded stay.
     */
    public static void updateLoading() {
        // Loads at most one image per call; the same index is reloaded until continueLoading
        // advances it.
        if ( !GameContext.resourcesLoaded && GameContext.loadIndex < Engine.images.length ) {
            GameContext.loadingBusy = true;
            Engine.images[GameContext.loadIndex] = loadImage( GameContext.loadIndex );
            GameContext.loadingBusy = false;
        }
        // Done once every slot up to the array end has been reached, or when resources are flagged
        // as already loaded.
        GameContext.loadingDone = GameContext.resourcesLoaded || GameContext.loadIndex >= Engine.images.length;
    }

    public static void continueLoading() {
        ++GameContext.loadIndex;
    }

    public static void paintLoading(final Graphics g) {
        g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );
        g.setColor( 0 );
        g.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight );
        final int width = Engine.screenWidth - 40;
        g.setColor( 0xffffff );
        g.drawRect( 20, Engine.screenHeight >> 1, width, 8 );
        // The fill is (loadIndex - 9) of the 11 late images; on a 176 px screen at index 14 it is
        // 136 * 5 / 11 = 61 px.
        g.fillRect( 20, Engine.screenHeight >> 1, width * ( GameContext.loadIndex - 9 ) / ( Engine.images.length - 9 ), 8 );
    }

    /**
     * The player's registered name, or null when none is stored.
     */
    public static StringBuffer readUserName() {
        final byte[] data = readRecord( USER );
        try {
            // readUTF matches the writeUTF in setUserName; a corrupt record gives null through the
            // catch.
            return data == null ? null : new StringBuffer( new DataInputStream( new ByteArrayInputStream( data ) ).readUTF() );
        }
        catch ( Exception e ) {
            return null;
        }
    }

    public static void setUserName(final StringBuffer name) {
        try {
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            new DataOutputStream( bytes ).writeUTF( name.toString() );
            // Failures are swallowed, so the name may silently stay unsaved.
            writeRecord( USER, bytes.toByteArray() );
        }
        catch ( Exception e ) {}
    }
}
