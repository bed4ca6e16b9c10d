package com.norbetor.lib1;

import com.ixvano.ui.b;

public interface GameLoop {

	public void begin() throws Exception;

	/**
	 * Return false to finish this loop; the host then calls end() and createLoop() again.
	 */
	public boolean update() throws Exception;

	public void draw(b g);

	public void onKey(int action, int keyCode);

	public void end() throws Exception;
}
