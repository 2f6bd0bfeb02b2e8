/*
 * Runs one server operation on a background thread, chosen by a numeric task type, and keeps
 * static login state shared with the game. init, called from the MIDlet constructor, reads app
 * properties to detect an operator build, loads the saved user name and creates the two data
 * tables. Building a task locks scene input, and run unlocks it after the chosen operation
 * returns. Operations post their outcome as message text and a screen change in GameState while
 * holding the GameCanvas.instance lock, so each UI update is applied as a unit.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.io.HttpConnection;
import javax.microedition.midlet.MIDlet;

public final class NetworkTask extends Thread {
    
    /**
     * Set only by init, when the deployment property is positive and the operator property matches
     * one of three known codes.
     */
    public static boolean isOperatorBuild;
    /**
     * 0 when no operator matched, otherwise 1, 2 or 3 in the order the codes are tested;
     * registerUser uses it to choose the success text and whether to send a password.
     */
    public static int operatorId;
    public static StringBuffer userName;
    public static boolean guestMode;
    /**
     * True after a real name is stored, false after falling back to guest.
     */
    public static boolean completed;
    public static DataTable gameData;
    public static DataTable recommendData;
    /**
     * Reused by fetchGameInfo and cleared before every request.
     */
    public static StringBuffer responseBuffer;
    private int taskType;
    private String firstArg;
    private String secondArg;
    private int intArg;
    
    static {
        NetworkTask.isOperatorBuild = false;
        NetworkTask.operatorId = 0;
        NetworkTask.userName = null;
        NetworkTask.guestMode = false;
        NetworkTask.responseBuffer = new StringBuffer();
    }
    
    public static final void init(MIDlet midlet) {
        final String deployStr = midlet.getAppProperty("UNITYDEPLOYED");
        String operatorStr = midlet.getAppProperty("OPERATORCOMMUNITY");
        int deployed = 0;
        if (deployStr != null) {
            try {
                // A non-numeric value leaves deployed at 0, which turns off operator detection.
                deployed = Integer.parseInt(deployStr);
            }
            catch (NumberFormatException ex) {}
        }
        if (deployed > 0 && operatorStr != null) {
            if (operatorStr.equals("SPR")) {
                NetworkTask.isOperatorBuild = true;
                NetworkTask.operatorId = 1;
            }
            else if (operatorStr.equals("CNG")) {
                NetworkTask.isOperatorBuild = true;
                NetworkTask.operatorId = 2;
            }
            else if (operatorStr.equals("IPC")) {
                NetworkTask.isOperatorBuild = true;
                NetworkTask.operatorId = 3;
            }
            // Connections are configured only when an operator code matched.
            if (NetworkTask.isOperatorBuild) {
                Connections.configure( midlet );
            }
        }
        // Read whatever the build type; null means no saved login, which isLoginMissing reports.
        NetworkTask.userName = GameContext.readUserName();
        NetworkTask.gameData = new DataTable();
        NetworkTask.recommendData = new DataTable();
    }

    public static final boolean isLoginMissing() {
        if (NetworkTask.userName == null) {
            return true;
        }
        return false;
    }

    /**
     * The guest name counts as a login for isLoginMissing but is not saved, unlike setUserName,
     * which persists the name through GameContext.
     */
    public static void setGuestUser() {
        NetworkTask.userName = new StringBuffer();
        NetworkTask.userName.append( "guest" );
        NetworkTask.guestMode = true;
        NetworkTask.completed = false;
    }

    private static void setUserName(final StringBuffer sb) {
        NetworkTask.userName = sb;
        GameContext.setUserName( NetworkTask.userName );
        NetworkTask.guestMode = false;
        NetworkTask.completed = true;
    }

    /**
     * Input is locked from construction, before the thread starts; run releases it once the
     * operation returns.
     */
    public NetworkTask(final int taskType, final String firstArg, final String secondArg, final int intArg) {
        this.taskType = taskType;
        this.firstArg = firstArg;
        this.secondArg = secondArg;
        this.intArg = intArg;
        SceneManager.inputLocked = true;
    }

    public final void run() {
        GameContext.networkBusy = false;
        // Codes 19, 18, 11, 12, 14 and 13 select an operation; any other type does nothing but
        // still unlocks input.
        switch (this.taskType) {
            case 19: {
                loadRecords();
                break;
            }
            case 18: {
                fetchGameInfo(this.intArg);
                break;
            }
            case 11: {
                rateGame(this.intArg);
                break;
            }
            case 12: {
                recommendGame();
                break;
            }
            case 14: {
                registerUser(this.firstArg, this.secondArg);
                break;
            }
            case 13: {
                checkNickname();
                break;
            }
        }
        SceneManager.inputLocked = false;
    }

    /**
     * Sends the rating command and reads a reply code; a failed request leaves code at 0. The
     * connection is closed before the canvas lock is taken. A code of 0 or below shows text 157 on
     * the current GameState screen; a positive code switches to mode 4, puts the text for
     * GameState.errorCode into panel slot 5 and goes to state 23.
     */
    private static void rateGame(final int rating) {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        int code = 0;
        try {
            conn = Connections.open();
            dos = Connections.openOutput( conn, 1 );
            dos.writeUTF( "M7RateGame" );
            dos.writeInt( rating );
            dis = Connections.openInput( conn );
            code = dis.readInt();
        }
        catch (Exception ex) {}
        finally {
            Connections.close( dis, dos, conn );
            synchronized (GameCanvas.instance) {
                if (code <= 0) {
                    GameState.message.setLength( 0 );
                    GameState.message.append( TextTable.getText( 157 ) );
                    Screens.show( GameState.screen, 2 );
                } else {
                    GameState.mode = 4;
                    GameContext.panel.slots[5].setLength( 0 );
                    GameContext.panel.slots[5].append( TextTable.getText( GameState.errorCode ) );
                    GameState.go( 23 );
                }
            }
        }
    }

    private static void recommendGame() {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        int code = 0;
        try {
            conn = Connections.open();
            dos = Connections.openOutput( conn, 1 );
            dos.writeUTF( "M7RecommendGame" );
            dis = Connections.openInput( conn );
            code = dis.readInt();
            // The returned strings are read and discarded; only the code decides the outcome.
            if (code > 0) {
                for (int count = dis.readInt(), i = 0; i < count; ++i) {
                    dis.readUTF();
                }
            }
        }
        catch (Exception ex) {
            // Resets code even when a positive code was already read, so a failure while draining
            // the list reports text 150.
            code = 0;
        }
        finally {
            Connections.close( dis, dos, conn );
            synchronized (GameCanvas.instance) {
                if (code > 0) {
                    GameState.message.setLength( 0 );
                    GameState.message.append( TextTable.getText( 151 ) );
                } else {
                    GameState.message.setLength( 0 );
                    GameState.message.append( TextTable.getText( 150 ) );
                }
                Screens.show( GameState.screen, 0 );
            }
        }
    }

    private static void checkNickname() {
        final StringBuffer value = new StringBuffer();
        final int code = Requests.fetchField( "nickname", value );
        // Positive stores the returned nickname as the user and goes to state 17, 0 falls back to
        // guest with text 149, -40 goes to state 18, and any other negative code changes no state.
        synchronized (GameCanvas.instance) {
            if (code > 0) {
                setUserName( value );
                GameState.mode = 4;
                GameState.go( 17 );
            } else if (code == 0) {
                setGuestUser();
                GameState.message.setLength( 0 );
                GameState.message.append( TextTable.getText( 149 ) );
                Screens.show( GameState.currentScreen(), 0 );
            } else if (code == -40) {
                GameState.mode = 4;
                GameState.go( 18 );
            }
        }
    }

    /**
     * Sends the register command with the name, plus the password unless operatorId is 3. code
     * starts at -1, so a failure before any reply lands in the default branch and makes the player
     * a guest.
     */
    private static void registerUser(final String userName, final String password) {
        HttpConnection conn = null;
        DataInputStream dis = null;
        DataOutputStream dos = null;
        int code = -1;
        try {
            conn = Connections.open();
            dos = Connections.openOutput( conn, 1 );
            dos.writeUTF( "M7Register" );
            dos.writeUTF( userName );
            if (NetworkTask.operatorId != 3) {
                dos.writeUTF( password );
            }
            dis = Connections.openInput( conn );
            code = dis.readInt();
        }
        catch (Exception ex) {}
        finally {
            Connections.close( dis, dos, conn );
            // Any non-negative code counts as success; the name is stored and the success text is
            // picked by operatorId: 156 for 1, 192 for 2, 179 otherwise.
            if (code >= 0) {
                setUserName( new StringBuffer( userName ) );
                int textId;
                if (NetworkTask.operatorId == 1) {
                    textId = 156;
                } else if (NetworkTask.operatorId == 2) {
                    textId = 192;
                } else {
                    textId = 179;
                }
                synchronized (GameCanvas.instance) {
                    GameState.message.setLength( 0 );
                    GameState.message.append( TextTable.getText( textId ) );
                    Screens.show( GameState.currentScreen(), 0 );
                    GameContext.setUserName( NetworkTask.userName );
                }
            } else {
                int screenId;
                synchronized (GameCanvas.instance) {
                    // Codes -1000 to -1003 map to texts 152 to 155 and show screen 24; e.g. -1002
                    // gives text 154. Any other code falls back to guest on the current screen.
                    switch (code) {
                        case -1003: {
                            GameState.message.setLength( 0 );
                            GameState.message.append( TextTable.getText( 155 ) );
                            screenId = 24;
                            break;
                        }
                        case -1002: {
                            GameState.message.setLength( 0 );
                            GameState.message.append( TextTable.getText( 154 ) );
                            screenId = 24;
                            break;
                        }
                        case -1001: {
                            GameState.message.setLength( 0 );
                            GameState.message.append( TextTable.getText( 153 ) );
                            screenId = 24;
                            break;
                        }
                        case -1000: {
                            GameState.message.setLength( 0 );
                            GameState.message.append( TextTable.getText( 152 ) );
                            screenId = 24;
                            break;
                        }
                        default: {
                            setGuestUser();
                            GameState.message.setLength( 0 );
                            GameState.message.append( TextTable.getText( 149 ) );
                            screenId = GameState.currentScreen();
                            break;
                        }
                    }
                    Screens.show( screenId, 0 );
                }
            }
        }
    }

    /**
     * Makes two requests in turn. If the first returns no stream, text 180 is shown and nothing is
     * loaded. The lock is released during the second request and taken again to apply its result.
     */
    private static void loadRecords() {
        DataInputStream dis = Requests.open( 0, 5, null );
        if (dis == null) {
            synchronized (GameCanvas.instance) {
                GameState.message.setLength( 0 );
                GameState.message.append( TextTable.getText( 180 ) );
                Screens.show( GameState.screen, 0 );
            }
            return;
        }
        synchronized (GameCanvas.instance) {
            NetworkTask.gameData.load( dis );
        }
        dis = Requests.open( -1, 1, null );
        synchronized (GameCanvas.instance) {
            if (dis != null) {
                NetworkTask.recommendData.load( dis );
                // Success appends one entry: count is raised first, so defaultNames[0] lands at
                // the new last index, e.g. count 3 becomes 4 and fills levelNames[4].
                ++GameState.count;
                GameState.levelNames[GameState.count] = GameState.defaultNames[0];
                GameContext.soundPlayer.play( 5 );
                GameState.message.setLength( 0 );
                GameState.message.append( TextTable.getText( 166 ) );
                // The second argument is an eighth of the screen width, e.g. 30 for a 240 px
                // screen.
                GameContext.showDialog( 4, GameContext.screenWidth >> 3, GameState.message, -1 );
                GameCanvas.clearSoftKeys();
                GameCanvas.setSoftKey( 0, 1 );
            } else {
                GameState.message.setLength( 0 );
                GameState.message.append( TextTable.getText( 180 ) );
                Screens.show( GameState.screen, 0 );
            }
        }
    }

    private static void fetchGameInfo(final int field) {
        // Holds the canvas lock for the whole request, so other code locking on the canvas waits
        // until the server answers.
        synchronized (GameCanvas.instance) {
            NetworkTask.responseBuffer.setLength( 0 );
            final int result = Requests.fetchInfo( field, null, null, NetworkTask.responseBuffer );
            GameState.message.setLength( 0 );
            GameState.message.append( NetworkTask.responseBuffer.toString() );
            // A negative result replaces any response with text 168; a non-negative result with an
            // empty response shows text 169; otherwise the response itself is shown on screen 0.
            if (result < 0) {
                GameState.message.setLength( 0 );
                GameState.message.append( TextTable.getText( 168 ) );
            } else if (GameState.message.length() == 0) {
                GameState.message.append( TextTable.getText( 169 ) );
            }
            Screens.show( 0, 0 );
        }
    }
}
