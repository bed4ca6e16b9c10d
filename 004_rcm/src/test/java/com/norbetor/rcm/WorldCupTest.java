package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** The world cup that the career race becomes after eight trophies. */
public class WorldCupTest {

    @After
    public void close() throws Exception {
        Phone.close();
    }

    /** The player team, eight trophies put in, and the career race row that now starts the world cup. */
    private static void enterWorldCup() throws Exception {
        Rcm.strongTeam();
        Phone.set("m_trophies", 8);
        Rcm.choose(Rcm.CAREER5[2]);
        Rcm.awaitView(CannoApp.VIEW_PRELEVEL);
        assertEquals(1, Phone.getInt("m_worldCupRound"));
        assertEquals(1500, Phone.getInt("m_courseLength"));
        assertEquals(100, Phone.getInt("m_prizeMoney"));
        int opponent = Phone.getInt("m_teamRow2");
        assertTrue("round 1 draws from teams 1 to 3: " + opponent, opponent >= 1 && opponent <= 3);
    }

    @Test
    public void finalWonGivesNinthTrophyThenANewCareer() throws Exception {
        enterWorldCup();
        // skip rounds 1 and 2: this race is the final
        Phone.set("m_worldCupRound", 3);
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_LEVEL);
        Rcm.rowToFinish(300000);
        Rcm.awaitView(CannoApp.VIEW_POSTLEVEL);
        assertEquals(1, Phone.getInt("m_finishPos"));
        assertEquals(9, Phone.getInt("m_trophies"));
        assertEquals(64 + 100, Rcm.money());
        // only two boats raced: teams 2 and 3 stayed together at the back
        assertEquals(Rcm.boat(2, "m_y"), Rcm.boat(3, "m_y"));
        assertTrue(Rcm.boat(2, "m_y") > Rcm.boat(1, "m_y"));
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_TROPHY);
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        // the winner's career is over: a fresh one is saved and loaded
        assertEquals(125, Rcm.money());
        assertEquals(0, Phone.getInt("m_trophies"));
        assertEquals(-1, Rcm.player(0));
    }

    @Test
    public void lostRaceLeavesTheCupWithSevenTrophies() throws Exception {
        enterWorldCup();
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_LEVEL);
        Phone.key('0');
        Rcm.awaitView(CannoApp.VIEW_POSTLEVEL);
        assertEquals(7, Phone.getInt("m_trophies"));
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_TROPHY);
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
        // the next race is a career race again, at the stage of seven trophies: team 1 or 2 as fourth boat
        Rcm.choose(Rcm.CAREER5[2]);
        Rcm.awaitView(CannoApp.VIEW_PRELEVEL);
        int fourth = Phone.getInt("m_teamRow4");
        assertTrue(fourth == 1 || fourth == 2);
    }
}
