package com.cn21.android.cloudaddressbook.widget;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.ui.MoreActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;

/** The version check from the More tab, and the download of a newer version. */
@RunWith(RobolectricTestRunner.class)
public class VersionCheckerTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
	}

	private static String checkFromMore() {
		MoreActivity more = Robolectric.buildActivity(MoreActivity.class).setup().get();
		more.findViewById(R.id.btn_version).performClick();
		idle();
		// Reads the message TextView of whichever dialog was shown last, so the check must have
		// finished and shown its result before this line.
		return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.message)).getText().toString();
	}

	@Test
	public void theSameVersionIsUpToDate() {
		TestSupport.startServer(1);
		assertEquals(app().getString(R.string.version_3), checkFromMore());
	}

	@Test
	public void aPhoneOnWifiIsCheckedAndAnUnreachableServerIsAFailure() {
		// The server is stopped right after starting, so the check cannot reach it and must show
		// the failure message.
		TestSupport.startServer(1).stop();
		assertEquals(app().getString(R.string.version_9), checkFromMore());

		TestSupport.startServer(1);
		ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
		// Removes the mobile network that Device.setUp gave and makes Wi-Fi the active network.
		// The check must still run and report the same result as on mobile.
		shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, null);
		shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		assertEquals(app().getString(R.string.version_3), checkFromMore());
	}

	@Test
	public void aNewerVersionIsDownloadedAndRefusedWhenItIsNotThisApp() {
		TestSupport.startServer(2);
		assertEquals(app().getString(R.string.version_4), checkFromMore());
		// Confirming the dialog starts the download of the newer version. The loop below waits
		// until a toast reports the downloaded file as refused.
		TestSupport.pressDialogButton(R.id.positiveButton);
		TestSupport.idleUntil(() -> app().getString(R.string.version_7)
				.equals(ShadowToast.getTextOfLatestToast()));
	}
}
