package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;

import org.junit.Test;

/**
 * The first start runs the language menu, the sound question, the logos, the intro and the
 * title into the main menu; a later start remembers the language.
 */
public class StartTest {
    @Test
    public void firstStartReachesTheMainMenu() {
        Phone.start( "plain.jad" );
        // The language menu comes first; one entry down and fire must leave the language that the
        // last check below expects to be 2.
        Phone.waitMenu( 4 );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 3 );
        // Text 10 is already in the chosen language once menu 3 shows.
        assertEquals( "Nouvelle partie", TextTable.getText( 10 ) );
        Phone.press( Phone.FIRE );
        Phone.waitFor( "the logos", () -> SceneManager.state == 69 );
        Phone.waitFor( "the splash", () -> SceneManager.state == 1 );
        Phone.waitFor( "the intro", () -> SceneManager.state == 2 );
        Phone.waitFor( "the title", () -> SceneManager.state == 3 );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 0 );
        assertEquals( 2, Engine.language );
    }

    /**
     * Each start is a phone VM of its own, the record stores kept in files between them.
     */
    @Test
    public void laterStartRemembersTheLanguage() throws Exception {
        // Both child VMs get this directory as user.home, so the second one finds the record files
        // the first one wrote, and neither sees files from earlier runs.
        final File home = Files.createTempDirectory( "phone" ).toFile();
        // The first start shows menu 4, the language menu, and then picks the entry three down.
        assertEquals( "4", startPhone( home, "3" ) );
        // The second start opens straight at menu 3, and text 25 comes out in the language that
        // the first start stored.
        assertEquals( "3 Sprache", startPhone( home, "" ) );
    }

    /**
     * In a child VM: starts the phone, reports the first menu, then chooses the language that many
     * entries down when a number is given.
     */
    public static void main(final String[] args) {
        // With "--rms file" the record stores live in files, so the choice outlasts this VM.
        Phone.start( "plain.jad", "--rms", "file" );
        Phone.waitFor( "a menu", () -> SceneManager.state == 4 && !SceneManager.sequenceActive && SceneManager.softKeysSet );
        // Text 25 is printed only when no choice follows, so the parent can tell which language
        // was restored.
        System.out.println( "menu " + SceneManager.currentMenu[0] + ( args.length > 0 ? "" : " " + TextTable.getText( 25 ) ) );
        if ( args.length > 0 ) {
            for ( int n = 0; n < Integer.parseInt( args[0] ); ++n ) {
                Phone.press( Phone.DOWN );
            }
            Phone.press( Phone.FIRE );
            Phone.waitMenu( 3 );
        }
        // Exit at once so that no thread left running keeps the VM alive; the parent asserts this
        // exit code of 0.
        System.exit( 0 );
    }

    private static String startPhone(final File home, final String entry) throws Exception {
        // This runs the same JDK and classpath and starts this class's main in a new VM.
        final ProcessBuilder builder = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "-Duser.home=" + home, "-cp", System.getProperty( "java.class.path" ),
                StartTest.class.getName() );
        if ( !entry.isEmpty() ) {
            builder.command().add( entry );
        }
        // Errors are merged into the same stream, and all of it is read to the end before waitFor,
        // so the child never blocks on a full pipe.
        final Process process = builder.redirectErrorStream( true ).start();
        String menu = null;
        try ( BufferedReader out = new BufferedReader( new InputStreamReader( process.getInputStream() ) ) ) {
            for ( String line = out.readLine(); line != null; line = out.readLine() ) {
                if ( line.startsWith( "menu " ) ) {
                    // The last menu line wins, and the method returns null if none is printed.
                    menu = line.substring( 5 );
                }
            }
        }
        assertEquals( 0, process.waitFor() );
        return menu;
    }
}
