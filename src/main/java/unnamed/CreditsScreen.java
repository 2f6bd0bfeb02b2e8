/*
 * The credits scene: each frame paints the shared background, a frame seven text lines tall and
 * six centred text lines. The first key pressed marks the scene finished and hands control back to
 * the scene manager's main menu.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The credit lines, texts 60 to 65, in a frame; any key returns to the main menu.
 */
public final class CreditsScreen implements Scene {
    private int state = 0;

    public final void update() {
        if ( Engine.isAnyKeyPressed() ) {
            // State 1 is the only value isFinished reports as done.
            this.state = 1;
            Engine.setScene( SceneManager.instance, true );
            SceneManager.instance.showMainMenu();
        }
    }

    public final void paint(final Graphics g) {
        SceneManager.redrawBackground = true;
        SceneManager.drawBackground( g );
        SceneManager.drawFrame( g, 12, 20, Engine.screenWidth - 24, Engine.textTable.lineHeight * 7 );
        for ( int i = 0; i < 6; ++i ) {
            final int id = 60 + i;
            // The shift binds looser than the minus, so x is (screenWidth - textWidth) / 2; for
            // example, a 176 px screen and 60 px text give x = 58.
            Engine.textTable.drawText( g, Engine.screenWidth - Engine.textTable.measureText( id ) >> 1, 24 + i * Engine.textTable.lineHeight, id );
        }
    }

    public final int getState() {
        return this.state;
    }

    public final void setState(final int state) {
        this.state = state;
    }

    public final boolean isFinished() {
        return this.state == 1;
    }

    public final void refreshSoftKeys() {
        GameCanvas.clearSoftKeys();
    }
}
