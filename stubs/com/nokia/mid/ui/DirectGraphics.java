// Stand-in for the Nokia UI API (served by no registry): the drawing calls the game makes, done with MIDP 2.0 Graphics.
package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class DirectGraphics {

    public static final int FLIP_HORIZONTAL = 0x2000;

    private final Graphics graphics;

    DirectGraphics(Graphics graphics) {
        this.graphics = graphics;
    }

    // argb: the alpha byte is ignored, MIDP draws opaque colours
    public void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3, int argb) {
        graphics.setColor(argb & 0xFFFFFF);
        graphics.fillTriangle(x1, y1, x2, y2, x3, y3);
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform = (manipulation & FLIP_HORIZONTAL) != 0 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE;
        graphics.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y, anchor);
    }
}
