/*
 * Runs a per-frame energy, intensity and exposure model. Energy is held between 10 and 100 by
 * decay and recovery, and fatigue is its complement. tick() moves intensity toward a
 * fatigue-derived target, then updates an exposure total read in 10000-unit levels, then subtracts
 * a cost from balance. Balance divided by 1000 gives whole seconds for gaps and percentages.
 */
package com.norbetor.cannon;

public class PlayerStats {
    long balance = 0;
    int exposure;
    int intensity;
    /**
     * maxLevel, baseRate and limitLevel are tuning values that reset() leaves alone; only the
     * setters change them.
     */
    int maxLevel = 70;
    int baseRate = 40;
    int limitLevel = 70;
    int energy;

    long getBalance() {
        return balance;
    }

    void setBalance(long balance) {
        this.balance = balance;
    }

    /**
     * The floor of 10 means decay alone never pushes fatigue past 90.
     */
    void decayEnergy() {
        this.energy--;
        if (this.energy < 10)
            this.energy = 10;
    }

    void recoverEnergy() {
        this.energy++;
        if (this.energy > 100)
            this.energy = 100;
    }

    void refillEnergy() {
        this.energy = 100;
    }

    int getFatigue() {
        return 100 - energy;
    }

    void setBaseRate(int baseRate) {
        this.baseRate = baseRate;
    }

    int getBaseRate() {
        return baseRate;
    }

    void setMaxLevel(int maxlevel) {
        this.maxLevel = maxlevel;
    }

    int getMaxLevel() {
        return maxLevel;
    }

    void setLimitLevel(int limitlevel) {
        this.limitLevel = limitlevel;
    }

    int getLimitLevel() {
        return limitLevel;
    }

    /**
     * Scales intensity by the share of exposure left, then divides by 100 again; intensity 5000 at
     * level 20 gives 5000*80/100/100 = 40.
     */
    int getEffectiveIntensity() {
        return this.intensity * (100 - getExposureLevel()) / 100 / 100;
    }

    public PlayerStats() {
        reset();
    }

    void reset() {
        this.energy = 100;
        this.exposure = 0;
        this.intensity = 0;
        this.balance = 0;
    }

    /**
     * With maxLevel 70, fatigue 0 gives -15 and fatigue 10 gives 685, so a fully rested player
     * gets a target below zero.
     */
    int getTarget() {
        return getFatigue()
                * getMaxLevel()
                - 15;
    }

    int getIntensityStep() {
        return getMaxLevel() / 4;
    }

    int getIntensityDecay() {
        return 7;
    }

    /**
     * updateExposure clamps exposure to 0..900000, so this level runs 0..90.
     */
    int getExposureLevel() {
        return this.exposure / 10000;
    }

    int getThreshold() {
        return getBaseRate() / 4;
    }

    private void updateExposure() {
        int fatigue = getFatigue();
        int multiplier = 1;

        int baseRate = getBaseRate();
        int threshold = getThreshold();

        // multiplier becomes the largest i in 2..21 with fatigue above threshold*i, else stays 1.
        // With baseRate 40 the threshold is 10; fatigue 35 gives multiplier 3, weightedFatigue
        // 105, delta 60*105/55 = 114.
        for (int i = 2; i < 22; i++) {
            if (fatigue > threshold * i) {
                multiplier = i;
            }
        }

        int weightedFatigue = fatigue * multiplier;

        int delta = (100 - baseRate) * weightedFatigue / 55;

        // At or below the threshold, exposure falls by baseRate, or by twice that when fatigue is
        // at most half the threshold; threshold 10 with fatigue 4 drops it by 80.
        if (threshold >= fatigue) {
            exposure -= baseRate;
            if (threshold / 2 >= fatigue)
                exposure -= baseRate;
        } else {
            exposure += delta;
        }


        if (exposure < 0)
            exposure = 0;
        if (exposure > 900000)
            exposure = 900000;
    }

    /**
     * Order matters: intensity moves first, then exposure, and the cost uses the new exposure
     * level.
     */
    void tick() {

        int target = getTarget();

        // Below the target it climbs by maxLevel/4 without overshooting; above the target it falls
        // by a fixed 7.
        if (intensity <= target) {
            intensity += getIntensityStep();
            if (intensity > target)
                intensity = target;
        } else {
            intensity -= getIntensityDecay();
        }

        updateExposure();

        if (this.intensity > 0) {

            // Fatigue above 60 uses the factor 100+limitLevel/8 (108 at 70) instead of 102;
            // intensity 500 at level 0 with low fatigue costs 500*102/100/5 = 102.
            if (getFatigue() > 60) {
                balance -= this.intensity *
                        (100 + getLimitLevel() / 8 - getExposureLevel()) / 100 / 5;
            } else
                balance -= this.intensity *
                        (102 - getExposureLevel()) / 100 / 5;
        }
    }


    // in seconds, the gap from rhs to this
    int gapTo(PlayerStats rhs) {
        return (int) ((balance - rhs.getBalance()) / 1000);
    }

    int getElapsedSeconds() {

        return (int) (balance / 1000);

    }

    /**
     * lifetime must be nonzero; 30 elapsed of 120 gives 100-25 = 75.
     */
    int percentLeft(int lifetime) {
        return 100 - getElapsedSeconds() * 100 / lifetime;
    }
}
