/*
 * Tells whether the current thread is the main thread by comparing loopers; the assert methods
 * throw a RuntimeException when the caller is on the wrong thread.
 */
package com.talvavia.fun.utils;

import android.os.Looper;

public class ThreadUtil {

	public static void assertMainThread() {
		if (!isMainThread()) {
			throw new RuntimeException("assertion failed, must in main thread");
		}
	}

	public static void assertNotMainThread() {
		if (isMainThread()) {
			throw new RuntimeException("assertion failed, must not in main thread");
		}
	}
	
	public static boolean isMainThread() {
		// A thread without a looper has a null myLooper and so counts as not main.
		return Looper.getMainLooper() == Looper.myLooper();
	}
}
