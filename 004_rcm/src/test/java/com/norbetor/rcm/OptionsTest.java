/*
 * Uses the emulator to save a career from the options menu, read record store f1 directly, restart
 * the game and confirm the career comes back. A second test checks that a new career must be
 * confirmed, and that confirming resets the money and the player's rowers. The After method closes
 * the phone, so each test starts fresh.
 */
package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** The options menu: save and quit, the career kept in record store f1 across a restart, a new career. */
public class OptionsTest {

    @After
    public void close() throws Exception {
        Phone.close();
    }

    @Test
    public void saveAndQuitKeepsTheCareerAcrossARestart() throws Exception {
        Rcm.strongTeam();
        // CAREER5[4] opens the options, and LIST[1] saves and quits to the main menu.
        Rcm.choose(Rcm.CAREER5[4]);
        Rcm.awaitView(CannoApp.VIEW_OPTIONS);
        Rcm.choose(Rcm.LIST[1]);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        // record store f1 holds one record of 28 shorts: 0, money, trophies, the team pairs, ...
        RecordStore store = RecordStore.openRecordStore("f1", false);
        byte[] record = store.enumerateRecords(null, null, false).nextRecord();
        store.closeRecordStore();
        assertEquals(56, record.length);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(record));
        // The first short is skipped, and the second holds the money, 64.
        in.readShort();
        assertEquals(64, in.readShort());
        // After the restart, the asserts can only pass if the saved career was loaded back.
        Phone.restart();
        Phone.waitUntil("the game to load", () -> Boolean.TRUE.equals(Phone.get("m_initialized")));
        assertEquals(64, Rcm.money());
        assertEquals(13, Rcm.player(0));
        assertEquals(15, Rcm.player(1));
        assertEquals(17, Rcm.stat("m_rowersPower", 13));
        // the team that got the free rower keeps it
        assertEquals(1, ((int[]) Phone.get("m_teamRower2"))[7]);
        Rcm.tap(Rcm.OK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        // With a player rower restored, the career row leads to the trophy cabinet, not the rower
        // pick.
        Rcm.choose(Rcm.MAIN[1]);
        Rcm.awaitView(CannoApp.VIEW_TROPHY);
    }

    @Test
    public void newCareerAsksFirst() throws Exception {
        Rcm.strongTeam();
        Rcm.choose(Rcm.CAREER5[4]);
        Rcm.awaitView(CannoApp.VIEW_OPTIONS);
        Rcm.choose(Rcm.LIST[2]);
        Rcm.awaitView(CannoApp.VIEW_NEWCAREER);
        // the first row declines
        Rcm.choose(Rcm.LIST[0]);
        Rcm.awaitView(CannoApp.VIEW_CAREER);
        assertEquals(15, Rcm.player(1));
        Rcm.choose(Rcm.CAREER5[4]);
        Rcm.awaitView(CannoApp.VIEW_OPTIONS);
        Rcm.choose(Rcm.LIST[2]);
        Rcm.awaitView(CannoApp.VIEW_NEWCAREER);
        // LIST[1] confirms the new career. Money returns to 125, both slots empty, and team 7's
        // second rower reads 15 again.
        Rcm.choose(Rcm.LIST[1]);
        Rcm.awaitView(CannoApp.VIEW_SELECTPLAYER);
        assertEquals(125, Rcm.money());
        assertEquals(-1, Rcm.player(0));
        assertEquals(-1, Rcm.player(1));
        assertEquals(15, ((int[]) Phone.get("m_teamRower2"))[7]);
    }
}
