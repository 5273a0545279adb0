/*
 * Drives MainActivity under Robolectric and checks its TabHost. It checks which activity each of
 * the four tags hosts and which tab is current by default, after a changeTab extra and after a
 * changeTabToCloud broadcast. It also checks that resuming cancels notification 101, and that Back
 * shows a confirm dialog whose negative button keeps the activity while its positive button
 * finishes it. Each test builds its own activity with setup(), so no state carries between them.
 */
package com.cn21.android.cloudaddressbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.TabHost;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The main screen's four tabs and the tab it opens on. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void opensOnTheContactsTabOfFour() {
		MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
		TabHost tabHost = activity.getTabHost();
		// The two arrays are parallel: tags[i] must host screens[i], so reordering one without the
		// other breaks the pairing. For example, i = 1 checks that tag "contacts" launches
		// LocalActivity.
		String[] tags = { "search", "contacts", "cloud", "more" };
		Class<?>[] screens = { SearchActivity.class, LocalActivity.class, CloudActivity.class,
				MoreActivity.class };
		for (int i = 0; i < tags.length; i++) {
			TabHost.TabSpec spec = shadowOf(tabHost).getSpecByTag(tags[i]);
			assertEquals(screens[i].getName(),
					shadowOf(spec).getContentAsIntent().getComponent().getClassName());
		}
		// With no changeTab extra the activity opens on contacts.
		assertEquals("contacts", tabHost.getCurrentTabTag());
	}

	@Test
	public void changeTabExtraOpensTheCloudTab() {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
		// The extra's value is a tab tag, so "cloud" selects that tab during setup.
		intent.putExtra("changeTab", "cloud");
		MainActivity activity = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
		assertEquals("cloud", activity.getTabHost().getCurrentTabTag());
	}

	@Test
	public void theCloudBroadcastSwitchesTabsResumeClearsTheNoticeAndBackAsks() {
		NotificationManager notices = (NotificationManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.NOTIFICATION_SERVICE);
		ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity activity = main.get();
		activity.sendBroadcast(new Intent("changeTabToCloud"));
		// Lets the queued broadcast run before the current tab is read.
		TestSupport.idle();
		assertEquals("cloud", activity.getTabHost().getCurrentTabTag());

		// Posts notification 101 so the pause/resume cycle has something to clear; only resume
		// lies between the notify and the check.
		notices.notify(101, new Notification());
		main.pause().resume();
		assertNull(shadowOf(notices).getNotification(101));

		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		// The first Back only opens the confirm dialog, and the negative button dismisses it with
		// the activity still running, which is why the same key is sent again before the positive
		// button.
		activity.dispatchKeyEvent(back);
		TestSupport.pressDialogButton(R.id.negativeButton);
		assertFalse(activity.isFinishing());
		activity.dispatchKeyEvent(back);
		TestSupport.pressDialogButton(R.id.positiveButton);
		assertTrue(activity.isFinishing());
	}
}
