/*
 * Models one runner as integer fixed-point state that each sample() call advances: speed moves
 * toward a ceiling set by effort and the power cap, fatigue rises or recovers against the stamina
 * cap, and the world position then shrinks by a fatigue-scaled speed. Effort is stored inverted in
 * m_effort, so getEffort() ranges from 0 to 90.
 */
package com.norbetor.rcm;

public class Endurance {
	public Endurance() {
		reset();
	}

	void reset() {
		m_effort = 100;
		m_fatigue = 0;
		m_speed = 0;
		m_y = 0;
	}
	
	long getWorldPos() {
		return m_y;
	}
	
	void setWorldPos(long y) {
		m_y = y;
	}
	
	void increaseEffort() {
		--m_effort;
		if (m_effort < 10) {
			m_effort = 10;
		}
	}
	
	void decreaseEffort() {
		++m_effort;
		if (m_effort > 100) {
			m_effort = 100;
		}
	}
	
	void effortOff() {
		m_effort = 100;
	}
	
	int getEffort() {
		return 100 - m_effort;
	}
	
	void setStaminaCap(int stamina) {
		m_stamina = stamina;
	}
	
	int getStaminaCap() {
		return m_stamina;
	}
	
	void setPowerCap(int power) {
		m_power = power;
	}
	
	int getPowerCap() {
		return m_power;
	}
	
	void setSprintCap(int sprint) {
		m_sprint = sprint;
	}
	
	int getSprintCap() {
		return m_sprint;
	}
	
	int getSpeed() {
		return m_speed * (100 - getFatigue()) / 100 / 100;
	}
	
	int getMaxEffortSpeed() {
		// At effort 0 this is -15, so speed brakes toward a stop; the default power 70 at effort
		// 90 gives 6285.
		return getEffort() * getPowerCap() - 15;
	}
	
	int getAcceleration() {
		return getPowerCap() / 4;
	}
	
	int getDeceleration() {
		return 7;
	}
	
	int getFatigue() {
		return m_fatigue / 10000;
	}
	
	int getRestingEffort() {
		return getStaminaCap() / 4;
	}
	
	private void sampleFatigue() {
		int effort = getEffort();
		int effortBoost = 1;
		int staminaCap = getStaminaCap();
		int restingEffort = getRestingEffort();
		// effortBoost ends as the largest e whose multiple of the resting effort is exceeded;
		// resting effort 10 and effort 35 give 3, and a delta of 60*105/55 = 114.
		for (int e = 2; e < 22; ++e) {
			if (effort > restingEffort * e) {
				effortBoost = e;
			}
		}
		int fatigueDelta = ((100 - staminaCap) * (effort * effortBoost)) / 55;
		if (restingEffort >= effort) {
			m_fatigue -= staminaCap;
			if (restingEffort / 2 >= effort) {
				m_fatigue -= staminaCap;
			}
		} else {
			m_fatigue += fatigueDelta;
		}
		
		if (m_fatigue < 0) {
			m_fatigue = 0;
		}
		// A cap of 900000 keeps getFatigue() at most 90.
		if (m_fatigue > 9 * 100000) {
			m_fatigue = 9 * 100000;
		}
	}
	
	void sample() {
		int maxEffortSpeed = getMaxEffortSpeed();
		if (m_speed <= maxEffortSpeed) {
			m_speed += getAcceleration();
			if (m_speed > maxEffortSpeed) {
				m_speed = maxEffortSpeed;
			}
		} else {
			m_speed -= getDeceleration();
		}
		sampleFatigue();
		
		if (m_speed > 0) {
			if (getEffort() > 60) {
				// Above effort 60 the sprint cap adds a bonus, 8 percent at the default sprint of
				// 70.
				m_y -= (m_speed * (100 + (getSprintCap() / 8 ) - getFatigue())) / 100 / 5;
			} else {
				m_y -= (m_speed * (102 - getFatigue())) / 100 / 5;
			}
		}
	}
			
	int calcOffsetPos(Endurance opponent) {
		return (int)((m_y - opponent.getWorldPos()) / 1000);
	}

	int getPos() {
		return (int)(m_y / 1000);
	}
	
	int getPosPercentage(int carOffset) {
		// Positions are in units of 1000, and carOffset must be nonzero or the division throws.
		return 100 - (getPos() * 100 / carOffset);
	}

	int m_power = 70;
	int m_stamina = 40;
	int m_sprint = 70;
	int m_effort;
	int m_fatigue;
	int m_speed;
	long m_y;
}
