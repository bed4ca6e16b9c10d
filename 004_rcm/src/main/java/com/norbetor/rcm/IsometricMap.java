/*
 * Draws a scrolling isometric track from three tile images: a background fill, a base tile row,
 * repeating rows of the middle tile, and the finish tile last so it sits on top. loadGraphics()
 * must run before render(), since the tiles live in a static array shared by all instances.
 */
package com.norbetor.rcm;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IsometricMap {
	public IsometricMap() {
	}

	void loadGraphics() throws Exception {
		m_tiles = new Image[3];
		m_tiles[0] = CannoApp.createImage("/iso-t1");
		m_tiles[1] = CannoApp.createImage("/iso-t2");
		m_tiles[2] = CannoApp.createImage("/iso-t3");
	}

	void flush() {
	}

	// wraps the offset into [0, units)
	private int getScrollUnit(int scrollOffset, int units) {
		// Example: offset -5 with 24 units gives -5 - 0 = -5, which wraps to 19.
		int unit = scrollOffset - (units * (scrollOffset / units));
		if (unit < 0) {
			unit = units + unit;
		}
		return unit;
	}

	public void render(Graphics g, int scrollOffset) {
		final int renderOffset = scrollOffset;
		final int scrollUnit = getScrollUnit(scrollOffset, TILE_HORIZONTAL_CYCLE);

		scrollOffset = scrollOffset + 50;
		final int startX = (scrollUnit << 1) - (TILE_WIDTH << 1);
		final int startY = -scrollUnit + 12;

		g.setColor(87, 87, 130);
		g.fillRect(0, 0, 300, 1400);
		
		// First draw the base tile row
		for (int x = 0; x < 5; ++x) {
			g.drawImage(m_tiles[0], startX + (x * TILE_WIDTH), startY
					- (x * 12), Graphics.LEFT | Graphics.TOP);
		}

		// Both get the unwrapped offset: the rows wrap it themselves, while the finish tracks the
		// full offset and does not repeat.
		renderRows(g, renderOffset);
		renderFinish(g, renderOffset);

	}
	
	public void renderFinish(Graphics g, int scrollOffset) {
		g.drawImage(m_tiles[2], -2 + TILE_WIDTH + (scrollOffset << 1), 28 + (-scrollOffset),
				Graphics.LEFT | Graphics.TOP);

	}

	private void renderRows(Graphics g, int scrollOffset) {
		scrollOffset = getScrollUnit(scrollOffset, TILE_HORIZONTAL_CYCLE);

		final int offsetHalf = scrollOffset;
		// Each scroll unit moves the rows 2 right and 1 up, so a full cycle of 24 shifts them by
		// exactly one row step (-48, +24) and the wrap is seamless.
		scrollOffset <<= 1;
		int rowX = scrollOffset + 92;
		int rowY = -offsetHalf + 16;

		for (int i = 0; i < VERTICAL_TILES; ++i) {
			g.drawImage(m_tiles[1], rowX, rowY, Graphics.LEFT | Graphics.TOP);
			g.drawImage(m_tiles[1], rowX + 26, rowY + 13, Graphics.LEFT | Graphics.TOP);
			g.drawImage(m_tiles[1], rowX + 60, rowY + 30, Graphics.LEFT | Graphics.TOP);
			rowX -= TILE_WIDTH << 1;
			rowY += TILE_WIDTH;
		}
	}

	private final int TILE_WIDTH = 24;
	private final int TILE_HEIGHT = 50;
	private final int VERTICAL_TILES = 4;
	private final int TILE_HORIZONTAL_CYCLE = 24;
	private final int DISPLAY_WIDTH = 120;
	private final int FINISH_RENDER_OFFSET = 120;
	
	static Image[] m_tiles;
}
