/*
 * Drives the menu screens in the emulator, launching the game fresh for each test and closing it
 * afterwards. The title's scroll offset lives in the prize field, which is why several checks
 * watch prize outside any race.
 */
package com.norbetor.petcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** Splash, title, pause, main menu, sound switch, tutorial and exit, as the emulator runs them. */
public class MenuTest {

    @After
    public void close() throws Exception {
        if (Phone.running())
            Phone.close();
    }

    @Test
    public void splashTitleAndMainMenu() throws Exception {
        Play.start();
        assertNotNull("splash gs loaded", Phone.get("splashImage"));
        // State 0 is the splash.
        assertEquals(0, Phone.getInt("state"));
        int scroll = Phone.getInt("prize");
        // The offset changing shows that frames run before any key is pressed.
        Phone.waitUntil("the title strip to scroll", () -> Phone.getInt("prize") != scroll);
        Phone.key(Play.FIRE);
        Play.screen(1);
        assertNull("splash freed on the main menu", Phone.get("splashImage"));
        assertEquals(4, Phone.getInt("listCount"));
        // Rows 0 to 2 map to actions 4, 11 and 99; exitFromTheMainMenu shows that row 3 ends the
        // MIDlet.
        assertEquals(4, Play.menuAction(0));
        assertEquals(11, Play.menuAction(1));
        assertEquals(99, Play.menuAction(2));
    }

    @Test
    public void releasingNineSwitchesSoundOffAndOn() throws Exception {
        Play.start();
        assertTrue((Boolean) Phone.get("soundOn"));
        Phone.press(Play.KEY9);
        assertTrue("a press alone changes nothing", (Boolean) Phone.get("soundOn"));
        // Sound switches on the release of 9, not on the press.
        Phone.release(Play.KEY9);
        assertFalse((Boolean) Phone.get("soundOn"));
        Phone.key(Play.KEY9);
        assertTrue((Boolean) Phone.get("soundOn"));
        // A loop count of 1 shows the intro tune was given to play once.
        assertEquals("intro tune played once", 1, Play.soundLoops());
    }

    @Test
    public void tutorialRunsItsSixStagesAndReturns() throws Exception {
        Play.mainMenu();
        Play.pick(2);
        Play.screen(99);
        // stepCounter holds the tutorial stage.
        Phone.waitUntil("stage 1", () -> Phone.getInt("stepCounter") == 1);
        assertTrue("tutorial images loaded", (Boolean) Play.call("hasTutorialImages"));
        for (int stage = 2; stage <= 6; stage++) {
            final int s = stage;
            Phone.set("pressTime", 0L); // skip the stage's 9-11 s
            Phone.waitUntil("stage " + s, () -> Phone.getInt("stepCounter") == s);
            // autoRun is true on stage 3 only.
            assertEquals("prompted mode on stage 3 only", s == 3, Phone.get("autoRun"));
        }
        Phone.set("pressTime", 0L);
        Play.screen(1);
        // Leaving after stage 6 returns to the main menu and frees the tutorial images.
        assertFalse((Boolean) Play.call("hasTutorialImages"));
    }

    @Test
    public void tutorialLeftWithZero() throws Exception {
        Play.mainMenu();
        Play.pick(2);
        Play.screen(99);
        // Key 0 leaves the tutorial at once.
        Phone.key(Play.KEY0);
        Play.screen(1);
    }

    @Test
    public void eachResumeBringsTheTitleScrollBack() throws Exception {
        Play.start();
        for (int i = 0; i < 6; i++) {
            Phone.pause();
            Thread.sleep(200);
            // The 200 ms lets a frame under way finish before the value is frozen.
            int frozen = Phone.getInt("prize");
            Thread.sleep(300);
            assertEquals("no frames while paused", frozen, Phone.getInt("prize"));
            Phone.resume();
            Phone.waitUntil("the scroll to go on after resume " + i,
                    () -> (Phone.getInt("prize") - frozen + 448) % 448 >= 5);
        }
    }

    @Test
    public void exitFromTheMainMenu() throws Exception {
        Play.mainMenu();
        // Row 3 exits, and the MIDlet ends.
        Play.pick(3);
        Phone.waitUntil("the MIDlet to end", () -> !Phone.running());
    }
}
