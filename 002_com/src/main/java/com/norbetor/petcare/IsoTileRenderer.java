package com.norbetor.petcare;

import com.norbetor.lib1.ImageLoader;
import com.ixvano.ui.c;

// Draws the isometric tile scene, scrolled by an offset.
public class IsoTileRenderer {
    c[] tileImages;
    private final int tileSize = 24;
    private final int trackOffset = 50;
    private final int frameCount = 4;
    private final int stepSize = 24;
    private final int viewHeight = 120;
    private final int viewWidth = 120;

    public IsoTileRenderer() {
    }

    void loadTiles() throws Exception {
        tileImages = new c[3];
        tileImages[0] = ImageLoader.loadImage("/iso-t1");
        tileImages[1] = ImageLoader.loadImage("/iso-t2");
        tileImages[2] = ImageLoader.loadImage("/iso-t3");
    }

    void unloadTiles() {
    }

    private int wrapIndex(int i, int j) {
        // The result is always in 0..j-1, even for a negative i. For example, wrapIndex(-5, 24)
        // gives 19.
        int k = i - (i / j) * j;
        if (k < 0) {
            k = j + k;
        }
        return k;
    }

    public void renderScene(com.ixvano.ui.b graphics, int i) {
        int originY = i;
        int k = wrapIndex(i, stepSize);
        i += trackOffset;
        int l = k;
        // On the 2:1 isometric slope, x moves twice as far as y.
        int trackX = l << 1;
        int trackY = -l;
        int trackY0 = trackY + 12;
        int trackX0 = trackX - 48;
        graphics.a(com.ixvano.ui.b.a(87, 87, 130));
        // This clears the whole view before any tiles are drawn.
        graphics.a(0, 0, 128, 128);
        for (int row = 0; row < 5; row++) {
            graphics.a(tileImages[0], trackX0 + tileSize * row, trackY0 - row * 12);
        }

        renderTrack(graphics, originY);
        renderCursor(graphics, originY);
    }

    public void renderCursor(com.ixvano.ui.b graphics, int i) {
        // The cursor uses the unwrapped offset, while the tiles repeat every 24 steps.
        graphics.a(tileImages[2], (i << 1) + 22, -i + 28);
    }

    private void renderTrack(com.ixvano.ui.b graphics, int i) {
        int j = wrapIndex(i, stepSize);
        int originX = (j << 1) + 4 * 23;
        int originY = -j + 4 * 4;
        for (int laneRow = 0; laneRow < frameCount; laneRow++) {
            graphics.a(tileImages[1], originX, originY);
            graphics.a(tileImages[1], originX + 26, originY + 13);
            graphics.a(tileImages[1], originX + 60, originY + 30);
            // Each row moves 48 left and 24 down.
            originX -= tileSize * 2;
            originY += tileSize;
        }
    }
}
