/*
 * Stand-in for the phone's Nokia UI API (com.nokia.mid.ui.DeviceControl), which no registry
 * serves: the vibrator is a device, so this only reports the call.
 */
package com.nokia.mid.ui;

public class DeviceControl {
	public static void startVibra(int frequency, long duration) {
		// Only logs; Nokia's vibrates the phone.
		System.err.println("vibra " + frequency + " for " + duration + " ms");
	}
}
