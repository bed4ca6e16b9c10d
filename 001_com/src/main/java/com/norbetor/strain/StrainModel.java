package com.norbetor.strain;

/**
 * Core model of the strain simulation.
 */
public class StrainModel {

    // strain parameters - ugly, fixed length arithmetic
    int cap = 15;
    int gainRate = 70;
    int threshold = 40;
    int comfort = 70;
    int energy;
    int load;
    int buildup;
    long clock;

    /**
     * Shared by every model. A zero divisor makes tick throw ArithmeticException.
     */
    static int balanceDivisor = 15;
    static int speedDivisor = 1;

    public StrainModel() {
        reset();
    }

    /**
     * Reset the player stats at the beginning of the game.
     */
    void reset() {
        energy = 100;
        load = 0;
        buildup = 0;
        clock = 0;
    }

    /**
     * Sets the divisors used by the simulation.
     * @param speedDivisor divisor applied to the clock change
     * @param balanceDivisor divisor applied to the load change
     */
    public static void setDivisors(int speedDivisor, int balanceDivisor) {
        StrainModel.speedDivisor = speedDivisor;
        StrainModel.balanceDivisor = balanceDivisor;
    }

    long getClock() {
        return clock;
    }

    void setClock(long clock) {
        this.clock = clock;
    }

    /**
     * Lowers the energy by 1. Cannot go under 10.
     */
    void decreaseEnergy() {
        energy--;
        if (energy < 10) energy = 10;
    }

    /**
     * Increase the energy reserve of the player by 1. Cannot go
     * above 100.
     */
    void increaseEnergy() {
        energy++;
        if (energy > 100) energy = 100;
    }

    /**
     * Fill up the energy reserve of the player.
     */
    void refillEnergy() {
        energy = 100;
    }

    /**
     * Get level of exhaustion of a player, the energy missing
     * from the full reserve.
     * @see StrainModel#energy
     * @return the current level of exhaustion.
     */
    int getExhaustion() {
        // The methods here keep energy within 10..100, so exhaustion is 0..90.
        return 100 - energy;
    }

    void setThreshold(int threshold) {
        this.threshold = threshold;
    }

    int getThreshold() {
        return threshold;
    }

    void setGainRate(int gain) {
        this.gainRate = gain;
    }

    int getGainRate() {
        return gainRate;
    }

    void setComfort(int comfort) {
        this.comfort = comfort;
    }

    int getComfort() {
        return comfort;
    }

    /**
     * @return the assured strain for the player.
     * @see StrainModel#cap
     */
    int getCap() {
        return cap;
    }

    int getPenalty() {
        // Load is clamped to 900000, so the level is 0..90. Example: buildup 5000 at level 20
        // gives 5000*80/100/100 = 40.
        return (buildup * (100 - getLoadLevel())) / 100 / 100;
    }

    int computeStrain() {
        // Negative when exhaustion is 0: 0*70-15 = -15.
        return getExhaustion() * getGainRate() - getCap();
    }

    int getRestGain() {
        return getGainRate() / 4;
    }

    int getRecoverStep() {
        return getCap() / 2;
    }

    int getLoadLevel() {
        return load / 10000;
    }

    int getQuarterThreshold() { return getThreshold() / 4; }

    /**
     * Update the load of a player. Low exhaustion will decrease
     * load, high exhaustion will increase load. The increase
     * depends on the balance divisor.
     *
     * @see StrainModel#balanceDivisor
     */
    private void updateLoad() {
        int exhaustion = getExhaustion();
        int multiplier = 1;
        int threshold = getThreshold();
        int qthreshold = getQuarterThreshold();
        // Multiplier is the largest i in 2..21 with exhaustion above i quarter-thresholds, else 1.
        // With threshold 40 and exhaustion 35, multiplier is 3 and diff = 60*105/15 = 420.
        for (int i = 2; i < 22; ++i) {
            if (exhaustion > qthreshold * i) {
                multiplier = i;
            }
        }
        int diff = ((100 - threshold) * (exhaustion * multiplier)) / balanceDivisor;
        // At or below a quarter threshold, load falls by the threshold, and twice at or below half
        // of that. Exhaustion 5 with threshold 40 drops load by 80.
        if (qthreshold >= exhaustion) {
            load -= threshold;
            if (qthreshold / 2 >= exhaustion) {
                load -= threshold;
            }
        } else {
            load += diff;
        }
        if (load < 0) load = 0;
        if (load > 900000) load = 900000;
    }

    /**
     * Advance the simulation by one step.
     */
    void tick() {
        int strain = computeStrain();
        // Buildup climbs by a quarter of the gain rate without passing strain, or falls by half
        // the cap. With the defaults these are 17 and 7.
        if (buildup <= strain) {
            buildup += getRestGain();
            if (buildup > strain) buildup = strain;
        } else {
            buildup -= getRecoverStep();
        }
        updateLoad();
        // The clock only ever decreases here. Example: buildup 100, exhaustion 50, level 2 and
        // speed divisor 1 give 100*100/100 = 100.
        if (buildup > 0) {
            if (getExhaustion() > 60) {
                clock -= (buildup * (100 + getComfort() / 8 - getLoadLevel())) / 100 / speedDivisor;
            } else {
                clock -= (buildup * (102 - getLoadLevel())) / 100 / speedDivisor;
            }
        }
    }

    /**
     * Measures the difference in seconds between the clocks of
     * this model and the other model.
     * @param other The model to compare with.
     * @return Clock difference in seconds.
     */
    int elapsedSince(StrainModel other) {
        return (int)((clock - other.getClock()) / 1000);
    }

    /**
     * @return the clock in seconds
     */
    int getSeconds() {
        return (int)(clock / 1000);
    }

    /**
     * @param limit the limit in seconds
     * @return the percent of time left considering the simulation
     * limit
     */
    int percentLeft(int limit) {
        // A zero limit throws ArithmeticException.
        return 100 - (getSeconds() * 100 / limit);
    }
}
