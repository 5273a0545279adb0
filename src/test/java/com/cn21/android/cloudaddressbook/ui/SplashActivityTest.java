/*
 * Drives SplashActivity under Robolectric and checks where each start sends the user. The first
 * test starts it on a fresh install and expects the NewFeatureActivity tour, a started
 * TimingNotificationService and five local books whose card counts match their stored contacts. It
 * then starts the splash again to show that the import is not repeated. The second test seeds the
 * stored version, phone number and IMSI plus the SIM's subscriber id, then reads which screen
 * comes next.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.business.VersionMananger;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.service.TimingNotificationService;

import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** The first run imports the bundled address books once and opens the tour. */
@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

	@Before
	public void setUp() {
		TestSupport.inlineTasks();
		TestSupport.asGuest();
	}

	private static SplashActivity startSplash() {
		SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
		// Advances the main looper by two seconds, so work that the splash posts with a delay up
		// to that long has run before the test inspects what it started.
		ShadowLooper.idleMainLooper(2000, TimeUnit.MILLISECONDS);
		return splash;
	}

	@Test
	public void firstRunImportsTheFiveBooksOnceAndOpensTheTour() {
		SplashActivity splash = startSplash();
		// getNextStartedActivity takes the intent off the shadow's queue, so the service check
		// below reads its own queue.
		Intent tour = shadowOf(splash).getNextStartedActivity();
		assertEquals(NewFeatureActivity.class.getName(), tour.getComponent().getClassName());
		assertEquals("Splash", tour.getStringExtra("actionActivity"));
		assertEquals(TimingNotificationService.class.getName(),
				shadowOf(splash).getNextStartedService().getComponent().getClassName());

		// The bundled books are the ones stored with isLocal set to 1.
		List<CloudContactFileBean> books = new CloudContactFileDao(app())
				.getInitDownCloudContactList("isLocal", 1);
		int[] names = { R.string.local_assets_xls_name_1, R.string.local_assets_xls_name_2,
				R.string.local_assets_xls_name_3, R.string.local_assets_xls_name_4,
				R.string.local_assets_xls_name_5 };
		assertEquals(5, books.size());
		for (int i = 0; i < 5; i++) {
			CloudContactFileBean book = books.get(i);
			assertEquals(app().getString(names[i]), book.getName());
			// The stored card count must equal the number of contacts saved under that file id, so
			// every imported card was written.
			assertEquals(book.getCards(), String.valueOf(
					new CloudContactDao(app()).getCloudContactList(book.getFileId()).size()));
		}
		assertEquals("110报警", new CloudContactDao(app()).getCloudContactById("12345432111").getName());

		// A second start must leave five books and six contacts in one of them; a repeated import
		// would raise both counts.
		startSplash();
		assertEquals(5, new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1).size());
		assertEquals(6, new CloudContactDao(app()).getCloudContactList("1234543211").size());
	}

	/**
	 * commit writes the preferences synchronously, so the new activity reads them. The short class
	 * name is relative to the package, hence values like ".ui.MainActivity".
	 */
	private static String nextScreen(String storedVersion, String number, String storedImsi, String simImsi) {
		TestSupport.prefs().edit().putString("actionVersion", storedVersion)
				.putString("MOBILE_NUM", number).putString("MOBILE_IMSI", storedImsi).commit();
		shadowOf((TelephonyManager) app().getSystemService(Context.TELEPHONY_SERVICE))
				.setSubscriberId(simImsi);
		return shadowOf(startSplash()).getNextStartedActivity().getComponent().getShortClassName();
	}

	@Test
	public void laterRunsRouteByVersionNumberAndSim() {
		String version = VersionMananger.getVersionName(app());
		// The five cases: no number goes to RegisterActivity, and a stored IMSI matching the SIM
		// goes to MainActivity. No stored IMSI with no SIM id also goes to MainActivity. A SIM
		// IMSI that differs goes to RegisterActivity. A stored version other than the current one
		// shows the tour even when number and SIM match.
		assertEquals(".ui.RegisterActivity", nextScreen(version, "", "", null));
		assertEquals(".ui.MainActivity", nextScreen(version, "13800138000", "4600001", "4600001"));
		assertEquals(".ui.MainActivity", nextScreen(version, "13800138000", "", null));
		assertEquals(".ui.RegisterActivity", nextScreen(version, "13800138000", "4600001", "4600002"));
		assertEquals(".ui.NewFeatureActivity", nextScreen("0.9", "13800138000", "4600001", "4600001"));
	}
}
