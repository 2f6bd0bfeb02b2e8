package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

/**
 * HTTP POST connections to the community server, whose URL is the JAD property COMMUNITY-URL.
 * A request starts with the protocol version and the phone's platform name, which the server
 * knows the player by.
 */
public final class Connections {
    public static String url;

    public static void configure(final MIDlet midlet) {
        // Stays null when the JAD has no COMMUNITY-URL property.
        Connections.url = midlet.getAppProperty( "COMMUNITY-URL" );
    }

    public static HttpConnection open() throws IOException {
        final HttpConnection conn = (HttpConnection)Connector.open( Connections.url );
        // The method has to be set before the output stream is opened.
        conn.setRequestMethod( HttpConnection.POST );
        return conn;
    }

    public static DataOutputStream openOutput(final HttpConnection conn, final int version) throws IOException {
        final DataOutputStream dos = conn.openDataOutputStream();
        final String platform = System.getProperty( "microedition.platform" );
        dos.writeInt( version );
        // writeUTF cannot take null, so a phone without a platform name sends an empty string.
        dos.writeUTF( platform == null ? "" : platform );
        return dos;
    }

    /**
     * Sends the request; the reply starts with an int code.
     */
    public static DataInputStream openInput(final HttpConnection conn) throws IOException {
        // Asking for the code sends the request. Any status but 200 becomes an IOException, so
        // callers see it as a network failure.
        if ( conn.getResponseCode() != HttpConnection.HTTP_OK ) {
            throw new IOException( "HTTP " + conn.getResponseCode() );
        }
        return conn.openDataInputStream();
    }

    public static void close(final DataInputStream dis, final DataOutputStream dos, final HttpConnection conn) {
        // Streams are closed before their connection, and errors while closing are dropped.
        try {
            if ( dos != null ) {
                dos.close();
            }
            if ( dis != null ) {
                dis.close();
            }
            if ( conn != null ) {
                conn.close();
            }
        }
        catch ( IOException e ) {}
    }
}
