/*
 * Checks StrainModel on its own, with no emulator. tired(n) lowers energy n times, then single
 * ticks are checked against worked numbers. Divisors are static and shared, so the @After puts
 * back 1 and 15, which every expected value here assumes.
 */
package com.norbetor.strain;

import static org.junit.Assert.assertEquals;

import org.junit.After;
import org.junit.Test;

public class StrainModelTest {

    private static StrainModel tired(int exhaustion) {
        StrainModel m = new StrainModel();
        for (int i = 0; i < exhaustion; i++) {
            m.decreaseEnergy();
        }
        return m;
    }

    @After
    public void defaultDivisors() {
        // Without this, the 2 and 30 from divisorsScaleClockAndLoad would leak into later tests.
        StrainModel.setDivisors(1, 15);
    }

    @Test
    public void energyStaysBetweenTenAndAHundred() {
        StrainModel m = tired(200);
        // Two hundred presses stop at exhaustion 90, that is energy 10; one raise gives 89, and
        // after a refill a raise cannot go past full.
        assertEquals(90, m.getExhaustion());
        m.increaseEnergy();
        assertEquals(89, m.getExhaustion());
        m.refillEnergy();
        m.increaseEnergy();
        assertEquals(0, m.getExhaustion());
    }

    @Test
    public void buildupClimbsToTheStrainAndFallsAtRest() {
        StrainModel m = tired(20);
        m.tick();
        assertEquals(17, m.buildup);
        for (int i = 0; i < 100; i++) {
            m.tick();
        }
        // After 101 ticks, buildup settles at 20*70-15 = 1385; resting then takes 7 a tick, down
        // to 1378.
        assertEquals(20 * 70 - 15, m.buildup);
        m.refillEnergy();
        m.tick();
        assertEquals(20 * 70 - 15 - 7, m.buildup);
    }

    @Test
    public void loadRisesWithExhaustionAndFallsAtRest() {
        StrainModel m = tired(35);
        m.tick();
        // One tick gives 60*35*3/15 = 420. At rest the load falls by 80 a tick, and at exhaustion
        // 7 by 40, with 10 clamped to 0 rather than -30.
        assertEquals(60 * 35 * 3 / 15, m.load);
        m.refillEnergy();
        m.tick();
        assertEquals(420 - 80, m.load);
        m = tired(7);
        m.load = 100;
        m.tick();
        assertEquals(60, m.load);
        m.load = 10;
        m.tick();
        assertEquals(0, m.load);
    }

    @Test
    public void loadLevelIsCappedAtNinety() {
        StrainModel m = tired(90);
        for (int i = 0; i < 400; i++) {
            m.tick();
        }
        // The raw load grows to 900000 while the reported level stays at 90.
        assertEquals(900000, m.load);
        assertEquals(90, m.getLoadLevel());
    }

    @Test
    public void clockRunsDownByBuildupAndComfortWhenExhausted() {
        StrainModel m = tired(20);
        m.setClock(10000);
        m.tick();
        // One tick of buildup 17 takes 17*102/100 = 17 off the clock. At exhaustion 70 it takes
        // 17*108/100 = 18. With no exhaustion nothing builds up and the clock holds.
        assertEquals(10000 - 17 * 102 / 100, m.getClock());

        m = tired(70);
        m.setClock(10000);
        m.tick();
        assertEquals(10000 - 17 * (100 + 70 / 8) / 100, m.getClock());

        StrainModel rested = new StrainModel();
        rested.setClock(10000);
        rested.tick();
        assertEquals(10000, rested.getClock());
    }

    @Test
    public void percentLeftScalesTheClockToTheLimit() {
        StrainModel m = new StrainModel();
        m.setClock(30000);
        // The reading grows as the clock runs down: a full 60000 ms of a 60 s limit gives 0, and
        // half gives 50.
        assertEquals(50, m.percentLeft(60));
        m.setClock(60000);
        assertEquals(0, m.percentLeft(60));
    }

    @Test(expected = ArithmeticException.class)
    public void percentLeftOfNoLimitThrows() {
        new StrainModel().percentLeft(0);
    }

    @Test
    public void divisorsScaleClockAndLoad() {
        StrainModel.setDivisors(2, 30);
        StrainModel m = tired(35);
        m.setClock(10000);
        m.tick();
        assertEquals(60 * 35 * 3 / 30, m.load);
        // With divisors 2 and 30 the load halves to 210 and the clock step of 17 halves to 8,
        // leaving 9992.
        assertEquals(10000 - 17 * 102 / 100 / 2, m.getClock());
    }
}
