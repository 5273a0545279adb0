package com.mobclick.android;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the analytics SDK's MobclickAgent, which is a vendor jar on a phone. It sends
 * nothing: each call is only logged.
 */
public class MobclickAgent {
	private static final String TAG = "MobclickAgent";

	public static void onError(Context context) {
		Log.d(TAG, "onError " + context.getClass().getSimpleName());
	}

	public static void onResume(Context context) {
		Log.d(TAG, "onResume " + context.getClass().getSimpleName());
	}

	public static void onPause(Context context) {
		Log.d(TAG, "onPause " + context.getClass().getSimpleName());
	}
}
