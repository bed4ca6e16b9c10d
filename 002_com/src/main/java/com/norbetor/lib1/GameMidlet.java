package com.norbetor.lib1;

import com.nokia.mid.sound.Sound;
import com.nokia.mid.ui.FullCanvas;
import com.ixvano.ui.Graphics;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotFoundException;

/**
 * Base MIDlet that runs the game loop on its own thread and owns the full-screen canvas.
 */
public abstract class GameMidlet extends MIDlet implements Runnable {

	private Object pauseLock = new Object();

	volatile boolean paused;

	private GameCanvas canvas = new GameCanvas();

	/**
	 * Lock the loop thread waits on until the canvas has painted
	 */
	private Object canvasLock;

	private Thread loopThread;

	static GameLoop loop;
	/**
	 * 3072 * 6 = 18432 bytes. loadSound reads at most this many bytes of a WAV file, and the array
	 * is reused by every load.
	 */
	byte[] buffer = new byte[3072 * 6];
	/**
	 * This is shared by the whole class. Each load replaces it, and playSound and stopSound act on
	 * the most recent one.
	 */
	static Sound sound;

	class GameCanvas extends FullCanvas {

		Graphics surface = new Graphics();

		/**
		 * The first showing starts the loop thread. Later showings clear the pause flag and wake a
		 * loop thread that is waiting in run().
		 */
		public final void showNotify() {
			//Start the loop thread if it isn't running yet
			if (loopThread == null)
				startLoop();
			else {
				paused = false;

				try {
					synchronized (pauseLock)
					{
						pauseLock.notifyAll();
					}
				} catch (Exception e) {
				}
			}
		}

		GameCanvas() {
			// This is set while the canvas field initializer runs. canvasLock has no initializer
			// of its own, so it is not overwritten afterwards. Giving it one would replace this
			// object after the canvas was built.
			GameMidlet.this.canvasLock = new Object();
		}

		/**
		 * Key events that arrive before a loop exists, or after quit(), are dropped.
		 */
		public final void keyPressed(int code) {
			if (loop != null)
				loop.onKey(com.ixvano.ui.Display.KEY_PRESSED_EVENT, code);
		}

		public final void keyReleased(int code) {
			if (loop != null)
				loop.onKey(com.ixvano.ui.Display.KEY_RELEASED_EVENT, code);
		}

		/**
		 * While paused, paint() returns without notifying. A thread blocked here then stays
		 * blocked until the first paint after showNotify().
		 */
		public final void waitForPaint() {
			//Wait until paint has finished
			try {
				synchronized (canvasLock) {
					//Fire an exposure event
					repaint();
					canvasLock.wait();
				}
			} catch (InterruptedException e) {
			}
		}

		/**
		 * This runs on the event thread, so the loop's paint() and onKey() can run at the same time
		 * as runFrame() on the loop thread.
		 */
		public final void paint(javax.microedition.lcdui.Graphics g) {
			//Bind the surface to the graphics
			if (!paused) {
				this.surface.setGraphics(g);

				if (loop != null)
					loop.paint(surface);

				//Release the graphics
				surface.releaseGraphics();

				//Notify about the rendering
				try {
					synchronized (canvasLock) {
						canvasLock.notifyAll();
					}
				} catch (Exception e) {
				}
			}
		}

		/**
		 * A hide that comes while the canvas is still the current one (the emulator sends one
		 * after the showNotify of a setCurrent on the canvas already shown) doesn't pause.
		 */
		protected void hideNotify() {
			if (!isShown())
				paused = true;
			super.hideNotify();
		}
	};

	/**
	 * This returns null before the loop thread has created a loop and after quit().
	 */
	public static final GameLoop getCurrentLoop() {
		return loop;
	}

	public int getScreenWidth() {
		return canvas.getWidth();
	}

	public int getScreenHeight() {
		return canvas.getHeight();
	}

	/**
	 * paused is cleared here, but the loop thread is only started or woken from showNotify().
	 */
	public final void startApp() {
		Display.getDisplay(this).setCurrent(canvas);
		paused = false;
	}

	private final void startLoop() {
		loopThread = new Thread(this);
		loopThread.start();
	}

	public final void pauseApp() {
		paused = true;
	}

	public final void destroyApp(boolean unconditional) {
		canvas = null;
	}

	/**
	 * Each frame waits for a finished paint, so the frame rate follows repaints rather than a
	 * timer. If getAppInstance() returns null, the thread ends the MIDlet. A loop whose runFrame()
	 * returns false is ended and replaced by a new one. An InterruptedException ends the thread
	 * without notifyDestroyed().
	 */
	public final void run() {
		Thread thread = Thread.currentThread();

		try {
			loop = getAppInstance();

			// quit() clears loopThread, so this thread leaves both loops at its next check.
			while (thread == loopThread && loop != null) {
				// The first frame is painted before onStart(), so onStart() runs once the canvas is
				// visible.
				canvas.waitForPaint();

				loop.onStart();

				while (thread == loopThread) {
					if (paused) {
						synchronized (pauseLock)
						{
							// Woken by showNotify(), which clears the flag before it notifies, so
							// the flag is checked again under the lock. The continue re-checks
							// both the thread and the pause flag before any update.
							if (paused)
								pauseLock.wait();							
						}
						continue;
					} else if (!loop.runFrame())
						break;

					//Produce the main loop sleep
					canvas.waitForPaint();
				}

				// quit() has already ended the loop and the MIDlet
				if (thread != loopThread)
					return;
				loop.onStop();
				loop = getAppInstance();
			}
			notifyDestroyed();
		} catch (InterruptedException e) {
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * onStop() is called here, on the caller's thread. The loop thread and loop fields are cleared
	 * even when onStop() throws.
	 */
	public void quit() {
		loopThread = null;
		if (loop != null) {
			try {
				loop.onStop();
			} catch (Exception e) {
			}
		}

		loop = null;
		notifyDestroyed();
	}

	public abstract GameLoop getAppInstance();

	public static com.ixvano.ui.Image loadImage(String name) throws Exception {
		return new com.ixvano.ui.Image(Image.createImage(name + ".png"));
	}

	/**
	 * The state is written out first, then the store "f" + id (for example "f3" for id 3) is
	 * deleted, so it holds at most one record. If transferState throws, the old store stays; any
	 * error reaches the caller.
	 */
	public void saveState(int id) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		DataOutputStream os = new DataOutputStream(bos);

		transferState(null, os);

		try {
			RecordStore.deleteRecordStore("f" + id);
		} catch (RecordStoreNotFoundException e) {
		}

		RecordStore rs = RecordStore.openRecordStore("f" + id, true);
		try {
			rs.addRecord(bos.toByteArray(), 0, bos.size());
			os.close();
			bos.close();
		} finally {
			rs.closeRecordStore();
		}
	}

	public void loadState(int id) throws Exception {
		// This throws RecordStoreNotFoundException when nothing was ever saved under this id,
		// because the store is not created here. A failing read reaches the caller too.
		RecordStore rs = RecordStore.openRecordStore("f" + id, false);
		try {
			RecordEnumeration res = rs.enumerateRecords(null, null, false);

			// Only the first enumerated record is read, which matches the single record saveState
			// writes.
			if (res.hasNextElement()) {
				byte[] data = res.nextRecord();
				ByteArrayInputStream bis = new ByteArrayInputStream(data);
				DataInputStream is = new DataInputStream(bis);

				transferState(is, null);
				is.close();
				bis.close();
			}
			res.destroy();
		} finally {
			rs.closeRecordStore();
		}
	}

	/**
	 * Exactly one of is and os is non-null. Subclasses read when is is set and write when os is
	 * set, and must use the same field order both ways.
	 */
	protected void transferState(DataInputStream is, DataOutputStream os)
			throws Exception {
	}

	/**
	 * Builds the intro sound from the bytes below instead of a resource file. It uses
	 * Sound.FORMAT_TONE rather than Sound.FORMAT_WAV.
	 */
	private synchronized void createIntroSound
		(String name) throws Exception {
			byte[] data = new byte[641];
			data[0]=2;
data[1]=74;
data[2]=58;
data[3]=97;
data[4]=53;
data[5]=-27;
data[6]=-75;
data[7]=-91;
data[8]=-111;
data[9]=-92;
data[10]=-64;
data[11]=-64;
data[12]=12;
data[13]=1;
data[14]=-2;
data[15]=-40;
data[16]=-24;
data[17]=-28;
data[18]=17;
data[19]=98;
data[20]=72;
data[21]=-80;
data[22]=-85;
data[23]=8;
data[24]=-79;
data[25]=68;
data[26]=88;
data[27]=-110;
data[28]=44;
data[29]=42;
data[30]=-62;
data[31]=44;
data[32]=65;
data[33]=22;
data[34]=36;
data[35]=-117;
data[36]=10;
data[37]=-80;
data[38]=-117;
data[39]=20;
data[40]=69;
data[41]=-119;
data[42]=34;
data[43]=-62;
data[44]=-84;
data[45]=34;
data[46]=-60;
data[47]=22;
data[48]=98;
data[49]=75;
data[50]=48;
data[51]=-45;
data[52]=11;
data[53]=49;
data[54]=69;
data[55]=-104;
data[56]=-110;
data[57]=-52;
data[58]=52;
data[59]=-59;
data[60]=22;
data[61]=98;
data[62]=11;
data[63]=49;
data[64]=37;
data[65]=-104;
data[66]=105;
data[67]=-123;
data[68]=-104;
data[69]=-94;
data[70]=-52;
data[71]=73;
data[72]=102;
data[73]=26;
data[74]=97;
data[75]=102;
data[76]=32;
data[77]=-61;
data[78]=18;
data[79]=97;
data[80]=-121;
data[81]=24;
data[82]=97;
data[83]=-118;
data[84]=48;
data[85]=-60;
data[86]=-104;
data[87]=97;
data[88]=-58;
data[89]=40;
data[90]=-61;
data[91]=16;
data[92]=97;
data[93]=-119;
data[94]=48;
data[95]=-61;
data[96]=-116;
data[97]=48;
data[98]=-59;
data[99]=24;
data[100]=98;
data[101]=76;
data[102]=48;
data[103]=-29;
data[104]=12;
data[105]=49;
data[106]=5;
data[107]=-40;
data[108]=-110;
data[109]=-20;
data[110]=52;
data[111]=-62;
data[112]=-20;
data[113]=65;
data[114]=102;
data[115]=36;
data[116]=-77;
data[117]=13;
data[118]=48;
data[119]=-77;
data[120]=16;
data[121]=97;
data[122]=-119;
data[123]=48;
data[124]=-59;
data[125]=28;
data[126]=98;
data[127]=76;
data[128]=49;
data[129]=70;
data[130]=24;
data[131]=-109;
data[132]=12;
data[133]=81;
data[134]=-58;
data[135]=36;
data[136]=-61;
data[137]=16;
data[138]=69;
data[139]=-119;
data[140]=34;
data[141]=-62;
data[142]=-84;
data[143]=34;
data[144]=-60;
data[145]=22;
data[146]=98;
data[147]=75;
data[148]=49;
data[149]=70;
data[150]=-104;
data[151]=-110;
data[152]=-52;
data[153]=65;
data[154]=22;
data[155]=36;
data[156]=-117;
data[157]=20;
data[158]=85;
data[159]=-119;
data[160]=34;
data[161]=-59;
data[162]=17;
data[163]=98;
data[164]=72;
data[165]=-79;
data[166]=69;
data[167]=88;
data[168]=-110;
data[169]=44;
data[170]=65;
data[171]=22;
data[172]=36;
data[173]=-117;
data[174]=20;
data[175]=85;
data[176]=-119;
data[177]=34;
data[178]=-59;
data[179]=17;
data[180]=98;
data[181]=72;
data[182]=-79;
data[183]=69;
data[184]=88;
data[185]=-110;
data[186]=44;
data[187]=65;
data[188]=102;
data[189]=36;
data[190]=-77;
data[191]=13;
data[192]=48;
data[193]=-77;
data[194]=20;
data[195]=89;
data[196]=-119;
data[197]=44;
data[198]=-61;
data[199]=76;
data[200]=81;
data[201]=102;
data[202]=32;
data[203]=-77;
data[204]=18;
data[205]=89;
data[206]=-122;
data[207]=-104;
data[208]=89;
data[209]=-118;
data[210]=44;
data[211]=-60;
data[212]=-106;
data[213]=97;
data[214]=-90;
data[215]=22;
data[216]=98;
data[217]=12;
data[218]=49;
data[219]=38;
data[220]=24;
data[221]=113;
data[222]=-122;
data[223]=24;
data[224]=-93;
data[225]=12;
data[226]=73;
data[227]=-122;
data[228]=28;
data[229]=98;
data[230]=-116;
data[231]=49;
data[232]=6;
data[233]=24;
data[234]=-109;
data[235]=12;
data[236]=56;
data[237]=-61;
data[238]=12;
data[239]=81;
data[240]=-122;
data[241]=36;
data[242]=-61;
data[243]=14;
data[244]=49;
data[245]=70;
data[246]=24;
data[247]=-126;
data[248]=-20;
data[249]=73;
data[250]=118;
data[251]=26;
data[252]=97;
data[253]=118;
data[254]=32;
data[255]=-77;
data[256]=18;
data[257]=89;
data[258]=-118;
data[259]=52;
data[260]=-60;
data[261]=-106;
data[262]=98;
data[263]=12;
data[264]=49;
data[265]=38;
data[266]=24;
data[267]=113;
data[268]=-122;
data[269]=24;
data[270]=-93;
data[271]=12;
data[272]=73;
data[273]=-122;
data[274]=28;
data[275]=97;
data[276]=-122;
data[277]=32;
data[278]=-117;
data[279]=18;
data[280]=69;
data[281]=-123;
data[282]=88;
data[283]=69;
data[284]=-120;
data[285]=44;
data[286]=-60;
data[287]=-106;
data[288]=97;
data[289]=-90;
data[290]=22;
data[291]=98;
data[292]=8;
data[293]=-79;
data[294]=36;
data[295]=88;
data[296]=85;
data[297]=-124;
data[298]=88;
data[299]=-94;
data[300]=44;
data[301]=73;
data[302]=22;
data[303]=21;
data[304]=97;
data[305]=22;
data[306]=32;
data[307]=-77;
data[308]=18;
data[311]=44;
data[312]=-61;
data[313]=76;
data[314]=44;
data[315]=-59;
data[316]=22;
data[317]=98;
data[318]=75;
data[319]=48;
data[320]=-45;
data[321]=11;
data[322]=49;
data[323]=6;
data[324]=24;
data[325]=-109;
data[326]=12;
data[327]=81;
data[328]=22;
data[329]=36;
data[330]=-61;
data[331]=16;
data[332]=97;
data[333]=-119;
data[334]=48;
data[335]=-59;
data[336]=28;
data[337]=98;
data[338]=76;
data[339]=49;
data[340]=4;
data[341]=-40;
data[342]=-110;
data[343]=108;
data[344]=44;
data[345]=-62;
data[346]=108;
data[347]=81;
data[348]=54;
data[349]=36;
data[350]=-101;
data[351]=11;
data[352]=48;
data[353]=-101;
data[354]=16;
data[355]=97;
data[356]=-119;
data[357]=48;
data[358]=-59;
data[359]=28;
data[360]=98;
data[361]=76;
data[362]=49;
data[363]=70;
data[364]=24;
data[365]=-109;
data[366]=12;
data[367]=81;
data[368]=-58;
data[369]=36;
data[370]=-61;
data[371]=16;
data[372]=69;
data[373]=-119;
data[374]=34;
data[375]=-62;
data[376]=-84;
data[377]=34;
data[378]=-59;
data[379]=17;
data[380]=98;
data[381]=72;
data[382]=-80;
data[383]=-85;
data[384]=8;
data[385]=-79;
data[386]=5;
data[387]=-104;
data[388]=-110;
data[389]=-52;
data[390]=52;
data[391]=-62;
data[392]=-52;
data[393]=81;
data[394]=102;
data[395]=36;
data[396]=-77;
data[397]=13;
data[398]=49;
data[399]=69;
data[400]=-104;
data[401]=-125;
data[402]=12;
data[403]=73;
data[404]=-122;
data[405]=40;
data[406]=-117;
data[407]=18;
data[408]=97;
data[409]=-120;
data[410]=48;
data[411]=-60;
data[412]=-104;
data[413]=98;
data[414]=-114;
data[415]=49;
data[416]=38;
data[417]=24;
data[418]=-126;
data[419]=108;
data[420]=73;
data[421]=54;
data[422]=40;
data[423]=-77;
data[424]=18;
data[425]=77;
data[426]=-118;
data[427]=38;
data[428]=-60;
data[429]=-109;
data[430]=98;
data[431]=-117;
data[432]=49;
data[433]=36;
data[434]=-40;
data[435]=-125;
data[436]=12;
data[437]=73;
data[438]=-122;
data[439]=28;
data[440]=97;
data[441]=-122;
data[442]=40;
data[443]=-61;
data[444]=18;
data[445]=97;
data[446]=-121;
data[447]=24;
data[448]=-93;
data[449]=12;
data[450]=65;
data[451]=22;
data[452]=36;
data[453]=-117;
data[454]=10;
data[455]=-80;
data[456]=-117;
data[457]=20;
data[458]=69;
data[459]=-119;
data[460]=34;
data[461]=-62;
data[462]=-84;
data[463]=34;
data[464]=-60;
data[465]=22;
data[466]=98;
data[467]=75;
data[468]=49;
data[469]=70;
data[470]=-104;
data[471]=-110;
data[472]=-52;
data[473]=81;
data[474]=102;
data[475]=36;
data[476]=-77;
data[477]=20;
data[478]=105;
data[479]=-119;
data[480]=44;
data[481]=-60;
data[482]=24;
data[483]=98;
data[484]=76;
data[485]=49;
data[486]=68;
data[487]=88;
data[488]=-109;
data[489]=12;
data[490]=65;
data[491]=-122;
data[492]=36;
data[493]=-61;
data[494]=20;
data[495]=113;
data[496]=-119;
data[497]=48;
data[498]=-60;
data[499]=19;
data[500]=98;
data[501]=73;
data[502]=-80;
data[503]=-77;
data[504]=9;
data[505]=-79;
data[506]=68;
data[507]=-40;
data[508]=-110;
data[509]=108;
data[510]=44;
data[511]=-59;
data[512]=19;
data[513]=98;
data[514]=12;
data[515]=49;
data[516]=38;
data[517]=24;
data[518]=113;
data[519]=-122;
data[520]=24;
data[521]=-93;
data[522]=12;
data[523]=73;
data[524]=-122;
data[525]=28;
data[526]=97;
data[527]=-122;
data[528]=32;
data[529]=-117;
data[530]=18;
data[531]=69;
data[532]=-123;
data[533]=88;
data[534]=69;
data[535]=-120;
data[536]=38;
data[537]=-60;
data[538]=-109;
data[539]=98;
data[540]=12;
data[541]=49;
data[542]=38;
data[543]=24;
data[544]=-126;
data[545]=44;
data[546]=73;
data[547]=22;
data[548]=21;
data[549]=97;
data[550]=22;
data[551]=32;
data[552]=-101;
data[553]=18;
data[554]=77;
data[555]=-120;
data[556]=48;
data[557]=-60;
data[558]=-104;
data[559]=98;
data[560]=8;
data[561]=-79;
data[562]=36;
data[563]=88;
data[564]=85;
data[565]=-124;
data[566]=88;
data[567]=-126;
data[568]=108;
data[569]=73;
data[570]=54;
data[571]=32;
data[572]=-61;
data[573]=18;
data[574]=97;
data[575]=-120;
data[576]=34;
data[577]=-60;
data[578]=-111;
data[579]=98;
data[580]=-118;
data[581]=-79;
data[582]=36;
data[583]=88;
data[584]=-126;
data[585]=108;
data[586]=73;
data[587]=54;
data[588]=32;
data[589]=-61;
data[590]=18;
data[591]=97;
data[592]=-120;
data[593]=34;
data[594]=-60;
data[595]=-111;
data[596]=98;
data[597]=-118;
data[598]=-80;
data[600]=56;
data[601]=-110;
data[602]=44;
data[603]=81;
data[604]=22;
data[605]=36;
data[606]=-117;
data[607]=20;
data[608]=85;
data[609]=-119;
data[610]=34;
data[611]=-60;
data[612]=17;
data[613]=98;
data[614]=72;
data[615]=-79;
data[616]=69;
data[617]=88;
data[618]=-110;
data[619]=44;
data[620]=81;
data[621]=22;
data[622]=36;
data[623]=-117;
data[624]=20;
data[625]=85;
data[626]=-119;
data[627]=35;
data[628]=40;
data[629]=-24;
data[630]=-32;
			sound = new Sound(data, Sound.FORMAT_TONE);
	}

	public synchronized void loadSound(String name) throws Exception {
		// This branch exits without throwing even if building the intro sound fails; sound then
		// keeps its previous value.
		if (name == "/intro") {
			try {
				createIntroSound(name);
			} catch (Exception ex) {

			}
			return;
		}
		InputStream is = getClass().getResourceAsStream(name + ".wav");

		// A single read call may return fewer bytes than are available, so reading goes on to the
		// end of the file; Sound gets the bytes read and nothing more.
		int count = 0, n;
		while (count < buffer.length && (n = is.read(buffer, count, buffer.length - count)) > 0)
			count += n;
		byte[] data = new byte[count];
		System.arraycopy(buffer, 0, data, 0, count);

		sound = new Sound(data, Sound.FORMAT_WAV);
		sound.init(data, Sound.FORMAT_WAV);

		//To save memory
		is.close();
		is = null;
	}

	/**
	 * count is passed straight to Sound.play. Nothing happens if no sound has been loaded.
	 */
	public synchronized void playSound(int count) {
		if (sound != null)
			sound.play(count);
	}

	public void stopSound() {
		if (sound != null)
			sound.stop();
	}

	public void setSoundEffect(boolean on, int count) {
		if (on)
			playSound(count);
		else
			stopSound();
	}
}
