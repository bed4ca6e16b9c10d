/*
 * Calls CannoApp's card rules and its save record directly on the running game. The game is
 * launched before each test and waits for its first tick, then is closed after it. The call helper
 * finds a declared method by name and argument count and invokes it inside
 * synchronized(Phone.midlet()), so the game thread waits meanwhile. Tests set up slots and stat
 * tables by writing into the arrays got from Phone.get, and expect the game to see those writes.
 * Expected values are worked out from the card stats: a value is twice the stat sum, and a pair's
 * stats are averages of its two cards plus a base.
 */
package com.norbetor.cannon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import com.norbetor.harness.Phone;

/**
 * The card rules and the save record of the running CannoApp, called on the game's own instance
 * under its lock (the game thread is held off meanwhile).
 */
public class CardRulesTest {

    @Before
    public void start() throws Exception {
        Phone.launch("com.norbetor.cannon.CannoApp");
        Phone.waitUntil("the first tick", () -> Boolean.TRUE.equals(Phone.get("ready")));
    }

    @After
    public void close() throws Exception {
        Phone.close();
    }

    /**
     * Matches on name and parameter count only, so the first method that getDeclaredMethods lists
     * with that name and count is used. If none matches, NoSuchMethodException is thrown. An
     * exception inside the called method comes back wrapped in InvocationTargetException.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : Phone.midlet().getClass().getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                synchronized (Phone.midlet()) {
                    return m.invoke(Phone.midlet(), args);
                }
            }
        }
        throw new NoSuchMethodException(name);
    }

    /**
     * Unboxes the result as an Integer; any other return type throws ClassCastException.
     */
    static int callInt(String name, Object... args) throws Exception {
        return (Integer) call(name, args);
    }

    static int[] slots(String name) throws Exception {
        return (int[]) Phone.get(name);
    }

    static short[] table(String name) throws Exception {
        return (short[]) Phone.get(name);
    }

    @Test
    public void cardPricesAndPairStats() throws Exception {
        // Card 0's value is (15 + 17 + 15) * 2 = 94.
        assertEquals((15 + 17 + 15) * 2, callInt("cardValue", 0));
        // The price is value * 100 / 120 with truncation: 94 gives 78, and 236 gives 196.
        assertEquals("sold at 100/120, truncated", 78, callInt("priceOf", 0));
        assertEquals(236, callInt("cardValue", 15));
        assertEquals(196, callInt("priceOf", 15));
        // fresh slot 1 holds cards 2 and 3; slot 8 cards 16 and 17
        assertEquals((17 + 21) / 4 + 55, callInt("speedOfPair", 1));
        assertEquals((21 + 15) / 4 + 30, callInt("powerOfPair", 1));
        assertEquals((14 + 18) / 2 + 40, callInt("agilityOfPair", 1));
        assertEquals(60, callInt("speedOfPair", 8));
        assertEquals(35, callInt("powerOfPair", 8));
        assertEquals(51, callInt("agilityOfPair", 8));
        // pickBestSlot chooses the rival slot to race against; on a fresh board that is slot 7.
        assertEquals("slot 7 (cards 14 and 15) is the strongest rival", 7, callInt("pickBestSlot"));
    }

    @Test
    public void budgetsAndTheGameOverTest() throws Exception {
        assertEquals("card 0's value held back while no card is chosen", 125 - 94, callInt("freeBudget"));
        // Makes card 14 the first card and card 15 the second.
        slots("firstSlots")[0] = 14;
        slots("secondSlots")[0] = 15;
        Phone.set("coins", 0);
        assertTrue((Boolean) call("hasAffordableCard"));
        Phone.set("coins", -102);
        // Selling card 15 adds 196, so at -102 coins the budget is -102 + 196 = 94. That exactly
        // pays card 0 at 94, but at -103 it reaches only 93.
        assertEquals(94, callInt("budgetWithSecond"));
        assertTrue("selling card 15 pays card 0", (Boolean) call("hasAffordableCard"));
        Phone.set("coins", -103);
        assertFalse((Boolean) call("hasAffordableCard"));
    }

    @Test
    public void trainingRaisesTheFirstCardUpToForty() throws Exception {
        slots("firstSlots")[0] = 4;
        // Speed 39 plus 2 is capped at 40.
        table("speed")[4] = 39;
        call("upgradeStat", 1);
        // Stat 3 is agility, 15 + 2 = 17, while power stays at 24. upgradedStat records the stat
        // last raised.
        call("upgradeStat", 3);
        assertEquals(40, table("speed")[4]);
        assertEquals(24, table("power")[4]);
        assertEquals(15 + 2, table("agility")[4]);
        assertEquals(3, Phone.getInt("upgradedStat"));
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        // Both saves use record 1, so the load must return the second save, not this one.
        call("saveRecord", 1); // a first save, replaced by the next
        // The fields are changed under the game's lock so the game thread sees them all at once.
        synchronized (Phone.midlet()) {
            Phone.set("coins", -5);
            Phone.set("stage", 6);
            slots("firstSlots")[0] = 2;
            slots("firstSlots")[1] = 0;
            slots("secondSlots")[0] = 5;
            slots("secondSlots")[2] = 1;
            Phone.set("spareCard", -1);
            Phone.set("freedCard", -1);
            table("power")[2] = 23;
            table("speed")[2] = 25;
            table("agility")[2] = 27;
            Phone.set("upgradeCount", 1);
        }
        call("saveRecord", 1);
        call("resetBoard");
        // upgradeCount is cleared after the reset, so the load alone must bring back the 1.
        Phone.set("upgradeCount", 0);
        call("loadRecord", 1);
        assertEquals(-5, Phone.getInt("coins"));
        assertEquals(6, Phone.getInt("stage"));
        int[] first = slots("firstSlots");
        int[] second = slots("secondSlots");
        // A fresh board gives slot i the cards 2i and 2i + 1. Only the entries changed above
        // differ from that layout.
        int[] wantFirst = {2, 0, 4, 6, 8, 10, 12, 14, 16};
        int[] wantSecond = {5, 3, 1, 7, 9, 11, 13, 15, 17};
        for (int i = 0; i < 9; i++) {
            assertEquals("first card of slot " + i, wantFirst[i], first[i]);
            assertEquals("second card of slot " + i, wantSecond[i], second[i]);
        }
        assertEquals(-1, Phone.getInt("spareCard"));
        assertEquals(-1, Phone.getInt("freedCard"));
        assertEquals(23, table("power")[2]);
        assertEquals(25, table("speed")[2]);
        assertEquals(27, table("agility")[2]);
        assertEquals(1, Phone.getInt("upgradeCount"));
    }
}
