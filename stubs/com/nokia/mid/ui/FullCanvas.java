// Stand-in for the Nokia UI API (served by no registry): a full-screen MIDP 2.0 Canvas.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Commands can be added here, unlike Nokia's FullCanvas, whose addCommand throws
 * IllegalStateException.
 */
public abstract class FullCanvas extends Canvas {

    protected FullCanvas() {
        setFullScreenMode(true);
    }
}
