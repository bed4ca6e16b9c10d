/*
 * Runs the strain example inside the emulator harness and checks it from outside. Each test
 * launches a fresh MIDlet, waits for its tune, sends raw key codes through Phone and reads the
 * model's fields by reflection. Those reads and writes race the loop thread, so checks either wait
 * with Phone.waitUntil or take the MIDlet's monitor, the same one that runFrame, paint and onKey
 * lock.
 */
package com.norbetor.strain;

import static org.junit.Assert.assertEquals;

import com.norbetor.harness.Phone;

import javax.microedition.media.Player;

import org.junit.Before;
import org.junit.Test;

/**
 * The older GameMidlet's jobs, through the example as MicroEmulator runs it.
 */
public class StrainExampleTest {

    /**
     * These are raw device codes; 42 and 35 are MIDP's star and pound codes, which this build's
     * Display uses for KEY_STAR and KEY_POUND.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT = -6, STAR = 42, POUND = 35;

    @Before
    public void start() throws Exception {
        Phone.launch("com.norbetor.strain.StrainExample");
        started();
    }

    /** Waits for onStart to end: the tune starts last, and keys wait for the MIDlet lock it holds. */
    static void started() throws Exception {
        // A key sent before this point would block on the MIDlet lock, so every test and every
        // restart goes through here first.
        Phone.waitUntil("the tune to start", () -> Phone.get("player") != null
                && ((Player) Phone.get("player")).getState() == Player.STARTED);
    }

    static int model(String field) throws Exception {
        Object model = Phone.get("model");
        java.lang.reflect.Field f = model.getClass().getDeclaredField(field);
        f.setAccessible(true);
        // Going through Number lets one helper read the int energy fields and the long clock; a
        // clock within one minute fits in an int.
        return ((Number) f.get(model)).intValue();
    }

    @Test
    public void startLoadsTheImageAndStartsTheTune() throws Exception {
        Object picture = Phone.get("picture");
        // The bundled /strain image is expected to be 64 pixels wide.
        assertEquals(64, picture.getClass().getMethod("getWidth").invoke(picture));
        Player first = (Player) Phone.get("player");
        Phone.midlet().getClass().getMethod("playMusic", String.class).invoke(Phone.midlet(), "/strain");
        assertEquals("a tune loaded again closes the last one", Player.CLOSED, first.getState());
    }

    @Test
    public void keyPressesReachTheLoopAndFramesTickTheModel() throws Exception {
        for (int i = 0; i < 30; i++) {
            Phone.key(DOWN);
        }
        Phone.key(UP);
        // Thirty presses of Down and one of Up leave energy at 71, so 100 minus it gives 29.
        assertEquals(29, 100 - model("energy"));
        // The clock only moves once lowered energy has built up strain, so this wait shows that
        // frames tick.
        Phone.waitUntil("the clock to run down", () -> model("clock") < StrainExample.LIMIT * 1000);
        Phone.key(FIRE);
        assertEquals(100, model("energy"));
    }

    @Test
    public void pauseStopsTheFramesUntilResumeBringsThemBackEachTime() throws Exception {
        Phone.key(DOWN);
        Phone.waitUntil("a tick", () -> model("buildup") > 0);
        // A pause often lands while a frame is under way; each of these must come back by itself.
        for (int i = 0; i < 6; i++) {
            Phone.pause();
            // The 200 ms lets a frame already past its clock check finish before the frozen value
            // is taken.
            Thread.sleep(200);
            int frozen = model("clock");
            Thread.sleep(300);
            // 300 ms spans about six 50 ms frames, so any tick during the pause would show.
            assertEquals(frozen, model("clock"));
            Phone.resume();
            Phone.waitUntil("the frames to go on after resume " + i, () -> model("clock") < frozen);
        }
    }

    @Test
    public void theCourseStopsAtItsEnd() throws Exception {
        Object model = Phone.get("model");
        java.lang.reflect.Field clock = model.getClass().getDeclaredField("clock");
        clock.setAccessible(true);
        java.lang.reflect.Field energy = model.getClass().getDeclaredField("energy");
        energy.setAccessible(true);
        // Holding the MIDlet's monitor keeps runFrame from ticking between the two writes; energy
        // 40 gives enough buildup for 1500 ms to run out within seconds.
        synchronized (Phone.midlet()) {
            energy.setInt(model, 40);
            clock.setLong(model, 1500);
        }
        Phone.waitUntil("the clock to run out", () -> model("clock") <= 0);
        int end = model("clock");
        Thread.sleep(500);
        // runFrame ticks only while the clock is above zero, so once reached the value stays put.
        assertEquals(end, model("clock"));
        java.lang.reflect.Method percentLeft = model.getClass().getDeclaredMethod("percentLeft", int.class);
        percentLeft.setAccessible(true);
        // At or below zero the reading is 100, the far end from the 0 that a full clock gives.
        assertEquals(100, percentLeft.invoke(model, StrainExample.LIMIT));
    }

    @Test
    public void starSavesAndPoundLoadsRecordOne() throws Exception {
        for (int i = 0; i < 5; i++) {
            Phone.key(DOWN);
        }
        Phone.key(STAR);
        Phone.key(FIRE);
        assertEquals(100, model("energy"));
        Phone.key(POUND);
        // Star saved energy 95 into record 1, Fire refilled it to 100, and Pound read 95 back.
        assertEquals(95, model("energy"));
    }

    @Test
    public void closingSavesRecordOneForTheNextStart() throws Exception {
        for (int i = 0; i < 7; i++) {
            Phone.key(DOWN);
        }
        Phone.restart();
        started();
        // The restart begins at a full 100; only loading record 1 brings back the 93 left by seven
        // Down presses before closing.
        assertEquals(100, model("energy"));
        Phone.key(POUND);
        assertEquals(93, model("energy"));
    }

    @Test
    public void softKeyQuits() throws Exception {
        // -6 is KEY_SOFT_LEFT, on which onKey stops the music and quits.
        Phone.key(SOFT);
        Phone.waitUntil("the MIDlet to end", () -> !Phone.running());
    }
}
