/*
 * Runs a final in the emulator. A trained pair is set up, phase is forced to 8 so isFinalRound
 * reports true, and three races must be won in turn, with progress tracked by the rank field.
 */
package com.norbetor.petcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** The three-race final from phase 8, its cup and the fresh career after it. */
public class FinalTest {

    @After
    public void close() throws Exception {
        if (Phone.running())
            Phone.close();
    }

    @Test
    public void threeWinsFromPhaseEightTakeTheTopCup() throws Exception {
        Play.mainMenu();
        CareerTest.strongPair();
        Phone.set("phase", 8); // eight cups won
        assertTrue((Boolean) Play.call("isFinalRound"));
        int money = Phone.getInt("money");
        Play.pick(2);
        for (int rank = 1; rank <= 3; rank++) {
            Play.screen(2);
            assertEquals(rank, Phone.getInt("rank"));
            Phone.key(Play.FIRE);
            Play.waitForStart();
            Play.raceToLine(90);
            assertEquals("won race " + rank, 1, Phone.getInt("finishPlace"));
            final int next = rank + 1;
            // The next race begins only once rank advances, so the loop waits for that before its
            // screen check.
            Phone.waitUntil("the next race", () -> Phone.getInt("rank") == next);
        }
        Play.screen(14);
        assertEquals(9, Phone.getInt("phase"));
        // The final pays a flat 100 and raises phase to 9.
        assertEquals(money + 100, Phone.getInt("money"));
        Phone.key(Play.FIRE);
        Play.screen(5);
        assertEquals("top cup, then the main menu", 1, Play.menuAction(0));
        Phone.key(Play.FIRE);
        Play.screen(1);
        assertEquals("a fresh career", -1, Play.first("ownedIds"));
        // Taking the top cup ends the career: row 0 leads to the main menu with no pets, 125 coins
        // and phase 0.
        assertEquals(125, Phone.getInt("money"));
        assertEquals(0, Phone.getInt("phase"));
    }
}
