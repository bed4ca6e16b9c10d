/*
 * Checks the game's start-up as the emulator runs it: the first and second logo images on the logo
 * canvas, the intro on the game canvas, the main menu, its rows, and the exit row. The tests read
 * and set the MIDlet's private fields by reflection through Phone, and they poll with
 * Phone.waitUntil, which fails after ten seconds.
 */
package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;

import org.junit.After;
import org.junit.Test;

import com.norbetor.harness.Phone;

/** Logo screens, intro, main menu and exit, as the emulator runs CannoApp. */
public class StartTest {

    @After
    public void close() throws Exception {
        // Skipped once the MIDlet has ended, as after the exit row, so that close does not act on
        // the launcher the emulator shows in its place.
        if (Phone.running()) {
            Phone.close();
        }
    }

    /**
     * The canvas class is only known at run time, so the private imgLogo field is looked up on the
     * object's own class and opened with setAccessible before it is read.
     */
    private static Object logo(Object canvas) throws Exception {
        Field f = canvas.getClass().getDeclaredField("imgLogo");
        f.setAccessible(true);
        return f.get(canvas);
    }

    @Test
    public void logoScreensThenIntroThenMainMenu() throws Exception {
        Phone.launch("com.norbetor.rcm.CannoApp", "--device", "org/microemu/device/large/device.xml");
        // startApp sets m_logoCanvas before it shows it: wait for both
        Phone.waitUntil("the logo", () -> Phone.get("m_logoCanvas") != null
                && Display.getDisplay(Phone.midlet()).getCurrent() == Phone.get("m_logoCanvas"));
        Object canvas = Phone.get("m_logoCanvas");
        Object first = logo(canvas);
        assertNotNull("cmcc logo", first);
        // Compares references, not equals: the second logo counts as shown only once imgLogo holds
        // a new, non-null image object.
        Phone.waitUntil("the second logo", () -> logo(canvas) != null && logo(canvas) != first);
        Phone.waitUntil("the game canvas", () -> Phone.get("m_canvas") != null
                && Display.getDisplay(Phone.midlet()).getCurrent() == Phone.get("m_canvas"));
        // m_initialized is read as an Object; Boolean.TRUE.equals stays false while it is still
        // null.
        Phone.waitUntil("the game to load", () -> Boolean.TRUE.equals(Phone.get("m_initialized")));
        assertEquals(CannoApp.VIEW_INTRO, Rcm.view());
        int scroll = Phone.getInt("m_prizeMoney");
        // Here m_prizeMoney advances as the intro scrolls, so the wait needs it to move more than
        // 5 past the value just read.
        Phone.waitUntil("the portraits to scroll", () -> Phone.getInt("m_prizeMoney") > scroll + 5);
        // the intro leaves by itself once its 10.5 s timer runs out: let it run out now
        Phone.set("m_effortReleaseTm", 500L * 21 + 1);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        assertTrue(Phone.running());
    }

    @Test
    public void mainMenuRowsOpenTheirViews() throws Exception {
        Rcm.start();
        Rcm.choose(Rcm.MAIN[0]);
        Rcm.awaitView(CannoApp.VIEW_DIFF);
        Rcm.tap(Rcm.BACK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        Rcm.choose(Rcm.MAIN[1]);
        Rcm.awaitView(CannoApp.VIEW_SELECTPLAYER);
        Rcm.tap(Rcm.BACK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        Rcm.choose(Rcm.MAIN[2]);
        Rcm.awaitView(CannoApp.VIEW_TUTOR);
        Rcm.tap(Rcm.BACK);
        Rcm.awaitView(CannoApp.VIEW_MAIN);
        // key 8 and key 2 move the selection too
        Rcm.down(2);
        assertEquals(2, Phone.getInt("m_menuSelected"));
        Rcm.tap(Rcm.KEY2);
        // Key 2 moves the selection up one row, from 2 to 1.
        assertEquals(1, Phone.getInt("m_menuSelected"));
    }

    @Test
    public void exitRowEndsTheMidlet() throws Exception {
        Rcm.start();
        Rcm.choose(Rcm.MAIN[3]);
        // the emulator destroys the MIDlet and shows its launcher in its place
        Phone.waitUntil("the MIDlet to end", () -> !Phone.running()
                || !(Phone.midlet().getClass().getName().equals("com.norbetor.rcm.CannoApp")));
    }
}
