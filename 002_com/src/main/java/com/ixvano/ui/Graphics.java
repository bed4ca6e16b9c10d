/*
 * Holds a MIDP Graphics handed in by setGraphics and forwards each drawing call to it; between
 * releaseGraphics and the next setGraphics every drawing call finds no Graphics. Images are
 * anchored at their top-left corner, strings at their bottom-left.
 */
package com.ixvano.ui;

// Wraps a MIDP Graphics and forwards drawing calls to it.
public class Graphics {
    private javax.microedition.lcdui.Graphics graphics;

    public void setGraphics(javax.microedition.lcdui.Graphics g) {
        graphics = g;
    }

    /**
     * After this call, drawing fails until setGraphics is called again.
     */
    public void releaseGraphics() {
        graphics = null;
    }

    public void drawImage(Image image, int x, int y) {
        graphics.drawImage(image.getImage(), x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    public void fillRect(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    public void drawString(String s, int x, int y) {
        // The one added to y puts the text's bottom edge one pixel below y: y 20 draws text ending
        // at 21.
        graphics.drawString(s, x, y + 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public static int getColorOfRGB(int r, int g, int b) {
        // Each channel must stay within 0..255 or it spills into its neighbour: getColorOfRGB(0,
        // 128, 255) gives 0x0080FF.
        return (r << 16) | (g << 8) | b;
    }
}
