/*
 * Holds the framework's logging tag and a fixed 1.8.0 version number, read through static getters
 * with no instance state.
 */
package com.welnemex;

public class APIVersion {
	public static final String LOGGING_TAG = "Node.Android.Framework";

	private static final int majorVersion = 1;
	private static final int minorVersion = 8;
	private static final int build = 0;

	public static int getMajorversion() {
		return majorVersion;
	}

	public static int getMinorversion() {
		return minorVersion;
	}

	public static int getBuild() {
		return build;
	}

}
