package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for the Nokia UI API's full-screen canvas, which no package registry serves: a plain
 * MIDP 2.0 Canvas that turns full-screen mode on when it is built.
 */
public abstract class FullCanvas extends Canvas
{
    /**
     * Nokia's FullCanvas also defines softkey and arrow key codes; this stub defines none.
     */
    protected FullCanvas()
    {
        setFullScreenMode( true );
    }
}
