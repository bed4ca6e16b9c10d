/*
 * Tests PetStatus directly, with no emulator. atEffort(n) accelerates n times from rest, then
 * single updates are compared with worked numbers for pressure, progress and distance.
 */
package com.norbetor.petcare;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The racer model: effort, pressure, the clock and the places derived from it. */
public class PetStatusTest {

    private static PetStatus atEffort(int effort) {
        PetStatus p = new PetStatus();
        for (int i = 0; i < effort; i++)
            p.accelerate();
        return p;
    }

    @Test
    public void effortStaysWithinZeroAndNinety() {
        PetStatus p = atEffort(200);
        // Effort stops at 90; stop drops it to 0, and decelerate cannot take it below that.
        assertEquals(90, p.getSpeed());
        p.decelerate();
        assertEquals(89, p.getSpeed());
        p.stop();
        assertEquals(0, p.getSpeed());
        p.decelerate();
        assertEquals(0, p.getSpeed());
    }

    @Test
    public void pressureRisesAboveTheRecoverStepAndFallsBelowIt() {
        PetStatus p = atEffort(35); // power 40: step 10, scale 3
        p.update();
        // From rest, one update at effort 35 gives pressure 63.
        assertEquals(63, p.pressure);
        p.pressure = 1000;
        p.stop();
        for (int i = 0; i < 10; i++)
            p.accelerate();
        p.update();
        assertEquals("at the step: once the power", 960, p.pressure);
        p.stop();
        p.update();
        assertEquals("at half the step or less: twice", 880, p.pressure);
        p.pressure = 30;
        p.update();
        // Pressure 30 at rest falls to 0, not below.
        assertEquals(0, p.pressure);
        PetStatus q = atEffort(90);
        q.pressure = 899990;
        q.update();
        assertEquals(90, q.getStamina());
        q.update();
        // Stamina reads 90 while the raw pressure reaches its 900000 cap.
        assertEquals(900000, q.pressure);
    }

    @Test
    public void progressRunsTheClockDown() {
        PetStatus p = atEffort(35);
        p.setTrackLength(1000000L);
        p.update(); // progress 70 / 4 = 17
        // 17*102/100 = 17, and divided by 10 that is 1, so the distance drops by one.
        assertEquals(1000000L - 17 * 102 / 100 / 10, p.getDistance());
        for (int i = 0; i < 300; i++)
            p.update();
        assertTrue("progress reaches the balance 35 * 70 - 15", p.progress <= 2435 && p.progress > 2400);
        p.progress = 5000;
        p.pressure = 200000;
        // Stride is 40 at progress 5000 and pressure 200000.
        assertEquals(40, p.getStride());
        PetStatus still = new PetStatus();
        still.setTrackLength(5000L);
        still.update();
        assertEquals("no effort, no progress", 5000L, still.getDistance());
    }

    @Test
    public void aboveSixtyTheSkillCounts() {
        PetStatus low = atEffort(70);
        PetStatus high = atEffort(70);
        low.setTechnique(40);
        high.setTechnique(80);
        low.setTrackLength(1000000L);
        high.setTrackLength(1000000L);
        for (int i = 0; i < 100; i++) {
            low.update();
            high.update();
        }
        // At effort 70, a technique of 80 covers more track in 100 updates than a technique of 40.
        assertTrue(high.getDistance() < low.getDistance());
        assertEquals(80, high.getSkill());
    }

    @Test
    public void offsetsAndShareOfTheTrack() {
        PetStatus a = new PetStatus();
        PetStatus b = new PetStatus();
        a.setTrackLength(900000L);
        b.setTrackLength(905500L);
        // 905500 and 900000 differ by 5500, which reads as 5, and the sign follows the order of
        // the two.
        assertEquals(5, b.getOffsetFrom(a));
        assertEquals(-5, a.getOffsetFrom(b));
        // Position is the distance in thousands, so 900000 gives 900; half of 900 left gives a
        // share of 50.
        assertEquals(900, a.getPosition());
        assertEquals(0, a.getProgress(900));
        a.setTrackLength(450000L);
        assertEquals(50, a.getProgress(900));
    }
}
