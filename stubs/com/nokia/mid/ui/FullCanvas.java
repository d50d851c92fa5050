/*
 * Stand-in for the handset's Nokia UI API, which no registry serves: a MIDP Canvas in
 * full-screen mode, so the game has the whole screen.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
