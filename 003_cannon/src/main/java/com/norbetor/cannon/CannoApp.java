/*
 * Runs a card-based foot-race game as one MIDlet. A full-screen canvas passes key presses and
 * paints to this object. A game thread, started on the first show, calls onStart once and then
 * alternates runFrame with a wait for the next paint. The integer screen selects both the drawing
 * routine in paint and the key handler in onKey; switchScreen builds each menu's rows and their
 * target screens, and handleSelect carries out rows that have no target. Eighteen cards with
 * speed, power and agility are spread in pairs over nine slots, slot 0 being the player's, and the
 * pair stats configure the four runners before each race.
 */
package com.norbetor.cannon;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The whole game is one MIDlet that is its own Screen and the Runnable of the game thread. State
 * is static and shared by the game thread (onStart, runFrame) and the UI thread (paint, onKey),
 * which synchronize on this instance.
 */
public final class CannoApp extends MIDlet implements Screen, Runnable{

    /**
     * Top y of runner 0 on the track; drawRunner places each higher runner id 14 px lower than the
     * one before.
     */
    final int firstRunnerY = 32;
    final int rowGap = 1;
    /**
     * Screen codes below 50 are menu screens driven by handleNavKey, 99 is the tutorial and 100
     * the race itself; paint and onKey both branch on this value.
     */
    static int screen = 0; // game screens
    /**
     * Set by switchScreen to the screen being left, so the back keys in handleNavKey return there.
     */
    static int previousScreen = -1;
    /**
     * Shared timestamp: the blink deadline on menus and the track, the scroll step time on the
     * title, and the start of the 1000 ms pause after a race ends.
     */
    static long blinkTime;
    static boolean blinkOn;
    /**
     * False until the first runFrame; while false, paint draws the loading screen and onKey drops
     * every key.
     */
    static boolean ready = false;
    /**
     * Target screen for each menu row, or -1 when handleSelect must carry out the row; initMenu
     * resets all 20 entries.
     */
    static int[] menuActions = new int[20];
    /**
     * Index of the highlighted menu row, kept within 0..itemCount-1 by handleNavKey.
     */
    static int cursor;
    /**
     * Last row of the visible list window; firstVisibleIndex derives the first row from it and
     * visibleCount.
     */
    static int lastVisibleRow;
    /**
     * Number of rows in the current menu; 0 for screens whose select key follows menuActions[0].
     */
    static int itemCount;
    /**
     * Top y of the first visible row, also used to choose the taller header bar when it is above
     * 24.
     */
    static int listY;
    /**
     * 1 is a plain list, 2 a screen without rows where select follows menuActions[0], 3 a card
     * list with 3 visible rows and 32 px rows after row 0.
     */
    static int menuMode;
    /**
     * Eight-pixel frame tiles (four edges, four corners and a fill) that drawMenuRow, drawTopBar
     * and the boxed screens assemble into frames.
     */
    static Image edgeLeft;
    static Image edgeTop;
    static Image edgeBottom;
    static Image edgeRight;
    static Image cornerTopLeft;
    static Image cornerTopRight;
    static Image cornerBottomRight;
    static Image cornerBottomLeft;
    static Image fillTile;
    
    /**
     * Row marker drawn at the cursor row during the blink's on phase; markerEmpty is drawn
     * otherwise.
     */
    static Image markerSelected;
    static Image markerEmpty;
    
    /**
     * Pictures t1..t36 at indices 0..35, used as screen headers and row icons.
     */
    static Image[] icons;
    /**
     * Loaded twice: once in the constructor for the loading screen, and again with the other game
     * images.
     */
    static Image titleImage;
    /**
     * True for a standalone level race; runFrame then pays no reward and changes no stage, and
     * restoreSave clears it.
     */
    static boolean levelRace;
    /**
     * True once the save has been read; quitting or winning every cup clears it so the next
     * restoreSave reads the new save.
     */
    static boolean saveRestored = false;

    /**
     * Starting stats of cards 0..17; resetBoard copies them into the live power, speed and agility
     * tables.
     */
    static short basePower[] = {17, 14, 21, 15, 24, 20, 15, 27, 19, 17, 26, 19, 27, 18, 37, 40, 12, 10};
    static short baseSpeed[] = {15, 19, 17, 21, 17, 23, 24, 19, 30, 15, 24, 36, 19, 40, 33, 40, 10, 12};
    static short baseAgility[] = {15, 15, 14, 18, 15, 15, 22, 17, 16, 35, 23, 21, 39, 32, 30, 38, 10, 12};

    /**
     * Player's balance; penalties can push it below zero, and hasAffordableCard and the team menu
     * test for that case.
     */
    static int coins;
    /**
     * Count of stage races won, 0..9; stages 1..5 fill the B cups, 6..8 the C cups and 9 the A
     * cup.
     */
    static int stage;
    /**
     * Coins paid for a race win; startStageRace draws 26..44, and setUpFinale sets 100.
     */
    static int reward;
    /**
     * Finale round counter: 0 before the finale, then 1..3 for the three head-to-head races.
     */
    static int round;
    /**
     * Live per-card stats that upgrades and the starting-card choice change; serialize persists
     * only the player's first card's values.
     */
    static short[] power = {17, 14, 21, 15, 24, 20, 15, 27, 19, 17, 26, 19, 27, 18, 37, 40, 12, 10};
    static short[] speed = {15, 19, 17, 21, 17, 23, 24, 19, 30, 15, 24, 36, 19, 40, 33, 40, 10, 12};
    static short[] agility = {15, 15, 14, 18, 15, 15, 22, 17, 16, 35, 23, 21, 39, 32, 30, 38, 10, 12};
    /**
     * Card ids per slot: slot 0 is the player's team and slots 1..8 provide rival teams; -1 marks
     * an empty place.
     */
    static int[] firstSlots = new int[9];
    static int[] secondSlots = new int[9];
    /**
     * Card ids parked outside any slot, or -1; the shop and sell code move ids between these and
     * the slots.
     */
    static int spareCard;
    static int freedCard;
    /**
     * Runner 0 is the player and 1..3 are rivals; each race setup resets all four and sets their
     * balance.
     */
    static PlayerStats[] runners;

    /**
     * Animation frame 0..3 per runner, with the time at which drawRunner may step it next.
     */
    static int[] runnerFrame = new int[4];
    static long[] nextFrameTime = new long[4];
    /**
     * Four running frames drawn by drawRunner; hasBootImages tests the last one.
     */
    static Image bootFrame1;
    static Image bootFrame2;
    static Image bootFrame3;
    static Image bootFrame4;

    /**
     * Slot ids whose card pairs give rivals 1..3 their stats and pictures on the pre-race screen.
     */
    static int rival1;
    static int rival2;
    static int rival3;
    /**
     * Coins lost on the last defeat for the result screen; the tutorial uses the same field as its
     * step counter.
     */
    static int penalty;
    static int rank; // 1 means 1st place ..4 == for last place
    /**
     * Card pictures 0..17, loaded for menu screens and released for the race and the tutorial.
     */
    static Image[] cardImages;
    /**
     * Filled and grey cup pictures for the three cup tiers, drawn by the cups and result screens.
     */
    static Image cupFilledB;
    static Image cupFilledC;
    static Image cupFilledA;
    static Image cupEmptyB;
    static Image cupEmptyC;
    static Image cupEmptyA;
    /**
     * Six tutorial pictures, present only while the tutorial runs.
     */
    static Image[] tutorialImages;
    static Image coinImage;
    
    /**
     * Per-rival steering state for runners 1..3: a phase number, a fatigue limit and a
     * percent-left target, filled by resetOpponents and rollOpponentTargets.
     */
    static int[] opponentLevel = new int[3];
    static int[] opponentLimit = new int[3];
    static int[] opponentTarget = new int[3];
    
    /**
     * Key code of the prompted key in timed mode, Canvas.KEY_NUM1..KEY_NUM3 for '1'..'3'.
     */
    static int selectedKey;
    /**
     * Digit pictures for the prompted key, the pre-race column headers and the places 2..4 on the
     * result screen.
     */
    static Image keyImage1;
    static Image keyImage2;
    static Image keyImage3;
    static Image keyImage4;
    /**
     * Label picture at the left of the bottom bar panel drawn by drawProgressBars.
     */
    static Image powImage;
    /**
     * Track renderer: runner 0's elapsed value sets its offset on the race and tutorial screens.
     */
    static TileRenderer backdrop;

    /**
     * Held flags for keys '2' and '1', updated on press and release during the race.
     */
    static boolean key2Held = false;
    static boolean key1Held = false;
    /**
     * Set once the race outcome has been computed; runFrame then waits for the 1000 ms pause
     * before moving on.
     */
    static boolean raceFinished = false;

    /**
     * True during the countdown: presses do not count and rivals are not steered until runFrame
     * clears it 4 s after raceStart.
     */
    static boolean waiting = true;
    /**
     * In timed mode the player must release the key prompted in selectedKey instead of pressing
     * '1'.
     */
    static boolean timed = false;
    /**
     * 0 before the race, the start time during the countdown, -1 once the race proper has begun or
     * ended.
     */
    static long raceStart;
    /**
     * Time of the last paced tick; runFrame sleeps so that ticks are at least 10 ms apart.
     */
    static long lastFrameTime;
    /**
     * Time of the player's last counted press, which advanceEventTimer measures from; the tutorial
     * reuses it as the end of its current step.
     */
    static long phaseEnd;
    /**
     * Due time of the next recoverEnergy call in runFrame; the title screen reuses it as its 10.5
     * s timer.
     */
    static long nextEvent;
    /**
     * Race length read from runner 0 after setBalance; rival targets and the progress markers are
     * scaled by it.
     */
    static int distance;
    /**
     * Stat code 1..3 of the last upgrade, or 0; drawTeamScreen blinks that bar.
     */
    static int upgradedStat;
    /**
     * Number of paid upgrades since the last race setup; while nonzero the team screen offers no
     * upgrade row.
     */
    static int upgradeCount;

    static Random random;
    /**
     * Tune currently held in sound: 1 intro, 2 race, 0 none or failed.
     */
    static int loadedTune;

    /**
     * Object that receives ticks, paints and keys; run sets it to this instance.
     */
    static Screen currentScreen;
    /**
     * Lock that paint notifies after each frame and waitForPaint waits on.
     */
    private static Object repaintLock;
    /**
     * Lock the game thread waits on while hidden; showNotify notifies it.
     */
    private static Object pauseLock = new Object();
    /**
     * Set while the canvas is not shown; paint draws nothing and run parks the game thread.
     */
    static boolean hidden;
    private static FullCanvas canvas;
    /**
     * Current game thread; run and exitGame compare against it, and clearing it ends the loops.
     */
    private static Thread gameThread;
    /**
     * Shared buffer for a loaded tune; loadSound reads a resource into it.
     */
    static byte[] soundBuffer = new byte[96];
    static Sound sound; // the sound obj
    
     /**
      * Builds the canvas that routes display callbacks into currentScreen, loads the title picture
      * for the loading screen (a failure leaves it null, which paint checks), and creates the
      * track renderer, the random source and the four runners.
      */
     public CannoApp() {
          canvas = new FullCanvas() {
                    final CannoApp app;

                    {
                         app = CannoApp.this;
                         // The repaint lock must exist before the first paint, since paint and
                         // waitForPaint both synchronize on it.
                         CannoApp.setRepaintLock(new Object());
                    }
                          public final void showNotify() {
                            // The first show starts the game thread; later shows clear hidden and
                            // wake the thread parked on pauseLock in run.
                            if (CannoApp.getGameThread() == null) {
                                CannoApp.startGameLoop(app);
                            } else {
                                CannoApp.hidden = false;
                                try {
                                    synchronized (CannoApp.getPauseLock()) {
                                        CannoApp.getPauseLock().notifyAll();
                                    }
                                    return;
                                } catch (Exception _ex) {
                                    return;
                                }
                            }
                         }
                           // Press and release reach onKey as action 0 and 1.
                           public final void keyPressed(int keyCode) {
                                    if (CannoApp.currentScreen != null) {
                                        CannoApp.currentScreen.onKey(0, keyCode);
                                    }
                           }

                           public final void keyReleased(int keyCode) {
                                    if (CannoApp.currentScreen != null) {
                                        CannoApp.currentScreen.onKey(1, keyCode);
                                    }
                           }

                           public final void paint(Graphics g) {
                                    // While hidden nothing is drawn and the repaint lock is not
                                    // notified, so waitForPaint blocks until a paint while shown.
                                    if (!CannoApp.hidden) {
                                        if (CannoApp.currentScreen != null) {
                                            CannoApp.currentScreen.paint(g);
                                        }
                                        // Each finished paint wakes the game thread in
                                        // waitForPaint, so repaints pace the game loop.
                                        try {
                                            synchronized (CannoApp.getRepaintLock()) {
                                                CannoApp.getRepaintLock().notifyAll();
                                            }
                                            return;
                                        } catch (Exception _ex) {
                                            return;
                                        }
                                    }
                           }
                           // A hide while the canvas is still current (the emulator sends one after
                           // the showNotify of a setCurrent on the canvas already shown) doesn't hide.
                           protected void hideNotify() {
                                    if (!isShown()) {
                                        CannoApp.hidden = true;
                                    }
                                    super.hideNotify();
                           } 
                      };
          try {
                titleImage = loadImage("/title");
              } catch (Exception e) {}
            backdrop = new TileRenderer();
            random = new Random();
            runners = new PlayerStats[4];
            for (int i = 0; i < 4; i++) {
                    runners[i] = new PlayerStats();
            }
     }
     
    /**
     * Loads a tune only when it is not already loaded, then plays the current one. A failed load
     * clears loadedTune so the next call tries again. Nothing plays until some sound has loaded.
     */
    void playTune(int tune, int flag)
     {
            // Stopping first keeps an old tune from playing on while a new one is loaded.
            stopSound();

         // Asking for the tune already held skips the load and just replays it.
         if (loadedTune == tune) {
         } else {
                 try {
                     switch (tune) {
                         case 1: // intro tune
                            loadSound("/intro");
                             loadedTune = 1;
                             break;
                         case 2: // race tune
                             loadSound("/shot");
                             loadedTune = 2;
                             break;
                     }
                 } catch (Exception e) {
                     loadedTune = 0;
                 }
         }
            // Plays the sound object last created, once per call.
            playSound(1);
     }
    
    /**
     * Example: slot 1 holds cards 2 and 3 with base speeds 17 and 21, so (17 + 21) / 4 + 55 = 9 +
     * 55 = 64.
     */
    int speedOfPair(int slot) {
            // a quarter of the two summed speeds plus an offset
            return (speed[firstSlots[slot]] + speed[secondSlots[slot]]) / 4 + 55;
    }

    /**
     * Example: slot 1's base powers 21 and 15 give 36 / 4 + 30 = 39.
     */
    int powerOfPair(int slot) {
            return (power[firstSlots[slot]] + power[secondSlots[slot]]) / 4 + 30;
    }

    /**
     * Example: slot 1's base agilities 14 and 18 give 32 / 2 + 40 = 56, which runners receive as
     * their limit level.
     */
    int agilityOfPair(int slot) {
            return (agility[firstSlots[slot]] + agility[secondSlots[slot]]) / 2 + 40;
    }

    /**
     * Sale price is five sixths of the card value, rounded down: card 0 at base value 94 sells for
     * 9400 / 120 = 78.
     */
    int priceOf(int card) {
            return cardValue(card) * 100 / 120;
    }

    /**
     * Twice the sum of the three live stats; card 0 at base stats gives (15 + 17 + 15) * 2 = 94.
     */
    int cardValue(int card) {
            return (speed[card] + power[card] + agility[card]) * 2;
    }

    void upgradeRandomStat() {
            // randomly chooses from 1-3
            int stat = this.random.nextInt() % 3;
            // nextInt() % 3 lies in -2..2, so negation leaves 0..2 and the +1 below maps it to
            // stat code 1..3.
            if (stat < 0) {
                    stat = -stat;
            }
            upgradeStat(stat + 1);
    }

    /**
     * Raises one stat of the player's first card by 2 (1 speed, 2 power, 3 agility), then caps all
     * three at 40. firstSlots[0] must hold a card id. upgradedStat makes the team screen blink
     * that stat's bar.
     */
    void upgradeStat(int stat) {
         if (stat == 1) {
                    speed[firstSlots[0]] = (short) (speed[firstSlots[0]] + 2);
                }
                if (stat == 2) {
                    power[firstSlots[0]] = (short) (power[firstSlots[0]] + 2);
                }
                if (stat == 3) {
                    agility[firstSlots[0]] = (short) (agility[firstSlots[0]] + 2);
                }
                // The caps apply after the raise, so speed 39 + 2 = 41 is cut back to 40; stats
                // already at 40 stay there.
                if (power[firstSlots[0]] > 40) {
                    power[firstSlots[0]] = 40;
                }
                if (speed[firstSlots[0]] > 40) {
                    speed[firstSlots[0]] = 40;
                }
                if (agility[firstSlots[0]] > 40) {
                    agility[firstSlots[0]] = 40;
                }
                upgradedStat = stat;
     }
     /**
      * Replaces the first occurrence of oldId in slots 0..7, checking each slot's first card
      * before its second, with newId. The scan stops at the first match, and when no match is
      * found there nothing changes.
      */
     private void replaceSlot(int oldId, int newId)
     {
         int i = 0;
        while (true) {
            if (i >= 8) {
                return;
            }
            if (firstSlots[i] == oldId) {
                firstSlots[i] = newId;
                break;
            }
            if (secondSlots[i] == oldId) {
                secondSlots[i] = newId;
                break;
            }
            i++;
        }
     }
    /**
     * Fresh layout: slot i holds cards 2i and 2i+1, so slots 1..8 carry cards 2..17. The player's
     * slot 0 is emptied and its cards 0 and 1 are parked in spareCard and freedCard. All stats
     * go back to the base tables.
     */
    public void resetBoard() 
    {
        levelRace = false;
        // A fresh board starts with 125 coins, stage 0 and no cards for the player.
        coins = 125;
        stage = 0;
        rank = 4;
         for (int i = 0; i < 9; i++) {
                    firstSlots[i] = i * 2;
                    secondSlots[i] = i * 2 + 1;
                }
                firstSlots[0] = -1;
                secondSlots[0] = -1;
                spareCard = 0;
                freedCard = 1;
                for (int i = 0; i < 18; i++) {
                    power[i] = basePower[i];
                    speed[i] = baseSpeed[i];
                    agility[i] = baseAgility[i];
                }
    }
    /**
     * Picks the rival slot for a finale race. Round 3 faces the slot from pickBestSlot; round 1
     * draws slot 1..3 and round 2 slot 4..6. A draw equal to the strongest slot moves to a
     * neighbour, e.g. strongest 5 with a round-2 draw of 5 gives 4.
     */
    int chooseOpponent() 
        {
                int strongest = pickBestSlot();
                if (this.round == 3) {
                        return strongest;
                }
                int pick = this.random.nextInt() % 3;
                if (pick < 0) {
                        pick = -pick;
                }
                pick++;
                if (this.round == 2) {
                        pick += 3;
                }
                // never pick the strongest slot before the third round
                if (pick == strongest) {
                        if (pick > 1) {
                                pick--;
                        } else {
                                pick++;
                        }
                }
            return pick;
        }
    /**
     * A balance of zero or more answers true at once. With negative coins it checks whether the
     * balance plus the second card's sale price covers any card 0..15 that the player does not
     * already hold, e.g. coins -5 and a second card selling for 78 give 73, short of every card
     * worth 94 or more.
     */
    boolean hasAffordableCard() 
    {
            if (coins >= 0) {
                    return true;
            }
            int budget = budgetWithSecond();
            for (int i = 0; i < 16; i++) {
                    if (i != secondSlots[0] && i != firstSlots[0] && budget >= cardValue(i)) {
                            return true;
                    }
            }
            return false;
    }

    /**
     * Coins available in the shop; while both player places are empty, the value of card 0 is held
     * back, so a fresh 125 coins leaves 125 - 94 = 31 at base stats.
     */
    int freeBudget() 
    {
            int budget = coins;
            if (firstSlots[0] == -1 && secondSlots[0] == -1) {
                    budget -= cardValue(0);
            }
            return budget;
    }

    /**
     * Balance plus what selling the second card would bring; hasAffordableCard uses it to see
     * whether a sale could fund another card.
     */
    int budgetWithSecond() 
    {
            int budget = coins;
            if (secondSlots[0] != -1) {
                    budget += priceOf(secondSlots[0]);
            }
            return budget;
    }
    /**
     * True in the finale stage, 8 or more, except during a level race; it limits runFrame to two
     * runners and the pre-race and track screens to one rival.
     */
    public boolean isLastRound() 
    {
            if (stage >= 8 && !levelRace) {
                    return true;
            }
            return false;
    }
    /**
     * Prepares the three-round finale: round 0 lets startFinalRound begin with round 1, and
     * runFrame pays the 100-coin reward after the third win.
     */
    public void setUpFinale() 
    {
        round = 0;
        stage = 8;
        reward = 100;
    }
    public void startFinalRound() 
    { // picks the opponent, sets up both runners and the race length
            upgradeCount = 0;
            upgradedStat = 0;
            raceStart = 0L;
            // setUpFinale leaves round at 0, so the first finale race becomes round 1. Later
            // calls come from runFrame with round 2 or 3.
            if (round == 0) {
                    round = 1;
            }
            rank = 4;
            // Every finale race uses the same fixed time for each runner's setBalance.
            long time = 1500000L;
            waiting = true;
            raceFinished = false;
            for (int i = 0; i < 4; i++) {
                    runners[i].reset();
            }
            for (int i = 0; i < 4; i++) {
                    runners[i].setBalance(time);
            }
            // distance is read from runner 0 after setBalance and must be known before
            // resetOpponents, which scales rival targets by it.
            distance = runners[0].getElapsedSeconds();
            // '1' is the first prompted key.
            selectedKey = Canvas.KEY_NUM1;
            timed = false;
            // Only runner 1 races the player in the finale; runners 2 and 3 are reset and given
            // the balance but get no stats here.
            rival1 = chooseOpponent();
            runners[1].setMaxLevel(speedOfPair(rival1));
            runners[1].setBaseRate(powerOfPair(rival1));
            runners[1].setLimitLevel(agilityOfPair(rival1));
            runners[0].setMaxLevel(speedOfPair(0));
            runners[0].setBaseRate(powerOfPair(0));
            runners[0].setLimitLevel(agilityOfPair(0));
            resetOpponents();
            switchScreen(2);
    }
     /**
      * levelRace marks a standalone level race: no reward, no stage change, and a loss returns to
      * the main menu. level is the menu row 1..3; row 1 keeps the defaults 65/35/35.
      */
     public void startRaceFromLevel(int level) 
        { // race against three rivals of the chosen level
                levelRace = true;
                rank = 4;
                // nextLong() % 300000 lies in -299999..299999, so the race time ranges from 900001
                // to 1499999.
                long time = this.random.nextLong() % 300000L + 1200000L;
                this.waiting = true;
                this.raceFinished = false;
                this.raceStart = 0L;
                for (int i = 0; i < 4; i++) {
                        runners[i].reset();
                }
                // The player runs with fixed 75/40/40 here, not the team's cards; level 2 rivals
                // equal that, and level 3 rivals have more speed and power.
                int speed = 65;
                int power = 35;
                int limit = 35;
                if (level == 2) {
                        speed = 75;
                        power = 40;
                        limit = 40;
                }
                if (level == 3) {
                    speed = 77;
                    power = 42;
                        limit = 40;
                }
                runners[1].setMaxLevel(speed);
                runners[1].setBaseRate(power);
                runners[1].setLimitLevel(limit);
                runners[2].setMaxLevel(speed);
                runners[2].setBaseRate(power);
                runners[2].setLimitLevel(limit);
                runners[3].setMaxLevel(speed);
                runners[3].setBaseRate(power);
                runners[3].setLimitLevel(limit);
                runners[0].setMaxLevel(75);
                runners[0].setBaseRate(40);
                runners[0].setLimitLevel(40);
                for (int i = 0; i < 4; i++) {
                        runners[i].setBalance(time);
                }
                this.distance = runners[0].getElapsedSeconds();
                this.selectedKey = Canvas.KEY_NUM1;
                this.timed = false;
                resetOpponents();
                switchScreen(2);
        }
    /**
     * reward, the coins for a win, is 35 + nextInt() % 10, which gives 26..44.
     */
    public void startStageRace() 
    { // sets up the three rivals for the current stage
            upgradeCount = 0;
            upgradedStat = 0;
            rank = 4;
            raceStart = 0L;
            reward = 35 + random.nextInt() % 10;
            // The signed remainder gives a base of 250001..949999; the level blocks below add
            // 500000 for levels 1..5 or 900000 for levels 6 and 7.
            long time = random.nextLong() % 350000L + 600000L;
            waiting = true;
            raceFinished = false;
            for (int i = 0; i < 4; i++) {
                    runners[i].reset();
            }
            // Slot 8 is the team for any rival that the stage level leaves unassigned.
            rival1 = 8;
            rival2 = 8;
            rival3 = 8;
            if (screen != 99) {
                    // Level is stage + 1, held at 6 for stages 7 and 8 and at 7 after that. For
                    // example, stage 0 gives level 1: only rival 1 draws slot 1 or 2, and rivals 2
                    // and 3 keep slot 8.
                    int level = stage + 1;
                    if (stage > 6 && stage < 9) {
                            level = 6;
                    }
                    if (stage > 8) {
                            level = 7;
                    }
                    if (level < 6) {
                            int pick = random.nextInt() % 2;
                            if (pick < 0) {
                                    pick = -pick;
                            }
                            rival1 = pick + 1;
                            time += 500000L;
                    }
                    // From level 3 rival 2 draws slot 3 or 4; levels 4 and 5 add slot 5 or 6 for
                    // rival 3.
                    if (level > 2) {
                            int pick = random.nextInt() % 2;
                            if (pick < 0) {
                                    pick = -pick;
                            }
                            rival2 = pick + 3;
                    }
                    if (level >= 4 && level < 6) {
                            int pick = random.nextInt() % 2;
                            if (pick < 0) {
                                    pick = -pick;
                            }
                            rival3 = pick + 5;
                    }
                    // From level 6 rival 1 draws slot 5..7 and rival 3 slot 1 or 2, while rival 2
                    // keeps its slot 3 or 4.
                    if (level >= 6) {
                            time += 900000L;
                            int pick = random.nextInt() % 2;
                            if (pick < 0) {
                                    pick = -pick;
                            }
                            rival3 = pick + 1;
                            int pick2 = random.nextInt() % 3;
                            if (pick2 < 0) {
                                    pick2 = -pick2;
                            }
                            rival1 = pick2 + 5;
                    }
                    runners[1].setMaxLevel(speedOfPair(rival1));
                    runners[1].setBaseRate(powerOfPair(rival1));
                    runners[1].setLimitLevel(agilityOfPair(rival1));
                    runners[2].setMaxLevel(speedOfPair(rival2));
                    runners[2].setBaseRate(powerOfPair(rival2));
                    runners[2].setLimitLevel(agilityOfPair(rival2));
                    runners[3].setMaxLevel(speedOfPair(rival3));
                    runners[3].setBaseRate(powerOfPair(rival3));
                    runners[3].setLimitLevel(agilityOfPair(rival3));
                    runners[0].setMaxLevel(speedOfPair(0));
                    runners[0].setBaseRate(powerOfPair(0));
                    runners[0].setLimitLevel(agilityOfPair(0));
            } else {
                    // Tutorial branch: only runner 0 gets stats, with a fixed time, and the screen
                    // stays at 99.
                    runners[0].setMaxLevel(75);
                    runners[0].setBaseRate(40);
                    runners[0].setLimitLevel(50);
                    time = 1000000L;
            }
            for (int i = 0; i < 4; i++) {
                    runners[i].setBalance(time);
            }
            distance = runners[0].getElapsedSeconds();
            selectedKey = Canvas.KEY_NUM1;
            timed = false;
            resetOpponents();
            // In the tutorial the caller is switchScreen(99) itself, so the screen is left
            // unchanged.
            if (screen != 99) {
                    switchScreen(2);
            }
    }
    int pickBestSlot() 
    { // slot with the highest speed plus power
            int best = 0;
            int bestSlot = 0;
            // Scans slots 1..7 and keeps the first slot on ties, since the test is strict; slots 0
            // and 8 are not candidates.
            for (int slot = 1; slot < 8; slot++) {
                    if (speedOfPair(slot) + powerOfPair(slot) > best) {
                            best = speedOfPair(slot) + powerOfPair(slot);
                            bestSlot = slot;
                    }
            }
            return bestSlot;
    }
    /**
     * run asks for this before its outer loop and after onStop. It yields this object only while
     * currentScreen is null, so the second call returns null and ends run's outer loop.
     */
    public final Screen nextScreen() 
        {
        if (getCurrentScreen() == null) {
            return this;
        }
            return null;
        }
    /**
     * Any missing image throws, and onStart then exits the game. icons[i] holds "/t(i+1)".
     */
    private void loadGameImages() throws Exception 
    {
        // Digit pictures 2..4 also serve as the place numbers on the result screen.
        keyImage1 = loadImage("/1");
        keyImage2 = loadImage("/2");
        keyImage3 = loadImage("/3");
        keyImage4 = loadImage("/4");
        coinImage = loadImage("/coin");
        edgeLeft = loadImage("/mt1");
        edgeTop = loadImage("/mt2");
        edgeBottom = loadImage("/mt3");
        edgeRight = loadImage("/mt4");
        cornerTopLeft = loadImage("/mt5");
        cornerTopRight = loadImage("/mt6");
        cornerBottomRight = loadImage("/mt7");
        cornerBottomLeft = loadImage("/mt8");
        fillTile = loadImage("/mt9");
        markerSelected = loadImage("/mtsel");
        markerEmpty = loadImage("/mtnosel");
        cupFilledB = loadImage("/beker-b");
        cupFilledC = loadImage("/beker-c");
        cupFilledA = loadImage("/beker-a");
        cupEmptyB = loadImage("/beker-b-grey");
        cupEmptyC = loadImage("/beker-c-grey");
        cupEmptyA = loadImage("/beker-a-grey");
        icons = new Image[36];

        for (int i = 0; i < 36; i++) { //load all t images
            icons[i] = loadImage("/t" + (i + 1));
        }
                powImage = loadImage("/pow-stam");
                titleImage = loadImage("/title");
    }
    /**
     * Loads the track tiles and the four runner frames under the object lock; a failure is only
     * printed, and if the last frame did not load hasBootImages stays false.
     */
    private void loadBootImages() 
    {
        synchronized (this) {
                    try {   //load the backdrop tiles and the four runner animation frames
                        backdrop.loadTiles();
                            bootFrame1 = loadImage("/boot1-1");
                            bootFrame2 = loadImage("/boot1-2");
                            bootFrame3 = loadImage("/boot1-3");
                            bootFrame4 = loadImage("/boot1-4");
                    } catch (Exception e) {
                            System.out.println(e.getMessage());
                    }
        }
    }
    
    /**
     * Releases the track tiles and running frames; hasBootImages then reports false, so the next
     * race reloads them.
     */
    private void unloadBootImages() 
    {
        backdrop.release();
        bootFrame1 = null;
        bootFrame2 = null;
        bootFrame3 = null;
        bootFrame4 = null;
    }
    /**
     * Loads card pictures c0..c17 into a fresh array; a failure is printed and leaves the later
     * entries null.
     */
    private void loadCardImages() 
    {
            try {
                    cardImages = new Image[18];
                    for (int i = 0; i < 18; i++) { 
                            cardImages[i] = loadImage("/c" + i);
                    }
            } catch (Exception e) {
                    System.out.println(e.getMessage());
            }
    }
    /**
     * Nulls every card picture, drops the array and asks for a collection; callers first check
     * hasCardImages, since the loop indexes the array.
     */
    private void unloadCardImages() 
    {
        int i = 0;
        while (true) {
            if (i >= 18) {
                this.cardImages = null;
                System.gc();
                return;
            }
            this.cardImages[i] = null;
            i++;
        }
    }
    /**
     * Loads tut-1..tut-6 under the object lock; a failure is printed and the missing entries stay
     * null.
     */
    private void loadTutorialImages() 
    {
        synchronized (this) {
                    try {
                            this.tutorialImages = new Image[6];
                            for (int i = 0; i < 6; i++) {
                                    this.tutorialImages[i] = loadImage("/tut-" + (i + 1));
                            }
                    } catch (Exception e) {
                            System.out.println(e.getMessage());
                    }
            }
    }

    /**
     * Callers check hasTutorialImages first, since the loop indexes the array; afterwards the
     * check reports false.
     */
    private void unloadTutorialImages() 
    {
        int i = 0;
        while (true) {
            if (i >= 6) {
                this.tutorialImages = null;
                System.gc();
                return;
            }
            this.tutorialImages[i] = null;
            i++;
        }
    }
    boolean hasCardImages() 
    {
            boolean imagesLoaded = false;
            if (this.cardImages != null) {
                    imagesLoaded = true;
            }
            return imagesLoaded;
    }
    /**
     * Tests the last of the six pictures, so a load that failed part way counts as not loaded and
     * is tried again.
     */
    boolean hasTutorialImages() 
    {
            if (this.tutorialImages != null) {
                    if (this.tutorialImages[5] != null) {
                            return true;
                    }
                    return false;
            }
            return false;
    }
    /**
     * Tests the last frame loaded, so a partial load counts as not loaded.
     */
    boolean hasBootImages() 
    {
            boolean imagesLoaded = false;
            if (this.bootFrame4 != null) {
                    imagesLoaded = true;
            }
            return imagesLoaded;
    }
    /**
     * One-time setup on the game thread before the first tick, starting with reseeding the random
     * generator from the clock. A failed image load exits the game; playTune handles its own tune
     * errors. The board is reset before the save is applied, so a missing or empty save leaves a
     * fresh board.
     */
    public final void onStart() 
    {
        synchronized (this) {
        // Reseeding from the clock gives each session different race times and rival draws.
        random.setSeed(System.currentTimeMillis());
        initMenu(0, 2, 24); // no items, menu mode 2, list starts at y 24
        setMenuAction(0, 1); // predefines the action on the first item
            try {
                // Card pictures come first because the title screen's scrolling strip draws them.
                loadCardImages(); //load everything
                loadGameImages();
                playTune(1, 0);//start the intro tune
            } catch (Exception _ex) {
                System.out.println(_ex.getMessage());
                exitGame();
            }
        // restoreSave already falls back to a fresh board when the store is missing, so errors
        // here are dropped.
        try {
              resetBoard();
              restoreSave();
            } catch (Exception _ex1) {
                }
        }
    }
    /**
     * Leaves level-race mode and reads the save at most once until a save clears saveRestored.
     * Without a record store loadRecord throws and the board is reset; an empty store leaves the
     * state unchanged.
     */
    void restoreSave() 
    {
            levelRace = false;
            if (!saveRestored) {
                    try {
                            loadRecord(1);
                    } catch (Exception e) {
                            resetBoard();
                    }
            }
            saveRestored = true;
    }
    public final void onStop() {}
    
    /**
     * Schedules the next recoverEnergy call in runFrame. In timed mode the delay is (100 - fatigue)
     * * (limitLevel / 3) ms; fatigue 70 and limit level 56 give 30 * 18 = 540 ms. Otherwise the
     * delay depends on how long ago '1' was last pressed: 850 ms within 3.5 s, 400 ms after that,
     * and 100 ms after 6.5 s.
     */
    private void advanceEventTimer() { //sets a game event-timer
        nextEvent = System.currentTimeMillis();
        if (timed) {
                nextEvent += (100 - runners[0].getFatigue()) * (runners[0].getLimitLevel() / 3);
        } else if (nextEvent > phaseEnd + 3500L) {
                nextEvent += 400L;
                if (nextEvent > phaseEnd + 6500L) {
                        nextEvent -= 300L;
                }
        } else {
                nextEvent += 850L;
        }
}
    
    /**
     * One game tick, called by run once per repaint. It always returns true, so run never leaves
     * its inner loop through this method. It is synchronized with paint and onKey.
     */
    public boolean runFrame() throws Exception 
    {
        synchronized (this) {
            // From the first tick on, paint and onKey leave their loading state.
            ready = true;
            //gametick
            if (ready && screen == 99) {
                    // Tutorial tick: only runner 0 advances, with ticks at least 10 ms apart.
                    runners[0].tick()  ;
                    long delay = (lastFrameTime + 10L) - System.currentTimeMillis(); // 10ms wait frame
                    if (delay > 0L) {
                            Thread.sleep(delay);
                    }
                    lastFrameTime = System.currentTimeMillis();
            }
            if (ready && screen == 100) {
                // raceStart 0 is replaced by the start time on the first race tick, beginning a 5
                // s countdown; setting -1 afterwards keeps the next test true.
                if (raceStart == 0L) {
                        raceStart = System.currentTimeMillis();
                }
                if (raceStart <= System.currentTimeMillis() - 5000L) {
                    if (raceStart != -1L) {
                            raceStart = -1L;
                    }
                    // Whenever the due time set by advanceEventTimer passes, the player recovers
                    // energy and the timer is set again.
                    if (nextEvent < System.currentTimeMillis()) {
                            runners[0].recoverEnergy();
                            advanceEventTimer();
                    }
                    // Timed mode begins in handleGameKey when '1' is pressed above fatigue 60 and
                    // ends here once fatigue drops to 50 or below.
                    if (runners[0].getFatigue() <= 50) {
                        this.timed = false;
                        selectedKey = Canvas.KEY_NUM1;
                    }
                    int playerCount = 4; // runner + 3 rivals
                        if (isLastRound()) {
                            playerCount = 2; // for finale round
                        }
                    for (int currentPlayer = 0; currentPlayer < playerCount; currentPlayer++) {
                        runners[currentPlayer].tick();
                    }
                    // Sleeps off what remains of 10 ms since the last tick, so faster devices do
                    // not run races faster.
                    long delay = (lastFrameTime + 10L) - System.currentTimeMillis();
                    if (delay > 0L) {
                        Thread.sleep(delay);
                    }

                    lastFrameTime = System.currentTimeMillis();
                    // Rivals are steered only once the countdown has released the race.
                    if (!waiting) {
                       updateOpponents();
                    }
                    // The race continues while all four runners keep a balance above 1; the first
                    // time any drops to 1 or less, the else branch below ranks the player.
                    if ((runners[0].getBalance() > 1L
                        && runners[1].getBalance() > 1L
                        && runners[2].getBalance() > 1L
                        && runners[3].getBalance() > 1L)
                        || raceFinished) {
                        // The outcome is applied once the finish time in blinkTime is over 1000 ms
                        // old; switching away from screen 100 stops this block from running again.
                        if (raceFinished && blinkTime + 1000L < System.currentTimeMillis()) {
                            if (rank == 1) {
                                // In the final stage a win starts the next head-to-head round.
                                // Stage and coins advance only after round 3, and reward was set
                                // to 100 by setUpFinale, so the finale pays 100.
                                if (isLastRound()) {
                                    round++;
                                    if (round <= 3) {
                                        startFinalRound();
                                        return true;
                                    }
                                    stage++;
                                    coins += reward;
                                } else if (!levelRace) {
                                    coins += reward;
                                    stage++;
                                    upgradeRandomStat();
                                }
                            } else {
                                // A lost level race returns straight to the main menu without a
                                // penalty; other losses cost 0..9 coins and show the result.
                                if (levelRace) {
                                    switchScreen(1);
                                    return true;
                                }
                                deductPenalty();
                            }
                            switchScreen(14);
                        }
                    } else {
                        // the race just ended: one place gained for every rival with more balance left
                        for (int i = 1; i < 4; i++) {
                                // Example: player balance 5 against rivals at 10, 3 and 0 lowers
                                // rank once, from 4 to 3.
                                if (runners[0].getBalance() < runners[i].getBalance()) {
                                        rank--;
                                }
                        }
                        // refillEnergy runs for the player at the finish, and blinkTime starts the
                        // 1000 ms pause.
                        raceFinished = true;
                        runners[0].refillEnergy();
                        raceStart = -1L;
                        blinkTime = System.currentTimeMillis();
                    }
                } else if (raceStart < System.currentTimeMillis() - 4000L && waiting) {
                        // At 4 s into the countdown the race tune starts and waiting clears, so
                        // presses count one second before the 5 s countdown ends.
                        playTune(2, 1); //start the race tune
                        waiting = false;
                }
            }
        }
        return true;
    }
     /**
      * Costs 0..9 coins and keeps the amount in penalty for the result screen; the balance may go
      * negative.
      */
     void deductPenalty() 
    {
            penalty = random.nextInt() % 10;
            if (penalty < 0) { //randomizes deduction outcome
                    penalty = -penalty;
            }
            coins -= penalty;
    }
     boolean opponentReachedTarget(int opponent) // lets a rival rest until it reaches its target
    {
            opponent++; // rival ids are in the range 1-3 for 0,1,2
            // A rival whose balance is spent gets refillEnergy and stays in its phase.
            if (runners[opponent].getBalance() <= 0L) {
                    runners[opponent].refillEnergy();
                    return false;
            }
            // Below its percent-left target a rival stays in this phase; decayEnergy applies only
            // while fatigue is under both its limit and 60 plus half its limit level, e.g. under
            // 88 for limit level 56.
            if (runners[opponent].percentLeft(distance) < opponentTarget[opponent - 1]) {
                    if (runners[opponent].getFatigue() < opponentLimit[opponent - 1]) {
                            if (runners[opponent].getFatigue() < 60 + runners[opponent].getLimitLevel() / 2) {
                                    runners[opponent].decayEnergy();
                            }
                    }
                    return false;
            }
            return true;
    }
     /**
      * Sets the targets for a rival's next phase. Phase 1 uses distance bands, e.g. distance 1000
      * gives target 65 ± 6 and limit 52 + max level / 8 ± 6, so 54..66 for max level 64; every
      * later phase gets target 110 and limit 100.
      */
     void rollOpponentTargets(int opponent) 
    {
        int distMod = 100;
            int fatigueMod = 40;

            if (opponentLevel[opponent] == 1) { // values depend on the race length
                    if (distance > 800) {
                            distMod = 65;
                            fatigueMod = 52;
                    } else {
                            distMod = 110;
                            fatigueMod = 100;
                    }
                    if (distance > 1200) {
                            distMod = 80;
                            fatigueMod = 44;
                    }
                    if (distance > 1600) {
                            distMod = 90;
                            fatigueMod = 30;
                    }
                    int stamina = fatigueMod + runners[opponent + 1].getMaxLevel() / 8;
                    opponentTarget[opponent] = random.nextInt() % 7 + distMod;
                    opponentLimit[opponent] = random.nextInt() % 7 + stamina; //random.nextInt() % 7 = between -6 and 6
            }
            if (opponentLevel[opponent] > 1 && (opponentLevel[opponent] > 1)) {
                    opponentTarget[opponent] = 110;
                    opponentLimit[opponent] = 100;
            }
    }
    /**
     * On each tick after the countdown, a rival that reached its target advances one phase and
     * gets new targets from rollOpponentTargets.
     */
    void updateOpponents() 
    {
            for (int opponent = 0; opponent < 3; opponent++) {
                    if (!opponentReachedTarget(opponent)) {
                            continue;
                    }
                    opponentLevel[opponent]++;
                    rollOpponentTargets(opponent);
            }
    }
    /**
     * Must run after distance is known. Each rival restarts at level 0. For example, distance 1000
     * gives a target of 44..56 and a limit of 51 + the rival's speed / 8, plus or minus 6.
     */
    public void resetOpponents() 
    {
            for (int opponent = 0; opponent < 3; opponent++) {
                    opponentLevel[opponent] = 0;
                    int distMod = 50;
                        int fatigueMod = 51;
                        if (distance > 900) {
                                distMod = 50;
                                fatigueMod = 51;
                        } else {
                                distMod = 46;
                                fatigueMod = 52;
                        }
                        if (distance > 1200) {
                                distMod = 50;
                                fatigueMod = 37;
                        }
                        if (distance > 1600) {
                                distMod = 60;
                                fatigueMod = 25;
                        }
                        int stamina = fatigueMod + runners[opponent + 1].getMaxLevel() / 8;
                        // nextInt() % 4 equals 1 for one value in eight, so that share of rivals
                        // get 20 more stamina; failing that, a second such draw takes 12 off.
                        if (random.nextInt() % 4 == 1) {
                                stamina += 20;
                        } else if (random.nextInt() % 4 == 1) {
                                stamina -= 12;
                        }
                        opponentTarget[opponent] = random.nextInt() % 7 + distMod;
                        opponentLimit[opponent] = random.nextInt() % 7 + stamina;
                }
    }
     /**
      * Key entry from the canvas, serialized with ticks and paints by the object lock; action 0 is
      * a press and 1 a release. Menu screens below 50, the tutorial at 99 and the race at 100 each
      * have their own handler.
      */
     public void onKey(int action, int keyCode) 
     {
        synchronized (this) {
            if (ready) { 
                    if (screen < 50) //menu screens
                    handleNavKey(action, keyCode);
                    if (screen == 100)
                    handleGameKey(action, keyCode);
                    else if (screen == 99)
                    handleTutorialKey(action, keyCode);
            }
        }
     }
    private void handleNavKey(int action, int keyCode) {
        // Menus act on key release only, so a held key moves the cursor once.
        if (action == 1) {

            // Key codes -7 and -3 return to the previous screen from these screens only.
            if ((keyCode == -7 || keyCode == -3) && (screen == 9 || screen == 4 || screen == 10 || screen == 8 || screen == 99)) {
                switchScreen(previousScreen);
            }
            if (keyCode == -1) { // up
                cursor--;
                // The window scrolls up once the cursor moves above its first row.
                if ((cursor + (visibleCount() - 1)) < lastVisibleRow) {
                     // Example: with 5 visible rows and lastVisibleRow 6, moving the cursor from 2
                     // to 1 gives 1 + 4 = 5 < 6, so the window becomes rows 1..5.
                     lastVisibleRow--;
                    if (lastVisibleRow < 0) {
                        lastVisibleRow = 0;
                    }
                }
                if (cursor < 0) {
                    cursor = 0;
                }
            }
            if (keyCode == -2) { // down
                cursor++;
                if (cursor > itemCount - 1) {
                    cursor = itemCount - 1;
                }
                // Down makes the cursor the last visible row, e.g. cursor 6 with 5 visible rows
                // shows rows 2..6.
                lastVisibleRow = cursor;
            }
            // Mode 2 screens have no rows, so select follows menuActions[0] wherever the cursor
            // is.
            if (menuMode == 2) {
                if ((keyCode == -5 || keyCode == -6)) {
                    switchScreen(menuActions[0]);
                }
            } else if ((keyCode == -5 || keyCode == -6)) { // select keys
                // A row with no target screen is carried out by handleSelect, with the cursor as
                // the row index.
                if (menuActions[cursor] > -1) {
                    switchScreen(menuActions[cursor]);
                } else {
                    handleSelect(cursor);
                }
            }
        }
    }
    /**
     * Records the screen being left, then builds the menu of the new one. initMenu resets the
     * cursor and clears every action, so setMenuAction calls must follow it; rows left at -1 go to
     * handleSelect.
     */
    private void switchScreen(int newScreen) {
        synchronized (this) {
            previousScreen = screen;
            screen = newScreen;
            switch (screen) {
                case 0:
                    // Title screen: select leads to the main menu.
                    initMenu(0, 2, 24);
                    setMenuAction(0, 1);
                    break;
                case 1: // main menu
                       stopSound();
                        DeviceControl.setLights(0, 100); // backlight on
                       prepareMenuImages(); //unload tutorial and boot images, load card images
                    // A board from which no card could be afforded starts over.
                    if (!hasAffordableCard()) {
                        resetBoard();
                    }
                    // After all cups are won the board is reset and saved over the old progress.
                    // Clearing saveRestored makes restoreSave below read that fresh save.
                    if (stage >= 9) { // all cups done
                         if (rank == 1) {
                                try {
                                    resetBoard();
                                    saveRecord(1);
                                    saveRestored = false;
                                    } catch (Exception ex) {
                                    }
                            }
                    }
                    restoreSave();

                    // Main menu rows: 0 level races, 1 card choice or the cups, 2 tutorial; row 3
                    // has no target and ends the game through handleSelect.
                    initMenu(4, 1, 48);
                    setMenuAction(0, 4);
                    if (firstSlots[0] == -1) {
                        setMenuAction(1, 11);
                    } else {
                            setMenuAction(1, 5);
                      }
                    setMenuAction(2, 99); //tutorial mode
                    break;
                case 2: //pre-race screen
                    prepareMenuImages();
                    initMenu(0, 2, 48);
                    setMenuAction(0, 100); //start the countdown to start the race
                    break;
                case 4:
                    // Level menu: row 0 returns to the main menu; rows 1..3 start the level race
                    // of that number through handleSelect.
                    initMenu(4, 1, 24);
                    setMenuAction(0, 1);
                    break;
                case 5: //CUPS screen
                    // After the last cup is won, select leads back to the main menu; otherwise on
                    // to the team screen.
                    if (stage >= 9 && rank == 1) {
                        initMenu(0, 2, 24);
                        setMenuAction(0, 1); //set it to press select and go to main menu
                    } else {
                            initMenu(0, 2, 24);
                            setMenuAction(0, 6);
                    }
                    break;
                case 6: // team screen before a race
                    prepareMenuImages();
                    // restoreSave reads the store only when a quit or a full win has cleared
                    // saveRestored.
                    restoreSave();
                    // With a second card and coins at 0 or more the rows are shop, sell, race,
                    // then upgrade if coins are 8 or more and none was bought, then quit. With
                    // negative coins the race row is gone, and without a second card only shop and
                    // quit remain. The race row has no target and runs handleSelect.
                    if (secondSlots[0] != -1) {
                        if (coins >= 0) {
                                if (coins >= 8 && upgradeCount == 0) {
                                    initMenu(5, 1, 48);
                                    setMenuAction(3, 12);
                                    setMenuAction(4, 10);
                                } else {
                                    initMenu(4, 1, 48);
                                    setMenuAction(3, 10);
                                }
                            } else {
                                initMenu(3, 1, 48);
                                setMenuAction(2, 10);
                            }
                            setMenuAction(0, 9);
                            setMenuAction(1, 8);
                    } else {
                                initMenu(2, 1, 48);
                                setMenuAction(0, 9);
                                setMenuAction(1, 10);
                    }
                    break;
                case 7: // game over
                    initMenu(0, 2, 48);
                    setMenuAction(0, 1);
                    break;
                case 8: // sell the second card
                    // Sell list in card mode: row 0 returns to the team screen, row 1 holds the
                    // second card for handleSelect.
                    initMenu(2, 3, 24);
                    setMenuAction(0, 6);
                    break;
                case 9:
                    // Shop list in card mode: a back row and one row for each of cards 0..15.
                    initMenu(17, 3, 24); //shop screen
                    setMenuAction(0, 6);
                    break;
                case 10: //quit screen
                    // Quit menu: row 0 returns, row 1 saves and goes to the main menu, row 2 asks
                    // whether to start over.
                    initMenu(3, 1, 24);
                    setMenuAction(0, 6);
                    setMenuAction(2, 13);
                    break;
                case 11: // select card
                    // Starting-card list: row 0 returns to the main menu, rows 1..14 offer cards
                    // 0..13.
                    initMenu(15, 3, 24);
                    setMenuAction(0, 1);
                    break;
                case 12: // buy a stat upgrade
                    // Upgrade menu: row 0 returns, rows 1..3 buy +2 on speed, power or agility.
                    initMenu(4, 1, 24);
                    setMenuAction(0, 6);
                    break;
                case 13: // start over
                    // Start-over menu: row 0 returns, row 1 resets the board and opens the
                    // starting-card list.
                    initMenu(2, 1, 24);
                    setMenuAction(0, 6);
                    break;
                case 14: // race result
                    prepareMenuImages();
                    // Select on the result screen leads: level races to the main menu, wins to the
                    // cups, losses to game over when no card is affordable, otherwise to the team
                    // screen.
                    if (levelRace) {
                        initMenu(0, 2, 24);
                        setMenuAction(0, 1);
                    } else if (rank == 1) {
                            initMenu(0, 2, 24);
                            setMenuAction(0, 5);
                    } else {
                                initMenu(0, 2, 48);
                                if (!hasAffordableCard()) {
                                setMenuAction(0, 7);
                            } else if (isLastRound()) {
                                            // A lost finale round lowers stage from 8 to 7, so
                                            // isLastRound turns false and the finale is reached
                                            // again by winning a stage race.
                                            stage--;
                                            setMenuAction(0, 5);
                                        } else {
                                                setMenuAction(0, 6);
                             }
                         }
                    break;
                case 99: //tutorial
                    prepareTutorialImages(); //load boot images and tutorial images
                    // penalty serves as the tutorial step counter, advanced by drawTutorial.
                    penalty = 0;
                    // screen is already 99, so startStageRace takes its tutorial branch.
                    startStageRace();
                    break;
                case 100: //start the countdown
                    // The race needs only the track and running frames, so card and tutorial
                    // pictures are released first.
                    prepareRaceImages();
                    break;
            }
        }
    }
    /**
     * Carries out rows without a target screen; it locks this object like switchScreen, whose lock
     * it may take again.
     */
    private synchronized void handleSelect(int index) {
                switch (screen) {
                    case 1:
                        exitGame();
                        break;
                    case 4: //start the cup 
                        // index is the level row 1..3.
                        startRaceFromLevel(index);
                        break;
                    case 6: // final rounds or the next stage race
                    // The team screen's race row starts the finale once stage reaches 8, otherwise
                    // the next stage race.
                    if (isLastRound()) {
                        setUpFinale(); // round = 0, stage = 8, reward = 100
                        startFinalRound();
                    } else {
                            startStageRace();
                        }
                    break;
                case 8: //drop second card
                        // Selling refunds priceOf, keeps the id in freedCard for the next purchase
                        // and empties the second place; with no second card the row opens the shop
                        // instead.
                        if (index == 1) {
                            if (secondSlots[0] == -1) {
                                switchScreen(9);
                            } else {
                                    coins += priceOf(secondSlots[0]);
                                    freedCard = secondSlots[0];
                                    secondSlots[0] = -1;
                                    switchScreen(6);
                                }
                        }
                break;
                // Card ids 0..17 each live in exactly one place: a slot pair, spareCard or
                // freedCard. -1 marks an empty holder. Buying card X uses replaceSlot to move a
                // parked id into X's old rival slot, so the set of ids stays complete. Row 0 is
                // the back row, so row n buys card n-1, and the 17 rows reach cards 0..15.
                case 9: //shop screen
                    if (cardValue(index - 1) <= freeBudget() //card fits the budget
                    && firstSlots[0] != index - 1 //card is not already equipped
                    && secondSlots[0] != index - 1) {
                            // With no first card, the bought card fills the first place and the
                            // spare id takes its old slot.
                            if (firstSlots[0] == -1) {
                            replaceSlot(index - 1, spareCard);
                            firstSlots[0] = index - 1;
                            coins = coins - cardValue(index - 1);
                                // If X was itself the id parked in freedCard, replaceSlot found
                                // nothing, so the spare id takes over freedCard instead.
                                if (freedCard == index - 1) {
                                freedCard = spareCard;
                            }
                            spareCard = -1;
                            } else {
                                        // Example: after card 5 was chosen with 125 coins, row 5
                                        // buys card 4 worth (17 + 24 + 15) * 2 = 112; slot 2's
                                        // card 4 becomes freedCard 1 and 13 coins remain.
                                        if (secondSlots[0] == -1) {
                                                // The id freed by the last sale goes where card X
                                                // was. freedCard is then emptied, so another
                                                // purchase first needs another sale.
                                                replaceSlot(index - 1, freedCard);
                                                secondSlots[0] = index - 1;
                                                coins = coins - cardValue(index - 1);
                                                freedCard = -1;
                                        }
                        }
                    // The team screen opens only after a purchase that passed the checks;
                    // otherwise the shop stays open.
                    switchScreen(6);
                    }
                    break;
                case 10://quit screen
                    // Saving clears saveRestored, so the next restoreSave reads the state just
                    // written.
                    if (index == 1) {
                        try {
                            saveRecord(1);
                            saveRestored = false;
                        } catch (Exception ex) {
                                    System.out.println(ex.getMessage());
                        }
                        switchScreen(1);
                    }
                    break;
                case 11: //select starting card
                    // Example: choosing card 5 finds it as slot 2's second card and puts spare id
                    // 0 there; card 5's stats are then set to 17 each.
                    replaceSlot(index - 1, spareCard);
                    firstSlots[0] = index - 1;
                    if (freedCard == index - 1) {
                        freedCard = spareCard;
                    }
                    spareCard = -1;
                    power[index - 1] = 17;
                    speed[index - 1] = 17;
                    agility[index - 1] = 17;
                    // The cups screen follows, from which select leads to the team screen.
                    switchScreen(5);
                    break;
                // index 1..3 picks speed, power or agility. upgradeCount hides this row until the
                // next race is set up.
                case 12: // +2 to the chosen stat for 8 coins
                    upgradeStat(index);
                    // The upgrade row is offered only with at least 8 coins, so this leaves 0 or
                    // more.
                    coins = coins - 8;
                    ++upgradeCount;
                    switchScreen(6);
                    break;
                case 13: // start over
                    resetBoard();
                    switchScreen(11);
                    break;
            }
         }
    /**
     * Presses count only after the countdown, while waiting is false.
     */
    private void handleGameKey(int action, int keyCode) {
        if (action == 0) {
            if (keyCode == Canvas.KEY_NUM2 && !waiting) {
                key2Held = true;
            }
            if ((keyCode == Canvas.KEY_NUM1 && !timed) && !waiting) {
                // Pressing '1' at fatigue 60 or less applies decayEnergy and sets the recovery
                // timer again; above 60 it switches to timed mode instead. Either way phaseEnd
                // records the press.
                if (runners[0].getFatigue() <= 60) {
                    runners[0].decayEnergy();
                    advanceEventTimer();
                } else {
                        timed = true;
                    }
                    phaseEnd = System.currentTimeMillis();
                    key1Held = true;
            }
        }
        if (1 == action) {
            if (keyCode == Canvas.KEY_NUM2) {
                key2Held = false;
            }
            if (keyCode == Canvas.KEY_NUM1) {
                key1Held = false;
            }
            // Releasing '0' or key -7 abandons the race as last place.
            if (keyCode == Canvas.KEY_NUM0 || keyCode == -7) {
                rank = 4;
                if (!levelRace) {
                    deductPenalty();
                    switchScreen(14);
                } else {
                        switchScreen(1);
                    }
            }
            // In timed mode every release counts: the prompted key applies decayEnergy and resets
            // the timer, any other key triggers recoverEnergy.
            if (timed) {
                if (selectedKey == keyCode) {
                    runners[0].decayEnergy();
                    phaseEnd = System.currentTimeMillis();
                    advanceEventTimer();
                } else {
                        runners[0].recoverEnergy();
                    }
                // After negation rand lies in 0..3; 0 keeps the current prompt and 1..3 select
                // '1'..'3'.
                int rand = random.nextInt() % 4; //may change the key to press next
                if (rand < 0) {
                        rand = -rand;
                }
                if (rand == 1) {
                        selectedKey = Canvas.KEY_NUM1;
                }
                if (rand == 2) {
                        selectedKey = Canvas.KEY_NUM2;
                }
                if (rand == 3) {
                        selectedKey = Canvas.KEY_NUM3;
                    }
                }
            }
        }
    /**
     * The tutorial reacts only to the release of '0' or key -7, which returns to the main menu.
     */
    private void handleTutorialKey(int action, int keyCode) {
        if (1 == action && (keyCode == Canvas.KEY_NUM0 || keyCode == -7)) {
            switchScreen(1);
        }
    }
    /**
     * Every row shares one x, the 112 px row centred: (128 - 112) / 2 = 8 on a 128 px wide canvas.
     */
    private int columnX(int index) {
        return (screenWidth() - rowWidth(0)) / 2;
    }
    private int rowY(int targetIndex) { // calculates the position of a row
                int yPos = listY; // start from the y starting position of the menu
                int i;
                // Each row above the target adds its height and a 2 px gap, e.g. main menu row 2
                // with the window at row 0 sits at 48 + 18 + 18 - 5 = 79.
                for (i = firstVisibleIndex(); i < targetIndex; i++) {
                    yPos += itemHeight(i);
                    yPos += 2;
                }
                if (screen == 6 && itemCount == 5) {
                    yPos -= 8;
                }
                if (screen == 1) {
                    yPos -= 5;
                }
        return yPos;
    }
    /**
     * lastVisibleRow 6 with 3 visible rows starts at row 4.
     */
    private int firstVisibleIndex() {
        int first = lastVisibleRow + 1 - visibleCount();
        if (first < 0) {
            first = 0;
        }
        return first;
    }
    /**
     * Card lists show 3 rows at a time, other lists 5.
     */
    private int visibleCount() {
        if (menuMode == 3) {
                return 5 - 2;
        }
        return 5;
    }
    private int rowWidth(int row) {
                return 112;
    }
    /**
     * Card lists have a 16 px back row followed by 32 px card rows; all other rows are 16 px.
     */
    private int itemHeight(int row) {
        if (menuMode == 3) { //cards mode (menus with stats)
                if(row > 0)
                    return 32;
        }
        return 16;
    }
    private boolean isRowVisible(int row) {
                if (row >= firstVisibleIndex() && row < firstVisibleIndex() + visibleCount()) {
                    return true;
        } else { // outside scrollable area - dont need to draw this
                        return false;
                }
    }
    private int rowTotal() {
        return itemCount;
    }
    /**
     * Resets the list to row 0 with the window at the top and clears every action, so callers set
     * actions after this call.
     */
    private void initMenu(int icount, int mode, int y) {
                menuMode = mode;
        itemCount = icount;
        listY = y;

        cursor = 0;
        lastVisibleRow = 0;
        // clear the item actions
        for (int i = 0; i < 20; i++) { 
            menuActions[i] = -1;
        }
    }
    void setMenuAction(int index, int id) {
        menuActions[index] = id;
    }
    private boolean isLoading() {
                return !ready;
        }
    /**
     * Draws under the object lock, so no tick or key changes state mid-frame. Menu screens get the
     * shared background and rows first, then the screen's own drawing on top.
     */
    public void paint(Graphics g) 
      {
          synchronized (this) {
            if (!isLoading()) {
                    if (screen < 50 && (itemCount > 0 || menuMode == 3)) {
                        drawMenuList(g);
                    }
                switch (screen) {
                    case 0:
                        drawTitle(g);
                        break;
                    case 1:
                        drawTitleLogo(g);
                        break;
                    case 2:
                        drawPreRaceScreen(g);
                        break;
                    case 4:
                        drawLevelScreen(g);
                        break;
                    case 5: //cups screen
                        drawCupsScreen(g);
                        break;                    
                    case 6:
                        drawTeamScreen(g);
                        break;
                    case 7:
                        drawGameOverScreen(g);
                        break;
                    case 8:
                        drawSellScreen(g);
                        break;
                    case 9:
                        drawShopScreen(g);
                        break;
                    case 10:
                        drawQuitScreen(g);
                        break;
                    case 11:
                        drawCardChoiceScreen(g);
                        break;
                    case 12:
                        drawUpgradeScreen(g);
                        break;
                    case 13:
                        drawStartOverScreen(g);
                        break;
                    case 14: //draws the result of the race
                        drawResultScreen(g);
                        break;
                    case 99:
                        drawTutorial(g);
                        break;
                    case 100: //race screen (the track)
                        drawRaceTrack(g);
                        break;
                    default:
                        break;
                  }
            } else {
                g.setColor(0, 0, 0);
                g.fillRect(0, 0, screenWidth(), screenHeight());
                if (titleImage != null) {
                    // Centres the title: width / 2 minus half the image width, rounded up for odd
                    // widths.
                    int drawX = screenWidth() / 2 - titleImage.getWidth() + titleImage.getWidth() / 2;
                    g.drawImage(titleImage, drawX, 20, 20);// 20 = top+left anchor
                }
                g.setColor(255, 255, 255);
                g.drawString("loading...", 30, 80, 36);
            }
          }
      }
    /**
     * Quit header centred at y 5; drawMenuList has already drawn the rows.
     */
    private void drawQuitScreen(Graphics g) {
        g.drawImage(icons[12], (screenWidth() / 2) - icons[12].getWidth() / 2, 5, 20);
    }
    private void drawCardChoiceScreen(Graphics g) {
        g.drawImage(icons[35], (screenWidth() / 2) - icons[35].getWidth() / 2, 5, 20);
    }
    private void drawUpgradeScreen(Graphics g) {
        g.drawImage(icons[31], (screenWidth() / 2) - icons[31].getWidth() / 2, 5, 20);
    }
    private void drawStartOverScreen(Graphics g) {
        g.drawImage(icons[22], (screenWidth() / 2) - icons[22].getWidth() / 2, 5, 20);
    }
    /**
     * Clears to near black and paints green side stripes: on each side a band one sixth of the
     * width wide plus two thin lines, e.g. bands 21 px wide on a 128 px screen.
     */
    void drawBackground(Graphics g) {
        int dropWidth = screenWidth() / 6;
        int left1X = 0;
        int left2X = dropWidth + 2;
        int right1X = screenWidth() - dropWidth;
        int right2X = screenWidth() - dropWidth - 5;
        g.setColor(10, 10, 10);
        g.fillRect(0, 0, screenWidth(), screenHeight());
        g.setColor(0, 60, 0);
        g.fillRect(left1X, 0, dropWidth, screenHeight()); // LEFT IMAGE1
        g.fillRect(left2X, 0, 3, screenHeight()); //LEFT IMAGE2
        g.fillRect(dropWidth + 8, 0, 1, screenHeight());
        g.fillRect(right1X, 0, screenWidth(), screenHeight());
        g.fillRect(right2X, 0, 3, screenHeight()); //RIGHT IMAGE2
        g.fillRect(screenWidth() - dropWidth - 9, 0, 1, screenHeight());
    }
    void drawMenuList(Graphics g) { //always called as long as there are menu items
        drawBackground(g);
        if (itemCount > 0) {
            // The header is the taller 40 px version when the list starts below y 24.
            drawTopBar(g, listY > 24, 0);
        }
        if (itemCount > 0) {
                for (int i = 0; i < itemCount; i++) {
                        if (isRowVisible(i)) {
                                drawMenuRow(g, i, columnX(i), rowY(i), rowWidth(i), itemHeight(i));
                        }
            }
        }

         // During the blink's on phase, small white arrows at the right edge show that rows lie
         // above or below the window.
         if (blinkOn) {
                        if (firstVisibleIndex() > 0) {
                            g.setColor(255, 255, 255);
                            g.drawLine(screenWidth() - 4, listY, screenWidth() - 4, listY);
                            g.drawLine(screenWidth() - 5, listY + 1, screenWidth() - 3, listY + 1);
                            g.drawLine(screenWidth() - 6, listY + 2, screenWidth() - 2, listY + 2);
                        }
                        if (firstVisibleIndex() + visibleCount() < rowTotal()) {
                            g.setColor(255, 255, 255);
                            // The lower arrow ends at the bottom of the last visible row.
                            int bottomY = rowY(firstVisibleIndex() + visibleCount() - 1) + itemHeight(firstVisibleIndex() + visibleCount() - 1);
                            g.drawLine(screenWidth() - 4, bottomY, screenWidth() - 4, bottomY);
                            g.drawLine(screenWidth() - 5, bottomY - 1, screenWidth() - 3, bottomY - 1);
                            g.drawLine(screenWidth() - 6, bottomY - 2, screenWidth() - 2, bottomY - 2);
                        }
            }
        
        }
    /**
     * Stat bars for one card, each filled to half the stat, so the cap of 40 fills all 20 px. The
     * bar named by highlight shows only in the blink's on phase; the others stay lit.
     */
    void drawCardWithHighlight(Graphics g, int cardIndex, int x, int y, int highlight) {
        int barW = 20;
        int barX = x + 1;
        int barY = y + 1;
        g.setColor(0, 0, 0);
        g.fillRect(x, y, 22, 12);
        drawBar(g, barX, barY, barW, speed[cardIndex] / 2, 1, (highlight == 1 && blinkOn) || highlight != 1);
        drawBar(g, barX, barY + 4, barW, power[cardIndex] / 2, 2, (highlight == 2 && blinkOn) || highlight != 2);
        drawBar(g, barX, barY + 8, barW, agility[cardIndex] / 2, 3, (highlight == 3 && blinkOn) || highlight != 3);
    }
    /**
     * Same three bars, all lit.
     */
    void drawCardStatsBox(Graphics g, int cardIndex, int x, int y) {
        int barW = 20;
        int barX = x + 1;
        int barY = y + 1;
        g.setColor(0, 0, 0);
        g.fillRect(x, y, 22, 12);
        drawBar(g, barX, barY, barW, speed[cardIndex] / 2, 1, true);
        drawBar(g, barX, barY + 4, barW, power[cardIndex] / 2, 2, true);
        drawBar(g, barX, barY + 8, barW, agility[cardIndex] / 2, 3, true);
    }
    /**
     * Builds one framed row from 8 px tiles, 14 tiles wide, either 16 px high or 32 px with two
     * middle bands. It also steps the shared blink every 500 ms, then draws the selection marker,
     * the screen-specific contents and the row icon.
     */
    void drawMenuRow(Graphics g, int rowIndex, int rowX, int rowY, int rowWidth, int rowHeight) {
        g.drawImage(cornerTopLeft, rowX, rowY, 20); // 20 = top+left anchor
        if (rowHeight <= 16) {
            g.drawImage(cornerBottomLeft, rowX, rowY + 8, 20);
        } else {
            g.drawImage(edgeLeft, rowX, rowY + 8, 20);
            g.drawImage(edgeLeft, rowX, rowY + 16, 20);
            g.drawImage(cornerBottomLeft, rowX, rowY + 24, 20);
        }

        int x = 1; // columns
        while (x <= 12) {
            g.drawImage(edgeTop, rowX + x * 8, rowY, 20);
            if (rowHeight <= 16) {
                g.drawImage(edgeBottom, rowX + x * 8, rowY + 8, 20);
            } else {
                g.drawImage(fillTile, rowX + x * 8, rowY + 8, 20);
                g.drawImage(fillTile, rowX + x * 8, rowY + 16, 20);
                g.drawImage(edgeBottom, rowX + x * 8, rowY + 24, 20);
            }
            x++;
        }
        g.drawImage(cornerTopRight, rowX + x * 8, rowY, 20);
        if (rowHeight <= 16) {
            g.drawImage(cornerBottomRight, rowX + x * 8, rowY + 8, 20);
        } else {
            g.drawImage(edgeRight, rowX + x * 8, rowY + 8, 20);
            g.drawImage(edgeRight, rowX + x * 8, rowY + 16, 20);
            g.drawImage(cornerBottomRight, rowX + x * 8, rowY + 24, 20);
        }
      if (blinkTime + 500L < System.currentTimeMillis()) {
                 blinkOn = !blinkOn;
                 blinkTime = System.currentTimeMillis();
      }
        if (cursor == rowIndex && blinkOn == true) {
            g.drawImage(markerSelected, rowX + 8, rowY + rowHeight / 2 - 4, 20);
        } else {
            g.drawImage(markerEmpty, rowX + 8, rowY + rowHeight / 2 - 4, 20);
        }
        drawRowContents(g, rowIndex, rowX + 16, rowY, rowWidth, rowHeight);
        g.setColor(0, 0, 0);
        Image icon = rowIcon(rowIndex);
        if (icon != null) {
                // Icons shorter than 8 px move down so their bottoms line up; taller icons keep
                // their top at the row offset.
                int oy = 8 - icon.getHeight();
                if (oy < 0) {
                        oy = 0;
                }
        g.drawImage(icon, rowX + 4 + 16, rowY + 3 + oy, 20); // row icons in the lists
        }
    }
    /**
     * Adds each screen's details inside a row; x is the row's left edge plus 16.
     */
    void drawRowContents(Graphics g, int rowindex, int x, int y, int rowWidth, int rowHeight) {
        Image cardImage;
        int rowLeft = columnX(rowindex);
        switch (screen) {
                    case 8:
                        if (rowindex == 1) {
                            if (secondSlots[0] > -1) {
                                cardImage = cardImages[secondSlots[0]];
                                // Sell row: stats box at the right end, the sale price and the
                                // second card's picture; with an empty second place, card picture
                                // 17 stands in its place.
                                int statsX = (rowLeft + rowWidth(rowindex)) - 25;
                                drawCardStatsBox(g, secondSlots[0], statsX, y + 8 + 1);
                                g.drawImage(icons[5], x + 3, y + 4, 20);
                                g.drawImage(coinImage, x + 2, y + 17, 20);
                                g.setColor(255, 255, 255);
                                g.drawString("" + priceOf(secondSlots[0]), x + 3 + 12, y + 15 + 15, 36);// 36 = bottom+left anchor
                                g.drawImage(cardImage, x + 40, y + 3 - 1, 20);
                            } else {
                                    g.drawImage(icons[2], x + 3, y + 12, 20);
                                    g.drawImage(cardImages[17], x + 40, y + 3 - 1, 20);
                                }
                        }
                        break;
                    case 9: //draws card to buy
                        if (rowindex > 0) {
                            cardImage = cardImages[rowindex - 1];
                            int statsX = (rowLeft + rowWidth(rowindex)) - 25;
                            drawCardStatsBox(g, rowindex - 1, statsX, y + 8 + 1);
                            g.setColor(255, 255, 255);
                            // Equipped cards get a marker; other cards show the affordable mark
                            // only when cardValue fits freeBudget, the same test handleSelect
                            // applies.
                            if (firstSlots[0] == (rowindex - 1) || secondSlots[0] == rowindex - 1) { // if the card is already equipped
                                    g.drawImage(icons[24], (x + 3) - 14, y + 3 - 1, 20);
                                } else if (cardValue(rowindex - 1) <= freeBudget()) { // if the card fits into the budget
                                                g.drawImage(icons[2], x + 3, y + 3 - 1, 20);
                                            }
                                            g.drawImage(coinImage, x + 2, y + 17, 20);
                                            g.drawString("" + cardValue(rowindex - 1), x + 3 + 12, y + 15 + 15, 36);
                                            g.drawImage(cardImage, x + 40, y + 3 - 1, 20);
                         }
                        break;
                    case 11: //select starting card
                        if (rowindex > 0) {
                                cardImage = cardImages[rowindex - 1];
                                rowLeft = (rowLeft + rowWidth(rowindex)) - 25;
                                g.drawImage(icons[30], x + 4, y + 10, 20);
                                g.drawImage(cardImage, x + 40, y + 3 - 1, 20);
                        }
                        break;
                    case 12: // stat upgrade price
                        if (rowindex > 0) {
                                // Upgrade rows show the fixed 8-coin price near the row's right
                                // end.
                                rowLeft = (rowLeft + rowWidth(rowindex)) - 45;
                                g.drawImage(coinImage, rowLeft, y + 3 - 1, 20);
                                g.setColor(255, 255, 255);
                                g.drawString("8", rowLeft + 14, y + 5 + 10, 36);
                        }
                        break;
                    default:
                        break;
                }
        }
    /**
     * Icon per screen and row, or null. On the team screen the choices follow the same conditions
     * as the rows built in switchScreen, e.g. row 2 shows the finale icon when isLastRound holds.
     */
    Image rowIcon(int rowindex) {
        switch (screen) {
            case 1:
                if (rowindex == 0) {
                    return icons[1];
                }
                if (rowindex == 1) {
                    return icons[3];
                }
                if (rowindex == 2) {
                    return icons[0];
                }
                if (rowindex == 3) {
                    return icons[4];
                }
            case 4:
                if (rowindex == 0) {
                    return icons[26];
                }
                if (rowindex == 1) {
                    return icons[6];
                }
                if (rowindex == 2) {
                    return icons[7];
                }
                if (rowindex == 3) {
                    return icons[8];
                }
            case 6:
                if (secondSlots[0] != -1) {
                    if (rowindex == 0) {
                        return icons[20];
                    }
                    if (rowindex == 1) {
                        return icons[25];
                    }
                    if (coins >= 0) {
                        if (rowindex == 2) {
                            if (isLastRound()) {
                                return icons[21];
                            }
                            return icons[13];
                        }
                        if (rowindex == 3) {
                            if (coins >= 8 && upgradeCount == 0) {
                                return icons[31];
                            }
                            return icons[12];
                        }
                        if (rowindex == 4) {
                            return icons[12];
                        }
                    } else if (rowindex == 2) {
                        return icons[12];
                    }
                } else {
                    if (rowindex == 0) {
                        return icons[20];
                    }
                    if (rowindex == 1) {
                        return icons[12];
                    }
                }
                break;
            case 8:
                if (rowindex == 0) {
                    return icons[26];
                }
            case 9:
                if (rowindex == 0) {
                    return icons[26];
                }
                break;
            case 10:
                if (rowindex == 0) {
                    return icons[26];
                }
                if (rowindex == 1) {
                    return icons[15];
                }
                if (rowindex == 2) {
                    return icons[14];
                }
                break;
            case 11: // return icon for the select card menu
                if (rowindex == 0) {
                    return icons[26];
                }
                break;
            case 12:
                if (rowindex == 0) {
                    return icons[26];
                }
                if (rowindex == 1) {
                    return icons[32];
                }
                if (rowindex == 2) {
                    return icons[33];
                }
                if (rowindex == 3) {
                    return icons[34];
                }
                break;
            case 13:
                if (rowindex == 0) {
                    return icons[10];
                }
                if (rowindex == 1) {
                    return icons[11];
                }
                break;
            default:
                break;
            }

        return null;
    }
    /**
     * Here reward serves as the scroll offset and blinkTime as the scroll timer. The 16 cards
     * are drawn twice over 32 positions, so the strip wraps without a gap.
     */
    void drawTitle(Graphics g){ 
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth(), screenHeight());
        g.setColor(0, 60, 0);
        g.fillRect(0, 10, screenWidth(), 1);
        g.fillRect(0, 13, screenWidth(), 3);
        g.fillRect(0, 18, screenWidth(), 12);
        g.fillRect(0, 58 + titleImage.getHeight(), screenWidth(), 12);
        g.fillRect(0, 72 + titleImage.getHeight(), screenWidth(), 3);
        g.fillRect(0, 77 + titleImage.getHeight(), screenWidth(),1);
        g.setColor(0, 0, 0);
        g.fillRect(0, 30, screenWidth(), titleImage.getHeight());
        g.drawImage(titleImage, screenWidth() / 2 - titleImage.getWidth() + titleImage.getWidth() / 2, 58, 20);
        int i = 0;
            while (true) {
                if (i >= 16) {
                    break;
                }
                // Positions 0..15, 28 px apart, show cards 0..15, and positions 16..31 repeat
                // them, so even at offset 447 the strip still covers the screen.
                g.drawImage(cardImages[i], i * 28 - reward, 30, 20); 
                i = ++i;
            }
            while (true) {
                if (i >= 32) {
                    break;
                }

                g.drawImage(cardImages[i - 16], i * 28 - reward, 30, 20); 
                ++i;
            }
            // One pixel every 20 ms, so a full 448 px cycle takes about 9 s.
            if (blinkTime < System.currentTimeMillis()) {
                reward = reward + 1;
                if (reward > 447) { // 16 cards shown at 28 px each 16*28 = 448
                    reward = 0;
                }
                blinkTime = System.currentTimeMillis() + 20L; //scroll a pixel every 20 milliseconds
            }
            // nextEvent starts at 0, so the first expiry only sets a 10.5 s timer; the next expiry
            // opens the main menu.
            if (nextEvent < System.currentTimeMillis()) {
                if (nextEvent > 10500L) {
                        switchScreen(1); //menu
                }
                nextEvent = System.currentTimeMillis() + 10500L;
        }
        g.setColor(255, 255, 255);
        g.drawString("Brightfield", 28, 125, 36);
    }
    /**
     * Runs the tutorial from paint. penalty counts steps, and steps 1..6 each show tutorial
     * picture penalty - 1. Every 350 ms the blink toggles, runner 0 gets decayEnergy and a new
     * prompt key is drawn. Steps 1..3 last 10.8 s and later ones 8.9 s; step 3 turns timed mode
     * on, step 4 turns it off and step 7 returns to the main menu.
     */
    void drawTutorial(Graphics g) { 
        if (hasTutorialImages()) {
            // Offsetting by 32 shifts the track view relative to the race screen.
            int trackOffset = runners[0].getElapsedSeconds() - 32;
            backdrop.render(g, trackOffset);
            g.setColor(0, 0, 0);
            drawRunner(g, 0, 0);
            drawProgressBars(g, penalty);
            if (penalty > 0 && penalty < 7) {
                g.drawImage(tutorialImages[penalty - 1], 22, 60, 20);
            }
            if (blinkTime < System.currentTimeMillis()) {
                blinkTime = System.currentTimeMillis() + 350L;
                blinkOn = !blinkOn;
                runners[0].decayEnergy();
                int rand = random.nextInt() % 4;
                if (rand < 0) {
                    rand = -rand;
                }
                if (rand == 1) {
                        selectedKey = Canvas.KEY_NUM1;
                }
                if (rand == 2) {
                        selectedKey = Canvas.KEY_NUM2;
                }
                if (rand == 3) {
                        selectedKey = Canvas.KEY_NUM3;
                }
            }
            if (phaseEnd < System.currentTimeMillis()) {
                penalty++;
                if (penalty <= 3) {
                    phaseEnd = System.currentTimeMillis() + 10800L;
                } else {
                        phaseEnd = System.currentTimeMillis() + 8900L;
                }
                if (penalty == 3) {
                        timed = true;
                }
                if (penalty == 4) {
                        timed = false;
                }
                if (penalty == 7) {
                        switchScreen(1);
                }
            }
            g.setColor(0, 0, 0);
            // Blanks everything below y 128.
            g.fillRect(0, 128, screenWidth(), screenHeight()- 128);
        }
    }
    /**
     * Title picture at the top of the main menu, centred as on the loading screen.
     */
    void drawTitleLogo(Graphics g) { 
        int midX = screenWidth() / 2;
        int imgW = titleImage.getWidth();
        int drawX = midX - imgW + imgW / 2 - 0;
        g.drawImage(titleImage, drawX, 4, 20);
    }
    /**
     * Shows the coin balance under the game-over picture; the blink stepped here makes a negative
     * balance flash.
     */
    void drawGameOverScreen(Graphics g) { 
        drawBackground(g);
        drawTopBar(g, true, 0);
        drawCoinStatus(g);
        g.drawImage(icons[17], screenWidth() / 2 - icons[17].getWidth() + icons[17].getWidth() / 2, 16, 20);
        if (blinkTime < System.currentTimeMillis()) {
            blinkTime = System.currentTimeMillis() + 500L;
            blinkOn = !blinkOn;
        }
    }
    void drawLevelScreen(Graphics g) 
    { 
        g.drawImage(icons[1], screenWidth() / 2
                 - icons[1].getWidth() + icons[1].getWidth() / 2, 5, 20); // the central logo placement
            }
    /**
     * Trophy display. Five B cups along y 90 stand for stages 1..5, three C cups above for stages
     * 6..8 and the A cup at the top for stage 9; a cup is filled once stage reaches its number,
     * e.g. stage 7 fills all B cups and C cups 1 and 2. The cup just won, when rank is 1, flashes.
     */
    void drawCupsScreen(Graphics g) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth(), screenHeight());
        int startPoint = (screenWidth() - 120) / 2 + 1;
        int xB = startPoint;
        int yB = 90;
        for (int i = 0; i < 5; i++) {
            if (stage > i) {
                if (stage == 1 + i && rank == 1) {
                    if (blinkOn) {
                        g.drawImage(cupEmptyB, xB + i * 25, yB, 20);
                    } else {
                    g.drawImage(cupFilledB, xB + i * 25, yB, 20);
                    }
                } else {
                    g.drawImage(cupFilledB, xB + i * 25, yB, 20);
                }
            } else {
                g.drawImage(cupEmptyB, xB + i * 25, yB, 20);
            }
        }
        int xC = screenWidth() / 2 - (cupEmptyC.getWidth() + cupEmptyC.getWidth() / 2);
        xC = xC - 5;
        int yC = yB
                 - (cupEmptyC.getHeight() + 3);
        for (int i = 0; i < 3; i++) {
            if (stage > i + 5) {
                if (stage == i + 1 + 5 && rank == 1) {
                    if (blinkOn) {
                        g.drawImage(cupEmptyC, xC + i * (cupEmptyC.getWidth() + 5), yC, 20);
                    } else {
                            g.drawImage(cupFilledC, xC + i * (cupEmptyC.getWidth() + 5), yC, 20);
                    }
                } else {
                    g.drawImage(cupFilledC, xC + i * (cupEmptyC.getWidth() + 5), yC, 20);
                }
            } else {
                g.drawImage(cupEmptyC, xC + i * (cupEmptyC.getWidth() + 5), yC, 20);
            }
        }
        int xA = screenWidth() / 2 - cupEmptyA.getWidth() / 2;
        int yA = 1;
        if (stage >= 9) {
            if (stage == 9 && rank == 1) {
                if (blinkOn) {
                    g.drawImage(cupEmptyA, xA, yA, 20);
                } else {
                        g.drawImage(cupFilledA, xA, yA, 20);
                }
            } else {
                    g.drawImage(cupFilledA, xA, yA, 20);
             }
        } else {
                g.drawImage(cupEmptyA, xA, yA, 20);
        }
        if (blinkTime + 500L < System.currentTimeMillis()) {
                    blinkOn = !blinkOn;
                    blinkTime = System.currentTimeMillis();
        }
    }
    /**
     * Shows the player's two cards with stat boxes; the first box blinks the stat just upgraded,
     * and an empty place alternates a placeholder card (16 or 17) with a marker icon.
     */
    void drawTeamScreen(Graphics g) {
        int barX = (screenWidth() - 107) / 2;
        if (firstSlots[0] > -1) {
            g.drawImage(cardImages[firstSlots[0]], barX, 11, 20);
            drawCardWithHighlight(g, firstSlots[0], barX + 30, 11 + 10, upgradedStat);
        } else if (blinkOn) {
                    g.drawImage(cardImages[16], barX, 11, 20);
               } else {
                        g.drawImage(icons[2], barX + 4, 11 + 9, 20);
                 }
        if (secondSlots[0] > -1) {
            g.drawImage(cardImages[secondSlots[0]], barX + 55, 11, 20);
            drawCardStatsBox(g, secondSlots[0], barX + 87, 11 + 10);
          } else if (blinkOn) {
                    g.drawImage(cardImages[17], barX + 55, 11, 20);
                } else {
                        g.drawImage(icons[2], barX + 59, 11 + 9, 20);
                    }
        drawCoinStatus(g);
    }
    /**
     * Grey 3 px track of the given width, with a coloured fill when lit: red for stat 1, green for
     * 2, light blue for 3.
     */
    void drawBar(Graphics g, int x, int y, int width, int fill, int stat, boolean lit) {
        g.setColor(100, 100, 100);
        g.fillRect(x, y, width, 3);
        if (lit) {
            if (stat == 1) {
                g.setColor(255, 0, 0);
            }
            if (stat == 2) {
                g.setColor(0, 255, 0);
            }
            if (stat == 3) {
                g.setColor(120, 180, 255);
            }
            g.fillRect(x, y, fill, 3);
        }
    }
    void drawShopScreen(Graphics g) {
        drawCoinStatus(g);
        }
    void drawSellScreen(Graphics g) {
        drawCoinStatus(g);
        }
    /**
     * Coin count at the top centre; a negative balance is drawn only during the blink's off phase,
     * so it flashes. Shop and sell screens add an icon that alternates with the stats box of card
     * 0.
     */
    void drawCoinStatus(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawImage(coinImage, screenWidth() / 2 - 20, 1, 20);
        if (coins >= 0 || !blinkOn) {
            g.drawString("" + coins, screenWidth() / 2 - 2, 13, 36);
        }
        if (screen == 9 || screen == 8) {
            if (blinkOn) {
                g.drawImage(icons[27], (screenWidth() - (icons[27].getWidth() + 8)), 1, 20);
            } else {
                    drawCardStatsBox(g, 0, (screenWidth() - (icons[27].getWidth() + 3)), 5);
                }
        }
    }
    /**
     * Framed header across the full width at offsetY: 24 px high, or 40 px when extended. For a
     * 128 px screen, 15 tiles cover x 8..120 and the right column sits at x 120 over a green
     * backing.
     */
    void drawTopBar(Graphics g,boolean extended, int offsetY) {
        int xs = 0;
        int ys = offsetY + 0;
        int y = 0;
        // draw left side of top bar
            g.drawImage(cornerTopLeft, xs, y + ys, 20);
            if (extended){
                g.drawImage(edgeLeft, xs, y + 8 + ys, 20);
                g.drawImage(edgeLeft, xs, y + 16 + ys, 20);
                g.drawImage(edgeLeft, xs, y + 24 + ys, 20);
                g.drawImage(cornerBottomLeft, xs, y + 32 + ys, 20);
            }else{
                g.drawImage(edgeLeft, xs, y + 8 + ys, 20);
                g.drawImage(cornerBottomLeft, xs, y + 16 + ys, 20);
                }
        // draw tiles
        for (int i = 1; i <= screenWidth() / 8 - 1; i++) {
            g.drawImage(edgeTop, xs + i * 8, y + ys, 20);
            if (extended){
                g.drawImage(fillTile, xs + i * 8, y + 8 + ys, 20);
                g.drawImage(fillTile, xs + i * 8, y + 16 + ys, 20);
                g.drawImage(fillTile, xs + i * 8, y + 24 + ys, 20);
                g.drawImage(edgeBottom, xs + i * 8, y + 32 + ys, 20);
            }else{
                g.drawImage(fillTile, xs + i * 8, y + 8 + ys, 20);
                g.drawImage(edgeBottom, xs + i * 8, y + 16 + ys, 20);
            }
        }
        //right side of top bar
        if (extended){
            g.setColor( 0, 60, 0);
            g.fillRect(screenWidth() - 8 , ys, 8, 48);
            g.drawImage(cornerTopRight, screenWidth() - 8, ys, 20);
            g.drawImage(edgeRight, screenWidth() - 8, ys + 8, 20);
            g.drawImage(edgeRight, screenWidth() - 8, ys + 16, 20);
            g.drawImage(edgeRight, screenWidth() - 8, ys + 24, 20);
            g.drawImage(cornerBottomRight, screenWidth() - 8, ys + 32, 20);
        }else{
            g.setColor( 0, 60, 0);
            g.fillRect(screenWidth() - 8 , ys, 8, 24);
            g.drawImage(cornerTopRight, screenWidth() - 8, ys, 20);
            g.drawImage(edgeRight, screenWidth() - 8, ys + 8, 20);
            g.drawImage(cornerBottomRight, screenWidth() - 8, ys + 16, 20);            
         }
    }
    void drawRaceTrack(Graphics g) {
        // Runner 0's elapsed value is the backdrop offset.
        int trackOffset = runners[0].getElapsedSeconds();
                backdrop.render(g, trackOffset); //draw the track already
        g.setColor(0, 0, 0); 
        // During the countdown the player's runner blinks every 500 ms.
        if (waiting) {
                            if (blinkOn) {
                                drawRunner(g, 0, 0);
                            }
                            if (blinkTime < System.currentTimeMillis()) {
                                blinkTime = System.currentTimeMillis() + 500L;
                                blinkOn = !blinkOn;
                            }
         } else {
                    drawRunner(g, 0, 0);
                }

        // Rivals are placed by their gapTo runner 0; in the finale only rival 1 appears.
        drawRunner(g, 1, runners[1].gapTo(runners[0]));
        if (!isLastRound()) {
            drawRunner(g, 2, runners[2].gapTo(runners[0]));
            drawRunner(g, 3, runners[3].gapTo(runners[0]));
        }
        drawProgressBars(g, 0);
    }
    /**
     * Steps a runner's four-frame animation when it is due, getEffectiveIntensity is above 1 and
     * fatigue above 0. The delay grows as fatigue falls: above 30 it is 300 minus twice the
     * intensity, then 400, 500 and 600 ms for fatigue 21..30, 11..20 and 1..10. Fatigue 0 shows
     * frame 2.
     */
    void drawRunner(Graphics g, int runnerId, int xOffset) {
        int stepX = 28;
            int stepY = 14;
        int frameStep = 1;
        int frameInterval = 300;
        int fatigue = runners[runnerId].getFatigue();

        if (System.currentTimeMillis() > nextFrameTime[runnerId] && runners[runnerId].getEffectiveIntensity() > 1 && fatigue > 0) {
            runnerFrame[runnerId] += frameStep;
            if (runnerFrame[runnerId] > 3) { // 0  1 2 3

                runnerFrame[runnerId] = 0;
            }
            if (fatigue > 30)
                nextFrameTime[runnerId] = System.currentTimeMillis() + (frameInterval - runners[runnerId].getEffectiveIntensity() * 2);
            if (fatigue > 20 && fatigue <= 30) {
                nextFrameTime[runnerId] = System.currentTimeMillis() + frameInterval + 100;
            }
            if (fatigue > 10 && fatigue <= 20) {
                nextFrameTime[runnerId] = System.currentTimeMillis() + frameInterval + 200;
            }
            if (fatigue > 0 && fatigue <= 10) {
                nextFrameTime[runnerId] = System.currentTimeMillis() + frameInterval + 300;
            }
        }
        if (fatigue == 0) {
            runnerFrame[runnerId] = 2;
        }
        if (bootFrame4 != null) {
            // Runners are staggered 28 px right and 14 px down per id, then moved left by xOffset
            // and down by half of it, e.g. runner 2 with offset 10 sits at (46, 65).
            int curX = (stepX * runnerId) - xOffset; //modifies the offset based on the runner id
            int curY = (stepY * runnerId) + firstRunnerY + (xOffset >> 1);
            if (runnerFrame[runnerId] == 0) {
                g.drawImage(bootFrame1, curX, curY, 20);
            }
            if (runnerFrame[runnerId] == 1) {
                g.drawImage(bootFrame2, curX, curY, 20);
            }
            if (runnerFrame[runnerId] == 2) {
                g.drawImage(bootFrame3, curX, curY, 20);
            }
            if (runnerFrame[runnerId] == 3) {
                g.drawImage(bootFrame4, curX, curY, 20);
            }

        }
    }
    /**
     * Bottom panel: fatigue and exposure bars 90 px wide from x 30 to 120, masked in black from
     * the right, and a column at x 120 with one progress marker per runner. tutorialStep picks
     * which part blinks in the tutorial; 0 blinks nothing.
     */
    private void drawProgressBars(Graphics g,int tutorialStep) {
        int barLeft = 0;
        int barSpacing = 6;
        int barY = 117;
        g.drawImage(powImage, barLeft, barY, 20);
        int fatigue = runners[0].getFatigue();
        int barW = 90;
        g.setColor(0, 0, 0);
        // now draw the bar that represents the fatigue
        int drawX = 120 - (barW - fatigue);
        int drawY = barY;
        int fatigueWidth = barW - fatigue;
        int fatigueHeight = barSpacing;
        g.fillRect(drawX, drawY, fatigueWidth, fatigueHeight);
        if (screen == 99 && tutorialStep >= 1 && tutorialStep <= 3 && blinkOn) {
            g.fillRect(120 - 90, barY, 90, barSpacing);
        }
        // The black mask on the exposure bar is exactly getExposureLevel pixels wide, ending at x
        // 120.
        int exposure = 90 - runners[0].getExposureLevel();
        barY += 6;
        g.setColor(0, 0, 0);
        g.fillRect(120 - (90 - exposure), barY, 90 - exposure, barSpacing);
        if (screen == 99 && tutorialStep == 4 && blinkOn) {
            g.fillRect(120 - 90, barY, 90, barSpacing);
        }
        // The red tick at x 90 marks fatigue 60 (30 + 60), the level above which pressing '1'
        // starts timed mode.
        int mx = 90;
        int my = barY - 6;
        g.setColor(255, 0, 0);
        g.drawLine(mx, my, mx, my + barSpacing - 1);
        g.setColor(70, 70, 70);
        g.fillRect(120, 0, 8, 0 + 128);
        if (tutorialStep != 5 || tutorialStep == 5 && blinkOn) {
            g.setColor(170, 170, 170);
            g.fillRect(120 + 1, 0 + 5, 8 - 2, 128 - 24);
            g.setColor(255, 255, 0);
            // A marker's y is 5 plus elapsed * 100 / distance, e.g. elapsed 500 of 1000 puts it at
            // y 55; negative values clamp to the top.
            int progress = (runners[1].getElapsedSeconds() * 100) / distance;
            if (progress < 0) {
                progress = 0;
            }
            g.fillRect(120 + 2, 5 + progress, 4, 3);
            progress = (runners[2].getElapsedSeconds() * 100) / distance;
            if (progress < 0) {
                progress = 0;
            }
            g.fillRect(120 + 2, 5 + progress, 4, 3);
            progress = (runners[3].getElapsedSeconds() * 100) / distance;
            if (progress < 0) {
                progress = 0;
            }
            g.fillRect(120 + 2, 5 + progress, 4, 3);
            g.setColor(255, 0, 0);
            progress = (runners[0].getElapsedSeconds() * 100) / distance;
            if (progress < 0) {
                progress = 0;
            }
            g.fillRect(120 + 2, 5 + progress, 4, 3);
        }
        // The prompted digit shows only in timed mode before the finish.
        if (!raceFinished && timed && (tutorialStep != 3 || tutorialStep == 3 && blinkOn)) {
            if (selectedKey == Canvas.KEY_NUM1) {
                g.drawImage(keyImage1, 35, 26, 20);
            }
            if (selectedKey == Canvas.KEY_NUM2) {
                g.drawImage(keyImage2, 35, 26, 20);
            }
            if (selectedKey == Canvas.KEY_NUM3) {
                g.drawImage(keyImage3, 35, 26, 20);
            }
        }
    }
    /**
     * Level races reach this screen only after a win and show the win picture with a B cup. Stage
     * and finale losses show the place and the coins lost; wins show the reward and the tier's
     * cup, with the final team and total after the last cup.
     */
    void drawResultScreen(Graphics g) { // win/lose notify + coins display
        drawBackground(g);
         if(levelRace){
            drawTopBar(g, false, 0);
            int drawX = screenWidth() / 2 - icons[23].getWidth() / 2;
            int drawY = rowGap + 5 ;
            g.drawImage(icons[23], drawX, drawY, 20);
            drawX = screenWidth() / 2 - cupFilledB.getWidth() / 2;
            drawY = 44;
            g.drawImage(cupFilledB, drawX, drawY, 20);
          
                }else {
                if (rank != 1) {
                    drawTopBar(g, false, 0);
                    // The key digit pictures double as the place numbers 2..4.
                    int drawX = screenWidth() / 2 - icons[18].getWidth() / 2 - keyImage2.getWidth();
                    int drawY = 4;
                    g.drawImage(icons[18], drawX, drawY, 20);
                    if (rank == 2) {
                        g.drawImage(keyImage2, drawX + icons[18].getWidth() + 3, drawY, 20);
                    }
                    if (rank == 3) {
                        g.drawImage(keyImage3, drawX + icons[18].getWidth() + 3, drawY, 20);
                    }
                    if (rank == 4) {
                        g.drawImage(keyImage4, drawX + icons[18].getWidth() + 3, drawY, 20);
                    }
                    drawX = (screenWidth() - 120) / 2;
                    drawY = 24;
                    g.drawImage(cornerTopLeft, drawX, drawY, 20);
                    int i = 0;
                    while (i < 6) {
                        g.drawImage(edgeLeft, drawX, drawY + 8 * (i + 1), 20);
                        g.drawImage(edgeRight, drawX + 112, drawY + 8 * (i + 1), 20);
                        ++i;
                    }
                    g.drawImage(cornerBottomLeft, drawX, drawY + 8 * (i + 1), 20);
                    g.drawImage(cornerTopRight, drawX + 112, drawY, 20);
                    g.drawImage(cornerBottomRight, drawX + 112, drawY + 8 * (i + 1), 20);

                    // fill the middle of the box
                    for (i = 0; i < 13; i++) {
                        g.drawImage(edgeTop, drawX + 8 * (i + 1), drawY, 20);
                        for (int j = 0; j < 6; j++) {
                            g.drawImage(fillTile, drawX + 8 * (i + 1), drawY + 8 * (j + 1), 20);
                        }
                        g.drawImage(edgeBottom, drawX + 8 * (i + 1), drawY + 8 * (6 + 1), 20);

                    }
                    drawX = screenWidth() / 2 - icons[16].getWidth() / 2;
                    drawY = 34;
                    g.drawImage(icons[16], drawX, drawY, 20);

                    g.drawImage(coinImage, screenWidth() / 2 - 15, drawY + 13, 20);
                    g.setColor(255, 255, 255);
                    g.drawString("" + penalty, screenWidth() / 2, drawY + 25, 36);
                } else {
                            drawTopBar(g, false, 0);
                            int drawX = screenWidth() / 2 - icons[23].getWidth() / 2;
                            int drawY = rowGap + 1;
                            g.drawImage(icons[23], drawX, drawY, 20);
                            drawY = 11;
                            g.drawImage(coinImage, drawX, drawY, 20);
                            g.setColor(255, 255, 255);
                            // reward was already added to coins in runFrame.
                            g.drawString("" + reward, drawX + 15, drawY + 13, 36);
                        // Stage 9 or more here means the A cup was just won, so the final team and
                        // the coin total are shown as well.
                        if (stage >= 9) 
                        {
                            drawX = screenWidth() / 2 - cupFilledA.getWidth() / 2;
                            g.drawImage(cupFilledA, drawX, 34, 20);
                            drawY = cupFilledA.getHeight() + 24 + 14;
                            drawTopBar(g, true, drawY);
                            g.setColor(255, 255, 255);
                            g.drawImage(coinImage, 3, drawY + 15, 20);
                            g.drawString("" + coins, 4 +coinImage.getWidth(), drawY + 15 + 13, 36);
                            int cardX =  screenWidth() / 2 - 4;
                            g.drawImage(cardImages[firstSlots[0]], cardX, drawY + 5, 20);
                            g.drawImage(cardImages[secondSlots[0]], cardX + cardImages[firstSlots[0]].getWidth() + 2, drawY + 5, 20);
                        }
                        if (stage > 5 && stage < 9) {
                            drawX = screenWidth() / 2 - cupFilledC.getWidth() / 2;
                            drawY = 8 + 36;
                            g.drawImage(cupFilledC, drawX, drawY, 20);
                        }
                        if (stage <= 5) {
                            drawX = screenWidth() / 2 - cupFilledB.getWidth() / 2;
                            drawY = 8 + 36;
                            g.drawImage(cupFilledB, drawX, drawY, 20);
                            }
                        }

                }
    }
    /**
     * Stage and finale races show the distance, the reward or the finale round, and a tall box
     * with one 29 px column per runner: a key digit header, then both cards of the team with stat
     * boxes. The finale shows only the player and rival 1; level races show only the distance.
     */
    void drawPreRaceScreen(Graphics g) {
                int scoreY = 1;
                drawBackground(g); // draws the background by default
                drawTopBar(g, false, 0);
        if (!levelRace) 
        {
            g.drawImage(icons[9], 7, scoreY, 20);
            g.setColor(255, 255, 255);
            g.drawString("" + distance, 7, scoreY + 22, 36);
            if (isLastRound()) { //special header icons for last round
                if (blinkOn) {
                    g.drawImage(icons[21], screenWidth() / 2 - 5, scoreY + 3, 20);
                    if (round == 1) {
                        g.drawImage(icons[19], screenWidth() / 2 - 5, scoreY + 13, 20);
                    }
                    if (round == 2) {
                        g.drawImage(icons[28], screenWidth() / 2 - 5, scoreY + 13, 20);
                        }
                    if (round == 3) {
                        g.drawImage(icons[29], screenWidth() / 2 - 5, scoreY + 13, 20);
                       }
                  }
            }else{
                
                g.drawImage(icons[23], screenWidth() / 2, scoreY + 1, 20);
                g.drawString("" + reward, screenWidth() / 2 + 20, scoreY + 22, 36);
                 }
           int drawX = (screenWidth() - 120) / 2;
                int drawY = 24;
                int i = 0;
                g.drawImage(cornerTopLeft, drawX, drawY, 20);

                //left hand side
                for (i = 0; i < 10; i++) {
                    g.drawImage(edgeLeft, drawX, drawY + 8 * (i + 1), 20);
                    g.drawImage(edgeRight, drawX + 112, drawY + 8 * (i + 1), 20);
                }
                g.drawImage(cornerBottomLeft, drawX, drawY + 8 * (i + 1), 20);
                g.drawImage(cornerTopRight, drawX + 112, drawY, 20);
                g.drawImage(cornerBottomRight, drawX + 112, drawY + 8 * (i + 1), 20);

                // fill the middle of the box
                for (i = 0; i < 13; i++) {
                    g.drawImage(edgeTop, drawX + 8 * (i + 1), drawY, 20);
                    for (int j = 0; j < 10; j++) {
                        g.drawImage(fillTile, drawX + 8 * (i + 1), drawY + 8 * (j + 1), 20);
                    }
                    g.drawImage(edgeBottom, drawX + 8 * (i + 1), drawY + 8 * (10 + 1), 20);
                }
                drawX++;
                if (blinkOn) {
                    g.drawImage(keyImage1, drawX + 10, drawY + 1, 20);
                }
                g.drawImage(cardImages[firstSlots[0]], drawX + 2, drawY + 12, 20);
                drawCardStatsBox(g, firstSlots[0], drawX + 5, drawY + 12 + 28);
                g.drawImage(cardImages[secondSlots[0]], drawX + 2, drawY + 12 + 28 + 14, 20);
                drawCardStatsBox(g, secondSlots[0], drawX + 5, drawY + 12 + 56 + 14);
                drawX += 29;
                g.drawImage(keyImage2, drawX + 10, drawY + 1, 20);
                // Rivals not set keep slot 8 from startStageRace.
                g.drawImage(cardImages[firstSlots[rival1]], drawX + 2, drawY + 12, 20);
                drawCardStatsBox(g, firstSlots[rival1], drawX + 5, drawY + 12 + 28);
                g.drawImage(cardImages[secondSlots[rival1]], drawX + 2, drawY + 12 + 28 + 14, 20);
                drawCardStatsBox(g, secondSlots[rival1], drawX + 5, drawY + 12 + 56 + 14);
                if (!isLastRound()) {
                    drawX += 29;
                    g.drawImage(keyImage3, drawX + 10, drawY + 1, 20);
                    g.drawImage(cardImages[firstSlots[rival2]], drawX + 2, drawY + 12, 20);
                    drawCardStatsBox(g, firstSlots[rival2], drawX + 5, drawY + 12 + 28);
                    g.drawImage(cardImages[secondSlots[rival2]], drawX + 2, drawY + 12 + 28 + 14, 20);
                    drawCardStatsBox(g, secondSlots[rival2], drawX + 5, drawY + 12 + 56 + 14);
                    drawX += 29;
                    g.drawImage(keyImage4, drawX + 10, drawY + 1, 20);
                    g.drawImage(cardImages[firstSlots[rival3]], drawX + 2, drawY + 12, 20);
                    drawCardStatsBox(g, firstSlots[rival3], drawX + 5, drawY + 12 + 28);
                    g.drawImage(cardImages[secondSlots[rival3]], drawX + 2, drawY + 12 + 28 + 14, 20);
                    drawCardStatsBox(g, secondSlots[rival3], drawX + 5, drawY + 12 + 56 + 14);
                }
                // The blink toggles every 500 ms while this screen is drawn.
                if (blinkTime < System.currentTimeMillis()) {
                    blinkTime = System.currentTimeMillis() + 500L;
                    blinkOn = !blinkOn;
                }

           }else{
                g.drawImage(icons[9], screenWidth() / 2 - icons[9].getWidth(), 9, 20);
                g.setColor(255, 255, 255);
                g.drawString("" + distance, screenWidth() / 2 + 2, 18, 36);
           }

        return;
    }
    
    /**
     * One routine serves both directions, so writer and reader must list the same 28 shorts (56
     * bytes) in the same order. The order is: a leading 0, coins, stage, the nine slot pairs,
     * spareCard, freedCard, the first card's power, speed and agility, upgradeCount and a trailing
     * 0. Only the first card's stats are stored. writeShort keeps the low 16 bits, so coins
     * outside -32768..32767 do not round-trip.
     */
    protected void serialize(DataInputStream inputStream, DataOutputStream outputStream) throws Exception {
        synchronized (this) {
            if (outputStream != null) {
                outputStream.writeShort(0);
                outputStream.writeShort(coins);
                outputStream.writeShort(stage);
                for (int i = 0; i < 9; i++) {
                    outputStream.writeShort(firstSlots[i]);
                    outputStream.writeShort(secondSlots[i]);
                }
                outputStream.writeShort(spareCard);
                outputStream.writeShort(freedCard);
                if (firstSlots[0] != -1) {
                    outputStream.writeShort(power[firstSlots[0]]);
                    outputStream.writeShort(speed[firstSlots[0]]);
                    outputStream.writeShort(agility[firstSlots[0]]);
                } else {
                    outputStream.writeShort(0);
                    outputStream.writeShort(0);
                    outputStream.writeShort(0);
                }
                outputStream.writeShort(upgradeCount);
                outputStream.writeShort(0);
            }
            if (inputStream != null) {
                // skip the leading zero
                inputStream.readShort();
               
                // readShort sign-extends, so -1 empty markers read back as -1.
                coins = inputStream.readShort();
                stage = inputStream.readShort();
                for (int i = 0; i < 9; i++) {
                    firstSlots[i] = inputStream.readShort();
                    secondSlots[i] = inputStream.readShort();
                }
                spareCard = inputStream.readShort();
                freedCard = inputStream.readShort();
                // The stats are stored under the slot id read just above; without a first card
                // the zeros written in their place are skipped.
                if (firstSlots[0] != -1) {
                    power[firstSlots[0]] = inputStream.readShort();
                    speed[firstSlots[0]] = inputStream.readShort();
                    agility[firstSlots[0]] = inputStream.readShort();
                } else {
                    inputStream.readShort();
                    inputStream.readShort();
                    inputStream.readShort();
                }
                upgradeCount = inputStream.readShort();
                inputStream.readShort();
            }
        }
    }
    /**
     * Keeps one picture family in memory: tutorial and card pictures are released before the
     * running frames are loaded.
     */
    private void prepareRaceImages() {
        if (hasTutorialImages()) {
                unloadTutorialImages();
        }
        if (hasCardImages()) {
                unloadCardImages();
        }
        if (!hasBootImages()) {
                loadBootImages();
        }
    }
    /**
     * The tutorial needs the running frames and its own pictures, so card pictures are released
     * first.
     */
    private void prepareTutorialImages() {
        if (hasCardImages()) {
                unloadCardImages();
        }
        if (!hasBootImages()) {
                loadBootImages();
        }
        if (!hasTutorialImages()) {
                loadTutorialImages();
        }
    }
    /**
     * Menus need only card pictures, so tutorial pictures and running frames are released before
     * loading them.
     */
    private void prepareMenuImages() {
        if (hasTutorialImages()) {
                unloadTutorialImages();
        }
        if (hasBootImages()) {
                unloadBootImages();
        }
        if (!hasCardImages()) {
                loadCardImages();
        }
    }
    public final static Screen getCurrentScreen(){
        return currentScreen;
    }
    /**
     * Canvas size in pixels; every layout on screen is computed from it.
     */
    public int screenWidth()
   {
       return canvas.getWidth();
   }
    public int screenHeight()
   {
       return canvas.getHeight();
   }

      /**
       * Makes the canvas current; its showNotify then starts the game thread on the first show.
       */
      public final void startApp() 
      {
        Display.getDisplay(this).setCurrent(canvas); //sets the canvas to be used and enables it
        DeviceControl.setLights(0, 100);
        hidden = false; //not hidden
      }
      private final void startGameThread() 
      {
        gameThread = new Thread(this);
        gameThread.start();
      }

      /**
       * Marks the game hidden so run parks on pauseLock until showNotify wakes it.
       */
      public final void pauseApp() {
        hidden = true;
      }

      /**
       * Saves progress to store 1 on exit, ignoring failures.
       */
      public final void destroyApp(boolean unconditional) 
      {
        try {
                saveRecord(1);
        } catch (Exception e) {}
        canvas = null;
      }
     /**
      * Requests a repaint and blocks until paint notifies the repaint lock. The wait starts while
      * holding the lock, and paint can notify only after taking it, so the notify cannot arrive
      * before the wait.
      */
     static void waitForPaint()
      {
        try {
              synchronized (getRepaintLock()) {
                     canvas.repaint();
                     getRepaintLock().wait();
              }
            } catch (InterruptedException _ex) {}
      }
      /**
       * Runs onStart once, then a tick and a repaint wait per cycle, and waits on pauseLock while
       * hidden. Clearing gameThread ends both loops; onStop is then called, nextScreen yields null
       * and the MIDlet ends.
       */
      public final void run() {
        // The thread compares itself with gameThread on every pass, so clearing gameThread ends
        // both loops.
        Thread thread = Thread.currentThread();
        try {
            currentScreen = nextScreen(); //always itself
            while (thread == gameThread && currentScreen != null) {
                            waitForPaint();
                            currentScreen.onStart();

                            while (thread == gameThread) {
                                // hidden is checked again under pauseLock, so a showNotify that
                                // already cleared it does not leave the thread waiting.
                                if (hidden) {
                                        synchronized (pauseLock) {
                                            if (hidden) {
                                                pauseLock.wait();
                                            }
                                        }
                                } else  {
                                            if (!currentScreen.runFrame()) {
                                                break;
                                                }
                                    waitForPaint();
                                }
                            }
                    currentScreen.onStop();
                    currentScreen = nextScreen();
            }
            notifyDestroyed(); //from the MIDlet
        } catch (InterruptedException _ex) {
        } catch (Exception _ex) {
            _ex.printStackTrace();
        }
      }
      /**
       * Stops the current screen, clears gameThread so run's loops end, and ends the MIDlet.
       */
      public void exitGame() 
      {
          if (currentScreen != null) 
            {
            try {
                currentScreen.onStop();
                gameThread = null;
            } catch (Exception e) {}
            }
        currentScreen = null;
        notifyDestroyed(); // destroy the app
      }
      /**
       * Appends .png and loads the picture from the application resources; Image.createImage
       * throws on a missing file.
       */
      public static Image loadImage(String fname) throws Exception {
        fname = fname + ".png"; // adds PNG to the name of the file
        return Image.createImage(fname);
      }
      /**
       * Deletes store f<n> when it exists and writes a new one with a single record from
       * serialize, so the store holds at most one save.
       */
      public void saveRecord(int storeNumber) throws Exception 
      {
        try {
            RecordStore.deleteRecordStore("f" + storeNumber);
        } catch (RecordStoreNotFoundException _ex) 
        {}
            RecordStore store = RecordStore.openRecordStore("f" + storeNumber, true);
        try {
                ByteArrayOutputStream byteOut = new ByteArrayOutputStream();
                DataOutputStream out = new DataOutputStream(byteOut);
        serialize(null, out);
                byte[] buffer = byteOut.toByteArray();                
                store.addRecord(buffer, 0, byteOut.size());
                out.close();
                byteOut.close();
        } catch (Exception e) {
                System.out.println(e.getMessage());
        }
        store.closeRecordStore();
      }
      /**
       * Opens f<n> without creating it, so a missing store throws RecordStoreNotFoundException to
       * the caller; errors while reading are printed and the store is still closed.
       */
      public void loadRecord(int storeNumber) throws Exception 
      {
            RecordStore store;
              store = RecordStore.openRecordStore("f" + storeNumber, false);
            try {
                    RecordEnumeration recordEnum;
                    recordEnum = store.enumerateRecords(null, null,false);
                if (recordEnum.hasNextElement()) 
                {
                    byte[] buffer = recordEnum.nextRecord();
                    ByteArrayInputStream saveStream = new ByteArrayInputStream(buffer);
                    DataInputStream in = new DataInputStream(saveStream);
                    serialize(in, null);
                    in.close();
                    saveStream.close();
                }
            } catch (Exception e) 
            {
                System.out.println(e.getMessage());
            }
            store.closeRecordStore();
      }
      /**
       * The resource name gets ".ott" appended. A single read of up to 96 bytes is made, so the
       * tune must fit the shared buffer. A missing resource yields a null stream and an exception,
       * which playTune turns into loadedTune 0.
       */
      public synchronized void loadSound(String name) throws Exception 
      {
       InputStream in;
        Class cls = getClass();
        StringBuffer sb = new StringBuffer();
        sb.append(name);
        sb.append(".ott");
        in = cls.getResourceAsStream(sb.toString());
        in.read(soundBuffer,0,soundBuffer.length);
        sound = new Sound(soundBuffer, Sound.FORMAT_TONE);
        sound.init(soundBuffer, Sound.FORMAT_TONE);
        in.close();
        in = null;
      }

      /**
       * Plays the current sound the given number of times, when one exists.
       */
      public synchronized void playSound(int loops) {
        if (sound!=null) sound.play(loops);
      }
      public void stopSound() {
        if (sound!=null) sound.stop();
      }
// some other utility/helper methods
            static void setRepaintLock(Object newRepaintLock) {
        repaintLock = newRepaintLock;
        }
            /**
             * Static accessors through which the anonymous canvas reaches this class's private
             * locks and thread.
             */
            static Thread getGameThread() {
                return gameThread;
            }
            static void startGameLoop(CannoApp app) {
                app.startGameThread();
            }
            static Object getPauseLock() {
                return pauseLock;
            }
            static Object getRepaintLock() {
                return repaintLock;
            }
    }
