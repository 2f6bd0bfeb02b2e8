/*
 * Each update either defers to the scene manager's pause overlay or runs the current state. In
 * state 0, up and down move the cursor with wrap-around, and confirm saves the choice and hands
 * control to the scene manager. paint shows either the pause menu or the title with the level list
 * and a highlight bar behind the selected row.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The level choice before a game: Engine.menuLevel levels, texts 48 on, the cursor starting at
 * initialSelection. States: 0 choosing, 3 chosen, 6 back to choosing at previousSelection, 12
 * leave to the main menu.
 */
public final class MenuScreen implements Scene {
    /**
     * Static, so each new MenuScreen starts its cursor here.
     */
    public static int initialSelection = 0;
    public int selection;
    /**
     * Restored into selection when the pause menu sends the screen back to state 6.
     */
    public int previousSelection;
    private int state = 0;

    public MenuScreen() {
        this.selection = MenuScreen.initialSelection;
        this.previousSelection = this.selection;
        this.refreshSoftKeys();
    }

    public final void update() {
        // States 6 and 12 come from the pause menu's commands, and close it.
        if ( Engine.paused && this.state != 6 && this.state != 12 ) {
            SceneManager.instance.updateOverlay( this );
            return;
        }
        switch ( this.state ) {
            case 0: {
                if ( GameCanvas.getCurrentMask( 1 ) != 0 ) {
                    // Adding menuLevel - 1 instead of subtracting 1 keeps the value non-negative:
                    // with 3 levels, 0 becomes (0 + 2) % 3 = 2.
                    this.selection = ( this.selection + Engine.menuLevel - 1 ) % Engine.menuLevel;
                }
                if ( GameCanvas.getCurrentMask( 2 ) != 0 ) {
                    // With 3 levels, 2 wraps to (2 + 1) % 3 = 0.
                    this.selection = ( this.selection + 1 ) % Engine.menuLevel;
                }
                // Confirm is checked first, so it wins when confirm and back are pressed in the
                // same update.
                if ( GameCanvas.getCurrentMask( 131088 ) != 0 ) {
                    this.confirm();
                }
                else if ( GameCanvas.getCurrentMask( 262144 ) != 0 ) {
                    GameContext.goBack();
                }
                break;
            }
            case 6: {
                // Clears the pause flag so later updates stop going to the overlay.
                Engine.applyScene();
                this.selection = this.previousSelection;
                this.setState( 0 );
                this.refreshSoftKeys();
                break;
            }
            case 12: {
                Engine.applyScene();
                Engine.setScene( SceneManager.instance, true );
                SceneManager.instance.showMainMenu();
                break;
            }
        }
    }

    /**
     * The chosen level becomes the game's difficulty and the saved progress, and the game starts
     * through the "get ready" message.
     */
    public final void confirm() {
        this.setState( 3 );
        // The cursor index is stored directly as both difficulty and progress, so level 0 is the
        // first text row.
        GameScene.difficulty = this.selection;
        Engine.progress = this.selection;
        Engine.refreshMenu();
        Engine.setScene( SceneManager.instance, true );
        SceneManager.instance.setState( 74 );
    }

    public final void paint(final Graphics g) {
        if ( Engine.paused ) {
            SceneManager.drawMenu( g );
            return;
        }
        g.setClip( 0, 0, Engine.screenWidth, Engine.screenHeight );
        drawBackground( g );
        final int lineHeight = Engine.textTable.lineHeight;
        Engine.textTable.drawText( g, Engine.screenWidth - Engine.textTable.measureText( 47 ) >> 1, 20, 47 );
        for ( int i = 0; i < Engine.menuLevel; ++i ) {
            // Rows start two line heights below the title, which sits at y 20.
            final int y = 20 + ( i + 2 ) * lineHeight;
            if ( i == this.selection ) {
                g.setColor( 10354688 );
                // A 100 px highlight bar is centred behind the selected row, one pixel shorter
                // than a line so rows stay apart.
                g.fillRect( ( Engine.screenWidth - 100 ) >> 1, y, 100, lineHeight - 1 );
            }
            Engine.textTable.drawText( g, Engine.screenWidth - Engine.textTable.measureText( 48 + i ) >> 1, y, 48 + i );
        }
    }

    /**
     * The plain ground under the level choice and the pause overlay.
     */
    public static void drawBackground(final Graphics g) {
        g.setColor( 0x102040 );
        g.fillRect( 0, 0, Engine.screenWidth, Engine.screenHeight );
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(final int state) {
        this.state = state;
    }

    public final boolean isFinished() {
        return this.state == 12;
    }

    public final void refreshSoftKeys() {
        // While paused, the overlay's soft keys are left in place.
        if ( !Engine.paused ) {
            GameCanvas.clearSoftKeys();
            GameCanvas.setSoftKey( 3, 0 );
            GameCanvas.setSoftKey( 4, 1 );
        }
    }
}
