package com.norbetor.cannon;

import javax.microedition.lcdui.Graphics;

/**
 * init, update and isDone may throw; paint2 and onPress cannot.
 */
public interface Screen {
    public void update() throws Exception;

    public boolean isDone() throws Exception;

    public void paint2(Graphics g);

    public void onPress(int x, int y);

    public void init() throws Exception;

}
