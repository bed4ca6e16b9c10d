/*
 * Checks the pet game's rule methods and its save record by calling them by name through
 * Play.call. The game is started once for the whole class and stays on its title screen. Each test
 * calls resetGame first, so it begins from fresh tables. Tests write straight into the arrays got
 * from Phone.get and expect the game's rules to see the change, which relies on those arrays being
 * the game's own.
 */
package com.norbetor.petcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** CannoApp's rules (prices, pair stats, upgrades, debts) and its save record, on the title screen. */
public class RulesTest {

    /**
     * Starts the game once for all tests of the class; every test resets the rules state itself.
     */
    @BeforeClass
    public static void title() throws Exception {
        Play.start();
    }

    @AfterClass
    public static void close() throws Exception {
        Phone.close();
    }

    /**
     * Maps a Boolean result to 1 or 0 and unboxes anything else as an Integer. Any other result
     * type throws ClassCastException, and a null result throws NullPointerException on unboxing.
     */
    private static int call(String name, Object... args) throws Exception {
        Object r = Play.call(name, args);
        return r instanceof Boolean ? ((Boolean) r ? 1 : 0) : (Integer) r;
    }

    @Test
    public void pricesAndPairStats() throws Exception {
        Play.call("resetGame");
        assertEquals(94, call("priceOf", 0));
        assertEquals(78, call("shopPrice", 0));
        assertEquals(64, call("agilityOfPair", 1));
        assertEquals(39, call("powerOfPair", 1));
        assertEquals(56, call("techniqueOfPair", 1));
        // After a reset no pet is owned, so freeMoney holds back card 0's price: 125 - 94 = 31.
        assertEquals("price held back for the first pet", 125 - 94, call("freeMoney"));
        short[] speed = (short[]) Phone.get("speedStats");
        speed[15] = 50;
        // priceOf doubles the stat sum read from the live tables, so setting card 15's speed to 50
        // gives (50 + 40 + 38) * 2 = 256.
        assertEquals("prices follow the current stats", (50 + 40 + 38) * 2, call("priceOf", 15));
    }

    @Test
    public void upgradesAddTwoUpToForty() throws Exception {
        Play.call("resetGame");
        int[] owned = (int[]) Phone.get("ownedIds");
        // Makes card 12 the first owned card, which boostStat raises.
        owned[0] = 12; // 27, 19, 39
        Play.call("boostStat", 1);
        Play.call("boostStat", 2);
        Play.call("boostStat", 3);
        // Each boost adds 2. The technique of 39 is capped at 40 rather than reaching 41.
        assertEquals(21, ((short[]) Phone.get("speedStats"))[12]);
        assertEquals(29, ((short[]) Phone.get("powerStats"))[12]);
        assertEquals(40, ((short[]) Phone.get("techStats"))[12]);
        // Only the current table changes; initTechStats keeps the card's starting value.
        assertEquals("the pristine table is kept", 39, ((short[]) Phone.get("initTechStats"))[12]);
    }

    @Test
    public void debtsEndTheCareerOnlyWhenSellingCannotPay() throws Exception {
        Play.call("resetGame");
        int[] owned = (int[]) Phone.get("ownedIds");
        int[] rival = (int[]) Phone.get("rivalIds");
        owned[0] = 2;
        // Selling the rival card brings in 196, so money -100 still leaves a card affordable but
        // -150 does not.
        rival[0] = 15; // sells for 196
        Phone.set("money", -100);
        assertTrue(call("canAffordAny") == 1);
        Phone.set("money", -150);
        assertFalse(call("canAffordAny") == 1);
        // With no rival card (-1) there is nothing to sell, so money 0 must still be enough.
        rival[0] = -1;
        Phone.set("money", 0);
        assertTrue(call("canAffordAny") == 1);
    }

    @Test
    public void saveRecordRoundTrip() throws Exception {
        Play.call("resetGame");
        int[] owned = (int[]) Phone.get("ownedIds");
        int[] rival = (int[]) Phone.get("rivalIds");
        owned[0] = 4;
        rival[0] = 7;
        owned[2] = 0;
        Phone.set("money", -12);
        Phone.set("phase", 5);
        Phone.set("lastOwned", 9);
        Phone.set("savedRivalSlot", -1);
        Phone.set("upgradeCount", 1);
        ((short[]) Phone.get("powerStats"))[4] = 33;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // A null input with an output stream writes the state: a fixed record of 60 bytes.
        Play.call("transferState", null, new DataOutputStream(bytes));
        assertEquals(60, bytes.size());

        Play.call("resetGame");
        // A null output with an input stream reads it back over the freshly reset state.
        Play.call("transferState", new DataInputStream(new ByteArrayInputStream(bytes.toByteArray())), null);
        assertEquals(-12, Phone.getInt("money"));
        assertEquals(5, Phone.getInt("phase"));
        // owned and rival were fetched before resetGame, so these checks pass only if reset and
        // load fill the same arrays in place.
        assertEquals(4, owned[0]);
        assertEquals(7, rival[0]);
        assertEquals(0, owned[2]);
        assertEquals(9, Phone.getInt("lastOwned"));
        assertEquals(-1, Phone.getInt("savedRivalSlot"));
        assertEquals(1, Phone.getInt("upgradeCount"));
        assertEquals(33, ((short[]) Phone.get("powerStats"))[4]);
    }
}
