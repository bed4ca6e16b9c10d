package com.norbetor.rcm;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** Endurance, the boat model: effort, fatigue, speed and position. */
public class EnduranceTest {

    private static Endurance boat(int effort) {
        Endurance b = new Endurance();
        for (int i = 0; i < effort; i++) {
            b.increaseEffort();
        }
        return b;
    }

    @Test
    public void effortRunsFromZeroToNinety() {
        Endurance b = boat(200);
        assertEquals(90, b.getEffort());
        for (int i = 0; i < 200; i++) {
            b.decreaseEffort();
        }
        assertEquals(0, b.getEffort());
        b = boat(30);
        b.decreaseEffort();
        assertEquals(29, b.getEffort());
        b.effortOff();
        assertEquals(0, b.getEffort());
    }

    @Test
    public void fatigueGrowsAboveRestingEffortAndRecoversAtIt() {
        // stamina 40: resting effort 10; effort 30 is above twice that, so the boost is 2
        Endurance b = boat(30);
        b.setStaminaCap(40);
        b.sample();
        assertEquals(60 * 30 * 2 / 55, b.m_fatigue);
        // at resting effort it recovers by the stamina, at half of it by twice that
        b = boat(10);
        b.setStaminaCap(40);
        b.m_fatigue = 1000;
        b.sample();
        assertEquals(960, b.m_fatigue);
        b = boat(5);
        b.setStaminaCap(40);
        b.m_fatigue = 1000;
        b.sample();
        assertEquals(920, b.m_fatigue);
        b.m_fatigue = 50;
        b.sample();
        assertEquals(0, b.m_fatigue);
        // capped at 90 in getFatigue units
        b = boat(90);
        b.setStaminaCap(40);
        b.m_fatigue = 899500;
        b.sample();
        assertEquals(900000, b.m_fatigue);
        assertEquals(90, b.getFatigue());
        // below stamina 4 the resting effort is 0 and any effort gets the top boost, 21
        b = boat(1);
        b.setStaminaCap(3);
        b.sample();
        assertEquals(97 * 21 / 55, b.m_fatigue);
    }

    @Test
    public void speedFollowsEffortAndFatigueSlowsIt() {
        Endurance b = boat(60);
        b.setPowerCap(70);
        b.sample();
        assertEquals(70 / 4, b.m_speed);
        // it climbs to effort * power - 15 and no further
        for (int i = 0; i < 300; i++) {
            b.sample();
        }
        assertEquals(60 * 70 - 15, b.m_speed);
        // with less effort it slows by 7 a sample
        b.decreaseEffort();
        b.sample();
        assertEquals(60 * 70 - 15 - 7, b.m_speed);
        b.m_speed = 5000;
        b.m_fatigue = 200000;
        assertEquals(5000 * 80 / 100 / 100, b.getSpeed());
        // at rest the speed sinks below zero and the boat does not move
        b = boat(0);
        b.sample();
        assertEquals(-7, b.m_speed);
        assertEquals(0, b.getWorldPos());
    }

    @Test
    public void positionFallsBySpeedWithASprintBonusAboveSixty() {
        Endurance b = boat(60);
        b.setPowerCap(70);
        b.m_speed = 60 * 70 - 15;
        b.sample();
        assertEquals(-(4185 * 102 / 100 / 5), b.getWorldPos());
        b = boat(61);
        b.setPowerCap(70);
        b.setSprintCap(70);
        b.m_speed = 61 * 70 - 15;
        b.sample();
        assertEquals(-(4255 * (100 + 70 / 8) / 100 / 5), b.getWorldPos());
        // fatigue takes its share off the stroke
        b = boat(60);
        b.setPowerCap(70);
        b.m_speed = 4185;
        b.m_fatigue = 300000;
        b.sample();
        assertEquals(-(4185 * (102 - 30) / 100 / 5), b.getWorldPos());
    }

    @Test
    public void positionsInCourseUnits() {
        Endurance b = new Endurance();
        b.setWorldPos(600000);
        Endurance other = new Endurance();
        other.setWorldPos(650000);
        assertEquals(600, b.getPos());
        assertEquals(60, b.getPosPercentage(1500));
        assertEquals(-50, b.calcOffsetPos(other));
        b.reset();
        assertEquals(0, b.getWorldPos());
        assertEquals(0, b.getEffort());
    }
}
