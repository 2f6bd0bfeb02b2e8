package unnamed;

/**
 * The message screen (menu 10) that network replies use.
 */
public final class Screens {
    /**
     * Shows GameState.message with the right soft key key; any key then loads menu.
     */
    public static void show(final int menu, final int key) {
        SceneManager.state = 4;
        // The stack is reset to one entry: the menu loaded after the message.
        SceneManager.menuStackTop = 0;
        SceneManager.menuStack[0] = menu;
        SceneManager.loadMenu( 10 );
        // At most 5 lines, with a 14 pixel margin on each side.
        Engine.showDialog( 5, 14, GameState.message, key );
    }
}
