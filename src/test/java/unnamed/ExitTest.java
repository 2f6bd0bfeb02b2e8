/*
 * Starts the game, picks the second entry of menu 4, sets a level, then destroys the MIDlet and
 * reloads the stored settings to show that destroyApp saved them.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.microemu.MIDletBridge;

import com.ixtatec._24II._24II;

/**
 * Ending the MIDlet stops the game, saves its settings and reports it destroyed.
 */
public class ExitTest {
    @Test
    public void destroyStopsSavesAndEnds() {
        Phone.start( "plain.jad" );
        Phone.waitMenu( 4 );
        Phone.press( Phone.DOWN );
        Phone.press( Phone.FIRE );
        Phone.waitMenu( 3 );
        // A nonzero level set just before destroying, so the reload below can only read 2 if
        // destroyApp saved it.
        Engine.progress = 2;
        ( (_24II) _24II.midlet ).destroyApp( true );
        Phone.waitFor( "the launcher", () -> MIDletBridge.getCurrentMIDlet() != _24II.midlet );
        // Cleared first so the assertion rests on loadSettings, not on the value left in memory.
        Engine.progress = 0;
        Engine.loadSettings();
        assertEquals( 2, Engine.progress );
        assertEquals( 2, Engine.language );
        // With the game ended, a key press no longer moves the cursor, so the selection stays at
        // 0.
        Phone.press( Phone.DOWN );
        assertEquals( 0, SceneManager.selectedIndex );
    }
}
