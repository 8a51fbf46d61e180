// Stand-in for the Nokia UI API (served by no registry): hands out a DirectGraphics that draws on a MIDP Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;

public class DirectUtils {

    public static DirectGraphics getDirectGraphics(Graphics g) {
        return new DirectGraphics(g);
    }
}
