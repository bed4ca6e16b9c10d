package com.norbetor.lib1;

import com.ixvano.ui.Graphics;

public interface GameLoop {

	public void onStart() throws Exception;

	/**
	 * Return false to finish this loop; the host then calls onStop() and getAppInstance() again.
	 */
	public boolean runFrame() throws Exception;

	public void paint(Graphics g);

	public void onKey(int event, int keyCode);

	public void onStop() throws Exception;
}
