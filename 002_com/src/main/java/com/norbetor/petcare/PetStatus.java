package com.norbetor.petcare;

// Holds the vitality, pressure and progress counters together with a long
// clock that update() counts down.
public class PetStatus {
    int maxHungerWindow = 70;
    int pressure;
    int vitality;
    int feedAmount = 70;
    int progress;
    int recoverRate = 40;
    int restLimit = 15;
    long elapsedMillis;

    public PetStatus() {
        reset();
    }

    // Restores the initial values (full vitality, no pressure).
    void reset() {
        vitality = 100;
        pressure = 0;
        progress = 0;
        elapsedMillis = 0;
    }

    long getDistance() {
        return elapsedMillis;
    }

    void setTrackLength(long millis) {
        elapsedMillis = millis;
    }

    void accelerate() {
        vitality--;
        // Vitality never drops below 10, so getSpeed() stays within 0..90.
        if (vitality < 10) {
            vitality = 10;
        }
    }

    void decelerate() {
        vitality++;
        if (vitality > 100) {
            vitality = 100;
        }
    }

    void stop() {
        vitality = 100;
    }

    int getSpeed() {
        return 100 - vitality;
    }

    void setPower(int power) {
        recoverRate = power;
    }

    int getRecoverRate() {
        return recoverRate;
    }

    void setAgility(int agility) {
        feedAmount = agility;
    }

    int getFeedAmount() {
        return feedAmount;
    }

    void setTechnique(int technique) {
        maxHungerWindow = technique;
    }

    int getSkill() {
        return maxHungerWindow;
    }

    int getRestLimit() {
        return restLimit;
    }

    int getStride() {
        // The progress is cut by the pressure level as a percentage, then divided by 100. For
        // example, progress 5000 at level 20 gives 5000*80/100/100 = 40.
        return (progress * (100 - getStamina()) / 100) / 100;
    }

    // Upper bound that progress moves towards on each tick.
    int computeBalance() {
        // With the defaults (feed 70, rest limit 15), a loss of 10 gives 10*70-15 = 685.
        return getSpeed() * getFeedAmount() - getRestLimit();
    }

    int getFeedShare() {
        return getFeedAmount() / 4;
    }

    int getRestStep() {
        return getRestLimit() / 2;
    }

    // Pressure accumulator scaled down to a level.
    int getStamina() {
        return pressure / 10000;
    }

    int getRecoverStep() {
        return getRecoverRate() / 4;
    }

    // Raises or lowers the pressure accumulator depending on the vitality
    // loss compared with the recover step, clamped to 0..900000.
    private void adjustPressure() {
        int drain = getSpeed();
        int scale = 1;
        int recover = getRecoverRate();
        int recoverStep = getRecoverStep();

        // The scale is the largest i in 2..21 for which drain exceeds recoverStep*i, and stays 1
        // otherwise. With the default step of 10, a drain of 35 gives a scale of 3.
        for (int i = 2; i < 22; i++) {
            if (drain > recoverStep * i) {
                scale = i;
            }
        }

        // With recover 40, drain 35 and scale 3, this gives 60*105/100 = 63.
        int delta = (100 - recover) * (drain * scale) / 100;
        // A drain at or below the recover step lowers pressure by the recover rate. It is lowered
        // twice when the drain is also at or below half the step.
        if (recoverStep >= drain) {
            pressure -= recover;
            if (recoverStep / 2 >= drain) {
                pressure -= recover;
            }
        } else {
            pressure += delta;
        }

        if (pressure < 0) {
            pressure = 0;
        }

        // The cap keeps getStamina() at 90 or less.
        if (pressure > 90 * 10000) {
            pressure = 90 * 10000;
        }
    }

    void update() {
        int balance = computeBalance();
        if (progress <= balance) {
            progress += getFeedShare();
            if (progress > balance) {
                progress = balance;
            }
        } else {
            // Above the balance, progress only steps down by the rest step, so it may stay above
            // for several ticks.
            progress -= getRestStep();
        }

        adjustPressure();
        // The clock only moves while progress is positive.
        if (progress > 0) {
            if (getSpeed() > 60) {
                // Above a vitality loss of 60 the max-hunger setting adds to the drain.
                elapsedMillis -= progress * (100 + getSkill() / 8 - getStamina()) / 100 / 10;
                return;
            }
            // For example, progress 1000 at level 2 takes 1000*100/100/10 = 100 off the clock.
            elapsedMillis -= progress * (102 - getStamina()) / 100 / 10;
        }
    }

    int getOffsetFrom(PetStatus other) {
        return (int) ((elapsedMillis - other.getDistance()) / 1000);
    }

    int getPosition() {
        return (int) (elapsedMillis / 1000);
    }

    int getProgress(int totalSeconds) {
        // totalSeconds must not be zero.
        return 100 - getPosition() * 100 / totalSeconds;
    }
}
