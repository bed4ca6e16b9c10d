package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** Quick races at the three levels: rowing with key 1, sprinting with the prompted key, giving up with 0. */
public class QuickRaceTest {

    @After
    public void close() throws Exception {
        Phone.close();
    }

    private static void startLevel(int level, int power) throws Exception {
        Rcm.choose(Rcm.MAIN[0]);
        Rcm.awaitView(CannoApp.VIEW_DIFF);
        Rcm.choose(Rcm.LIST[level]);
        Rcm.awaitView(CannoApp.VIEW_PRELEVEL);
        assertTrue((Boolean) Phone.get("m_quickRace"));
        for (int team = 1; team < 4; team++) {
            assertEquals(power, Rcm.boat(team, "m_power"));
        }
        assertEquals(75, Rcm.boat(0, "m_power"));
        // the pre-race screen of a quick race moves on by itself, to the race with its graphics loaded
        Rcm.awaitView(CannoApp.VIEW_LEVEL);
        assertNotNull(Phone.get("m_frame4"));
        assertNotNull(Phone.get("IsometricMap.m_tiles"));
        assertNull(Phone.get("m_chars"));
    }

    @Test
    public void levelOneRowedAndSprintedToItsResult() throws Exception {
        Rcm.start();
        startLevel(1, 65);
        for (int i = 0; i < 4; i++) {
            Rcm.tap(Rcm.KEY1);
        }
        assertTrue("key 1 raises the effort", Rcm.effort(0) >= 3);
        int top = Rcm.rowToFinish(300000);
        assertTrue("the prompted keys sprint above 61: " + top, top > 62);
        // the boat that crossed first is the player's: the result screen, then the main menu
        assertEquals(1, Phone.getInt("m_finishPos"));
        Rcm.awaitView(CannoApp.VIEW_POSTLEVEL);
        for (int team = 1; team < 4; team++) {
            assertTrue(Rcm.boat(team, "m_y") > Rcm.boat(0, "m_y"));
        }
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
    }

    @Test
    public void keyOneOfTheKeypadRows() throws Exception {
        Rcm.start();
        startLevel(1, 65);
        Phone.waitUntil("the start", () -> !(Boolean) Phone.get("m_waitingStart"));
        for (int i = 0; i < 3; i++) {
            Phone.press('1');
            Phone.release('1');
        }
        assertTrue("key 1 raises the effort: " + Rcm.effort(0), Rcm.effort(0) >= 2);
    }

    @Test
    public void levelsTwoAndThreeGivenUpWithZero() throws Exception {
        Rcm.start();
        startLevel(2, 75);
        Rcm.tap(Rcm.KEY1);
        Rcm.tap(Rcm.KEY1);
        assertTrue(Rcm.effort(0) > 0);
        Phone.key('0');
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        assertEquals(4, Phone.getInt("m_finishPos"));
        // level 3, given up with the keypad's back key
        startLevel(3, 77);
        Rcm.tap(Rcm.BACK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        assertEquals(4, Phone.getInt("m_finishPos"));
    }
}
