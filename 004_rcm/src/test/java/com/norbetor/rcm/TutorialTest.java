/*
 * Drives the tutorial view through the harness, with m_expenses read as the current page number.
 * One test ends each page at once by setting m_lastPunch to 0, and checks that only page 3 sets
 * m_sprint. Another pauses and resumes the MIDlet three times and checks that the demo boat keeps
 * moving. A third leaves the tutorial early with key 0.
 */
package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** The tutorial: seven pages over the demo boat, then back to the main menu; 0 leaves it early. */
public class TutorialTest {

    @After
    public void close() throws Exception {
        // No running() guard: every test here leaves the MIDlet running.
        Phone.close();
    }

    @Test
    public void pagesRunThroughToTheMainMenu() throws Exception {
        Rcm.start();
        Rcm.choose(Rcm.MAIN[2]);
        Rcm.awaitView(CannoApp.VIEW_TUTOR);
        Phone.waitUntil("page 1", () -> Phone.getInt("m_expenses") == 1);
        assertNotNull(Phone.get("m_frame4"));
        int effort = Rcm.effort(0);
        // The demo boat counts as rowing once boat 0's effort rises past the first reading and its
        // m_y falls below 1000000.
        Phone.waitUntil("the demo boat to row", () -> Rcm.effort(0) > effort && Rcm.boat(0, "m_y") < 1000000);
        for (int page = 2; page <= 7; page++) {
            // each page lasts about 9 to 11 s: end it now
            Phone.set("m_lastPunch", 0L);
            // The lambda cannot capture the changing loop variable, so the page is copied into an
            // effectively final local.
            int p = page;
            Phone.waitUntil("page " + page, () -> Phone.getInt("m_expenses") == p);
            // page == 3 is boxed to a Boolean, so the field must be TRUE on page 3 and FALSE on
            // every other page.
            assertEquals(page == 3, Phone.get("m_sprint"));
        }
        // Ending page 7 the same way leaves the tutorial.
        Phone.set("m_lastPunch", 0L);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        assertTrue(Phone.get("m_tutors") == null);
    }

    @Test
    public void rowsOnAfterAPause() throws Exception {
        Rcm.start();
        Rcm.choose(Rcm.MAIN[2]);
        Rcm.awaitView(CannoApp.VIEW_TUTOR);
        for (int i = 0; i < 3; i++) {
            // the phone pauses the game (pauseApp) and resumes it (startApp)
            Phone.pause();
            Phone.resume();
            // A fresh reading after each resume; m_y must fall below it within ten seconds.
            long y = Rcm.boat(0, "m_y");
            Phone.waitUntil("the demo boat to row on after a resume", () -> Rcm.boat(0, "m_y") < y);
        }
    }

    @Test
    public void zeroLeavesTheTutorial() throws Exception {
        Rcm.start();
        Rcm.choose(Rcm.MAIN[2]);
        Rcm.awaitView(CannoApp.VIEW_TUTOR);
        Phone.key('0');
        Rcm.awaitView(CannoApp.VIEW_MAIN);
    }
}
