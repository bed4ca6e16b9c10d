package com.ixvano.ui;

import javax.microedition.lcdui.Image;

// Wraps a MIDP Image.
public class c {
    private Image a;

    public c(Image image) {
        a = image;
    }

    public int a() {
        return a.getWidth();
    }

    public int c() {
        return a.getHeight();
    }

    public Image b() {
        return a;
    }

    public void d() {
        // After this call, a(), c() and b() have no image left to use.
        a = null;
    }
}
