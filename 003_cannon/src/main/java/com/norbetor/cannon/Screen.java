package com.norbetor.cannon;

import javax.microedition.lcdui.Graphics;

/**
 * onStart, runFrame and onStop may throw; paint and onKey cannot.
 */
public interface Screen {
    public void onStart() throws Exception;

    public boolean runFrame() throws Exception;

    public void paint(Graphics g);

    public void onKey(int action, int keyCode);

    public void onStop() throws Exception;

}
