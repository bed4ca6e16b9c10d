package com.ixvano.ui;

/**
 * Key and key event codes.
 */
public class Display {

    /**
     * Key and event code constants.
     */
    public static int m = 48;
    public static int d = 49;
    public static int t = 50;
    public static int o = 51;
    public static int i = 52;
    public static int b = 53;
    public static int s = 54;
    public static int q = 55;
    public static int j = 56;
    public static int g = 57;
    public static int h = 42;
    public static int e = -2;
    public static int k = -3;
    public static int l = 35;
    /**
     * Surface passes KEY_PRESSED_EVENT for a key press and KEY_RELEASED_EVENT for a release. These
     * fields are not final, so reassigning one changes every later event.
     */
    public static int KEY_PRESSED_EVENT = 0;
    public static int KEY_RELEASED_EVENT = 2;
    public static int u = -4;
    public static int r = -5;
    public static int f = -6;
    public static int a = -7;
    public static int n = -1;
}
