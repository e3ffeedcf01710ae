/*
 * Stand-in for the phone's Nokia UI API class, which no registry serves. Written here from what
 * the game calls: a Canvas in full-screen mode, so that the soft keys (-6 left, -7 right) reach
 * keyPressed instead of driving commands.
 */
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
