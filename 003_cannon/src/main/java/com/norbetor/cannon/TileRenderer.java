/*
 * Draws a scrolling isometric view into a 120x120 area: a filled background, a diagonal strip of
 * the first tile image, rows of the second image, and the third image as a marker. The strip and
 * rows follow the scroll position wrapped at 24, while the marker follows it unwrapped. loadTiles
 * must run before render, because the images sit in a static array shared by all instances.
 */
package com.norbetor.cannon;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TileRenderer {
	private final int tileWidth = 24;
	private final int scrollLimit = 50;
	private final int rowCount = 4;
	private final int tileHeight = tileWidth;
	private final int viewWidth = 120;
	private final int viewHeight = 120;
	
	static Image[] tileImages;
	
	
	public TileRenderer() {
		
	}
	
	void loadTiles() throws Exception {
		tileImages = new Image[3];
		tileImages[0] = CannoApp.loadImage("/iso-t1");
		tileImages[1] = CannoApp.loadImage("/iso-t2");
		tileImages[2] = CannoApp.loadImage("/iso-t3");
	}
	
	
    void release() {
    	
	}
	
	/**
	 * Gives i mod max in 0..max-1 even for negative i; wrapIndex(-5, 24) keeps -5 after the
	 * subtraction, then adds 24 to get 19.
	 */
	private int wrapIndex(int i, int max) {
		i = i - max *(i/max);
		
		if (i < 0)
			i = max + i;
		
		return i;
	}
	
	public void render(Graphics g2, int objScroll) {
		int curpos = objScroll;
		int visrow;
		visrow = wrapIndex(objScroll, tileWidth);
		objScroll += scrollLimit;
		
		// Each scroll step shifts the strip 2 right and 1 up; at the wrap back to 0 it lines up
		// with the tiles two positions along.
		int x = visrow * 2;
		int y = -visrow;
		x -= tileWidth * 2;
		y += tileHeight/2;
		{
			g2.setColor(80 + 7, 80 + 7,128 + 2);
			g2.fillRect(0, 0, viewWidth, viewHeight-2);
		}
		
		for (int i = 0; i < 5; i++) {
			g2.drawImage(tileImages[0], x + i * tileWidth, y - i * tileHeight/2, 20);
		}
		
		drawTiles(g2, curpos);
		
		drawMarker(g2, curpos);
	}
	
	public void drawMarker(Graphics g2, int curpos) {
		// Uses the unwrapped scroll, so the marker keeps moving 2 right and 1 up per step with no
		// wrap.
		int x = 22 + (curpos * 2);
		int y = 28  - curpos;
		g2.drawImage(tileImages[2], x, y, 20);
	}
	
	private void drawTiles(Graphics g2, int curpos) {
		int scrollpos = wrapIndex(curpos, tileWidth);
		int xofs = scrollpos * 2 + viewWidth;
		xofs -= 28;
		int yofs = -scrollpos + 16;
		
		for (int j = 0; j < rowCount; j++) {
			// The anchor 20 is Graphics.TOP|LEFT, so the offsets place each image's top-left
			// corner.
			g2.drawImage(tileImages[1], xofs, yofs, 20);
			
			{
				g2.drawImage(tileImages[1], xofs + 26, yofs + tileHeight/2 + 1, 20);
			}
			{
				g2.drawImage(tileImages[1], xofs + 60, yofs + tileHeight + 6, 20);
			}
			
			// Each row steps 48 left and 24 down, building the diagonal rows.
			xofs -= tileWidth * 2;
			yofs += tileHeight;
		}
		
	}
}
