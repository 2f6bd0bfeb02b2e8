package unnamed;

/**
 * What a network reply leaves for the menus: the message to show, the menu to return to and the
 * menu state to enter.
 */
public final class GameState {
    public static StringBuffer message = new StringBuffer();
    public static int screen = 0;
    /**
     * The state SceneManager enters on go.
     */
    public static int mode = 4;
    /**
     * The text shown in slot 5 after a rating was taken.
     */
    public static int errorCode = 158;
    public static int count = 0;
    public static String[] levelNames = new String[16];
    public static final String[] defaultNames = { "records" };

    public static void go(final int menu) {
        SceneManager.state = GameState.mode;
        SceneManager.loadMenu( menu );
    }

    public static int currentScreen() {
        // Entry 0 of the current menu is its id.
        return SceneManager.currentMenu[0];
    }
}
