import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the operator community server, which is not to be had: a plain JDK HTTP server that
 * answers the game's requests from what they send and keeps the players in memory.
 * Run: java stubs/CommunityServer.java PORT
 *
 * A request is a POST body: int version, UTF phone, UTF command, then the command's arguments.
 * The reply starts with an int code. The phone's name is who the server knows a player by.
 */
public class CommunityServer {
    private final Map<String, String> nicknames = new LinkedHashMap<>();
    private final Map<String, Integer> ratings = new LinkedHashMap<>();
    private final List<String> recommenders = new ArrayList<>();

    public static void main(String[] args) throws IOException {
        CommunityServer community = new CommunityServer();
        HttpServer server = HttpServer.create( new InetSocketAddress( "127.0.0.1", Integer.parseInt( args[0] ) ), 0 );
        server.createContext( "/", community::handle );
        server.start();
        System.out.println( "community server on port " + args[0] );
    }

    private void handle(HttpExchange exchange) throws IOException {
        if ( !exchange.getRequestMethod().equals( "POST" ) ) {
            exchange.sendResponseHeaders( 405, -1 );
            exchange.close();
            return;
        }
        byte[] body = readAll( exchange.getRequestBody() );
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            DataInputStream in = new DataInputStream( new ByteArrayInputStream( body ) );
            in.readInt();
            String phone = in.readUTF();
            String command = in.readUTF();
            synchronized ( this ) {
                answer( command, phone, in, new DataOutputStream( bytes ) );
            }
        }
        catch ( IOException e ) {
            exchange.sendResponseHeaders( 400, -1 );
            exchange.close();
            return;
        }
        exchange.sendResponseHeaders( 200, bytes.size() );
        exchange.getResponseBody().write( bytes.toByteArray() );
        exchange.close();
    }

    private void answer(String command, String phone, DataInputStream in, DataOutputStream out) throws IOException {
        switch ( command ) {
            case "M7Register": {
                String name = in.readUTF();
                String password = in.available() > 0 ? in.readUTF() : null;
                out.writeInt( register( phone, name, password ) );
                break;
            }
            case "M7RateGame": {
                int rating = in.readInt();
                if ( rating >= 1 && rating <= 5 ) {
                    ratings.put( phone, rating );
                    out.writeInt( ratings.size() );
                }
                else {
                    out.writeInt( 0 );
                }
                break;
            }
            case "M7RecommendGame": {
                recommenders.add( phone );
                out.writeInt( recommenders.size() );
                out.writeInt( recommenders.size() );
                for ( String recommender : recommenders ) {
                    out.writeUTF( nameOf( recommender ) );
                }
                break;
            }
            case "M7GetField":
            case "M7GetTable":
            case "M7GameInfo": {
                int a = in.readInt();
                int b = in.readInt();
                String s = in.readUTF();
                in.readUTF();
                if ( command.equals( "M7GetField" ) ) {
                    field( phone, s, out );
                }
                else if ( command.equals( "M7GetTable" ) ) {
                    table( a, b, out );
                }
                else {
                    info( a, out );
                }
                break;
            }
            default:
                out.writeInt( -1 );
        }
    }

    /**
     * 1 registered; -1000 no name, -1001 name taken, -1002 a name of other than letters, digits
     * and _, -1003 a password shorter than four.
     */
    private int register(String phone, String name, String password) {
        if ( name.isEmpty() ) {
            return -1000;
        }
        if ( !name.matches( "[A-Za-z0-9_]+" ) ) {
            return -1002;
        }
        for ( Map.Entry<String, String> player : nicknames.entrySet() ) {
            if ( player.getValue().equalsIgnoreCase( name ) && !player.getKey().equals( phone ) ) {
                return -1001;
            }
        }
        if ( password != null && password.length() < 4 ) {
            return -1003;
        }
        nicknames.put( phone, name );
        return 1;
    }

    /**
     * The nickname: -40 for a phone not seen before (it is then known), 0 for a known phone with
     * none, else 1 and the name.
     */
    private void field(String phone, String name, DataOutputStream out) throws IOException {
        if ( !name.equals( "nickname" ) ) {
            out.writeInt( -1 );
        }
        else if ( !nicknames.containsKey( phone ) ) {
            nicknames.put( phone, "" );
            out.writeInt( -40 );
        }
        else if ( nicknames.get( phone ).isEmpty() ) {
            out.writeInt( 0 );
        }
        else {
            out.writeInt( 1 );
            out.writeUTF( nicknames.get( phone ) );
        }
    }

    /**
     * Table 0 holds the ratings by player, table -1 the recommendations, as DataTable reads them.
     */
    private void table(int table, int kind, DataOutputStream out) throws IOException {
        List<String> phones = new ArrayList<>( table == 0 ? ratings.keySet() : recommenders );
        if ( table != 0 && table != -1 ) {
            out.writeInt( 0 );
            return;
        }
        out.writeInt( 1 );
        out.writeUTF( table == 0 ? "ratings" : "recommendations" );
        out.writeInt( kind );
        out.writeInt( 1 );
        out.writeInt( 0 );
        out.writeInt( phones.size() );
        for ( int i = 0; i < phones.size(); ++i ) {
            int rating = ratings.getOrDefault( phones.get( i ), 0 );
            out.writeInt( i + 1 );
            out.writeUTF( nameOf( phones.get( i ) ) );
            out.writeInt( rating );
            out.writeUTF( table == 0 ? rating + "/5" : "recommends" );
        }
    }

    /**
     * Field 0 the average rating, 1 the recommendations; empty while there are none.
     */
    private void info(int field, DataOutputStream out) throws IOException {
        String text;
        if ( field == 0 ) {
            int sum = 0;
            for ( int rating : ratings.values() ) {
                sum += rating;
            }
            text = ratings.isEmpty() ? "" : String.format( "%.1f/5 (%d)", (double) sum / ratings.size(), ratings.size() );
        }
        else if ( field == 1 ) {
            text = recommenders.isEmpty() ? "" : "x" + recommenders.size();
        }
        else {
            out.writeInt( -1 );
            return;
        }
        out.writeInt( 0 );
        out.writeUTF( text );
    }

    private String nameOf(String phone) {
        String name = nicknames.get( phone );
        return name == null || name.isEmpty() ? "guest" : name;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for ( int n = in.read( buffer ); n >= 0; n = in.read( buffer ) ) {
            bytes.write( buffer, 0, n );
        }
        return bytes.toByteArray();
    }
}
