package com.norbetor.rcm;

import java.lang.reflect.Field;

import com.norbetor.harness.Phone;

/** Drives CannoApp in the emulator as a player does: taps on its menu rows and its keypad image. */
final class Rcm {
    // keypad image drawn at y 190; the rectangles GameCanvas.getPointerKey tests
    static final int[] KEY1 = {80, 212}, KEY2 = {121, 212}, KEY3 = {160, 212}, OK = {205, 215}, DOWN = {121, 230},
            BACK = {35, 215};
    // menu rows: main menu (offset 48 - 5), lists at offset 24, career menus (offset 48)
    static final int[] MAIN = {50, 67, 85, 102}, LIST = {30, 47, 65, 83}, CAREER5 = {47, 65, 83, 101, 119},
            CAREER4 = {56, 73, 90, 107}, SELL = {30, 55};

    private Rcm() {
    }

    /** Starts the game, taps the logo screen away and the intro to reach the main menu. */
    static void start() throws Exception {
        Phone.launch("com.norbetor.rcm.CannoApp", "--device", "org/microemu/device/large/device.xml");
        Phone.waitUntil("the logo", () -> Phone.get("m_logoCanvas") != null);
        tap(OK);
        Phone.waitUntil("the game to load", () -> Boolean.TRUE.equals(Phone.get("m_initialized")));
        tap(OK);
        awaitView(CannoApp.VIEW_MAIN);
    }

    static void tap(int[] p) throws Exception {
        Phone.click(p[0], p[1]);
    }

    /** Taps the row at y, then OK. */
    static void choose(int y) throws Exception {
        Phone.click(120, y);
        tap(OK);
    }

    static int view() throws Exception {
        return Phone.getInt("m_view");
    }

    /** Waits for view v and for activateView to finish setting it up (it holds the MIDlet's lock). */
    static void awaitView(int v) throws Exception {
        try {
            Phone.waitUntil("view " + v, () -> view() == v);
        } catch (AssertionError e) {
            throw new AssertionError(e.getMessage() + ", still in view " + view());
        }
        synchronized (Phone.midlet()) {
            // taken once activateView has released it
        }
    }

    static int money() throws Exception {
        return Phone.getInt("m_money");
    }

    static int player(int slot) throws Exception {
        return ((int[]) Phone.get(slot == 0 ? "m_teamRower1" : "m_teamRower2"))[0];
    }

    static int stat(String array, int rower) throws Exception {
        return ((short[]) Phone.get(array))[rower];
    }

    /** A field of boat team's Endurance. */
    static long boat(int team, String field) throws Exception {
        Object e = ((Object[]) Phone.get("m_teams"))[team];
        Field f = e.getClass().getDeclaredField(field);
        f.setAccessible(true);
        return ((Number) f.get(e)).longValue();
    }

    static void setBoat(int team, String field, long value) throws Exception {
        Object e = ((Object[]) Phone.get("m_teams"))[team];
        Field f = e.getClass().getDeclaredField(field);
        f.setAccessible(true);
        f.setLong(e, value);
    }

    static int effort(int team) throws Exception {
        return 100 - (int) boat(team, "m_effort");
    }

    /** Taps the keypad key the race asks for: 1 while rowing, the prompted key in sprint. */
    static void stroke() throws Exception {
        int k = Boolean.TRUE.equals(Phone.get("m_sprint")) ? Phone.getInt("m_nextKey") : '1';
        tap(k == '1' ? KEY1 : k == '2' ? KEY2 : KEY3);
    }

    /**
     * Rows the race to its end (key 1 up to effort 60, then the prompted sprint keys) and returns the highest effort
     * seen. Once the player passes effort 60 every boat is moved forward by the same distance, leaving the player
     * {@code left} to go: the boats keep their gaps and row the rest (this skips the middle of a long race).
     */
    static int rowToFinish(long left) throws Exception {
        long end = System.currentTimeMillis() + 90000;
        int top = 0;
        while (view() == CannoApp.VIEW_LEVEL && System.currentTimeMillis() < end) {
            stroke();
            top = Math.max(top, Boolean.TRUE.equals(Phone.get("m_finished")) ? 0 : effort(0));
            if (left > 0 && top > 60) {
                synchronized (Phone.midlet()) {
                    long skip = boat(0, "m_y") - left;
                    for (int team = 0; team < 4 && skip > 0; team++) {
                        setBoat(team, "m_y", boat(team, "m_y") - skip);
                    }
                }
                left = 0;
            }
        }
        return top;
    }

    /** Picks rower r from the player list (item r + 1) and leaves the trophy cabinet for the career menu. */
    static void pickRower(int r) throws Exception {
        choose(MAIN[1]);
        awaitView(CannoApp.VIEW_SELECTPLAYER);
        down(r + 1);
        tap(OK);
        awaitView(CannoApp.VIEW_TROPHY);
        tap(OK);
        awaitView(CannoApp.VIEW_CAREER);
    }

    /** Buys rower r from the buy list (item r + 1). */
    static void buy(int r) throws Exception {
        Phone.click(120, CAREER5[0]);
        tap(OK);
        awaitView(CannoApp.VIEW_BUY);
        down(r + 1);
        tap(OK);
        awaitView(CannoApp.VIEW_CAREER);
    }

    /** Starts the game; picks rower 13 and, with coins put in for it, buys rower 15. */
    static void strongTeam() throws Exception {
        start();
        pickRower(13);
        Phone.set("m_money", 300);
        buy(15);
    }

    /** Starts a career race from the career menu's race row at y and taps past the pre-race screen. */
    static void careerRace(int y) throws Exception {
        choose(y);
        awaitView(CannoApp.VIEW_PRELEVEL);
        tap(OK);
        awaitView(CannoApp.VIEW_LEVEL);
    }

    static void down(int n) throws Exception {
        for (int i = 0; i < n; i++) {
            tap(DOWN);
        }
    }
}
