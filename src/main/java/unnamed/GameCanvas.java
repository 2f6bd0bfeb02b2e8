/*
 * Collects key events into bit masks that game code reads once per frame, and keeps the two
 * soft-key labels and a platform URL request. keyPressed and keyReleased OR bits into
 * pendingPressed and releasedKeys. latchKeys must then run once per frame to move them into
 * currentKeys (presses new this frame) and heldKeys (keys still down), which getCurrentMask,
 * getHeldMask and getPressedDigit read. The label setter, getter and painter map position 0 and 1
 * to left or right through softKeysSwapped, which the key handlers also use to pick the soft-key
 * bits.
 */
package unnamed;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

public abstract class GameCanvas extends FullCanvas
{
    public static GameCanvas instance;
    /**
     * All four masks are static and shared by every instance; the bit layout is set by keyPressed,
     * e.g. key 1 is 0x100, key 0 is 0x40, and the soft keys are 0x20000 and 0x40000.
     */
    private static int pendingPressed = 0, heldKeys = 0, currentKeys = 0, releasedKeys = 0;

    /**
     * Text ids of the soft-key labels; -1 means no label, which paintSoftKeys skips.
     */
    private static int leftSoftKey = -1;
    private static int rightSoftKey = -1;

    /**
     * When true, the physical soft keys exchange their bits and setSoftKey/getSoftKey exchange
     * positions, so a label and its action stay on the same physical key.
     */
    public static boolean softKeysSwapped = false;

    /**
     * Maps a key code to bits in pendingPressed and ignores unlisted codes. Codes 49 to 57 (digits
     * 1 to 9) each own one bit from 0x100 upward, 48 (digit 0) owns 0x40, 42 (*) owns 0x20 and 35
     * (#) owns 0x80.
     */
    public void keyPressed( final int key )
    {
        switch( key )
        {
		case 35:
			GameCanvas.pendingPressed |= 0x80;
			break;
		case 42:
			GameCanvas.pendingPressed |= 0x20;
			break;
        case 48:
            GameCanvas.pendingPressed |= 0x40;
            break;
        case 49:
            GameCanvas.pendingPressed |= 0x100;
            break;
        // Digits 2, 8, 4, 6 and 5 also set the low bit of codes -1, -2, -3, -4 and -5 (0x1, 0x2,
        // 0x4, 0x8, 0x10), so a test on that low bit fires for either key.
        case 50:
            GameCanvas.pendingPressed |= 0x201;
            break;
        case 51:
            GameCanvas.pendingPressed |= 0x400;
            break;
        case 52:
            GameCanvas.pendingPressed |= 0x804;
            break;
        case 53:
            GameCanvas.pendingPressed |= 0x1010;
            break;
        case 54:
            GameCanvas.pendingPressed |= 0x2008;
            break;
        case 55:
            GameCanvas.pendingPressed |= 0x4000;
            break;
        case 56:
            GameCanvas.pendingPressed |= 0x8002;
            break;
        case 57:
            GameCanvas.pendingPressed |= 0x10000;
            break;

        // Each negative code also sets its own bit in the high range, apart from the low bit it
        // shares with a digit.
        case -1:
            GameCanvas.pendingPressed |= 0x100001;
            break;
        case -2:
            GameCanvas.pendingPressed |= 0x200002;
            break;
        case -3:
            GameCanvas.pendingPressed |= 0x400004;
            break;
        case -4:
            GameCanvas.pendingPressed |= 0x800008;
            break;
        case -5:
            GameCanvas.pendingPressed |= 0x10000010;
            break;
        case -6:
        case 6:
            if( false == softKeysSwapped )
            {
            	GameCanvas.pendingPressed |= 0x20000;
            }
            else
            {
            	GameCanvas.pendingPressed |= 0x40000;
            }
            break;
        case -7:
        case 7:
            if( false == softKeysSwapped )
            {
            	GameCanvas.pendingPressed |= 0x40000;
            }
            else
            {
            	GameCanvas.pendingPressed |= 0x20000;
            }
            break;
        default:
            break;
        }
    }

    /**
     * Mirrors keyPressed bit for bit, so a release clears the bits its press set, provided
     * softKeysSwapped did not change in between.
     */
    public void keyReleased( final int key )
    {
        switch( key )
        {
		case 35:
			GameCanvas.releasedKeys |= 0x80;
			break;
		case 42:
			GameCanvas.releasedKeys |= 0x20;
			break;
        case 48:
            GameCanvas.releasedKeys |= 0x40;
			break;
        case 49:
            GameCanvas.releasedKeys |= 0x100;
            break;
        case 50:
            GameCanvas.releasedKeys |= 0x201;
            break;
        case 51:
            GameCanvas.releasedKeys |= 0x400;
            break;
        case 52:
            GameCanvas.releasedKeys |= 0x804;
            break;
        case 53:
            GameCanvas.releasedKeys |= 0x1010;
            break;
        case 54:
            GameCanvas.releasedKeys |= 0x2008;
            break;
        case 55:
            GameCanvas.releasedKeys |= 0x4000;
            break;
        case 56:
            GameCanvas.releasedKeys |= 0x8002;
            break;
        case 57:
            GameCanvas.releasedKeys |= 0x10000;
            break;

        case -1:
            GameCanvas.releasedKeys |= 0x100001;
            break;
        case -2:
            GameCanvas.releasedKeys |= 0x200002;
            break;
        case -3:
            GameCanvas.releasedKeys |= 0x400004;
            break;
        case -4:
            GameCanvas.releasedKeys |= 0x800008;
            break;
        case -5:
            GameCanvas.releasedKeys |= 0x10000010;
            break;
        case -6:
        case 6:
            if( false == softKeysSwapped )
            {
            	GameCanvas.releasedKeys |= 0x20000;
            }
            else
            {
            	GameCanvas.releasedKeys |= 0x40000;
            }
            break;
        case -7:
        case 7:
            if( false == softKeysSwapped )
            {
            	GameCanvas.releasedKeys |= 0x40000;
            }
            else
            {
            	GameCanvas.releasedKeys |= 0x20000;
            }
            break;
        default:
            break;
        }
    }

    public static void resetKeys()
    {
    	pendingPressed = heldKeys = currentKeys = releasedKeys = 0;
    }

    public static final void latchKeys()
    {
        // Latch this frame's presses, add them to the held set and
        // drop the keys released since the last frame
        currentKeys = pendingPressed;
        // Example: key 5 pressed and released in the same frame leaves 0x1010 in currentKeys for
        // that frame, while heldKeys gains it and loses it at once; a release in a later frame
        // keeps it held until then.
        heldKeys |= currentKeys;
        heldKeys &= ~releasedKeys;
        releasedKeys = 0;
        pendingPressed = 0;
    }

    public static final int getHeldMask( final int mask )
    {
        return heldKeys & mask;
    }
    /**
     * Unlike getHeldMask, only presses latched this frame count, so a key held across many frames
     * reports here once.
     */
    public static final int getCurrentMask( final int mask )
    {
        return currentKeys & mask;
    }
    /**
     * Tests 1 through 9 and then 0, so the lowest of 1 to 9 wins when several arrive in one frame;
     * -1 when none did. Each mask is that digit's own bit in decimal (256 is 0x100 for 1, 64 is
     * 0x40 for 0).
     */
    public static final int getPressedDigit()
    {
    	if( GameCanvas.getCurrentMask( 256 ) != 0 )
    	{
    		return 1;
    	}
    	if( GameCanvas.getCurrentMask( 512 ) != 0 )
    	{
    		return 2;
    	}
    	if( GameCanvas.getCurrentMask( 1024 ) != 0 )
    	{
    		return 3;
    	}
    	if( GameCanvas.getCurrentMask( 2048 ) != 0 )
    	{
    		return 4;
    	}
    	if( GameCanvas.getCurrentMask( 4096 ) != 0 )
    	{
    		return 5;
    	}
    	if( GameCanvas.getCurrentMask( 8192 ) != 0 )
    	{
    		return 6;
    	}
    	if( GameCanvas.getCurrentMask( 16384 ) != 0 )
    	{
    		return 7;
    	}
    	if( GameCanvas.getCurrentMask( 32768 ) != 0 )
    	{
    		return 8;
    	}
    	if( GameCanvas.getCurrentMask( 65536 ) != 0 )
    	{
    		return 9;
    	}
    	if( GameCanvas.getCurrentMask( 64 ) != 0 )
    	{
    		return 0;
    	}
    	return -1;
    }

    /**
     * Position 0 is the left label and 1 the right unless softKeysSwapped is set, when they trade;
     * other positions are ignored.
     */
    public static void setSoftKey( int icon, final int position )
    {
    	/* -2 also means no icon */
    	if( -2 == icon )
    	{
    		icon = -1;
    	}

    	if( ( ( ( false == softKeysSwapped ) && ( 0 == position ) ) == true ) ||
         	( ( ( true == softKeysSwapped ) && ( 1 == position ) ) == true ) )
        {
            leftSoftKey = icon;
        }
        else if( ( ( ( false == softKeysSwapped ) && ( 1 == position ) ) == true ) ||
              	 ( ( ( true == softKeysSwapped ) && ( 0 == position ) ) == true ) )
        {
            rightSoftKey = icon;
        }
    }

    /**
     * Both labels sit one text line above the bottom edge, 2 pixels in from their side; the right
     * one is right-aligned by its measured width, e.g. a 176-pixel screen and a 30-pixel label
     * give x = 144.
     */
    public static void paintSoftKeys( final Graphics g )
    {
        g.setClip( 0, 0, GameContext.screenWidth, GameContext.screenHeight );
        if ( leftSoftKey != -1 )
        {
            GameContext.textTable.drawText( g, 2, GameContext.screenHeight - GameContext.textTable.lineHeight, leftSoftKey );
        }
        if ( rightSoftKey != -1 )
        {
            GameContext.textTable.drawText( g,
                    GameContext.screenWidth -
                    GameContext.textTable.measureText( rightSoftKey ) - 2,
                    GameContext.screenHeight -
                    GameContext.textTable.lineHeight, rightSoftKey );
        }
    }

    public static void clearSoftKeys()
    {
        leftSoftKey = -1;
        rightSoftKey = -1;
    }

    /**
     * Uses the same swap mapping as setSoftKey; other positions give -1.
     */
    public static int getSoftKey( final int position )
    {
        int result = -1;

        if( ( ( ( false == softKeysSwapped ) && ( 0 == position ) ) == true ) ||
            ( ( ( true == softKeysSwapped ) && ( 1 == position ) ) == true ) )
        {
            result = leftSoftKey;
        }
        else if( ( ( ( false == softKeysSwapped ) && ( 1 == position ) ) == true ) ||
                 ( ( ( true == softKeysSwapped ) && ( 0 == position ) ) == true ) )
        {
            result = rightSoftKey;
        }

        return result;
    }

    // Returns 0 on failure, 1 if the request was accepted, 2 if the MIDlet must exit first
    public static int openUrl( final String url )
    {
        int urlStatus = 1;
        boolean result;

        try
        {
            result = GameContext.midlet.platformRequest( url );
            if( false == result )
            {
                urlStatus = 1;
            }
            else
            {
                urlStatus = 2;
            }
        }
        catch( final ConnectionNotFoundException connectionNotFoundException )
        {
            urlStatus = 0;
        }
        catch( final Exception e )
        {
            urlStatus = 0;
        }
        return urlStatus;
    }

    /**
     * Twenty rows of four ints; the second column is -1 in every row.
     */
    public static final int[][] iconTable = new int[][]
    {
        { 2,  -1,  3, 33},
        { 4,  -1,  5, 34},
        { 4,  -1,  6, 35},
        { 7,  -1,  8, 36},
        { 7,  -1,  9, 37},
        { 7,  -1, 10, 38},
        {11,  -1, 12, 39},
        {11,  -1, 13, 40},
        {14,  -1, 15, 41},
        {16,  -1, 17, 42},
        {18,  -1, 19, 43},
        {20,  -1, 21, 44},
        {20,  -1, 22, 45},
        {18,  -1, 23, 46},
        {24,  -1, 25, 47},
        {26,  -1, 27, 48},
        {26,  -1, 28, 49},
        {16,  -1, 29, 50},
        { 2,  -1, 30, 51},
        {31,  -1, 32, 52}
    };
}
