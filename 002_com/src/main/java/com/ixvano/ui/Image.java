package com.ixvano.ui;

// Wraps a MIDP Image.
public class Image {
    private javax.microedition.lcdui.Image image;

    public Image(javax.microedition.lcdui.Image image) {
        this.image = image;
    }

    public int getWidth() {
        return image.getWidth();
    }

    public int getHeight() {
        return image.getHeight();
    }

    public javax.microedition.lcdui.Image getImage() {
        return image;
    }

    public void dispose() {
        // After this call, getWidth(), getHeight() and getImage() have no image left to use.
        image = null;
    }
}
