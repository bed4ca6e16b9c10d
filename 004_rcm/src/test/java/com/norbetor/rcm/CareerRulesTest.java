/*
 * Checks CannoApp's career arithmetic directly on its static fields, without the emulator. Each
 * test starts from initCareer and a Random seeded with 7, so the random draws repeat from run to
 * run. Tests set rower stats and team slots, then compare prices, team caps, training, money
 * checks, world-cup opponents and the save record. Saving and loading both go through serialize,
 * with the unused stream passed as null.
 */
package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import org.junit.Before;
import org.junit.Test;

/** The career rules CannoApp keeps: rower prices, team caps, training, money checks, world cup draws, the save record. */
public class CareerRulesTest {

    /**
     * The fields the tests read and write are static on CannoApp, so the instance only carries the
     * methods. The state must be reset before every test.
     */
    private CannoApp app;

    @Before
    public void newCareer() {
        app = new CannoApp();
        app.initCareer();
        // The seed is set after initCareer, so the expense and opponent draws below follow one
        // fixed sequence.
        CannoApp.m_random = new Random(7);
    }

    @Test
    public void pricesAreTwiceTheStatsAndSalesFiveSixthsOfThat() {
        // Rower 0 has stats 15, 17 and 15, which sum to 47, giving a price of 94. Its sale price
        // is 94 * 100 / 120 = 78.
        assertEquals((15 + 17 + 15) * 2, app.getRowerPrice(0));
        assertEquals(94 * 100 / 120, app.getRowerPriceForSale(0));
        assertEquals((40 + 40 + 38) * 2, app.getRowerPrice(15));
        assertEquals(94 + 96, app.getMinimumTeamPrice());
        CannoApp.m_rowersPower[0] = 20;
        // Raising power from 15 to 20 adds 5 to the sum, so the price goes from 94 to 104.
        assertEquals(104, app.getRowerPrice(0));
    }

    @Test
    public void teamCapsComeFromBothRowers() {
        // For team 1, power is (17 + 21) / 4 + 55 = 64, stamina is 36 / 4 + 30 = 39, and sprint is
        // 32 / 2 + 40 = 56.
        assertEquals((17 + 21) / 4 + 55, app.getTeamPower(1));
        assertEquals((21 + 15) / 4 + 30, app.getTeamStamina(1));
        assertEquals((14 + 18) / 2 + 40, app.getTeamSprint(1));
        assertEquals(7, app.getBestTeam());
        assertEquals(1, app.getWorstTeam());
    }

    @Test
    public void trainingAddsTwoUpToForty() {
        // The player's rower becomes 13, with stamina 39 so that the +2 of training is cut off at
        // 40.
        CannoApp.m_teamRower1[0] = 13;
        CannoApp.m_rowersPower[13] = 17;
        CannoApp.m_rowersStamina[13] = 39;
        CannoApp.m_rowersSprint[13] = 20;
        app.increasePlayerCaps(1);
        assertEquals(19, CannoApp.m_rowersPower[13]);
        app.increasePlayerCaps(2);
        assertEquals(40, CannoApp.m_rowersStamina[13]);
        app.increasePlayerCaps(3);
        assertEquals(22, CannoApp.m_rowersSprint[13]);
        // m_playerIncreaseCaps holds the kind of the last training, 3 for sprint.
        assertEquals(3, CannoApp.m_playerIncreaseCaps);
        app.increasePlayerCaps(4);
        // Kind 4 changes none of the three stats, so their sum stays at 81.
        assertEquals(19 + 40 + 22, CannoApp.m_rowersPower[13] + CannoApp.m_rowersStamina[13]
                + CannoApp.m_rowersSprint[13]);
        // the random training of a win is one of the three
        app.increasePlayerCapsRnd();
        // Seeded draws make this repeatable, but any of the three kinds passes.
        assertTrue(CannoApp.m_playerIncreaseCaps >= 1 && CannoApp.m_playerIncreaseCaps <= 3);
    }

    @Test
    public void moneyChecks() {
        // a first purchase keeps back the price of rower 0 for the second
        assertEquals(125 - 94, app.getMaxBuyMoney());
        // Once the first rower is set, the whole 125 is available to spend.
        CannoApp.m_teamRower1[0] = 13;
        assertEquals(125, app.getMaxBuyMoney());
        assertTrue(app.enoughMoney());
        // in debt, the second rower's resale must cover some rower not on the team
        CannoApp.m_teamRower2[0] = 0;
        // With money at -1 and rower 0 as the second rower, enoughMoney is false.
        CannoApp.m_money = -1;
        assertFalse(app.enoughMoney());
        // Rower 15 sells for 236 * 100 / 120 = 196, which covers the debt. The maximum money is
        // therefore -1 + 196.
        CannoApp.m_teamRower2[0] = 15;
        assertTrue(app.enoughMoney());
        assertEquals(-1 + 196, app.getMaximumMoney());
        // calcExpenses subtracts a random 0 to 9 and records the amount in m_expenses.
        app.calcExpenses();
        assertTrue(CannoApp.m_money <= -1 && CannoApp.m_money >= -10);
        assertEquals(-1 - CannoApp.m_money, CannoApp.m_expenses);
    }

    @Test
    public void worldCupOpponentsByRound() {
        // Eight trophies put a career in the world cup; a quick race is never in it.
        CannoApp.m_trophies = 8;
        assertTrue(app.inWorldCup());
        CannoApp.m_quickRace = true;
        assertFalse(app.inWorldCup());
        // make team 5 (rowers 10 and 11) the strongest
        CannoApp.m_rowersPower[10] = 40;
        CannoApp.m_rowersStamina[10] = 40;
        CannoApp.m_rowersStamina[11] = 40;
        assertEquals(5, app.getBestTeam());
        // The opponent is drawn at random, so 50 draws are checked. Round 1 picks from teams 1 to
        // 3, round 2 a team next to the strongest, and round 3 the strongest itself.
        for (int i = 0; i < 50; i++) {
            CannoApp.m_worldCupRound = 1;
            int one = app.getWorldCupOpponent();
            CannoApp.m_worldCupRound = 2;
            int two = app.getWorldCupOpponent();
            assertTrue(one >= 1 && one <= 3);
            // team 5 is the strongest: round 2 moves off it
            assertTrue(two == 4 || two == 6);
        }
        CannoApp.m_worldCupRound = 3;
        assertEquals(5, app.getWorldCupOpponent());
    }

    /**
     * A null input stream makes serialize write the record to the output.
     */
    private byte[] save() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        app.serialize(null, new DataOutputStream(bytes));
        return bytes.toByteArray();
    }

    private void load(byte[] record) throws Exception {
        // A null output stream makes serialize read the record back into the static fields.
        app.serialize(new DataInputStream(new ByteArrayInputStream(record)), null);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        CannoApp.m_money = -7;
        CannoApp.m_trophies = 6;
        CannoApp.m_teamRower1[0] = 13;
        CannoApp.m_teamRower2[0] = 15;
        CannoApp.m_teamRower2[6] = 0;
        CannoApp.m_teamRower2[7] = 1;
        CannoApp.m_freeRower1 = -1;
        CannoApp.m_freeRower2 = -1;
        CannoApp.m_rowersStamina[13] = 21;
        CannoApp.m_rowersPower[13] = 23;
        CannoApp.m_rowersSprint[13] = 25;
        CannoApp.m_trainings = 1;
        byte[] record = save();
        // The record is 56 bytes.
        assertEquals(56, record.length);
        // initCareer and m_trainings = 0 wipe the values set above. The asserts that follow can
        // only pass if the record restores them.
        app.initCareer();
        CannoApp.m_trainings = 0;
        load(record);
        assertEquals(-7, CannoApp.m_money);
        assertEquals(6, CannoApp.m_trophies);
        assertEquals(13, CannoApp.m_teamRower1[0]);
        assertEquals(15, CannoApp.m_teamRower2[0]);
        assertEquals(0, CannoApp.m_teamRower2[6]);
        assertEquals(1, CannoApp.m_teamRower2[7]);
        // Team 4's first rower, which was not set above, also reads back as 8.
        assertEquals(8, CannoApp.m_teamRower1[4]);
        assertEquals(-1, CannoApp.m_freeRower1);
        assertEquals(21, CannoApp.m_rowersStamina[13]);
        assertEquals(23, CannoApp.m_rowersPower[13]);
        assertEquals(25, CannoApp.m_rowersSprint[13]);
        assertEquals(1, CannoApp.m_trainings);
        // without a player rower no stats are kept or applied
        app.initCareer();
        record = save();
        CannoApp.m_rowersPower[0] = 33;
        load(record);
        // After the load, the first slot is empty (-1) and the free rower is 0 again.
        assertEquals(-1, CannoApp.m_teamRower1[0]);
        assertEquals(0, CannoApp.m_freeRower1);
        assertEquals(33, CannoApp.m_rowersPower[0]);
    }
}
