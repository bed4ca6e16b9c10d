/*
 * Plays the cannon race game end to end. It launches CannoApp in the emulator, presses its keys
 * and waits on its screen field. Screens seen here include 1 for the main menu, 2 before a race,
 * 100 for the race, 14 for the result, 6 for the team, 9 for the shop and 10 for quitting. toMenu
 * leads into career, which builds a fixed starting team that most tests continue from. race sets
 * the runners' remaining distance and presses on until the game reports a result. Fields the game
 * thread also uses are read or written inside synchronized(Phone.midlet()), so the game never sees
 * half of a change. After each test a running phone is closed.
 */
package com.norbetor.cannon;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Arrays;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/**
 * The cannon race game, played through CannoApp in the emulator with the keys of the
 * default device as its key table reads them: Up -1, Down -2, Left -3, Enter -5, F1 -6, F2 -7,
 * digits 48..57.
 */
public class CannoAppTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, SELECT = -5, F1 = -6, F2 = -7;
    static final int KEY0 = 48, KEY1 = 49;

    @After
    public void closeGame() throws Exception {
        if (Phone.running()) {
            Phone.close();
        }
    }

    /**
     * Presses each code in turn; menus move one row per DOWN, and SELECT confirms the row.
     */
    static void keys(int... codes) throws Exception {
        for (int c : codes) {
            Phone.key(c);
        }
    }

    static void down(int rows) throws Exception {
        for (int i = 0; i < rows; i++) {
            Phone.key(DOWN);
        }
    }

    /** Waits for the screen, read under the game's own lock so that the switch has completed. */
    static void at(int screen) throws Exception {
        Phone.waitUntil("screen " + screen, () -> {
            synchronized (Phone.midlet()) {
                return Phone.getInt("screen") == screen;
            }
        });
    }

    /**
     * Reads entry i of an int[] field of the game, such as the card held in a team slot.
     */
    static int slot(String name, int i) throws Exception {
        return ((int[]) Phone.get(name))[i];
    }

    static int stat(String table, int card) throws Exception {
        return ((short[]) Phone.get(table))[card];
    }

    /**
     * Looks the field up on runner 0's class and makes it accessible; the helpers below apply it
     * to every runner.
     */
    static Field runnerField(String name) throws Exception {
        Field f = runner(0).getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object runner(int i) throws Exception {
        return ((Object[]) Phone.get("runners"))[i];
    }

    static long balance(int i) throws Exception {
        return runnerField("balance").getLong(runner(i));
    }

    /**
     * Fatigue is 100 minus energy, so setEnergy(37) gives a fatigue of 63.
     */
    static int fatigue(int i) throws Exception {
        return 100 - runnerField("energy").getInt(runner(i));
    }

    /**
     * Writes under the game's lock so the game thread cannot update energy midway.
     */
    static void setEnergy(int energy) throws Exception {
        synchronized (Phone.midlet()) {
            runnerField("energy").setInt(runner(0), energy);
        }
    }

    /** Launches the game and leaves the title with Enter. */
    static void toMenu() throws Exception {
        Phone.launch("com.norbetor.cannon.CannoApp");
        // Waits for the game's first tick before pressing Enter, so the key reaches a running
        // game.
        Phone.waitUntil("the first tick", () -> Boolean.TRUE.equals(Phone.get("ready")));
        Phone.key(SELECT);
        at(1);
    }

    /** A career with card 0 as first runner and card 1 bought, on the team screen with 29 coins. */
    static void career() throws Exception {
        toMenu();
        // Main menu row 1 opens screen 11, where row 1 takes card 0 as the first runner.
        keys(DOWN, SELECT);
        at(11);
        keys(DOWN, SELECT);
        at(5);
        Phone.key(SELECT);
        at(6);
        Phone.key(SELECT);
        at(9);
        // Shop row 2 buys card 1 for 96 coins: 125 - 96 = 29.
        keys(DOWN, DOWN, SELECT);
        at(6);
        assertEquals(29, Phone.getInt("coins"));
    }

    /**
     * Waits out the countdown, then puts the runners near the line, which skips the long middle
     * of a race; the player keeps pressing 1 when meant to win. Returns on the screen after it.
     */
    static void race(boolean pressOn, long player, long... rivals) throws Exception {
        at(100);
        // waiting turns false when the countdown is over and the runners may move.
        Phone.waitUntil("the start", () -> !(Boolean) Phone.get("waiting"));
        synchronized (Phone.midlet()) {
            // balance is the distance still to run, so lower means nearer the line. A player at
            // 3000 against rivals at 400000 wins.
            runnerField("balance").setLong(runner(0), player);
            for (int i = 0; i < rivals.length; i++) {
                runnerField("balance").setLong(runner(i + 1), rivals[i]);
            }
        }
        // Gives the race 10 s to end. With pressOn set, key 1 is pressed over and over; otherwise
        // the loop only polls.
        long end = System.currentTimeMillis() + 10000;
        while (!(Boolean) Phone.get("raceFinished")) {
            assertTrue("the race to finish", System.currentTimeMillis() < end);
            if (pressOn) {
                Phone.key(KEY1);
            } else {
                Thread.sleep(20);
            }
        }
        // raceFinished is set before the screen changes, so this also waits for the result screen
        // to replace screen 100.
        Phone.waitUntil("the result", () -> {
            synchronized (Phone.midlet()) {
                return Phone.getInt("screen") != 100;
            }
        });
    }

    @Test
    public void titleOpensTheMainMenu() throws Exception {
        Phone.launch("com.norbetor.cannon.CannoApp");
        // Waits until the title has set its timer (nextEvent > 0) before that timer is
        // overwritten.
        Phone.waitUntil("the title timer", () -> Phone.getInt("screen") == 0 && ((Long) Phone.get("nextEvent")) > 0);
        synchronized (Phone.midlet()) {
            Phone.set("nextEvent", 10501L); // the title's 10.5 s have passed
        }
        at(1);
        assertEquals(4, Phone.getInt("itemCount"));
        // The four main menu rows lead to screen 4 (quick race), 11 (career), 99 (tutorial) and
        // -1, the row that exits the game.
        assertArrayEquals(new int[] {4, 11, 99, -1}, Arrays.copyOf((int[]) Phone.get("menuActions"), 4));
    }

    /** The title scrolls only while the game thread runs; a resume must bring it back. */
    @Test
    public void gameGoesOnAfterEachPauseAndResume() throws Exception {
        Phone.launch("com.norbetor.cannon.CannoApp");
        Phone.waitUntil("the title", () -> ((Long) Phone.get("nextEvent")) > 0);
        // Pauses for 0 to 100 ms in steps of 20 ms. After each resume, reward, which the title
        // uses as its scroll position, must change again.
        for (int i = 0; i < 6; i++) {
            Phone.pause();
            Thread.sleep(20 * i);
            Phone.resume();
            int scroll = Phone.getInt("reward");
            Phone.waitUntil("the title to scroll after resume " + i, () -> Phone.getInt("reward") != scroll);
        }
    }

    @Test
    public void quickRaceAtEachLevelAndItsResult() throws Exception {
        toMenu();
        int[] rivalSpeed = {65, 75, 77};
        for (int level = 1; level <= 3; level++) {
            Phone.key(SELECT);
            at(4);
            // The level screen's rows 1 to 3 are the levels, so down(level) lands on the chosen
            // one.
            down(level);
            Phone.key(SELECT);
            at(2);
            Phone.key(SELECT);
            at(100);
            for (int r = 1; r < 4; r++) {
                // Every rival's maxLevel follows the level: 65, 75 or 77.
                assertEquals(rivalSpeed[level - 1], runnerField("maxLevel").getInt(runner(r)));
            }
            Phone.key(KEY0); // gives up
            at(1);
        }
        // Opens the level screen again and takes level 1 for a race that the player wins.
        keys(SELECT, DOWN, SELECT);
        at(2);
        Phone.key(SELECT);
        race(true, 3000L, 400000L, 400000L, 400000L);
        at(14);
        assertEquals(1, Phone.getInt("rank"));
        assertEquals("a quick race pays nothing", 125, Phone.getInt("coins"));
        assertEquals(0, Phone.getInt("stage"));
        Phone.key(SELECT);
        at(1);
    }

    @Test
    public void careerTeamShopSellTrainingAndRace() throws Exception {
        toMenu();
        keys(DOWN, SELECT);
        at(11);
        keys(DOWN, SELECT); // the first runner: card 0, its stats set to 17
        at(5);
        assertEquals(0, slot("firstSlots", 0));
        // Choosing card 0 sets each of its three stats to 17.
        assertEquals(3 * 17, stat("speed", 0) + stat("power", 0) + stat("agility", 0));
        Phone.key(SELECT);
        at(6);
        assertEquals("shop and quit only", 2, Phone.getInt("itemCount"));
        Phone.key(SELECT);
        at(9);
        down(15);
        // Row 15 of the shop is card 14 at 200 coins. With only 125 the buy is refused, and F2
        // goes back to the team screen.
        keys(SELECT, F2); // card 14 costs 200: refused
        at(6);
        assertEquals(125, Phone.getInt("coins"));
        Phone.key(F1);
        at(9);
        // Card 1's price is (19 + 14 + 15) * 2 = 96.
        keys(DOWN, DOWN, SELECT); // card 1 costs (19 + 14 + 15) * 2
        at(6);
        assertEquals(125 - 96, Phone.getInt("coins"));
        assertEquals(1, slot("secondSlots", 0));
        assertEquals("shop, sell, race, +2, quit", 5, Phone.getInt("itemCount"));
        keys(DOWN, SELECT);
        at(8);
        // A sale pays the price * 100 / 120, so 96 gives 80 and the coins become 29 + 80 = 109.
        keys(DOWN, SELECT); // sold for 96 * 100 / 120
        at(6);
        assertEquals(29 + 80, Phone.getInt("coins"));
        assertEquals(-1, slot("secondSlots", 0));
        Phone.key(SELECT);
        at(9);
        // Buys card 1 again: 109 - 96 = 13.
        keys(DOWN, DOWN, SELECT);
        at(6);
        assertEquals(13, Phone.getInt("coins"));
        keys(DOWN, DOWN, DOWN, SELECT);
        at(12);
        // Row 2 of the +2 screen raises power, here from 17 to 19, for 8 coins.
        keys(DOWN, DOWN, SELECT); // +2 power for 8 coins
        at(6);
        assertEquals(5, Phone.getInt("coins"));
        assertEquals(19, stat("power", 0));
        // Once a +2 is used the row is gone until a race, which leaves shop, sell, race and quit.
        assertEquals("no second +2 before a race", 4, Phone.getInt("itemCount"));
        keys(DOWN, DOWN, SELECT);
        at(2);
        // the pair's stats: speeds 17 + 19, powers 19 + 14, agilities 17 + 15
        assertEquals(36 / 4 + 55, runnerField("maxLevel").getInt(runner(0)));
        assertEquals(33 / 4 + 30, runnerField("baseRate").getInt(runner(0)));
        assertEquals(32 / 2 + 40, runnerField("limitLevel").getInt(runner(0)));
        Phone.key(SELECT);
        at(100);
    }

    @Test
    public void raceKeys() throws Exception {
        career();
        keys(DOWN, DOWN, SELECT);
        at(2);
        Phone.key(SELECT);
        at(100);
        // raceStart becomes -1 once the runners move.
        Phone.waitUntil("the runners to move", () -> (Long) Phone.get("raceStart") == -1L);
        long start = balance(0);
        for (int i = 0; i < 6; i++) {
            Phone.key(KEY1);
        }
        Phone.waitUntil("key 1 to spend energy", () -> fatigue(0) >= 3);
        Phone.waitUntil("the runner to move", () -> balance(0) < start);
        // Pushes fatigue past 60 so that the next press of key 1 brings up the key prompt.
        setEnergy(37); // fatigue past 60
        Phone.key(KEY1);
        Phone.waitUntil("the key prompt", () -> (Boolean) Phone.get("timed"));
        long end = System.currentTimeMillis() + 10000;
        // Pressing the prompted key each time spends energy until fatigue reaches 68, with a 10 s
        // limit.
        while (fatigue(0) < 68) {
            assertTrue("prompted keys to spend energy", System.currentTimeMillis() < end);
            Phone.key(Phone.getInt("selectedKey"));
        }
        end = System.currentTimeMillis() + 10000;
        while ((Boolean) Phone.get("timed")) {
            assertTrue("wrong keys to recover energy until fatigue is 50", System.currentTimeMillis() < end);
            // Key 53 (digit 5) serves as a wrong key; it is pressed until the prompt ends, and the
            // prompt then resets to key 1.
            Phone.key(53);
        }
        Phone.waitUntil("the prompt back at 1", () -> Phone.getInt("selectedKey") == KEY1);
        int coins = Phone.getInt("coins");
        // Giving up places the player fourth and costs a penalty of 0 to 9 coins.
        Phone.key(KEY0);
        at(14);
        assertEquals(4, Phone.getInt("rank"));
        int penalty = Phone.getInt("penalty");
        assertTrue(penalty >= 0 && penalty <= 9);
        assertEquals(coins - penalty, Phone.getInt("coins"));
        Phone.key(SELECT);
        at(6);
    }

    @Test
    public void cupRaceRewardAndCupThenPlaceAndPenalty() throws Exception {
        career();
        int statSum = stat("speed", 0) + stat("power", 0) + stat("agility", 0);
        keys(DOWN, DOWN, SELECT);
        at(2);
        int reward = Phone.getInt("reward");
        // The reward for the coming cup race is drawn from 26 to 44.
        assertTrue(reward >= 26 && reward <= 44);
        Phone.key(SELECT);
        race(true, 3000L, 400000L, 400000L, 400000L);
        at(14);
        assertEquals(1, Phone.getInt("rank"));
        assertEquals(29 + reward, Phone.getInt("coins"));
        assertEquals("the first cup", 1, Phone.getInt("stage"));
        // Winning a cup adds 2 to one stat of the first card.
        assertEquals("a stat of the first card +2", statSum + 2, stat("speed", 0) + stat("power", 0) + stat("agility", 0));
        Phone.key(SELECT);
        at(5);
        Phone.key(SELECT);
        at(6);
        keys(DOWN, DOWN, SELECT);
        at(2);
        Phone.key(SELECT);
        // runner 1 finishes, runner 2 is ahead of the player and runner 3 behind: third place
        race(false, 400000L, 8000L, 300000L, 700000L);
        at(14);
        assertEquals(3, Phone.getInt("rank"));
        assertEquals(1, Phone.getInt("stage"));
        assertEquals(29 + reward - Phone.getInt("penalty"), Phone.getInt("coins"));
        Phone.key(SELECT);
        at(6);
    }

    @Test
    public void threeRoundFinalFromStageEight() throws Exception {
        career();
        // With eight cups won, the next race is the final, played over three rounds.
        Phone.set("stage", 8); // eight cups won
        keys(DOWN, DOWN, SELECT);
        for (int round = 1; round <= 3; round++) {
            at(2);
            assertEquals(round, Phone.getInt("round"));
            Phone.key(SELECT);
            race(true, 3000L, 400000L); // head to head: runners 2 and 3 stay behind
        }
        at(14);
        assertEquals(9, Phone.getInt("stage"));
        // Winning the final pays 100 coins and makes stage 9.
        assertEquals(29 + 100, Phone.getInt("coins"));
        Phone.key(SELECT);
        at(5);
        // After the last cup the main menu resets the board: 125 coins, stage 0 and no first card.
        Phone.key(SELECT); // all cups won: back to the main menu, which starts a new board
        at(1);
        assertEquals(0, Phone.getInt("stage"));
        assertEquals(125, Phone.getInt("coins"));
        assertEquals(-1, slot("firstSlots", 0));
    }

    @Test
    public void quitScreenSaveAndQuitThenStartOver() throws Exception {
        career();
        // Row 4 of the five-row team screen is quit; LEFT on screen 10 goes back to the team
        // screen.
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        at(10);
        Phone.key(LEFT);
        at(6);
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        at(10);
        // Row 1 saves and quits. Career on the main menu then resumes at the cups screen 5, not at
        // the runner choice 11.
        keys(DOWN, SELECT); // save and quit
        at(1);
        keys(DOWN, SELECT); // the career goes on: cups, not the runner choice
        at(5);
        Phone.key(SELECT);
        at(6);
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        at(10);
        // Row 2 asks to start over on screen 13, where row 0 is no and keeps the coins, and row 1
        // is yes and starts a new career.
        keys(DOWN, DOWN, SELECT);
        at(13);
        Phone.key(SELECT); // no
        at(6);
        assertEquals(29, Phone.getInt("coins"));
        keys(DOWN, DOWN, DOWN, DOWN, SELECT);
        at(10);
        keys(DOWN, DOWN, SELECT);
        at(13);
        keys(DOWN, SELECT); // yes
        at(11);
        assertEquals(125, Phone.getInt("coins"));
        assertEquals(-1, slot("firstSlots", 0));
        assertEquals(-1, slot("secondSlots", 0));
    }

    @Test
    public void savedCareerComesBackAfterRestartAndExit() throws Exception {
        career();
        // Restarting runs destroyApp, which saves the career that the next career choice resumes.
        Phone.restart(); // destroyApp saves
        Phone.waitUntil("the first tick", () -> Boolean.TRUE.equals(Phone.get("ready")));
        Phone.key(SELECT);
        at(1);
        keys(DOWN, SELECT);
        at(5);
        assertEquals(29, Phone.getInt("coins"));
        assertEquals(0, slot("firstSlots", 0));
        assertEquals(1, slot("secondSlots", 0));
        Phone.key(SELECT);
        at(6);
        keys(DOWN, DOWN, DOWN, SELECT);
        at(12);
        // Row 1 of the +2 screen raises speed from 17 to 19 for 8 coins: 29 - 8 = 21.
        keys(DOWN, SELECT); // +2 speed
        at(6);
        // With the +2 row gone the team screen has four rows, so quit is now row 3.
        keys(DOWN, DOWN, DOWN, SELECT);
        at(10);
        keys(DOWN, SELECT); // save and quit
        at(1);
        // Row 3 of the main menu exits (action -1).
        keys(DOWN, DOWN, DOWN, SELECT); // exit
        Phone.waitUntil("the game to end", () -> !Phone.running());
        Phone.restart();
        Phone.waitUntil("the first tick", () -> Boolean.TRUE.equals(Phone.get("ready")));
        // The saved career is read at start-up, before any key is pressed.
        assertEquals(21, Phone.getInt("coins"));
        assertEquals(19, stat("speed", 0));
        assertEquals(1, Phone.getInt("upgradeCount"));
        assertEquals(1, slot("secondSlots", 0));
    }

    @Test
    public void tutorial() throws Exception {
        toMenu();
        keys(DOWN, DOWN, SELECT);
        at(99);
        // During the tutorial the penalty field counts the steps, starting at 1.
        Phone.waitUntil("the first step", () -> Phone.getInt("penalty") == 1);
        long start = balance(0);
        Phone.waitUntil("the runner to move", () -> balance(0) < start);
        boolean[] prompt = {false, false, true, false, false, false};
        for (int step = 2; step <= 6; step++) {
            synchronized (Phone.midlet()) {
                // Zeroing phaseEnd ends the current step at once, instead of after its 9 to 11 s.
                Phone.set("phaseEnd", 0L); // the step's 9 to 11 s have passed
            }
            int s = step;
            Phone.waitUntil("step " + step, () -> Phone.getInt("penalty") == s);
            // Only step 3 shows a key prompt.
            assertEquals("key prompt at step " + step, prompt[step - 1], Phone.get("timed"));
        }
        synchronized (Phone.midlet()) {
            Phone.set("phaseEnd", 0L);
        }
        at(1);
        keys(DOWN, DOWN, SELECT);
        at(99);
        // Key 0 leaves the tutorial early and returns to the main menu.
        Phone.key(KEY0); // leaves early
        at(1);
    }

    @Test
    public void gameOverResetsTheBoard() throws Exception {
        career();
        keys(DOWN, DOWN, SELECT);
        at(2);
        Phone.key(SELECT);
        at(100);
        // At -200 coins, even the sale of card 1 cannot pay for any card, so the result leads to
        // screen 7 instead of the team screen.
        Phone.set("coins", -200); // deep in debt: selling card 1 pays no card
        Phone.key(KEY0);
        at(14);
        Phone.key(SELECT);
        at(7);
        Phone.key(SELECT);
        at(1);
        assertEquals(125, Phone.getInt("coins"));
        assertEquals(-1, slot("firstSlots", 0));
        assertEquals(-1, slot("secondSlots", 0));
        assertFalse((Boolean) Phone.get("levelRace"));
    }
}
