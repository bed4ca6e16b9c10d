/*
 * Drives the quick race end to end through the Play helpers and the Phone harness, which read and
 * write the running game's fields by name. Each test starts on the main menu. The toLevel helper
 * walks from there to a chosen level and into the race, and each test then checks the game's
 * fields and keys. After each test the emulated phone is closed if it is still running, so the
 * next test starts from a fresh launch.
 */
package com.norbetor.petcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** Quick race: the three levels, the race keys, the start effect, giving up and the result. */
public class QuickRaceTest {

    /**
     * Closes only a phone that is still running, so a test that has already ended the game is not
     * closed a second time.
     */
    @After
    public void close() throws Exception {
        if (Phone.running())
            Phone.close();
    }

    /**
     * Must be called from the main menu. It picks the first menu row to reach screen 4, picks row
     * level there, confirms on screen 2 with FIRE and returns once the race screen 100 is shown.
     */
    private static void toLevel(int level) throws Exception {
        Play.screen(1);
        Play.pick(0);
        Play.screen(4);
        Play.pick(level);
        Play.screen(2);
        Phone.key(Play.FIRE);
        Play.screen(100);
    }

    @Test
    public void threeLevelsSetTheRivalsAndZeroGivesUp() throws Exception {
        Play.mainMenu();
        // One row per level gives the expected feedAmount, recoverRate and maxHungerWindow of
        // racer 3. Level 2, for example, expects 75, 40, 40.
        int[][] rival = { { 65, 35, 35 }, { 75, 40, 40 }, { 77, 42, 40 } };
        for (int level = 1; level <= 3; level++) {
            toLevel(level);
            assertTrue((Boolean) Phone.get("quickRace"));
            assertEquals(rival[level - 1][0], Play.racer(3, "feedAmount"));
            assertEquals(rival[level - 1][1], Play.racer(3, "recoverRate"));
            assertEquals(rival[level - 1][2], Play.racer(3, "maxHungerWindow"));
            // The player's racer 0 keeps a feedAmount of 75 whatever the level.
            assertEquals(75, Play.racer(0, "feedAmount"));
            // Giving up with 0 returns to the main menu, which the next pass of toLevel needs as
            // its starting screen.
            Phone.key(Play.KEY0);
            Play.screen(1);
        }
    }

    @Test
    public void raceKeysStartEffectAndResult() throws Exception {
        Play.mainMenu();
        toLevel(1);
        Phone.waitUntil("the start effect", () -> !(Boolean) Phone.get("raceIntro"));
        // raceClock only becomes -1 once the racers move, so the sound checks below run during the
        // start effect.
        assertTrue("still before the racers move", ((Long) Phone.get("raceClock")) != -1L);
        assertEquals("shot.wav loaded", 2, Phone.getInt("loadedSound"));
        Object sound = Phone.get("sound");
        assertEquals("all of shot.wav and nothing more", 844, ((byte[]) Play.field(sound, "data").get(sound)).length);
        assertEquals("start effect loops until stopped", 0, Play.soundLoops());
        assertTrue("the start effect plays", Play.soundPlaying());
        // Waits for the racers to start; the start effect must then have stopped.
        Play.waitForStart();
        assertFalse("and stops when the racers start", Play.soundPlaying());

        Play.tap(Play.KEY1);
        Phone.press(Play.KEY1);
        assertTrue("key 1 raises effort", Play.speed() >= 1);
        Phone.release(Play.KEY1);
        // Taps 1 until the game switches on autoRun; up to then effort must stay capped at 61.
        while (!(Boolean) Phone.get("autoRun")) {
            assertTrue("effort stays at most 61 before the prompt", Play.speed() <= 61);
            Play.tap(Play.KEY1);
        }
        int before = Play.speed();
        Phone.release(Phone.getInt("startKey"));
        assertEquals("the prompted key raises effort", before + 1, Play.speed());
        int prompt = Phone.getInt("startKey");
        // Picks whichever of keys 1 and 2 is not the prompted key, so releasing it counts as a
        // wrong key.
        int wrong = prompt == Play.KEY1 ? Play.KEY2 : Play.KEY1;
        before = Play.speed();
        Phone.release(wrong);
        assertEquals("another key lowers it", before - 1, Play.speed());

        // Moves the race on to the line, skipping the middle of it.
        Play.raceToLine(90);
        assertEquals("level 1 won", 1, Phone.getInt("finishPlace"));
        Play.screen(14);
        // The first row of the result screen leads to the main menu (screen 1).
        assertEquals("the cup, then the main menu", 1, Play.menuAction(0));
        Phone.key(Play.FIRE);
        Play.screen(1);
        assertFalse((Boolean) Phone.get("quickRace"));
    }
}
