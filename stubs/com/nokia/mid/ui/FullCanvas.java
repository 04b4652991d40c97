// Stand-in for Nokia's UI API FullCanvas, which no registry serves: a plain Canvas that turns
// full-screen mode on, so that the soft keys reach keyPressed as -6 and -7.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

public abstract class FullCanvas extends Canvas {
    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
