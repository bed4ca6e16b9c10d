package com.norbetor.lib1;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Shim implementation of GameMidlet for J2ME
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

    /**
     * Surface for drawing.
     */
    class Surface extends Canvas {

        public final void keyPressed(int keyCode) {
            if(scene == null) return;
            scene.onKey(com.ixvano.ui.Display.KEY_PRESSED_EVENT, keyCode);
        }

        public final void keyReleased(int keyCode) {
            if(scene == null) return;
            scene.onKey(com.ixvano.ui.Display.KEY_RELEASED_EVENT, keyCode);
        }

        /**
         * Blocks the calling thread until paint notifies paintLock. While paused, paint returns
         * before notifying, so the caller stays blocked until a later unpaused paint.
         */
        public final void repaintAndWait() {
            try {
                synchronized (paintLock) {
                    repaint();
                    paintLock.wait();
                }
            } catch (InterruptedException e) {
            }
        }

        public final void paint(Graphics graphics) {
            if (paused) {
                return;
            }
            // The drawer is bound to the offscreen image only during this call, so drawing through
            // it afterwards reaches a null Graphics.
            drawer.setGraphics(offscreenGraphics);
            if (scene != null) {
                scene.paint(drawer);
                graphics.drawImage(offscreenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            }
            drawer.releaseGraphics();
            // Notifies even when no scene was drawn, so repaintAndWait also returns while the
            // scene is null.
            synchronized (paintLock) {
                paintLock.notifyAll();
            }
        }
    }
    /** Data used for suspend and resume thread. */
    private volatile boolean paused = false;
    private Object pauseLock = new Object();
    private Object paintLock = new Object();
    /**
     * Current scene.
     */
    static GameLoop scene;
    /**
     * Painter.
     */
    private com.ixvano.ui.Graphics drawer = new com.ixvano.ui.Graphics();
    /**
     * Canvas the game is drawn on.
     */
    private Surface canvas = new Surface();
    /** Offscreen image. */
    private Image offscreenImage;
    /** Offscreen graphics. */
    private Graphics offscreenGraphics;

    public static final GameLoop getScene() {
        return scene;
    }

    public int getScreenWidth() {
        return canvas.getWidth();
    }

    public int getScreenHeight() {
        return canvas.getHeight();
    }

    /**
     * Start the game thread, or resume it when it already runs.
     */
    public final void startApp() {
        Display.getDisplay(this).setCurrent(canvas);
        synchronized (this) {
            paused = false;
            // The first call sizes the offscreen image to the canvas and starts the game thread.
            // Later calls wake the thread waiting on pauseLock in run, and repaint for a thread
            // left waiting on a paint that returned early while paused.
            if (gameThread == null) {
                offscreenImage = Image.createImage(getScreenWidth(), getScreenHeight());
                offscreenGraphics = offscreenImage.getGraphics();
                startThread();
            } else {
                canvas.repaint();
                synchronized (pauseLock) {
                    pauseLock.notifyAll();
                }
            }
        }
    }
    private Thread gameThread;

    private final void startThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Pauses the scene.
     */
    public final void pauseApp() {
        synchronized (this) {
            // The run loop sees this flag and waits on pauseLock, and only startApp wakes it.
            paused = true;
        }
    }

    /**
     * Saves the state and releases the canvas.
     */
    public final void destroyApp(boolean unconditional) {
        try {
            // Saves into store "f1". A failed save is ignored so destruction still completes.
            saveRecord(1);
        } catch (Exception e) {
        }
        canvas = null;
        System.gc();
    }

    /**
     * Main loop of the game.
     */
    public final void run() {
        try {
            scene = nextScene();
            while (scene != null) {
                // Each scene gets one painted frame before onStart, then runFrame runs until it
                // returns false.
                canvas.repaintAndWait();
                scene.onStart();
                for (; ;) {
                    if (paused) {
                        try {
                            synchronized (pauseLock) {
                                if (paused) {
                                    pauseLock.wait();
                                }
                            }
                        } catch (Exception e) {
                        }
                    } else if (scene.runFrame()) {
                        canvas.repaintAndWait();
                    } else {
                        break;
                    }
                }
                scene.onStop();
                // Asks for the next scene, and null ends the loop and the thread. Any exception
                // also ends the thread.
                scene = nextScene();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Quit.
     */
    public void quit() {
        if (scene != null) {
            try {
                scene.onStop();
                gameThread = null;
            } catch (Exception e) {
                System.out.println(e.getMessage());
            }
        }
        scene = null;
        notifyDestroyed();
    }

    /**
     * Creates the scene to run; called at start and after each scene ends.
     * @return the scene, or null to end the game
     */
    public abstract GameLoop nextScene();

    /**
     * Load image.
     * @param name
     * @return
     * @throws Exception
     */
    public static com.ixvano.ui.Image loadImage(String name) throws Exception {
        return new com.ixvano.ui.Image(Image.createImage(name + ".png"));
    }

    public void saveRecord(int storeNumber) throws Exception {
        // The state is written out before the old store goes, so a failing transferState leaves
        // the last save in place. Any error reaches the caller.
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);

        transferState(null, output);

        byte[] record = buffer.toByteArray();
        try {
            // Deleting first leaves the store holding exactly one record, the one loadRecord reads
            // back.
            RecordStore.deleteRecordStore("f" + storeNumber);
        } catch (RecordStoreNotFoundException e) {
        }
        RecordStore recordStore = RecordStore.openRecordStore("f" + storeNumber, true);
        try {
            recordStore.addRecord(record, 0, record.length);
            output.close();
            buffer.close();
        } finally {
            recordStore.closeRecordStore();
        }

    }

    public void loadRecord(int storeNumber) throws Exception {

        // Opening without create throws RecordStoreNotFoundException when nothing was saved under
        // this number. An empty store leaves the state unchanged; a failing read reaches the caller.
        RecordStore recordStore = RecordStore.openRecordStore("f" + storeNumber, false);
        try {
            RecordEnumeration recordEnum = recordStore.enumerateRecords(null, null, false);
            if (recordEnum.hasNextElement()) {
                byte[] record = recordEnum.nextRecord();

                ByteArrayInputStream buffer = new ByteArrayInputStream(record);
                DataInputStream input = new DataInputStream(buffer);

                transferState(input, null);

                input.close();
                buffer.close();


            }
        } finally {
            recordStore.closeRecordStore();
        }

    }

    /**
     * Exactly one argument is non-null: input when loading, output when saving. Overrides must
     * write and read fields in the same order.
     */
    protected void transferState(DataInputStream input, DataOutputStream output) throws Exception {
    }
    Player player;

    public synchronized void playMusic(String filename) throws Exception {
        // The filename is given without extension. ".mid" is appended and the file is loaded as a
        // resource. The player of the last tune is closed first.
        if (player != null) player.close();
        player = Manager.createPlayer(getClass().getResourceAsStream(filename + ".mid"), "audio/midi");
        player.prefetch();

    }

    public synchronized void startMusic(int times) {
        if (player != null) try {
            player.setLoopCount(times);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stopMusic() {
        if (player != null) try {
            player.stop();
        } catch (Exception e) {
        }
    }

    public void onStateChange(boolean suspended, int reason) {
    }

    public boolean onKey(int key) {
        return true;
    }
}
