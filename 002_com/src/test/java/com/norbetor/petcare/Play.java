package com.norbetor.petcare;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.norbetor.harness.Phone;

/** Drives petcare's CannoApp in the emulator as a player does (default device keys). */
final class Play {
    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, RIGHT_SOFT = -7;
    static final int KEY0 = 48, KEY1 = 49, KEY2 = 50, KEY3 = 51, KEY9 = 57;

    private Play() {
    }

    static void start() throws Exception {
        Phone.launch("com.norbetor.petcare.CannoApp");
        Phone.waitUntil("the first frame", () -> (Boolean) Phone.get("running"));
    }

    /** Starts the game and leaves the splash for the main menu (screen 1). */
    static void mainMenu() throws Exception {
        start();
        Phone.key(FIRE);
        screen(1);
    }

    static void screen(int state) throws Exception {
        Phone.waitUntil("screen " + state, () -> Phone.getInt("state") == state);
    }

    /** Moves the cursor down to the row and selects it (menus act on release). */
    static void pick(int row) throws Exception {
        for (int i = 0; i < row; i++)
            Phone.key(DOWN);
        Phone.key(FIRE);
    }

    static int first(String array) throws Exception {
        return ((int[]) Phone.get(array))[0];
    }

    static int menuAction(int row) throws Exception {
        return ((int[]) Phone.get("actionMap"))[row];
    }

    static Object racer(int i, String field) throws Exception {
        Object o = ((Object[]) Phone.get("opponents"))[i];
        return field(o, field).get(o);
    }

    static int speed() throws Exception {
        return 100 - (Integer) racer(0, "vitality");
    }

    static Object call(String name, Object... args) throws Exception {
        for (Class<?> c = Phone.midlet().getClass(); c != null; c = c.getSuperclass())
            for (Method m : c.getDeclaredMethods())
                if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                    m.setAccessible(true);
                    return m.invoke(Phone.midlet(), args);
                }
        throw new NoSuchMethodException(name);
    }

    static Field field(Object o, String name) throws Exception {
        Field f = o.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    /** The loop count the Nokia sound was last given (0 plays until stopped). */
    static int soundLoops() throws Exception {
        Object sound = Phone.get("sound");
        return (Integer) field(sound, "loops").get(sound);
    }

    /** Whether the Nokia sound was played and not stopped since. */
    static boolean soundPlaying() throws Exception {
        Object sound = Phone.get("sound");
        return (Boolean) field(sound, "playing").get(sound);
    }

    /** From the main menu: pick a starter pet on the given row, pass the cups, reach the team screen. */
    static void career(int starterRow) throws Exception {
        pick(1);
        screen(11);
        pick(starterRow);
        screen(5);
        Phone.key(FIRE);
        screen(6);
    }

    /** A quick press and release, as a player hammering a key. */
    static void tap(int key) throws Exception {
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        d.keyPressed(key);
        Thread.sleep(15);
        d.keyReleased(key);
        Thread.sleep(15);
    }

    /** Waits through the 5 s start of a race until the racers move. */
    static void waitForStart() throws Exception {
        screen(100);
        Phone.waitUntil("the start", () -> ((Long) Phone.get("raceClock")) == -1L);
    }

    /**
     * Shortens the track (trackSeconds) and the rivals' lanes to 100 s (a few seconds instead
     * of a minute), the player's to 90 s so that a slow machine can't cost the win, then plays to
     * the line: key 1 up to 60, the prompted key above it, up to the given effort.
     */
    static void raceToLine(int effort) throws Exception {
        Phone.set("trackSeconds", 100);
        Object[] lanes = (Object[]) Phone.get("opponents");
        for (Object o : lanes)
            field(o, "elapsedMillis").set(o, o == lanes[0] ? 90000L : 100000L);
        long end = System.currentTimeMillis() + 20000;
        while (!(Boolean) Phone.get("raceFinished")) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("the race did not end");
            if (speed() < effort) {
                int k = (Boolean) Phone.get("autoRun") ? Phone.getInt("startKey") : KEY1;
                tap(k);
            }
            Thread.sleep(15);
        }
    }
}
