package com.galvador.syncdroid.util;

import java.io.File;

/**
 * Tells whether the phone is rooted: an su binary in one of the usual system folders.
 */
public class RootChecker {
	private static final String[] suPaths = { "/system/bin/su", "/system/xbin/su", "/sbin/su",
			"/system/sbin/su", "/vendor/bin/su", "/su/bin/su" };

	public static boolean isRooted() {
		for (String path : suPaths) {
			if (new File(path).exists())
				return true;
		}
		return false;
	}
}
