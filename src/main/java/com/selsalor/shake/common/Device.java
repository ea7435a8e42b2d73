/*
 * Checks the device's maker by comparing android.os.Build.MANUFACTURER with a fixed name, ignoring
 * case; a null MANUFACTURER gives false.
 */
package com.selsalor.shake.common;

/**
 * Tells device makers apart, from android.os.Build.MANUFACTURER.
 */
public class Device {

	public static boolean isSamsung() {
		return "samsung".equalsIgnoreCase(android.os.Build.MANUFACTURER);
	}

	public static boolean isHTC() {
		return "HTC".equalsIgnoreCase(android.os.Build.MANUFACTURER);
	}
}
