package com.norbetor.rcm;

import javax.microedition.lcdui.Graphics;

public interface IGameModule {

	// all resource loading should be grouped here.
	public void startModule() throws Exception;
	
	public boolean sample() throws Exception;
	
	// fill the game backbuffer with the next frame of animation
	public void paintImpl(Graphics g);	
	
	public void processEvent(final int evt_code, final int evt_arg);

	// unload all resources
	public void endModule() throws Exception;

};
