package com.nokia.mid.ui;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * Stand-in for the Nokia UI API's DirectGraphics, which no registry serves. It draws through MIDP
 * 2.0 Graphics: rotations (90, 180, 270 degrees counter-clockwise) and flips (8192 horizontal,
 * 16384 vertical) go through drawRegion, and ARGB polygons are blended with drawRGB.
 */
public class DirectGraphics {

    private final Graphics g;

    DirectGraphics(Graphics g) {
        this.g = g;
    }

    public void drawImage(Image img, int x, int y, int anchor, int manipulation) {
        int transform;
        switch (manipulation) {
            case 90:
                transform = Sprite.TRANS_ROT270;
                break;
            case 180:
                transform = Sprite.TRANS_ROT180;
                break;
            case 270:
                transform = Sprite.TRANS_ROT90;
                break;
            case 8192:
                transform = Sprite.TRANS_MIRROR;
                break;
            case 16384:
                transform = Sprite.TRANS_MIRROR_ROT180;
                break;
            default:
                transform = Sprite.TRANS_NONE;
                break;
        }
        g.drawRegion(img, 0, 0, img.getWidth(), img.getHeight(), transform, x, y,
                anchor == 0 ? Graphics.TOP | Graphics.LEFT : anchor);
    }

    /**
     * Fills the pixels whose centres lie inside the polygon (even-odd rule) with argbColor, alpha
     * included.
     */
    public void fillPolygon(int[] xPoints, int xOffset, int[] yPoints, int yOffset, int nPoints, int argbColor) {
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = Integer.MIN_VALUE, bottom = Integer.MIN_VALUE;
        for (int i = 0; i < nPoints; i++) {
            left = Math.min(left, xPoints[xOffset + i]);
            right = Math.max(right, xPoints[xOffset + i]);
            top = Math.min(top, yPoints[yOffset + i]);
            bottom = Math.max(bottom, yPoints[yOffset + i]);
        }
        int width = right - left;
        int height = bottom - top;
        if (nPoints < 3 || width <= 0 || height <= 0) {
            return;
        }
        int[] rgb = new int[width * height];
        for (int row = 0; row < height; row++) {
            // Twice the pixel centre, so that the edge test stays in integers.
            long cy = 2L * (top + row) + 1;
            for (int col = 0; col < width; col++) {
                long cx = 2L * (left + col) + 1;
                boolean inside = false;
                for (int i = 0, j = nPoints - 1; i < nPoints; j = i++) {
                    long xi = 2L * xPoints[xOffset + i], yi = 2L * yPoints[yOffset + i];
                    long xj = 2L * xPoints[xOffset + j], yj = 2L * yPoints[yOffset + j];
                    if ((yi > cy) != (yj > cy) && (cx - xi) * (yj - yi) < (xj - xi) * (cy - yi) == (yj > yi)) {
                        inside = !inside;
                    }
                }
                if (inside) {
                    rgb[row * width + col] = argbColor;
                }
            }
        }
        g.drawRGB(rgb, 0, width, left, top, width, height, true);
    }
}
