/*
 * Keeps sound clips as byte arrays and plays them through one MMAPI Player at a time. resize sets
 * the number of slots and loadClip fills a slot from a resource; playOnce goes through playClip,
 * which stops the current sound, has prepareClip build, realize and prefetch a player unless that
 * clip's player is already current, then rewinds, applies the clip's volume and starts it. Player
 * errors lead to releasePlayer, so the next play builds a fresh player. clipNames, clipDurations
 * and clipLevels each hold six entries by clip index.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer implements PlayerListener {
    
    public static boolean enabled = true;
    private Player player = null;
    private byte[][] clips;
    /**
     * Format tag per slot: 0 MIDI, 1 WAV, 2 AMR, mapped to a content type in prepareClip.
     */
    private byte[] clipTypes;
    private int clipCount;
    /**
     * Index of the clip the current player was built for, or -1 when no player is ready.
     */
    private int currentClip;
    public boolean soundOn;
    /**
     * Set when start succeeds; stopPlayback acts only while it is true.
     */
    public boolean playing = false;
    
    public static final String[] clipNames = {"/animation", "/theme_175", "/BoopBeep1_175", "/BoopBeep2_175", "/DecoyExplode_175", "/GuardAlert_175"};
    
    public static final int[] clipDurations = {100, 150, 175, 175, 50, 75};
    
    private static final int[] clipLevels;
    /**
     * One entry per slot, replaced by every resize and filled when a clip starts.
     */
    private static VolumeControl[] volumeControls = null;
    
    public SoundPlayer() {
        this.soundOn = true;
        this.currentClip = -1;
        this.clipTypes = null;
        this.clips = null;
        this.clipCount = 0;
    }

    /**
     * Reallocates the slot arrays, keeping the clips of existing slots and leaving new ones empty;
     * e.g. going from 2 to 6 copies slots 0-1 and clears 2-5. loadClip rejects any index at or
     * beyond the count set here.
     */
    public final void resize(int clipCount) {
        byte[][] oldClips = this.clips;
        byte[] oldClipTypes = this.clipTypes;
        this.clips = new byte[clipCount][];
        this.clipTypes = new byte[clipCount];
        volumeControls = new VolumeControl[clipCount];
        if (oldClips != null) {
            for (int i = 0; i < this.clipCount; ++i) {
                this.clips[i] = oldClips[i];
                this.clipTypes[i] = oldClipTypes[i];
            }
        }
        for (int k = this.clipCount; k < clipCount; ++k) {
            this.clips[k] = null;
            this.clipTypes[k] = 0;
        }
        this.clipCount = clipCount;
    }

    public final void setEnabled(boolean b) {
        // Stops before clearing soundOn, because stopPlayback does nothing once sound is off.
        if (!b) this.stopPlayback();
        this.soundOn = b;
    }

    private void releasePlayer() {
        this.stopPlayback();
        this.currentClip = -1;
        this.playing = false;
        if (this.player != null) {
            try {
                // Deallocates before closing; an illegal-state failure is ignored and the
                // reference is dropped anyway.
                this.player.deallocate();
                this.player.close();
            }
            catch (IllegalStateException ise) {}
            this.player = null;
        }
    }

    // Tries the AMR file first, then WAV, then MIDI
    public final boolean loadClip(int clipIndex, String clipName) {
        if (clipIndex >= this.clipCount) {
            return false;
        }
        byte[] data = null;
        try {
            // readResource yields null for a missing file, which is turned into an exception to
            // fall through to the next format.
            data = this.readResource( clipName + ".amr" );
            if (data == null) {
                throw new Exception();
            }
            this.clips[clipIndex] = data;
            this.clipTypes[clipIndex] = 2;
        }
        catch (Exception e2) {
            try {
                data = this.readResource( clipName + ".wav" );
                if (data == null) {
                    throw new Exception();
                }
                this.clips[clipIndex] = data;
                this.clipTypes[clipIndex] = 1;
            }
            catch (Exception ex) {
                try {
                    data = this.readResource( clipName + ".mid" );
                    if (data == null) {
                        throw new Exception();
                    }
                    this.clips[clipIndex] = data;
                    this.clipTypes[clipIndex] = 0;
                }
                catch (Exception ee) {
                    // None of the three formats exists, so the slot keeps its previous contents.
                    System.out.println( "SOUND IS NULL" + clipName );
                    return false;
                }
            }
        }
        return true;
    }

    private void prepareClip(int index) {
        if (this.soundOn && this.clips[index] != null) {
            // A player already built for this clip is reused, except for clip 4, which is rebuilt
            // on every play.
            if (this.currentClip == index && index != 4) {
                return;
            }
            String type = null;
            switch (this.clipTypes[index]) {
                case 0: {
                    type = "audio/midi";
                    break;
                }
                case 1: {
                    type = "audio/x-wav";
                    break;
                }
                case 2: {
                    type = "audio/amr";
                    break;
                }
            }
            // Only one player exists at a time, so the old one is closed before the new one is
            // created; on failure everything is released and currentClip stays -1.
            this.releasePlayer();
            try {
                this.player = Manager.createPlayer( new ByteArrayInputStream( this.clips[index] ), type );
                this.player.addPlayerListener( this );
                this.player.realize();
                this.player.prefetch();
                this.currentClip = index;
            }
            catch (IOException ioe) {
                this.releasePlayer();
                System.out.println( "io exception error" );
            }
            catch (MediaException me) {
                this.releasePlayer();
                System.out.println( "Media exception error" );
            }
            catch (IllegalStateException ise) {
                this.releasePlayer();
                System.out.println( "Illegal State exception error" );
            }
        }
    }

    public final void play(int clipIndex) {
        this.playOnce( clipIndex );
    }

    private void playClip(int index, boolean loop) {
        if (this.soundOn && this.clips[index] != null) {
            this.stopPlayback();
            this.prepareClip( index );
            try {
                // The loop count is set only on a player that is neither started nor closed; -1
                // repeats forever, 1 plays once.
                if (this.player.getState() != Player.STARTED && this.player.getState() != Player.CLOSED) {
                    if (loop) {
                        this.player.setLoopCount( -1 );
                    } else {
                        this.player.setLoopCount( 1 );
                    }
                }
                try {
                    this.player.setMediaTime( 0 );
                }
                catch (Exception ex) {}
                // Starts only from PREFETCHED, fetching the volume control each time and applying
                // the clip's level from clipLevels.
                if (this.player.getState() == Player.PREFETCHED && this.player.getState() != Player.CLOSED) {
                    volumeControls[index] = (VolumeControl) this.player.getControl( "VolumeControl" );
                    if (volumeControls[index] != null) {
                        volumeControls[index].setLevel( clipLevels[index] );
                    }
                    this.player.start();
                    this.playing = true;
                }
            }
            catch (Exception e) {
                // If prepareClip left no player, the resulting exception also ends here and resets
                // the player state.
                this.releasePlayer();
            }
        }
    }

    public final void playOnce(int index) {
        this.playClip( index, false );
    }

    public final void stopPlayback() {
        if (!this.soundOn) return;
        if (this.playing) {
            try {
                if (this.player != null && this.player.getState() == Player.STARTED) {
                    if (this.player.getState() != Player.CLOSED) {
                        // stop returns a started player to PREFETCHED; the loop repeats until that
                        // state is reached.
                        while (this.player.getState() != Player.PREFETCHED) {
                            this.player.stop();
                        }
                    }
                    this.playing = false;
                }
            }
            catch (IllegalStateException e) {
                this.playing = false;
                this.releasePlayer();
            } catch (MediaException me) {
                this.playing = false;
                this.releasePlayer();
            }
        }
    }

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Only error events are handled, by dropping the player so the next play rebuilds it.
        if (event == PlayerListener.ERROR) {
            this.releasePlayer();
        }
    }

    /**
     * Reads the resource one byte at a time; a missing resource gives a null stream, the read
     * throws, and null is returned.
     */
    private byte[] readResource(String resourceName) {
        InputStream is = null;
        ByteArrayOutputStream baos = null;
        byte[] retObj = null;
        int ch = 0;
        try {
            is = this.getClass().getResourceAsStream( resourceName );
            baos = new ByteArrayOutputStream();
            while ((ch = is.read()) >= 0) {
                baos.write( ch );
            }
            retObj = baos.toByteArray();
        }
        catch (Exception e) {
            retObj = null;
        }
        finally {
            try {
                if (is != null) {
                    is.close();
                }
                if (baos != null) {
                    baos.close();
                }
            }
            catch (IOException ioe) {}
        }
        return retObj;
    }
    
    static {
        // Volume levels on the 0-100 scale of VolumeControl.setLevel, one per clip index.
        clipLevels = new int[]{30, 40, 25, 25, 50, 50};
    }
}
