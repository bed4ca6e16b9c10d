package com.ixvano.ui;

import javax.microedition.lcdui.Canvas;

/**
 * Key and key event codes.
 */
public class Display {

    /**
     * Key and event code constants.
     */
    public static int KEY_NUM0 = Canvas.KEY_NUM0;
    public static int KEY_NUM1 = Canvas.KEY_NUM1;
    public static int KEY_NUM2 = Canvas.KEY_NUM2;
    public static int KEY_NUM3 = Canvas.KEY_NUM3;
    public static int KEY_NUM4 = Canvas.KEY_NUM4;
    public static int KEY_NUM5 = Canvas.KEY_NUM5;
    public static int KEY_NUM6 = Canvas.KEY_NUM6;
    public static int KEY_NUM7 = Canvas.KEY_NUM7;
    public static int KEY_NUM8 = Canvas.KEY_NUM8;
    public static int KEY_NUM9 = Canvas.KEY_NUM9;
    public static int KEY_STAR = Canvas.KEY_STAR;
    public static int KEY_DOWN = -2;
    public static int KEY_LEFT = -3;
    public static int KEY_POUND = Canvas.KEY_POUND;
    /**
     * Surface passes KEY_PRESSED_EVENT for a key press and KEY_RELEASED_EVENT for a release. These
     * fields are not final, so reassigning one changes every later event.
     */
    public static int KEY_PRESSED_EVENT = 0;
    public static int KEY_RELEASED_EVENT = 2;
    public static int KEY_RIGHT = -4;
    public static int KEY_FIRE = -5;
    public static int KEY_SOFT_LEFT = -6;
    public static int KEY_SOFT_RIGHT = -7;
    public static int KEY_UP = -1;
}
