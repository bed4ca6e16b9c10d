/*
 * Paints one frame of a scrolling isometric scene. load() must run before draw() because
 * tileImages stays null until then. draw() fills a 128x128 background and lays a diagonal row of
 * the first tile. It then hands the same unshifted offset to renderTrack and renderCursor. The
 * background and track wrap the offset modulo 24, so their pattern repeats, while the cursor does
 * not.
 */
package com.norbetor.petcare;

import com.norbetor.lib1.GameMidlet;
import com.ixvano.ui.Image;

// Draws the isometric tile scene, scrolled by an offset.
public class IsoTileRenderer {
    Image[] tileImages;
    private final int tileSize = 24;
    private final int trackOffset = 50;
    private final int frameCount = 4;
    private final int stepSize = 24;
    private final int viewHeight = 120;
    private final int viewWidth = 120;

    public IsoTileRenderer() {
    }

    /**
     * Each image load can throw, and the exception propagates to the caller.
     */
    void load() throws Exception {
        tileImages = new Image[3];
        tileImages[0] = GameMidlet.loadImage("/iso-t1");
        tileImages[1] = GameMidlet.loadImage("/iso-t2");
        tileImages[2] = GameMidlet.loadImage("/iso-t3");
    }

    void release() {
    }

    private int wrapIndex(int value, int modulus) {
        // The result is always in 0..modulus-1, even for a negative value. For example,
        // wrapIndex(-5, 24) gives 19.
        int result = value - (value / modulus) * modulus;
        if (result < 0) {
            result = modulus + result;
        }
        return result;
    }

    public void draw(com.ixvano.ui.Graphics graphics, int offset) {
        int originY = offset;
        // Offset 30 wraps to 6, giving trackX 12 and trackY -6, so the first row tile lands at
        // (-36, 6).
        int wrapped = wrapIndex(offset, stepSize);
        offset += trackOffset;
        int trackX = wrapped << 1;
        int trackY = -wrapped;
        int trackY0 = trackY + 12;
        int trackX0 = trackX - 48;
        graphics.setColor(com.ixvano.ui.Graphics.getColorOfRGB(87, 87, 130));
        graphics.fillRect(0, 0, 128, 128);
        // Each tile steps 24 right and 12 up, a 2:1 isometric slope.
        for (int row = 0; row < 5; row++) {
            graphics.drawImage(tileImages[0], trackX0 + tileSize * row, trackY0 - row * 12);
        }

        // Uses originY, the offset saved before trackOffset was added.
        renderTrack(graphics, originY);
        renderCursor(graphics, originY);
    }

    public void renderCursor(com.ixvano.ui.Graphics graphics, int offset) {
        // The cursor uses the raw offset and moves 2 right and 1 up per unit without wrapping.
        graphics.drawImage(tileImages[2], (offset << 1) + 22, -offset + 28);
    }

    private void renderTrack(com.ixvano.ui.Graphics graphics, int offset) {
        int wrapped = wrapIndex(offset, stepSize);
        int originX = (wrapped << 1) + 4 * 23;
        int originY = -wrapped + 4 * 4;
        // Each pass places three tiles along a diagonal, then moves 48 left and 24 down. With
        // wrapped 0 the first origin is (92, 16).
        for (int laneRow = 0; laneRow < frameCount; laneRow++) {
            graphics.drawImage(tileImages[1], originX, originY);
            graphics.drawImage(tileImages[1], originX + 26, originY + 13);
            graphics.drawImage(tileImages[1], originX + 60, originY + 30);
            originX -= tileSize * 2;
            originY += tileSize;
        }
    }
}
