/*
 * Serves as the MIDlet entry point, routing lifecycle callbacks to one shared GameContext screen.
 * The constructor publishes the instance and loads network settings; startApp builds and
 * initializes the screen only on first start and shows it again on every resume, while pause hides
 * it and destroy shuts it down.
 */
package com.ixtatec._24II;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.GameContext;
import unnamed.NetworkTask;

public class _24II extends MIDlet {
    
    public static MIDlet midlet;
    
    public static GameContext screen = null;

    
    public _24II() {
        _24II.midlet = this;
        NetworkTask.init( this );
    }
    
    public void startApp() {
        if (_24II.screen == null) {
            _24II.screen = new GameContext( this );
            _24II.screen.init();
            _24II.screen.showNotify();
        }
        Display.getDisplay( this ).setCurrent( _24II.screen );
    }
    
    public void destroyApp( boolean unconditional ) {
        exit();
    }
    
    public void pauseApp() {
        _24II.screen.hideNotify();
    }
    
    public final void exit() {
        if (_24II.screen != null)
            GameContext.shutdown();
        notifyDestroyed();
    }
}
