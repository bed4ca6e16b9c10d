package com.ixvano.ui;

import javax.microedition.lcdui.Graphics;

// Wraps a MIDP Graphics and forwards drawing calls to it.
public class b {
    private Graphics a;

    public void a(Graphics g) {
        a = g;
    }

    /**
     * After this call, drawing fails until a(Graphics) is called again.
     */
    public void a() {
        a = null;
    }

    public void a(c image, int x, int y) {
        a.drawImage(image.b(), x, y, Graphics.TOP | Graphics.LEFT);
    }

    public void b(int x1, int y1, int x2, int y2) {
        a.drawLine(x1, y1, x2, y2);
    }

    public void a(int x, int y, int width, int height) {
        a.fillRect(x, y, width, height);
    }

    public void a(String s, int x, int y) {
        // The text's bottom edge sits at y + 1.
        a.drawString(s, x, y + 1, Graphics.BOTTOM | Graphics.LEFT);
    }

    public void a(int i) {
        a.setColor(i);
    }

    public static int a(int r, int g, int b) {
        // Each component must be 0..255 or it spills into its neighbour. For example, (87, 87,
        // 130) gives 0x575782.
        return (r << 16) | (g << 8) | b;
    }
}
