/*
 * Checks PlayerStats by building runners with a chosen fatigue and a balance of 1000000, then
 * calling tick, the energy methods and the balance helpers. The fatigue, exposure, intensity and
 * balance that result are compared with worked figures. Each test builds its own objects, so no
 * state is carried from one test to the next.
 */
package com.norbetor.cannon;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** A runner's fatigue, exposure and balance (the distance still to go). */
public class PlayerStatsTest {

    /**
     * Fatigue is set through energy as 100 - fatigue, so runner(35) has energy 65. The large
     * starting balance leaves room for ticks to subtract from it.
     */
    static PlayerStats runner(int fatigue) {
        PlayerStats s = new PlayerStats();
        s.energy = 100 - fatigue;
        s.setBalance(1000000L);
        return s;
    }

    @Test
    public void fatigueStaysWithinZeroAndNinety() {
        PlayerStats s = runner(0);
        s.recoverEnergy();
        // Already at fatigue 0, recoverEnergy leaves it at 0.
        assertEquals(0, s.getFatigue());
        for (int i = 0; i < 95; i++) {
            s.decayEnergy();
        }
        // 95 decays stop at 90, so 90 is the ceiling. One recover then takes a single point off,
        // and refill drops fatigue straight to 0.
        assertEquals(90, s.getFatigue());
        s.recoverEnergy();
        assertEquals(89, s.getFatigue());
        s.refillEnergy();
        assertEquals(0, s.getFatigue());
    }

    @Test
    public void exposureGrowsAboveTheThresholdAndFallsBelowIt() {
        // baseRate 40: threshold 10; fatigue 35 gives multiplier 3 and (100 - 40) * 105 / 55
        PlayerStats s = runner(35);
        s.tick();
        // The worked figure is 60 * 105 = 6300, and 6300 / 55 = 114 in integer division.
        assertEquals(114, s.exposure);
        s.energy = 90; // fatigue 10: at the threshold
        s.tick();
        assertEquals(114 - 40, s.exposure);
        s.energy = 95; // fatigue 5: half the threshold
        s.tick();
        assertEquals("never below zero", 0, s.exposure);
        s.exposure = 899990;
        s.energy = 20;
        s.tick();
        // From 899990 at fatigue 80 the tick lands exactly on 900000, which getExposureLevel
        // reports as 90, i.e. 900000 / 10000.
        assertEquals(900000, s.exposure);
        assertEquals(90, s.getExposureLevel());
        s.intensity = 5000;
        // With exposure level 90 only 100 - 90 = 10 percent is left, so 5000 * 10 / 100 / 100 = 5.
        assertEquals(5000 * 10 / 100 / 100, s.getEffectiveIntensity());
    }

    @Test
    public void balanceFallsWithIntensity() {
        PlayerStats s = runner(0);
        s.tick();
        assertEquals("no fatigue, no intensity, no move", 1000000L, s.getBalance());
        s = runner(35); // maxLevel 70: target 35 * 70 - 15
        s.intensity = 1000;
        s.tick();
        // Intensity climbs 70 / 4 = 17 per tick toward the target 35 * 70 - 15 = 2435.
        assertEquals(1000 + 70 / 4, s.intensity);
        // The tick uses the new intensity 1017: 1017 * 102 = 103734, / 100 = 1037, / 5 = 207 off
        // the balance.
        assertEquals(1000000L - 1017 * 102 / 100 / 5, s.getBalance());
        s.intensity = 2435;
        s.tick();
        assertEquals("climbs no higher than the target", 2435, s.intensity);
        s.intensity = 3000;
        s.tick();
        // Above the target, intensity drops by 7 per tick instead.
        assertEquals(3000 - 7, s.intensity);
        // above fatigue 60 the factor is 100 + limitLevel / 8 = 108 less the exposure level
        PlayerStats t = runner(65);
        t.intensity = 1000;
        t.tick();
        assertEquals(0, t.getExposureLevel());
        // 1017 * 108 / 100 = 1098, / 5 = 219 off the balance.
        assertEquals(1000000L - 1017 * 108 / 100 / 5, t.getBalance());
    }

    @Test
    public void gapAndPositionFromBalance() {
        PlayerStats a = runner(0);
        PlayerStats b = runner(0);
        a.setBalance(900000L);
        b.setBalance(1200000L);
        // The gap is the balance difference divided by 1000: 1200000 - 900000 = 300000, giving
        // 300.
        assertEquals("b is 300 behind a", 300, b.gapTo(a));
        assertEquals(-300, a.gapTo(b));
        assertEquals(900, a.getElapsedSeconds());
        b.setBalance(30000L);
        // A balance of 30000 is 30 units, a quarter of 120, and the result is 75.
        assertEquals(75, b.percentLeft(120));
    }
}
