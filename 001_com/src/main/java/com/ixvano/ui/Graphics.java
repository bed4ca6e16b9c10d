package com.ixvano.ui;

/**
 * Shim implementation of the drawing surface for J2ME
 */
public class Graphics {

    private javax.microedition.lcdui.Graphics graphics;

    public void setGraphics(javax.microedition.lcdui.Graphics graphics) {
        this.graphics = graphics;
    }

    public void releaseGraphics() {
        // Drawing calls made after this and before the next setGraphics hit a null Graphics and
        // throw NullPointerException.
        graphics = null; 
    }

    /**
     * Draw image.
     * @param image
     * @param x
     * @param y
     */
    public void drawImage(Image image, int x, int y) {
        graphics.drawImage(image.getImage(), x, y, javax.microedition.lcdui.Graphics.TOP | javax.microedition.lcdui.Graphics.LEFT);
    }

    /**
     * Draw line.
     * @param x1
     * @param y1
     * @param x2
     * @param y2
     */
    public void drawLine(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1, y1, x2, y2);
    }

    /**
     * Fill rectangle.
     * @param x
     * @param y
     * @param w
     * @param h
     */
    public void fillRect(int x, int y, int w, int h) {
        graphics.fillRect(x, y, w, h);
    }

    /**
     * Draw string.
     * @param str
     * @param x
     * @param y
     */
    public void drawString(String str, int x, int y) {
        // Text anchors at its bottom-left corner, while images anchor at their top-left.
        graphics.drawString(str, x, y, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
    }

    public void setColor(int color) {
        graphics.setColor(color);
    }

    public static int getColorOfRGB(int r, int g, int b) {
        // Channels must be 0..255 or they spill into their neighbours. getColorOfRGB(255, 128, 0) gives
        // 0xFF8000.
        return (r << 16) | (g << 8) | b;
    }
}
