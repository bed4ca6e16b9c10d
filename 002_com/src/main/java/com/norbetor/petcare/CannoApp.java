/*
 * Runs a pet racing game as a state machine of numbered screens. changeState switches the screen,
 * fills its menu rows through setMenu and setMenuAction, and loads or frees image groups, while
 * paint draws whichever screen is current. onKey sends key events to menu handling on screens
 * below 50 and to the race or tutorial handlers otherwise. The player's pair in slot 0 of ownedIds
 * and rivalIds, and the computer pairs in the other slots, turn the three stat tables into racer
 * settings. runFrame moves the race forward, works out the finishing place and pays prize or
 * penalty. transferState saves progress as a fixed run of shorts, and all entry points lock on
 * this instance.
 */
package com.norbetor.petcare;

import com.norbetor.lib1.GameLoop;
import com.norbetor.lib1.GameMidlet;
import com.ixvano.ui.Display;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.Image;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

final public class CannoApp extends GameMidlet implements GameLoop
{
	/**
	 * Named screen ids; screens 0, 1 and 4 to 13 appear as bare numbers in changeState, paint and
	 * the key handlers.
	 */
	private static final int SCREEN_SETUP     = 2;
	private static final int SCREEN_RESULT    = 14;
	private static final int SCREEN_TUTORIAL  = 99;
	private static final int SCREEN_RACE      = 100;

	final int baseSize       = 32;
	final int minLevel       = 1;
	boolean soundOn          = true;
	/**
	 * changeState copies state into prevState before switching, so the back key can return only
	 * one screen. Values below 50 are menu screens for onKey and paint.
	 */
	int state                = 0;
	int prevState            = -1;
	/**
	 * During a race this is the time of the player's next speed decay; the title screen reuses it
	 * as its 500 ms blink timer.
	 */
	long nextTick;
	/**
	 * Shared timer. Several draw methods use it for blinking or animation steps, and runFrame
	 * stamps it when the race ends to wait 4 s before settling.
	 */
	long nextEventTime;
	boolean blinkPhase;
	/**
	 * Set by the first runFrame; until then onKey drops every key and paint draws only the splash.
	 */
	boolean running          = false;
	/**
	 * Index of the lowest menu row kept in view; firstVisibleIndex derives the top of the scroll
	 * window from it.
	 */
	int viewBottom;
	int selectedIndex;
	int listY;
	int listType;
	int listCount;
	/**
	 * Screen to switch to for each menu row; -1 sends the row to handleSelect. setMenu clears all
	 * 20 entries.
	 */
	int[] actionMap          = new int[20];
	Image splashImage;
	Image tileLeft, tileTop, tileBottom, tileRight, tileTopLeft, tileTopRight
	, tileBottomRight, tileBottomLeft, tileFill, cursorOn, cursorOff;
	Image imgCupBottom, imgCupMiddle, imgCupTop, imgCupBottomGrey, imgCupMiddleGrey, imgCupTopGrey;
	Image[] menuImages;
	Image[] images;

	Image imgSpeedStamina;
	Image titleImage;
	Image bootImage1, bootImage2, bootImage3, bootImage4;
	Image[] tutorialImages;

	Image imgCoins;
	IsoTileRenderer scenery;
	boolean quickRace        = false;
	boolean largeScreen;
	boolean stateLoaded      = false;
	int money;
	int trackSeconds;
	/**
	 * Career progress: phases 1 to 5 light the bottom cups, 6 to 8 the middle cups and 9 the top
	 * cup in drawRankBar; 8 and above is the final series.
	 */
	int phase;
	/**
	 * Prize money for the next win; drawTitleScreen also uses it as the card strip's scroll offset
	 * (0 to 447).
	 */
	int prize;
	/**
	 * Final-series rank, 1 to 3, raised by each final-series win.
	 */
	int rank;
	/**
	 * Slot indexes into ownedIds and rivalIds for the computer pairs in lanes 1, 2 and 3;
	 * startRound leaves unused lanes at 8.
	 */
	int slotA;
	int slotB;
	int slotC;
	static Random rng;
	/**
	 * Reused counter: the tutorial stage, the coins lost shown on the result screen, and the
	 * sparkle animation step.
	 */
	int stepCounter;
	/**
	 * Finishing place from 1 to 4; it starts at 4 and runFrame subtracts one for each racer not
	 * ahead of the player.
	 */
	int finishPlace;
	int sparkleX;
	int sparkleY;
	int sparkleColor;
	boolean panelDrawn;
	/**
	 * Starting stat tables, one entry per pet id 0 to 17; resetGame copies them into the working
	 * arrays below.
	 */
	static short[] initPowerStats = { 17, 14, 21, 15, 24, 20, 15, 27, 19, 17, 26, 19, 27, 18, 37, 40, 12, 10 };
	static short[] initSpeedStats = { 15, 19, 17, 21, 17, 23, 24, 19, 30, 15, 24, 36, 19, 40, 33, 40, 10, 12 };
	static short[] initTechStats = { 15, 15, 14, 18, 15, 15, 22, 17, 16, 35, 23, 21, 39, 32, 30, 38, 10, 12 };
	/**
	 * Working stats changed by boostStat and by choosing a starter on screen 11; transferState
	 * saves only the player pet's three values.
	 */
	short[] powerStats = new short[] { 17, 14, 21, 15, 24, 20, 15, 27, 19, 17, 26, 19, 27, 18, 37, 40, 12, 10 };
	short[] speedStats = new short[] { 15, 19, 17, 21, 17, 23, 24, 19, 30, 15, 24, 36, 19, 40, 33, 40, 10, 12 };
	short[] techStats = new short[] { 15, 15, 14, 18, 15, 15, 22, 17, 16, 35, 23, 21, 39, 32, 30, 38, 10, 12 };
	int savedRivalSlot;
	/**
	 * Slot 0 is the player's pair, with -1 for an empty position; slots 1 to 8 are computer pairs.
	 * resetGame gives slot f the ids 2f and 2f + 1.
	 */
	int ownedIds[] = new int[9];
	int rivalIds[] = new int[9];
	int lastOwned;
	PetStatus opponents[];
	/**
	 * Per-lane animation frame and the time its next frame is due.
	 */
	int racerFrames[] = new int[4];
	long frameTimers[] = new long[4];
	/**
	 * Per-rival pacing, index i driving opponent i + 1: the stage, target speed and progress limit
	 * set by rollPaceRanges and updatePaceRange.
	 */
	int paceStages[] = new int[3];
	int paceTargets[] = new int[3];
	int paceLimits[] = new int[3];
	/**
	 * Key the player must release next while autoRun is on; drawHud shows it as a digit.
	 */
	int startKey;
	Image imgDigit1, imgDigit2, imgDigit3, imgDigit4;
	boolean fastKey          = false;
	boolean keyHeld          = false;
	boolean raceFinished     = false;
	boolean raceIntro        = true;
	boolean autoRun          = false;
	/**
	 * 0 before the race's first frame, then its start time, then -1 once the 5 s intro is over or
	 * the race has finished.
	 */
	long raceClock;
	long frameStamp;
	/**
	 * Time of the player's last accepted key press; the tutorial reuses it as the deadline for its
	 * next stage.
	 */
	long pressTime;
	/**
	 * Stat raised last (1 speed, 2 power, 3 technique); the pair panel blinks the matching gauge.
	 */
	int boostedStat;
	/**
	 * A failed splash load leaves splashImage null, so paint draws only black before running
	 * starts. Opponent 0 is the player and 1 to 3 are the rivals.
	 */
	public CannoApp() {
		try {
			splashImage = GameMidlet.loadImage("/gs");
		} catch (Exception e) {
		}
		scenery = new IsoTileRenderer();
		rng = new Random();
		opponents = new PetStatus[4];
		for (int i = 0; i < 4; i++)
			opponents[i] = new PetStatus();

	}

	/**
	 * Id of the sound resource loaded last; 0 means none, so the next startSound loads again.
	 */
	int loadedSound;

	/**
	 * The first argument picks a sound resource, reloaded only when it differs from the one loaded
	 * last. A load failure clears loadedSound so the next call tries again. With sound off nothing
	 * happens.
	 */
	void startSound(int sound, int count) {
		if (soundOn) {
			stopSound();
			// A repeated id skips the reload, so sound 1 played again after onStart only replays
			// the resource already loaded.
			if (loadedSound != sound)
				try {
					switch (sound) {
					case 1:
						loadSound("/intro");
						loadedSound = 1;
						break;

					case 2:
						loadSound("/shot");
						loadedSound = 2;
						break;

					case 4:
						loadSound("/mn");
						loadedSound = 4;
						break;
					}
				} catch (Exception e) {
					loadedSound = 0;
				}
			playSound(count);
		}
	}

	/**
	 * Pair agility is the sum of the two speed stats / 4 + 55: speeds 15 and 19 give 34 / 4 = 8,
	 * so 63; two capped 40s give 75. Both ids in the slot must be real pet ids.
	 */
	int agilityOfPair(int slot) {
		return (speedStats[ownedIds[slot]] + speedStats[rivalIds[slot]]) / 4 + 55;
	}

	/**
	 * Pair power is the sum of power stats / 4 + 30: 17 and 14 give 31 / 4 = 7, so 37, with a top
	 * of 50.
	 */
	int powerOfPair(int slot) {
		return (powerStats[ownedIds[slot]] + powerStats[rivalIds[slot]]) / 4 + 30;
	}

	/**
	 * Pair technique halves the sum before adding 40: 15 and 15 give 55, with a top of 80.
	 */
	int techniqueOfPair(int slot) {
		return (techStats[ownedIds[slot]] + techStats[rivalIds[slot]]) / 2 + 40;
	}

	/**
	 * Resale value is 100/120 of the price, rounded down by integer division: id 0 at 94 sells for
	 * 9400 / 120 = 78.
	 */
	int shopPrice(int i) {
		return priceOf(i) * 100 / 120;
	}

	/**
	 * Price is twice the three stats summed: id 0 has 15 + 17 + 15 = 47, so 94.
	 */
	int priceOf(int i) {
		return (speedStats[i] + powerStats[i] + techStats[i]) * 2;
	}

	void pickRandomStat() {
		// nextInt() % 3 lies in -2..2, and taking the sign away leaves 0, 1 and 2 about equally
		// likely, so the boosted stat is 1, 2 or 3 at even odds.
		int i = rng.nextInt() % 3;
		if (i < 0)
			i = -i;
		i++;
		boostStat(i);
	}

	/**
	 * 1 raises speed, 2 power and 3 technique of the player's pet by 2, each capped at 40. Any
	 * other value changes no stat but is still kept in boostedStat, which drawStatBox uses to
	 * blink the matching gauge. Needs ownedIds[0] to hold a real id.
	 */
	void boostStat(int i) {
		if (i == 1)
			speedStats[ownedIds[0]] += 2;
		if (i == 2)
			powerStats[ownedIds[0]] += 2;
		if (i == 3)
			techStats[ownedIds[0]] += 2;
		if (powerStats[ownedIds[0]] > 40)
			powerStats[ownedIds[0]] = 40;
		if (speedStats[ownedIds[0]] > 40)
			speedStats[ownedIds[0]] = 40;
		if (techStats[ownedIds[0]] > 40)
			techStats[ownedIds[0]] = 40;
		boostedStat = i;
	}

	/**
	 * Walks slots 0 to 7 and, in the first slot holding old as its owned or rival id, puts
	 * newValue in its place. If no slot holds old, nothing changes; slot 8 is not searched.
	 */
	private void replaceOwnerSlot(int old, int newValue) {
		for (int i = 0; i < 8; i++)
			if (ownedIds[i] == old) {
				ownedIds[i] = newValue;
				break;
			} else if (rivalIds[i] == old) {
				rivalIds[i] = newValue;
				break;
			}
	}

	/**
	 * Restarts with 350 coins at phase 8 on the hub screen; cheatStep -1 turns off the bonus
	 * sequence for this run.
	 */
	private void startEndgame() {
		resetGame();
		money  = 350;
		phase  = 8;
		cheatStep = -1;
		changeState(6);
	}

	private void addBonus() {
		money += 50;
		// Setting the counter back to 0 lets the bonus sequence be entered again.
		cheatStep = 0;
	}

	public void resetGame() {
		quickRace = false;
		money = 125;
		phase = 0;
		cheatStep = 0;
		secretStep = 0;
		finishPlace = 4;
		// Hands out pet ids in pairs: slot 0 gets 0 and 1, slot 1 gets 2 and 3, up to slot 8 with
		// 16 and 17.
		for (int f = 0; f < 9; f++) {
			ownedIds[f] = f * 2;
			rivalIds[f] = f * 2 + 1;
		}

		// The player starts with no pet. The ids 0 and 1 freed here are kept in savedRivalSlot and
		// lastOwned so buying pets can give them to the computer pair that loses one.
		ownedIds[0] = -1;
		rivalIds[0] = -1;
		savedRivalSlot = 0;
		lastOwned = 1;
		// Brings back every pet's stats, undoing earlier boosts and starter resets.
		for (int f = 0; f < 18; f++) {
			powerStats[f] = initPowerStats[f];
			speedStats[f] = initSpeedStats[f];
			techStats[f] = initTechStats[f];
		}

	}

	/**
	 * Rank 3 races the strongest computer pair. Otherwise a slot is drawn at even odds from 1..3,
	 * or 4..6 at rank 2, and a draw equal to the strongest slot moves down one, or up to 2 from 1:
	 * at rank 1 a draw of 3 with the best slot 3 gives 2.
	 */
	int pickRivalSlot() {
		int i = bestRivalSlot();
		if (rank == 3)
			return i;
		int j = rng.nextInt() % 3;
		if (j < 0)
			j = -j;
		j++;
		if (rank == 2)
			j += 3;
		if (j == i)
			if (j > 1)
				j--;
			else
				j++;
		return j;
	}

	/**
	 * Money of zero or more is enough. In debt, the player can still go on if the rival pet's
	 * resale plus money covers the price of some id 0 to 15 not already in slot 0; otherwise the
	 * caller treats the game as lost.
	 */
	boolean canAffordAny() {
		if (money >= 0)
			return true;
		int i = moneyWithSale();
		for (int j = 0; j < 16; j++)
			if (j != rivalIds[0] && j != ownedIds[0] && i >= priceOf(j))
				return true;

		return false;
	}

	/**
	 * With both player positions empty the price of id 0 is held back, so screen 9 offers only
	 * pets costing up to money - priceOf(0): with 125 coins that is 125 - 94 = 31.
	 */
	int freeMoney() {
		int i = money;
		if (ownedIds[0] == -1 && rivalIds[0] == -1)
			i -= priceOf(0);
		return i;
	}

	/**
	 * Money plus what the rival pet in slot 0 would sell for; equals money when that position is
	 * empty.
	 */
	int moneyWithSale() {
		int i = money;
		if (rivalIds[0] != -1)
			i += shopPrice(rivalIds[0]);
		return i;
	}

	/**
	 * Phase 8 and above, outside quickRace, is the final series, raced by two runners over ranks.
	 */
	public boolean isFinalRound() {
		return phase >= 8 && !quickRace;
	}

	/**
	 * Rank 0 makes startRace begin at rank 1; the final series pays a fixed prize of 100.
	 */
	public void resetCareer() {
		rank = 0;
		phase = 8;
		prize = 100;
	}

	/**
	 * Final-series race against one rival slot chosen by rank, on a fixed 1500000 track.
	 * trackSeconds is read after setTrackLength because the progress markers and pace limits
	 * scale against it.
	 */
	public void startRace() {
		// A new race allows one more upgrade, since screen 6 offers it only while upgradeCount is
		// 0.
		upgradeCount = 0;
		boostedStat = 0;
		panelDrawn = false;
		raceClock = 0L;
		if (rank == 0)
			rank = 1;
		finishPlace = 4;
		long trackLength = 1500000L;
		raceIntro = true;
		raceFinished = false;
		// Reset comes before setTrackLength, and both before trackSeconds is read from opponent 0.
		for (int i = 0; i < 4; i++)
			opponents[i].reset();

		for (int i = 0; i < 4; i++)
			opponents[i].setTrackLength(trackLength);

		trackSeconds = opponents[0].getPosition();
		startKey = Display.KEY_NUM1;
		autoRun = false;
		// Only opponents 0 and 1 get stats here; runFrame updates just those two during the final
		// series, and lanes 2 and 3 are not drawn.
		slotA = pickRivalSlot();
		opponents[1].setAgility(agilityOfPair(slotA));
		opponents[1].setPower(powerOfPair(slotA));
		opponents[1].setTechnique(techniqueOfPair(slotA));
		opponents[0].setAgility(agilityOfPair(0));
		opponents[0].setPower(powerOfPair(0));
		opponents[0].setTechnique(techniqueOfPair(0));
		// Pacing draws on opponents 1 to 3 and on trackSeconds, so it runs after both are set.
		rollPaceRanges();
		changeState(SCREEN_SETUP);
	}

	public void startRaceWithLevel(int level) {
		panelDrawn = false;
		quickRace = true;
		finishPlace = 4;
		// nextLong() % 300000 lies in -299999..299999, so the track is 900001 to 1499999 long.
		long trackLength = rng.nextLong() % 300000L + 1200000L;
		raceIntro = true;
		raceFinished = false;
		raceClock = 0L;
		for (int j = 0; j < 4; j++)
			opponents[j].reset();

		// The level comes from the selected row on screen 4. Level 1 keeps these defaults and
		// levels 2 and 3 raise all three rivals alike, while the player always races at 75, 40,
		// 40.
		int agility = 65;
		int power = 35;
		int technique = 35;
		if (level == 2) {
			agility = 75;
			power = 40;
			technique = 40;
		}
		if (level == 3) {
			agility = 77;
			power = 42;
			technique = 40;
		}
		opponents[1].setAgility(agility);
		opponents[1].setPower(power);
		opponents[1].setTechnique(technique);
		opponents[2].setAgility(agility);
		opponents[2].setPower(power);
		opponents[2].setTechnique(technique);
		opponents[3].setAgility(agility);
		opponents[3].setPower(power);
		opponents[3].setTechnique(technique);
		opponents[0].setAgility(75);
		opponents[0].setPower(40);
		opponents[0].setTechnique(40);
		for (int k1 = 0; k1 < 4; k1++)
			opponents[k1].setTrackLength(trackLength);

		trackSeconds = opponents[0].getPosition();
		startKey = Display.KEY_NUM1;
		autoRun = false;
		rollPaceRanges();
		changeState(SCREEN_SETUP);
	}

	public void startRound() {
		upgradeCount = 0;
		boostedStat = 0;
		panelDrawn = false;
		finishPlace = 4;
		raceClock = 0L;
		// nextInt() % 10 lies in -9..9, so the prize runs from 26 to 44; the base track runs from
		// 250001 to 949999.
		prize = 35 + rng.nextInt() % 10;
		long trackLength = rng.nextLong() % 350000L + 600000L;
		raceIntro = true;
		raceFinished = false;
		for (int i = 0; i < 4; i++)
			opponents[i].reset();

		slotA = 8;
		slotB = 8;
		slotC = 8;
		if (state != SCREEN_TUTORIAL) {
			// j counts rounds: phases 0 to 5 give 1 to 6, phases 6 and 9 or more give 7, and
			// phases 7 and 8 give 6. Phase 0 gives j = 1, so slotA is 1 or 2, slotB and slotC stay
			// 8 and the track grows by 500000.
			int j = phase + 1;
			if (phase > 6 && phase < 9)
				j = 6;
			if (phase > 8)
				j = 7;
			if (j < 6) {
				int k = rng.nextInt() % 2;
				if (k < 0)
					k = -k;
				k++;
				slotA = k;
				trackLength += 500000L;
			}
			// From j = 3 the second lane races slot 3 or 4.
			if (j > 2) {
				int l1 = rng.nextInt() % 2;
				if (l1 < 0)
					l1 = -l1;
				l1 += 3;
				slotB = l1;
			}
			// At j = 4 or 5 the third lane races slot 5 or 6.
			if (j >= 4 && j < 6) {
				int i1 = rng.nextInt() % 2;
				if (i1 < 0)
					i1 = -i1;
				i1 += 5;
				slotC = i1;
			}
			// From j = 6 the track grows by 900000, the third lane takes slot 1 or 2 and the first
			// lane slot 5, 6 or 7.
			if (j >= 6) {
				trackLength += 900000L;
				int j1 = rng.nextInt() % 2;
				if (j1 < 0)
					j1 = -j1;
				j1++;
				slotC = j1;
				int k1 = rng.nextInt() % 3;
				if (k1 < 0)
					k1 = -k1;
				k1 += 5;
				slotA = k1;
			}
			opponents[1].setAgility(agilityOfPair(slotA));
			opponents[1].setPower(powerOfPair(slotA));
			opponents[1].setTechnique(techniqueOfPair(slotA));
			opponents[2].setAgility(agilityOfPair(slotB));
			opponents[2].setPower(powerOfPair(slotB));
			opponents[2].setTechnique(techniqueOfPair(slotB));
			opponents[3].setAgility(agilityOfPair(slotC));
			opponents[3].setPower(powerOfPair(slotC));
			opponents[3].setTechnique(techniqueOfPair(slotC));
			opponents[0].setAgility(agilityOfPair(0));
			opponents[0].setPower(powerOfPair(0));
			opponents[0].setTechnique(techniqueOfPair(0));
		} else {
			opponents[0].setAgility(75);
			opponents[0].setPower(40);
			opponents[0].setTechnique(50);
			trackLength = 1000000L;
		}
		for (int k = 0; k < 4; k++)
			opponents[k].setTrackLength(trackLength);

		trackSeconds = opponents[0].getPosition();
		startKey = Display.KEY_NUM1;
		autoRun = false;
		rollPaceRanges();
		// In the tutorial the screen is already set, so no switch to setup happens.
		if (state != SCREEN_TUTORIAL)
			changeState(SCREEN_SETUP);
	}

	/**
	 * Picks the slot from 1 to 7 with the highest agility plus power; a tie keeps the earlier
	 * slot.
	 */
	int bestRivalSlot() {
		int i = 0;
		int j = 0;
		for (int k = 1; k < 8; k++)
			if (agilityOfPair(k) + powerOfPair(k) > i) {
				i = agilityOfPair(k) + powerOfPair(k);
				j = k;
			}

		return j;
	}

	public final GameLoop getAppInstance() {
		// Hands out this instance only while no loop is current in GameMidlet.
		if (GameMidlet.getCurrentLoop() == null) {
			return this;
		} else {
			return null;
		}
	}

	/**
	 * Any load failure throws to onStart, which quits.
	 */
	private void loadMainImages() throws Exception {
		imgDigit1 = GameMidlet.loadImage("/1");
		imgDigit2 = GameMidlet.loadImage("/2");
		imgDigit3 = GameMidlet.loadImage("/3");
		imgDigit4 = GameMidlet.loadImage("/4");
		imgCoins = GameMidlet.loadImage("/coin");
		tileLeft = GameMidlet.loadImage("/mt1");
		tileTop = GameMidlet.loadImage("/mt2");
		tileBottom = GameMidlet.loadImage("/mt3");
		tileRight = GameMidlet.loadImage("/mt4");
		tileTopLeft = GameMidlet.loadImage("/mt5");
		tileTopRight = GameMidlet.loadImage("/mt6");
		tileBottomRight = GameMidlet.loadImage("/mt7");
		tileBottomLeft = GameMidlet.loadImage("/mt8");
		tileFill = GameMidlet.loadImage("/mt9");
		cursorOn = GameMidlet.loadImage("/mtsel");
		cursorOff = GameMidlet.loadImage("/mtnosel");
		imgCupBottom = GameMidlet.loadImage("/beker-b");
		imgCupMiddle = GameMidlet.loadImage("/beker-c");
		imgCupTop = GameMidlet.loadImage("/beker-a");
		imgCupBottomGrey = GameMidlet.loadImage("/beker-b-grey");
		imgCupMiddleGrey = GameMidlet.loadImage("/beker-c-grey");
		imgCupTopGrey = GameMidlet.loadImage("/beker-a-grey");
		// menuImages[i] holds resource "/t" followed by i + 1, so "/t1" to "/t38"; indexes 36 and
		// 37 are the sound icons that paint chooses by soundOn.
		menuImages = new Image[38];
		for (int i = 0; i < 38; i++)
			menuImages[i] = GameMidlet.loadImage(new StringBuffer("/t").append(i + 1).toString());

		imgSpeedStamina = GameMidlet.loadImage("/pow-stam");
		titleImage = GameMidlet.loadImage("/title");
	}

	/**
	 * A failure is printed and can leave some boot images loaded; hasBootImages tests only
	 * bootImage4, the last one loaded.
	 */
	private void loadBootImages() {
		synchronized (this) {
			try {
				scenery.load();
				bootImage1 = GameMidlet.loadImage("/boot1-1");
				bootImage2 = GameMidlet.loadImage("/boot1-2");
				bootImage3 = GameMidlet.loadImage("/boot1-3");
				bootImage4 = GameMidlet.loadImage("/boot1-4");
			} catch (Exception exception) {
				System.out.println(exception.getMessage());
			}
		}
	}

	/**
	 * Frees the scenery and the four boot images; prepareMenuImages calls it only when bootImage4
	 * is set.
	 */
	private void freeBootImages() {
		scenery.release();
		bootImage1.dispose();
		bootImage2.dispose();
		bootImage3.dispose();
		bootImage4.dispose();
		bootImage1 = null;
		bootImage2 = null;
		bootImage3 = null;
		bootImage4 = null;
	}

	/**
	 * One card image per pet id, from "/c0" to "/c17"; images 16 and 17 also stand in for empty
	 * player positions on the hub screen.
	 */
	private void loadCardImages() {
		try {
			images = new Image[18];
			for (int i = 0; i < 18; i++)
				images[i] = GameMidlet.loadImage(new StringBuffer("/c").append(i).toString());
			return;
		} catch (Exception exception) {
			System.out.println(exception.getMessage());
		}
	}

	private void freeCardImages() {
		for (int i = 0; i < 18; i++) {
			images[i].dispose();
			images[i] = null;
		}
		images = null;
		// The collector is asked to run so the freed images leave memory before the next group
		// loads.
		System.gc();
	}

	private void loadTutorialImages() {
		synchronized (this) {
			try {
				tutorialImages = new Image[6];
				for (int i = 0; i < 6; i++)
					tutorialImages[i] = GameMidlet.loadImage(new StringBuffer("/tut-").append(i + 1).toString());
			} catch (Exception exception) {
				System.out.println(exception.getMessage());
			}
		}
	}

	private void freeTutorialImages() {
		for (int i = 0; i < 6; i++) {
			tutorialImages[i].dispose();
			tutorialImages[i] = null;
		}
		tutorialImages = null;
		System.gc();
	}

	boolean hasCardImages() {
		return images != null;
	}

	boolean hasTutorialImages() {
		// The last page being set means the whole loop finished.
		if (tutorialImages != null)
			return tutorialImages[5] != null;
		else
			return false;
	}

	boolean hasBootImages() {
		return bootImage4 != null;
	}

	/**
	 * A screen of at least 160 x 190 sets largeScreen. That keeps card and boot images loaded
	 * together and enables the bottom panel and the four-lane map. A failure loading the main
	 * images quits.
	 */
	public final void onStart() {
		synchronized (this) {
			// Seeds the generator by clock so track lengths, prizes and slots differ each run.
			rng.setSeed(System.currentTimeMillis());
			// Title screen: no rows, list type 2, so any fire key moves to screen 1.
			setMenu(0, 2, 24);
			setMenuAction(0, 1);
			largeScreen = getScreenWidth() >= 160 && getScreenHeight() >= 190;
			try {
				loadCardImages();
				loadMainImages();
				startSound(1, 0);
			} catch (Exception exception) {
				System.out.println(exception.getMessage());
				quit();
			}
			// Defaults come first so a missing or unreadable save still leaves a playable game.
			try {
				resetGame();
				resumeGame();
			} catch (Exception exception1) {
			}
		}
	}

	/**
	 * The saved state is read only once, until a save clears stateLoaded again. A failing read
	 * starts a fresh game.
	 */
	void resumeGame() {
		quickRace = false;
		if (!stateLoaded) {
			try {
				loadState(1);
			} catch (Exception e) {
				resetGame();
			}
		}
		stateLoaded = true;
	}

	public final void onStop() {
	}

	/**
	 * Decay timing: with autoRun it waits (100 - speed) * (skill / 3) ms, so speed 70 and skill 60
	 * give 30 * 20 = 600 ms. Without it the wait is 850 ms in the first 3.5 s after a press, then
	 * 400 ms, then 100 ms after 6.5 s.
	 */
	private void updateTickTime() {
		nextTick = System.currentTimeMillis();
		if (autoRun) {
			nextTick += (100 - opponents[0].getSpeed()) * (opponents[0].getSkill() / 3);
		} else {
			if (nextTick > pressTime + 3500L) {
				nextTick += 400L;
				if (nextTick > pressTime + 6500L)
					nextTick -= 300L;
			} else {
				nextTick += 850L;
			}
		}
	}

	public boolean runFrame() throws Exception {
		synchronized (this) {
			running = true;
			if (state == SCREEN_TUTORIAL) {
				opponents[0].update();
				// Keeps frames at least 10 ms apart by sleeping off the rest.
				long l = frameStamp + 10L - System.currentTimeMillis();
				if (l > 0L)
					Thread.sleep(l);
				frameStamp = System.currentTimeMillis();
			}
			if (state == SCREEN_RACE) {
				// The first race frame records the start, from which the 4 s and 5 s intro marks
				// are timed.
				if (raceClock == 0L)
					raceClock = System.currentTimeMillis();
				if (raceClock <= System.currentTimeMillis() - 5000L) {
					// The end of the intro is handled once, with raceClock -1 as the mark.
					if (raceClock != -1L) {
						setSoundEffect(false, 0);
						raceClock = -1L;
					}
					// Speed falls one step each time the decay timer runs out, then a new decay
					// time is set.
					if (nextTick < System.currentTimeMillis()) {
						opponents[0].decelerate();
						updateTickTime();
					}
					// Falling to 50 or below leaves autoRun and returns the prompt to key 1, so
					// the player must press key 1 again.
					if (opponents[0].getSpeed() <= 50) {
						autoRun = false;
						startKey = Display.KEY_NUM1;
					}
					int i = 4;
					if (isFinalRound())
						i = 2;
					for (int j = 0; j < i; j++)
						opponents[j].update();

					long l1 = frameStamp + 10L - System.currentTimeMillis();
					if (l1 > 0L)
						Thread.sleep(l1);
					frameStamp = System.currentTimeMillis();
					if (!raceIntro)
						updatePace();
					// While no racer is within distance 1 of the end and the race is not over,
					// nothing happens; the first frame where one is, the else branch works out the
					// place.
					if (opponents[0].getDistance() > 1L && opponents[1].getDistance() > 1L && opponents[2].getDistance() > 1L
							&& opponents[3].getDistance() > 1L || raceFinished) {
						if (raceFinished && nextEventTime + 4000L < System.currentTimeMillis()) {
							// A final-series win raises rank and, up to rank 3, starts the next
							// race at once. A win past rank 3 or a normal win pays prize and
							// advances phase; the normal win also boosts a random stat. A loss
							// with quickRace set goes straight to the main menu; any other loss
							// costs up to 9 coins.
							if (finishPlace == 1) {
								if (isFinalRound()) {
									rank++;
									if (rank <= 3) {
										startRace();
										return true;
									}
									phase++;
									money += prize;
								} else if (!quickRace) {
									money += prize;
									phase++;
									pickRandomStat();
								}
							} else {
								if (quickRace) {
									changeState(1);
									return true;
								}
								penalizeMoney();
							}
							changeState(SCREEN_RESULT);
						}
					} else {
						// someone crossed the line: count the racers still ahead of the player
						for (int k = 1; k < 4; k++)
							if (opponents[0].getDistance() < opponents[k].getDistance())
								finishPlace--;
						raceFinished = true;
						opponents[0].stop();
						raceClock = -1L;
						nextEventTime = System.currentTimeMillis();
					}
				} else if (raceClock < System.currentTimeMillis() - 4000L && raceIntro) {
					startSound(2, 1);
					if (soundOn)
						setSoundEffect(true, 0);
					raceIntro = false;
				}
			}
		}
		return true;
	}

	/**
	 * Takes 0 to 9 coins and keeps the amount in stepCounter for the result screen to show; money
	 * may go negative.
	 */
	void penalizeMoney() {
		stepCounter = rng.nextInt() % 10;
		if (stepCounter < 0)
			stepCounter = -stepCounter;
		money -= stepCounter;
	}

	/**
	 * Pace slot i drives opponent i + 1, and a racer at distance 0 or less is stopped. Until its
	 * progress passes the slot's limit, it accelerates while below both the target speed and 60 +
	 * skill / 2. Passing the limit returns true so updatePace moves it to its next stage.
	 */
	boolean paceRival(int i) {
		i++;
		if (opponents[i].getDistance() <= 0L) {
			opponents[i].stop();
			return false;
		}
		if (opponents[i].getProgress(trackSeconds) < paceLimits[i - 1]) {
			if (opponents[i].getSpeed() < paceTargets[i - 1]) {
				int j = 60 + opponents[i].getSkill() / 2;
				if (opponents[i].getSpeed() < j)
					opponents[i].accelerate();
			}
			return false;
		} else {
			return true;
		}
	}

	/**
	 * On the first stage change, the new limit and target come from trackSeconds tiers (over 800,
	 * 1200 and 1600). From the second change on, they are fixed at 110 and 100. With trackSeconds
	 * 1000 and agility 64: limit 65 and target 52 + 64 / 8 = 60, each then shifted by nextInt() %
	 * 7, that is -6 to 6.
	 */
	void updatePaceRange(int i) {
		if (paceStages[i] == 1) {
			int limit;
			int target;
			if (trackSeconds > 800) {
				limit = 65;
				target = 52;
			} else {
				limit = 110;
				target = 100;
			}
			if (trackSeconds > 1200) {
				limit = 80;
				target = 44;
			}
			if (trackSeconds > 1600) {
				limit = 90;
				target = 30;
			}
			int l = target + opponents[i + 1].getFeedAmount() / 8;
			paceLimits[i] = rng.nextInt() % 7 + limit;
			paceTargets[i] = rng.nextInt() % 7 + l;
		}
		if (paceStages[i] > 1) {
			paceLimits[i] = 110;
			paceTargets[i] = 100;
		}
	}

	/**
	 * Each time a rival passes its limit, its stage goes up and new limits are set for that stage.
	 */
	void updatePace() {
		for (int i = 0; i < 3; i++)
			if (paceRival(i)) {
				paceStages[i]++;
				updatePaceRange(i);
			}
	}

	/**
	 * Sets each rival's starting limit and target from the same trackSeconds tiers. nextInt() % 4
	 * equals 1 for about one value in eight, giving a +20 target; failing that, a second draw gives
	 * -12 at the same odds. With trackSeconds 1000 and agility 64: limit 50 and target 51 + 8 = 59
	 * before the random shifts.
	 */
	public void rollPaceRanges() {
		for (int i = 0; i < 3; i++) {
			paceStages[i] = 0;
			int k1;
			int l1;
			if (trackSeconds > 900) {
				k1 = 50;
				l1 = 51;
			} else {
				k1 = 46;
				l1 = 52;
			}
			if (trackSeconds > 1200) {
				k1 = 50;
				l1 = 37;
			}
			if (trackSeconds > 1600) {
				k1 = 60;
				l1 = 25;
			}
			// feedAmount / 8 is added to the target, so 64 adds 8.
			int i2 = l1 + opponents[i + 1].getFeedAmount() / 8;
			if (rng.nextInt() % 4 == 1)
				i2 += 20;
			else if (rng.nextInt() % 4 == 1)
				i2 -= 12;
			paceLimits[i] = rng.nextInt() % 7 + k1;
			paceTargets[i] = rng.nextInt() % 7 + i2;
		}

	}

	/**
	 * Keys are ignored until the first frame has run; menu screens and the two race screens each
	 * have their own handler.
	 */
	public void onKey(int event, int keyCode) {
		synchronized (this) {
			if (running) {
				if (state < 50)
					handleMenuKey(event, keyCode);
				if (state == SCREEN_RACE)
					handleRaceKey(event, keyCode);
				else if (state == SCREEN_TUTORIAL)
					handleTutorialKey(event, keyCode);
			}
		}
	}

	int cheatStep;
	int secretStep;

	// Two key sequences: one adds bonus money on screen 6, the other starts the endgame
	void checkSecretCode(int keyCode) {
		// A counter at -1 disables its sequence. startEndgame sets cheatStep to -1, and resetGame
		// sets both counters back to 0. A wrong key restarts a sequence from its first step. Both
		// counters are part of the saved state.
		if (cheatStep != -1 && state == 6) {
			switch (cheatStep) {
			case 0:
				if (keyCode == Display.KEY_NUM3)
					cheatStep++;
				else
					cheatStep = 0;
				break;

			case 1:
				if (keyCode == Display.KEY_NUM6)
					cheatStep++;
				else
					cheatStep = 0;
				break;

			case 2:
				if (keyCode == Display.KEY_NUM5)
					cheatStep++;
				else
					cheatStep = 0;
				break;

			case 3:
				if (keyCode == Display.KEY_NUM5)
					cheatStep++;
				else
					cheatStep = 0;
				break;

			case 4:
				if (keyCode == Display.KEY_NUM2)
					cheatStep++;
				else
					cheatStep = 0;
				break;

			case 5:
				if (keyCode == Display.KEY_NUM7)
					cheatStep++;
				else
					cheatStep = 0;
				break;
			}
			if (cheatStep >= 6)
				addBonus();
		}
		if (secretStep != -1) {
			switch (secretStep) {
			case 0:
				if (keyCode == Display.KEY_NUM8)
					secretStep++;
				else
					secretStep = 0;
				break;

			case 1:
				if (keyCode == Display.KEY_NUM4)
					secretStep++;
				else
					secretStep = 0;
				break;

			case 2:
				if (keyCode == Display.KEY_NUM3)
					secretStep++;
				else
					secretStep = 0;
				break;

			case 3:
				if (keyCode == Display.KEY_NUM2)
					secretStep++;
				else
					secretStep = 0;
				break;

			case 4:
				if (keyCode == Display.KEY_NUM8)
					secretStep++;
				else
					secretStep = 0;
				break;

			case 5:
				if (keyCode == Display.KEY_NUM7)
					secretStep++;
				else
					secretStep = 0;
				break;
			}
			if (secretStep >= 6)
				startEndgame();
		}
	}

	private void handleMenuKey(int event, int keyCode) {
		// Menus act only on key release.
		if (Display.KEY_RELEASED_EVENT == event) {
			checkSecretCode(keyCode);
			// Key 9 toggles sound on any menu screen, playing the intro again when turned on.
			if (keyCode == Display.KEY_NUM9) {
				soundOn = !soundOn;
				if (soundOn)
					startSound(1, 1);
				else
					stopSound();
			}
			// On the listed screens the right soft key or left goes back to prevState.
			if ((keyCode == Display.KEY_SOFT_RIGHT || keyCode == Display.KEY_LEFT) && (state == 9 || state == 4 || state == 10 ||
					state == 8 || state == SCREEN_TUTORIAL))
				changeState(prevState);
			if (keyCode == Display.KEY_UP) {
				selectedIndex--;
				// Moving up scrolls only when the selection leaves the top of the window. Moving
				// down sets viewBottom to the selection, because viewBottom marks the window's
				// bottom row.
				if (selectedIndex + (visibleRows() - 1) < viewBottom) {
					viewBottom--;
					if (viewBottom < 0)
						viewBottom = 0;
				}
				if (selectedIndex < 0)
					selectedIndex = 0;
			}
			// Moving down clamps to the last row and puts that row at the bottom of the window.
			if (keyCode == Display.KEY_DOWN) {
				selectedIndex++;
				if (selectedIndex > listCount - 1)
					selectedIndex = listCount - 1;
				viewBottom = selectedIndex;
			}
			// List type 2 has no rows, so fire goes to actionMap[0] whatever the selection,
			// without the click sound.
			if (listType == 2) {
				if (keyCode == Display.KEY_FIRE || keyCode == Display.KEY_SOFT_LEFT)
					changeState(actionMap[0]);
			} else if (keyCode == Display.KEY_FIRE || keyCode == Display.KEY_SOFT_LEFT) {
				startSound(4, 1);
				// A row with no screen in actionMap runs handleSelect with its index instead.
				if (actionMap[selectedIndex] > -1)
					changeState(actionMap[selectedIndex]);
				else
					handleSelect(selectedIndex);
			}
		}
	}

	private void changeState(int newState) {
		synchronized (this) {
			prevState = state;
			state = newState;
			switch (state) {

			case 0:
				// Title screen: fire leads to screen 1.
				setMenu(0, 2, 24);
				setMenuAction(0, 1);
				break;

			case 1:
				// The first time screen 1 is shown, titleImage is replaced with "/title_s" and the
				// splash is freed; later visits skip this.
				if (splashImage != null) {
					try {
						titleImage = GameMidlet.loadImage("/title_s");
					} catch (Exception exception) {
					}
					splashImage.dispose();
					splashImage = null;
					System.gc();
				}
				prepareMenuImages();
				// A player who cannot afford anything starts over.
				if (!canAffordAny())
					resetGame();
				// After winning the final race, a fresh game is saved and stateLoaded is cleared
				// so resumeGame reads that fresh save.
				if (phase >= 9 && finishPlace == 1) {
					try {
						resetGame();
						saveState(1);
						stateLoaded = false;
					} catch (Exception e) {
					}
				}
				resumeGame();
				// Main menu rows: 0 quick race, 1 starter choice or the cup screen depending on
				// whether a pet is owned, 2 tutorial, 3 quit through handleSelect.
				setMenu(4, 1, 48);
				setMenuAction(0, 4);
				if (ownedIds[0] == -1)
					setMenuAction(1, 11);
				else
					setMenuAction(1, 5);
				setMenuAction(2, SCREEN_TUTORIAL);
				break;

			case SCREEN_SETUP:
				prepareMenuImages();
				// No rows: fire starts the race.
				setMenu(0, 2, 48);
				setMenuAction(0, SCREEN_RACE);
				break;

			case 4:
				// Row 0 goes back; rows 1 to 3 reach handleSelect as the level.
				setMenu(4, 1, 24);
				setMenuAction(0, 1);
				break;

			case 5:
				// After the career is won the cup screen leads to the main menu; otherwise to the
				// hub.
				if (phase >= 9 && finishPlace == 1) {
					setMenu(0, 2, 24);
					setMenuAction(0, 1);
					break;
				}
				setMenu(0, 2, 24);
				setMenuAction(0, 6);
				break;

			case 6:
				prepareMenuImages();
				resumeGame();
				// With a rival: rows 0 shop, 1 sell, 2 race through handleSelect when money is 0
				// or more, then an upgrade row only with at least 8 coins and no upgrade since the
				// last race, and a quit row last. In debt the race row gives way to quit. Without
				// a rival: shop and quit.
				if (rivalIds[0] != -1) {
					if (money >= 0) {
						if (money >= 8 && upgradeCount == 0) {
							setMenu(5, 1, 48);
							setMenuAction(3, 12);
							setMenuAction(4, 10);
						} else {
							setMenu(4, 1, 48);
							setMenuAction(3, 10);
						}
					} else {
						setMenu(3, 1, 48);
						setMenuAction(2, 10);
					}
					setMenuAction(0, 9);
					setMenuAction(1, 8);
				} else {
					setMenu(2, 1, 48);
					setMenuAction(0, 9);
					setMenuAction(1, 10);
				}
				break;

			case 7:
				setMenu(0, 2, 48);
				setMenuAction(0, 1);
				break;

			case 8:
				// Sell screen: row 0 back to the hub, row 1 through handleSelect.
				setMenu(2, 3, 24);
				setMenuAction(0, 6);
				break;

			case 9:
				// Shop: row 0 back, rows 1 to 16 stand for ids 0 to 15.
				setMenu(17, 3, 24);
				setMenuAction(0, 6);
				break;

			case 10:
				// Quit menu: row 0 back, row 1 saves and leaves through handleSelect, row 2 asks
				// whether to start over.
				setMenu(3, 1, 24);
				setMenuAction(0, 6);
				setMenuAction(2, 13);
				break;

			case 11:
				// Starter choice: row 0 back to the main menu, rows 1 to 14 stand for ids 0 to 13.
				setMenu(15, 3, 24);
				setMenuAction(0, 1);
				break;

			case 12:
				// Upgrade: row 0 back, rows 1 to 3 boost speed, power or technique.
				setMenu(4, 1, 24);
				setMenuAction(0, 6);
				break;

			case 13:
				// Start over: row 0 back, row 1 resets through handleSelect.
				setMenu(2, 1, 24);
				setMenuAction(0, 6);
				break;

			case SCREEN_RESULT:
				prepareMenuImages();
				if (quickRace) {
					setMenu(0, 2, 24);
					setMenuAction(0, 1);
				} else if (finishPlace == 1) {
					if (finishPlace == 1)
						try {
							startSound(1, 1);
						} catch (Exception e) {
						}
					setMenu(0, 2, 24);
					setMenuAction(0, 5);
				} else {
					// Losing uses the taller header. Being broke ends the game; a final-series
					// loss lowers phase by one, so phase 8 falls to 7 and the next race from the
					// hub is a normal round.
					setMenu(0, 2, 48);
					if (!canAffordAny())
						setMenuAction(0, 7);
					else if (isFinalRound()) {
						phase--;
						setMenuAction(0, 5);
					} else {
						setMenuAction(0, 6);
					}
				}
				break;

			case SCREEN_TUTORIAL:
				// Cards are freed and boot and tutorial images loaded before startRound, which
				// sees state SCREEN_TUTORIAL.
				ensureLoaded();
				stepCounter = 0;
				startRound();
				break;

			case SCREEN_RACE:
				prepareRaceImages();
				break;
			}
		}
	}

	/**
	 * On screens 9 and 11, the selected row stands for id row - 1, row 0 being the back row.
	 */
	private synchronized void handleSelect(int row) {
		switch (state) {
		case 1:
			quit();
			break;

		case 4:
			startRaceWithLevel(row);
			break;

		case 6:
			// Each final-series entry starts again at rank 1 with prize 100.
			if (isFinalRound()) {
				resetCareer();
				startRace();
			} else {
				startRound();
			}
			break;

		case 8:
			if (row == 1) {
				// With the rival position empty this row opens the shop; otherwise it sells the
				// rival for shopPrice and records the id in lastOwned for the next purchase to
				// hand to a computer pair.
				if (rivalIds[0] == -1) {
					changeState(9);
				} else {
					money += shopPrice(rivalIds[0]);
					lastOwned = rivalIds[0];
					rivalIds[0] = -1;
					changeState(6);
				}
			}
			break;

		case 9:
			// A purchase needs the price within freeMoney and an id not already in slot 0;
			// otherwise the row does nothing and the shop stays open.
			if (priceOf(row - 1) <= freeMoney() && ownedIds[0] != row - 1 && rivalIds[0] != row - 1) {
				if (ownedIds[0] == -1) {
					// The computer pair that held the bought id takes savedRivalSlot instead.
					// After resetGame, buying id 5 puts 0 into rivalIds[2] where 5 was, so each id
					// stays in one slot.
					replaceOwnerSlot(row - 1, savedRivalSlot);
					ownedIds[0] = row - 1;
					money -= priceOf(row - 1);
					if (lastOwned == row - 1)
						lastOwned = savedRivalSlot;
					savedRivalSlot = -1;
				} else if (rivalIds[0] == -1) {
					// A rival purchase hands the last sold or freed id to the pair that loses the
					// bought one.
					replaceOwnerSlot(row - 1, lastOwned);
					rivalIds[0] = row - 1;
					money -= priceOf(row - 1);
					lastOwned = -1;
				}
				changeState(6);
			}
			break;

		case 10:
			if (row == 1) {
				try {
					saveState(1);
					stateLoaded = false;
				} catch (Exception exception) {
					System.out.println(exception.getMessage());
				}
				changeState(1);
			}
			break;

		case 11:
			// A starter is free and starts with all three stats at 17; the same hand-over as a
			// purchase keeps ids unique.
			replaceOwnerSlot(row - 1, savedRivalSlot);
			ownedIds[0] = row - 1;
			if (lastOwned == row - 1)
				lastOwned = savedRivalSlot;
			savedRivalSlot = -1;
			powerStats[row - 1] = 17;
			speedStats[row - 1] = 17;
			techStats[row - 1] = 17;
			changeState(5);
			break;

		case 12:
			boostStat(row);
			// Each upgrade costs 8 coins; upgradeCount blocks a second one until the next race.
			money -= 8;
			upgradeCount++;
			changeState(6);
			break;

		case 13:
			// Starting over resets everything and goes straight to choosing a starter.
			resetGame();
			changeState(11);
			break;
		}
	}

	private void handleRaceKey(int event, int keyCode) {
		if (Display.KEY_PRESSED_EVENT == event) {
			// Holding key 2 sets fastKey once the intro is over.
			if (keyCode == Display.KEY_NUM2 && !raceIntro)
				fastKey = true;
			// Without autoRun, key 1 accelerates up to speed 60; pressing it above 60 switches to
			// autoRun, where releases of the prompted key drive the pet.
			if (keyCode == Display.KEY_NUM1 && !autoRun && !raceIntro) {
				if (opponents[0].getSpeed() <= 60) {
					opponents[0].accelerate();
					updateTickTime();
				} else {
					autoRun = true;
				}
				pressTime = System.currentTimeMillis();
				keyHeld = true;
			}
		}
		if (Display.KEY_RELEASED_EVENT == event) {
			if (keyCode == Display.KEY_NUM2)
				fastKey = false;
			if (keyCode == Display.KEY_NUM1)
				keyHeld = false;
			// Quitting counts as last place: a career race costs a penalty and shows the result, a
			// quick race returns to the main menu.
			if (keyCode == Display.KEY_NUM0 || keyCode == Display.KEY_SOFT_RIGHT) {
				finishPlace = 4;
				if (!quickRace) {
					penalizeMoney();
					changeState(SCREEN_RESULT);
				} else {
					changeState(1);
				}
			}
			if (autoRun) {
				// Releasing the prompted key accelerates and delays decay; any other key released
				// slows the pet.
				if (startKey == keyCode) {
					opponents[0].accelerate();
					pressTime = System.currentTimeMillis();
					updateTickTime();
				} else {
					opponents[0].decelerate();
				}
				// Taking the sign off nextInt() % 4 gives 0 to 3 at even odds; 0 keeps the current
				// key, so it stays the same one time in four before any change.
				int l = rng.nextInt() % 4;
				if (l < 0)
					l = -l;
				if (l == 1)
					startKey = Display.KEY_NUM1;
				if (l == 2)
					startKey = Display.KEY_NUM2;
				if (l == 3)
					startKey = Display.KEY_NUM3;
			}
		}
	}

	private void handleTutorialKey(int event, int keyCode) {
		if (Display.KEY_RELEASED_EVENT == event)
			if (keyCode == Display.KEY_NUM0 || keyCode == Display.KEY_SOFT_RIGHT)
				changeState(1);
	}

	private int rowX(int i) {
		// Rows are 112 px wide and centred; the row index plays no part.
		return (getScreenWidth() - rowWidth(0)) / 2;
	}

	private int rowY(int i) {
		int j = listY;
		// Adds each row's height plus a 2 px gap from the first visible row: in list type 3 row 2
		// sits at listY + 16 + 2 + 32 + 2 = listY + 52 when the window starts at 0.
		for (int k = firstVisibleIndex(); k < i; k++) {
			j += rowHeight(k);
			j += 2;
		}

		// Short screens move the five-row hub and the main menu up to fit.
		if (state == 6 && listCount == 5 && getScreenHeight() < 132)
			j -= 8;
		if (state == 1 && getScreenHeight() <= 132)
			j -= 5;
		return j;
	}

	/**
	 * viewBottom is the lowest row kept in view, so the window starts visibleRows - 1 above it:
	 * with viewBottom 6 and 5 visible rows, rows 2 to 6 show. The result is never negative.
	 */
	private int firstVisibleIndex() {
		int i = viewBottom + 1 - visibleRows();
		if (i < 0)
			return 0;
		else
			return i;
	}

	private int visibleRows() {
		// Type 3 lists with tall rows fit 5 rows above 196 px, 4 above 162 px, else 3.
		if (listType == 3) {
			if (getScreenHeight() > 196)
				return 5;
			if (getScreenHeight() > 162)
				return 4;
			else
				return 3;
		} else {
			return 5;
		}
	}

	private int rowWidth(int i) {
		return 112;
	}

	private int rowHeight(int i) {
		// In type 3 lists row 0 is the 16 px back row and the rest are 32 px cards.
		if (listType == 3 && i > 0)
			return 32;
		else
			return 16;
	}

	private boolean isRowVisible(int i) {
		if (i >= firstVisibleIndex() && i < firstVisibleIndex() + visibleRows())
			return true;
		else
			return false;
	}

	private int menuCountValue() {
		return listCount;
	}

	/**
	 * Clears selection, scrolling and all actions, so setMenuAction calls must come after it.
	 */
	private void setMenu(int count, int type, int y) {
		listType = type;
		listCount = count;
		listY = y;
		selectedIndex = 0;
		viewBottom = 0;
		for (int l = 0; l < 20; l++)
			actionMap[l] = -1;

	}

	void setMenuAction(int row, int action) {
		actionMap[row] = action;
	}

	private boolean isNotRunning() {
		return !running;
	}

	public void paint(Graphics g) {
		synchronized (this) {
			if (isNotRunning()) {
				g.setColor(Graphics.getColorOfRGB(0, 0, 0));
				g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
				if (splashImage != null) {
					// Centres the splash: width / 2 - w + w / 2 equals width / 2 - w / 2 for even
					// w.
					int i = getScreenWidth() / 2 - splashImage.getWidth() + splashImage.getWidth() / 2;
					g.drawImage(splashImage, i, 20);
				}
				return;
			}
			// The menu frame is drawn first and each screen paints over it.
			if (state < 50 && (listCount > 0 || listType == 3))
				drawMenu(g);
			switch (state) {

			case 0: drawTitleScreen(g); break;

			case 1:	drawTitleText(g); break;

			case SCREEN_SETUP:	drawSetup(g); break;

			case 4:	drawQuickRaceTitle(g); break;

			case 5:	drawRankBar(g); break;

			case 6: drawPairPanel(g); break;

			case 7:	drawGameOver(g); break;

			case 8:	drawStatusOnly(g); break;

			case 9:	drawCounterOnly(g); break;

			case 10: drawQuitBanner(g); break;

			case 11: drawStarterBanner(g); break;

			case 12: drawUpgradeBanner(g); break;

			case 13: drawStartOverBanner(g); break;

			case SCREEN_RESULT: drawResult(g); break;

			case SCREEN_TUTORIAL: drawTutorial(g); break;

			case SCREEN_RACE: drawRaceScene(g);	break;

			}
			// The sound icon blinks at the bottom of the title and main menu screens.
			if ((state == 0 || state == 1) && blinkPhase) {
				int j = (getScreenWidth() - menuImages[36].getWidth()) / 2;
				if (soundOn)
					g.drawImage(menuImages[36], j, getScreenHeight() - menuImages[36].getHeight());
				else
					g.drawImage(menuImages[37], j, getScreenHeight() - menuImages[37].getHeight());
			}
		}
	}

	private void drawQuitBanner(Graphics g) {
		g.drawImage(menuImages[12], getScreenWidth() / 2 - menuImages[12].getWidth() / 2, 5);
	}

	private void drawStarterBanner(Graphics g) {
		g.drawImage(menuImages[35], getScreenWidth() / 2 - menuImages[35].getWidth() / 2, 5);
	}

	private void drawUpgradeBanner(Graphics g) {
		g.drawImage(menuImages[31], getScreenWidth() / 2 - menuImages[31].getWidth() / 2, 5);
	}

	private void drawStartOverBanner(Graphics g) 
	{
		g.drawImage(menuImages[22], getScreenWidth() / 2 - menuImages[22].getWidth() / 2, 5);
	}

	void drawBackdrop(Graphics g) 
	{
		// Dark fill with green bands, each side band one sixth of the screen wide, plus thin lines
		// inside them.
		int i = getScreenWidth() / 6;
		g.setColor(Graphics.getColorOfRGB(10, 10, 10));
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(Graphics.getColorOfRGB(0, 60, 0));
		g.fillRect(0, 0, i, getScreenHeight());
		g.fillRect(i + 2, 0, 3, getScreenHeight());
		g.fillRect(i + 8, 0, 1, getScreenHeight());
		g.fillRect(getScreenWidth() - i, 0, getScreenWidth(), getScreenHeight());
		g.fillRect(getScreenWidth() - i - 5, 0, 3, getScreenHeight());
		g.fillRect(getScreenWidth() - i - 9, 0, 1, getScreenHeight());
	}

	void drawMenu(Graphics g) 
	{
		drawBackdrop(g);
		// With listY above 24 the header bar is drawn tall.
		if (listCount > 0)
			drawTopBar(g, listY > 24, 0);
		if (listCount > 0) {
			for (int i = 0; i < listCount; i++)
				if (isRowVisible(i))
					drawCard(g, i, rowX(i), rowY(i), rowWidth(i), rowHeight(i));

		}
		// Scroll marks blink: one at the top when rows are hidden above, one under the last shown
		// row when rows are hidden below.
		if (blinkPhase) {
			if (firstVisibleIndex() > 0) {
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				g.drawLine(getScreenWidth() - 4, listY, getScreenWidth() - 4, listY);
				g.drawLine(getScreenWidth() - 5, listY + 1, getScreenWidth() - 3, listY + 1);
				g.drawLine(getScreenWidth() - 6, listY + 2, getScreenWidth() - 2, listY + 2);
			}
			if (firstVisibleIndex() + visibleRows() < menuCountValue()) {
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				int j = rowY(firstVisibleIndex() + visibleRows() - 1) + rowHeight(firstVisibleIndex() + visibleRows() - 1);
				g.drawLine(getScreenWidth() - 4, j, getScreenWidth() - 4, j);
				g.drawLine(getScreenWidth() - 5, j - 1, getScreenWidth() - 3, j - 1);
				g.drawLine(getScreenWidth() - 6, j - 2, getScreenWidth() - 2, j - 2);
			}
		}
	}

	/**
	 * Gauges are 20 px wide and show stat / 2, so a capped 40 fills them. blinkStat picks the
	 * blinking gauge (1 speed, 2 power, 3 technique); any other value shows all three steadily.
	 */
	void drawStatBox(Graphics g, int id, int x, int y, int blinkStat) 
	{
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(x, y, 22, 12);
		drawGauge(g, x + 1, y + 1, 20, speedStats[id] / 2, Graphics.getColorOfRGB(255, 0, 0), blinkStat == 1 && blinkPhase || blinkStat != 1);
		drawGauge(g, x + 1, y + 5, 20, powerStats[id] / 2, Graphics.getColorOfRGB(0, 255, 0), blinkStat == 2 && blinkPhase || blinkStat != 2);
		drawGauge(g, x + 1, y + 9, 20, techStats[id] / 2, Graphics.getColorOfRGB(120, 180, 255), blinkStat == 3 && blinkPhase || blinkStat != 3);
	}

	void drawPlainStatBox(Graphics g, int id, int x, int y) 
	{
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(x, y, 22, 12);
		drawGauge(g, x + 1, y + 1, 20, speedStats[id] / 2, Graphics.getColorOfRGB(255, 0, 0), true);
		drawGauge(g, x + 1, y + 5, 20, powerStats[id] / 2, Graphics.getColorOfRGB(0, 255, 0), true);
		drawGauge(g, x + 1, y + 9, 20, techStats[id] / 2, Graphics.getColorOfRGB(120, 180, 255), true);
	}

	void drawCard(Graphics g, int row, int x, int y, int width, int height) 
	{
		// Cards are 14 tiles of 8 px: a left cap, 12 middle tiles and a right cap at x + 104. Rows
		// of 16 px use two tile rows, taller rows four.
		g.drawImage(tileTopLeft, x, y);
		if (height <= 16)
			g.drawImage(tileBottomLeft, x, y + 8);
		else {
			g.drawImage(tileLeft, x, y + 8);
			g.drawImage(tileLeft, x, y + 16);
			g.drawImage(tileBottomLeft, x, y + 24);
		}
		int j1 = 1;
		while (j1 <= 12) {
			g.drawImage(tileTop, x + j1 * 8, y);
			if (height <= 16)
				g.drawImage(tileBottom, x + j1 * 8, y + 8);
			else {
				g.drawImage(tileFill, x + j1 * 8, y + 8);
				g.drawImage(tileFill, x + j1 * 8, y + 16);
				g.drawImage(tileBottom, x + j1 * 8, y + 24);
			}
			j1++;
		}
		g.drawImage(tileTopRight, x + j1 * 8, y);
		if (height <= 16) {
			g.drawImage(tileBottomRight, x + j1 * 8, y + 8);
		} else {
			g.drawImage(tileRight, x + j1 * 8, y + 8);
			g.drawImage(tileRight, x + j1 * 8, y + 16);
			g.drawImage(tileBottomRight, x + j1 * 8, y + 24);
		}
		// Drawing any card flips blinkPhase every 500 ms, which drives the menu cursor and all
		// menu blinking.
		if (nextEventTime + 500L < System.currentTimeMillis()) {
			blinkPhase = !blinkPhase;
			nextEventTime = System.currentTimeMillis();
		}
		if (selectedIndex == row && blinkPhase)
			g.drawImage(cursorOn, x + 8, y + height / 2 - 4);
		else
			g.drawImage(cursorOff, x + 8, y + height / 2 - 4);
		drawCardExtra(g, row, x + 16, y, width, height);
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		Image image = menuIconFor(row);
		if (image != null) {
			// Icons shorter than 8 px are pushed down so their bottoms line up at y + 11.
			int l1 = 8 - image.getHeight();
			if (l1 < 0)
				l1 = 0;
			g.drawImage(image, x + 20, y + 3 + l1);
		}
	}

	void drawCardExtra(Graphics g, int row, int x, int y, int width, int height) 
	{
		switch (state) {

		default:
			break;

		// Sell row: with a rival, its stats, resale price and card; without one, a prompt image
		// and placeholder card 17.
		case 8:
			if (row == 1)
				if (rivalIds[0] > -1) {
					int j1 = rowX(row) + rowWidth(row) - 25;
					drawPlainStatBox(g, rivalIds[0], j1, y + 9);
					g.drawImage(menuImages[5], x + 3, y + 4);
					g.drawImage(imgCoins, x + 2, y + 17);
					g.setColor(Graphics.getColorOfRGB(255, 255, 255));
					g.drawString((new StringBuffer("")).append(shopPrice(rivalIds[0])).toString(), x + 15, y + 30);
					g.drawImage(images[rivalIds[0]], x + 40, y + 2);
				} else {
					g.drawImage(menuImages[2], x + 3, y + 12);
					g.drawImage(images[17], x + 40, y + 2);
				}
			break;

		case 9:
			// Shop rows show id row - 1 with its stats, price and card; menuImages[24] marks an id
			// already in slot 0, and menuImages[2] one that freeMoney covers.
			if (row > 0) {
				drawPlainStatBox(g, row - 1, rowX(row) + rowWidth(row) - 25, y + 9);
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				if (ownedIds[0] == row - 1 || rivalIds[0] == row - 1)
					g.drawImage(menuImages[24], x - 11, y + 2);
				else if (priceOf(row - 1) <= freeMoney())
					g.drawImage(menuImages[2], x + 3, y + 2);
				g.drawImage(imgCoins, x + 2, y + 17);
				g.drawString((new StringBuffer("")).append(priceOf(row - 1)).toString(), x + 15, y + 30);
				g.drawImage(images[row - 1], x + 40, y + 2);
			}
			break;

		case 11:
			if (row > 0) {
				g.drawImage(menuImages[30], x + 4, y + 10);
				g.drawImage(images[row - 1], x + 40, y + 2);
			}
			break;

		case 12:
			// Upgrade rows show the fixed 8-coin cost.
			if (row > 0) {
				int l1 = rowX(row) + rowWidth(row) - 45;
				g.drawImage(imgCoins, l1, y + 2);
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				g.drawString("8", l1 + 14, y + 15);
			}
			break;
		}
	}

	
	Image menuIconFor(int i) {
		switch (state) {

		case 1:
			if (i == 0)
				return menuImages[1];
			if (i == 1)
				return menuImages[3];
			if (i == 2)
				return menuImages[0];
			if (i == 3)
				return menuImages[4];

		case 4:
			if (i == 0)
				return menuImages[26];
			if (i == 1)
				return menuImages[6];
			if (i == 2)
				return menuImages[7];
			if (i == 3)
				return menuImages[8];

		// These icons follow the row order set for screen 6 in changeState, including its money
		// and upgrade checks.
		case 6:
			if (rivalIds[0] != -1) {
				if (i == 0)
					return menuImages[20];
				if (i == 1)
					return menuImages[25];
				if (money >= 0) {
					if (i == 2) {
						if (isFinalRound())
							return menuImages[21];
						else
							return menuImages[13];
					}
					if (i == 3) {
						if (money >= 8 && upgradeCount == 0)
							return menuImages[31];
						else
							return menuImages[12];
					}
					if (i == 4)
						return menuImages[12];
				} else if (i == 2)
					return menuImages[12];
			} else {
				if (i == 0)
					return menuImages[20];
				if (i == 1)
					return menuImages[12];
			}
			break;

		case 8:
			if (i == 0)
				return menuImages[26];

		case 9:
			if (i == 0)
				return menuImages[26];
			break;

		case 10:
			if (i == 0)
				return menuImages[26];
			if (i == 1)
				return menuImages[15];
			if (i == 2)
				return menuImages[14];
			break;

		case 11:
			if (i == 0)
				return menuImages[26];
			break;

		case 12:
			if (i == 0)
				return menuImages[26];
			if (i == 1)
				return menuImages[32];
			if (i == 2)
				return menuImages[33];
			if (i == 3)
				return menuImages[34];
			break;

		case 13:
			if (i == 0)
				return menuImages[10];
			if (i == 1)
				return menuImages[11];
			break;
		}
		return null;
	}

	void drawTitleScreen(Graphics g) {
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		g.setColor(Graphics.getColorOfRGB(0, 60, 0));
		g.fillRect(0, 10, getScreenWidth(), 1);
		g.fillRect(0, 13, getScreenWidth(), 3);
		g.fillRect(0, 18, getScreenWidth(), 12);
		g.fillRect(0, 58 + titleImage.getHeight(), getScreenWidth(), 12);
		g.fillRect(0, 72 + titleImage.getHeight(), getScreenWidth(), 3);
		g.fillRect(0, 77 + titleImage.getHeight(), getScreenWidth(), 1);
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(0, 30, getScreenWidth(), titleImage.getHeight());
		int i = getScreenWidth() / 2 - titleImage.getWidth() + titleImage.getWidth() / 2;
		g.drawImage(titleImage, i, 58);
		g.drawImage(titleImage, i - titleImage.getWidth(), 58);
		g.drawImage(titleImage, i + titleImage.getWidth(), 58);

		int k;
		// Draws the 16 cards twice at 28 px spacing; since the offset wraps at 448 = 16 * 28, the
		// strip scrolls without a gap.
		for (k = 0; k < 16; k++)
			g.drawImage(images[k], k * 28 - prize, 30);

		for (; k < 32; k++)
			g.drawImage(images[k - 16], k * 28 - prize, 30);

		// The strip moves 1 px every 20 ms.
		if (nextEventTime < System.currentTimeMillis()) {
			prize++;
			if (prize > 447)
				prize = 0;
			nextEventTime = System.currentTimeMillis() + 20L;
		}
		if (nextTick < System.currentTimeMillis()) {
			nextTick = System.currentTimeMillis() + 500L;
			blinkPhase = !blinkPhase;
		}
	}

	void drawTutorial(Graphics g) {
		if (hasTutorialImages())
		{
			// The view sits 32 px behind the player's position.
			int i = opponents[0].getPosition() - 32;
			scenery.draw(g, i);
			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			drawRacer(g, 0, 0);
			drawHud(g, stepCounter);
			if (stepCounter > 0 && stepCounter < 7)
				g.drawImage(tutorialImages[stepCounter - 1], 22, 60);
			// Every 350 ms the demo pet speeds up and a new key prompt is drawn as in
			// handleRaceKey.
			if (nextEventTime < System.currentTimeMillis()) {
				nextEventTime = System.currentTimeMillis() + 350L;
				blinkPhase = !blinkPhase;
				opponents[0].accelerate();
				int j = rng.nextInt() % 4;
				if (j < 0)
					j = -j;
				if (j == 1)
					startKey = Display.KEY_NUM1;
				if (j == 2)
					startKey = Display.KEY_NUM2;
				if (j == 3)
					startKey = Display.KEY_NUM3;
			}
			// Stages 1 to 3 last 10.8 s and later ones 8.9 s; stage 3 turns on autoRun to show the
			// key prompt, stage 4 turns it off and stage 7 returns to the main menu.
			if (pressTime < System.currentTimeMillis()) {
				stepCounter++;
				if (stepCounter <= 3)
					pressTime = System.currentTimeMillis() + 10800L;
				else
					pressTime = System.currentTimeMillis() + 8900L;
				if (stepCounter == 3)
					autoRun = true;
				if (stepCounter == 4)
					autoRun = false;
				if (stepCounter == 7)
					changeState(1);
			}
			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			// Everything below y 128 is blanked, since the tutorial uses only the top area.
			g.fillRect(0, 128, getScreenWidth(), getScreenHeight() - 128);
		}
	}

	void drawTitleText(Graphics g) {
		int i = getScreenWidth() / 2 - titleImage.getWidth() + titleImage.getWidth() / 2;
		g.drawImage(titleImage, i, 4);
	}

	void drawGameOver(Graphics g) {
		drawBackdrop(g);
		drawTopBar(g, true, 0);
		drawHudBar(g);
		g.drawImage(menuImages[17], getScreenWidth() / 2 - menuImages[17].getWidth() + menuImages[17].getWidth() / 2, 16);
		if (nextEventTime < System.currentTimeMillis()) {
			nextEventTime = System.currentTimeMillis() + 500L;
			blinkPhase = !blinkPhase;
		}
	}

	void drawQuickRaceTitle(Graphics g) {
		int i = getScreenWidth() / 2 - menuImages[1].getWidth() + menuImages[1].getWidth() / 2;
		g.drawImage(menuImages[1], i, 5);
	}

	void drawRankBar(Graphics g) 
	{
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
		int i = (getScreenWidth() - 120) / 2 + 1;
		int j = 90;
		// Bottom cup k is lit once phase passes k; the cup just won blinks. At phase 3 after a
		// win, cups 0 and 1 are lit, cup 2 blinks and cups 3 and 4 are grey.
		for (int k = 0; k < 5; k++)
			if (phase > k) {
				if (phase == k + 1 && finishPlace == 1) {
					if (blinkPhase)
						g.drawImage(imgCupBottomGrey, i + k * 25, j);
					else
						g.drawImage(imgCupBottom, i + k * 25, j);
				} else {
					g.drawImage(imgCupBottom, i + k * 25, j);
				}
			} else {
				g.drawImage(imgCupBottomGrey, i + k * 25, j);
			}

		int l = getScreenWidth() / 2 - (imgCupMiddleGrey.getWidth() + imgCupMiddleGrey.getWidth() / 2) - 5;
		int i1 = j - (imgCupMiddleGrey.getHeight() + 3);
		// Middle cup j2 is lit from phase j2 + 6, with the same blink for the cup just won.
		for (int j2 = 0; j2 < 3; j2++)
			if (phase > j2 + 5) {
				if (phase == j2 + 6 && finishPlace == 1) {
					if (blinkPhase)
						g.drawImage(imgCupMiddleGrey, l + j2 * (imgCupMiddleGrey.getWidth() + 5), i1);
					else
						g.drawImage(imgCupMiddle, l + j2 * (imgCupMiddleGrey.getWidth() + 5), i1);
				} else {
					g.drawImage(imgCupMiddle, l + j2 * (imgCupMiddleGrey.getWidth() + 5), i1);
				}
			} else {
				g.drawImage(imgCupMiddleGrey, l + j2 * (imgCupMiddleGrey.getWidth() + 5), i1);
			}

		int k1 = getScreenWidth() / 2 - imgCupTopGrey.getWidth() / 2;
		int j1 = 1;
		// The top cup is lit from phase 9 and blinks right after the winning race.
		if (phase >= 9) {
			if (phase == 9 && finishPlace == 1) {
				if (blinkPhase)
					g.drawImage(imgCupTopGrey, k1, j1);
				else
					g.drawImage(imgCupTop, k1, j1);
			} else {
				g.drawImage(imgCupTop, k1, j1);
			}
		} else {
			g.drawImage(imgCupTopGrey, k1, j1);
		}
		if (nextEventTime + 500L < System.currentTimeMillis()) {
			blinkPhase = !blinkPhase;
			nextEventTime = System.currentTimeMillis();
		}
	}

	void drawPairPanel(Graphics g) 
	{
		int i = (getScreenWidth() - 107) / 2;
		// An empty player position alternates the placeholder card with a prompt image, so the gap
		// blinks; the player's own stat box blinks the stat raised last.
		if (ownedIds[0] > -1) {
			g.drawImage(images[ownedIds[0]], i, 11);
			drawStatBox(g, ownedIds[0], i + 30, 21, boostedStat);
		} else if (blinkPhase) {
			g.drawImage(images[16], i, 11);
		} else {
			g.drawImage(menuImages[2], i + 4, 20);
		}
		if (rivalIds[0] > -1) {
			g.drawImage(images[rivalIds[0]], i + 55, 11);
			drawPlainStatBox(g, rivalIds[0], i + 87, 21);
		} else if (blinkPhase) {
			g.drawImage(images[17], i + 55, 11);
		} else {
			g.drawImage(menuImages[2], i + 59, 20);
		}
		drawHudBar(g);
	}

	void drawGauge(Graphics g, int x, int y, int width, int value, int color, boolean shown) 
	{
		g.setColor(Graphics.getColorOfRGB(100, 100, 100));
		g.fillRect(x, y, width, 3);
		if (shown) {
			g.setColor(color);
			g.fillRect(x, y, value, 3);
		}
	}

	void drawCounterOnly(Graphics g) {
		drawHudBar(g);
	}

	void drawStatusOnly(Graphics g) {
		drawHudBar(g);
	}

	void drawHudBar(Graphics g) {
		g.setColor(Graphics.getColorOfRGB(255, 255, 255));
		g.drawImage(imgCoins, getScreenWidth() / 2 - 20, 1);
		// Negative money blinks by being left out on alternate phases.
		if (money >= 0 || !blinkPhase)
			g.drawString((new StringBuffer("")).append(money).toString(), getScreenWidth() / 2 - 2, 13);
		// On the shop and sell screens the corner alternates menuImages[27] with the stat box of
		// id 0.
		if (state == 9 || state == 8) {
			if (blinkPhase)
				g.drawImage(menuImages[27], getScreenWidth() - (menuImages[27].getWidth() + 8), 1);
			else
				drawPlainStatBox(g, 0, getScreenWidth() - (menuImages[27].getWidth() + 3), 5);
		}
	}

	void drawBottomPanel(Graphics g) {
		int i = 4;
		int j = 134;
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		// after the first frame only the player's corner is redrawn
		if (panelDrawn)
			g.fillRect(0, 128, 36, 32);
		else
			g.fillRect(0, 128, getScreenWidth(), getScreenHeight() - 128);
		if (!quickRace) {
			if (panelDrawn) {
				g.drawImage(imgDigit1, i + 10, j + 1);
				g.drawImage(images[ownedIds[0]], i + 2, j + 12);
			} else {
				g.drawImage(imgDigit1, i + 10, j + 1);
				g.drawImage(images[ownedIds[0]], i + 2, j + 12);
				g.drawImage(images[rivalIds[0]], i + 2, j + 41);
				// Four columns each (width - 4) / 4 apart, about 43 px on a 176 px screen, with
				// lane numbers and both cards of each pair. It reads both slot 0 ids, so the
				// player must own a pair.
				int k = i + (getScreenWidth() - 4 >> 2);
				g.drawImage(imgDigit2, k + 10, j + 1);
				g.drawImage(images[ownedIds[slotA]], k + 2, j + 12);
				g.drawImage(images[rivalIds[slotA]], k + 2, j + 41);
				if (!isFinalRound()) {
					int l = k + (getScreenWidth() - 4 >> 2);
					g.drawImage(imgDigit3, l + 10, j + 1);
					g.drawImage(images[ownedIds[slotB]], l + 2, j + 12);
					g.drawImage(images[rivalIds[slotB]], l + 2, j + 41);
					int i1 = l + (getScreenWidth() - 4 >> 2);
					g.drawImage(imgDigit4, i1 + 10, j + 1);
					g.drawImage(images[ownedIds[slotC]], i1 + 2, j + 12);
					g.drawImage(images[rivalIds[slotC]], i1 + 2, j + 41);
				}
			}
		}
		panelDrawn = true;
	}

	void drawTopBar(Graphics g, boolean tall, int yOffset) {
		int k = 0;
		int l = 0 + yOffset;
		g.drawImage(tileTopLeft, k, l);
		if (tall) {
			g.drawImage(tileLeft, k, l + 8);
			g.drawImage(tileLeft, k, l + 16);
			g.drawImage(tileLeft, k, l + 24);
			g.drawImage(tileBottomLeft, k, l + 32);
		} else {
			g.drawImage(tileLeft, k, l + 8);
			g.drawImage(tileBottomLeft, k, l + 16);
		}
		// Fills width / 8 - 1 tiles, then covers the right edge with green and a right cap at
		// width - 8. A tall bar is 5 tile rows (40 px), a short one 3 (24 px).
		int j1 = getScreenWidth() / 8 - 1;
		int i1 = 1;
		do {
			if (i1 > j1)
				break;
			g.drawImage(tileTop, k + i1 * 8, l);
			if (tall) {
				g.drawImage(tileFill, k + i1 * 8, l + 8);
				g.drawImage(tileFill, k + i1 * 8, l + 16);
				g.drawImage(tileFill, k + i1 * 8, l + 24);
				g.drawImage(tileBottom, k + i1 * 8, l + 32);
			} else {
				g.drawImage(tileFill, k + i1 * 8, l + 8);
				g.drawImage(tileBottom, k + i1 * 8, l + 16);
			}
			i1++;
		} while (true);
		if (tall) {
			g.setColor(Graphics.getColorOfRGB(0, 60, 0));
			g.fillRect(getScreenWidth() - 8, l, 8, 48);
			g.drawImage(tileTopRight, getScreenWidth() - 8, l);
			g.drawImage(tileRight, getScreenWidth() - 8, l + 8);
			g.drawImage(tileRight, getScreenWidth() - 8, l + 16);
			g.drawImage(tileRight, getScreenWidth() - 8, l + 24);
			g.drawImage(tileBottomRight, getScreenWidth() - 8, l + 32);
		} else {
			g.setColor(Graphics.getColorOfRGB(0, 60, 0));
			g.fillRect(getScreenWidth() - 8, l, 8, 24);
			g.drawImage(tileTopRight, getScreenWidth() - 8, l);
			g.drawImage(tileRight, getScreenWidth() - 8, l + 8);
			g.drawImage(tileBottomRight, getScreenWidth() - 8, l + 16);
		}
	}

	private void drawSetup(Graphics g) {
		drawBackdrop(g);
		drawTopBar(g, false, 0);
		// Career preview: track length, then the final-series rank badge or the prize, then a 120
		// px framed grid of lanes with both cards and stats per pair.
		if (!quickRace) {
			g.drawImage(menuImages[9], 7, 2);
			g.setColor(Graphics.getColorOfRGB(255, 255, 255));
			g.drawString((new StringBuffer("")).append(trackSeconds).toString(), 7, 23);
			if (isFinalRound()) {
				if (blinkPhase) {
					g.drawImage(menuImages[21], getScreenWidth() / 2 - 5, 4);
					if (rank == 1)
						g.drawImage(menuImages[19], getScreenWidth() / 2 - 5, 14);
					if (rank == 2)
						g.drawImage(menuImages[28], getScreenWidth() / 2 - 5, 14);
					if (rank == 3)
						g.drawImage(menuImages[29], getScreenWidth() / 2 - 5, 14);
				}
			} else {
				g.drawImage(menuImages[23], getScreenWidth() / 2, 2);
				g.drawString((new StringBuffer("")).append(prize).toString(), getScreenWidth() / 2 + 20, 23);
			}
			int i = (getScreenWidth() - 120) / 2;
			int j = 24;
			g.drawImage(tileTopLeft, i, j);
			int k = 0;
			while (k < 10) {
				g.drawImage(tileLeft, i, j + 8 * (k + 1));
				g.drawImage(tileRight, i + 112, j + 8 * (k + 1));
				k++;
			}
			g.drawImage(tileBottomLeft, i, j + 8 * (k + 1));
			g.drawImage(tileTopRight, i + 112, j);
			g.drawImage(tileBottomRight, i + 112, j + 8 * (k + 1));
			k = 0;
			while (k < 13) {
				g.drawImage(tileTop, i + 8 * (k + 1), j);
				for (int l = 0; l < 10; l++)
					g.drawImage(tileFill, i + 8 * (k + 1), j + 8 * (l + 1));

				g.drawImage(tileBottom, i + 8 * (k + 1), j + 88);
				k++;
			}

			i++;
			// The player's lane number blinks.
			if (blinkPhase)
				g.drawImage(imgDigit1, i + 10, j + 1);
			g.drawImage(images[ownedIds[0]], i + 2, j + 12);
			drawPlainStatBox(g, ownedIds[0], i + 5, j + 40);
			g.drawImage(images[rivalIds[0]], i + 2, j + 54);
			drawPlainStatBox(g, rivalIds[0], i + 5, j + 82);
			i += 29;
			g.drawImage(imgDigit2, i + 10, j + 1);
			g.drawImage(images[ownedIds[slotA]], i + 2, j + 12);
			drawPlainStatBox(g, ownedIds[slotA], i + 5, j + 40);
			g.drawImage(images[rivalIds[slotA]], i + 2, j + 54);
			drawPlainStatBox(g, rivalIds[slotA], i + 5, j + 82);
			// The final series shows only two lanes.
			if (!isFinalRound()) {
				i += 29;
				g.drawImage(imgDigit3, i + 10, j + 1);
				g.drawImage(images[ownedIds[slotB]], i + 2, j + 12);
				drawPlainStatBox(g, ownedIds[slotB], i + 5, j + 40);
				g.drawImage(images[rivalIds[slotB]], i + 2, j + 54);
				drawPlainStatBox(g, rivalIds[slotB], i + 5, j + 82);
				i += 29;
				g.drawImage(imgDigit4, i + 10, j + 1);
				g.drawImage(images[ownedIds[slotC]], i + 2, j + 12);
				drawPlainStatBox(g, ownedIds[slotC], i + 5, j + 40);
				g.drawImage(images[rivalIds[slotC]], i + 2, j + 54);
				drawPlainStatBox(g, rivalIds[slotC], i + 5, j + 82);
			}
			if (nextEventTime < System.currentTimeMillis()) {
				nextEventTime = System.currentTimeMillis() + 500L;
				blinkPhase = !blinkPhase;
			}
		} else {
			// A quick race shows only the track length.
			g.drawImage(menuImages[9], getScreenWidth() / 2 - menuImages[9].getWidth(), 9);
			g.setColor(Graphics.getColorOfRGB(255, 255, 255));
			g.drawString((new StringBuffer("")).append(trackSeconds).toString(), getScreenWidth() / 2 + 2, 18);
		}
	}

	private void drawResult(Graphics g) 
	{
		drawBackdrop(g);
		// Three layouts: quick-race finish, career loss with place and coins lost, and career win
		// with prize and a cup for the phase reached.
		if (quickRace) {
			drawTopBar(g, false, 0);
			int i = getScreenWidth() / 2 - menuImages[23].getWidth() / 2;
			g.drawImage(menuImages[23], i, 6);
			g.drawImage(imgCupBottom, getScreenWidth() / 2 - imgCupBottom.getWidth() / 2, 44);
		} else if (finishPlace != 1) {
			drawTopBar(g, false, 0);
			int j = getScreenWidth() / 2 - menuImages[18].getWidth() / 2 - imgDigit2.getWidth();
			g.drawImage(menuImages[18], j, 4);
			if (finishPlace == 2)
				g.drawImage(imgDigit2, j + menuImages[18].getWidth() + 3, 4);
			if (finishPlace == 3)
				g.drawImage(imgDigit3, j + menuImages[18].getWidth() + 3, 4);
			if (finishPlace == 4)
				g.drawImage(imgDigit4, j + menuImages[18].getWidth() + 3, 4);
			int k = (getScreenWidth() - 120) / 2;
			int l = 24;
			g.drawImage(tileTopLeft, k, l);
			int i1 = 0;
			while (i1 < 6) {
				g.drawImage(tileLeft, k, l + 8 * (i1 + 1));
				g.drawImage(tileRight, k + 112, l + 8 * (i1 + 1));
				i1++;
			}
			g.drawImage(tileBottomLeft, k, l + 8 * (i1 + 1));
			g.drawImage(tileTopRight, k + 112, l);
			g.drawImage(tileBottomRight, k + 112, l + 8 * (i1 + 1));
			i1 = 0;
			while (i1 < 13) {
				g.drawImage(tileTop, k + 8 * (i1 + 1), l);
				for (int j1 = 0; j1 < 6; j1++)
					g.drawImage(tileFill, k + 8 * (i1 + 1), l + 8 * (j1 + 1));

				g.drawImage(tileBottom, k + 8 * (i1 + 1), l + 56);
				i1++;
			}

			int k1 = getScreenWidth() / 2 - menuImages[16].getWidth() / 2;
			int l1 = 34;
			g.drawImage(menuImages[16], k1, l1);
			g.drawImage(imgCoins, getScreenWidth() / 2 - 15, l1 + 13);
			g.setColor(Graphics.getColorOfRGB(255, 255, 255));
			// stepCounter still holds the penalty from penalizeMoney.
			g.drawString((new StringBuffer("")).append(stepCounter).toString(), getScreenWidth() / 2, l1 + 25);
		} else {
			drawTopBar(g, false, 0);
			int i2 = getScreenWidth() / 2 - menuImages[23].getWidth() / 2;
			g.drawImage(menuImages[23], i2, 2);
			g.drawImage(imgCoins, i2, 11);
			g.setColor(Graphics.getColorOfRGB(255, 255, 255));
			g.drawString((new StringBuffer("")).append(prize).toString(), i2 + 15, 24);
			// Past the last cup the champion panel shows money, the winning pair and sparkles.
			if (phase >= 9) {
				g.drawImage(imgCupTop, getScreenWidth() / 2 - imgCupTop.getWidth() / 2, 34);
				int j2 = imgCupTop.getHeight() + 24 + 14;
				drawTopBar(g, true, j2);
				g.setColor(Graphics.getColorOfRGB(255, 255, 255));
				g.drawImage(imgCoins, 3, j2 + 15);
				g.drawString((new StringBuffer("")).append(money).toString(), 4 + imgCoins.getWidth(), j2 + 28);
				int l2 = getScreenWidth() / 2 - 4;
				g.drawImage(images[ownedIds[0]], l2, j2 + 5);
				g.drawImage(images[rivalIds[0]], l2 + images[ownedIds[0]].getWidth() + 2, j2 + 5);
				drawSparkle(g);
			}
			if (phase > 5 && phase < 9)
				g.drawImage(imgCupMiddle, getScreenWidth() / 2 - imgCupMiddle.getWidth() / 2, 44);
			if (phase <= 5)
				g.drawImage(imgCupBottom, getScreenWidth() / 2 - imgCupBottom.getWidth() / 2, 44);
		}
	}

	private void drawSparkle(Graphics g) 
	{
		int i = sparkleX;
		int j = sparkleY;
		g.setColor(sparkleColor);
		// Steps 1 to 4 grow a pixel burst; step 5 shows nothing before a new one starts.
		if (stepCounter == 1)
			g.fillRect(i, j, 1, 1);
		if (stepCounter == 2) {
			g.fillRect(i, j, 1, 1);
			g.fillRect(i - 2, j, 1, 1);
			g.fillRect(i, j - 2, 1, 1);
			g.fillRect(i, j + 2, 1, 1);
			g.fillRect(i + 2, j + 2, 1, 1);
			g.fillRect(i + 2, j, 1, 1);
		}
		if (stepCounter == 3) {
			g.fillRect(i, j - 4, 1, 1);
			g.fillRect(i - 2, j - 2, 1, 1);
			g.fillRect(i + 2, j - 2, 1, 1);
			g.fillRect(i - 4, j, 1, 1);
			g.fillRect(i, j, 1, 1);
			g.fillRect(i + 4, j, 1, 1);
			g.fillRect(i - 2, j + 2, 1, 1);
			g.fillRect(i, j + 4, 1, 1);
			g.fillRect(i + 4, j + 4, 1, 1);
		}
		if (stepCounter == 4) {
			g.fillRect(i - 2, j - 6, 1, 1);
			g.fillRect(i - 4, j - 4, 1, 1);
			g.fillRect(i, j - 2, 1, 1);
			g.fillRect(i + 4, j - 2, 1, 1);
			g.fillRect(i - 2, j, 1, 1);
			g.fillRect(i - 2, j, 1, 1);
			g.fillRect(i + 4, j, 1, 1);
			g.fillRect(i - 6, j + 2, 1, 1);
			g.fillRect(i - 4, j + 4, 1, 1);
			g.fillRect(i, j + 6, 1, 1);
			g.fillRect(i + 4, j + 6, 1, 1);
		}
		if (nextEventTime < System.currentTimeMillis()) {
			stepCounter++;
			nextEventTime = System.currentTimeMillis() + 200L;
			// A new burst switches sides, 5 to 24 px from the left or width - 30 to width - 11,
			// with y from 43 to 57. nextInt() % 4 gives red for 0 and ±1 (half the time) and green
			// or yellow a quarter each.
			if (stepCounter > 5) {
				int k = rng.nextInt() % 20;
				if (k < 0)
					k = -k;
				if (sparkleX <= 30)
					sparkleX = getScreenWidth() - 30;
				else
					sparkleX = 5;
				sparkleX += k;
				sparkleY = 50 + rng.nextInt() % 8;
				int l = rng.nextInt() % 4;
				if (l == 0 || l == -1 || l == 1)
					sparkleColor = Graphics.getColorOfRGB(255, 0, 0);
				if (l == -2 || l == 2)
					sparkleColor = Graphics.getColorOfRGB(110, 255, 110);
				if (l == -3 || l == 3)
					sparkleColor = Graphics.getColorOfRGB(255, 255, 0);
				stepCounter = 1;
			}
		}
	}

	private void drawRaceScene(Graphics g) {
		// Scenery scrolls with the player's position; the player blinks during the intro and other
		// racers are placed by their offset from the player.
		scenery.draw(g, opponents[0].getPosition());
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		if (raceIntro) {
			if (blinkPhase)
				drawRacer(g, 0, 0);
			if (nextEventTime < System.currentTimeMillis()) {
				nextEventTime = System.currentTimeMillis() + 500L;
				blinkPhase = !blinkPhase;
			}
		} else {
			drawRacer(g, 0, 0);
		}
		drawRacer(g, 1, opponents[1].getOffsetFrom(opponents[0]));
		if (!isFinalRound()) {
			drawRacer(g, 2, opponents[2].getOffsetFrom(opponents[0]));
			drawRacer(g, 3, opponents[3].getOffsetFrom(opponents[0]));
		}
		drawHud(g, 0);
		if (largeScreen)
			drawBottomPanel(g);
		else {
			g.setColor(Graphics.getColorOfRGB(0, 0, 0));
			g.fillRect(0, 128, getScreenWidth(), getScreenHeight() - 128);
		}
	}

	/**
	 * Frames cycle 0..3 at an interval set by speed: above 30 it is 300 - 2 * stride ms, then 400,
	 * 500 and 600 ms for the slower bands. A stopped racer shows frame 2. A lane is drawn at x =
	 * 28 * lane - offset and y = 14 * lane + 32 + offset / 2. Nothing is drawn until the boot
	 * images are loaded.
	 */
	void drawRacer(Graphics g, int lane, int offset) 
	{
		int speed = opponents[lane].getSpeed();
		// Frames move only once the timer expires and only for a racer with stride above 1 and
		// some speed: speed 50 with stride 40 waits 300 - 80 = 220 ms.
		if (System.currentTimeMillis() > frameTimers[lane] && opponents[lane].getStride() > 1 && speed > 0) {
			racerFrames[lane]++;
			if (racerFrames[lane] > 3)
				racerFrames[lane] = 0;
			if (speed > 30)
				frameTimers[lane] = System.currentTimeMillis() + (300 - opponents[lane].getStride() * 2);
			if (speed > 20 && speed <= 30)
				frameTimers[lane] = System.currentTimeMillis() + 400L;
			if (speed > 10 && speed <= 20)
				frameTimers[lane] = System.currentTimeMillis() + 500L;
			if (speed > 0 && speed <= 10)
				frameTimers[lane] = System.currentTimeMillis() + 600L;
		}
		if (speed == 0)
			racerFrames[lane] = 2;
		if (bootImage4 != null) {
			int x = lane * 28 - offset;
			int y = lane * 14 + 32 + (offset >> 1);
			if (racerFrames[lane] == 0)
				g.drawImage(bootImage1, x, y);
			if (racerFrames[lane] == 1)
				g.drawImage(bootImage2, x, y);
			if (racerFrames[lane] == 2)
				g.drawImage(bootImage3, x, y);
			if (racerFrames[lane] == 3)
				g.drawImage(bootImage4, x, y);
		}
	}

	/**
	 * Both bars span x 30..120. Covering 90 - speed px from the right leaves speed px of the speed
	 * bar showing, and the stamina bar shows 90 - stamina. stage is the tutorial stage: 1 to 3
	 * blink the speed bar, 4 the stamina bar, 5 the map, and 3 also the key prompt.
	 */
	private void drawHud(Graphics g, int stage) 
	{
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(0, 117, 128, 13);
		g.drawImage(imgSpeedStamina, 0, 117);
		int j = opponents[0].getSpeed();
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		// Speed 60 covers x 90 to 120, leaving 60 px of the bar from x 30.
		g.fillRect(120 - (90 - j), 117, 90 - j, 6);
		if (state == SCREEN_TUTORIAL && stage >= 1 && stage <= 3 && blinkPhase)
			g.fillRect(30, 117, 90, 6);
		int k = 90 - opponents[0].getStamina();
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		g.fillRect(120 - (90 - k), 123, 90 - k, 6);
		if (state == SCREEN_TUTORIAL && stage == 4 && blinkPhase)
			g.fillRect(30, 123, 90, 6);
		g.setColor(Graphics.getColorOfRGB(255, 0, 0));
		// The red tick at x 90 marks speed 60, where key 1 switches to autoRun.
		g.drawLine(90, 117, 90, 122);
		g.setColor(Graphics.getColorOfRGB(0, 0, 0));
		// Clears the strip right of x 120 for the map.
		g.fillRect(120, 0, 100, 128);
		if (stage != 5 || stage == 5 && blinkPhase)
			if (largeScreen) {
				// Four 4 px lanes 9 px apart span 31 px and are centred in the space right of x
				// 122: a 176 px screen starts them at 122 + 11 = 133. Ticks at 35, 60 and 85 split
				// the 100 px track in quarters.
				int l = 122 + (getScreenWidth() - 122 - 31 >> 1);
				for (int i1 = 0; i1 < 4; i1++) {
					g.setColor(Graphics.getColorOfRGB(150, 150, 150));
					g.fillRect(l, 10, 4, 100);
					g.setColor(Graphics.getColorOfRGB(100, 100, 100));
					g.drawLine(l, 35, l + 3, 35);
					g.drawLine(l, 60, l + 3, 60);
					g.drawLine(l, 85, l + 3, 85);
					if (i1 == 0)
						g.setColor(Graphics.getColorOfRGB(255, 0, 0));
					else
						g.setColor(Graphics.getColorOfRGB(255, 255, 0));
					// Marker y is position * 100 / trackSeconds, so a racer at half of
					// trackSeconds sits 50 px down the 100 px track. The narrow layout halves
					// that to a 50 px track. Negative values clamp to 0.
					int j1 = opponents[i1].getPosition() * 100 / trackSeconds;
					if (j1 < 0)
						j1 = 0;
					g.fillRect(l, 10 + j1, 4, 2);
					l += 9;
				}

			} else {
				g.setColor(Graphics.getColorOfRGB(190, 190, 190));
				g.fillRect(116, 10, 2, 50);
				g.setColor(Graphics.getColorOfRGB(255, 255, 0));
				int k1 = opponents[1].getPosition() * 100 / trackSeconds >> 1;
				if (k1 < 0)
					k1 = 0;
				g.fillRect(116, 10 + k1, 2, 2);
				k1 = opponents[2].getPosition() * 100 / trackSeconds >> 1;
				if (k1 < 0)
					k1 = 0;
				g.fillRect(116, 10 + k1, 2, 2);
				k1 = opponents[3].getPosition() * 100 / trackSeconds >> 1;
				if (k1 < 0)
					k1 = 0;
				g.fillRect(116, 10 + k1, 2, 2);
				g.setColor(Graphics.getColorOfRGB(255, 0, 0));
				k1 = opponents[0].getPosition() * 100 / trackSeconds >> 1;
				if (k1 < 0)
					k1 = 0;
				g.fillRect(116, 10 + k1, 2, 2);
			}

		// The prompt for the next key shows only while autoRun runs the race, blinking during
		// tutorial stage 3.
		if (!raceFinished && autoRun && (stage != 3 || stage == 3 && blinkPhase)) {
			if (startKey == Display.KEY_NUM1)
				g.drawImage(imgDigit1, 35, 26);
			if (startKey == Display.KEY_NUM2)
				g.drawImage(imgDigit2, 35, 26);
			if (startKey == Display.KEY_NUM3)
				g.drawImage(imgDigit3, 35, 26);
		}
	}

	/**
	 * Upgrades bought since the last race; the two race starters reset it and it is saved with the
	 * game.
	 */
	int upgradeCount;

	protected void transferState(DataInputStream datainputstream, DataOutputStream dataoutputstream) throws Exception {
		synchronized (this) {
			if (dataoutputstream != null) {
				// Reads must match this order exactly: a leading 0, money, phase, nine id pairs,
				// four counters, the player pet's three stats (zeros without a pet), upgradeCount
				// and a trailing 0, 30 shorts in all. Each value is cut to 16 bits, so money past
				// 32767 wraps.
				dataoutputstream.writeShort(0);
				dataoutputstream.writeShort(money);
				dataoutputstream.writeShort(phase);
				for (int i = 0; i < 9; i++) {
					dataoutputstream.writeShort(ownedIds[i]);
					dataoutputstream.writeShort(rivalIds[i]);
				}

				dataoutputstream.writeShort(savedRivalSlot);
				dataoutputstream.writeShort(lastOwned);
				dataoutputstream.writeShort(cheatStep);
				dataoutputstream.writeShort(secretStep);
				if (ownedIds[0] != -1) {
					dataoutputstream.writeShort(powerStats[ownedIds[0]]);
					dataoutputstream.writeShort(speedStats[ownedIds[0]]);
					dataoutputstream.writeShort(techStats[ownedIds[0]]);
				} else {
					dataoutputstream.writeShort(0);
					dataoutputstream.writeShort(0);
					dataoutputstream.writeShort(0);
				}
				dataoutputstream.writeShort(upgradeCount);
				dataoutputstream.writeShort(0);
			}
			if (datainputstream != null) {
				// The leading and trailing shorts are read and dropped.
				datainputstream.readShort();
				money = datainputstream.readShort();
				phase = datainputstream.readShort();
				for (int j = 0; j < 9; j++) {
					ownedIds[j] = datainputstream.readShort();
					rivalIds[j] = datainputstream.readShort();
				}

				savedRivalSlot = datainputstream.readShort();
				lastOwned = datainputstream.readShort();
				cheatStep = datainputstream.readShort();
				secretStep = datainputstream.readShort();
				powerStats[ownedIds[0]] = datainputstream.readShort();
				speedStats[ownedIds[0]] = datainputstream.readShort();
				techStats[ownedIds[0]] = datainputstream.readShort();
				upgradeCount = datainputstream.readShort();
				datainputstream.readShort();
			}
		}
	}

	/**
	 * Entering the race drops the tutorial images, drops the card images on small screens, and
	 * makes sure the boot images are loaded. With largeScreen the cards stay for the bottom panel.
	 */
	private void prepareRaceImages() {
		if (hasTutorialImages())
			freeTutorialImages();
		if (!largeScreen && hasCardImages())
			freeCardImages();
		if (!hasBootImages())
			loadBootImages();
	}

	/**
	 * The tutorial frees the cards even on large screens, then makes sure the boot and tutorial
	 * images are loaded.
	 */
	private void ensureLoaded() {
		if (hasCardImages())
			freeCardImages();
		if (!hasBootImages())
			loadBootImages();
		if (!hasTutorialImages())
			loadTutorialImages();
	}

	/**
	 * Menus free the tutorial images and, on small screens, the boot images before reloading the
	 * cards. Without largeScreen, cards and boot images are never held at once.
	 */
	private void prepareMenuImages() {
		if (hasTutorialImages())
			freeTutorialImages();
		if (!largeScreen && hasBootImages())
			freeBootImages();
		if (!hasCardImages())
			loadCardImages();
	}

}
