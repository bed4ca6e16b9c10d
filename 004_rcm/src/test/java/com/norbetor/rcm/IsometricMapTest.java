/*
 * Renders IsometricMap into a Graphics stub that only logs each drawImage as a tile name plus
 * coordinates. The log is then checked for given scroll offsets. Three distinct Image objects tell
 * the tiles apart by identity, and they are placed in the static m_tiles before every render.
 */
package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** The race scene: base row, the four rows of iso-t2 and the finish, scrolled by the player's position. */
public class IsometricMapTest {

    private final Image base = new Image(), row = new Image(), finish = new Image();
    private final List<String> drawn = new ArrayList<String>();

    private final Graphics g = new Graphics() {
        @Override
        public void drawImage(Image img, int x, int y, int anchor) {
            // Images are compared by reference; any image other than base or row is logged as
            // finish.
            drawn.add((img == base ? "base" : img == row ? "row" : "finish") + " " + x + "," + y);
        }

        @Override
        public void setColor(int red, int green, int blue) {
        }

        @Override
        public void fillRect(int x, int y, int width, int height) {
        }
    };

    private List<String> render(int offset) {
        // m_tiles is static and indexed in the order base, row, finish, so it is set again before
        // each render.
        IsometricMap.m_tiles = new Image[] {base, row, finish};
        // The log list is shared by all renders, so it is emptied before each one.
        drawn.clear();
        new IsometricMap().render(g, offset);
        return drawn;
    }

    @Test
    public void eachRowDrawsTheTrackTileThreeTimes() {
        List<String> d = render(0);
        // The log holds 5 base tiles, 12 row tiles (4 rows times 3) and 1 finish.
        assertEquals(5 + 12 + 1, d.size());
        assertEquals("base -48,12", d.get(0));
        assertEquals("base 48,-36", d.get(4));
        // rows start at 92,16 and step 48 left and 24 down; tiles at 0,0 26,13 and 60,30 in each
        assertEquals("row 92,16", d.get(5));
        assertEquals("row 118,29", d.get(6));
        assertEquals("row 152,46", d.get(7));
        assertEquals("row 44,40", d.get(8));
        assertEquals("row -52,88", d.get(14));
        assertEquals("row 8,118", d.get(16));
        assertEquals("finish 22,28", d.get(17));
    }

    @Test
    public void tilesRepeatEveryTwentyFourWhileTheFinishMovesOn() {
        // At offset 29 the tiles shift as for 29 - 24 = 5: x + 10 and y - 5, so -48,12 becomes
        // -38,7. The finish takes the whole 29: 22 + 58 = 80 and 28 - 29 = -1.
        List<String> d = render(29);
        assertEquals("base -38,7", d.get(0));
        assertEquals("row 102,11", d.get(5));
        assertEquals("finish 80,-1", d.get(17));
        d = render(-5);
        // At offset -5 the tiles shift as for -5 + 24 = 19, so 92,16 becomes 130,-3. The finish
        // moves to 12,33.
        assertEquals("row 130,-3", d.get(5));
        assertEquals("finish 12,33", d.get(17));
    }
}
