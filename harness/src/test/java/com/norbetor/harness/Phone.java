package com.norbetor.harness;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.midlet.MIDlet;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Runs a MIDlet in MicroEmulator's Headless mode inside the test's JVM, as the emulator runs it:
 * its own class loader (so a restart starts with fresh statics), records kept in files under
 * user.home, and keys and pointer events sent to the shown canvas.
 */
public final class Phone {

    private static String[] lastArgs;

    /** A state of the game to wait for; it may read fields that throw. */
    public interface Condition {
        boolean holds() throws Exception;
    }

    private Phone() {
    }

    /**
     * Starts the MIDlet with an empty record store, closing one still running from an earlier
     * test. Options are Headless's, such as --device.
     */
    public static void launch(String midletClass, String... options) throws Exception {
        if (lastArgs != null && running()) {
            close();
        }
        delete(new File(System.getProperty("user.home"), ".microemulator"));
        String[] args = new String[options.length + 3];
        args[0] = "--rms";
        args[1] = "file";
        System.arraycopy(options, 0, args, 2, options.length);
        args[args.length - 1] = midletClass;
        lastArgs = args;
        start();
    }

    /** Closes the MIDlet as the emulator does (destroyApp) and starts it again on the same records. */
    public static void restart() throws Exception {
        close();
        start();
    }

    private static void start() throws Exception {
        Headless.main(lastArgs);
        waitUntil("the MIDlet to start", Phone::running);
    }

    /** Pauses the MIDlet as the phone does for a call (pauseApp). */
    public static void pause() throws Exception {
        MIDletBridge.getMIDletAccess().pauseApp();
    }

    /** Resumes it (startApp). */
    public static void resume() throws Exception {
        MIDletBridge.getMIDletAccess().startApp();
    }

    /** Closes the MIDlet as the emulator's window does: destroyApp(true), then its context goes. */
    public static void close() throws Exception {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        if (access != null) {
            access.destroyApp(true);
        }
        waitUntil("the MIDlet to end", () -> !running());
    }

    /**
     * False once the MIDlet has called notifyDestroyed (the emulator then shows its launcher) or
     * has been closed.
     */
    public static boolean running() {
        MIDlet current = MIDletBridge.getCurrentMIDlet();
        return MIDletBridge.getMIDletAccess() != null && current != null
                && current.getClass().getName().equals(lastArgs[lastArgs.length - 1]);
    }

    public static MIDlet midlet() {
        return MIDletBridge.getCurrentMIDlet();
    }

    private static DisplayAccess display() {
        return MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    /** Presses and releases a key, leaving the game a few frames to see each. */
    public static void key(int keyCode) throws InterruptedException {
        press(keyCode);
        release(keyCode);
    }

    public static void press(int keyCode) throws InterruptedException {
        display().keyPressed(keyCode);
        Thread.sleep(80);
    }

    public static void release(int keyCode) throws InterruptedException {
        display().keyReleased(keyCode);
        Thread.sleep(80);
    }

    /** Taps the screen at x, y. */
    public static void click(int x, int y) throws InterruptedException {
        display().pointerPressed(x, y);
        Thread.sleep(80);
        display().pointerReleased(x, y);
        Thread.sleep(80);
    }

    /**
     * A field of the running MIDlet (or a static one of another class of it, as "Class.field").
     */
    public static Object get(String name) throws Exception {
        return field(name).get(midlet());
    }

    public static int getInt(String name) throws Exception {
        return ((Number) get(name)).intValue();
    }

    public static void set(String name, Object value) throws Exception {
        field(name).set(midlet(), value);
    }

    private static Field field(String name) throws Exception {
        Class<?> owner = midlet().getClass();
        int dot = name.lastIndexOf('.');
        if (dot > 0) {
            String pkg = owner.getName().substring(0, owner.getName().lastIndexOf('.') + 1);
            owner = Class.forName(pkg + name.substring(0, dot), true, owner.getClassLoader());
            name = name.substring(dot + 1);
        }
        for (Class<?> c = owner; c != null; c = c.getSuperclass()) {
            for (Field f : c.getDeclaredFields()) {
                if (f.getName().equals(name)) {
                    f.setAccessible(true);
                    return f;
                }
            }
        }
        throw new NoSuchFieldException(name);
    }

    /** Waits up to ten seconds for the condition, failing the test with what was awaited. */
    public static void waitUntil(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    private static void delete(File f) {
        File[] children = f.listFiles();
        if (children != null) {
            for (File c : children) {
                delete(c);
            }
        }
        f.delete();
    }
}
