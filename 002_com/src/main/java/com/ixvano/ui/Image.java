package com.ixvano.ui;

// Wraps a MIDP Image.
public class Image {
    private javax.microedition.lcdui.Image a;

    public Image(javax.microedition.lcdui.Image image) {
        a = image;
    }

    public int getWidth() {
        return a.getWidth();
    }

    public int getHeight() {
        return a.getHeight();
    }

    public javax.microedition.lcdui.Image b() {
        return a;
    }

    public void dispose() {
        // After this call, getWidth(), getHeight() and b() have no image left to use.
        a = null;
    }
}
