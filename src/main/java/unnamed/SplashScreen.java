package unnamed;

/**
 * The first scene: the menus' own scene, which on an operator build's first start shows the
 * "please wait" screen while the server is asked for the player's nickname.
 */
public final class SplashScreen extends SceneManager {
    /**
     * Menu 11 is the "please wait" screen; its id field is 0, so a reply that returns to the
     * current screen returns to the main menu.
     */
    public final void prepare() {
        // Enters in the same way as Screens.show: state 4, then the menu.
        SceneManager.state = 4;
        loadMenu( 11 );
    }
}
