/*
 * Checks MoreActivity's entries by clicking each one and reading the next started intent from the
 * shadow, and checks the logout path for a logged-in user and for a guest. setUp resets the device
 * and inlines tasks. Each test logs in or enters as a guest before building the activity, since
 * the button labels and targets differ between the two.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.business.VersionMananger;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import stub.device.Device;

/** The More tab's entries and the pages they open. */
@RunWith(RobolectricTestRunner.class)
public class MoreActivityTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
	}

	/**
	 * Clicks the given view and returns the short class name of the activity it started, e.g.
	 * ".ui.HelpActivity". getNextStartedActivity removes the intent it returns, so each call sees
	 * only its own click; a click that starts nothing makes the call fail on a null intent.
	 */
	private static String opens(MoreActivity more, int entry) {
		more.findViewById(entry).performClick();
		Intent next = shadowOf(more).getNextStartedActivity();
		return next.getComponent().getShortClassName();
	}

	@Test
	public void entriesOpenTheirScreensAndAboutShowsTheVersion() {
		TestSupport.login("13800138000", "s1");
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		assertEquals(".ui.MyCardActivity", opens(more, R.id.btn_mycard));
		assertEquals(".ui.NewFunctionActivity", opens(more, R.id.btn_new_function));
		assertEquals(".ui.HelpActivity", opens(more, R.id.btn_help));
		assertEquals(".ui.LocalBackUpActivity", opens(more, R.id.btn_backup));
		// The tour is checked by its actionActivity extra rather than its class; "More" is the
		// caller value that makes the tour close on its last swipe.
		more.findViewById(R.id.btn_feature).performClick();
		assertEquals("More", shadowOf(more).getNextStartedActivity().getStringExtra("actionActivity"));

		more.findViewById(R.id.btn_about).performClick();
		// The About screen is built from the very intent the button started, so any extras it
		// reads come from MoreActivity.
		AboutActivity about = Robolectric.buildActivity(AboutActivity.class,
				shadowOf(more).getNextStartedActivity()).setup().get();
		assertTrue(((TextView) about.findViewById(R.id.txt_content)).getText().toString()
				.contains(VersionMananger.getVersionName(app())));
		about.findViewById(R.id.btn_back).performClick();
		assertTrue(about.isFinishing());
	}

	@Test
	public void guestsAreSentToLogInAndLogOutForgetsTheNumber() {
		TestSupport.asGuest();
		MoreActivity guest = Robolectric.buildActivity(MoreActivity.class).setup().get();
		// For a guest, the logout button carries the login label, and the backup entry sends them
		// to registration and finishes this screen.
		assertEquals(app().getString(R.string.more_login),
				((TextView) guest.findViewById(R.id.btn_logout)).getText().toString());
		assertEquals(".ui.RegisterActivity", opens(guest, R.id.btn_backup));
		assertTrue(guest.isFinishing());

		TestSupport.login("13800138000", "s1");
		MoreActivity user = Robolectric.buildActivity(MoreActivity.class).setup().get();
		user.findViewById(R.id.btn_logout).performClick();
		TestSupport.pressDialogButton(R.id.positiveButton);
		// Waits for the screen to finish before reading the preferences that logout changed.
		TestSupport.idleUntil(() -> user.isFinishing());
		// Logout leaves MOBILE_NUM as an empty string, not removed, and sets guest to 0; the
		// defaults null and 1 make a missing key fail both checks.
		assertEquals("", TestSupport.prefs().getString("MOBILE_NUM", null));
		assertEquals(0, TestSupport.prefs().getInt("guest", 1));
		assertEquals(".ui.RegisterActivity",
				shadowOf(user).getNextStartedActivity().getComponent().getShortClassName());
	}
}
