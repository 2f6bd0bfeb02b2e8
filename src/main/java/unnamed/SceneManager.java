/*
 * Runs the front end as a state machine held in the static state field: timed logo screens, an
 * intro animation, a title screen, data-driven menus, a pause overlay, end-of-play messages and
 * multi-tap text entry. update advances the current state and reads input, paint draws by the same
 * state, and setState performs a state's entry actions, sometimes chaining to another state.
 * loadMenu reads each menu from /seq.bin as a 7-short header (own id, type, title text, left and
 * right soft keys, entry count, default selection) followed by 4 shorts per entry (text id,
 * command, argument, condition). Entry commands run through handleCommand, and menuStack records
 * the menu ids to return to. While sequenceActive is set, update and paint hand control to the
 * Engine sequence instead.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class SceneManager implements Scene {
    /**
     * Set by the constructor; handleCommand uses it to make this object the current scene again
     * when quitting to the title.
     */
    public static SceneManager instance;
    /**
     * While true, update and paint only drive Engine.updateGame and Engine.paintGame; update
     * clears it once Engine reports the sequence stopped and done.
     */
    public static boolean sequenceActive = true;
    /**
     * Cleared by the first init call, so only that call chooses the start-up menu; later calls go
     * straight to the main menu.
     */
    public static boolean firstStart = true;
    public static boolean returnedFromGame = false;
    /**
     * Timed states 1, 3 and 69 measure from this. Because setState clears timerStarted, the time
     * is taken again on the first update in the state, so a 2000 ms wait counts from that update.
     */
    private long stateStartTime = 0L;
    private boolean timerStarted = false;
    /**
     * Index of the chosen entry in currentMenu, from 0 to the entry count minus one; entry i
     * starts at array index 7 + i * 4.
     */
    public static int selectedIndex;
    /**
     * First entry shown; moveCursor shifts it by one row at a time to keep the cursor inside a
     * window of seven rows.
     */
    public static int scrollOffset;
    /**
     * Filtered menu array from loadMenu: header at indexes 0 to 6, then entries of four shorts
     * (text id, command, argument, condition). handleCommand and the sound toggles write into it
     * in place.
     */
    public static short[] currentMenu;
    /**
     * Copied from header index 2 by loadMenu; -1 makes drawItems skip the title, and 163 switches
     * drawItems to centered rows with the user name.
     */
    public static int titleTextId;
    /**
     * Reset by each loadMenu so handleMenuInput installs the header's soft keys on its next run;
     * type 1 menus set it at once so the header keys are not installed.
     */
    public static boolean softKeysSet = false;
    /**
     * Ids of menus to return to, pushed by handleCommand(0) and popped by back actions;
     * menuStackTop is the top slot, -1 when empty, and the five slots bound the nesting depth.
     */
    public static int[] menuStack = new int[5];
    public static int menuStackTop = -1;
    /**
     * Pairs of (layer mask, duration in updates) for the intro, read in state 2 and dropped when
     * it ends; the frame count is length / 2.
     */
    public static int[] introFrames;
    public static boolean exitToTitle = false;
    /**
     * animFrame and animCounter are shared by the intro (frame and remaining updates), the title
     * screen (a 0/1 blink) and the transition (a step from 0 to 100).
     */
    public static int animFrame = 0;
    public static int animCounter = 0;
    /**
     * Current state number, read through getState; setState normally writes it, though state 71
     * and update's state 21 set it directly.
     */
    public static int state;
    /**
     * Soft keys in place when a pause began, saved by updateOverlay and restored by
     * handleCommand(4); -1 until the first pause.
     */
    private static int savedLeftSoftKey = -1;
    private static int savedRightSoftKey = -1;
    /**
     * Triples of (image index, x, y), one per mask bit, read by drawLayers.
     */
    public static short[] introLayout;
    /**
     * redrawMenu makes paint call drawBackground and lets drawItems repaint the list;
     * redrawBackground lets drawBackground actually fill the screen. drawItems clears both after
     * drawing.
     */
    public static boolean redrawMenu = true;
    public static boolean redrawBackground = false;
    public static StringBuffer nameBuffer = new StringBuffer( 10 );
    public static StringBuffer codeBuffer = new StringBuffer( 5 );
    /**
     * Set to 10 by handleTextKeys on each digit press outside mode 1.
     */
    public static int keyRepeatDelay = -1;
    /**
     * Multi-tap letters for keys 0 to 9, indexed by digit: capitals, small letters, accented
     * letters, then the digit itself last, so mode 1 can take the last char of a row. Row 0 holds
     * '_' then '0', row 1 only '1'.
     */
    private static final char[][] accentedKeyChars = new char[][] { { '_', '0' }, { '1' }, { 'A', 'B', 'C', 'a', 'b', 'c', '\u00c0', '\u00c1', '\u00c2', '\u00c4', '\u00c7', '\u00e0', '\u00e1', '\u00e2', '\u00e4', '\u00e7', '2' }, { 'D', 'E', 'F', 'd', 'e', 'f', '\u00c8', '\u00c9', '\u00ca', '\u00cb', '\u00e8', '\u00e9', '\u00ea', '\u00eb', '3' }, { 'G', 'H', 'I', 'g', 'h', 'i', '\u00cc', '\u00cd', '\u00ce', '\u00cf', '\u00ec', '\u00ed', '\u00ee', '\u00ef', '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, { 'M', 'N', 'O', 'm', 'n', 'o', '\u00d1', '\u00d2', '\u00d3', '\u00d4', '\u00d6', '\u00f1', '\u00f2', '\u00f3', '\u00f4', '\u00f6', '6' }, { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '\u00df', '7' }, { 'T', 'U', 'V', 't', 'u', 'v', '\u00d9', '\u00da', '\u00db', '\u00dc', '\u00f9', '\u00fa', '\u00fb', '\u00fc', '8' }, { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };
    /**
     * Same layout as accentedKeyChars without accented letters, used when inputMode is 2; row 2 is
     * A B C a b c 2, so seven presses of key 2 reach '2'.
     */
    private static final char[][] basicKeyChars = new char[][] { { '_', '0' }, { '1' }, { 'A', 'B', 'C', 'a', 'b', 'c', '2' }, { 'D', 'E', 'F', 'd', 'e', 'f', '3' }, { 'G', 'H', 'I', 'g', 'h', 'i', '4' }, { 'J', 'K', 'L', 'j', 'k', 'l', '5' }, { 'M', 'N', 'O', 'm', 'n', 'o', '6' }, { 'P', 'Q', 'R', 'S', 'p', 'q', 'r', 's', '7' }, { 'T', 'U', 'V', 't', 'u', 'v', '8' }, { 'W', 'X', 'Y', 'Z', 'w', 'x', 'y', 'z', '9' } };
    public static boolean textEntryActive;
    /**
     * drawHighScores flips cursorBlink on every sixth call, counting calls in blinkCounter; it
     * drives both the blinking row outline and the edit cursor.
     */
    private static boolean cursorBlink = false;
    private static int blinkCounter = 0;
    /**
     * Set by handleCommand(6); while set, updateOverlay waits for a key to dismiss the message and
     * drawMenu draws the message instead of the menu.
     */
    private static boolean messageShown = false;
    /**
     * Set by filterEntries for conditions 4, 5 and 6 (to 13, 20, 21) and read for condition 9; it
     * survives between menu loads, so a condition 9 entry sees the value left by an earlier entry
     * or menu.
     */
    public static int specialMenuId;
    public static int pendingValue;
    /**
     * When set, menu navigation, soft key actions and text deletion are ignored.
     */
    public static boolean inputLocked = false;
    /**
     * update calls init once, on its first run.
     */
    public boolean initialized = false;
    /**
     * Shared text for dialogs; each user clears it with setLength(0) before appending.
     */
    public static StringBuffer messageBuffer = new StringBuffer();
    public static int maxEntries = 8;
    /**
     * computeRect returns this one array on every call, so a result must be read before the next
     * call.
     */
    private static final int[] rectBuffer = new int[4];
    /**
     * Holds the user name label for menu title 163, cut to six characters plus "...".
     */
    public StringBuffer nameLabel = new StringBuffer();
    /**
     * Digit key of the letter being cycled; -1 makes the next press start a new character.
     */
    public static int lastDigitKey = -1;
    /**
     * Position within the current key's row in accentedKeyChars or basicKeyChars.
     */
    public static int charIndex = -1;
    /**
     * cycleChar stops appending once the buffer holds this many characters.
     */
    public static int maxInputLength = 3;
    /**
     * 1 enters digits only, 2 uses basicKeyChars, and any other value uses accentedKeyChars.
     */
    public static int inputMode = 0;

    /**
     * Registers the new object in instance; a later construction replaces it.
     */
    public SceneManager() {
        SceneManager.instance = this;
    }

    /**
     * Called once from update: picks the start sequence, opens menu 0 through setState(4) and, on
     * the first run only, replaces it with a start-up menu.
     */
    public final void init() {
        // Operator builds run sequence 28; others run 27 and also set Engine.forceRedraw.
        if ( NetworkTask.isOperatorBuild ) {
            Engine.setSequence( Engine.readSequence( "/seq.bin", 28 ) );
        }
        else {
            Engine.setSequence( Engine.readSequence( "/seq.bin", 27 ) );
            Engine.forceRedraw = true;
        }
        // setState(4) empties menuStack and loads menu 0 before any start-up menu replaces it.
        this.setState( 4 );
        if ( SceneManager.firstStart ) {
            SceneManager.firstStart = false;
            if ( NetworkTask.isOperatorBuild ) {
                // Without a login, prepares the splash and starts network task 13, returning with
                // state 4 and menu 0 still loaded.
                if ( NetworkTask.isLoginMissing() ) {
                    ( (SplashScreen)this ).prepare();
                    new NetworkTask( 13, null, null, 0 ).start();
                    return;
                }
                this.setState( 4 );
                loadMenu( 17 );
            }
            else if ( NetworkTask.isOperatorBuild ) {
                loadMenu( 3 );
            }
            else if ( Engine.language == 0 ) {
                loadMenu( 4 );
            }
            else {
                loadMenu( 3 );
            }
            return;
        }
        // Every init after the first opens the main menu, restarting its sequence when Engine
        // rejects it.
        this.showMainMenu();
    }

    // Drops entries whose condition code rules them out; kept entries get their code cleared.
    private static short[] filterEntries(final short[] array) {
        // The entry count sits at header index 5; entries start at index 7, four shorts each, with
        // the condition last.
        final short entryCount = array[5];
        int keptCount = entryCount;
        int i = 7;
        for ( int j = 0; j < entryCount; ++j ) {
            // Condition 0 means unconditional; such entries are kept as they are and never
            // decrement keptCount.
            final short condition = array[i + 3];
            if ( condition != 0 ) {
                boolean keep = false;
                // Condition 9 entries are always kept, and their argument at offset 2 is
                // rewritten: 22 when specialMenuId is 21, else 14.
                if ( condition == 9 ) {
                    short menuId;
                    if ( SceneManager.specialMenuId == 21 ) {
                        menuId = 22;
                    }
                    else {
                        menuId = 14;
                    }
                    array[i + 2] = menuId;
                    keep = true;
                }
                // Conditions 1, 9 and 10 are tested by separate ifs, apart from the else-if chain
                // below.
                if ( condition == 1 && Engine.progress != 0 ) {
                    keep = true;
                }
                if ( condition == 10 && !NetworkTask.isOperatorBuild ) {
                    keep = true;
                }
                // Condition 2 keeps the entry while Engine.progress is 0; condition 3 keeps it in
                // an operator build whose NetworkTask is not completed.
                if ( ( condition == 2 && Engine.progress == 0 ) || ( condition == 3 && NetworkTask.isOperatorBuild && !NetworkTask.completed ) ) {
                    keep = true;
                }
                else if ( condition == 4 && NetworkTask.isOperatorBuild && !NetworkTask.completed && NetworkTask.operatorId == 1 ) {
                    SceneManager.specialMenuId = 13;
                    keep = true;
                }
                else if ( condition == 5 && NetworkTask.isOperatorBuild && !NetworkTask.completed && NetworkTask.operatorId == 2 ) {
                    SceneManager.specialMenuId = 20;
                    keep = true;
                }
                else if ( condition == 6 && NetworkTask.isOperatorBuild && !NetworkTask.completed && NetworkTask.operatorId == 3 ) {
                    SceneManager.specialMenuId = 21;
                    keep = true;
                }
                else if ( condition == 7 && Engine.infoUrl != null ) {
                    keep = true;
                }
                // Clearing the condition marks the entry as kept: the copy loop below takes
                // exactly the entries whose condition is now 0. The input array is changed in
                // place either way.
                if ( keep ) {
                    array[ i + 3 ] = 0;
                }
                else {
                    --keptCount;
                }
            }
            i += 4;
        }
        short[] filtered;
        // Example: five entries with one dropped give a new array of 7 + 4 * 4 = 23 shorts with
        // index 5 set to 4. When nothing is dropped, the input array itself is returned.
        if ( keptCount != entryCount ) {
            filtered = new short[ 7 + keptCount * 4 ];
            System.arraycopy( array, 0, filtered, 0, 7 );
            filtered[5] = (short)keptCount;
            i = 7;
            int target = 7;
            for ( int k = 0; k < entryCount; ++k ) {
                if ( array[ i + 3 ] == 0 ) {
                    System.arraycopy( array, i, filtered, target, 4 );
                    target += 4;
                }
                i += 4;
            }
        }
        else {
            filtered = array;
        }
        return filtered;
    }

    /**
     * Reads menu number menu from /seq.bin, filters its entries, adjusts some texts, then resets
     * selection, scrolling, soft keys and redraw flags; menu types 1 and 2 open an Engine dialog
     * at once.
     */
    public static void loadMenu(final int menu) {
        SceneManager.currentMenu = filterEntries( Engine.readSequence( "/seq.bin", menu ) );
        if ( NetworkTask.isOperatorBuild && !NetworkTask.completed ) {
            if ( menu == 14 && NetworkTask.operatorId == 2 ) {
                SceneManager.selectedIndex = 5;
            }
            // For menu 19 in an uncompleted operator build, operators 2 and 3 get title text 193
            // or 194 in place of the stored one.
            if ( menu == 19 ) {
                switch ( NetworkTask.operatorId ) {
                    case 2: {
                        SceneManager.currentMenu[2] = 193;
                        break;
                    }
                    case 3: {
                        SceneManager.currentMenu[2] = 194;
                        break;
                    }
                }
            }
        }
        // Entries with text id 2 are shown as 2 when sound is on and 1 when off, the same ids the
        // sound toggle in handleCommand(2) writes.
        if ( SoundPlayer.enabled ) {
            for ( short count = SceneManager.currentMenu[5], i = 0; i < count; ++i ) {
                if ( SceneManager.currentMenu[ 7 + i * 4 + 0 ] == 2 ) {
                    SceneManager.currentMenu[7 + i * 4 + 0 ] = (short)( Engine.soundPlayer.soundOn ? 2 : 1 );
                }
            }
        }
        // The default selection comes from header index 6. For menus 2, 6, 7 and 8 it is lowered
        // by one and clamped at 0, so a stored 3 selects entry 2 and a stored 0 selects entry 0.
        SceneManager.selectedIndex = SceneManager.currentMenu[6];
        switch ( menu ) {
            case 2:
            case 6:
            case 7:
            case 8: {
                --SceneManager.selectedIndex;
                if ( SceneManager.selectedIndex < 0 ) {
                    SceneManager.selectedIndex = 0;
                    break;
                }
                break;
            }
        }
        // The list view restarts at the top, and the title is taken from header index 2.
        SceneManager.scrollOffset = 0;
        SceneManager.titleTextId = SceneManager.currentMenu[2];
        // Soft keys are cleared and softKeysSet reset so handleMenuInput installs this menu's keys
        // from header indexes 3 and 4.
        GameCanvas.clearSoftKeys();
        SceneManager.softKeysSet = false;
        SceneManager.redrawBackground = true;
        SceneManager.redrawMenu = true;
        // Type 4 menus draw in font style 6.
        if ( SceneManager.currentMenu[1] == 4 ) {
            Engine.textTable.fontStyle = 6;
        }
        // Type 1 shows the text of entry 0 (index 7) through Engine.showDialog; handleMenuInput
        // then waits for any key to return to the previous menu.
        if ( SceneManager.currentMenu[1] == 1 ) {
            SceneManager.softKeysSet = true;
            SceneManager.messageBuffer.setLength( 0 );
            SceneManager.messageBuffer.append( TextTable.getText( SceneManager.currentMenu[7] ) );
            Engine.showDialog( 5, 14, SceneManager.messageBuffer, 0 );
        }
        else if ( SceneManager.currentMenu[1] == 2 ) {
            SceneManager.messageBuffer.setLength( 0 );
            SceneManager.messageBuffer.append( TextTable.getText( SceneManager.titleTextId ) );
            Engine.showDialog( 5, 10, SceneManager.messageBuffer, SceneManager.currentMenu[4] );
        }
    }

    @Override
    public final void refreshSoftKeys() {
        // Outside states 2, 69, 1, 12 and 79, a soft-key refresh forces a full menu and background
        // repaint on the next paint.
        if ( SceneManager.state != 2 && SceneManager.state != 69 && SceneManager.state != 1 && SceneManager.state != 12 && SceneManager.state != 79 ) {
            SceneManager.redrawMenu = true;
            SceneManager.redrawBackground = true;
        }
    }

    @Override
    public final int getState() {
        return SceneManager.state;
    }

    /**
     * Enters newState: clears exitToTitle, sets Engine.showBusy and clears soft keys first, then
     * runs the state's entry action, which may turn showBusy off. Cases 70, 74 and 76 call
     * setState again, so state ends as 69 or 79.
     */
    public final void setState(final int newState) {
        SceneManager.state = newState;
        SceneManager.exitToTitle = false;
        Engine.showBusy = true;
        GameCanvas.clearSoftKeys();
        switch ( newState ) {
            // State 1 restarts its timer; update moves on to state 2 after 2000 ms or when mask 16
            // is set.
            case 1: {
                this.timerStarted = false;
                Engine.showBusy = false;
                this.stateStartTime = System.currentTimeMillis();
                break;
            }
            case 2: {
                Engine.showBusy = false;
                // Sequence 26 is started only when Engine.isSequenceValid rejects it, after
                // clearing engine state; sequenceActive then gives update and paint to Engine
                // until the sequence ends.
                final short[] sequence = Engine.readSequence( "/seq.bin", 26 );
                if ( !Engine.isSequenceValid( sequence ) ) {
                    Engine.clearState();
                    Engine.setSequence( sequence );
                    SceneManager.sequenceActive = true;
                }
                // The intro layout and frame pairs are loaded for drawLayers and for the frame
                // timing in update.
                SceneManager.introLayout = Engine.readSequence( "/seq.bin", 25 );
                SceneManager.introFrames = Engine.readFrames( "/seq.bin", 29 );
                if ( SoundPlayer.enabled ) {
                    Engine.soundPlayer.play( 0 );
                    break;
                }
                break;
            }
            // Starts play: resets Engine.progress and subMode, sets menu level 3 and switches to a
            // new MenuScreen at selection 0.
            case 33: {
                Engine.menuLevel = 3;
                MenuScreen.initialSelection = 0;
                Engine.progress = 0;
                Engine.subMode = 0;
                Engine.menuLevel = 3;
                Engine.refreshMenu();
                Engine.setScene( new MenuScreen(), true );
                Engine.applyScene();
                break;
            }
            // Continues with a new MenuScreen whose first selection is the saved Engine.progress.
            case 52: {
                Engine.showBusy = false;
                SceneManager.exitToTitle = false;
                Engine.inMenu = false;
                MenuScreen.initialSelection = Engine.progress;
                Engine.setScene( new MenuScreen(), true );
                Engine.applyScene();
                break;
            }
            // Title screen: restarts the timer and plays sound 1; update opens the main menu after
            // 8000 ms or on mask 16.
            case 3: {
                Engine.showBusy = false;
                this.timerStarted = false;
                this.stateStartTime = System.currentTimeMillis();
                if ( SoundPlayer.enabled ) {
                    Engine.soundPlayer.play( 1 );
                    break;
                }
                break;
            }
            // Transition: animCounter restarts at 0 and counts to 100 in update; redrawMenu is
            // cleared so paint does not call drawBackground, as drawTransition draws its own
            // background.
            case 12: {
                SceneManager.animCounter = 0;
                Engine.showBusy = false;
                SceneManager.redrawMenu = false;
                break;
            }
            // Menu state: drops the intro layout, empties menuStack and loads menu 0.
            case 4: {
                Engine.showBusy = false;
                SceneManager.introLayout = null;
                SceneManager.menuStackTop = -1;
                this.loadMenu( 0 );
                break;
            }
            case 6: {
                Engine.showBusy = false;
                Engine.restart();
                break;
            }
            // Restarts the timer, and starts sequence 27 when Engine rejects it, as state 2 does
            // with sequence 26.
            case 69: {
                this.timerStarted = false;
                this.stateStartTime = System.currentTimeMillis();
                Engine.showBusy = false;
                final short[] sequence = Engine.readSequence( "/seq.bin", 27 );
                if ( !Engine.isSequenceValid( sequence ) ) {
                    Engine.clearState();
                    Engine.setSequence( sequence );
                    SceneManager.sequenceActive = true;
                    break;
                }
                break;
            }
            // Reads the selected entry's text id: sound is enabled only when it is 23, which also
            // plays sound 5; then moves to state 69.
            case 70: {
                Engine.showBusy = false;
                final int i = 7 + SceneManager.selectedIndex * 4;
                final short textId = SceneManager.currentMenu[ i + 0 ];
                if ( SoundPlayer.enabled ) {
                    Engine.soundPlayer.setEnabled( textId == 23 );
                    if ( textId == 23 ) {
                        Engine.soundPlayer.play( 5 );
                    }
                }
                // The nested setState sets state to 69 and restarts its timer, so the redrawMenu
                // set afterwards is the last change.
                this.setState( 69 );
                SceneManager.redrawMenu = true;
                break;
            }
            // Language choice: loads the text file for the selected entry (text ids 5 to 9) and
            // refreshes the menu text.
            case 71: {
                Engine.showBusy = false;
                final int textIndex = 7 + SceneManager.selectedIndex * 4 + 0;
                switch ( SceneManager.currentMenu[textIndex] ) {
                    case 5: {
                        // Entry text ids 5 to 9 each load a language file and set Engine.language to
                        // 1 to 5. init and getMenuMode treat a language of 0 differently.
                        Engine.textTable.loadFile( "/en.dat" );
                        Engine.language = 1;
                        break;
                    }
                    case 6: {
                        Engine.textTable.loadFile( "/fr.dat" );
                        Engine.language = 2;
                        break;
                    }
                    case 7: {
                        Engine.textTable.loadFile( "/it.dat" );
                        Engine.language = 3;
                        break;
                    }
                    case 8: {
                        Engine.textTable.loadFile( "/de.dat" );
                        Engine.language = 4;
                        break;
                    }
                    case 9: {
                        Engine.textTable.loadFile( "/es.dat" );
                        Engine.language = 5;
                        break;
                    }
                }
                // state is set directly, not through setState(4), which would load menu 0 and
                // empty menuStack before the pop below. With an empty stack, menu 3 is loaded.
                SceneManager.state = 4;
                Engine.refreshMenu();
                if ( SceneManager.menuStackTop >= 0 ) {
                    this.loadMenu( SceneManager.menuStack[ SceneManager.menuStackTop ] );
                    --SceneManager.menuStackTop;
                    break;
                }
                this.loadMenu( 3 );
                break;
            }
            // Stops music, sets exitToTitle after the reset at the top of setState, sets
            // Engine.currentSceneId to 131 and opens a MenuScreen at selection 0.
            case 75: {
                if ( SoundPlayer.enabled ) {
                    Engine.soundPlayer.stopPlayback();
                }
                SceneManager.exitToTitle = true;
                Engine.currentSceneId = 131;
                Engine.inMenu = true;
                MenuScreen.initialSelection = 0;
                Engine.setScene( new MenuScreen(), true );
                break;
            }
            // States 76 and 74 stop music, store scene id 130 or 129 and go on to state 79, which
            // shows that id's text.
            case 76: {
                if ( SoundPlayer.enabled ) {
                    Engine.soundPlayer.stopPlayback();
                }
                Engine.currentSceneId = 130;
                this.setState( 79 );
                break;
            }
            case 74: {
                if ( SoundPlayer.enabled ) {
                    Engine.soundPlayer.stopPlayback();
                }
                Engine.currentSceneId = 129;
                this.setState( 79 );
                break;
            }
            // Shows the text for Engine.currentSceneId through Engine.showDialog; update waits for
            // a key while in this state.
            case 79: {
                Engine.showBusy = false;
                SceneManager.messageBuffer.setLength( 0 );
                SceneManager.messageBuffer.append( TextTable.getText( Engine.currentSceneId ) );
                Engine.showDialog( 8, Engine.screenWidth >> 3, SceneManager.messageBuffer, 0x2E );
                break;
            }
            case 73: {
                break;
            }
        }
    }

    @Override
    public void update() {
        // init runs on the first update, not in the constructor.
        if ( !this.initialized ) {
            this.init();
            this.initialized = true;
        }
        Engine.repaintPending = true;
        // While a sequence runs, only Engine.updateGame is driven. When it stops without
        // sequenceDone the engine restarts; when done, sequenceActive is cleared and, outside
        // states 2, 69, 12 and 45, softKeysSet is reset so the menu's soft keys come back.
        if ( SceneManager.sequenceActive ) {
            Engine.updateGame();
            if ( !Engine.sequenceRunning ) {
                if ( !Engine.sequenceDone ) {
                    Engine.restart();
                    return;
                }
                SceneManager.sequenceActive = false;
                if ( this.getState() != 2 && this.getState() != 69 && this.getState() != 12 && this.getState() != 45 ) {
                    SceneManager.softKeysSet = false;
                    return;
                }
            }
            return;
        }
        // While paused, input goes to the pause menu through updateOverlay.
        if ( Engine.paused ) {
            this.updateOverlay( this );
            return;
        }
        switch ( this.getState() ) {
            case 69: {
                if ( !this.timerStarted ) {
                    this.timerStarted = true;
                    this.stateStartTime = System.currentTimeMillis();
                }
                // Mask 16, or 2000 ms since the first update in state 69, moves to state 1; state
                // 1 below does the same to reach state 2.
                if ( GameCanvas.getCurrentMask( 16 ) != 0 || System.currentTimeMillis() - this.stateStartTime >= 2000L ) {
                    this.setState( 1 );
                    break;
                }
                break;
            }
            // Intro: each frame stays for the number of updates in its pair's second value; when
            // animFrame passes the last pair, introFrames is dropped and the title state starts.
            // Example: 6 values hold 3 frames, so reaching animFrame 3 ends the intro.
            case 2: {
                if ( GameCanvas.getCurrentMask( 16 ) == 0 ) {
                    if ( SceneManager.animCounter <= 0 ) {
                        ++SceneManager.animFrame;
                        if ( SceneManager.animFrame >= SceneManager.introFrames.length >> 1 ) {
                            SceneManager.introFrames = null;
                            this.setState( 3 );
                        }
                        else {
                            SceneManager.animCounter = SceneManager.introFrames[ ( SceneManager.animFrame << 1 ) + 1 ];
                        }
                    }
                    else {
                        --SceneManager.animCounter;
                    }
                }
                else {
                    // Mask 16 skips the rest of the intro, stopping its sound.
                    if ( SoundPlayer.enabled ) {
                        Engine.soundPlayer.stopPlayback();
                    }
                    SceneManager.introFrames = null;
                    this.setState( 3 );
                }
                Engine.repaintPending = true;
                break;
            }
            case 1: {
                if ( !this.timerStarted ) {
                    this.timerStarted = true;
                    this.stateStartTime = System.currentTimeMillis();
                }
                if ( GameCanvas.getCurrentMask( 16 ) != 0 || System.currentTimeMillis() - this.stateStartTime >= 2000L ) {
                    this.setState( 2 );
                    break;
                }
                break;
            }
            case 3: {
                if ( !this.timerStarted ) {
                    this.timerStarted = true;
                    this.stateStartTime = System.currentTimeMillis();
                }
                // After 8000 ms the title gives way to the main menu.
                if ( System.currentTimeMillis() - this.stateStartTime >= 8000L ) {
                    this.showMainMenu();
                }
                // animFrame + 1 & 1 groups as (animFrame + 1) & 1 and alternates 0 and 1; with the
                // counter reset to 5 and counted down to 0, animFrame flips every sixth update.
                if ( SceneManager.animCounter <= 0 ) {
                    SceneManager.animFrame = SceneManager.animFrame + 1 & 1;
                    SceneManager.animCounter = 5;
                }
                else {
                    --SceneManager.animCounter;
                }
                if ( GameCanvas.getCurrentMask( 16 ) != 0 ) {
                    this.showMainMenu();
                    break;
                }
                break;
            }
            // States 73 to 76 reach state 79 on the next update.
            case 73:
            case 74:
            case 75:
            case 76: {
                this.setState( 79 );
                break;
            }
            case 79: {
                // Mask 262144 or any key leaves the message: id 129 opens a GameScene and 130 a
                // CreditsScreen, with exitToTitle and Engine.inMenu set; any other id returns
                // after setting those flags and stays in state 79.
                if ( GameCanvas.getCurrentMask( 262144 ) != 0 || Engine.isAnyKeyPressed() ) {
                    Engine.showBusy = true;
                    SceneManager.exitToTitle = true;
                    Engine.inMenu = true;
                    switch ( Engine.currentSceneId ) {
                        case 129: {
                            Engine.setScene( new GameScene(), true );
                            break;
                        }
                        case 130: {
                            Engine.setScene( new CreditsScreen(), true );
                            break;
                        }
                        default: {
                            return;
                        }
                    }
                }
                break;
            }
            case 12: {
                // The transition steps animCounter up to 100, one step per update, and
                // drawTransition draws each step. Mask 16 skips straight to the menu.
                if ( SceneManager.animCounter < 100 ) {
                    ++SceneManager.animCounter;
                    Engine.repaintPending = false;
                }
                else {
                    this.setState( 4 );
                }
                if ( GameCanvas.getCurrentMask( 16 ) != 0 ) {
                    this.setState( 4 );
                    break;
                }
                break;
            }
            case 21: {
                // Stops sound; when exitToTitle is set, switches to the menu state directly and
                // loads menu 6 without emptying menuStack.
                if ( SoundPlayer.enabled && Engine.soundPlayer != null ) {
                    Engine.soundPlayer.stopPlayback();
                }
                if ( SceneManager.exitToTitle ) {
                    SceneManager.state = 4;
                    this.loadMenu( 6 );
                    SceneManager.redrawMenu = true;
                    return;
                }
                break;
            }
            // The menu state reads menu input on every update.
            case 4: {
                this.handleMenuInput();
                break;
            }
        }
    }

    /**
     * Runs a menu command with its argument, as stored in a menu entry or header.
     */
    public void handleCommand(final int command, final int argument) {
        switch ( command ) {
            // Command 1 enters the state given as argument.
            case 1: {
                this.setState( argument );
                break;
            }
            // Opens submenu argument. From any menu but type 2 the current header id is pushed for
            // back; from a type 2 menu the top id is popped instead. Example: list A opens dialog
            // B (stack holds A), then B opens C (stack empty), so back from C returns to neither.
            case 0: {
                if ( SceneManager.currentMenu[1] != 2 ) {
                    ++SceneManager.menuStackTop;
                    SceneManager.menuStack[ SceneManager.menuStackTop ] = SceneManager.currentMenu[0];
                }
                else {
                    --SceneManager.menuStackTop;
                }
                this.loadMenu( argument );
                break;
            }
            // Back: pops and reloads only while menuStackTop is above 0, so the bottom id is never
            // reloaded here; otherwise the main menu opens, which empties the stack.
            case 21: {
                if ( SceneManager.menuStackTop > 0 ) {
                    this.loadMenu( SceneManager.menuStack[ SceneManager.menuStackTop ] );
                    --SceneManager.menuStackTop;
                    break;
                }
                this.showMainMenu();
                break;
            }
            case 4: {
                // Resume from the pause menu: applies the pending scene, calls Engine.clearPending
                // for MenuScreen selections 5 and 15, restores the saved soft keys, returns to the
                // previous menu when the scene is not a MenuScreen and no title exit is pending,
                // and refreshes soft keys.
                Engine.applyScene();
                if ( Engine.currentScene instanceof MenuScreen ) {
                    switch ( ((MenuScreen)Engine.currentScene).selection ) {
                        case 5:
                        case 15: {
                            Engine.clearPending();
                            break;
                        }
                    }
                }
                // Restores the soft keys that updateOverlay saved when the pause began.
                GameCanvas.setSoftKey( SceneManager.savedLeftSoftKey, 0 );
                GameCanvas.setSoftKey( SceneManager.savedRightSoftKey, 1 );
                if ( !( Engine.currentScene instanceof MenuScreen ) && !SceneManager.exitToTitle ) {
                    if ( SceneManager.menuStackTop > 0 ) {
                        this.loadMenu( SceneManager.menuStack[ SceneManager.menuStackTop ] );
                        --SceneManager.menuStackTop;
                    }
                    else {
                        this.showMainMenu();
                    }
                }
                Engine.currentScene.refreshSoftKeys();
                break;
            }
            case 3: {
                ( (MenuScreen)Engine.currentScene ).confirm();
                break;
            }
            case 5: {
                // Quit: with exitToTitle set, returns to the main menu, clears engine state and
                // starts sequence 28 with this object as the scene. Over a MenuScreen without it,
                // the screen goes to its state 12 after saving its selection. Otherwise the main
                // menu opens and the pending scene is applied.
                if ( Engine.currentScene instanceof MenuScreen || SceneManager.exitToTitle ) {
                    if ( SceneManager.exitToTitle ) {
                        this.setState( 4 );
                        ++SceneManager.menuStackTop;
                        SceneManager.menuStack[ SceneManager.menuStackTop ] = SceneManager.currentMenu[0];
                        this.showMainMenu();
                        Engine.applyScene();
                        Engine.clearState();
                        GameCanvas.clearSoftKeys();
                        Engine.setSequence( Engine.readSequence( "/seq.bin", 28 ) );
                        SceneManager.sequenceActive = true;
                        Engine.setScene( SceneManager.instance, false );
                    }
                    else {
                        ((MenuScreen)Engine.currentScene).previousSelection = ((MenuScreen)Engine.currentScene).selection;
                        ((MenuScreen)Engine.currentScene).setState( 12 );
                    }
                    return;
                }
                this.setState( 4 );
                ++SceneManager.menuStackTop;
                SceneManager.menuStack[ SceneManager.menuStackTop ] = SceneManager.currentMenu[0];
                this.showMainMenu();
                Engine.applyScene();
                break;
            }
            case 2: {
                // Toggles sound and rewrites the selected entry's text id (1 off, 2 on, the same
                // ids loadMenu uses). The new state is copied to Engine.soundOn.
                if ( SoundPlayer.enabled && Engine.soundPlayer != null ) {
                    final int textIndex = 7 + SceneManager.selectedIndex * 4 + 0;
                    if ( Engine.soundPlayer.soundOn ) {
                        Engine.soundPlayer.stopPlayback();
                        Engine.soundPlayer.setEnabled( false );
                        SceneManager.currentMenu[textIndex] = 1;
                    }
                    else {
                        Engine.soundPlayer.setEnabled( true );
                        Engine.soundPlayer.play( 5 );
                        SceneManager.currentMenu[textIndex] = 2;
                    }
                    Engine.soundOn = Engine.soundPlayer.soundOn;
                    Engine.refreshMenu();
                    SceneManager.redrawBackground = true;
                    SceneManager.redrawMenu = true;
                    break;
                }
                break;
            }
            case 20: {
                // Opens menu 12 only when GameCanvas.openUrl reports 2 for the saved data.
                if ( GameCanvas.openUrl( Engine.infoUrl ) == 2 ) {
                    this.handleCommand( 0, 12 );
                    break;
                }
                break;
            }
            case 6: {
                // While messageShown is set, updateOverlay and drawMenu show this message until
                // the right soft key or any key is pressed.
                SceneManager.messageShown = true;
                SceneManager.messageBuffer.setLength( 0 );
                SceneManager.messageBuffer.append( TextTable.getText( Engine.currentSceneId ) );
                Engine.showDialog( 8, Engine.screenWidth >> 3, SceneManager.messageBuffer, 0 );
                break;
            }
            case 22: {
                // Rewrites the selected entry's text to -61 when DeviceInfo.supportsSound is true,
                // else plays sound 5 and writes -62; Engine.soundAvailable gets the same result.
                final int textIndex = 7 + SceneManager.selectedIndex * 4 + 0;
                if ( DeviceInfo.supportsSound() ) {
                    SceneManager.currentMenu[textIndex] = -61;
                }
                else {
                    Engine.soundPlayer.play( 5 );
                    SceneManager.currentMenu[textIndex] = -62;
                }
                Engine.soundAvailable = DeviceInfo.supportsSound();
                Engine.refreshMenu();
                SceneManager.redrawBackground = true;
                SceneManager.redrawMenu = true;
                break;
            }
            case 7: {
                ((MenuScreen)Engine.currentScene).previousSelection = ((MenuScreen)Engine.currentScene).selection;
                ((MenuScreen)Engine.currentScene).setState( 6 );
                break;
            }
            // Command 16 does nothing.
            case 16: {
                break;
            }
        }
    }

    public final void handleMenuInput() {
        // Header soft keys are installed once per loaded menu.
        if ( !SceneManager.softKeysSet ) {
            SceneManager.softKeysSet = true;
            GameCanvas.clearSoftKeys();
            GameCanvas.setSoftKey( SceneManager.currentMenu[3], 0 );
            GameCanvas.setSoftKey( SceneManager.currentMenu[4], 1 );
        }
        Engine.repaintPending = false;
        final short type = SceneManager.currentMenu[1];
        // Type 1 menus only wait for any key and then reload the top of menuStack, so an id must
        // have been pushed before such a menu was opened.
        if ( type == 1 ) {
            if ( Engine.isAnyKeyPressed() ) {
                this.loadMenu( SceneManager.menuStack[ SceneManager.menuStackTop ] );
                --SceneManager.menuStackTop;
            }
            return;
        }
        // Masks 1 and 2 move up and down, only in list types 0 and 4.
        if ( GameCanvas.getCurrentMask( 1 ) != 0 && !SceneManager.inputLocked && ( type == 0 || type == 4 ) ) {
            this.moveCursor( 1 );
        }
        if ( GameCanvas.getCurrentMask( 2 ) != 0 && !SceneManager.inputLocked && ( type == 0 || type == 4 ) ) {
            this.moveCursor( 2 );
        }
        // Mask 131072 with left soft key 208 opens the main menu; in a type 2 menu it runs entry
        // 1's command and argument, at 7 + 1 * 4 + 1 = 12 and 13, and returns.
        if ( GameCanvas.getCurrentMask( 131072 ) != 0 && !SceneManager.inputLocked ) {
            if ( GameCanvas.getSoftKey( 0 ) == 208 ) {
                this.showMainMenu();
            }
            else if ( type == 2 ) {
                this.handleCommand( SceneManager.currentMenu[12], SceneManager.currentMenu[13] );
                return;
            }
        }
        // Mask 16, or mask 131072 with left soft key 3, runs the selected entry's command.
        // Example: selection 2 reads command and argument at 7 + 2 * 4 + 1 = 16 and 17.
        if ( ( GameCanvas.getCurrentMask( 16 ) != 0 && !SceneManager.inputLocked ) || ( GameCanvas.getCurrentMask( 131072 ) != 0 && !SceneManager.inputLocked && GameCanvas.getSoftKey( 0 ) == 3 ) ) {
            if ( GameCanvas.getSoftKey( 0 ) == 208 ) {
                this.showMainMenu();
            }
            else {
                this.handleCommand( SceneManager.currentMenu[ 7 + SceneManager.selectedIndex * 4 + 1 ], SceneManager.currentMenu[ 7 + SceneManager.selectedIndex * 4 + 2 ] );
            }
        }
        // Mask 262144 acts by the right soft key id: 24 runs entry 0's command (indexes 8 and 9)
        // in type 2 menus, and 0 pops menuStack when it is not empty.
        if ( GameCanvas.getCurrentMask( 262144 ) != 0 && !SceneManager.inputLocked ) {
            switch ( GameCanvas.getSoftKey( 1 ) ) {
                case 24: {
                    if ( type == 2 ) {
                        this.handleCommand( SceneManager.currentMenu[8], SceneManager.currentMenu[9] );
                        break;
                    }
                    break;
                }
                case 0: {
                    if ( SceneManager.menuStackTop >= 0 ) {
                        this.loadMenu( SceneManager.menuStack[ SceneManager.menuStackTop ] );
                        --SceneManager.menuStackTop;
                        break;
                    }
                    break;
                }
            }
        }
    }

    @Override
    public final boolean isFinished() {
        // Returns false in every state.
        return false;
    }

    // Inserts the score into the sorted table; returns its rank or -1 when it does not qualify.
    public static int insertHighScore(final int score) {
        // The loop walks down from the last slot and keeps the lowest index whose score is
        // smaller, so the table must be sorted high to low. Example: {50, 40, 30} and 35 give rank
        // 2; an equal score ranks below the existing one.
        int rank = Engine.highScores.length;
        for ( int i = Engine.highScores.length - 1; i >= 0; --i ) {
            if ( score > Engine.highScores[i] ) {
                rank = i;
            }
        }
        // Slots below the rank shift down one, dropping the last; names are copied by content into
        // each slot's own buffer. The example ends as {50, 40, 35} with 30 dropped, and the new
        // slot's name is left empty for the caller.
        if ( rank <= Engine.highScores.length - 1 ) {
            for ( int i = Engine.highScores.length - 1; i > rank; --i ) {
                Engine.highScores[i] = Engine.highScores[ i - 1 ];
                Engine.highScoreNames[i].setLength( 0 );
                Engine.highScoreNames[i].append( Engine.highScoreNames[ i - 1 ].toString() );
            }
            Engine.highScores[rank] = score;
            Engine.highScoreNames[rank].setLength( 0 );
            Engine.refreshMenu();
            return rank;
        }
        return -1;
    }

    @Override
    public void paint(final Graphics graphics) {
        // During a sequence only Engine.paintGame draws.
        if ( SceneManager.sequenceActive ) {
            Engine.paintGame( graphics );
            return;
        }
        // drawBackground fills only when redrawBackground is also set.
        if ( SceneManager.redrawMenu ) {
            drawBackground( graphics );
        }
        switch ( this.getState() ) {
            case 12: {
                drawTransition( graphics );
                break;
            }
            case 2: {
                // Draws the current intro frame's layer mask, then texts 0x21 and 211 centered on
                // the two bottom lines. Subtraction binds before >>, so x = (screenWidth - width)
                // / 2: a 176 px screen and a 60 px text give 58.
                this.drawLayers( graphics, SceneManager.introFrames[ SceneManager.animFrame << 1 ] );
                final int h = Engine.textTable.measureText( 0x21 );
                Engine.textTable.drawText( graphics, Engine.screenWidth - h >> 1, Engine.screenHeight - ( Engine.textTable.lineHeight << 1 ), 0x21 );
                final int h2 = Engine.textTable.measureText( 211 );
                Engine.textTable.drawText( graphics, Engine.screenWidth - h2 >> 1, Engine.screenHeight - Engine.textTable.lineHeight, 211 );
                break;
            }
            case 1: {
                // Logo screen: white fill and images[2] centered; anchor 20 is Graphics.TOP |
                // Graphics.LEFT. Text 0x21 sits on a black strip 2 px above the bottom.
                graphics.setColor( 16777215 );
                graphics.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight );
                final Image image = Engine.images[2];
                graphics.drawImage( image, Engine.screenWidth - image.getWidth() >> 1, Engine.screenHeight - image.getHeight() >> 1, 20 );
                final int h3 = Engine.textTable.measureText( 0x21 );
                graphics.setColor( 0 );
                graphics.fillRect( 0, Engine.screenHeight - Engine.textTable.lineHeight - 2, Engine.screenWidth, Engine.textTable.lineHeight );
                Engine.textTable.drawText( graphics, Engine.screenWidth - h3 >> 1, Engine.screenHeight - Engine.textTable.lineHeight - 2, 0x21 );
                break;
            }
            case 79: {
                // Message state: frame, heading text 44 centered, and Engine.drawMessage with 35.
                drawFrame( graphics, 12, 10, Engine.screenWidth - 24, Engine.screenHeight - 20 - Engine.textTable.lineHeight );
                Engine.textTable.drawText( graphics, Engine.screenWidth - Engine.textTable.measureText( 44 ) >> 1, 20, 44 );
                Engine.drawMessage( graphics, 35 );
                break;
            }
            case 3: {
                // Title screen: black fill, a fixed layer set, text 15 in font style 2 four lines
                // above the bottom, and the two centered bottom texts.
                graphics.setColor( 0 );
                graphics.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );
                graphics.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight );
                drawLayers( graphics, 536876893 );
                graphics.setColor( 0 );
                graphics.fillRect( 0, Engine.screenHeight - ( Engine.textTable.lineHeight << 1 ), Engine.screenWidth, Engine.textTable.lineHeight );
                Engine.textTable.fontStyle = 2;
                Engine.textTable.drawText( graphics, Engine.screenWidth >> 3, Engine.screenHeight - ( Engine.textTable.lineHeight << 2 ), 15 );
                final int h4 = Engine.textTable.measureText( 0x21 );
                Engine.textTable.drawText( graphics, Engine.screenWidth - h4 >> 1, Engine.screenHeight - ( Engine.textTable.lineHeight << 1 ), 0x21 );
                final int h5 = Engine.textTable.measureText( 211 );
                Engine.textTable.drawText( graphics, Engine.screenWidth - h5 >> 1, Engine.screenHeight - Engine.textTable.lineHeight, 211 );
                break;
            }
            case 69: {
                // Logo screen 69: white fill only when redrawMenu is set, then images 1 and 8
                // stacked from the top at mid-width with anchor 17 (Graphics.TOP |
                // Graphics.HCENTER).
                if ( SceneManager.redrawMenu ) {
                    graphics.setColor( 16777215 );
                    graphics.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight );
                }
                final Image logo = Engine.images[1];
                int y = 0;
                graphics.drawImage( logo, Engine.screenWidth / 2, y, 17 );
                y += logo.getHeight();
                graphics.drawImage( Engine.images[8], Engine.screenWidth / 2, y, 17 );
                final int h6 = Engine.textTable.measureText( 0x21 );
                graphics.setColor( 0 );
                graphics.fillRect( 0, Engine.screenHeight - Engine.textTable.lineHeight - 2, Engine.screenWidth, Engine.textTable.lineHeight );
                Engine.textTable.drawText( graphics, Engine.screenWidth - h6 >> 1, Engine.screenHeight - Engine.textTable.lineHeight - 2, 0x21 );
                break;
            }
            case 4: {
                // Menu state by header type: 3 draws the high score table, 2 a centered title (or
                // Engine.drawMessage when wider than the screen), 1 a frame with the message,
                // other types the list.
                final short type = SceneManager.currentMenu[1];
                switch ( type ) {
                    case 3: {
                        drawHighScores( graphics, false, toStrings( Engine.highScoreNames ), Engine.highScores, -1, null );
                        break;
                    }
                    case 2: {
                        final int titleWidth = Engine.textTable.measureText( SceneManager.titleTextId );
                        if ( titleWidth > Engine.screenWidth ) {
                            Engine.drawMessage( graphics, 33 );
                            break;
                        }
                        Engine.textTable.drawText( graphics, Engine.screenWidth - titleWidth >> 1, Engine.screenHeight - Engine.textTable.lineHeight >> 1, SceneManager.titleTextId );
                        break;
                    }
                    case 1: {
                        drawFrame( graphics, 10, 25, Engine.screenWidth - 20, Engine.textTable.lineHeight * ( Engine.textTable.fontStyle + 2 ) );
                        Engine.drawMessage( graphics, 33 );
                        break;
                    }
                    default: {
                        this.drawItems( graphics, Engine.textTable.lineHeight );
                        break;
                    }
                }
                break;
            }
        }
    }

    public static void drawBackground(final Graphics graphics) {
        if ( SceneManager.redrawBackground ) {
            graphics.setColor( 3041239 );
            graphics.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight / 2 );
            graphics.setColor( 927350 );
            graphics.fillRect( 0, Engine.screenHeight / 2, Engine.screenWidth, ( Engine.screenHeight + 1 ) / 2 );
            graphics.setColor( 3178190 );
            for ( int i = 9; i < Math.max( Engine.screenWidth, Engine.screenHeight ); i += 18 ) {
                graphics.fillRect( 0, i, Engine.screenWidth, 1 );
                graphics.fillRect( i, 0, 1, Engine.screenHeight );
            }
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, Engine.screenWidth, 10 );
            graphics.fillRect( 0, Engine.screenHeight - Engine.textTable.lineHeight, Engine.screenWidth, Engine.textTable.lineHeight );
            graphics.setColor( 9043968 );
            graphics.fillRect( 0, 4, Engine.screenWidth, 1 );
            graphics.fillRect( 0, Engine.screenHeight - 4, Engine.screenWidth, 1 );
        }
    }

    /**
     * Draws a three-line bevel around the rect (x, y, width, height) after resetting the clip to
     * the full screen. drawRect covers width + 1 pixels, hence the - 1, so the outer line spans
     * exactly width + 8 px from x - 4, the area computeRect returns.
     */
    public static void drawFrame(final Graphics graphics, final int x, final int y, final int width, final int height) {
        graphics.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );
        graphics.setColor( 0 );
        graphics.fillRect( x - 1, y - 1, width + 2, height + 2 );
        graphics.setColor( 10066329 );
        graphics.drawRect( x - 4, y - 4, width + 8 - 1, height + 8 - 1 );
        graphics.drawRect( x - 2, y - 2, width + 4 - 1, height + 4 - 1 );
        graphics.setColor( 12303291 );
        graphics.drawRect( x - 3, y - 3, width + 6 - 1, height + 6 - 1 );
    }

    /**
     * Returns the outer bounds of a frame drawFrame draws at the same rect, 4 px larger on each
     * side, in the shared rectBuffer.
     */
    public static int[] computeRect(final int x, final int y, final int width, final int height) {
        SceneManager.rectBuffer[0] = x - 4;
        SceneManager.rectBuffer[1] = y - 4;
        SceneManager.rectBuffer[2] = width + 8;
        SceneManager.rectBuffer[3] = height + 8;
        return SceneManager.rectBuffer;
    }

    /**
     * Converts each element with toString; every element must be non-null.
     */
    public static String[] toStrings(final Object[] array) {
        final String[] strings = new String[array.length];
        for ( int i = 0; i < array.length; ++i ) {
            strings[i] = array[i].toString();
        }
        return strings;
    }

    /**
     * Draws the score panel. Names come from array and scores from array2, one row per score, so
     * array must be at least as long as array2. Row n gets a blinking outline; when b is set, row
     * n shows s with a blinking block on its last character, and when b is clear with s and n set,
     * row n is repeated below the table under text 201.
     */
    public static void drawHighScores(final Graphics graphics, final boolean b, final String[] array, final int[] array2, final int n, final String s) {
        final int n2 = Engine.screenWidth;
        final int lineHeight = Engine.textTable.lineHeight;
        final int n3 = Engine.screenHeight - lineHeight;
        // The panel is inset 8 px left and right, starts at y 12 and ends 12 px above the bottom
        // text line.
        final int n4 = n2 - 16;
        final int n6 = n3 - 24;
        graphics.setColor( 0 );
        graphics.fillRect( 8, 12, n4, n6 );
        graphics.setColor( 10066329 );
        graphics.drawRect( 7, 11, n4 + 1, n6 + 1 );
        // With no scores only Engine.drawMessage is drawn inside the panel.
        if ( array2 == null || array2.length == 0 ) {
            Engine.drawMessage( graphics, 12 + lineHeight );
        }
        else {
            final int length = array.length;
            int n7;
            if ( b || s == null || n == -1 ) {
                n7 = length;
            }
            else {
                n7 = length + 2;
            }
            // The gap is the spare height clamped to 0..10, rows start two lines plus the gap
            // below the panel top, and row height shares what is left. Example: 176 x 208 screen,
            // 16 px lines, 5 rows: panel 168 high, gap min(10, 56) = 10, rows from y 54, each (168
            // - 42 - 10) / 5 = 23 px.
            final int max = Math.max( 0, Math.min( 10, n6 - lineHeight * 2 - n7 * lineHeight ) );
            int n8 = max + lineHeight * 2;
            final int n9 = 12 + n8;
            final int n10 = n4 - 10;
            final int n11 = ( n6 - n8 - max ) / n7;
            graphics.setColor( 4473924 );
            // Every other row from the first gets a shaded band.
            for ( int i = 0; i < length; i += 2 ) {
                graphics.fillRect( 18, n9 + i * n11, n10, n11 );
            }
            final StringBuffer sb = new StringBuffer();
            final StringBuffer sb2 = new StringBuffer();
            final StringBuffer sb3 = new StringBuffer();
            SceneManager.blinkCounter = SceneManager.blinkCounter + 1;
            if ( SceneManager.blinkCounter == 6 ) {
                SceneManager.blinkCounter = 0;
                SceneManager.cursorBlink = !SceneManager.cursorBlink;
            }
            // Text sits vertically centered in each row.
            n8 = n9 + ( n11 - lineHeight ) / 2;
            for ( int j = 0; j < array2.length; ++j, n8 += n11 ) {
                sb2.setLength( 0 );
                if ( j == n && SceneManager.cursorBlink ) {
                    graphics.setColor( 9043968 );
                    graphics.drawRect( 18, n8 - ( n11 - lineHeight ) / 2, n10 - 1, n11 - 1 );
                }
                if ( b && j == n ) {
                    sb2.append( s );
                }
                else {
                    sb2.append( array[j] );
                }
                // Names longer than six characters are cut to six plus "...".
                if ( sb2.length() > 6 ) {
                    sb2.setLength( 6 );
                    sb2.append( "..." );
                }
                sb3.setLength( 0 );
                sb3.append( " - " );
                sb3.append( array2[j] );
                sb.setLength( 0 );
                // The rank is printed 1-based at the left; the score text " - value" is
                // right-aligned 10 px inside the band, with the name placed just left of it.
                sb.append( j + 1 );
                Engine.textTable.drawText( graphics, 18, n8, sb );
                final int measure = Engine.textTable.measure( sb3 );
                // The edit cursor is a filled block as wide as the name's last character, drawn
                // under that character.
                if ( b && j == n && SceneManager.cursorBlink ) {
                    graphics.setColor( 9043968 );
                    char char1 = ' ';
                    if (sb2.length() != 0) {
                        char1 = sb2.charAt(sb2.length() - 1);
                    }
                    final int fitWidth = Engine.textTable.measure( new StringBuffer().append( char1 ) );
                    graphics.fillRect( 18 + n10 - 10 - measure - fitWidth, n8, fitWidth, Engine.textTable.lineHeight );
                }
                Engine.textTable.drawText( graphics, 18 + n10 - 10 - measure - Engine.textTable.measure( sb2 ), n8, sb2 );
                Engine.textTable.drawText( graphics, 18 + n10 - 10 - measure, n8, sb3 );
            }
            // The two extra lines show row n again below the table: text 201, then its rank, name
            // and score.
            if ( n7 != length ) {
                sb2.setLength( 0 );
                sb2.append( array[n] );
                if ( sb2.length() > 6 ) {
                    sb2.setLength( 6 );
                    sb2.append( "..." );
                }
                sb3.setLength( 0 );
                sb3.append( " - " );
                sb3.append( array2[n] );
                sb.setLength( 0 );
                sb.append( n + 1 );
                Engine.textTable.drawText( graphics, 18, n8, 201 );
                final int n12 = n8 + lineHeight;
                final int measure2 = Engine.textTable.measure( sb3 );
                Engine.textTable.drawText( graphics, 18, n12, sb );
                Engine.textTable.drawText( graphics, 18 + n10 - 10 - measure2 - Engine.textTable.measure( sb2 ), n12, sb2 );
                Engine.textTable.drawText( graphics, 18 + n10 - 10 - measure2, n12, sb3 );
            }
        }
        // The title text is 212 when s is set without b, else 28; with b set, text 85 follows on
        // the next line.
        final int n13 = ( (!b && s != null) ? 212 : 28 );
        Engine.textTable.drawText( graphics, Engine.screenWidth - Engine.textTable.measureText( n13 ) >> 1, 12, n13 );
        if ( b ) {
            Engine.textTable.drawText( graphics, Engine.screenWidth - Engine.textTable.measureText( 85 ) >> 1, 12 + lineHeight, 85 );
        }
    }

    /**
     * Draws the list menu only when redrawMenu is set, then clears both redraw flags. At most 7
     * entries are shown from scrollOffset, one every rowHeight px.
     */
    public final void drawItems(final Graphics graphics, final int rowHeight) {
        if ( SceneManager.redrawMenu ) {
            Engine.textTable.scrollWidth = Engine.screenWidth;
            int n2 = 30;
            final int n3 = 12;
            final int n4 = rowHeight << 1;
            int n5 = 12;
            // The title at x 30 uses font style 2, or 6 in type 4 menus, where it also starts two
            // rows lower. Entries then start two rows below the title, or six rows below in type
            // 4. Example with 16 px rows: type 0 title at y 12 with entries from 44; type 4 title
            // at 44 with entries from 140.
            if ( SceneManager.titleTextId != -1 ) {
                TextTable textTable;
                int style;
                if ( SceneManager.currentMenu[1] != 4 ) {
                    textTable = Engine.textTable;
                    style = 2;
                }
                else {
                    textTable = Engine.textTable;
                    style = 6;
                }
                textTable.fontStyle = style;
                if ( SceneManager.currentMenu[1] == 4 ) {
                    n5 = n3 + n4;
                }
                Engine.textTable.drawText( graphics, 30, n5, SceneManager.titleTextId );
                n5 += ( ( SceneManager.currentMenu[1] == 4 ) ? ( rowHeight * 6 ) : n4 );
            }
            Engine.textTable.fontStyle = 1;
            final short n6 = SceneManager.currentMenu[5];
            int n7;
            for ( int i = SceneManager.scrollOffset; i < n6 && i < SceneManager.scrollOffset + 7; ++i, n5 += rowHeight ) {
                final int i2 = 7 + i * 4 + 0;
                // Under title 163 the first visible row shows text 207 and the user name, and
                // every row is centered by its own width.
                if ( SceneManager.titleTextId == 163 && i == SceneManager.scrollOffset ) {
                    this.nameLabel.setLength( 0 );
                    this.nameLabel.append( NetworkTask.userName.toString() );
                    if ( this.nameLabel.length() > 6 ) {
                        this.nameLabel.setLength( 6 );
                        this.nameLabel.append( "..." );
                    }
                    n7 = Engine.textTable.measure( this.nameLabel ) + Engine.textTable.measureText( 207 ) + 4;
                }
                else {
                    n7 = Engine.textTable.measureText( SceneManager.currentMenu[i2] );
                }
                final int n8 = n7;
                // The selected row gets a black bar with an outline from x 26, or for title 163
                // from the row's centered start minus 4 px, to the right edge.
                if ( i == SceneManager.selectedIndex ) {
                    int n9 = 26;
                    if ( SceneManager.titleTextId == 163 ) {
                        n9 = Engine.screenWidth - ( n8 + 8 ) >> 1;
                    }
                    graphics.setColor( 0 );
                    graphics.fillRect( n9, n5, Engine.screenWidth - n9, Engine.textTable.lineHeight + 1 );
                    graphics.setColor( 13172736 );
                    graphics.drawRect( n9, n5, Engine.screenWidth - n9, Engine.textTable.lineHeight );
                }
                if ( SceneManager.titleTextId == 163 ) {
                    if ( i == SceneManager.scrollOffset ) {
                        final int n10 = Engine.textTable.measureText( 207 );
                        Engine.textTable.drawText( graphics, Engine.screenWidth - n8 >> 1, n5, 207 );
                        Engine.textTable.drawText( graphics, ( Engine.screenWidth - n8 >> 1 ) + n10 + 4, n5, this.nameLabel );
                    }
                    else {
                        Engine.textTable.drawText( graphics, Engine.screenWidth - n8 >> 1, n5, SceneManager.currentMenu[i2] );
                    }
                }
                else {
                    Engine.textTable.drawText( graphics, 30, n5, SceneManager.currentMenu[i2] );
                }
            }
            // The scroll column sits left of x 30 by the arrow width plus 10 px and spans seven
            // rows; it is boxed whenever entries lie above or below the window, with images 6 and
            // 5 marking hidden entries above and below.
            if ( Engine.images[6] != null ) {
                n2 = 30 - ( Engine.images[6].getWidth() + 10 );
            }
            n7 = 7 * rowHeight;
            if ( SceneManager.scrollOffset > 0 || n6 > SceneManager.scrollOffset + 7 ) {
                graphics.setColor( 0 );
                graphics.fillRect( n2 - 1, 12 + n4 - 2, Engine.images[6].getWidth() + 1, n7 + 4 );
                graphics.setColor( 16777215 );
                graphics.drawRect( n2 - 1, 12 + n4 - 2, Engine.images[6].getWidth() + 1, n7 + 4 );
            }
            if ( SceneManager.scrollOffset > 0 ) {
                graphics.drawImage( Engine.images[6], n2, 12 + n4, 20 );
            }
            if ( n6 > SceneManager.scrollOffset + 7 ) {
                graphics.drawImage( Engine.images[5], n2, 12 + n4 + n7 - Engine.images[5].getHeight(), 20 );
            }
            SceneManager.redrawMenu = false;
            SceneManager.redrawBackground = false;
        }
    }

    /**
     * Moves the cursor one entry with wrap-around and keeps it in the seven-row window; direction
     * 1 is up, 2 is down, other values only request a redraw.
     */
    public static void moveCursor(final int direction) {
        final short count = SceneManager.currentMenu[5];
        if ( direction == 1 ) {
            --SceneManager.selectedIndex;
            // Wrapping up lands on the last entry and scrolls so it is the bottom row: with 10
            // entries, selection 9 gets scrollOffset 3.
            if ( SceneManager.selectedIndex < 0 ) {
                SceneManager.selectedIndex = count - 1;
                if ( SceneManager.selectedIndex >= 7 ) {
                    SceneManager.scrollOffset = SceneManager.selectedIndex - 6;
                }
            }
            else if ( SceneManager.selectedIndex < SceneManager.scrollOffset ) {
                --SceneManager.scrollOffset;
            }
        }
        else if ( direction == 2 ) {
            // Wrapping down returns to entry 0 at the top; otherwise the window moves one row when
            // the cursor passes its bottom.
            ++SceneManager.selectedIndex;
            if ( SceneManager.selectedIndex >= count ) {
                SceneManager.selectedIndex = 0;
                SceneManager.scrollOffset = SceneManager.selectedIndex;
            }
            if ( SceneManager.selectedIndex >= SceneManager.scrollOffset + 7 ) {
                ++SceneManager.scrollOffset;
            }
        }
        SceneManager.redrawBackground = true;
        SceneManager.redrawMenu = true;
        Engine.redrawRequested = true;
    }

    /**
     * Draws two centered lines in a frame sized to the wider line plus 16 px. The first line is
     * text 18 when state is 6667, else 19, and the box sits Counters.dialogOffset px above
     * vertical center.
     */
    public static void drawDialog(Graphics graphics, int state, int textId) {
        int headingId = state == 6667 ? 18 : 19;
        int headingWidth = Engine.textTable.measureText(headingId);
        int textWidth = Engine.textTable.measureText(textId);
        // Example: texts 60 and 90 px wide give a 106 px box at x 35 on a 176 px screen; the
        // height is two lines plus 16 px of padding.
        int boxWidth = Math.max(headingWidth, textWidth) + 16;
        int x = (Engine.screenWidth - boxWidth) / 2;
        int boxHeight = (Engine.textTable.lineHeight * 2) + 16;
        int y = ((Engine.screenHeight - boxHeight) / 2) - Counters.dialogOffset;
        drawFrame(graphics, x, y, boxWidth, boxHeight);
        Engine.textTable.drawText(graphics, (Engine.screenWidth - headingWidth) / 2, y + 8, headingId);
        Engine.textTable.drawText(graphics, (Engine.screenWidth - textWidth) / 2, y + 8 + Engine.textTable.lineHeight, textId);
    }

    /**
     * Opens the main menu: prepares sequence 26, enters state 4 (menu 0, empty stack), starts
     * sequence 28 when Engine rejects it, and plays sound 1 unless the player is already playing.
     */
    public final void showMainMenu() {
        final short[] introTrack = Engine.readSequence("/seq.bin", 26);
        final short[] menuTrack = Engine.readSequence("/seq.bin", 28);
        Engine.prepareSequence(introTrack);
        this.setState(4);
        if (!Engine.isSequenceValid(menuTrack)) {
            Engine.clearState();
            GameCanvas.clearSoftKeys();
            Engine.setSequence(menuTrack);
            Engine.forceRedraw = true;
            SceneManager.sequenceActive = true;
        }
        if (SoundPlayer.enabled && !Engine.soundPlayer.playing) {
            Engine.soundPlayer.play(1);
        }
    }

    // Each set bit of the mask draws one image entry (image, x, y) of the intro layout.
    public static void drawLayers(final Graphics graphics, int mask) {
        int i = 0;
        // Bits 0 to 28 map to triple index 3 * bit, and the index advances even for unset bits, so
        // the layout must hold a triple for each bit up to the highest one used. Bit 29 adds text
        // 35 at (100, 25).
        for (int bit = 0; bit < 29; ++bit) {
            final int flag = 1 << bit;
            if ((mask & flag) == flag) {
                graphics.drawImage(Engine.images[SceneManager.introLayout[i]], SceneManager.introLayout[i + 1], SceneManager.introLayout[i + 2], 20);
            }
            i += 3;
        }
        if ((mask & 0x20000000) == 0x20000000) {
            Engine.textTable.drawText(graphics, 100, 25, 35);
        }
    }

    /**
     * Draws the pause menu over MenuScreen's background: heading 42, the resume text unless
     * exitToTitle is set, then the entries centered, in a block of count + 2 lines centered
     * vertically.
     */
    public static void drawMenu(Graphics g) {
        // Returns while a pause request is still pending, that is until updateOverlay has loaded
        // the pause menu.
        if (Engine.pauseRequested) {
            return;
        }
        g.setClip(0, 0, Engine.screenWidth, Engine.screenHeight);
        MenuScreen.drawBackground(g);
        if (messageShown) {
            drawFrame(g, 12, 10, Engine.screenWidth - 24, (Engine.screenHeight - 20) - Engine.textTable.lineHeight);
            Engine.textTable.drawText(g, (Engine.screenWidth - Engine.textTable.measureText(44)) >> 1, 20, 44);
            Engine.drawMessage(g, 35);
            return;
        }
        short count = SceneManager.currentMenu[5];
        // Example: 208 px high, 16 px lines, 3 entries: top = (208 - 80) / 2 = 64, and selection 1
        // puts the 100 px bar at y 64 + 3 * 16 = 112.
        int top = (Engine.screenHeight - ((count + 2) * Engine.textTable.lineHeight)) >> 1;
        Engine.textTable.drawText(g, (Engine.screenWidth - Engine.textTable.measureText(42)) >> 1, top, 42);
        if (!SceneManager.exitToTitle) {
            Engine.textTable.drawText(g, (Engine.screenWidth - Engine.textTable.measure(Engine.resumeText)) >> 1, top + (Engine.textTable.lineHeight * 1), Engine.resumeText);
        }
        g.setColor(10354688);
        int barX = (Engine.screenWidth - 100) >> 1;
        int barY = top + ((2 + SceneManager.selectedIndex) * Engine.textTable.lineHeight);
        g.fillRect(barX, barY, 100, Engine.textTable.lineHeight - 1);
        for (int i = 0; i < count; i++) {
            int textIndex = 7 + (i * 4) + 0;
            Engine.textTable.drawText(g, (Engine.screenWidth - Engine.textTable.measureText(SceneManager.currentMenu[textIndex])) >> 1, top + ((2 + i) * Engine.textTable.lineHeight), SceneManager.currentMenu[textIndex]);
        }
    }

    /**
     * On a pause request, saves the soft keys for handleCommand(4) and loads pause menu 7 when the
     * paused scene is this one or a MenuScreen not in state 3, else menu 8. A shown message is
     * dismissed by the right soft key or any key, which restores the menu's soft keys. Otherwise
     * the menu reads input as usual.
     */
    public final void updateOverlay(Scene scene) {
        if (Engine.pauseRequested) {
            SceneManager.savedLeftSoftKey = GameCanvas.getSoftKey(0);
            SceneManager.savedRightSoftKey = GameCanvas.getSoftKey(1);
            GameCanvas.clearSoftKeys();
            Engine.currentScene.refreshSoftKeys();
            int menu = 8;
            if (scene instanceof SceneManager) {
                menu = 7;
            } else if ((scene instanceof MenuScreen) && (scene.getState() != 3)) {
                menu = 7;
            }
            loadMenu(menu);
            Engine.pauseRequested = false;
            Engine.redrawRequested = true;
            return;
        }
        if (messageShown) {
            if (GameCanvas.getCurrentMask(262144) != 0 || Engine.isAnyKeyPressed()) {
                messageShown = false;
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey(SceneManager.currentMenu[3], 0);
                GameCanvas.setSoftKey(SceneManager.currentMenu[4], 1);
                Engine.redrawRequested = true;
                return;
            }
            return;
        }
        handleMenuInput();
    }

    /**
     * Draws transition step animCounter: step 0 requests a repaint, steps 3 and 6 lay black lines
     * every 2 and 4 px over the background, step 9 shows the bare background, 11 to 18 a growing
     * outline, and from 19 a frame whose text lines appear one per ten steps. Other steps up to 10
     * draw nothing.
     */
    private static void drawTransition(Graphics g) {
        switch (SceneManager.animCounter) {
            case 0:
                Engine.repaintPending = true;
                return;
            case 3:
                drawBackground(g);
                g.setColor(0);
                for (int i = 0; i < Engine.screenHeight; i += 2) {
                    g.fillRect(0, i, Engine.screenWidth, 1);
                }
                return;
            case 6:
                drawBackground(g);
                g.setColor(0);
                for (int i2 = 0; i2 < Engine.screenHeight; i2 += 4) {
                    g.fillRect(0, i2, Engine.screenWidth, 1);
                }
                return;
            case 9:
                drawBackground(g);
                return;
            default:
                if (SceneManager.animCounter <= 10) {
                    return;
                }
                if (SceneManager.animCounter <= 18) {
                    drawBackground(g);
                    // Example on a 176 px screen with 16 px lines: the right edge h is 171; at
                    // step 14 the outline is (4 * 160) >> 4 = 40 px wide from x 131 and (4 * 82)
                    // >> 3 = 41 px high.
                    int h = Engine.screenWidth - (Engine.screenWidth >> 5);
                    int width = ((SceneManager.animCounter - 10) * (h - (Engine.screenWidth >> 4))) >> 4;
                    int width2 = h - width;
                    int lineHeight = ((SceneManager.animCounter - 10) * (Engine.textTable.lineHeight * 7 - 30)) >> 3;
                    g.setColor(16767592);
                    g.drawRect(width2, 30, width, lineHeight);
                    return;
                }
                drawBackground(g);
                drawFrame(g, Engine.screenWidth >> 5, 30, Engine.screenWidth - (Engine.screenWidth >> 4), Engine.textTable.lineHeight << 3);
                int i3 = (Engine.screenWidth >> 5) + 2;
                int lineHeight2 = 38;
                if (SceneManager.animCounter > 20) {
                    Engine.textTable.drawText(g, i3, lineHeight2, -52);
                }
                int lineHeight3 = lineHeight2 + Engine.textTable.lineHeight;
                if (SceneManager.animCounter > 30) {
                    Engine.textTable.drawText(g, i3, lineHeight3, -53);
                }
                int lineHeight4 = lineHeight3 + Engine.textTable.lineHeight;
                if (SceneManager.animCounter > 40) {
                    Engine.textTable.drawText(g, i3, lineHeight4, -54);
                }
                int lineHeight5 = lineHeight4 + Engine.textTable.lineHeight;
                if (SceneManager.animCounter > 50) {
                    Engine.textTable.drawText(g, i3, lineHeight5, -55);
                }
                int lineHeight6 = lineHeight5 + Engine.textTable.lineHeight;
                // Line -56 blinks from step 61 to 79, shown when the step ends in 6 to 9, and
                // stays on from step 81.
                if (SceneManager.animCounter > 60) {
                    if (SceneManager.animCounter < 80) {
                        if (SceneManager.animCounter % 10 > 5) {
                            Engine.textTable.drawText(g, i3, lineHeight6, -56);
                        }
                    } else if (SceneManager.animCounter > 80) {
                        Engine.textTable.drawText(g, i3, lineHeight6, -56);
                    }
                }
                int lineHeight7 = lineHeight6 + Engine.textTable.lineHeight;
                if (SceneManager.animCounter > 80) {
                    Engine.textTable.drawText(g, i3, lineHeight7, -57);
                }
                int lineHeight8 = lineHeight7 + Engine.textTable.lineHeight;
                if (SceneManager.animCounter > 90) {
                    Engine.textTable.drawText(g, i3, lineHeight8, -58);
                    return;
                }
                return;
        }
    }

    /**
     * Applies one update of key input to stringBuffer: deletion, ending the current letter, and
     * multi-tap digits through cycleChar.
     */
    public static void handleTextKeys(StringBuffer stringBuffer) {
        // Mask 4194304, or mask 262144 outside state 83, deletes the last character unless input
        // is locked, and ends the current letter.
        if ((GameCanvas.getCurrentMask(4194304) != 0 && !SceneManager.inputLocked) || (SceneManager.state != 83 && GameCanvas.getCurrentMask(262144) != 0 && !SceneManager.inputLocked)) {
            if (stringBuffer.length() >= 1) {
                stringBuffer.setLength(stringBuffer.length() - 1);
            }
            SceneManager.lastDigitKey = -1;
        }
        // Mask 8388608 ends the current letter, so the next press of the same key appends instead
        // of cycling.
        if (GameCanvas.getCurrentMask(8388608) != 0) {
            SceneManager.lastDigitKey = -1;
        }
        int pressedKey = GameCanvas.getPressedDigit();
        if (pressedKey != -1) {
            boolean repeat = false;
            // A press counts as a repeat when the same digit was the last key; mode 1 never
            // repeats and leaves lastDigitKey alone.
            if (SceneManager.inputMode != 1) {
                if (pressedKey == SceneManager.lastDigitKey) {
                    repeat = true;
                }
                SceneManager.keyRepeatDelay = 10;
                SceneManager.lastDigitKey = pressedKey;
            }
            cycleChar(stringBuffer, pressedKey, repeat);
        }
    }

    // Multi-tap entry: repeated presses of the same key replace the last character with the next one.
    public static void cycleChar(StringBuffer stringBuffer, int digit, boolean repeat) {
        // Mode 2 uses the basic table and any other mode the accented one; digit must be from 0 to
        // 9.
        char[][] table = SceneManager.inputMode == 2 ? basicKeyChars : accentedKeyChars;
        char[] row = table[digit];
        // Mode 1 takes the last char of the row, the digit itself: key 2 gives '2' and key 0 gives
        // '0'.
        if (SceneManager.inputMode == 1) {
            SceneManager.charIndex = row.length - 1;
        } else if (repeat) {
            SceneManager.charIndex++;
            if (SceneManager.charIndex >= row.length) {
                SceneManager.charIndex = 0;
            }
        } else {
            SceneManager.charIndex = 0;
        }
        char letter = row[SceneManager.charIndex];
        // A repeat replaces the last character; a new character is appended only below
        // maxInputLength, so with the default 3 a fourth new letter is dropped and lastDigitKey
        // reset.
        if (repeat && stringBuffer.length() >= 1) {
            stringBuffer.setCharAt(stringBuffer.length() - 1, letter);
        } else if (stringBuffer.length() < SceneManager.maxInputLength) {
            stringBuffer.append(letter);
        } else {
            SceneManager.lastDigitKey = -1;
        }
    }

    /**
     * Returns 4 only when networking is off and Engine.language is 0, else 3, the same choice init
     * makes on first start.
     */
    public static int getMenuMode() {
        boolean plainBuild = false;
        if (!NetworkTask.isOperatorBuild) {
            plainBuild = true;
        }
        if (plainBuild) {
            if (Engine.language == 0) {
                return 4;
            }
            return 3;
        }
        return 3;
    }
}
