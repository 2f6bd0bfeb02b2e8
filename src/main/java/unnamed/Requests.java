package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;

/**
 * The community server's read requests. Each sends its command, two ints and two strings, and
 * reads an int code first.
 */
public final class Requests {
    /**
     * The reply to one request, read whole, or null on a network failure.
     */
    private static DataInputStream send(final String command, final int a, final int b, final String s, final String t) {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        try {
            conn = Connections.open();
            // Protocol version 1.
            dos = Connections.openOutput( conn, 1 );
            dos.writeUTF( command );
            dos.writeInt( a );
            dos.writeInt( b );
            // writeUTF cannot take null, so a missing string is sent as empty.
            dos.writeUTF( s == null ? "" : s );
            dos.writeUTF( t == null ? "" : t );
            dis = Connections.openInput( conn );
            final ByteArrayOutputStream reply = new ByteArrayOutputStream();
            // The whole reply is read before the finally block closes the connection. The stream
            // returned lives in memory.
            for ( int c = dis.read(); c >= 0; c = dis.read() ) {
                reply.write( c );
            }
            return new DataInputStream( new ByteArrayInputStream( reply.toByteArray() ) );
        }
        catch ( Exception e ) {
            // Any failure, a non-200 status included, gives null.
            return null;
        }
        finally {
            Connections.close( dis, dos, conn );
        }
    }

    /**
     * The stream of a DataTable, or null when the request fails or the server refuses it.
     */
    public static DataInputStream open(final int table, final int kind, final String arg) {
        final DataInputStream dis = send( "M7GetTable", table, kind, arg, null );
        try {
            // Only a code above 0 is accepted. The stream returned is positioned just after the
            // code.
            if ( dis != null && dis.readInt() > 0 ) {
                return dis;
            }
        }
        catch ( Exception e ) {}
        return null;
    }

    /**
     * Appends the game's info for field to out; a negative result is a failure.
     */
    public static int fetchInfo(final int field, final String a, final String b, final StringBuffer out) {
        final DataInputStream dis = send( "M7GameInfo", field, 0, a, b );
        if ( dis == null ) {
            return -1;
        }
        try {
            final int code = dis.readInt();
            // A code of 0 still carries text here, unlike fetchField.
            if ( code >= 0 ) {
                out.append( dis.readUTF() );
            }
            // The server's code is returned unchanged, negative codes included.
            return code;
        }
        catch ( Exception e ) {
            return -1;
        }
    }

    /**
     * Appends the player's field to out: above 0 found, 0 none, -40 unknown player, -1 failure.
     */
    public static int fetchField(final String name, final StringBuffer out) {
        final DataInputStream dis = send( "M7GetField", 0, 0, name, null );
        if ( dis == null ) {
            return -1;
        }
        try {
            final int code = dis.readInt();
            if ( code > 0 ) {
                out.append( dis.readUTF() );
            }
            return code;
        }
        catch ( Exception e ) {
            return -1;
        }
    }
}
