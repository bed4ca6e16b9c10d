package com.norbetor.strain;

import com.ixvano.ui.Display;
import com.ixvano.ui.Graphics;
import com.ixvano.ui.Image;
import com.norbetor.lib1.GameLoop;
import com.norbetor.lib1.GameMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;

/**
 * Example for the older GameMidlet: the MIDlet is its own loop. Each frame ticks a StrainModel
 * over a course of LIMIT seconds and draws it. Keys: Up raises the energy, Down lowers it, Fire
 * refills it, * saves, # loads, a soft key quits.
 */
public class StrainExample extends GameMidlet implements GameLoop {

    static final int LIMIT = 60;

    StrainModel model = new StrainModel();
    Image picture;

    /**
     * Hands this object over once; null afterwards ends the loop thread.
     */
    public GameLoop nextScene() {
        return getScene() == null ? this : null;
    }

    public void onStart() throws Exception {
        // Frames come twenty a second: a tenth of the clock step lets the course last a while.
        StrainModel.setDivisors(10, 15);
        model.setClock(LIMIT * 1000L);
        picture = loadImage("/strain");
        playMusic("/strain");
        startMusic(1);
    }

    public boolean runFrame() throws Exception {
        synchronized (this) {
            // The course ends when its clock runs out.
            if (model.getClock() > 0) {
                model.tick();
            }
        }
        Thread.sleep(50);
        return true;
    }

    public void paint(Graphics g) {
        g.setColor(Graphics.getColorOfRGB(255, 255, 255));
        g.fillRect(0, 0, getScreenWidth(), getScreenHeight());
        // The first frame is painted before onStart loads the picture.
        if (picture != null) {
            g.drawImage(picture, 0, 0);
        }
        g.setColor(0);
        synchronized (this) {
            g.drawString("clock " + model.getSeconds(), 4, 20);
            g.drawString("exhaustion " + model.getExhaustion(), 4, 40);
            g.drawString("load " + model.getLoadLevel(), 4, 60);
            g.drawString("course " + model.percentLeft(LIMIT) + "%", 4, 80);
        }
    }

    public void onKey(int action, int keyCode) {
        if (action != Display.KEY_PRESSED_EVENT) {
            return;
        }
        try {
            synchronized (this) {
                if (keyCode == Display.KEY_UP) {
                    model.increaseEnergy();
                } else if (keyCode == Display.KEY_DOWN) {
                    model.decreaseEnergy();
                } else if (keyCode == Display.KEY_FIRE) {
                    model.refillEnergy();
                } else if (keyCode == Display.KEY_STAR) {
                    saveRecord(1);
                } else if (keyCode == Display.KEY_POUND) {
                    loadRecord(1);
                }
            }
            if (keyCode == Display.KEY_SOFT_LEFT || keyCode == Display.KEY_SOFT_RIGHT) {
                stopMusic();
                quit();
            }
        } catch (Exception e) {
            System.out.println(e.getMessage());
        }
    }

    public void onStop() throws Exception {
    }

    protected void transferState(DataInputStream input, DataOutputStream output) throws Exception {
        if (output != null) {
            output.writeInt(model.energy);
            output.writeInt(model.load);
            output.writeInt(model.buildup);
            output.writeLong(model.clock);
        } else {
            model.energy = input.readInt();
            model.load = input.readInt();
            model.buildup = input.readInt();
            model.clock = input.readLong();
        }
    }
}
