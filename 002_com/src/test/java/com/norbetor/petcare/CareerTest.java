/*
 * Plays careers end to end in the emulator through the Play helper. Each test opens the main menu,
 * steers with keys, and checks the state number, money and stat tables by reflection. Screens are
 * told apart by state: 1 main menu, 11 starter choice, 5 cups, 6 team, 9 shop, 12 upgrade, 10 quit
 * menu, 2 race intro, 100 race, 14 result. Money starts at 125, so prices show as differences from
 * it.
 */
package com.norbetor.petcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** Career: starter, cups, team, shop, sell, upgrade, races, quit menu, save, game over. */
public class CareerTest {

    @Before
    public void mainMenu() throws Exception {
        Play.mainMenu();
    }

    @After
    public void close() throws Exception {
        // Closing only a running MIDlet lets tests that quit or restart end without a second
        // close.
        if (Phone.running())
            Phone.close();
    }

    private static short stat(String table, int id) throws Exception {
        return ((short[]) Phone.get(table))[id];
    }

    @Test
    public void starterCupsTeamShopUpgradeAndSell() throws Exception {
        Play.career(3);
        // Row 3 of the starter list is id 2, with speed 17.
        assertEquals(2, Play.first("ownedIds"));
        assertEquals(17, stat("speedStats", 2));
        assertEquals(2, Phone.getInt("listCount"));
        Play.pick(0);
        Play.screen(9);
        Play.pick(1); // id 0 for 94
        Play.screen(6);
        assertEquals(0, Play.first("rivalIds"));
        // The shop's row 1 costs 94, leaving 125 - 94 = 31.
        assertEquals(31, Phone.getInt("money"));
        assertEquals("upgrade row offered", 12, Play.menuAction(3));
        Play.pick(3);
        Play.screen(12);
        Play.pick(1);
        Play.screen(6);
        assertEquals(19, stat("speedStats", 2));
        // The upgrade raised speed from 17 to 19 for 8 coins, taking money from 31 to 23.
        assertEquals(23, Phone.getInt("money"));
        assertEquals("one upgrade a round", 10, Play.menuAction(3));
        Play.pick(1);
        // Row 1 of the team menu opens screen 8, where row 1 sells the rival.
        Play.screen(8);
        Play.pick(1);
        Play.screen(6);
        assertEquals(-1, Play.first("rivalIds"));
        // Selling the id 0 bought for 94 returns 78.
        assertEquals(23 + 78, Phone.getInt("money"));
        Phone.key(Play.UP);
        Play.pick(0);
        Play.screen(9);
        // Left backs out of the shop to the team screen.
        Phone.key(Play.LEFT);
        Play.screen(6);
    }

    /** A career with the starter on the given row and the shop's row bought with the coins given. */
    static void buy(int starterRow, int money, int shopRow) throws Exception {
        Play.career(starterRow);
        // Setting the purse before the shop opens lets any row be bought, whatever its price.
        Phone.set("money", money);
        Phone.key(Play.DOWN);
        Phone.key(Play.UP);
        Play.pick(0);
        Play.screen(9);
        Play.pick(shopRow);
        Play.screen(6);
    }

    /** The best pair (ids 13 and 15), bought with coins put in the purse and fully trained (all stats 40). */
    static void strongPair() throws Exception {
        buy(14, 1000, 16); // id 15
        for (String table : new String[] { "speedStats", "powerStats", "techStats" }) {
            short[] stats = (short[]) Phone.get(table);
            // Speed, power and technique of both pets are set to 40, so the race can be won.
            stats[13] = 40;
            stats[15] = 40;
        }
    }

    @Test
    public void raceWinPaysThePrizeAndACup() throws Exception {
        strongPair();
        int money = Phone.getInt("money");
        Play.pick(2);
        Play.screen(2);
        int prize = Phone.getInt("prize");
        // The prize for this round is drawn between 26 and 44.
        assertTrue(prize >= 26 && prize <= 44);
        Phone.key(Play.FIRE);
        Play.waitForStart();
        Play.raceToLine(90);
        assertEquals("won", 1, Phone.getInt("finishPlace"));
        Play.screen(14);
        assertEquals(money + prize, Phone.getInt("money"));
        // Winning moves phase from 0 to 1, one cup.
        assertEquals(1, Phone.getInt("phase"));
        Phone.key(Play.FIRE);
        Play.screen(5);
        Phone.key(Play.FIRE);
        Play.screen(6);
    }

    @Test
    public void givingUpCostsUpToNineCoins() throws Exception {
        buy(3, 200, 1);
        Play.pick(2);
        Play.screen(2);
        Phone.key(Play.FIRE);
        Play.screen(100);
        Phone.key(Play.KEY0);
        Play.screen(14);
        assertEquals(4, Phone.getInt("finishPlace"));
        // buy(3, 200, 1) leaves 200 - 94 = 106, so the shortfall is what giving up cost.
        int lost = 106 - Phone.getInt("money");
        assertTrue(lost >= 0 && lost <= 9);
        // The cost taken matches stepCounter.
        assertEquals(lost, Phone.getInt("stepCounter"));
        assertEquals(0, Phone.getInt("phase"));
        Phone.key(Play.FIRE);
        Play.screen(6);
    }

    @Test
    public void quitMenuSavesAndTheCareerComesBackAfterRestart() throws Exception {
        buy(3, 200, 2); // id 1 for 96
        Play.pick(3);
        Play.screen(12);
        Play.pick(2); // power +2
        Play.screen(6);
        Play.pick(3);
        Play.screen(10);
        Play.pick(1);
        Play.screen(1);

        Phone.restart();
        Phone.waitUntil("the first frame", () -> (Boolean) Phone.get("running"));
        // 200 - 96 = 104, less 8 for the upgrade, gives 96.
        assertEquals(96, Phone.getInt("money"));
        assertEquals(2, Play.first("ownedIds"));
        assertEquals(1, Play.first("rivalIds"));
        assertEquals(19, stat("powerStats", 2));
        assertEquals(17, stat("speedStats", 2));
        // The round's single upgrade is also kept.
        assertEquals(1, Phone.getInt("upgradeCount"));
        Phone.key(Play.FIRE);
        Play.screen(1);
        // After a load, row 1 of the main menu continues at the cups (5) instead of starting a new
        // career (11).
        assertEquals("career goes on at the cups", 5, Play.menuAction(1));
    }

    @Test
    public void startOverAsksFirst() throws Exception {
        Play.career(3);
        Play.pick(1);
        Play.screen(10);
        Play.pick(2);
        // Row 2 of the quit menu asks for confirmation on screen 13.
        Play.screen(13);
        Play.pick(0); // no
        Play.screen(6);
        assertEquals(2, Play.first("ownedIds"));
        Play.pick(1);
        Play.screen(10);
        Play.pick(2);
        Play.screen(13);
        Play.pick(1); // yes
        Play.screen(11);
        assertEquals(-1, Play.first("ownedIds"));
        // Yes starts again at the starter choice, with nothing owned and the 125 starting coins.
        assertEquals(125, Phone.getInt("money"));
    }

    @Test
    public void gameOverWhenNothingIsAffordable() throws Exception {
        buy(3, 200, 1);
        Phone.set("money", -30); // in debt as the round starts
        Play.pick(2);
        Play.screen(2);
        Phone.key(Play.FIRE);
        Play.screen(100);
        Phone.key(Play.KEY0);
        Play.screen(14);
        // After a lost round with money below zero, the result screen's row 0 leads to game over
        // (7), then to the main menu with a fresh career.
        assertEquals(7, Play.menuAction(0));
        Phone.key(Play.FIRE);
        Play.screen(7);
        Phone.key(Play.FIRE);
        Play.screen(1);
        assertEquals(125, Phone.getInt("money"));
        assertEquals(-1, Play.first("ownedIds"));
        assertEquals(11, Play.menuAction(1));
    }
}
