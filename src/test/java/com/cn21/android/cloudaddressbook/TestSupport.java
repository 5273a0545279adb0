package com.cn21.android.cloudaddressbook;

import android.app.Application;
import android.content.SharedPreferences;

import com.cn21.android.cloudaddressbook.ui.MainActivity;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** What the tests share: the app, its settings and running its background tasks in line. */
public final class TestSupport {

	private TestSupport() {
	}

	public static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SharedPreferences prefs() {
		return app().getSharedPreferences("CLOUD_CONTACT", 0);
	}

	/** AsyncTasks run their background part at once; their results follow on idle(). */
	public static void inlineTasks() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	public static void idle() {
		ShadowLooper.idleMainLooper();
	}

	/** A registered user, as RegisterActivity stores one; MainActivity reads guest on start. */
	public static void login(String number, String sid) {
		prefs().edit().putString("MOBILE_NUM", number).putString("sid", sid)
				.putString("MOBILE_IMSI", "").putInt("guest", 1).commit();
		MainActivity.guest = 1;
		MainActivity.mobileNum = number;
	}

	public static void asGuest() {
		prefs().edit().putString("MOBILE_NUM", "").putInt("guest", 0).commit();
		MainActivity.guest = 0;
		MainActivity.mobileNum = "";
	}
}
