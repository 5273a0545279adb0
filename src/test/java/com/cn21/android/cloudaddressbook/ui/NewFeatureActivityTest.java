/*
 * Checks the four-page ViewFlipper tour, which takes its caller from the actionActivity extra.
 * Swipes are made from a down/up touch pair. Three swipes reach the last page, and a fourth either
 * opens RegisterActivity when the caller is Splash or just closes the tour when it is More. Back
 * steps one page back; on the first page it asks before leaving when opened from Splash and closes
 * at once when opened from More.
 */
package com.cn21.android.cloudaddressbook.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

/** The tour's four pages and where its last swipe leads. */
@RunWith(RobolectricTestRunner.class)
public class NewFeatureActivityTest {

	/**
	 * A swipe is ACTION_DOWN at x=300 then ACTION_UP at x=200 on the current page, i.e. 100 pixels
	 * leftwards at the same y. Both events share one timestamp.
	 */
	private static void swipeLeft(NewFeatureActivity activity) {
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
		long now = SystemClock.uptimeMillis();
		flipper.getCurrentView().dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 300, 100, 0));
		flipper.getCurrentView().dispatchTouchEvent(
				MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, 200, 100, 0));
	}

	/**
	 * Builds the tour with actionActivity set to the caller name, which decides where the final
	 * swipe and Back lead.
	 */
	private static NewFeatureActivity tourFrom(String caller) {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), NewFeatureActivity.class);
		intent.putExtra("actionActivity", caller);
		return Robolectric.buildActivity(NewFeatureActivity.class, intent).setup().get();
	}

	@Test
	public void lastSwipeFromSplashWithoutNumberOpensRegister() {
		NewFeatureActivity activity = tourFrom("Splash");
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
		assertEquals(4, flipper.getChildCount());
		// Pages 1 to 3 means three swipes, from child 0 to child 3, the last page, with nothing
		// started yet.
		for (int page = 1; page < 4; page++) {
			swipeLeft(activity);
		}
		assertEquals(3, flipper.getDisplayedChild());
		assertNull(shadowOf(activity).getNextStartedActivity());

		// This fourth swipe goes past the last page: from Splash, with no number saved, it opens
		// RegisterActivity and finishes the tour.
		swipeLeft(activity);
		Intent next = shadowOf(activity).getNextStartedActivity();
		assertEquals(RegisterActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(activity.isFinishing());
	}

	@Test
	public void lastSwipeFromMoreClosesTheTour() {
		NewFeatureActivity activity = tourFrom("More");
		// Four swipes, so the last one goes past the final page; from More it starts nothing and
		// only finishes.
		for (int page = 1; page <= 4; page++) {
			swipeLeft(activity);
		}
		assertNull(shadowOf(activity).getNextStartedActivity());
		assertTrue(activity.isFinishing());
	}

	private static void back(NewFeatureActivity activity) {
		activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void backStepsBackThenAsksBeforeLeavingAndClosesFromMore() {
		NewFeatureActivity activity = tourFrom("Splash");
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.viewFlipper);
		swipeLeft(activity);
		back(activity);
		assertEquals(0, flipper.getDisplayedChild());
		back(activity);
		// The second Back, now on page 0, shows the cloud_out confirm dialog instead of leaving.
		assertEquals(activity.getString(R.string.cloud_out), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.message)).getText().toString());
		TestSupport.pressDialogButton(R.id.positiveButton);
		assertTrue(activity.isFinishing());

		NewFeatureActivity fromMore = tourFrom("More");
		// From More the first Back finishes at once, with no dialog.
		back(fromMore);
		assertTrue(fromMore.isFinishing());
	}
}
