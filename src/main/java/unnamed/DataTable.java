/*
 * Parses a versioned record table from a data stream into four parallel arrays indexed by record.
 * The stream holds a skipped UTF string and int, then the major and minor numbers and a record
 * count, then per record a code, label, level and text; load grows the arrays through
 * ensureCapacity as it reads.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

public final class DataTable {
    
    public int major;
    public int minor;
    public int count;
    public String[] labels;
    public int[] codes;
    public int[] levels;
    public String[] texts;

    /**
     * Returns the record count from the header, or -1 on a negative count or any read error; count
     * then still tells how many records were fully read. The stream is closed in every case.
     */
    public final int load(DataInputStream stream) {
        int result = 0;
        try {
            stream.readUTF();
            stream.readInt();
            this.major = stream.readInt();
            this.minor = stream.readInt();
            result = stream.readInt();
            if (result < 0) {
                throw new IOException();
            }
            this.count = 0;
            for (int i = 0; i < result; ++i) {
                this.ensureCapacity( i + 1, result );
                this.codes[i] = stream.readInt();
                this.labels[i] = stream.readUTF();
                this.levels[i] = stream.readInt();
                this.texts[i] = null;
                this.texts[i] = stream.readUTF();
                this.count = i + 1;
            }
        }
        catch (IOException ioe) {
            result = -1;
        }
        finally {
            try {
                stream.close();
            }
            catch (IOException ex) {}
        }
        return result;
    }

    private void ensureCapacity(int needed, int total) {
        int size = (this.codes == null) ? 0 : this.codes.length;
        if (needed <= size) {
            return;
        }
        // Grows to double plus one, capped at the header total and computed in long so size*2
        // cannot overflow; e.g. size 3 with total 10 gives min(10, 7) = 7 slots.
        int newSize = Math.max( needed, (int) Math.min( total, (long) size * 2 + 1 ) );
        int[] newCodes = new int[newSize];
        String[] newLabels = new String[newSize];
        int[] newLevels = new int[newSize];
        String[] newTexts = new String[newSize];
        if (size > 0) {
            System.arraycopy( this.codes, 0, newCodes, 0, size );
            System.arraycopy( this.labels, 0, newLabels, 0, size );
            System.arraycopy( this.levels, 0, newLevels, 0, size );
            System.arraycopy( this.texts, 0, newTexts, 0, size );
        }
        this.codes = newCodes;
        this.labels = newLabels;
        this.levels = newLevels;
        this.texts = newTexts;
    }
}
