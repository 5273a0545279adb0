/*
 * Runs TimingNotificationService under Robolectric against stub servers whose file lists change
 * between checks. It moves the main looper's clock forward to fire each check, then reads the
 * posted notification and the cloudCount preference. Background tasks run inline and user
 * 13800138000 is logged in before each test, so each check's work completes within the looper step
 * that fires it.
 */
package com.cn21.android.cloudaddressbook.service;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.cloudFile;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.ui.MainActivity;

import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import stub.device.Device;
import stub.server.AddressBookServer;

/** Every 30 minutes the count of the user's cloud files is checked; a rise posts 101. */
@RunWith(RobolectricTestRunner.class)
public class TimingNotificationServiceTest {
	/**
	 * Taken from the application context, where the service posts its notification.
	 */
	private NotificationManager notifications;

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
		notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
	}

	private void halfAnHourPasses() {
		// Clears the last notification first, so a null afterwards means this check posted
		// nothing.
		notifications.cancel(TimingNotificationService.NOTIFICATION_ID);
		ShadowLooper.idleMainLooper(30, TimeUnit.MINUTES);
	}

	@Test
	public void aRiseInCloudFilesPostsANotificationThatOpensTheCloudTab() {
		// The three files are one owned by the user, one shared with the user by another number,
		// and one of share type 2 owned by another number.
		String own = cloudFile("1002", "我的同事", "13800138000", "1", null);
		String shared = cloudFile("1003", "家人", "13911112222", "1", "13800138000");
		String open = cloudFile("1001", "便民热线", "13911112222", "2", null);
		TestSupport.startServer(own, open);
		// The service starts with flags 0 and start id 1; no check runs before the full 30 minutes
		// have passed.
		Robolectric.buildService(TimingNotificationService.class).create().startCommand(0, 1);
		ShadowLooper.idleMainLooper(29, TimeUnit.MINUTES);
		assertNull(shadowOf(notifications).getNotification(TimingNotificationService.NOTIFICATION_ID));

		ShadowLooper.idleMainLooper(1, TimeUnit.MINUTES);
		Notification first = shadowOf(notifications).getNotification(TimingNotificationService.NOTIFICATION_ID);
		Intent opens = shadowOf(first.contentIntent).getSavedIntent();
		assertEquals(MainActivity.class.getName(), opens.getComponent().getClassName());
		assertEquals("cloud", opens.getStringExtra("changeTab"));
		// Only one of the own file and the type 2 file is counted, so the stored count is 1.
		assertEquals(1, TestSupport.prefs().getInt("cloudCount", -1));

		halfAnHourPasses();
		// An unchanged count posts nothing.
		assertNull(shadowOf(notifications).getNotification(TimingNotificationService.NOTIFICATION_ID));

		AddressBookServer server = TestSupport.startServer(own, shared, open);
		halfAnHourPasses();
		// Adding the shared file raises the count to 2 and posts again.
		assertEquals(2, TestSupport.prefs().getInt("cloudCount", -1));
		assertEquals("您有新的云端共享的内容", shadowOf(shadowOf(notifications)
				.getNotification(TimingNotificationService.NOTIFICATION_ID)).getContentText());

		// An unreachable server skips a check and the next one still runs.
		server.stop();
		halfAnHourPasses();
		assertEquals(2, TestSupport.prefs().getInt("cloudCount", -1));
		// Another file shared with the user raises the count to 3.
		TestSupport.startServer(own, shared, open, cloudFile("1005", "别人的", "13911112222", "1", "13800138000"));
		halfAnHourPasses();
		assertEquals(3, TestSupport.prefs().getInt("cloudCount", -1));
	}
}
