package unnamed;

import javax.microedition.media.Manager;

/**
 * What the phone itself can do.
 */
public final class DeviceInfo {
    /**
     * True when the phone plays one of the clip types the game ships (WAV, AMR or MIDI).
     */
    public static boolean supportsSound() {
        // A null protocol asks for the types of every protocol. The list may itself be null.
        final String[] types = Manager.getSupportedContentTypes( null );
        for ( int i = 0; types != null && i < types.length; ++i ) {
            if ( types[i].equals( "audio/x-wav" ) || types[i].equals( "audio/amr" ) || types[i].equals( "audio/midi" ) ) {
                return true;
            }
        }
        return false;
    }
}
