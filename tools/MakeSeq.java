/*
 * Sorts the text's lines by their leading index in a TreeMap, then writes the records densely from
 * index 0 up to the highest, so a record's position in the output is its index.
 */
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.List;
import java.util.TreeMap;

/**
 * Writes /seq.bin from tools/seq.txt: an int count, then per record an int length and its ints.
 * Run from the project's root: java tools/MakeSeq.java
 */
public class MakeSeq {
    public static void main(String[] args) throws Exception {
        TreeMap<Integer, String[]> records = new TreeMap<>();
        List<String> lines = Files.readAllLines( Paths.get( "tools/seq.txt" ), StandardCharsets.UTF_8 );
        for ( String line : lines ) {
            line = line.trim();
            if ( line.isEmpty() || line.startsWith( "#" ) ) {
                continue;
            }
            String[] parts = line.split( "\\s+" );
            // The first field is the record's index and the rest are its values; a later line with
            // the same index replaces an earlier one.
            records.put( Integer.valueOf( parts[0] ), parts );
        }
        // With indices 0 and 2, count is 3. An input with no records makes lastKey throw
        // NoSuchElementException.
        int count = records.lastKey() + 1;
        try ( DataOutputStream out = new DataOutputStream( new FileOutputStream( "src/main/resources/seq.bin" ) ) ) {
            out.writeInt( count );
            for ( int n = 0; n < count; ++n ) {
                // An index with no line, such as 1 in that example, becomes a one-slot array, so
                // it is written as length 0 with no values.
                String[] parts = records.getOrDefault( n, new String[1] );
                out.writeInt( parts.length - 1 );
                for ( int i = 1; i < parts.length; ++i ) {
                    out.writeInt( Integer.parseInt( parts[i] ) );
                }
            }
        }
    }
}
