package com.norbetor.rcm;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * The class is both the MIDlet and the IGameModule that run() drives, and also the Runnable of the
 * loop thread. Per-game values live in static fields, and the constructor stores the instance the
 * platform creates in instance.
 */
public final class CannoApp extends MIDlet implements IGameModule, Runnable {    
    /**
     * paintTutor subtracts this from boat 0's getPos() before passing the position to
     * m_isom.render; paintLevel passes the position unchanged.
     */
    final int BOAT_DISPLAY_OFFSET=32;
    final int FINISH_Y_OFFSET=1;    
    /**
     * Records which handler took the last event in processEvent: 1 for a menu view, 2 for the
     * race, 3 for the tutorial. The menu test (m_view below 50) and the race and tutorial ids (100
     * and 99) exclude each other, so one event sets at most one value. Before m_initialized is set
     * the field keeps its old value.
     */
    public int lastKeyHandler; 
    
    /**
     * View ids kept in m_view. Ids below MAX_MENU_VIEW are menu screens: processMenuEvent handles
     * their keys and paintImpl draws a menu under them. VIEW_LEVEL and VIEW_TUTOR lie above that
     * limit and have their own handlers. VIEW_NONE is below every real id, so an item still
     * holding it counts as having no target and acts as an action.
     */
    static final int VIEW_NONE = -1;    
    static final int VIEW_INTRO = 0;    
    static final int VIEW_MAIN = 1;    
    static final int VIEW_DIFF = 4;    
    static final int VIEW_TROPHY = 5;    
    static final int VIEW_CAREER = 6;    
    static final int VIEW_GAMEOVER = 7;
    static final int VIEW_SELL = 8;
    static final int VIEW_BUY = 9;       
    static final int VIEW_OPTIONS = 10;     
    static final int VIEW_SELECTPLAYER = 11;
    static final int VIEW_TRAINING = 12;
    static final int VIEW_PRELEVEL = 2;    
    static final int VIEW_POSTLEVEL = 14;
    static final int VIEW_NEWCAREER = 13;
    static final int VIEW_LEVEL = 100;
    static final int VIEW_TUTOR = 99;    
    static final int MAX_MENU_VIEW = 50;
    
    /**
     * Navigation key constants, compared directly with the key codes GameCanvas passes on, with no
     * getGameAction translation. The race and touch code use Canvas.KEY_NUM0 to KEY_NUM9 instead.
     */
    static final int KEY_DOWN = 6;
    static final int KEY_LEFT = 2;        
    static final int KEY_POUND = 11;
    /**
     * Event type argument of processEvent: keyPressed sends 0, while keyReleased and the
     * one-argument pointerReleased send 1. Menus react only to type 1.
     */
    static final int KEY_PRESSED_EVENT = 0;
    static final int KEY_RELEASED_EVENT = 1;
    static final int KEY_RIGHT = 5;    
    static final int KEY_SELECT = 20;
    static final int KEY_SOFT1 = 22;	
    static final int KEY_SOFT2 = 21;
    /**
     * getPointerKey returns these for its lower-left and lower-right touch zones. processMenuEvent
     * also accepts a raw LEFTKEY code as a back key, alongside KEY_SOFT2.
     */
    private static final int LEFTKEY = -21;
    private static final int RIGHTKEY = -22;
    private static final int scrW = 240;
    private static final int scrH = 140;
    static final int KEY_UP = 1;    
    /**
     * Coins taken per training session. The career menu adds the training item only while m_money
     * is at least this and m_trainings is still 0, so one session fits between two race setups.
     */
    static final int TRAINING_COST = 8;    
    static final int STATE_NONE = -1;
    static final int STATE_QUICK = 0;
    static final int STATE_TUTOR = 1;
    static final int STATE_CAREER = 3;    
    
   
    /**
     * Current view id. activateView copies the old id to m_prevview first, so a back key goes one
     * step back. A second back returns to the view just left, because that step swaps the pair
     * again.
     */
    static int m_view = VIEW_INTRO;
    static int m_prevview = VIEW_NONE;
    /**
     * Shared timestamp. Paint methods use it to time the blink of m_viewFlip: 500 ms in menus, 20
     * ms scroll steps in paintIntro, 350 ms steps in paintTutor. sample reads it as the moment a
     * race was decided and waits one second after it before leaving the race.
     */
    static long m_viewTm;
    /**
     * Blink phase flipped by those timers. Highlighted items, flashing bars, negative balances and
     * round titles are drawn only in one phase.
     */
    static boolean m_viewFlip;
    /**
     * Set by the first sample() call. Until then paintImpl draws the loading screen and
     * processEvent drops events. Because startModule runs on the loop thread before the first
     * sample, loading has finished before menus react to keys.
     */
    static boolean m_initialized = false;    
    
    /**
     * Menu layout modes set by initMenu. PRESSANY ignores the item list and sends select to item
     * 0's target. BIG shows three items at a time and makes every item after the first 32 pixels
     * high. DEFAULT shows five items of 16 pixels.
     */
    static final int MENU_MODE_DEFAULT = 1;
    static final int MENU_MODE_PRESSANY = 2;
    static final int MENU_MODE_BIG = 3;    

    /**
     * Size of m_menuItems. The largest menu activateView builds has 17 items (VIEW_BUY), and a
     * count above 20 would index past the array.
     */
    static final int MAX_MENU_ITEMS = 20;
    static final int MENU_SPACING = 2;
    /**
     * Top pixel of the first menu item. paintMenu draws the taller header band when m_menuOffset
     * is above MENU_DEFAULT_OFFSET, so the large offset also makes the header taller.
     */
    static final int MENU_DEFAULT_OFFSET = 24;
    static final int MENU_LARGE_OFFSET = 48;
    
    /**
     * Target view for each menu item, cleared to VIEW_NONE by initMenu. On select, a target above
     * VIEW_NONE is switched to; VIEW_NONE sends the item index to processMenuSelection instead.
     */
    static int[] m_menuItems = new int[MAX_MENU_ITEMS];
    /**
     * Selected item index. The up and down handlers keep it in 0 .. m_menuNrOfActiveItems - 1, and
     * pointerPressed also sets it directly from touch bands.
     */
    static int m_menuSelected;
    /**
     * Index of the last visible item rather than the first. getFirstMenuItemToDisplay derives the
     * first as m_menuScroll + 1 - items in view, floored at 0.
     */
    static int m_menuScroll;
    /**
     * Number of items in the current menu. It is 0 on press-any screens, and paintMenu then skips
     * both the header and the items.
     */
    static int m_menuNrOfActiveItems;
    static int m_menuOffset;
    static int m_menuMode;
    
    /**
     * Nine 8-pixel frame tiles, placed by paintMenuItem, paintTitleMenu and the race panels: M5
     * top-left, M2 top edge, M6 top-right, M1 left edge, M9 fill, M4 right edge, M8 bottom-left,
     * M3 bottom edge and M7 bottom-right.
     */
    static Image m_imgM1;
    
    static Image m_imgM2;
    
    static Image m_imgM3;
    
    static Image m_imgM4;
    
    static Image m_imgM5;
    
    static Image m_imgM6;
    
    static Image m_imgM7;
    
    static Image m_imgM8;
    
    static Image m_imgM9;
    
    /**
     * Marker drawn 8 pixels into a menu item, centred on its height. MSel is drawn on the selected
     * item during the on phase of m_viewFlip and MNoSel otherwise, which makes the selection
     * blink.
     */
    static Image m_imgMSel;
    
    static Image m_imgMNoSel;
    
    /**
     * Title images loaded from /t1 to /t36. Index i holds file t(i+1), so code written as
     * m_menuTitles[n+2] picks file t(n+3).
     */
    static Image[] m_menuTitles;
    
    /**
     * start() loads this as well as loadCoreGraphics, so the loading screen in paintImpl can draw
     * it before the core images exist. paintImpl tests it for null because the early load swallows
     * its errors.
     */
    static Image m_imgTitle;    
    
    // career vars
    static boolean m_quickRace;
    /**
     * loadCareer reads slot 1 only while this is false, and then sets it. Saving from the options
     * menu and the reset after a won world cup clear it, so the next loadCareer reads the record
     * back.
     */
    static boolean m_careerLoaded = false;
    /**
     * Coin balance. Expenses can take it below zero. With a negative balance the career menu drops
     * the race item, and enoughMoney decides between carrying on and game over. The save stores it
     * as a short.
     */
    static int m_money;
    /**
     * Career progress: counts 1 to 5 are small trophies, 6 to 8 medium ones and 9 the world cup.
     * From 8 on, outside quick races, inWorldCup is true. initCareerRace also derives the race
     * stage from it.
     */
    static int m_trophies;
    /**
     * Prize for winning the next career race: 26 to 44 coins, or 100 in the world cup. While the
     * intro view runs, paintIntro reuses it as the scroll offset of the portrait strip.
     */
    static int m_prizeMoney;
    /**
     * World cup round: 0 before the first race, 1 to 3 during the cup, 4 after the final is won.
     * getWorldCupOpponent uses it to choose the opponent, and paintPreLevel uses it to choose the
     * round image.
     */
    static int m_worldCupRound;
    
    // roster 0/1 + ghosts
    static short[] m_rowersStaminaStart = 
   { 17, 14, 21, 15 ,
     24, 20, 15, 27,
     19, 17, 26, 19,
     27, 18, 37, 40,
     12, 10 };
    /**
     * Starting stats of the 18 rowers, indexed by rower, in this and the neighbouring Start arrays;
     * initCareer copies them into the working arrays. Rowers 16 and 17 form the filler team 8.
     */
    static short[] m_rowersPowerStart = 
   { 15, 19, 17, 21,
     17, 23, 24, 19,
     30, 15, 24, 36,
     19, 40, 33, 40,
     10, 12 };
    static short[] m_rowersSprintStart = 
   { 15, 15, 14, 18,
     15, 15, 22, 17, 
     16, 35, 23, 21,
     39, 32, 30, 38,
     10, 12 };
   
    
    /**
     * Working stats of the 18 rowers, read by the team and price formulas and by the bar painters.
     * Training and career wins raise the player's first rower by 2 per step, up to 40. Picking a
     * rower resets it to 17, and loading a save overwrites only that rower; the other rowers keep
     * what is in memory.
     */
    static short[] m_rowersStamina = 
   { 17, 14, 21, 15 ,
     24, 20, 15, 27,
     19, 17, 26, 19,
     27, 18, 37, 40,
     12, 10 };
    static short[] m_rowersPower = 
   { 15, 19, 17, 21,
     17, 23, 24, 19,
     30, 15, 24, 36,
     19, 40, 33, 40,
     10, 12 };
    static short[] m_rowersSprint = 
   { 15, 15, 14, 18,
     15, 15, 22, 17, 
     16, 35, 23, 21,
     39, 32, 30, 38,
     10, 12 };
    
    
    /**
     * Rower in the first seat of each team. Team 0 is the player, teams 1 to 7 are opponents and
     * team 8 is the filler crew for lanes a race leaves empty. The player's entry is -1 while the
     * seat is empty. The team formulas need both seats of a team filled.
     */
    static int[] m_teamRower1 = new int[9];
    
    /**
     * Second seat of each team, with the same layout. Only the player's second rower can be sold;
     * selling sets this entry to -1 and records the rower in m_freeRower2.
     */
    static int[] m_teamRower2 = new int[9];
    
    /**
     * Rowers not seated in any team; initCareer frees rowers 0 and 1. Buying or picking a rower
     * from an opponent puts the free one into the seat that rower left, through replaceTeamRower,
     * and the used field then becomes -1.
     */
    static int m_freeRower1;    
    static int m_freeRower2;    
    
    // level vars
    static Endurance[] m_teams;
    
    /**
     * Stroke animation frame, 0 to 3, of each boat, advanced by paintObject.
     */
    static int[] m_frame = new int[4];
    /**
     * Time after which paintObject may advance that boat's frame. Higher effort gives shorter
     * gaps, so the stroke looks faster.
     */
    static long[] m_nextFrameTm = new long[4];        
    /**
     * Four stroke frames shared by all boats. isLevelLoaded tests m_frame4, which
     * loadLevelGraphics loads last and flushLevelGraphics clears with the others.
     */
    static Image m_frame1;    
    static Image m_frame2;    
    static Image m_frame3;
    static Image m_frame4;    
    
    /**
     * Teams raced by boats 1, 2 and 3 in a career race; paintPreLevel also shows their rowers.
     * Team 8 is the filler. A world cup race sets only m_teamRow2.
     */
    static int m_teamRow2;
    static int m_teamRow3;    
    static int m_teamRow4;    
    /**
     * Random cost of a lost career race, deducted by calcExpenses and shown on the post-race
     * screen. In the tutorial view the same field holds the tutorial page, 0 to 8.
     */
    static int m_expenses;
    /**
     * Player's place, 1 to 4. It is set to 4 before each race and when the player quits, and
     * lowered by one for each opponent still short of the finish when the race is decided. It
     * stays set after the race, so the trophy and main-menu views read it to recognise a fresh
     * win.
     */
    static int m_finishPos;
    
    // character graphics
    static Image[] m_chars;
    // trophy graphics
    static Image m_imgTrophySmall;
    /**
     * Medium and big cups and their greyed versions; paintTrophy and paintPostLevel choose between
     * lit and grey by the trophy count.
     */
    static Image m_imgTrophyMed;
    static Image m_imgTrophyBig;
    static Image m_imgTrophySmallOff;
    static Image m_imgTrophyMedOff;
    static Image m_imgTrophyBigOff;    
    // tutor graphics
    static Image[] m_tutors;
    /**
     * Coin icon drawn beside prices, prizes, expenses and the balance.
     */
    static Image m_imgCoin;

    /**
     * Waypoint state of AI boat ai, which is boat ai + 1. initAi sets it to 0, and sampleAi adds 1
     * each time the boat passes its waypoint.
     */
    static int[] m_aistate = new int[3];
    /**
     * Effort level the AI boat climbs towards on its way to the current waypoint.
     */
    static int[] m_aiEffort = new int[3];
    /**
     * Course percentage at which the AI boat's current waypoint lies. A value of 110 places it
     * past the finish.
     */
    static int[] m_aipct = new int[3];
    /**
     * Key the player must release next while sprinting: Canvas.KEY_NUM1, 2 or 3. It is set back to
     * KEY_NUM1 at race setup and when a sprint ends.
     */
    static int m_nextKey;
    // key images
    static Image m_imgKey1;    
    /**
     * Key images 2 to 4 double as place numbers on the post-race screen and as lane labels on the
     * pre-race panel.
     */
    static Image m_imgKey2;    
    static Image m_imgKey3;    
    static Image m_imgKey4;
    /**
     * Background of the effort and fatigue bars, drawn at (50, 178). paintStatusBars blacks out
     * the unused right part of each bar on top of it.
     */
    static Image m_imgPowStam;            

    // level vars
    
    static IsometricMap m_isom;
    static boolean m_key2Down=false;
    static boolean m_key1Down=false;
    
    /**
     * Set once the race is decided. Boat 0 then has its effort switched off, and one second later
     * sample leaves the race.
     */
    static boolean m_finished = false;
    /**
     * True for the first four seconds of the start countdown. Strokes are ignored while it is set,
     * and sampleAi waits for it. Any touch on the race view clears it at once.
     */
    static boolean m_waitingStart = true;
    /**
     * Sprint mode. It starts when key 1 is pressed with effort above 60 and ends in sample once
     * effort drops to 50 or below. While it is on, effort rises only by releasing the prompted
     * key, and the decay delay uses the sprint formula in updateEffortReleaseTm.
     */
    static boolean m_sprint = false;
    /**
     * Start countdown clock. 0 means the first race tick has not happened, then it holds the time
     * of that tick, and -1 once five seconds have passed and the race runs. The race init methods
     * reset it to 0.
     */
    static long m_startTime;
    /**
     * Time of the last race or tutorial tick. sample sleeps until 10 ms after it, which caps the
     * simulation at about 100 ticks a second. The difficulty menu sets it to now + 2000, so a
     * quick race's pre-race screen moves on after two seconds.
     */
    static long m_lastMs;
    /**
     * Time of the player's last key-1 stroke or correct sprint key; updateEffortReleaseTm reads it
     * to set how fast effort decays. In the tutorial it holds the deadline of the current page
     * instead.
     */
    static long m_lastPunch;
    /**
     * Time at which sample next lowers boat 0's effort by one step. paintIntro reuses it as the
     * intro's 10.5-second timer.
     */
    static long m_effortReleaseTm;
    /**
     * Course length, read back from boat 0 after setWorldPos, so it is in the units getPos
     * returns. It selects the AI waypoint tables and scales the progress markers.
     */
    static int m_courseLength;
    /**
     * Stat last raised for the player's first rower: 1 power, 2 stamina, 3 sprint, 0 when none has
     * been raised since race setup. paintCareer passes it as the flash argument, so that bar
     * blinks.
     */
    static int m_playerIncreaseCaps;
    /**
     * Trainings since the current race was set up. The race init methods reset it to 0, and it is
     * saved with the career.
     */
    static int m_trainings;
    static int s_seed;
    /**
     * Created in start() and reseeded from the clock in startModule. nextInt() % n ranges from
     * -(n-1) to n-1, so the code either negates negative results or uses the signed spread
     * directly as a plus-or-minus offset.
     */
    static Random m_random;
    static int m_lastSound;
    /**
     * Set by the constructor as well as by getInstance, so getInstance returns the MIDlet instance
     * the platform created.
     */
    public static CannoApp instance = null;
    
    public static CannoApp getInstance() {
        if (instance == null) {
            instance = new CannoApp();
        }
        return instance;
    }    
    /**
     * Module that the loop in run() drives. It is null before the loop starts and after terminate;
     * the key handlers forward events only while it is set.
     */
    static IGameModule s_gameModule; 
    /**
     * Lock that synchronizedRepaint waits on until the next paint. The GameCanvas constructor
     * creates it, so a canvas must exist before the loop repaints.
     */
    private static Object m_mutex; 
    /**
     * Monitor the loop waits on while paused. showNotify and startApp clear m_paused and then
     * notify it.
     */
    private static Object m_pauseNotify = new Object();
    /**
     * Set by pauseApp and hideNotify. While it is true, paint draws nothing and the loop blocks on
     * m_pauseNotify.
     */
    static boolean m_paused;
    
    private static GameCanvas m_canvas;
    private static LogoCanvas m_logoCanvas;
    
    /**
     * True until the first startApp; later startApp calls only resume.
     */
    private boolean isFirstRun;
    /**
     * Loop thread. run() keeps looping only while it is the current thread, so terminate ends the
     * loop by setting this to null. showNotify starts a thread when it is null.
     */
    private static Thread m_thread;
    
    static byte[] m_sounddata = new byte[96];

    public CannoApp() {
        
        isFirstRun = true;
        instance = this;
    }

    /**
     * Boat power cap of a team from its two rowers: (p1 + p2) / 4 + 55. Team 1 at the start
     * (rowers 2 and 3, power 17 and 21) gets 38 / 4 + 55 = 64. Both seats must hold a rower; a -1
     * seat would index outside the stat arrays.
     */
    int getTeamPower(int team)
    {
        return (  m_rowersPower[m_teamRower1[team]] 
                + m_rowersPower[m_teamRower2[team]] )/4 + 55;
    }    
    
    /**
     * Stamina cap, (s1 + s2) / 4 + 30. Team 1 starts with 21 + 15 = 36, which gives 9 + 30 = 39.
     */
    int getTeamStamina(int team)
    {
        return (  m_rowersStamina[m_teamRower1[team]] 
                + m_rowersStamina[m_teamRower2[team]]) /4 + 30;
    }            
    
    /**
     * Sprint cap, (s1 + s2) / 2 + 40. It halves the sum instead of quartering it, so a rower's
     * sprint weighs twice as much as power or stamina. Team 1 starts with 14 + 18 = 32, which
     * gives 56.
     */
    int getTeamSprint(int team)
    {
        return (  m_rowersSprint[m_teamRower1[team]] 
                + m_rowersSprint[m_teamRower2[team]] )/2 + 40;
    }            
    
    /**
     * Stat of one seat of a team: slot 0 reads the first seat and any other value the second. The
     * stamina and sprint versions below follow the same rule.
     */
    int getRowerPower(int team, int slot)
    {
        if (slot==0)
            return m_rowersPower[m_teamRower1[team]];
        else
            return m_rowersPower[m_teamRower2[team]];            
    }    
    
    int getRowerStamina(int team, int slot)
    {
        if (slot==0)
            return m_rowersStamina[m_teamRower1[team]];
        else
            return m_rowersStamina[m_teamRower2[team]];            
    }    
    int getRowerSprint(int team, int slot)
    {
        if (slot==0)
            return m_rowersSprint[m_teamRower1[team]];
        else
            return m_rowersSprint[m_teamRower2[team]];            
    }    
    
    
    /**
     * Selling price is 100/120 of the buying price, truncated: a rower priced 94 sells for 78.
     */
    int getRowerPriceForSale(int rower)
    {
        return getRowerPrice(rower) * 100 / 120;
    }        
    
    /**
     * Price is twice the sum of the three working stats, so it rises with training. Rower 0 starts
     * at (17 + 15 + 15) * 2 = 94 and rower 1 at (14 + 19 + 15) * 2 = 96.
     */
    int getRowerPrice(int rower)
    {
        return
            (  m_rowersPower[rower] 
              +m_rowersStamina[rower]
              +m_rowersSprint[rower]) * 2;
    }
    
    void increasePlayerCapsRnd()
    {
        // The remainder is -2 to 2; negating a negative one and adding 1 yields a stat choice of
        // 1, 2 or 3.
        int caps = m_random.nextInt() % 3;
        
        if (caps<0)
            caps =-caps;
        
        caps++;
        
        increasePlayerCaps(caps);        
    }    
    
    /**
     * Raises one stat of the player's first rower by 2 (1 power, 2 stamina, 3 sprint) and then
     * clamps all three to 40; a stat at 39 becomes 41 and is cut to 40. Other values change no
     * stat but are still recorded. m_teamRower1[0] must be set.
     */
    void increasePlayerCaps(int increase) {
        if (increase == 1)
            m_rowersPower[m_teamRower1[0]] += 2;
        if (increase == 2)
            m_rowersStamina[m_teamRower1[0]] += 2;
        if (increase == 3)
            m_rowersSprint[m_teamRower1[0]] += 2;
        //max 40 for all rowers
        if (m_rowersStamina[m_teamRower1[0]] > 40)
            m_rowersStamina[m_teamRower1[0]] = 40;
        if (m_rowersPower[m_teamRower1[0]] > 40)
            m_rowersPower[m_teamRower1[0]] = 40;
        if (m_rowersSprint[m_teamRower1[0]] > 40)
            m_rowersSprint[m_teamRower1[0]] = 40;
        
        // Recorded so paintCareer can flash the bar just raised.
        m_playerIncreaseCaps = increase;        
    }        
    
    /**
     * Puts newRower into the seat oldRower holds in teams 0 to 7 and stops at the first match;
     * team 8 is not searched. If oldRower is seated nowhere, such as a free rower, no team
     * changes. Buying rower 5 from team 2 with free rower 0 turns team 2 from (4, 5) into (4, 0).
     */
    private void replaceTeamRower(int oldRower,int newRower)
    {
        for 
            (int team=0;team<8;team++)
        {
            if (m_teamRower1[team]==oldRower)
            {
                m_teamRower1[team]=newRower;
                break;
            }
            else
            if (m_teamRower2[team]==oldRower)
            {
                m_teamRower2[team]=newRower;
                break;
            }
        }        
        
    }
    
    /**
     * Starting career: team t gets rowers 2t and 2t + 1, then the player's team 0 is emptied,
     * leaving rowers 0 and 1 free. Team 8 keeps rowers 16 and 17, the filler used where a race has
     * no opponent. All rower stats return to the Start arrays.
     */
    public void initCareer()
    {
        m_quickRace = false;
        // Starting purse. The first rower is picked free through VIEW_SELECTPLAYER and the second
        // must be bought, so at first only rowers priced up to 125 can be bought.
        m_money = 125;
        m_trophies = 0;
        // Set to 4 so the tests for a won world cup (m_finishPos == 1) in the main-menu and trophy
        // views do not fire on a fresh career.
        m_finishPos = 4;
        
        for 
            (int team=0;team<9;team++)
        {
            m_teamRower1[team] = team*2;
            m_teamRower2[team] = team*2+1;            
        }
        
        // Emptying team 0 makes the main menu offer player selection in place of the trophy
        // screen.
        m_teamRower1[0] = -1;
        m_teamRower2[0] = -1;
                
        m_freeRower1= 0;
        m_freeRower2= 1;
        
        for 
            (int rower=0;rower<18;rower++)
        {
            m_rowersStamina[rower] = m_rowersStaminaStart[rower];
            m_rowersPower[rower] = m_rowersPowerStart[rower];            
            m_rowersSprint[rower] = m_rowersSprintStart[rower];
        }
        
    }    

    /**
     * Opponent team for a world cup race. Round 3 meets getBestTeam(); round 1 draws team 1, 2 or
     * 3, and round 2 draws team 4, 5 or 6. A draw equal to the best team moves one down, or up
     * when it is team 1: in round 2 with team 5 best, a draw of 5 becomes 4.
     */
    int getWorldCupOpponent()
    {
        int bestTeam = getBestTeam();
        
        if 
            (m_worldCupRound==3) 
    // 3rd round 
        {
            return bestTeam;
        }
        
        int id= m_random.nextInt() % 3;

        if (id<0)
        {
            id = -id;
        }

        id++;
        
        if (m_worldCupRound==2)
        {
            id+=3;
        }
                        
        if (id==bestTeam) // no best team victory for you!
        {
            if (id>1)
                id--;
            else
                id++;                
        }
                
        
        return id;
    }
    
    /**
     * Cost of rowers 0 and 1 together, 190 with the starting stats.
     */
    int getMinimumTeamPrice()
    {
        return getRowerPrice(0) + getRowerPrice(1);
    }
    
    /**
     * A balance of zero or more is enough. A debt can be survived when the money plus the sale
     * value of the second rower covers at least one rower from 0 to 15 outside the player's team.
     * Example: -20 coins with a second rower selling for 78 gives 58, below every starting price
     * of rowers 0 to 15 (the lowest is 94), so the result is false.
     */
    boolean enoughMoney()
    {
        if (m_money>=0) 
            return true;
        
        int maximumMoney = getMaximumMoney();
        
        for 
            (int rower=0;rower<16;rower++)
        {            
            if 
                (   rower==m_teamRower2[0]
                 || rower==m_teamRower1[0] )                
            continue; // cant buy current team rower
            
            if 
                ( maximumMoney >= getRowerPrice(rower) ) // we can afford at least one rower
                return true;
        }        
        
        return false;        
    }
    
    /**
     * Money available for a purchase. With both seats empty it holds back the price of rower 0 for
     * the second seat: 125 coins leave 125 - 94 = 31. Once a seat is filled the full balance
     * counts.
     */
    int getMaxBuyMoney()
    {
        int money = m_money;
        
        if 
            (   m_teamRower1[0]==-1
             && m_teamRower2[0]==-1)
         {
            money-= getRowerPrice(0); // keep money for a second rower
         }
                
        return money; // return maximum for buying     
    }
    
    /**
     * Only the second rower counts, because the sell menu can sell only that seat.
     */
    int getMaximumMoney() // how much we can make when selling the other rower
    {
        int money = m_money;
        
        if (m_teamRower2[0]!=-1)
            money+= getRowerPriceForSale(m_teamRower2[0]);
        
        return money;        
    }                    
    
    /**
     * True from 8 trophies on in career play; a quick race does not count, even with a career at
     * 8.
     */
    public boolean inWorldCup()
    {
        return 
          m_trophies>=8 && !m_quickRace;
    }


    /**
     * Starts the cup: round 0, trophies forced to 8 and a prize of 100. The career menu calls it
     * for each world cup race it starts, so a cup that was lost and entered again begins at round
     * 1.
     */
    public void initWorldCup()
    {
        m_worldCupRound = 0;
        m_trophies = 8;
        
        m_prizeMoney = 100;
        
    }
    
    /**
     * Sets up one world cup race between the player (boat 0) and one opponent team (boat 1). Boats
     * 2 and 3 are reset and placed like the others, but sample and paintLevel leave them out while
     * inWorldCup holds.
     */
    public void initWorldCupRace()
    {        
        m_trainings = 0;
        m_playerIncreaseCaps = 0;
        m_startTime=0;        
        
        
        // Round 0 marks a fresh cup. Rounds 2 and 3 arrive here already incremented by sample.
        if (m_worldCupRound==0) // first time
            m_worldCupRound= 1; // first level
           
        m_finishPos = 4;
        
        long worldPos = 1500000; // 500 * 3000
        
        m_waitingStart=true;
        m_finished = false;

        for 
            (int team=0;team<4;team++)
        {
            m_teams[team].reset();                        
        }
        
        for 
            (int team=0;team<4;team++)
        {
            m_teams[team].setWorldPos(worldPos);
        }                

        // Read back from boat 0, so the length is in the units getPos returns rather than in world
        // units.
        m_courseLength = m_teams[0].getPos();

        m_nextKey = Canvas.KEY_NUM1;        
        m_sprint = false;
               
        
        // paintPreLevel also shows m_teamRow2 as the opponent.
        m_teamRow2 = getWorldCupOpponent();
        
        m_teams[1].setPowerCap( getTeamPower(m_teamRow2) );
        m_teams[1].setStaminaCap( getTeamStamina(m_teamRow2) );
        m_teams[1].setSprintCap( getTeamSprint(m_teamRow2) );
        
        m_teams[0].setPowerCap( getTeamPower(0) );
        m_teams[0].setStaminaCap( getTeamStamina(0) );
        m_teams[0].setSprintCap( getTeamSprint(0) );
        
        initAi();            
        
        activateView(VIEW_PRELEVEL);        
    }

    /**
     * Quick race at difficulty level 1 to 3, the difficulty menu item. All three opponents share
     * one cap set and the player gets fixed caps of 75/40/40, so career rowers play no part. Level
     * 1 keeps the defaults 65/35/35.
     */
    public void initQuickRace(int level)
    {
        m_quickRace = true;
        
        m_finishPos = 4;
        
        // nextLong() % 300000 lies between -299999 and 299999, so the start position falls between
        // 900001 and 1499999.
        long worldPos = m_random.nextLong() % 300000 + 1200000; // 3000 scale
        
        m_waitingStart=true;
        m_finished = false;
        m_startTime=0;

        for 
            (int team=0;team<4;team++)
        {
            m_teams[team].reset();                        
        }
        
        int power = 65;
        int stamina = 35;
        int sprint = 35;
        
        if (level==2)
        {
            power = 75;
            stamina = 40;
            sprint = 40;                    
        }

        if (level==3)
        {
            power = 77;
            stamina = 42;
            sprint = 40;                    
        }
        
        m_teams[1].setPowerCap( power );
        m_teams[1].setStaminaCap( stamina );
        m_teams[1].setSprintCap( sprint );

        m_teams[2].setPowerCap(power);
        m_teams[2].setStaminaCap(stamina);
        m_teams[2].setSprintCap(sprint);
        
        m_teams[3].setPowerCap(power);
        m_teams[3].setStaminaCap(stamina);
        m_teams[3].setSprintCap(sprint);                
        
        m_teams[0].setPowerCap( 75 );
        m_teams[0].setStaminaCap( 40 );
        m_teams[0].setSprintCap( 40 );        
        
        for 
            (int team=0;team<4;team++)
        {
            m_teams[team].setWorldPos(worldPos);
        }                
        
        m_courseLength = m_teams[0].getPos();

        m_nextKey = Canvas.KEY_NUM1;  
        m_sprint = false;
        
        initAi();
                
        activateView(VIEW_PRELEVEL);        
    }


    /**
     * Sets up a career race, or the tutorial run when m_view is VIEW_TUTOR. The stage is trophies
     * + 1, set to 6 for 7 or 8 trophies and to 7 above that. Stages 1 and 2 race team 1 or 2 only,
     * stage 3 adds team 3 or 4, and stages 4 and 5 add team 5 or 6. From stage 6, boat 1 gets team
     * 5 to 7, boat 2 team 3 or 4 and boat 3 team 1 or 2. Empty lanes race filler team 8.
     */
    public void initCareerRace()
    {        
        m_trainings = 0;
        m_playerIncreaseCaps = 0;
        m_finishPos = 4;
        m_startTime = 0;        
        m_prizeMoney = 35 + m_random.nextInt() % 10; // between 26 and 44
        
        // Base start position 250001 to 949999, since nextLong() % 350000 spreads ±349999 around
        // 600000. In career races, stages below 6 add 500000 and stages 6 and up add 900000, so
        // later races are longer.
        long worldPos = m_random.nextLong() % 350000 + 600000; // 3000 scale
        
        m_waitingStart=true;
        m_finished = false;

        for 
            (int team=0;team<4;team++)
        {
            m_teams[team].reset();                        
        }
        
        m_teamRow2 = 8; // 8 teams - no opponent
        m_teamRow3 = 8;
        m_teamRow4 = 8;
        
        // Tutorial run: only the player's caps are set, to 75/40/50, over a fixed start of
        // 1000000. Opponents keep team 8 and get no caps here; the tutorial ticks only boat 0.
        if (m_view != VIEW_TUTOR)
        {
            int stage = m_trophies+1; // trophies = current position in tournament
                    
            if (m_trophies>6 && m_trophies<9) // silver medal -> level 6
                stage = 6;
            
            if (m_trophies>8) // gold medal -> level 7
                stage=7;

            if (stage< 6) // second opponent: team 1 or 2
            {
                int id = m_random.nextInt() % 2;
                if (id<0)
                    id=-id;

                m_teamRow2 = id + 1;                
                // Stages below 6 race over a course 500000 longer than the base.
                worldPos += 500000;
                
            }

            if (stage > 2) // third opponent: team 3 or 4
            {
                int id = m_random.nextInt() % 2;
                if (id<0)
                    id=-id;

                m_teamRow3 = id + 3;
            }

            if (stage >= 4 && stage<6) // fourth opponent: team 5 or 6
            {
                int id = m_random.nextInt() % 2;
                if (id<0)
                    id=-id;

                m_teamRow4 = id + 5;
            }
            
            // Stage 6 and up: boat 1 draws team 5, 6 or 7 and boat 3 team 1 or 2, while boat 2
            // keeps the team 3 or 4 drawn above. The course is 900000 beyond the base.
            if (stage >= 6) 
            {
                worldPos += 900000 ; // 300*3000 scale addition
                
                int id = m_random.nextInt() % 2;
                if (id<0)
                    id=-id;
               
                m_teamRow4 = id + 1;
                
                int id2 = m_random.nextInt() % 3;
                if (id2<0)
                    id2=-id2;
               
                m_teamRow2 = id2 + 5;

                
            }
                    
        
            // Example: 3 trophies give stage 4, so boats 1 to 3 race teams 1 or 2, 3 or 4 and 5 or
            // 6, each boat's caps taken from its team's two rowers.
            m_teams[1].setPowerCap( getTeamPower(m_teamRow2) );
            m_teams[1].setStaminaCap( getTeamStamina(m_teamRow2) );
            m_teams[1].setSprintCap( getTeamSprint(m_teamRow2) );

            m_teams[2].setPowerCap(getTeamPower(m_teamRow3));
            m_teams[2].setStaminaCap(getTeamStamina(m_teamRow3));
            m_teams[2].setSprintCap(getTeamSprint(m_teamRow3));

            m_teams[3].setPowerCap(getTeamPower(m_teamRow4));
            m_teams[3].setStaminaCap(getTeamStamina(m_teamRow4));
            m_teams[3].setSprintCap(getTeamSprint(m_teamRow4));                

            // The player's caps come from the two rowers in team 0, so both seats must be filled.
            // The career menu offers the race item only when the second seat is set.
            m_teams[0].setPowerCap( getTeamPower(0) );
            m_teams[0].setStaminaCap( getTeamStamina(0) );
            m_teams[0].setSprintCap( getTeamSprint(0) );                
        }
        else
        {
            m_teams[0].setPowerCap( 75 );
            m_teams[0].setStaminaCap( 40 );
            m_teams[0].setSprintCap( 50 );  
            
            worldPos = 1000000;
        }

        for 
            (int team=0;team<4;team++)
        {
            m_teams[team].setWorldPos(worldPos);
        }                        
       

        m_courseLength = m_teams[0].getPos();

        m_nextKey = Canvas.KEY_NUM1;  
        m_sprint = false;
        
        initAi();                        
        
        // The tutorial stays in VIEW_TUTOR, since activateView called this from its VIEW_TUTOR
        // case.
        if (m_view != VIEW_TUTOR)
            activateView(VIEW_PRELEVEL);     
        
    }

    /**
     * Strongest opponent by power plus stamina among teams 1 to 7. The test is strict, so ties
     * keep the lower index. Team 1 starts at 64 + 39 = 103.
     */
    int getBestTeam()
    {
        int team=0;
        int power=0;
        
        for
            (int i=1;i<8;i++)
        {
            if (getTeamPower(i) + getTeamStamina(i) > power )
            {
                power = getTeamPower(i) + getTeamStamina(i);
                team = i;                    
            }            
        }
        
        return team;        
    }
    
    /**
     * Weakest opponent by the same measure. It returns 0 only if no team scores under 1000.
     */
    int getWorstTeam()
    {
        int team=0;
        int power=1000;
        
        for
            (int i=1;i<8;i++)
        {
            if (getTeamPower(i) + getTeamStamina(i) < power )
            {
                power = getTeamPower(i) + getTeamStamina(i);
                team = i;                    
            }            
        }
        
        return team;        
    }
    

    /**
     * Returns this while s_gameModule is null and null once it is set; run() relies on this to run
     * the module once.
     */
    public final IGameModule nextModule() {
        return getGameModule() == null ? this : null;
    }
    
    /**
     * Drawn at (0, 190) by most paint methods, over the band where getPointerKey places its touch
     * zones (y 205 to 238).
     */
    private Image kbs;
    /**
     * Loads the key, coin, menu tile, trophy, title and stat-bar images. The first image that
     * fails to load throws out of the method, and startModule then terminates the MIDlet.
     */
    private void loadCoreGraphics() throws Exception{
        kbs = createImage("/kbs");
        // keys
        m_imgKey1 = createImage("/1");        
        m_imgKey2 = createImage("/2");
        m_imgKey3 = createImage("/3");
        m_imgKey4 = createImage("/4");
        m_imgCoin = createImage("/coin");
        
        // menu        
        m_imgM1 = createImage("/mt1");
        m_imgM2 = createImage("/mt2");
        m_imgM3 = createImage("/mt3");
        m_imgM4 = createImage("/mt4");
        m_imgM5 = createImage("/mt5");
        m_imgM6 = createImage("/mt6");
        m_imgM7 = createImage("/mt7");
        m_imgM8 = createImage("/mt8");
        m_imgM9 = createImage("/mt9");
        m_imgMSel = createImage("/mtsel");
        m_imgMNoSel = createImage("/mtnosel");
        
        m_imgTrophySmall = createImage("/beker-b");
        m_imgTrophyMed = createImage("/beker-c");
        m_imgTrophyBig = createImage("/beker-a");
        m_imgTrophySmallOff = createImage ("/beker-b-grey");
        m_imgTrophyMedOff = createImage ("/beker-c-grey");
        m_imgTrophyBigOff = createImage ("/beker-a-grey");
        
        // 36 title images, /t1 to /t36; m_menuTitles explains the index offset.
        m_menuTitles = new Image[36];
        
        for (int i=0;i<36;i++)
        {
            m_menuTitles[i] = createImage("/t" +(i+1));
        }
        
        m_imgPowStam = createImage("/pow-stam");
        m_imgTitle = createImage("/title");            
    }
    
    /**
     * A failure is printed and leaves the remaining frames null. If m_frame4 is among them,
     * isLevelLoaded stays false and the next level switch tries again.
     */
    private void loadLevelGraphics() {
        synchronized(this) {
            try {
                m_isom.loadGraphics();
                m_frame1 = createImage("/boot1-1");        
                m_frame2 = createImage("/boot1-2");        
                m_frame3 = createImage("/boot1-3");
                m_frame4 = createImage("/boot1-4");
            } catch (Exception ex) {
                    System.out.println (ex.getMessage());
            }
        }
    }
    
   
    /**
     * Drops the map images and the boat frames; afterwards isLevelLoaded returns false.
     */
    private void flushLevelGraphics() {
        m_isom.flush();
        m_frame1 = null;
        m_frame2 = null;
        m_frame3 = null;
        m_frame4 = null;
    }

    /**
     * Loads the 18 rower portraits, /c0 to /c17. After a failure the array exists but is partly
     * null, and isCharsLoaded already reports it as loaded.
     */
    private void loadCharGraphics() {
        try {
            m_chars = new Image[18];
            for (int i = 0; i < 18; i++) {
                m_chars[i] = createImage("/c" + i);
            }
        } catch (Exception e) {
                System.out.println(e.getMessage());
        }
    }
    
    /**
     * Clears the portraits and asks for a garbage collection. m_chars must be non-null, and the
     * callers test isCharsLoaded first.
     */
    private void flushCharGraphics() {
        for (int i=0;i<18;i++) {
            m_chars[i] = null;
        }
        m_chars = null;
        System.gc();
    }
    /**
     * Loads the seven tutorial pages, /tut-1 to /tut-7. isTutorLoaded checks the sixth to
     * recognise a full set.
     */
    private void loadTutorGraphics() {        
        synchronized(this) {
            try {
                m_tutors = new Image[7];
                for (int i=0;i<7;i++) {
                    m_tutors[i] = createImage("/tut-" + (i+1));
                }
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
    }
    
    private void flushTutorGraphics() {
        for (int i=0;i<7;i++) {            
            m_tutors[i] = null;
        }
        m_tutors = null;
        System.gc();
    }
    boolean isCharsLoaded()
    {
        return m_chars != null;
    }
    
    /**
     * Tests entry 5, page six, so a load that failed before that page reads as not loaded.
     */
    boolean isTutorLoaded() 
    {
        if (m_tutors != null)
            return m_tutors[5] != null;
        else
            return false;
    }
    
    boolean isLevelLoaded() 
    {
        return m_frame4 != null;       		
    }
    /**
     * Runs once on the loop thread before the first sample. The press-any intro menu is set up
     * first. A failure among the core images terminates the MIDlet, while portrait failures are
     * only printed. initCareer fills defaults before loadCareer, so a missing or unreadable save
     * leaves a fresh career, and any exception from that pair is ignored.
     */
    public final void startModule() {
        synchronized(this) {
        // m_random must already exist; start() creates it.
        m_random.setSeed(System.currentTimeMillis());        

            initMenu(0, MENU_MODE_PRESSANY, MENU_DEFAULT_OFFSET);
            setMenuItemTarget(0, VIEW_MAIN);
            
            try {
                loadCharGraphics();
                loadCoreGraphics();            
            } catch (Exception ex) {
                System.out.println(ex.getMessage());
                terminate();
            }
            
            try {                
                initCareer();                    
                loadCareer();
            
            } catch (Exception e) {
            }
        }
        
    }
    
    /**
     * Reads career slot 1 once per m_careerLoaded cycle. An exception out of loadGame, such as the
     * store not existing yet, resets to a new career. Errors while reading the record are caught
     * inside loadGame instead.
     */
    void loadCareer() {
        
        m_quickRace = false;
        
        if (!m_careerLoaded) {
            try {
                loadGame(1);
            } catch (Exception exception) {
                initCareer();
            }
        }
        
        m_careerLoaded = true;
    }
    
    public final void endModule() {
    	
    }

    /**
     * Sets when boat 0's effort next drops one step. While sprinting the delay is (100 - effort) *
     * (sprintCap / 3), so decay quickens as effort climbs: effort 70 with cap 56 gives 30 * 18 =
     * 540 ms. Otherwise the delay depends on the time since the last stroke: 850 ms within 3.5 s,
     * 400 ms up to 6.5 s, and 100 ms after that.
     */
    private void updateEffortReleaseTm()
    {
        m_effortReleaseTm = System.currentTimeMillis();
        
        if (m_sprint)
        {
            m_effortReleaseTm += (100 - m_teams[0].getEffort()) * (m_teams[0].getSprintCap()/3);
        }
        else
        {
            // normal race
            if (m_effortReleaseTm > m_lastPunch + 3500)
            {
                m_effortReleaseTm+=400;
                
                if (m_effortReleaseTm > m_lastPunch + 6500)
                {
                    m_effortReleaseTm-=300;
                }
            }            
            else 
            {
                m_effortReleaseTm+=850;
            }
            
        }
        
    }

    /**
     * One tick of the game loop; run() repaints after each call. It moves a quick race's pre-race
     * screen on after m_lastMs and advances the tutorial boat. In a race it runs the five-second
     * start countdown, effort decay, boat and AI sampling and finish detection, then one second
     * after the finish it does the result bookkeeping and view change. Every path returns true,
     * including those that switched views.
     */
    public boolean sample() throws Exception 
	{
        synchronized(this) {
            m_initialized = true;
            // A quick race starts without a key press once the time in m_lastMs passes; career
            // races wait for the player.
            if (VIEW_PRELEVEL == m_view) {			
                if (m_quickRace && m_lastMs < System.currentTimeMillis()) {
                    activateView(VIEW_LEVEL);
                }	

            }

            // The tutorial samples only the player's boat, at most once per 10 ms.
            if (VIEW_TUTOR == m_view) {	
                m_teams[0].sample() ;                        

                long sleepTime = m_lastMs + 10 -  System.currentTimeMillis();

                if (sleepTime>0)
                    Thread.sleep(sleepTime);   
                m_lastMs = System.currentTimeMillis();                
            }

            if (VIEW_LEVEL == m_view) 
            {	
                if (m_startTime==0)
                {
                    m_startTime = System.currentTimeMillis();
                }
                
                // For five seconds after the first race tick: strokes are locked for four seconds
                // and allowed for one more second before any boat is sampled.
                if (m_startTime > System.currentTimeMillis()-5000 ) // start
                {                    
                    if 
                            (   m_startTime < System.currentTimeMillis()-4000 
                             && m_waitingStart)
                    {
                        m_waitingStart = false;
                    }
                }
                else
                {                     
                    if (m_startTime != -1)
                    {
                        m_startTime = -1; // starting timer has expired -> start the game now
                    }
                    
                    // Effort decays one step whenever its release time passes, and
                    // updateEffortReleaseTm then sets the next delay.
                    if (m_effortReleaseTm < System.currentTimeMillis())
                    {
                        m_teams[0].decreaseEffort();             
                        updateEffortReleaseTm();
                    }
                                        
                    // Falling to 50 ends a sprint and resets the key prompt to KEY_NUM1.
                    if (m_teams[0].getEffort() <= 50)
                    {
                        m_sprint = false;
                        m_nextKey = Canvas.KEY_NUM1;
                    }
                    
                    // A world cup race has one opponent, so boats 2 and 3 are not sampled.
                    int max = 4;

                    if (inWorldCup())
                        max = 2;

                    for (int i=0;i<max;i++)
                    {   
                        m_teams[i].sample() ;
                    }

                    long sleepTime = m_lastMs + 10 -  System.currentTimeMillis();

                    if (sleepTime>0)
                        Thread.sleep(sleepTime);   

                    m_lastMs = System.currentTimeMillis();

                    if (!m_waitingStart)
                    {
                        sampleAi();
                    }

                    // The race goes on while each boat's world position is above 1. The first tick
                    // on which one is not goes to the else branch and marks the finish. After
                    // that, m_finished keeps this branch taken so the result stays on screen for a
                    // second.
                    if ((m_teams[0].getWorldPos() > 1 && 
                        m_teams[1].getWorldPos() > 1 && 
                        m_teams[2].getWorldPos() > 1 && 
                        m_teams[3].getWorldPos() > 1) || m_finished)    
                    {
                        if  (   m_finished 
                             && m_viewTm + 1000 < System.currentTimeMillis())
                            
                        {     

                            // A win pays out only in career play: the prize, a trophy and a random
                            // stat gain for the first rower. A quick-race win pays nothing but
                            // still leads to the post-race screen.
                            if (m_finishPos==1)
                            {
                                    if (inWorldCup())
                                    {
                                        // A world cup win advances the round. Rounds 1 to 3 each
                                        // start a new race. Only the win that takes m_worldCupRound to 4
                                        // adds the trophy and the prize.
                                        m_worldCupRound++;
                                        
                                        if (m_worldCupRound<=3) // next world cup round
                                        {                                            
                                            initWorldCupRace();
                                            return true;
                                        }                                    
                                        
                                        // The final round is won: the cup takes the trophy count
                                        // to 9 and pays the prize of 100.
                                        m_trophies++;
                                        m_money += m_prizeMoney;
                                        
                                    }
                                    else
                                    {
                                        if (!m_quickRace)
                                        {
                                            m_money += m_prizeMoney;
                                            m_trophies++;                                        
                                            increasePlayerCapsRnd(); // give random increase caps
                                        }
                                    }
                            }
                            else
                            {
                                // A loss sends a quick race straight back to the main menu; a
                                // career loss first costs random expenses.
                                if (m_quickRace) 
                                {
                                    activateView(VIEW_MAIN);
                                    return true;
                                }       
                                else
                                {
                                calcExpenses(); // calc expenses at final screen
                                }                                
                            }            
                            // Wins, career losses and the world cup final all continue to the
                            // post-race screen, which picks the next view.
                            activateView(VIEW_POSTLEVEL);                            

                        }
                    }
                    else
                    {
                        // Finish ranking: start at 4 and gain one place for each opponent with a
                        // larger world position, that is, one still further from the finish.
                        // Example: when the player reaches 0 with opponents at 300, 0 and 500, the
                        // place is 4 - 2 = 2; the tied opponent does not count.
                        for 
                            (int i=1;i<4;i++)
                        {
                            if (m_teams[0].getWorldPos() < m_teams[i].getWorldPos())
                            {
                                m_finishPos--; // every team still behind the player moves the finish position up
                            }
                        }                        
                        
                        m_finished = true;
                        m_teams[0].effortOff(); // boat sample finished!
                        m_startTime = -1;
                        // Start of the one-second pause before the result is acted on.
                        m_viewTm = System.currentTimeMillis();
                    }
                }
  
            }

            return true;
        }
    }

        /**
         * Random cost of 0 to 9 coins. It is subtracted from m_money and kept in m_expenses for
         * the post-race screen, and it may push the balance below zero.
         */
        void calcExpenses()
        {
            m_expenses = m_random.nextInt() % 10 ;

            if (m_expenses<0)
                    m_expenses = -m_expenses;

            m_money -= m_expenses;
        }

    /**
     * Drives AI boat ai (team ai + 1) towards its current waypoint and returns true once its
     * course percentage reaches m_aipct[ai]. Below the waypoint, effort rises one step per tick
     * while it is under both m_aiEffort[ai] and 60 + sprintCap / 2; a sprint cap of 56 gives 88. A
     * boat at or past the finish has its effort switched off and returns false, so its state stops
     * advancing.
     */
    boolean sampleAiToWaypoint(int ai)
    {
        int team = ai + 1;
    if 
        (       m_teams[team].getWorldPos() <= 0)
    {
        m_teams[team].effortOff();
        return false;
    } 
    
    if 
        ( m_teams[team].getPosPercentage(m_courseLength) < m_aipct[ai]) 
    {
    
        if (m_teams[team].getEffort()<m_aiEffort[ai])
        {
            int maxSprintCap = 60 + m_teams[team].getSprintCap()/2;        
                
            if 
                ( m_teams[team].getEffort() < maxSprintCap )
            {
                m_teams[team].increaseEffort();
            }
        }

        return false;
    }    
    
    return true;
    }
    
    /**
     * Sets the next waypoint after one is reached. In state 1 the target depends on course length,
     * with later tests overriding earlier ones. Above state 1 the waypoint is 110%, beyond the
     * finish, with target effort 100, so the boat pushes flat out to the end. Example: course
     * length 1000 and team power 64 give pct 65 and effort 52 + 8 = 60, each then shifted by -6..6.
     */
    void sampleAiUpdateLogic(int ai)
    {        
        int pct = 100;
        int effort = 40;
            
        
        if (m_aistate[ai]==1)
        {      
            if (m_courseLength> 800)
            {
                pct = 65; 
                effort = 52; 
            }
            else
            {
                pct = 110; 
                effort = 100;                                         
            }
            
            if (m_courseLength> 1200)
            {
                pct = 80;  
                effort = 44;                     
            }
            if (m_courseLength> 1600)
            {
                pct = 90;  
                effort = 30; 
            }
            effort += m_teams[ai+1].getPowerCap()/8;
            
            m_aipct[ai] = m_random.nextInt() % 7 + pct;
            m_aiEffort[ai] = m_random.nextInt() % 7 + effort; 
        } 
        
        if (m_aistate[ai]>1)
        {
            m_aipct[ai] = 110;
            m_aiEffort[ai] = 100;                                
        }
    }
    
    /**
     * Steers the three AI boats each tick. When a boat reaches its waypoint its state advances and
     * sampleAiUpdateLogic sets the next target: state 1 gets a table chosen by course length, and
     * later states run to the finish.
     */
    void sampleAi() 
    {
         for 
             (int ai=0; ai<3;ai++)
         {
             if (sampleAiToWaypoint(ai) )
             {
                 m_aistate[ai]++;
                 sampleAiUpdateLogic(ai);
             }
         }
    }
    
    /**
     * Sets each AI boat's first waypoint: state 0 and a pct and effort taken from a course-length
     * table in which later tests override earlier ones (a course of 1000 takes pct 50 and effort
     * 51). Power cap / 8 is added to effort. For each boat, about one draw in eight adds 20, and
     * about one in eight of the rest takes 12 off; both values are then spread by -6..6.
     * m_courseLength and the boats' power caps must be set first, as the race init methods do.
     */
    public void initAi()
    {
        int pct = 20; // 20%
        int effort = 40;
        
        for 
            (int ai=0; ai<3;ai++)
        {
            m_aistate[ai] = 0;
            
            pct = 20;
            effort = 40;
            
            if (m_courseLength> 900)
            {
                pct = 50; 
                effort = 51;
                    
            }
            else
            {
                pct = 46; 
                effort = 52;                     
            }
        
            if (m_courseLength> 1200)
            {
                pct = 50;
                effort = 37;                        
            }        
            
            if (m_courseLength> 1600)
            {
                pct = 60; 
                effort = 25;            
            }                        
            effort += m_teams[ai+1].getPowerCap()/8;
            
            if (m_random.nextInt() % 4 == 1)
                    effort+=20;
                else
                if (m_random.nextInt() % 4 == 1)
                    effort-=12;                    
                
            m_aipct[ai] = m_random.nextInt() % 7 + pct;
            m_aiEffort[ai] = m_random.nextInt() % 7 + effort;                            
        }                    
    }
        
    /**
     * Entry point for key events from GameCanvas. Events are dropped until the first sample; after
     * that they go to the menu, race or tutorial handler according to the current view.
     */
    public void processEvent(int type, int key) 
	{
        synchronized(this) {
 

            if (m_initialized)
            {
                if (m_view < MAX_MENU_VIEW) {
                    processMenuEvent(type, key);
                    lastKeyHandler = 1; // a menu view took the key
                }	

                if (m_view == VIEW_LEVEL) {
                    processLevelEvent(type, key);   
                    lastKeyHandler = 2; // the race view took the key
                }                
                else                 
                    if ( VIEW_TUTOR == m_view ) {
                        processTutorEvent(type, key);  
                        lastKeyHandler = 3;
                    }                    
            }
        }
    }
    
// menu events
    private void processMenuEvent(int type, int key) {			
        // Menus act on key release, so one press and release moves the selection once.
        if (KEY_RELEASED_EVENT == type) {
            // Back: the career screen opens options, options returns to career, the new-career
            // confirmation returns to options and player selection returns to the main menu. The
            // other listed views, and the pre-race screen, return to m_prevview.
            if ((KEY_SOFT2 == key || LEFTKEY == key) ) {
                if (m_view == VIEW_CAREER) {
                    activateView(VIEW_OPTIONS);
                }
                else if (m_view == VIEW_NEWCAREER) {
                    activateView(VIEW_OPTIONS);
                }
                else if (m_view == VIEW_OPTIONS) {
                    activateView(VIEW_CAREER);
                }
                else if (m_view == VIEW_SELECTPLAYER) {
                    activateView(VIEW_MAIN);
                }
                else if (m_view == VIEW_SELECTPLAYER) {
                    activateView(VIEW_MAIN);
                }
                else if (
                           VIEW_BUY == m_view 
                        || VIEW_DIFF == m_view
                        || VIEW_OPTIONS == m_view
                        || VIEW_SELL == m_view
                        || VIEW_TUTOR == m_view
                        || VIEW_SELECTPLAYER == m_view
                        || VIEW_TROPHY == m_view
                        || VIEW_TRAINING == m_view                        
                        
                    ) 
                {
                    activateView(m_prevview);
                }	
                else if (VIEW_PRELEVEL == m_view) {
                    activateView(m_prevview);
                }	
            }
            
            // Moving up scrolls back only when the selection leaves the top of the visible window.
            // In BIG mode (three visible) with m_menuScroll at 5, going from item 3 to 2 gives 2 +
            // 2 < 5, so the scroll drops to 4 and items 2 to 4 show.
            if (KEY_UP == key) {
                
                m_menuSelected--;
                
                if (m_menuSelected + (getNrOfMenuItemsInView()-1) < m_menuScroll) {
                    m_menuScroll--;
                    if (m_menuScroll < 0) {
                        m_menuScroll = 0;
                    }
                }                
                
                
                if (m_menuSelected < 0) {
                    m_menuSelected = 0;
                }
            }
            
            // Moving down stops at the last item and makes the selection the last visible row,
            // which pulls the window down with it.
            if (KEY_DOWN == key) 
            {
                
                m_menuSelected++;
                
               
                if (m_menuSelected > m_menuNrOfActiveItems - 1)
                    m_menuSelected = m_menuNrOfActiveItems - 1;
                
             
                m_menuScroll = m_menuSelected;
            }
                
            // Press-any screens go to item 0's target on select or soft key 1.
            if (m_menuMode == MENU_MODE_PRESSANY) {
                if (KEY_SELECT == key || KEY_SOFT1 == key) {
                    activateView(m_menuItems[0]);
                }
            }
            else {
                if (KEY_SELECT == key || KEY_SOFT1 == key) {
                    
                    // Items with a target view switch to it. Items left at VIEW_NONE by initMenu
                    // are actions, handled by processMenuSelection with the item index.
                    if (m_menuItems[m_menuSelected] > VIEW_NONE) {
                        
                        activateView(m_menuItems[m_menuSelected]);
                    }
                    else {
                        
                        processMenuSelection(m_menuSelected);
                    }                    
                }
            }            
        }
    }
        /**
         * Switches to view, rebuilds that view's menu model, and loads or frees the portrait,
         * level and tutorial images the view needs. Entries left without a target become actions
         * for processMenuSelection, so the item counts and targets set here must match the indices
         * that processMenuSelection, getMenuImage and the touch bands in pointerPressed use.
         */
        private void activateView(int view) 
        {
            synchronized(this) {
                m_prevview = m_view;
                m_view = view;

               

                switch (m_view) {
                    case VIEW_INTRO:
                        initMenu(0, MENU_MODE_PRESSANY, MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0, VIEW_MAIN);
                    break;

                    case VIEW_MAIN:
                        // Main menu: item 0 quick race; item 1 player selection while the first
                        // seat is empty, otherwise the trophy screen; item 2 the tutorial. Item 3
                        // has no target and quits through processMenuSelection.
                        safeLoadMenu();
                        
                        // A career in debt it cannot recover from is reset here. While
                        // m_careerLoaded is true, loadCareer below does not reread the save, so
                        // the reset stands.
                        if (!enoughMoney())
                        {
                           initCareer(); // reset career in case of no money on start                                 
                        }
                        
                        // m_trophies at 9 with first place means the final round was just won. The
                        // career is reset and the fresh career saved, and clearing m_careerLoaded
                        // makes loadCareer read it straight back.
                        if (m_trophies >= 9 && m_finishPos == 1) // World cup winner -> start a new game after dialog!
                        {
                            try
                            {
                                initCareer();
                                saveGame(1);
                                m_careerLoaded = false;
                            }
                            catch (Exception exception)
                            {

                            }                                 
                        }                                                    
                        
                        loadCareer();          
                        
                        initMenu(4, MENU_MODE_DEFAULT, MENU_LARGE_OFFSET);
                        setMenuItemTarget(0, VIEW_DIFF);
                        if (m_teamRower1[0] == -1)
                        {
                            setMenuItemTarget(1, VIEW_SELECTPLAYER);
                        } else
                        {
                            setMenuItemTarget(1, VIEW_TROPHY);                            
                        }
                        setMenuItemTarget(2, VIEW_TUTOR);
                            
                        break;

                    // Press-any screen whose select starts the race; the race init method that
                    // switched here has already done the setup.
                    case VIEW_PRELEVEL:
                        safeLoadMenu();
                        initMenu(0, MENU_MODE_PRESSANY, MENU_LARGE_OFFSET);
                        setMenuItemTarget(0, VIEW_LEVEL);
                        break;

                    case VIEW_DIFF:
                        initMenu(4, MENU_MODE_DEFAULT, MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0, VIEW_MAIN);
                        break;

                    // The trophy screen is press-any. After a world cup win (more than 8 trophies
                    // and first place) it leads to the main menu, which then resets the career;
                    // otherwise it leads back to career.
                    case VIEW_TROPHY:
                        
                        if 
                            (    m_trophies> 8
                             &&  m_finishPos == 1)
                            {
                                // global prize -)
                                initMenu(0, MENU_MODE_PRESSANY, MENU_DEFAULT_OFFSET);
                                setMenuItemTarget(0,VIEW_MAIN);
                            }
                            else
                            {
                                
                                initMenu(0, MENU_MODE_PRESSANY, MENU_DEFAULT_OFFSET);
                                setMenuItemTarget(0,VIEW_CAREER);
                            }
                        break;

                    // Career menu. Item 0 buy, item 1 sell, item 2 race (an action;
                    // processMenuSelection picks world cup or normal), then training when it is
                    // affordable and unused, then options. In debt, slot 2 holds options instead
                    // of the race; without a second rower only buy and options remain.
                    // getMenuImage and pointerPressed follow the same three layouts.
                    case VIEW_CAREER:
                        safeLoadMenu();
                        loadCareer();
                                    
                        if (m_teamRower2[0] != -1)
                        {
                           if (m_money>=0)
                           {
                               if (m_money>=TRAINING_COST && m_trainings==0) 
                               {
                                    initMenu(5, MENU_MODE_DEFAULT, MENU_LARGE_OFFSET);
                                    setMenuItemTarget(3, VIEW_TRAINING);
                                    setMenuItemTarget(4, VIEW_OPTIONS);
                                }
                                else
                                {
                                    initMenu(4, MENU_MODE_DEFAULT, MENU_LARGE_OFFSET);
                                    setMenuItemTarget(3, VIEW_OPTIONS);
                                }                                   
                                    
                           }
                           else if (m_money < 0) // we have negative amount of money!
                           {
                              initMenu(3, MENU_MODE_DEFAULT, MENU_LARGE_OFFSET);
                              setMenuItemTarget(2, VIEW_OPTIONS);
                           }
                            
                            setMenuItemTarget(0, VIEW_BUY);
                            setMenuItemTarget(1, VIEW_SELL);
                            
                        }
                        else // no second rower!
                        {
                               initMenu(2, MENU_MODE_DEFAULT, MENU_LARGE_OFFSET);
                               setMenuItemTarget(0, VIEW_BUY);
                               setMenuItemTarget(1, VIEW_OPTIONS);
                        } 
                        
                        
                        break;

                    case VIEW_GAMEOVER:
                        initMenu(0, MENU_MODE_PRESSANY, MENU_LARGE_OFFSET);
                        setMenuItemTarget(0, VIEW_MAIN);
                        break;

                    // Sell menu: item 0 back, item 1 the sell action, which opens the buy menu
                    // when there is no second rower.
                    case VIEW_SELL:
                        initMenu(2, MENU_MODE_BIG, MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0, VIEW_CAREER);
                        break;

                    // Buy menu: item 0 back, items 1 to 16 rowers 0 to 15, bought through
                    // processMenuSelection.
                    case VIEW_BUY:
                        initMenu(17, MENU_MODE_BIG, MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0, VIEW_CAREER);
                        break;

                    // Options: item 0 back, item 1 save and return to the main menu (an action),
                    // item 2 the new-career confirmation.
                    case VIEW_OPTIONS:
                        initMenu(3, MENU_MODE_DEFAULT, MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0, VIEW_CAREER);
                        setMenuItemTarget(2, VIEW_NEWCAREER);
                        break;
                        
                    // Player selection: item 0 back, items 1 to 14 rowers 0 to 13 as the player's
                    // first rower.
                    case VIEW_SELECTPLAYER:
                        initMenu(15,MENU_MODE_BIG,MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0,VIEW_MAIN);
                        break;                        
                        
                    // The race was set up before the pre-race screen; this only frees the tutorial
                    // pages and portraits and loads the map and boat frames.
                    case VIEW_LEVEL:
                        safeLoadLevel();
                        break;

                    // m_expenses is zeroed because paintTutor uses it as the page counter.
                    // initCareerRace then takes its tutorial branch, since m_view is already
                    // VIEW_TUTOR.
                    case VIEW_TUTOR:
                        safeLoadTutor();						
                        m_expenses = 0;
                        initCareerRace();                     
                        break;

                    // Training: item 0 back, items 1 to 3 train power, stamina or sprint. The item
                    // number goes straight to increasePlayerCaps.
                    case VIEW_TRAINING:
                        initMenu(4, MENU_MODE_DEFAULT, MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0, VIEW_CAREER);                        
                        break;
                    
                    // New-career confirmation: item 0 back to career, item 1 resets through
                    // processMenuSelection.
                    case VIEW_NEWCAREER:
                        initMenu(2, MENU_MODE_DEFAULT, MENU_DEFAULT_OFFSET);
                        setMenuItemTarget(0, VIEW_CAREER);
                        break;                        
                        
                        
                    // After a race: quick races and wins go through a press-any screen to the main
                    // menu or the trophy screen. A career loss leads to game over when enoughMoney
                    // fails. Otherwise a world cup loss takes the count from 8 back to 7, out of
                    // the cup, and shows the trophy screen, and any other loss returns to career.
                    case VIEW_POSTLEVEL:
                        safeLoadMenu();
                        
                        if (m_quickRace)                            
                        {
                             initMenu(0, MENU_MODE_PRESSANY, MENU_DEFAULT_OFFSET);
                             setMenuItemTarget(0, VIEW_MAIN);
                        }
                        else if (m_finishPos==1)
                        {
                            initMenu(0, MENU_MODE_PRESSANY, MENU_DEFAULT_OFFSET);                                    
                            setMenuItemTarget(0, VIEW_TROPHY);                            
                        }
                        else
                        {
                            initMenu(0,MENU_MODE_PRESSANY,MENU_LARGE_OFFSET);
                                if (!enoughMoney())
                                {                        
                                    setMenuItemTarget(0,VIEW_GAMEOVER);                                                        
                                }
                                else
                                {                        
                                    if (inWorldCup())
                                    {
                                        m_trophies--;
                                        setMenuItemTarget(0, VIEW_TROPHY);
                                    }
                                   else
                                   {
                                       setMenuItemTarget(0,VIEW_CAREER);                                                    
                                   }
                                }
                        }                        

                        break;
                }	
            }
        }
    
    /**
     * Acts on a selected menu item that has no target view, according to the current view; item is
     * the menu index.
     */
    private synchronized  void processMenuSelection(int item) {
        switch (m_view) {
            case VIEW_CAREER:                    	
                
                
                // The race item: at 8 or more trophies a new cup starts at round 1, otherwise a
                // career race is set up. Both paths end on the pre-race screen.
                if (inWorldCup())
                {
                    initWorldCup();                        
                    initWorldCupRace();
                }                        
                else
                {
                    initCareerRace();
                }                
                
                break;

            // Item 3 is the only main-menu item without a target, so this is the quit entry.
            case VIEW_MAIN:
                terminate();
                break;

            case VIEW_OPTIONS:
                // Save and leave. Clearing m_careerLoaded makes the main menu's loadCareer read
                // the saved record back.
                if (item == 1) {			
                    try {
                        saveGame(1);
                        m_careerLoaded = false;
                    } catch (Exception e) {
                        System.out.println(e.getMessage());
                    }
                    activateView(VIEW_MAIN);
                }
                break;

            case VIEW_SELL:
                if (item == 1) 
                {			
                    // With no second rower there is nothing to sell, so the buy menu opens
                    // instead.
                    if (m_teamRower2[0] == -1) // you cant sell last rower!
                    {
                        activateView(VIEW_BUY);
                        
                    }
                    else
                    {
                         // player is sold
                        m_money+= getRowerPriceForSale(m_teamRower2[0]);                                   
                        // The sold rower becomes the free rower that the next second-seat purchase
                        // puts into the seat the bought rower leaves.
                        m_freeRower2 = m_teamRower2[0];                    
                        m_teamRower2[0] = -1;
                        activateView(VIEW_CAREER);

                    }
                }
                break;
                    
            case VIEW_TRAINING:    
                   
                    // Each session costs TRAINING_COST. Raising m_trainings to 1 removes the
                    // training item from the career menu until the next race setup.
                    m_money-=TRAINING_COST; // 8 coins for the training
                    m_trainings++;
                    increasePlayerCaps(item);
                    activateView(VIEW_CAREER);                  
                    
                break;
                
            case VIEW_NEWCAREER:     
                initCareer();        
                activateView(VIEW_SELECTPLAYER);                
                break;
                    
            // Free pick of the first rower. The chosen rower (item - 1) leaves its opponent team,
            // m_freeRower1 (rower 0 after initCareer) takes its seat, and its stats are reset to
            // 17 each. Picking item 4 takes rower 3 from team 1, which becomes (2, 0).
            case VIEW_SELECTPLAYER:
                // player is bought
                replaceTeamRower(item-1,m_freeRower1);
                
                m_teamRower1[0] = item-1;                   
                
                // special condition - if freerower2 is same as freerower1! then replace freerower2 by old rower1
                
                if (m_freeRower2 == item-1)
                {
                    m_freeRower2 = m_freeRower1;
                }    
                
                m_freeRower1 = -1;                                               
                m_rowersStamina[item-1] = 17;
                m_rowersPower[item-1] = 17;
                m_rowersSprint[item-1] = 17;
                activateView(VIEW_TROPHY);                      
                
                break;
                    
            // Buys rower item - 1 when getMaxBuyMoney covers its price and the rower is not
            // already in the player's team. The first empty seat is filled, with m_freeRower1 or
            // m_freeRower2 moving into the seat the rower leaves. With both seats full nothing is
            // bought, but the view still returns to career.
            case VIEW_BUY:               

                // if we can afford and we dont have the selected player already in our team                  
                if 
                    (       getRowerPrice(item-1) <= getMaxBuyMoney() 
                        &&  m_teamRower1[0]!=item-1 
                        &&  m_teamRower2[0]!=item-1  )
                    {                                                                                               
                        
                        if (m_teamRower1[0] == -1) // no player
                        {
                            // player is bought
                            replaceTeamRower(item-1,m_freeRower1);
                            
                            m_teamRower1[0] = item-1;                    
                            m_money-= getRowerPrice(item-1); 
                            
                            if  (   m_freeRower2 == item-1)
                            {
                                m_freeRower2 = m_freeRower1;                    
                            }
                            
                            m_freeRower1 = -1;                            
                        } else                         
                            if (m_teamRower2[0] == -1) // first player in place
                        {
                            // player is bought
                            replaceTeamRower(item-1,m_freeRower2);

                            m_teamRower2[0] = item-1;                    
                            m_money-=getRowerPrice(item-1); 
                            m_freeRower2 = -1;                            
                        }                     

                        activateView(VIEW_CAREER);                        
                    }
                break;                
                    
            // Quick race at the chosen level 1 to 3 (item 0 has the main menu as its target). The
            // pre-race screen moves on by itself two seconds after this.
            case VIEW_DIFF:

                m_lastMs = System.currentTimeMillis()+2000;
                initQuickRace(item);
                break;
        }
    }

    /**
     * Race keys. Pressing 1 outside a sprint adds effort while effort is at most 60 and restarts
     * the decay timer; at higher effort it starts a sprint instead. Releasing 0 or soft key 2
     * quits the race counted as fourth. During a sprint each release is checked against m_nextKey:
     * a match adds effort, any other key removes some, and a new key is drawn.
     */
    private void processLevelEvent(int type, int key) {
        if (KEY_PRESSED_EVENT == type) {
            
        if (key == Canvas.KEY_NUM2 && !m_waitingStart)
            m_key2Down = true;
        
        if 
            (   key == Canvas.KEY_NUM1
             && !m_sprint
             && !m_waitingStart)
                {
                        if   
                            ( m_teams[0].getEffort() <=60  )// effort up to 60
                        {
                            m_teams[0].increaseEffort(); 
                            updateEffortReleaseTm();
                        }
                        else
                            m_sprint = true;
                        
                        m_lastPunch = System.currentTimeMillis();
                        m_key1Down = true;
                }
        }

        if (KEY_RELEASED_EVENT == type) {
            if (Canvas.KEY_NUM2 == key)
                m_key2Down = false;
            
            if (Canvas.KEY_NUM1 == key)
                m_key1Down = false;		
            if (key == Canvas.KEY_NUM0 || key==KEY_SOFT2) // point (0) back in level
            {
                m_finishPos = 4; // automatic finish on last position
                if (!m_quickRace)
                {
                    calcExpenses();
                    activateView(VIEW_POSTLEVEL);
                }
                else
                {
                    activateView(VIEW_MAIN);
                }
			
            }

            if (m_sprint)
            {
                if (m_nextKey == key)
                {
                    m_teams[0].increaseEffort();
                    m_lastPunch = System.currentTimeMillis();    
                    updateEffortReleaseTm();
                }
                else
                    m_teams[0].decreaseEffort();
                
                // abs(nextInt() % 4) is 0 to 3. A 0 leaves the prompt on the same key, so the same
                // key may be asked for twice.
                int row = m_random.nextInt() % 4;
                
                if (row < 0)
                    row=-row;
                    
                if (row==1)
                    m_nextKey = Canvas.KEY_NUM1;
                
                if (row==2)
                    m_nextKey = Canvas.KEY_NUM2;
                
                if (row==3)
                    m_nextKey = Canvas.KEY_NUM3;
            }
        }
    }

    /**
     * The tutorial only watches for 0 or soft key 2, which return to the main menu.
     */
    private void processTutorEvent(int type, int key) 
	{	
        if (KEY_RELEASED_EVENT == type) 
		{
            if (key == Canvas.KEY_NUM0 
                || KEY_SOFT2 == key) 
            {
                activateView(VIEW_MAIN);
            }    								
		}
    }



    // menu methods
    private int getMenuItemLeft(int item) {
        // Items are centred: (240 - 112) / 2 = 64.
        return (getDisplayWidth() - getMenuItemWidth(0)) / 2;
    }

    /**
     * Adds each visible item's height plus 2 pixels of spacing from the first visible item down.
     * In DEFAULT mode with offset 48, item 2 of an unscrolled menu starts at 48 + 2 * 18 = 84. The
     * main menu is raised 5 pixels and a five-item career menu 8.
     */
    private int getMenuItemTop(int item) {
        int top = m_menuOffset;
        for (int i = getFirstMenuItemToDisplay(); i < item; i++) {
            top += getMenuItemHeight(i);
            top += MENU_SPACING;
        }
        
        if (VIEW_CAREER == m_view)
        {
            if (m_menuNrOfActiveItems==5)
                top -= 8;
        }
        
        if (VIEW_MAIN == m_view)
        {
            top -= 5;
        }
        
        
        return top;
    }

    private int getFirstMenuItemToDisplay() {
        int item = 1 + m_menuScroll - getNrOfMenuItemsInView();
        if (item < 0) {
            return 0;
        }
        else {
            return item;
        }
    }

    private int getNrOfMenuItemsInView() {
        if (m_menuMode == MENU_MODE_BIG) {
            return 3;
        }
        else {
            return 5;
        }
    }

    private int getMenuItemWidth(int item) {
        // 14 tiles of 8 pixels: a corner, 12 edge tiles and a corner, as paintMenuItem draws them.
        return 14 * 8;
    }

    private int getMenuItemHeight(int item) {
        // In BIG mode the first item, the back entry, stays at 16 pixels and the rest are 32, room
        // for a portrait and stat bars.
        if (m_menuMode == MENU_MODE_BIG && item > 0) {
            return 32;
        }
        else {
            return 16;
        }
    }

    private boolean isMenuVisible(int item) {
        if (
             item >= getFirstMenuItemToDisplay()
             &&	item < getFirstMenuItemToDisplay() + getNrOfMenuItemsInView()) {
            return true;
        }
        else {
            return false;
        }
    }
    private int getMenuMode() {
        return m_menuMode;
    }

    private int getNrOfActiveMenuItems() {
        return m_menuNrOfActiveItems;
    }

    /**
     * Resets selection and scroll and clears every target to VIEW_NONE, so items given no
     * target by setMenuItemTarget become actions. Zero items with MENU_MODE_PRESSANY gives a
     * screen that waits for one key.
     */
    private void initMenu(int nrOfItems, int mode, int offset) {
        m_menuMode = mode;
        m_menuNrOfActiveItems = nrOfItems;
        m_menuOffset = offset;
        m_menuSelected = 0;
        m_menuScroll = 0;

        for (int i = 0; i < MAX_MENU_ITEMS; i++) {
            m_menuItems[i] = VIEW_NONE;
        }
    }

    /**
     * Must follow initMenu, which clears every target.
     */
    void setMenuItemTarget(int item, int target) {
        m_menuItems[item] = target;
    }

    int getMenuItemTarget(int item) {
        return m_menuItems[item];
    }

    private boolean isLoading() {
        return !m_initialized;
    }

    // paint methods
    public void paintImpl(Graphics g) {
        // Locks the instance as sample and activateView do, so a frame is not drawn in the middle
        // of a tick or view switch that holds the lock.
        synchronized(this) {
            if (isLoading()) {
                g.setColor(0x000000);
                g.fillRect(0, 0, getDisplayWidth(), getDisplayHeight());
                int xpos = getDisplayWidth() /2 - 100 + 50;
                int ypos = 60;
                
                if 
                    (   m_imgTitle!=null)
                {
                    g.drawImage(m_imgTitle,getDisplayWidth()/2-92+46,20,Graphics.TOP|Graphics.LEFT);                    
                }
                
                g.setColor(0xffffff);
                g.drawString("载入中...",70, 80, Graphics.LEFT|Graphics.BOTTOM);
                g.drawString("请稍等",80,100, Graphics.LEFT|Graphics.BOTTOM);

            }
            else {
                    // Menu views get the menu background and items first; the view's own paint
                    // method then draws its title and extras on top.
                    if (
                            m_view < MAX_MENU_VIEW
                            &&	(m_menuNrOfActiveItems > 0 || getMenuMode() == MENU_MODE_BIG )
                        ) {
                        paintMenu(g);                    
                    }                     
                
                switch (m_view) {

                    case VIEW_INTRO:
                        paintIntro(g);
                        break;

                    case VIEW_MAIN:
                        paintMain(g);
                        break;

                    case VIEW_PRELEVEL:
                        paintPreLevel(g);
                        break;

                    case VIEW_DIFF:
                        paintDiff(g);
                        break;

                    case VIEW_TROPHY:
                        paintTrophy(g);
                        break;

                    case VIEW_CAREER:
                        paintCareer(g);
                        break;

                    case VIEW_GAMEOVER:
                        paintGameOver(g);
                        break;

                    case VIEW_SELL:
                        paintSellPlayer(g);
                        break;

                    case VIEW_BUY:
                        paintBuyPlayer(g);
                        break;

                    case VIEW_OPTIONS:
                        paintOptions(g);
                        break;
                        
                    case VIEW_SELECTPLAYER:
                        paintSelectPlayer(g);
                        break;                         
                    
                    case VIEW_TRAINING:
                        paintTraining(g);
                        break;
                   
                    case VIEW_NEWCAREER:
                        paintNewCareer(g);
                        break;                         
                    
                    case VIEW_POSTLEVEL:
                        paintPostLevel(g);
                        break;

                    case VIEW_TUTOR:
                        paintTutor(g);
                        break;

                    case VIEW_LEVEL:
                        paintLevel(g);
                        break;
                }

            }
        }
    }

    private void paintOptions(Graphics g) {        
        g.drawImage(m_menuTitles[10+2],getDisplayWidth()/2-16,5,Graphics.TOP|Graphics.LEFT);
    }
    
    private void paintSelectPlayer(Graphics g) {
        g.drawImage(m_menuTitles[33+2],getDisplayWidth()/2-44,5,Graphics.TOP|Graphics.LEFT);
    }           
    
    private void paintTraining(Graphics g) {
        g.drawImage(m_menuTitles[29+2],getDisplayWidth()/2-17,5,Graphics.TOP|Graphics.LEFT);
    }        
    
    private void paintNewCareer(Graphics g) {
        g.drawImage(m_menuTitles[20+2],getDisplayWidth()/2-28,5,Graphics.TOP|Graphics.LEFT);
    }        
    
    
    /**
     * Dark background with green side bands a sixth of the screen wide (40 pixels), filled 18
     * pixels past the display height.
     */
    void paintMenuBackground(Graphics g) {

        
        int middleLength = getDisplayWidth() / 6;
        int xpos = 0;
        int ypos = 0;
        
        int ysize = getDisplayHeight()+18;
            
        g.setColor(10,10,10);
        g.fillRect(0,0,getDisplayWidth(),ysize);   
        g.setColor(0,60,0);
        g.fillRect(0, 0, middleLength, ysize);
        
        g.fillRect(middleLength+2, 0, 3, ysize);
        g.fillRect(middleLength+8, 0, 1, ysize);
        g.fillRect(getDisplayWidth()- middleLength, 0, getDisplayWidth() , ysize);        
        g.fillRect(getDisplayWidth()- middleLength-5, 0, 3, ysize);                    
        g.fillRect(getDisplayWidth()- middleLength-9, 0, 1, ysize);                    
    }

    void paintMenu(Graphics g) {

                                                                 
        paintMenuBackground(g);
        
        int titleHeight = 0;
        // The header band is drawn only for menus with items; a large offset gets the taller
        // header.
        if (m_menuNrOfActiveItems > 0) {
            
            boolean extended = false;
            
           if (m_menuOffset > MENU_DEFAULT_OFFSET)
            {
                extended = true;
            }            
            
            paintTitleMenu(g, extended, 0); // only paint menu header if active items    
        }
            
        if (m_menuNrOfActiveItems > 0) 
		{
            for (int i = 0; i < m_menuNrOfActiveItems; i++) { // paint items
                if (isMenuVisible(i)) {
                    paintMenuItem(g, i, getMenuItemLeft(i), getMenuItemTop(i), getMenuItemWidth(i), getMenuItemHeight(i));
                }
            }
        }
        // Blinking scroll hints: an up arrow at the menu top when items are hidden above, and a
        // down arrow under the last visible item when more follow.
        if (m_viewFlip) {
            if (getFirstMenuItemToDisplay() > 0) {
                g.setColor(255, 255, 255);
                g.drawLine(getDisplayWidth() - 4, m_menuOffset, getDisplayWidth() - 4, m_menuOffset);
                g.drawLine(getDisplayWidth() - 5, m_menuOffset + 1, getDisplayWidth() - 3, m_menuOffset + 1);
                g.drawLine(getDisplayWidth() - 6, m_menuOffset + 2, getDisplayWidth() - 2, m_menuOffset + 2);
            }
            if (getFirstMenuItemToDisplay() + getNrOfMenuItemsInView() < getNrOfActiveMenuItems()) {
                g.setColor(255, 255, 255);
                int y = getMenuItemTop(getFirstMenuItemToDisplay() + getNrOfMenuItemsInView() - 1) + getMenuItemHeight(getFirstMenuItemToDisplay() + getNrOfMenuItemsInView() - 1);
                g.drawLine(getDisplayWidth() - 4, y, getDisplayWidth() - 4, y);
                g.drawLine(getDisplayWidth() - 5, y - 1, getDisplayWidth() - 3, y - 1);
                g.drawLine(getDisplayWidth() - 6, y - 2, getDisplayWidth() - 2, y - 2);
            }
        }
    }

    /**
     * Three 20-pixel bars for power, stamina and sprint, each filled to half the stat, so the cap
     * of 40 fills a bar. flash names the bar (1 to 3) that blinks by being drawn only in the on
     * phase of m_viewFlip; 0 makes none blink.
     */
    void paintRowerBars(Graphics g, int rower,int x,int y,int flash)
    {
        
        g.setColor(0,0,0);
        g.fillRect(x,y,22,12);
            
        paintBar(g,x+1,y+1,20,m_rowersPower[rower]/2,1,(flash==1 && m_viewFlip) || flash!=1);
        paintBar(g,x+1,y+5,20,m_rowersStamina[rower]/2,2,(flash==2 && m_viewFlip) || flash!=2);
        paintBar(g,x+1,y+9,20,m_rowersSprint[rower]/2,3,(flash==3 && m_viewFlip) || flash!=3);
                    
    }

    /**
     * The same bars with none blinking.
     */
    void paintRowerBars(Graphics g, int rower,int x,int y)
    {
        
        g.setColor(0,0,0);
        g.fillRect(x,y,22,12);
            
        paintBar(g,x+1,y+1,20,m_rowersPower[rower]/2,1,true);
        paintBar(g,x+1,y+5,20,m_rowersStamina[rower]/2,2,true);
        paintBar(g,x+1,y+9,20,m_rowersSprint[rower]/2,3,true);
                    
    }    
    
    /**
     * Draws one item frame 14 tiles wide: a top row and a bottom row for a 16-pixel item, or top,
     * two fill rows and bottom for 32. It also advances the 500 ms blink, so menus blink while
     * items are being painted. It then draws the selection marker, the view's content and the
     * title image.
     */
    void paintMenuItem(Graphics g, int item, int menuLeft, int menuTop, int menuWidth, int menuHeight) {
        g.drawImage(m_imgM5, menuLeft, menuTop,
        Graphics.TOP | Graphics.LEFT);
        if (menuHeight <= 16) {
            g.drawImage(m_imgM8, menuLeft, menuTop + 8,
            Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(m_imgM1, menuLeft, menuTop + 8,
            Graphics.TOP | Graphics.LEFT);
            g.drawImage(m_imgM1, menuLeft, menuTop + 16,
            Graphics.TOP | Graphics.LEFT);
            g.drawImage(m_imgM8, menuLeft, menuTop + 24,
            Graphics.TOP | Graphics.LEFT);
        }
        int i = 1;
        for (i = 1; i <= 12; i++) {
            g.drawImage(m_imgM2, menuLeft + (i * 8), menuTop,
            Graphics.TOP | Graphics.LEFT);
            if (menuHeight <= 16) {
                g.drawImage(m_imgM3, menuLeft + (i * 8), menuTop + 8,
                Graphics.TOP | Graphics.LEFT);
            }
            else {
                g.drawImage(m_imgM9, menuLeft + (i * 8), menuTop + 8,
                Graphics.TOP | Graphics.LEFT);
                g.drawImage(m_imgM9, menuLeft + (i * 8), menuTop + 16,
                Graphics.TOP | Graphics.LEFT);
                g.drawImage(m_imgM3, menuLeft + (i * 8), menuTop + 24,
                Graphics.TOP | Graphics.LEFT);
            }
        }
        g.drawImage(m_imgM6, menuLeft + (i * 8), menuTop,
        Graphics.TOP | Graphics.LEFT);
        if (menuHeight <= 16) {
            g.drawImage(m_imgM7, menuLeft + (i * 8), menuTop + 8,
            Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(m_imgM4, menuLeft + (i * 8), menuTop + 8,
            Graphics.TOP | Graphics.LEFT);
            g.drawImage(m_imgM4, menuLeft + (i * 8), menuTop + 16,
            Graphics.TOP | Graphics.LEFT);
            g.drawImage(m_imgM7, menuLeft + (i * 8), menuTop + 24,
            Graphics.TOP | Graphics.LEFT);
        }
        if (m_viewTm + 500 < System.currentTimeMillis()) {
            m_viewFlip = !m_viewFlip;
            m_viewTm = System.currentTimeMillis();
        }
        if (m_menuSelected == item && m_viewFlip) {
            g.drawImage(m_imgMSel, menuLeft + 8, menuTop + menuHeight / 2 - 4,
            Graphics.TOP | Graphics.LEFT);
        }
        else {
            g.drawImage(m_imgMNoSel, menuLeft + 8, menuTop + menuHeight / 2 - 4,
            Graphics.TOP | Graphics.LEFT);
        }
        
        
        paintMenuItemContent(g, item, menuLeft + 16, menuTop, menuWidth, menuHeight);
        
        // paint menu item title
        g.setColor(0,0,0);
        
        Image menuImg = getMenuImage(item);
        
        if 
            (   menuImg!=null)
        {
            int titleHeight = -3;
            
            if (titleHeight < 0) titleHeight = 0;
            
            g.drawImage(menuImg, menuLeft + 20, menuTop + 3 + titleHeight,
            Graphics.TOP | Graphics.LEFT);          
        }
    }
    
    
    /**
     * Extra content for each item, by view, drawn at mcl (16 pixels into the item) and mct: rower
     * bars, price, portrait and status titles for buy, sell and player selection, and the cost for
     * training. The bars sit 25 pixels in from the item's right edge, at x 64 + 112 - 25 = 151.
     */
    void paintMenuItemContent(Graphics g, int item, int mcl, int mct, int mcw, int mch) {                
            int x = -1;
            
            switch (m_view)
            {              
                case VIEW_BUY:                    
                    if (item > 0) // first item goes back
                    {
                        x = getMenuItemLeft(item) + getMenuItemWidth(item) - 25;
                        paintRowerBars(g,item-1,x,mct+9);
                        
                        g.setColor(255,255,255);
                        
                        // Rowers already in the player's team get one title; others get a
                        // different title only when getMaxBuyMoney covers their price, so
                        // affordable rows stand out.
                        if (m_teamRower1[0]==item-1 || m_teamRower2[0]==item-1)
                        {
                            g.drawImage(m_menuTitles[22+2],mcl-11,mct+2,20);
                        }
                        else
                        {
                            if (getRowerPrice(item-1) <= getMaxBuyMoney())
                                g.drawImage(m_menuTitles[2],mcl+3,mct+2,20);
                        }
                        
                        g.drawImage(m_imgCoin,mcl+2,mct+15+2,20);
                        g.drawString(""+getRowerPrice(item-1),mcl+15,mct+30+2,Graphics.LEFT|Graphics.BOTTOM);                        
                        g.drawImage(m_chars[item-1],mcl+40,mct+2,20);
                    }
                    break;    
                    
                case VIEW_SELL:
                    if (item == 1)
                    {
                        if (m_teamRower2[0] > -1) // player to sell
                        {
                            x = getMenuItemLeft(item) + getMenuItemWidth(item) - 25;
                        
                            paintRowerBars(g,m_teamRower2[0],x,mct+9);
                            
                            g.drawImage(m_menuTitles[2+3],mcl+3,mct+4,20);
                            g.drawImage(m_imgCoin,mcl+2,mct+15+2,20);
                            
                            g.setColor(0xffffff);
                            
                            g.drawString(
                                    ""+ getRowerPriceForSale(m_teamRower2[0]) ,
                                    mcl+15,mct+30+2,Graphics.LEFT|Graphics.BOTTOM);             
                            g.drawImage(m_chars[m_teamRower2[0]],mcl+40,mct+2,20);
                        }
                        else
                        {
                            // No second rower: an empty-seat title and filler portrait 17 replace
                            // the sale details.
                            g.drawImage(m_menuTitles[2],mcl+3,mct+12,20);
                            g.drawImage(m_chars[17],mcl+40,mct+2,20);
                        }
                    }
                    break;                
                
                case VIEW_SELECTPLAYER:
                    if (item>0)
                    {
                        x = getMenuItemLeft(item) + getMenuItemWidth(item) - 25;
                        g.drawImage(m_menuTitles[28+2],mcl+4,mct+10,20);                        
                        g.drawImage(m_chars[item-1],mcl+40,mct+2,20);
                    }
                    break;
                    
                case VIEW_TRAINING:

                    if (item>0)
                    {
                        // In training rows the coin and cost sit 45 pixels in from the right edge.
                        x = getMenuItemLeft(item) + getMenuItemWidth(item) - 45;
                        g.drawImage(m_imgCoin,x,mct+2,20);
                        g.setColor(0xffffff);
                        
                        g.drawString(""+TRAINING_COST,x+14,mct+15+2,Graphics.LEFT|Graphics.BOTTOM);
                    }
                    break;                    
            }
    }
    
    /**
     * Title image for a menu item in the current view, or null for none. The career branch mirrors
     * the three layouts activateView builds (full, in debt, no second rower) and must be kept in
     * step with them. In the full layout item 3 shows the options title when training is not
     * offered, matching the menu, which then puts options at 3.
     */
    Image getMenuImage(int item)
    {
        switch (m_view) 
        {
            case VIEW_INTRO:
                break;
                
            case VIEW_MAIN:
                if (item == 0)                    
                    return m_menuTitles[1];
               
                if (item == 1)
                    return m_menuTitles[3];

                if (item == 2)
                    return m_menuTitles[0];
                
                if (item == 3)
                    return m_menuTitles[4];
                
            case VIEW_DIFF:
                if (item == 0)                    
                    return m_menuTitles[24+2];                
                if (item == 1)
                    return m_menuTitles[4+2];

                if (item == 2)
                    return m_menuTitles[5+2];

                if (item == 3)
                    return m_menuTitles[6+2];
                
            case VIEW_CAREER:  
                if (m_teamRower2[0] != -1)
                {
                   if (item == 0)                    
                        return m_menuTitles[18+2];                

                    if (item == 1)
                        return m_menuTitles[23+2];

                    if (m_money>=0)
                    {
                        if (item == 2)
                        {
                            if (inWorldCup())
                            {
                                 return m_menuTitles[19+2];
                            } else
                            {
                                return m_menuTitles[11+2];
                            }                            
                        }

                        if (item == 3)
                        {
                            if (m_money<TRAINING_COST || m_trainings>0)
                                return m_menuTitles[10+2];    
                            else
                                return m_menuTitles[29+2];                                                                        
                        }   
                        
                        if (item == 4)
                            return m_menuTitles[10+2];                                                                                                
                    }   
                    else
                    {
                        if (item == 2)
                        {
                            return m_menuTitles[10+2];
                        }
                    }
                }
                else
                {                    
                    if (item == 0)                    
                        return m_menuTitles[18+2];                
                    if (item == 1)
                        return m_menuTitles[10+2];                                                                                                
                }
                break;
                
            case VIEW_SELL:
                if (item == 0)                    
                    return m_menuTitles[24+2];                                                                         
                
            case VIEW_BUY:
                if (item == 0)                    
                    return m_menuTitles[24+2];                                                        
                break;
                
            case VIEW_OPTIONS:
                if (item == 0)                    
                    return m_menuTitles[24+2];                                                        
                
                if (item == 1)
                    return m_menuTitles[13+2];                                                        
                
                if (item == 2)
                    return m_menuTitles[12+2];                                                        
                break;
            
            case VIEW_SELECTPLAYER:
                if (item == 0)
                    return m_menuTitles[24+2];
                break;
                
            case VIEW_TRAINING:
                if (item == 0)
                    return m_menuTitles[24+2];
                
                if (item == 1)
                    return m_menuTitles[30+2];
                
                if (item == 2)
                    return m_menuTitles[31+2];
                
                if (item == 3)
                    return m_menuTitles[32+2];
                break;
                
            case VIEW_NEWCAREER:           
                if (item == 0)                    
                    return m_menuTitles[10];                                                        
                
                if (item == 1)
                    return m_menuTitles[11];                                                        
                break;
        }    
        
        return null;
    }

    /**
     * Intro screen. Portraits 0 to 15 scroll left, drawn twice (32 copies 28 pixels apart) so the
     * second set fills the gap as m_prizeMoney runs from 0 to 447 and wraps. m_effortReleaseTm
     * serves as the intro timer: on the first pass it is 0, not above 10500, so it is only armed
     * for 10.5 s, and when it expires the main menu opens.
     */
    void paintIntro(Graphics g) 
    {
        
        
        g.setColor(0,0,0);
        g.fillRect(0, 0, getDisplayWidth(), getDisplayHeight());
        
        g.setColor(0,60,0);
        
        g.fillRect(0, 10, getDisplayWidth(), 1);

        g.fillRect(0, 13, getDisplayWidth(), 3);
        g.fillRect(0, 18, getDisplayWidth(), 12);

        g.fillRect(0, 88, getDisplayWidth(), 12);
        
        g.fillRect(0, 102, getDisplayWidth(), 3);
        
        g.fillRect(0, 107, getDisplayWidth(), 1);
        
        g.setColor(0,0,0);
        g.fillRect(0,30,getDisplayWidth(),30);
        
        g.drawImage(m_imgTitle,getDisplayWidth()/2-92+46,58,Graphics.TOP|Graphics.LEFT);
        
        int i;
        
        for 
            (i=0;i<16;i++)
            {                
                g.drawImage(m_chars[i],
                    i*28 - m_prizeMoney,30,20);                
            }

        for 
            (;i<32;i++)
            {                
                g.drawImage(m_chars[i-16],
                    i*28 - m_prizeMoney,30,20);                
            }
        
        if (m_viewTm < System.currentTimeMillis())
        {
            m_prizeMoney++;
            
            if (m_prizeMoney>28*16-1)
                m_prizeMoney = 0;
            
            m_viewTm = System.currentTimeMillis() + 20;
        }
        
        
        if (m_effortReleaseTm < System.currentTimeMillis())
        {
            if(m_effortReleaseTm>500*21)
            {
                activateView(VIEW_MAIN);
            }
            m_effortReleaseTm = System.currentTimeMillis()+10500; // 10.5 seconds
        }
        
        g.setColor(0xffffff);
        g.drawString("  载入中",88, 120, Graphics.LEFT|Graphics.BOTTOM);
        g.drawString("Example Studio", 88, 140, Graphics.LEFT|Graphics.BOTTOM);
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Tutorial screen. m_expenses is the page, and it advances when the deadline in m_lastPunch
     * passes: 10.8 s for pages up to 3 and 8.9 s after. Page 3 turns the sprint prompt on, page 4
     * turns it off, and page 8 returns to the main menu. Every 350 ms the blink flips, boat 0
     * gains effort and a new sprint key is drawn, so the bars and the prompt move as a
     * demonstration.
     */
    void paintTutor(Graphics g) {
        
        if (isTutorLoaded())
        {
            // The map is drawn from BOAT_DISPLAY_OFFSET units before the boat's position.
            m_isom.render(g, m_teams[0].getPos() - BOAT_DISPLAY_OFFSET);           
            
            g.setColor(0, 0, 0);
            paintObject(g, 0,0);
            paintStatusBars(g,m_expenses);
            
            // Pages 1 to 7 show tutorial images 0 to 6; page 0 shows none.
            if (m_expenses>0 && m_expenses<8)
            {
                g.drawImage(m_tutors[m_expenses-1],(getDisplayWidth()-8- 86)/2,60,Graphics.LEFT|Graphics.TOP);                
            }
            
            if (m_viewTm < System.currentTimeMillis())
            {
                m_viewTm = System.currentTimeMillis() + 350;
                m_viewFlip = !m_viewFlip;
                m_teams[0].increaseEffort();
                
                int row = m_random.nextInt() % 4;
                
                if (row < 0)
                    row=-row;
                    
                if (row==1)
                    m_nextKey = Canvas.KEY_NUM1;
                
                if (row==2)
                    m_nextKey = Canvas.KEY_NUM2;
                
                if (row==3)
                    m_nextKey = Canvas.KEY_NUM3;
            }
            
            // advance to the next tutorial page
            if (m_lastPunch< System.currentTimeMillis() )
            {
                m_expenses++;
                if (m_expenses<=3)
                {
                    m_lastPunch = System.currentTimeMillis() +10800;
                }
                else
                {
                    m_lastPunch = System.currentTimeMillis() +8900;
                }
                
                if (m_expenses==3) // sprint on
                {
                    m_sprint = true;
                }
                
                if (m_expenses==4) // sprint off
                {
                    m_sprint = false;
                }
                
                if (m_expenses==8) // tutorial finished
                {
                    activateView(VIEW_MAIN);
                }                
            }                        
            
            g.setColor(0,0,0);
            g.fillRect(0,1280,getDisplayWidth(),getDisplayHeight()-128);
        }
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }

    void paintMain(Graphics g) {
        g.drawImage(m_imgTitle,getDisplayWidth()/2-92+46,4,Graphics.TOP|Graphics.LEFT);
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * The game-over menu has no items, so paintMenu does not run; this draws the background and
     * drives the blink itself.
     */
    void paintGameOver(Graphics g)
    {
        paintMenuBackground(g);
        
        paintTitleMenu(g,true,0);
        paintMoneyBar(g);
        
        g.drawImage(m_menuTitles[17],getDisplayWidth()/2-66+33,16,Graphics.TOP|Graphics.LEFT);
        
        if (m_viewTm < System.currentTimeMillis())
        {
            m_viewTm = System.currentTimeMillis() + 500;
            m_viewFlip = !m_viewFlip;
        } 
    }

    void paintDiff(Graphics g) {
        g.drawImage(m_menuTitles[1],getDisplayWidth() /2 - 50 + 25,5,Graphics.TOP|Graphics.LEFT);
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Trophy cabinet: five small cups for trophies 1 to 5, three medium ones for 6 to 8 and a big
     * one for 9, each lit once won. Right after a win the newest cup blinks: with 7 trophies and
     * first place, the second medium cup blinks (7 == 1 + 6). The press-any menu has no items, so
     * this drives its own blink.
     */
    void paintTrophy(Graphics g) {
        g.setColor(0,0,0);
        g.fillRect(0,0, getDisplayWidth(),getDisplayHeight());
        
        int xpos =(getDisplayWidth() - 120)/2+1;
        int ypos = 90; 
        for (int i=0;i<5;i++)
        {            
            if (m_trophies>i)
            {
                if (m_trophies == (i+1) && m_finishPos==1) // current should be blinking
                {
                    if (m_viewFlip)
                    {                   
                        g.drawImage(m_imgTrophySmallOff,xpos+i*25,ypos,20);                        
                    }
                    else
                    {
                        g.drawImage(m_imgTrophySmall,xpos+i*25,ypos,20);                        
                    }
                }
                else
                {
                        g.drawImage(m_imgTrophySmall,xpos+i*25,ypos,20);                        
                }
            }
            else            
                g.drawImage(m_imgTrophySmallOff,xpos+i*25,ypos,20);                        
        }

        xpos = getDisplayWidth()/2 - 33 - 5;
        ypos -= 43;        
        
        for (int i=0;i<3;i++)
        {            
            if (m_trophies>i+5)
            {
                if (m_trophies == (i+6) && m_finishPos==1) // current should be blinking
                {
                    if (m_viewFlip)
                    {                   
                        g.drawImage(m_imgTrophyMedOff,xpos+i*27,ypos,20);                        
                    }
                    else
                    {
                        g.drawImage(m_imgTrophyMed,xpos+i*27,ypos,20);                        
                    }
                }
                else
                {
                        g.drawImage(m_imgTrophyMed,xpos+i*27,ypos,20);                        
                }
            }
            else            
                g.drawImage(m_imgTrophyMedOff,xpos+i*27,ypos,20);                        
        }
        
        xpos = getDisplayWidth()/2 - 28 ;
        ypos = 1;    
        
        if (m_trophies>=9)
        {
            if (m_trophies==9 && m_finishPos==1) // current should be blinking
            {
                if (m_viewFlip)
                {                   
                    g.drawImage(m_imgTrophyBigOff,xpos,ypos,20);                           
                }
                else
                {
                    g.drawImage(m_imgTrophyBig,xpos,ypos,20);                           
                }       
            }
            else
            {
                    g.drawImage(m_imgTrophyBig,xpos,ypos,20);                           
            }      
        }
        else
            g.drawImage(m_imgTrophyBigOff,xpos,ypos,20);   
        
        
        
        
        if (m_viewTm + 500 < System.currentTimeMillis())
            {
                m_viewFlip = !m_viewFlip;
                m_viewTm = System.currentTimeMillis();
            }        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Career screen: the player's two seats with portrait and bars, the first rower's bars
     * flashing the stat last raised. An empty seat alternates a filler portrait with a title.
     */
    void paintCareer(Graphics g) {
        // roster team 0
        
        int xpos = (getDisplayWidth() -107)/2;
        int ypos = 11;
        
        if (m_teamRower1[0]>-1)
        {
            g.drawImage(
                m_chars[m_teamRower1[0]],
                    xpos,ypos,20);        
            paintRowerBars(g,m_teamRower1[0],xpos+30,21,m_playerIncreaseCaps);
        }
        else
        {
            if (m_viewFlip)
            {
                g.drawImage(m_chars[16],xpos,11,20);
            }
            else
            {
                g.drawImage(m_menuTitles[2],xpos+4,20,20);
            }
        }
        
        if (m_teamRower2[0]>-1)
        {
            g.drawImage(
                m_chars[m_teamRower2[0]],
                    xpos+55,ypos,20);                                    
            paintRowerBars(g,m_teamRower2[0],xpos+87,21);    
        }
        else
        {
            if (m_viewFlip)
            {
                g.drawImage(m_chars[17],xpos+55,11,20);
            }
            else
            {
                g.drawImage(m_menuTitles[2],xpos+59,20,20);
            }
        }

        paintMoneyBar(g);
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }

    
    
    /**
     * Draws a grey 3-pixel track of the given width, then value pixels in the bar colour when show
     * is set: red for power, green for stamina, light blue for sprint.
     */
    void paintBar(Graphics g, int x, int y, int width, int value, int type,boolean show)
    {
            g.setColor(100,100,100);
            g.fillRect(x,y,width,3);// inactive bar
            
            if (show)
            {
                if 
                    (type==1) // power bar
                    g.setColor(255,0,0);
                if 
                    (type==2) // stamina bar
                    g.setColor(0,255,0);            
                if 
                    (type==3) // sprint cap
                    g.setColor(120,180,255);
                g.fillRect(x,y,value,3);                        
            }
            g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }     
    
    void paintBuyPlayer(Graphics g)
    {   
        paintMoneyBar(g);
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
        
    }
    
    void paintSellPlayer(Graphics g)
    {            
        paintMoneyBar(g);
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }
    
    
    /**
     * Coin and balance. A negative balance is drawn only in the off phase, so it blinks. In buy
     * and sell this also alternates a title with the bars of rower 0 at the right edge.
     */
    void paintMoneyBar( Graphics g)
    {
        g.setColor(255,255,255);
        g.drawImage(m_imgCoin,getDisplayWidth() / 2 - 30 ,1,Graphics.LEFT | Graphics.TOP);
        
        if (m_money>=0 || !m_viewFlip)
            g.drawString("" + m_money,getDisplayWidth() / 2 - 15,19,Graphics.LEFT|Graphics.BOTTOM);

            if 
                (   m_view == VIEW_BUY
                 || m_view == VIEW_SELL)
            {
                if (m_viewFlip)
                {
                    g.drawImage(m_menuTitles[25+2],getDisplayWidth()-54,1,20);    
                }
                else
                {
                    paintRowerBars(g,0,getDisplayWidth()-49,5);
                }
            }
        
            g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }              
    
     /**
      * Header band the width of the screen: 29 fill tiles plus corners, 24 pixels tall or 40 when
      * extended, starting at titlemenuTop. The right end is a green block with the right-hand
      * tiles drawn on it.
      */
     void paintTitleMenu(Graphics g, boolean extended, int titlemenuTop) {                        
        int middleLength = getDisplayWidth() / 6;
        int xpos = 0 ;
        int ypos = 0 + titlemenuTop ;
        
        
        g.drawImage(m_imgM5, xpos, ypos,Graphics.LEFT | Graphics.TOP);
            
        if (extended)
        {
            g.drawImage(m_imgM1, xpos, ypos + 8,Graphics.LEFT | Graphics.TOP);
            g.drawImage(m_imgM1, xpos, ypos + 16,Graphics.LEFT | Graphics.TOP);
            g.drawImage(m_imgM1, xpos, ypos + 24,Graphics.LEFT | Graphics.TOP);
            g.drawImage(m_imgM8, xpos, ypos + 32,Graphics.LEFT | Graphics.TOP);
        } else
        {
            g.drawImage(m_imgM1, xpos, ypos + 8,Graphics.LEFT | Graphics.TOP);
            g.drawImage(m_imgM8, xpos, ypos + 16,Graphics.LEFT | Graphics.TOP);
        }
        
        int tiles = getDisplayWidth() /8 - 1;
        
        
        for
            (int i=1; i <= tiles; i++)
        {
            g.drawImage(m_imgM2,xpos + i*8,ypos,Graphics.LEFT | Graphics.TOP);
            if (extended)
            {
                g.drawImage(m_imgM9, xpos + i*8, ypos + 8,Graphics.LEFT | Graphics.TOP);                        
                g.drawImage(m_imgM9, xpos + i*8, ypos + 16,Graphics.LEFT | Graphics.TOP);                        
                g.drawImage(m_imgM9, xpos + i*8, ypos + 24,Graphics.LEFT | Graphics.TOP);                        
                g.drawImage(m_imgM3, xpos + i*8, ypos + 32,Graphics.LEFT | Graphics.TOP);
            }
            else
            {                    
                g.drawImage(m_imgM9, xpos + i*8, ypos + 8,Graphics.LEFT | Graphics.TOP);                        
                g.drawImage(m_imgM3, xpos + i*8, ypos + 16,Graphics.LEFT | Graphics.TOP);                        
            }
        }
        
        if (extended)
        {            
            g.setColor(0,60,0);
            g.fillRect(getDisplayWidth() - 8, ypos,8,48);
            
            g.drawImage(m_imgM6, getDisplayWidth() - 8, ypos,Graphics.LEFT | Graphics.TOP);            
            g.drawImage(m_imgM4, getDisplayWidth() - 8, ypos + 8,Graphics.LEFT | Graphics.TOP);                                    
            g.drawImage(m_imgM4, getDisplayWidth() - 8, ypos + 16,Graphics.LEFT | Graphics.TOP);                                    
            g.drawImage(m_imgM4, getDisplayWidth() - 8, ypos + 24,Graphics.LEFT | Graphics.TOP);                                    
            g.drawImage(m_imgM7, getDisplayWidth() - 8, ypos + 32,Graphics.LEFT | Graphics.TOP);                                    
        }
        else
        {
            g.setColor(0,60,0);
            g.fillRect(getDisplayWidth() - 8, ypos,8,24);
            
            g.drawImage(m_imgM6, getDisplayWidth() - 8, ypos,Graphics.LEFT | Graphics.TOP);            
            g.drawImage(m_imgM4, getDisplayWidth() - 8, ypos + 8,Graphics.LEFT | Graphics.TOP);                                    
            g.drawImage(m_imgM7, getDisplayWidth() - 8, ypos + 16,Graphics.LEFT | Graphics.TOP);                                    
        }
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
        
    }        

    // prelevel
    private void paintPreLevel(Graphics g) {
        
        // title
        paintMenuBackground(g);
        // Pre-race screen. A quick race shows only the course length. A career race shows the
        // course length, the world cup round (blinking) or the prize, and a panel with one column
        // per boat: a key icon, then the team's two portraits and bars. The world cup shows two
        // columns. The career branch reads team 0's seats, which must both be filled.
        paintTitleMenu(g,false,0);
        
        if (m_quickRace)
        {
            g.drawImage(m_menuTitles[7+2],getDisplayWidth()/2-28,9,20);
            g.setColor(255,255,255);
            g.drawString("" + m_courseLength,getDisplayWidth()/2+2,23,Graphics.LEFT|Graphics.BOTTOM);            
        }
        else
        {
            g.drawImage(m_menuTitles[7+2],7,1,20);
            g.setColor(255,255,255);
            g.drawString("" + m_courseLength,32,23,Graphics.LEFT|Graphics.BOTTOM);            
        
             if (inWorldCup())
             {                 
                if (m_viewFlip)
                { 
                    g.drawImage(m_menuTitles[19+2],getDisplayWidth() /2 -5,4,Graphics.TOP | Graphics.LEFT);
                    
                    if (m_worldCupRound==1)
                        g.drawImage(m_menuTitles[17+2],getDisplayWidth() /2 -5,14,Graphics.TOP | Graphics.LEFT);
                    if (m_worldCupRound==2)
                        g.drawImage(m_menuTitles[26+2],getDisplayWidth() /2 -5,14,Graphics.TOP | Graphics.LEFT);
                    if (m_worldCupRound==3)
                        g.drawImage(m_menuTitles[27+2],getDisplayWidth() /2 -5,14,Graphics.TOP | Graphics.LEFT);
                        
                }                                                 
                 
             }
            else
            {
                g.drawImage(m_menuTitles[21+2],getDisplayWidth() /2 ,2,Graphics.TOP | Graphics.LEFT);
                g.drawString("" + m_prizeMoney,getDisplayWidth() /2 +35,23,Graphics.LEFT|Graphics.BOTTOM);
            }

            // Panel 120 pixels wide, centred, framed by tiles down to ypos + 88.
            int ybase = 24;
            int xpos = (getDisplayWidth() - 120)/2;
            int ypos = ybase;

            g.drawImage(m_imgM5,xpos,ypos,20);

            int i;
            for 
                (i=0;i<10;i++)
            {
                g.drawImage(m_imgM1, xpos, ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);
                g.drawImage(m_imgM4, xpos+112, ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);
            }

            g.drawImage(m_imgM8, xpos, ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);

            g.drawImage(m_imgM6, xpos+112, ypos ,Graphics.LEFT | Graphics.TOP);
            g.drawImage(m_imgM7, xpos+112, ypos +8*(i+1),Graphics.LEFT | Graphics.TOP);

            for 
                (int j=0; j<13;j++)
            {
                g.drawImage(m_imgM2,xpos + 8*(j+1),ypos,Graphics.LEFT | Graphics.TOP);

                for 
                    (i=0;i<10;i++)
                {
                    g.drawImage(m_imgM9, xpos + 8*(j+1), ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);                        
                }

                g.drawImage(m_imgM3, xpos + 8*(j+1), ypos + 88,Graphics.LEFT | Graphics.TOP);
            }

            // team 1
            xpos++;
            

            // The player's column label blinks; the opponent labels stay lit.
            if (m_viewFlip)
                g.drawImage(m_imgKey1,xpos+10,ypos+1,Graphics.TOP|Graphics.LEFT);

            g.drawImage(m_chars[m_teamRower1[0]],xpos+2,ypos+12,20);
            paintRowerBars(g,m_teamRower1[0],xpos+5,ypos+40);
            g.drawImage(m_chars[m_teamRower2[0]],xpos+2,ypos+54,20);
            paintRowerBars(g,m_teamRower2[0],xpos+5,ypos+82);
            

            // Columns are 29 pixels apart.
            xpos+=29;         

            g.drawImage(m_imgKey2,xpos+10,ypos+1,Graphics.TOP|Graphics.LEFT);

            g.drawImage(m_chars[m_teamRower1[m_teamRow2]],xpos+2,ypos+12,20);
            paintRowerBars(g,m_teamRower1[m_teamRow2],xpos+5,ypos+40);
            g.drawImage(m_chars[m_teamRower2[m_teamRow2]],xpos+2,ypos+54,20);
            paintRowerBars(g,m_teamRower2[m_teamRow2],xpos+5,ypos+82);
            
            if (!inWorldCup())
            {
                xpos+=29;         

                g.drawImage(m_imgKey3,xpos+10,ypos+1,Graphics.TOP|Graphics.LEFT);

                g.drawImage(m_chars[m_teamRower1[m_teamRow3]],xpos+2,ypos+12,20);
                paintRowerBars(g,m_teamRower1[m_teamRow3],xpos+5,ypos+40);
                g.drawImage(m_chars[m_teamRower2[m_teamRow3]],xpos+2,ypos+54,20);
                paintRowerBars(g,m_teamRower2[m_teamRow3],xpos+5,ypos+82);

                xpos+=29;         

                g.drawImage(m_imgKey4,xpos+10,ypos+1,Graphics.TOP|Graphics.LEFT);

                g.drawImage(m_chars[m_teamRower1[m_teamRow4]],xpos+2,ypos+12,20);
                paintRowerBars(g,m_teamRower1[m_teamRow4],xpos+5,ypos+40);
                g.drawImage(m_chars[m_teamRower2[m_teamRow4]],xpos+2,ypos+54,20);
                paintRowerBars(g,m_teamRower2[m_teamRow4],xpos+5,ypos+82);
            }

            // Press-any menus have no items, so this screen drives its own blink.
            if (m_viewTm < System.currentTimeMillis())
            {
                m_viewTm = System.currentTimeMillis() + 500;
                m_viewFlip = !m_viewFlip;
            }

            
        }
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }
    /**
     * Post-race screen. A quick race shows a title and a small cup. A career win shows the prize
     * and the cup size for the new trophy count; from 9 trophies it also shows the big cup, the
     * balance and the player's two rowers. A career loss shows the place, as key image 2 to 4, and
     * the expenses.
     */
    private void paintPostLevel(Graphics g)
    {
        paintMenuBackground(g);
        
        if (m_quickRace)
        {
            paintTitleMenu(g,false,0);
            g.drawImage(m_menuTitles[21+2],getDisplayWidth()/2-17,6,20);
            
            g.drawImage(m_imgTrophySmall,getDisplayWidth()/2-8,44,20);
        }
        else
        {
            if (m_finishPos == 1)
            {
                paintTitleMenu(g,false,0);
                int ox = getDisplayWidth()/2-17;
                
                if (m_finishPos==1)
                {                    
                    g.drawImage(m_menuTitles[21+2],ox,2,20);
                    g.drawImage(m_imgCoin,ox,131,20);
                    g.setColor(0xffffff);
                    g.drawString(""+m_prizeMoney,ox+15,144,Graphics.LEFT|Graphics.BOTTOM);                    
                    
                    
                }
                
                if (m_trophies >= 9)
                {
                    g.drawImage(m_imgTrophyBig,getDisplayWidth()/2-28,34,20);
                
                    
                        int offset = 86;
                        paintTitleMenu(g,true,offset);

                        g.setColor(255,255,255);
                        g.drawImage(m_imgCoin,3,offset+15,20);
                        g.drawString(""+m_money,16,offset+28+2,Graphics.LEFT|Graphics.BOTTOM);

                        {
                            int xpos = getDisplayWidth()/2-4;
                        
                            g.drawImage(m_chars[m_teamRower1[0]],xpos,offset+5,20);
                            xpos+=28+2;
                            g.drawImage(m_chars[m_teamRower2[0]],xpos,offset+5,20);                        
                        }
                }
                
                if (m_trophies > 5 && m_trophies < 9)
                    
                {
                    g.drawImage(m_imgTrophyMed,getDisplayWidth()/2-11,44,20);
                }
                
                if (m_trophies <= 5)
                    g.drawImage(m_imgTrophySmall,getDisplayWidth()/2-8,44,20);
                
                
            }
            else
            {
                    paintTitleMenu(g,false,0);
                    int ox = getDisplayWidth()/2-23 - 9;

                    int oy = 4;
                    g.drawImage(m_menuTitles[16+2],ox,oy,Graphics.TOP | Graphics.LEFT );                    

                    if (m_finishPos == 2)
                        g.drawImage(m_imgKey2,ox+46+3,oy,20);
                    if (m_finishPos == 3)
                    g.drawImage(m_imgKey3,ox+46+3,oy,20);
                    if (m_finishPos == 4)
                    g.drawImage(m_imgKey4,ox+46+3,oy,20);


                    int ybase = 24;
                    int xpos = (getDisplayWidth() - 120)/2;
                    int ypos = ybase;

                    g.drawImage(m_imgM5,xpos,ypos,20);

                    int i;
                    for 
                        (i=0;i<6;i++)
                    {
                        g.drawImage(m_imgM1, xpos, ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);
                        g.drawImage(m_imgM4, xpos+112, ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);
                    }

                    g.drawImage(m_imgM8, xpos, ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);

                    g.drawImage(m_imgM6, xpos+112, ypos ,Graphics.LEFT | Graphics.TOP);
                    g.drawImage(m_imgM7, xpos+112, ypos +8*(i+1),Graphics.LEFT | Graphics.TOP);

                    for 
                        (int j=0; j<13;j++)
                    {
                        g.drawImage(m_imgM2,xpos + 8*(j+1),ypos,Graphics.LEFT | Graphics.TOP);

                        for 
                            (i=0;i<6;i++)
                        {
                            g.drawImage(m_imgM9, xpos + 8*(j+1), ypos + 8*(i+1),Graphics.LEFT | Graphics.TOP);                        
                        }

                        g.drawImage(m_imgM3, xpos + 8*(j+1), ypos + (7*8),Graphics.LEFT | Graphics.TOP);
                    }
                    
                    
                    ox = getDisplayWidth()/2 - 39;
                    oy = 34;            
                    g.drawImage(m_menuTitles[16],ox,oy,Graphics.TOP | Graphics.LEFT );                    
                    g.drawImage(m_imgCoin,getDisplayWidth()/2-15,oy+13,20);                                                          
                    g.setColor(0xffffff);  
                    g.drawString(""+m_expenses,getDisplayWidth()/2,oy+25+5,Graphics.LEFT|Graphics.BOTTOM);
            }
        }
        
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }
    
    /**
     * Race view: the map at the player's position, the player's boat blinking until the start, the
     * opponents placed by their offset from boat 0, and the status bars. In the world cup only
     * boat 1 is drawn.
     */
    private void paintLevel(Graphics g) {
        int yvalue = m_teams[0].getPos() - BOAT_DISPLAY_OFFSET;
        
        m_isom.render(g, m_teams[0].getPos());           
        
        g.setColor(0, 0, 0);
        
        if (m_waitingStart)
        {            
            if (m_viewFlip)
                paintObject(g, 0,0);
            if (m_viewTm < System.currentTimeMillis())
            {
                m_viewTm = System.currentTimeMillis() + 500;
                m_viewFlip = !m_viewFlip;                     
            }
        }
        else
        {
            paintObject(g, 0,0);
        }
        
        paintObject(g, 1, m_teams[1].calcOffsetPos(m_teams[0]));
        
        if (!inWorldCup())
        {    
            paintObject(g, 2, m_teams[2].calcOffsetPos(m_teams[0]));
            paintObject(g, 3, m_teams[3].calcOffsetPos(m_teams[0]));
        }
        paintStatusBars(g,0);
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * Draws boat object at offset spos from the player and advances its stroke animation. Frame
     * gaps are 300 - 2 * speed ms above effort 30 (speed 50 gives 200 ms), 400 for 21 to 30, 500
     * for 11 to 20 and 600 for 1 to 10. A boat with speed 1 or less, or no effort, keeps its
     * frame, and effort 0 shows frame 2.
     */
    void paintObject(Graphics g, int object, int spos) {
        int effort = m_teams[object].getEffort();

        if (System.currentTimeMillis() > m_nextFrameTm[object])
        {
            if (
                    m_teams[object].getSpeed() > 1
                            &&	effort > 0)
            {
                m_frame[object]++;
                if (m_frame[object] > 3) {
                    
                    m_frame[object] = 0;
                    
                }
                
                // increasing punch sprint!
                if (effort>30)
                {
                    m_nextFrameTm[object] = System.currentTimeMillis() + 300 - m_teams[object].getSpeed()*2;    
                }
                
                if (effort>20 && effort <=30)                
                    m_nextFrameTm[object] = System.currentTimeMillis() + 400;
                if (effort>10 && effort <=20)                
                    m_nextFrameTm[object] = System.currentTimeMillis() + 500;
                if (effort>0 && effort <=10)
                    m_nextFrameTm[object] = System.currentTimeMillis() + 600;
            }
        }

        if (effort == 0)
        {
            m_frame[object] = 2; // exhausted rower!
        }
        
       

        if (m_frame4 != null) {
            // Offsets run diagonally: boat 1 at spos 10 lands at x 42 - 10 = 32, y 32 + 21 + 5 =
            // 58.
            int xpos = object * 42 - spos ;
            int ypos = 32 + object * 21 + (spos>>1);
        
            if (m_frame[object] == 0 ) {                			
                g.drawImage(m_frame1,xpos,ypos,
                Graphics.TOP | Graphics.LEFT);
            }
            if (m_frame[object] == 1 ) {
                g.drawImage(m_frame2,xpos,ypos,
                Graphics.TOP | Graphics.LEFT);
            }
            if (m_frame[object] == 2 ) {
                g.drawImage(m_frame3,xpos,ypos,
                Graphics.TOP | Graphics.LEFT);
            }
            if (m_frame[object] == 3 ) {
                g.drawImage(m_frame4,xpos,ypos,
                Graphics.TOP | Graphics.LEFT);
            }
        }
        
        
        
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);
    }

    /**
     * The effort and fatigue bars are the bar image with its unused right end blacked out.
     * tutorPage is the tutorial page and picks the element that blinks: 1 to 3 effort, 4 fatigue,
     * 5 progress, and 3 also the sprint prompt.
     */
    private void paintStatusBars(Graphics g,int tutorPage ) {
        g.drawImage(m_imgPowStam, 50, 178, Graphics.LEFT | Graphics.TOP);
        int ypos = 178;

        int effort = m_teams[0].getEffort();

        g.setColor(0,0,0);
        // The bar spans x 80 to 170 for effort 0 to 90; blacking out 90 - effort pixels from the
        // right leaves effort pixels showing. Effort 60 blacks out x 140 to 170.
        g.fillRect(170 - (90-effort), ypos, 90-effort, 6);

        if (m_view==VIEW_TUTOR) // tutor
        {
            if (tutorPage>=1 && tutorPage<=3)
            {                                   
                if (m_viewFlip)
                    g.fillRect(80, ypos, 90, 6);
            } 
        }
        
        // fatigue bar
        ypos+=5;

        // Fatigue is shown inverted: the bar shows 90 - fatigue, so it shrinks as fatigue grows.
        int freshness = 90 - m_teams[0].getFatigue();

        g.setColor(0,0,0);
        g.fillRect(170 - (90-freshness), ypos, 90-freshness, 6);

        if (m_view==VIEW_TUTOR) // tutor
        {
            if (tutorPage==4)
            {
                if (m_viewFlip)
                    g.fillRect(80, ypos, 90, 6);
            } 
        }    

        g.setColor(255,00,0);
        g.drawLine(getDisplayWidth()-100, 178, getDisplayWidth()-100, 183);

        // paint bar status
        
        int sx = getDisplayWidth() ;
        
        // Progress column on the right edge. The track is 104 pixels tall from y 5, so a
        // percentage maps straight to a pixel row.
        g.setColor(70,70,70);
        g.fillRect(sx-8 ,0,8,300);
        
        if (
                tutorPage!=5
                || (tutorPage==5 && m_viewFlip)
           )
        {
            g.setColor(170,170,170);
            g.fillRect(sx-7, 5, 6, 104);

            g.setColor(255,255,0);
            
            // The percentage is pos * 100 / course length, floored at 0. The player's marker is
            // drawn last, so it lies on top.
            int pct = m_teams[1].getPos() * 100 / m_courseLength;
            
            if (pct<0)
                pct = 0;
            g.fillRect(sx-6, 5+pct,4,3);

            pct = m_teams[2].getPos() * 100 / m_courseLength;
            
            if (pct<0)
                pct = 0;
            g.fillRect(sx-6, 5+pct,4,3);

            pct = m_teams[3].getPos() * 100 / m_courseLength;

            if (pct<0)
                pct=0;
                    
            g.fillRect(sx-6, 5+pct,4,3);

            g.setColor(255,0,00); // player is red!

            pct = m_teams[0].getPos() * 100 / m_courseLength;

            if (pct<0)
                pct=0;

            g.fillRect(sx-6, 5+pct,4,3);
        }
        
        // The sprint key prompt shows while sprinting until the race is decided; on tutorial page
        // 3 it blinks.
        if (!m_finished && m_sprint)
        {
            if 
                (   tutorPage!=3 ||
                    (tutorPage==3 && m_viewFlip)
                )
            {
                if (m_nextKey == Canvas.KEY_NUM1)
                {
                    g.drawImage(m_imgKey1,35,26,
                        Graphics.LEFT | Graphics.TOP);
                }

                if (m_nextKey == Canvas.KEY_NUM2)
                {
                    g.drawImage(m_imgKey2,35,26,
                        Graphics.LEFT | Graphics.TOP);
                }
                if (m_nextKey == Canvas.KEY_NUM3)
                {
                    g.drawImage(m_imgKey3,35,26,
                        Graphics.LEFT | Graphics.TOP);
                }       
            }
        }
            
        g.drawImage(kbs,0,190,Graphics.TOP|Graphics.LEFT);            
    }

    

    // serialization methods
    protected void serialize(DataInputStream in, DataOutputStream out)
    throws Exception {
        // Writes or reads one career record as 28 shorts in this order: a 0 type, money, trophies,
        // the nine pairs of team seats, the two free rowers, the player's first-rower stamina,
        // power and sprint (zeros without one), trainings and a trailing 0. Both halves must keep
        // the same order. Other rowers' stats are not saved, so after loading they are whatever is
        // in memory.
        synchronized(this) {
            if (null != out) {
                out.writeShort(0);
                out.writeShort(m_money);
                out.writeShort(m_trophies);
                
                for (int i=0;i<9;i++) 
                {
                    out.writeShort(m_teamRower1[i]);
                    out.writeShort(m_teamRower2[i]);
                }
                
                out.writeShort(m_freeRower1);
                out.writeShort(m_freeRower2);                
                

                if (m_teamRower1[0]!=-1) 
                {                                                        
                    out.writeShort(m_rowersStamina[m_teamRower1[0]]);
                    out.writeShort(m_rowersPower[m_teamRower1[0]]);   
                    out.writeShort(m_rowersSprint[m_teamRower1[0]]);   
                }
                else
                {
                    out.writeShort(0);
                    out.writeShort(0);
                    out.writeShort(0);                    
                }
                
                out.writeShort(m_trainings);         
                out.writeShort(0);    
            }
            if (null != in) {
                // The leading type is read to keep the stream aligned but is not used.
                int type = in.readShort();
                m_money = in.readShort();
                m_trophies = in.readShort();
                                                                                
                for (int i=0;i<9;i++) 
                {
                        m_teamRower1[i] = in.readShort();
                        m_teamRower2[i] = in.readShort();                    
                }
                                
                m_freeRower1 = in.readShort();
                m_freeRower2 = in.readShort();
                
                short stamina = in.readShort();
                short power = in.readShort();
                short sprint = in.readShort();
                
                if (m_teamRower1[0]!=-1) // no stats saved without a player rower
                {
                    m_rowersStamina[m_teamRower1[0]] = stamina;
                    m_rowersPower[m_teamRower1[0]] = power;    
                    m_rowersSprint[m_teamRower1[0]] = sprint;    
                }
                // The trailing short is read to consume the end of the record.
                m_trainings = in.readShort();           
                in.readShort();                
            }
        }
    }
    
        /**
         * Frees the tutorial pages and portraits before loading the map and boat frames, so those
         * sets are not held at the same time.
         */
        private void safeLoadLevel()
        {
            if (isTutorLoaded())
            {
                flushTutorGraphics();
            }
        
            if (isCharsLoaded())
            {
                flushCharGraphics();
            }
            
            if (!isLevelLoaded())
            {
                loadLevelGraphics();
            }
        }
        
        /**
         * The tutorial needs the map, boat frames and pages, but not the portraits.
         */
        private void safeLoadTutor()
        {
            if (isCharsLoaded())
            {
                flushCharGraphics();
            }

            if (!isLevelLoaded())
            {
                loadLevelGraphics();
            }

            if (!isTutorLoaded())
            {
                loadTutorGraphics();
            }        
        } 
        
        /**
         * Menus need only the portraits; tutorial pages and level images are freed first.
         */
        private void safeLoadMenu()
        {
            if (isTutorLoaded())
            {
                flushTutorGraphics();
            }
            
            if (isLevelLoaded())
            {
                flushLevelGraphics();
            }            
            if (!isCharsLoaded())
            {
                loadCharGraphics();
            }            
        }    
    
    public static final IGameModule getGameModule() {
        return s_gameModule;
    }
    
    /**
     * Fixed 240 by 240 layout; the pixel positions in the paint and touch code are written for it.
     */
    public int getDisplayWidth() {
        return 240;
    }
    
    public int getDisplayHeight() {
        return 240;
    }

    // Application methods
    public final void startApp() {
        // Only the first call shows the logo canvas. A later call resumes after pauseApp: it
        // clears the pause as GameCanvas.showNotify does, and repaints for a loop left waiting on
        // a paint that returned early while paused.
        if (isFirstRun) {
            m_logoCanvas = new LogoCanvas();
            Display.getDisplay(this).setCurrent(m_logoCanvas);
            new Thread(m_logoCanvas).start();
            m_paused = false;
            isFirstRun = false;
        }
        else {
            m_paused = false;
            synchronized(m_pauseNotify) {
                m_pauseNotify.notifyAll();
            }
            if (m_canvas != null)
                m_canvas.repaint();
        }
    }
    
    /**
     * Builds the game canvas, title image, map, random source and four boats, then shows the
     * canvas; showNotify on that canvas starts the loop thread. m_random and m_teams must exist
     * before startModule and the race init methods run.
     */
    public void start() {
        m_logoCanvas = null;
        m_canvas = new GameCanvas(this); 
        
        try
        {
            // An error leaves the title null, which the loading screen tests for.
            m_imgTitle = createImage("/title");                
        }
        catch (Exception e){
            
        }    
        
        m_isom = new IsometricMap();
        m_random = new Random();
        m_teams = new Endurance[4];
        
        for                
            (int i=0;i<4;i++ )
        {
            m_teams[i] = new Endurance();
        }
                
        Display.getDisplay(this).setCurrent(m_canvas);
        m_paused = false;
    }

    private final void startThread() {
        m_thread = new Thread(this);
        m_thread.start();
    }
    
    /**
     * Only sets the flag; the loop sees it on its next pass and waits.
     */
    public final void pauseApp() {
        m_paused = true;
    }
    
    /**
     * Saves the career to slot 1 on exit; errors are ignored.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            saveGame(1);
        } catch (Exception e) {
        }
        m_canvas = null;
    }
    
    /**
     * Game loop. Each tick samples, then waits in synchronizedRepaint until the frame is painted,
     * so painting bounds the tick rate. After endModule the second nextModule() call returns null
     * and the loop ends.
     */
    public final void run() {
        Thread currentThread = Thread.currentThread();
        try {
            s_gameModule = nextModule();
            
            while(currentThread == m_thread && s_gameModule != null) 
            {                                                
                // The first repaint shows the loading screen, since m_initialized is still false.
                m_canvas.synchronizedRepaint(); 
                s_gameModule.startModule();                 
                
                while(currentThread == m_thread) 
                {
                    // A paused loop blocks on m_pauseNotify until GameCanvas.showNotify or startApp
                    // wakes it. The flag is read again under the lock, so a wake between the first
                    // read and the wait is not lost.
                    if(m_paused) {
                        synchronized(m_pauseNotify) { 
                            if(m_paused)
                            m_pauseNotify.wait();
                        }
                        
                        continue;
                    }
                    
                    // sample returns true on every path, so the inner loop ends when terminate
                    // clears m_thread or an exception escapes.
                    if(s_gameModule.sample()) 
                    {                        
                        m_canvas.synchronizedRepaint();
                        
                        continue;
                        
                    }
                    
                    break;
                }
                
                // After the module ends, nextModule returns null because s_gameModule is still
                // set, so the outer loop also ends.
                s_gameModule.endModule();            
                s_gameModule = nextModule();
            }
            
            notifyDestroyed();            
        } catch(InterruptedException interruptedException) {
        } catch(Exception exception) {
            exception.printStackTrace(); 
        }
    }

    /**
     * Ends the game: endModule, then m_thread is cleared so run() leaves its loops and
     * s_gameModule is cleared so key events stop, and the MIDlet reports itself destroyed.
     */
    public void terminate() {
        if(s_gameModule != null) {
            try {
                s_gameModule.endModule();
                m_thread = null;
            } catch(Exception exception) {
            }
        }
        
        s_gameModule = null;        
        notifyDestroyed();        
    }
	
    public void init() {
    }
    
    /**
     * Resource names are given without an extension, and .png is appended.
     */
    public static Image createImage(String name) throws Exception {
        return Image.createImage(new StringBuffer().append(name).append(".png").toString());
    } 
    /**
     * Replaces store "f" + slot with a single record: the old store is deleted (a missing one is
     * ignored), recreated and filled with the serialized career. A serializing error is printed
     * and leaves the new store empty.
     */
    public void saveGame(int slot) 
        throws Exception {
        
        try {
            RecordStore.deleteRecordStore("f"+slot);
        } catch (RecordStoreNotFoundException rnfe) {
        }
        RecordStore store = RecordStore.openRecordStore("f"+slot,true);                        
        try {
            ByteArrayOutputStream s_OutputStream = new ByteArrayOutputStream();                                    
            DataOutputStream s_DataOutputStream = new DataOutputStream(s_OutputStream);
            serialize(null,s_DataOutputStream);                        
            store.addRecord(s_OutputStream.toByteArray(),0,s_OutputStream.size());                        
            s_DataOutputStream.close();
            s_OutputStream.close();
            
        
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }        
        store.closeRecordStore();                        
        store = null;                    
    }

    /**
     * Reads the first record of store "f" + slot into the career. A missing store makes
     * openRecordStore throw to the caller. Errors while reading are printed and may leave the
     * career partly loaded.
     */
    public void loadGame(int slot)
        throws Exception {
        
        RecordStore store = RecordStore.openRecordStore("f"+slot, false);
        try { 
                      
            RecordEnumeration re = store.enumerateRecords(null, null, false);
            
            if (re.hasNextElement()) {                           
                ByteArrayInputStream s_InputStream = new ByteArrayInputStream(re.nextRecord());                            
                DataInputStream s_DataInputStream = new DataInputStream(s_InputStream);
                serialize(s_DataInputStream,null);
                s_DataInputStream.close();
                s_InputStream.close();
            }
        
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }      

        store.closeRecordStore();
    }    
        
    /**
     * Full-screen canvas that forwards keys to the module, turns touches into menu and race input,
     * and paces the loop: synchronizedRepaint blocks until paint has drawn a frame.
     */
    private static class GameCanvas extends Canvas implements CommandListener {
        /**
         * The first showing starts the loop thread; later showings clear the pause and wake a
         * waiting loop.
         */
        public final void showNotify() {
            if(m_thread == null)
                owner.startThread();
            else {
                m_paused = false;
                try {
                    synchronized(m_pauseNotify) {
                        m_pauseNotify.notifyAll();
                    }
                } catch(Exception exception) {
                }
            }
        }
        
        private Command right;
        private Command left;
        private final CannoApp owner;
        
        public GameCanvas(CannoApp midlet) {
            owner = midlet;
            m_mutex = new Object();            
            // Two commands with blank labels; commandAction does nothing with them.
            left = new Command( " ", Command.OK, 0);
            right = new Command( " ", Command.OK, 0);
            setCommandListener(this);
            addCommand(left);			
            addCommand(right);			
        }		
    	public void commandAction(Command command, Displayable disp) {
        }
        
        
        
        /**
         * Touch input. The touch first picks a menu item from fixed y bands for each view (x
         * between 65 and 175). getPointerKey then turns it into a key code, which drives the menu
         * and race logic directly in the way processMenuEvent and processLevelEvent do, but on
         * touch-down and with KEY_NUM2, KEY_NUM8 and KEY_NUM5 or the right zone as up, down and
         * select.
         */
        protected void pointerPressed(int x, int y) {
            System.out.println("X"+x +" ,Y" +y);
            System.out.println("now view"+m_view);
           
            
            if (m_view==VIEW_MAIN){
                // Each chain moves whichever of items 0 to 3 is selected to the item under the
                // touch.
                if (x>65 && x<175 && y>43 && y<58){
                     
                    if (m_menuSelected==3) m_menuSelected=0;
                    if (m_menuSelected==1) m_menuSelected=0;
                    if (m_menuSelected==2) m_menuSelected=0;

                }else if(x>65 && x <175 && y>58 && y<75){

                    if (m_menuSelected==0) m_menuSelected=1;
                    if (m_menuSelected==2) m_menuSelected=1;
                    if (m_menuSelected==3) m_menuSelected=1;

                }else if(x>65 && x <175 && y>75 && y<94){

                    if (m_menuSelected==0) m_menuSelected=2;
                    if (m_menuSelected==1) m_menuSelected=2;
                    if (m_menuSelected==3) m_menuSelected=2;                                    
                }else if(x>65 && x <175 && y>94 && y<111){

                    if (m_menuSelected==0) m_menuSelected=3;
                    if (m_menuSelected==1) m_menuSelected=3;
                    if (m_menuSelected==2) m_menuSelected=3;

                }  
                
            }
            else if (m_view==VIEW_DIFF){
                if (x>65 && x<175 && y>22 && y<38){
                     
                    if (m_menuSelected==3) m_menuSelected=0;
                    if (m_menuSelected==1) m_menuSelected=0;
                    if (m_menuSelected==2) m_menuSelected=0;

                }else if(x>65 && x <175 && y>38 && y<56){
                    if (m_menuSelected==0) m_menuSelected=1;
                    if (m_menuSelected==3) m_menuSelected=1;
                    if (m_menuSelected==2) m_menuSelected=1;

                }else if(x>65 && x <175 && y>56 && y<75){
                    if (m_menuSelected==0) m_menuSelected=2;
                    if (m_menuSelected==1) m_menuSelected=2;
                    if (m_menuSelected==3) m_menuSelected=2;                                    

                }else if(x>65 && x <175 && y>75 && y<92){
                    if (m_menuSelected==0) m_menuSelected=3;
                    if (m_menuSelected==1) m_menuSelected=3;
                    if (m_menuSelected==2) m_menuSelected=3;

                }                               
                
            }
            else if (m_view==VIEW_CAREER){
                // The bands follow the three career layouts of activateView: five items from y 38
                // when training is offered, four from y 46, three when in debt, and two without a
                // second rower.
                if (m_teamRower2[0]!=-1)
                {
                    if (m_money>=0)
                    {
                        if (m_money>=TRAINING_COST && m_trainings==0) 
                        {
                            if (x>65 && x<175 && y>38 && y<56){
                     
                                if (m_menuSelected==0) m_menuSelected=0;
                                if (m_menuSelected==1) m_menuSelected=0;
                                if (m_menuSelected==2) m_menuSelected=0;
                                if (m_menuSelected==3) m_menuSelected=0;
                                if (m_menuSelected==4) m_menuSelected=0;
                            }else if(x>65 && x <175 && y>56 && y<74){
                                if (m_menuSelected==0) m_menuSelected=1;
                                if (m_menuSelected==1) m_menuSelected=1;
                                if (m_menuSelected==2) m_menuSelected=1;
                                if (m_menuSelected==3) m_menuSelected=1;
                                if (m_menuSelected==4) m_menuSelected=1;  
                            }else if(x>65 && x <175 && y>74 && y<92){
                                m_menuSelected=2;
                            }else if(x>65 && x <175 && y>92 && y<111){
                                m_menuSelected=3;
                            }else if(x>65 && x <175 && y>111 && y<127){
                                m_menuSelected=4;
                            }
                        }
                        else if (x>65 && x<175 && y>46 && y<65){
                            m_menuSelected=0;
                        }else if(x>65 && x <175 && y>65 && y<81){
                            m_menuSelected=1;
                        }else if(x>65 && x <175 && y>81 && y<99){
                            m_menuSelected=2;
                        }else if(x>65 && x <175 && y>99 && y<116){
                            m_menuSelected=3;
                        }
                    }
                    else if (x>65 && x<175 && y>46 && y<65){ // we have negative amount of money!
                        m_menuSelected=0;
                    }else if(x>65 && x <175 && y>65 && y<81){
                        m_menuSelected=1;
                    }else if(x>65 && x <175 && y>81 && y<99){
                        m_menuSelected=2;
                    }
                }
                else if (x>65 && x<175 && y>46 && y<65){ // no second rower!
                    m_menuSelected=0;
                }else if(x>65 && x <175 && y>65 && y<80){
                    m_menuSelected=1;
                }
            }
            else if (m_view==VIEW_TRAINING){
                if (x>65 && x<175 && y>22 && y<38){
                    m_menuSelected=0;
                }else if(x>65 && x <175 && y>38 && y<57){
                    m_menuSelected=1;
                }else if(x>65 && x <175 && y>57 && y<75){
                    m_menuSelected=2;
                }else if(x>65 && x <175 && y>75 && y<93){
                    m_menuSelected=3;
                }
            }else if(m_view==VIEW_OPTIONS){
                if (x>65 && x<175 && y>22 && y<38){
                    m_menuSelected=0;
                }else if(x>65 && x <175 && y>38 && y<57){
                    m_menuSelected=1;
                }else if(x>65 && x <175 && y>57 && y<75){
                    m_menuSelected=2;
                }
            }else if(m_view==VIEW_NEWCAREER){
                if (x>65 && x<175 && y>22 && y<38){
                    m_menuSelected=0;
                }else if(x>65 && x <175 && y>38 && y<57){
                    m_menuSelected=1;
                }   
            }else if(m_view==VIEW_SELL){
                if (x>65 && x<175 && y>22 && y<38){
                    m_menuSelected=0;
                }else if(x>65 && x <175 && y>38 && y<75){
                    m_menuSelected=1;
                }
            }
            
            int	courseKey = getPointerKey(x, y);        
            // Menu logic on the touched key, applied at once, since a touch here gives no separate
            // release.
            if (m_view < MAX_MENU_VIEW) 
            {
                if (KEY_SOFT2 == courseKey || LEFTKEY == courseKey) {
                    if (m_view == VIEW_CAREER) {
                        owner.activateView(VIEW_OPTIONS);
                    }
                    else if (m_view == VIEW_NEWCAREER) {
                        owner.activateView(VIEW_OPTIONS);
                    }
                    else if (m_view == VIEW_OPTIONS) {
                        owner.activateView(VIEW_CAREER);
                    }
                    else if (m_view == VIEW_SELECTPLAYER) {
                        owner.activateView(VIEW_MAIN);
                    }
                    else if (m_view == VIEW_SELECTPLAYER) {
                        owner.activateView(VIEW_MAIN);
                    }
                    else if (
                               VIEW_BUY == m_view 
                            || VIEW_DIFF == m_view
                            || VIEW_OPTIONS == m_view
                            || VIEW_SELL == m_view
                            || VIEW_TUTOR == m_view
                            || VIEW_SELECTPLAYER == m_view
                            || VIEW_TROPHY == m_view
                            || VIEW_TRAINING == m_view  
                        ) 
                    {
                        owner.activateView(m_prevview);
                    }	
                    else if (VIEW_PRELEVEL == m_view) {
                        owner.activateView(m_prevview);
                    }
                }
                
                if (Canvas.KEY_NUM2 == courseKey || KEY_UP == courseKey) {
    
                    System.out.println("up m_menuSelected"+  m_menuSelected);
                
                    m_menuSelected--;
                    if (m_menuSelected + (owner.getNrOfMenuItemsInView()-1) < m_menuScroll) {
                        m_menuScroll--;
                        if (m_menuScroll < 0) {
                            m_menuScroll = 0;
                        }
                    }
                    if (m_menuSelected < 0) {
                        m_menuSelected = 0;
                    }
                
                }
                if (Canvas.KEY_NUM8 == courseKey ) 
                {
                
                    System.out.println("down m_menuSelected"+  m_menuSelected);
                 
                    m_menuSelected++;
                    if (m_menuSelected > m_menuNrOfActiveItems - 1)
                        m_menuSelected = m_menuNrOfActiveItems - 1;
                    m_menuScroll = m_menuSelected;
                }
                
                if (m_menuMode == MENU_MODE_PRESSANY) 
                {
                    if (Canvas.KEY_NUM5 == courseKey || RIGHTKEY == courseKey) {
                        owner.activateView(m_menuItems[0]);
                    }
                }
                else
                {
                    if (Canvas.KEY_NUM5 == courseKey || RIGHTKEY == courseKey ) {
                        
                        if (m_menuItems[m_menuSelected] > VIEW_NONE) 
                        {
                            owner.activateView(m_menuItems[m_menuSelected]);
                            System.out.println("resp000"+  m_menuSelected);
                        }
                        else 
                        {
                            owner.processMenuSelection(m_menuSelected);
                            System.out.println("resp222"+  m_menuSelected);
                        }
                    }
                }
            }
            
            // The race state is the game loop's too: change it under the lock its tick holds.
            synchronized (owner) {
            // Any touch on the race view ends the start wait at once, so a stroke during the
            // countdown counts.
            if (VIEW_LEVEL == m_view) {
                    
                if (m_waitingStart)
                {
                    m_waitingStart = false;
                }                                                            
                    
                if (courseKey == Canvas.KEY_NUM2 && !m_waitingStart)
                    m_key2Down = true;

                if 
                        (   courseKey == Canvas.KEY_NUM1
                        && !m_sprint
                        && !m_waitingStart)
                {
                        if   ( m_teams[0].getEffort() <=60  )// effort up to 60
                        {
                            m_teams[0].increaseEffort(); 
                            owner.updateEffortReleaseTm();
                        }
                        else
                            m_sprint = true;

                        m_lastPunch = System.currentTimeMillis();
                        m_key1Down = true;                    

                }
                    
                // Press and release of the touched key are handled together, so the held flags are
                // cleared straight after being set.
                if (courseKey == Canvas.KEY_NUM2)
                    m_key2Down = false;
                if (courseKey == Canvas.KEY_NUM1 )
                    m_key1Down = false;		
                if (
                    courseKey == Canvas.KEY_NUM0
                    || courseKey == LEFTKEY
                        ) // point (0) back in level
                {

                       m_finishPos = 4; // automatic finish on last position
                        if (!m_quickRace)
                        {
                            owner.calcExpenses();
                            owner.activateView(VIEW_POSTLEVEL);

                        }
                        else
                        {
                            owner.activateView(VIEW_MAIN);
                        }			
                }


                if (m_sprint)
                {
                    if (m_nextKey == courseKey)
                    {
                        m_teams[0].increaseEffort();
                        m_lastPunch = System.currentTimeMillis();   
                        owner.updateEffortReleaseTm();

                    }
                    else
                        m_teams[0].decreaseEffort();

                    int num = m_random.nextInt() % 4;

                    if (num < 0)
                        num=-num;

                    if (num==1)
                        m_nextKey = Canvas.KEY_NUM1;

                    if (num==2)
                        m_nextKey = Canvas.KEY_NUM2;

                    if (num==3)
                        m_nextKey = Canvas.KEY_NUM3;
                }

            } else if ( VIEW_TUTOR == m_view ) 
		    {	
                if (courseKey == Canvas.KEY_NUM0 || LEFTKEY == courseKey) 
		        {
                    owner.activateView(VIEW_MAIN);
                }    								
		    }
            }
            // Canvas's own keyPressed: the touch was handled above, so it must not reach
            // processEvent as a key press as well.
            if (courseKey > -100)
            {
                super.keyPressed(courseKey);
            }
        }
	
        /**
         * Maps a touch to a key code through fixed zones: along y 205 to 220, x 65 to 95 gives
         * KEY_NUM1, x 100 to 143 KEY_NUM2 and x 145 to 175 KEY_NUM3; x 190 to 220 with y 205 to
         * 227 gives KEY_NUM5; x 100 to 143 with y 223 to 238 gives KEY_NUM8; x 20 to 50 with y 205
         * to 227 gives LEFTKEY. The first matching zone wins, and -100 means no zone. A touch at
         * (110, 210) yields KEY_NUM2.
         */
        private int getPointerKey(int x,int y)
        {   
            int gamekey = -100; // no key
            
                    if 
                        (
                           inRect(x, y, 65, 205, 30, 15)
                        )
                    {                
                        gamekey = Canvas.KEY_NUM1;                            
                    }
                    else 
                    if 
                        (
                            inRect (x, y, 100, 205, 43, 15)
                        ) 

                    {
                        gamekey = Canvas.KEY_NUM2;                            
                    }
                    else 
                    if 
                        (
                                inRect(x, y ,145, 205, 30, 15)
                        )    
                    {
                    
                        gamekey = Canvas.KEY_NUM3;                            
                    }
                              
                     else 
                    if 
                        (
                            inRect (x, y, 190, 205, 30, 22)
                        )    
                    {
                            gamekey = Canvas.KEY_NUM5;   

                    } 
                    
                     else 
                    if 
                        (
                            inRect (x, y, 100, 223, 43, 15)
                        )    
                    {
                            gamekey = Canvas.KEY_NUM8;   

                    }

                    else 
                    if 
                        (
                            inRect (x, y, 20, 205, 30, 22)
                        )    
                    {
                            gamekey = LEFTKEY;   

                    }else 
                    if 
                        (
                            inRect (x, y, 190, 205, 30, 22)
                        )    
                    {
                            gamekey = RIGHTKEY;   

                    }
            
               return gamekey;
            
        }
                 
        /**
         * Strict on every side, so edge pixels fall outside: the zone (65, 205, 30, 15) takes x 66
         * to 94 and y 206 to 219.
         */
        protected boolean inRect (
            int x, 
            int y,
            int rectx,
            int recty,
            int width,
            int height
        )
        {
                if 
                    ( 
                            x > rectx
                                    && x < rectx+width
                                    && y > recty
                                    && y < recty+height
                    )
                {                		
                    return true;
                }
                else
                {
                    return false;
                }
        }
 		
        public final void keyPressed(int keyCode) {
            if(s_gameModule != null)
                s_gameModule.processEvent(KEY_PRESSED_EVENT,keyCode);
        }

        public final void keyReleased(int keyCode) {
            if(s_gameModule != null)
                s_gameModule.processEvent(KEY_RELEASED_EVENT,keyCode);
        }                                
        


        public final void pointerReleased(int keyCode) 
		{
            if(s_gameModule != null)
                s_gameModule.processEvent(KEY_RELEASED_EVENT,keyCode);
        }                                

        
        /**
         * Requests a repaint and blocks until paint notifies m_mutex, so the loop does not run
         * ahead of the screen. A paint skipped while paused does not notify, which leaves the loop
         * waiting for a later paint; startApp requests one on resume.
         */
        public final void synchronizedRepaint() {
            try 
			{
                synchronized(m_mutex) {
                    repaint();
                    m_mutex.wait();
                }
            } catch(InterruptedException interruptedException) {
            }
        }
        
        
        /**
         * Draws through the module and then wakes the loop. While paused it draws nothing and does
         * not wake the loop.
         */
        public final void paint(Graphics g) 
		{
            if(!m_paused) {
                if(s_gameModule != null) {	
                    s_gameModule.paintImpl(g);		
                    g.setColor(0,0,0);
                    g.fillRect(0,1700,owner.getDisplayWidth(),32);
                }
                Object object = null;
                try {
                    synchronized(m_mutex) {
                        m_mutex.notifyAll();
                    }
                } catch(Exception exception) {
                }
            }
        }
        
        /**
         * Hiding the canvas pauses the loop until showNotify wakes it.
         */
        protected void hideNotify() {        	
        	m_paused = true;
            
        	super.hideNotify();
        }
    }
}
