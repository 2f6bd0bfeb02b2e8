package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.File;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The operator build against the community server stand-in, started on a free
 * localhost port; the requests in order, the server stopped last.
 */
@FixMethodOrder( MethodSorters.NAME_ASCENDING )
public class OperatorTest {
    private static Process server;
    private static String url;

    @BeforeClass
    public static void start() throws Exception {
        // The socket only finds a free port and is closed again, so the server can bind that port.
        try ( ServerSocket socket = new ServerSocket( 0 ) ) {
            url = "http://127.0.0.1:" + socket.getLocalPort() + "/";
        }
        server = new ProcessBuilder( System.getProperty( "java.home" ) + "/bin/java", "stubs/CommunityServer.java", url.replaceAll( ".*:|/", "" ) ).redirectErrorStream( true ).start();
        // This blocks until the server has written its first line, before the phone contacts it.
        new BufferedReader( new InputStreamReader( server.getInputStream() ) ).readLine();
        final File jad = File.createTempFile( "operator", ".jad" );
        // These attributes, appended to the plain JAD, make the operator build that talks to the
        // server.
        Files.write( jad.toPath(), ( new String( Files.readAllBytes( new File( Phone.class.getResource( "/plain.jad" ).getPath() ).toPath() ) )
                + "UNITYDEPLOYED: 1\nOPERATORCOMMUNITY: SPR\nCOMMUNITY-URL: " + url + "\n" ).getBytes() );
        Phone.start( jad.getPath() );
    }

    @AfterClass
    public static void stop() {
        // Test job16c already stops the server; this stop covers runs that end earlier.
        server.destroy();
    }

    /**
     * Runs one request from the main menu, as the game's own thread does.
     */
    private static void request(final int type, final String first, final String second, final int number) throws InterruptedException {
        Phone.mainMenu();
        final NetworkTask task = new NetworkTask( type, first, second, number );
        // Creating the task locks input, and the finished task must unlock it.
        assertTrue( SceneManager.inputLocked );
        task.start();
        task.join();
        assertFalse( SceneManager.inputLocked );
    }

    /**
     * The message screen shows text id; any key then opens menu.
     */
    private static void message(final int id, final int menu) {
        Phone.waitMenu( 10 );
        assertEquals( TextTable.getText( id ), GameState.message.toString() );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( menu );
    }

    /**
     * At the first start a phone new to the server is an unknown player (menu 18); the
     * menus carry the operator's entries; asked again, a known phone without a name plays as guest.
     */
    @Test
    public void job15FirstStartAsksTheNickname() throws Exception {
        // A phone the server does not know lands on menu 18 at its first start.
        Phone.waitMenu( 18 );
        assertTrue( NetworkTask.isOperatorBuild );
        Phone.mainMenu();
        assertEquals( "10 2 12 13 14 16 38", Phone.entries() );
        // Up from the first entry wraps to the last one, 38, which opens menu 19.
        Phone.press( Phone.UP );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 19 );
        assertEquals( "195 198 0", Phone.entries() );
        request( 13, null, null, 0 );
        message( 149, 0 );
        assertEquals( "guest", NetworkTask.userName.toString() );
    }

    private static void registerElsewhere(final String name) throws Exception {
        final HttpURLConnection conn = (HttpURLConnection) new URL( url ).openConnection();
        conn.setDoOutput( true );
        try ( DataOutputStream out = new DataOutputStream( conn.getOutputStream() ) ) {
            // This writes the same request form as the phone does, so "bob" is taken by another
            // device.
            out.writeInt( 1 );
            out.writeUTF( "another phone" );
            out.writeUTF( "M7Register" );
            out.writeUTF( name );
            out.writeUTF( "secret" );
        }
        assertEquals( 200, conn.getResponseCode() );
    }

    /**
     * Registration: the four refusals lead to menu 24; a taken name stays free of the
     * phone; the accepted name is stored and then found at the next nickname check.
     */
    @Test
    public void job16aRegisterRefusesThenStores() throws Exception {
        // The refusals are an empty name, a name taken elsewhere, a name with a space, and a short
        // password.
        request( 14, "", "pass", 0 );
        message( 152, 24 );
        registerElsewhere( "bob" );
        request( 14, "bob", "pass", 0 );
        message( 153, 24 );
        request( 14, "b b", "pass", 0 );
        message( 154, 24 );
        request( 14, "ann", "pw", 0 );
        message( 155, 24 );
        assertFalse( NetworkTask.completed );
        request( 14, "ann", "pass", 0 );
        message( 156, 0 );
        assertTrue( NetworkTask.completed );
        assertEquals( "ann", GameContext.readUserName().toString() );
        // The next nickname check finds "ann" and leads to menu 17.
        request( 13, null, null, 0 );
        Phone.waitMenu( 17 );
        assertEquals( "ann", NetworkTask.userName.toString() );
    }

    /**
     * Rating, game info, recommending and the two record tables, each to its message or
     * menu.
     */
    @Test
    public void job16bRequestsReachTheirScreens() throws Exception {
        request( 11, null, null, 4 );
        Phone.waitMenu( 23 );
        assertEquals( TextTable.getText( 158 ), GameContext.panel.slots[5].toString() );
        request( 11, null, null, 9 );
        message( 157, 0 );
        request( 18, null, null, 1 );
        message( 169, 0 );
        request( 18, null, null, 0 );
        Phone.waitMenu( 10 );
        // One entry of 4 shows as "4.0/5 (1)".
        assertEquals( "4.0/5 (1)", GameState.message.toString() );
        request( 18, null, null, 7 );
        message( 168, 0 );
        request( 12, null, null, 0 );
        message( 151, 0 );
        request( 19, null, null, 0 );
        assertEquals( 1, NetworkTask.gameData.count );
        assertEquals( "ann", NetworkTask.gameData.labels[0] );
        assertEquals( 4, NetworkTask.gameData.levels[0] );
        assertEquals( 1, NetworkTask.recommendData.count );
        assertEquals( TextTable.getText( 166 ), GameState.message.toString() );
        assertEquals( 0, GameCanvas.getSoftKey( 1 ) );
    }

    /**
     * With the server gone: each request reaches its failure message; registration falls
     * back to a guest.
     */
    @Test
    public void job16cFailuresReachTheirMessages() throws Exception {
        // Waiting for the process makes sure the port is closed before the requests go out.
        server.destroy();
        server.waitFor();
        request( 11, null, null, 4 );
        message( 157, 0 );
        request( 12, null, null, 0 );
        message( 150, 0 );
        request( 19, null, null, 0 );
        message( 180, 0 );
        request( 18, null, null, 0 );
        message( 168, 0 );
        // Registration with no server falls back to a guest, with the same message 149 as job15.
        request( 14, "ann", "pass", 0 );
        message( 149, 0 );
        assertTrue( NetworkTask.guestMode );
        assertFalse( NetworkTask.completed );
    }
}
