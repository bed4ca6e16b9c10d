/*
 * Plays the career through the emulator harness, driving CannoApp with taps via the Rcm helpers,
 * waiting for views, and reading or setting game fields through Phone. The After method closes the
 * phone, so every test launches the game fresh. Tests cover the rower pick, menu row counts, money
 * after buying, training and selling, giving up and winning races, and the reset after game over.
 */
package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** The career through the emulator: rower pick, trophy cabinet, career menu, buy, sell, training, races, options. */
public class CareerTest {

    /**
     * Closing after each test lets the next Rcm.start launch a new game.
     */
    @After
    public void close() throws Exception {
        Phone.close();
    }

    @Test
    public void pickedRowerOpensTrophyCabinetThenCareerMenu() throws Exception {
        Rcm.start();
        Rcm.choose(Rcm.MAIN[1]);
        Rcm.awaitView(CannoApp.VIEW_SELECTPLAYER);
        // Moving down 14 rows selects item 14, which is rower 13.
        Rcm.down(14);
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_TROPHY);
        assertEquals(13, Rcm.player(0));
        assertEquals(17, Rcm.stat("m_rowersPower", 13));
        assertEquals(17, Rcm.stat("m_rowersStamina", 13));
        assertEquals(17, Rcm.stat("m_rowersSprint", 13));
        // team 6 held rowers 12 and 13; it gets the free rower 0
        assertEquals(0, ((int[]) Phone.get("m_teamRower2"))[6]);
        assertEquals(-1, Phone.getInt("m_freeRower1"));
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
        // one rower: buy and options only
        assertEquals(2, Phone.getInt("m_menuNrOfActiveItems"));
        // With four rows in the menu, the row at CAREER4[1] opens the options.
        Rcm.choose(Rcm.CAREER4[1]);
        Rcm.awaitView(CannoApp.VIEW_OPTIONS);
        Rcm.tap(Rcm.BACK);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
    }

    @Test
    public void buyTrainAndSell() throws Exception {
        // strongTeam picks rower 13, sets money to 300 and buys rower 15 at (40 + 40 + 38) * 2 =
        // 236, leaving 64.
        Rcm.strongTeam();
        assertEquals(15, Rcm.player(1));
        assertEquals(300 - 236, Rcm.money());
        // team 7 held rowers 14 and 15; it gets the free rower 1
        assertEquals(1, ((int[]) Phone.get("m_teamRower2"))[7]);
        assertEquals(5, Phone.getInt("m_menuNrOfActiveItems"));
        // CAREER5[3] is the training row, and LIST[2] trains stamina: 17 goes to 19 and the money
        // drops by 8.
        Rcm.choose(Rcm.CAREER5[3]);
        Rcm.awaitView(CannoApp.VIEW_TRAINING);
        Rcm.choose(Rcm.LIST[2]);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
        assertEquals(19, Rcm.stat("m_rowersStamina", 13));
        assertEquals(64 - 8, Rcm.money());
        // one training between races: the menu loses its training row
        assertEquals(4, Phone.getInt("m_menuNrOfActiveItems"));
        // The training row is gone, so CAREER4[1] now opens the sell list. SELL[1] sells rower 15.
        Rcm.choose(Rcm.CAREER4[1]);
        Rcm.awaitView(CannoApp.VIEW_SELL);
        Rcm.choose(Rcm.SELL[1]);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
        // The sale pays 236 * 100 / 120 = 196 onto the 56 left.
        assertEquals(56 + 236 * 100 / 120, Rcm.money());
        assertEquals(-1, Rcm.player(1));
        assertEquals(15, Phone.getInt("m_freeRower2"));
    }

    @Test
    public void raceGivenUpWithZeroCostsExpenses() throws Exception {
        Rcm.strongTeam();
        // CAREER5[2] is the race row of the five-row menu.
        Rcm.choose(Rcm.CAREER5[2]);
        Rcm.awaitView(CannoApp.VIEW_PRELEVEL);
        // first stage: team 1 or 2, then the filler team 8 twice
        int opponent = Phone.getInt("m_teamRow2");
        assertTrue(opponent == 1 || opponent == 2);
        assertEquals(8, Phone.getInt("m_teamRow3"));
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_LEVEL);
        // Key 0 gives up the race. That costs 0 to 9 in expenses, places the player 4th and awards
        // no trophy.
        Phone.key('0');
        Rcm.awaitView(CannoApp.VIEW_POSTLEVEL);
        int expenses = Phone.getInt("m_expenses");
        assertTrue(expenses >= 0 && expenses <= 9);
        assertEquals(64 - expenses, Rcm.money());
        assertEquals(4, Phone.getInt("m_finishPos"));
        assertEquals(0, Phone.getInt("m_trophies"));
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
    }

    @Test
    public void raceWonPaysPrizeAndCup() throws Exception {
        Rcm.strongTeam();
        Rcm.choose(Rcm.CAREER5[2]);
        Rcm.awaitView(CannoApp.VIEW_PRELEVEL);
        // The prize is fixed before the race, between 26 and 44.
        int prize = Phone.getInt("m_prizeMoney");
        assertTrue(prize >= 26 && prize <= 44);
        int caps = Rcm.stat("m_rowersPower", 13) + Rcm.stat("m_rowersStamina", 13) + Rcm.stat("m_rowersSprint", 13);
        Rcm.tap(Rcm.OK);
        // Once the effort passes 60, every boat is moved forward so that the player has 300000
        // left, and the race is rowed to the finish.
        Rcm.rowToFinish(300000);
        Rcm.awaitView(CannoApp.VIEW_POSTLEVEL);
        assertEquals(1, Phone.getInt("m_finishPos"));
        assertEquals(64 + prize, Rcm.money());
        assertEquals(1, Phone.getInt("m_trophies"));
        // a win raises one of the first rower's stats by 2
        assertEquals(caps + 2, Rcm.stat("m_rowersPower", 13) + Rcm.stat("m_rowersStamina", 13)
                + Rcm.stat("m_rowersSprint", 13));
        Rcm.tap(Rcm.OK);
        // A win shows the trophy cabinet before the career menu returns.
        Rcm.awaitView(CannoApp.VIEW_TROPHY);
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
    }

    @Test
    public void gameOverWhenBrokeResetsTheCareer() throws Exception {
        Rcm.start();
        Rcm.pickRower(13);
        // Buying rower 0 costs 94 of the 125.
        Rcm.buy(0);
        assertEquals(125 - 94, Rcm.money());
        // down to the last coin (options and back again redraw the career menu without training)
        Phone.set("m_money", 0);
        // Back opens the options, and back again redraws the career menu, now with four rows and
        // no training.
        Rcm.tap(Rcm.BACK);
        Rcm.awaitView(CannoApp.VIEW_OPTIONS);
        Rcm.tap(Rcm.BACK);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
        assertEquals(4, Phone.getInt("m_menuNrOfActiveItems"));
        // races given up (keypad back key) until the expenses take the money below zero
        do {
            // In the four-row menu, CAREER4[2] is the race row; back then gives the race up.
            Rcm.careerRace(Rcm.CAREER4[2]);
            Rcm.tap(Rcm.BACK);
            Rcm.awaitView(CannoApp.VIEW_POSTLEVEL);
            Rcm.tap(Rcm.OK);
            Phone.waitUntil("the next view", () -> Rcm.view() != CannoApp.VIEW_POSTLEVEL);
        } while (Rcm.view() == CannoApp.VIEW_CAREER);
        // The loop ends once a result screen leads elsewhere than the career menu, which happens
        // when expenses push the money below zero.
        Rcm.awaitView(CannoApp.VIEW_GAMEOVER);
        assertTrue(Rcm.money() < 0);
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        // Leaving game over restores the starting 125 and empties the player's slot.
        assertEquals(125, Rcm.money());
        assertEquals(-1, Rcm.player(0));
    }
}
