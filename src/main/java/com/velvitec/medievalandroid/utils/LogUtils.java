/*
 * Sends debug messages, with an optional throwable, to the Android log under the one game tag.
 */
package com.velvitec.medievalandroid.utils;

import android.util.Log;

import com.velvitec.medievalandroid.data.GameData;

public class LogUtils {
	private static final String TAG = GameData.MEDIEVAL_TAG;
	
	public static void d(String msg) {
		Log.d(TAG, msg);
	}

	public static void d(String string, Throwable t) {
		Log.d(TAG, string, t);
	}
}
