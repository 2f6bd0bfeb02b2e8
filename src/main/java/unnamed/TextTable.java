/*
 * Loads one language's texts into a static table keyed by integer id, and looks them up with ""
 * for any missing id. Because the table is static, every instance shares the same texts. Drawing
 * and measuring both use the small system font in the current fontStyle, so measured widths match
 * the drawn strings.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The texts of one language, read from a UTF-8 file of "id TAB text" lines, drawn in white in the
 * current font style.
 */
public final class TextTable {
    private static Hashtable texts = new Hashtable();
    public int lineHeight;
    /**
     * A MIDP Font style: 1 bold, 2 italic, 6 italic and underlined.
     */
    public int fontStyle = Font.STYLE_PLAIN;
    public int scrollWidth;

    public TextTable() {
        // Measured once in the plain style; a later fontStyle change does not update it.
        this.lineHeight = Font.getFont( Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL ).getHeight();
    }

    public static String getText(final int id) {
        final String text = (String)TextTable.texts.get( new Integer( id ) );
        return text == null ? "" : text;
    }

    public final void loadFile(final String name) {
        // Built separately and swapped in only after the whole file parses, so any failure
        // (missing file, non-numeric id) keeps the previous texts.
        final Hashtable table = new Hashtable();
        try {
            final InputStream in = TextTable.class.getResourceAsStream( name );
            final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            for ( int b = in.read(); b >= 0; b = in.read() ) {
                bytes.write( b );
            }
            in.close();
            final String s = new String( bytes.toByteArray(), "UTF-8" );
            for ( int start = 0; start < s.length(); ) {
                int end = s.indexOf( '\n', start );
                if ( end < 0 ) {
                    end = s.length();
                }
                final int tab = s.indexOf( '\t', start );
                // tab > start skips lines with an empty id, and tab < end ignores a tab that
                // belongs to a later line.
                if ( tab > start && tab < end ) {
                    // trim drops a trailing carriage return and padding; an id that is not a
                    // number throws and aborts the whole load.
                    table.put( Integer.valueOf( s.substring( start, tab ) ), s.substring( tab + 1, end ).trim() );
                }
                start = end + 1;
            }
        }
        catch ( Exception e ) {
            return;
        }
        TextTable.texts = table;
    }

    private Font font() {
        return Font.getFont( Font.FACE_SYSTEM, this.fontStyle, Font.SIZE_SMALL );
    }

    public final void drawText(final Graphics g, final int x, final int y, final int id) {
        g.setColor( 0xffffff );
        g.setFont( font() );
        g.drawString( getText( id ), x, y, Graphics.TOP | Graphics.LEFT );
    }

    public final void drawText(final Graphics g, final int x, final int y, final StringBuffer text) {
        g.setColor( 0xffffff );
        g.setFont( font() );
        g.drawString( text.toString(), x, y, Graphics.TOP | Graphics.LEFT );
    }

    public final int measureText(final int id) {
        // Uses the same font as drawText, so this width centres the drawn string exactly.
        return font().stringWidth( getText( id ) );
    }

    public final int measure(final StringBuffer text) {
        return font().stringWidth( text.toString() );
    }
}
