package com.ixvano.ui;

import javax.microedition.lcdui.Canvas;

// Key and event code values.
public class Display {
    /**
     * Values 48 to 57 match the character codes of the digits 0 to 9.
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
    // Unlike the digits, the star and pound values are not MIDP's key codes (42 and 35), so no
    // key reaches them; the game reads neither.
    public static int KEY_STAR = 10;

    public static int KEY_DOWN = -2;
    public static int KEY_LEFT = -3;
    public static int KEY_POUND = 11;

    public static int KEY_PRESSED_EVENT = 0;
    public static int KEY_RELEASED_EVENT = 1;
    public static int KEY_RIGHT = -4;
    public static int KEY_FIRE = -5;
    public static int KEY_SOFT_LEFT = -6;
    public static int KEY_SOFT_RIGHT = -7;
    public static int KEY_UP = -1;

    public Display() {
    }
}
