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

    static final int UP = -1, DOWN = -2, FIRE = -5, SOFT = -6, STAR = 42, POUND = 35;

    @Before
    public void start() throws Exception {
        Phone.launch("com.norbetor.strain.StrainExample");
        Phone.waitUntil("onStart to load the picture", () -> Phone.get("picture") != null);
    }

    static int model(String field) throws Exception {
        Object model = Phone.get("model");
        java.lang.reflect.Field f = model.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(model)).intValue();
    }

    @Test
    public void startLoadsTheImageAndStartsTheTune() throws Exception {
        Object picture = Phone.get("picture");
        assertEquals(64, picture.getClass().getMethod("getWidth").invoke(picture));
        Phone.waitUntil("the tune to start", () -> Phone.get("player") != null
                && ((Player) Phone.get("player")).getState() == Player.STARTED);
    }

    @Test
    public void keyPressesReachTheLoopAndFramesTickTheModel() throws Exception {
        for (int i = 0; i < 30; i++) {
            Phone.key(DOWN);
        }
        Phone.key(UP);
        assertEquals(29, 100 - model("energy"));
        Phone.waitUntil("the clock to run down", () -> model("clock") < StrainExample.LIMIT * 1000);
        Phone.key(FIRE);
        assertEquals(100, model("energy"));
    }

    @Test
    public void pauseStopsTheFramesUntilResume() throws Exception {
        Phone.key(DOWN);
        Phone.waitUntil("a tick", () -> model("buildup") > 0);
        Phone.pause();
        Thread.sleep(200);
        int frozen = model("clock");
        Thread.sleep(500);
        assertEquals(frozen, model("clock"));
        Phone.resume();
        Phone.waitUntil("the frames to go on", () -> model("clock") < frozen);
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
        assertEquals(95, model("energy"));
    }

    @Test
    public void closingSavesRecordOneForTheNextStart() throws Exception {
        for (int i = 0; i < 7; i++) {
            Phone.key(DOWN);
        }
        Phone.restart();
        Phone.waitUntil("onStart to load the picture", () -> Phone.get("picture") != null);
        assertEquals(100, model("energy"));
        Phone.key(POUND);
        assertEquals(93, model("energy"));
    }

    @Test
    public void softKeyQuits() throws Exception {
        Phone.key(SOFT);
        Phone.waitUntil("the MIDlet to end", () -> !Phone.running());
    }
}
