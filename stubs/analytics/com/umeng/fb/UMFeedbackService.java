package com.umeng.fb;

import android.content.Context;
import android.util.Log;

/**
 * Stand-in for the feedback SDK's UMFeedbackService, which is a vendor jar on a phone. It opens
 * no feedback screen: the call is only logged.
 */
public class UMFeedbackService {

	public static void openUmengFeedbackSDK(Context context) {
		Log.d("UMFeedbackService", "openUmengFeedbackSDK " + context.getClass().getSimpleName());
	}
}
