// Plain stand-in for the Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry serves.
package com.nokia.mid.ui;

/**
 * The lights are a device: this keeps the last level asked for and lights nothing.
 */
public class DeviceControl {

	static int lights = -1;
	static int level;

	public static void setLights(int num, int level) {
		DeviceControl.lights = num;
		DeviceControl.level = level;
	}
}
