/*
 * Splash screen driven by run(): it ticks every 200 ms, switches to a second logo on the fifth
 * tick, stops on the tenth, then starts the main application through CannoApp.instance. A tap ends
 * the loop early through the volatile isRunning flag, which the looping thread reads.
 */
package com.norbetor.rcm;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class LogoCanvas extends Canvas implements Runnable {
	private volatile boolean isRunning =true;  
    private int counter=0;
    private Image imgLogo = null;
    
    public LogoCanvas(){
           try {
                  imgLogo = Image.createImage("/cmcc.png");
                  
           } catch (IOException e) {
        	   
           }
    }

    public void run() {
    	System.out.println("run");
        try {
        	
               while (isRunning) {
            	   
            	   	counter++;
            	   	// Ticks 1 to 4 show the first logo and ticks 5 to 9 the second, about one
            	   	// second each.
            	   	if (counter == 5) {
            	   		try {
                            imgLogo = Image.createImage("/5wan.png");
                        } catch (IOException e) {
                        }
            	   	}
                  if (counter >= 10) {
                	  
                	 isRunning = false;
                	 imgLogo =null;
                	 System.gc(); 
                  } else {
                       repaint();   
                  }
                  Thread.sleep(200);
               }
               CannoApp.instance.start();
        } catch (Exception ex) {
                    
        }
	}
    
    protected void paint(Graphics g) {
        try {
        	final int MW = 240;
        	final int MH = 240;
        	int logoWidth=128;
        	int logoHeight=140;
        	
        	g.setColor(0x00ffffff);
            g.fillRect(0, 0, MW, MH);
            // A missing image, from a failed load or after the logo is cleared, makes drawImage
            // throw; the catch then leaves only the white fill.
            g.drawImage(imgLogo, (MW - logoWidth) / 2, (MH - logoHeight) / 2, Graphics.LEFT | Graphics.TOP); 
        } catch (Exception ex) {
        	
        }
    }

    protected void pointerPressed(int x, int y) {
           if (hasPointerEvents()) {
        	   System.out.println("click");
        	   System.out.println("clicktoo");
                  isRunning = false;
                  imgLogo =null;
           }
    }
}
