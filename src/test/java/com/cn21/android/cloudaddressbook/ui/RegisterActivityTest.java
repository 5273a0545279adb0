package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static com.cn21.android.cloudaddressbook.TestSupport.prefs;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.widget.EditText;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.dao.InBoxSmsDao;
import com.cn21.android.cloudaddressbook.service.SmsObserver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;
import stub.server.AddressBookServer;

/** Registering with a phone number and the code that arrives by SMS. */
@RunWith(RobolectricTestRunner.class)
public class RegisterActivityTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
	}

	@Test
	public void theCodeSmsInTheInboxFillsTheCodeField() {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Registers its own observer on the activity, so the sender filtering is checked apart
		// from the server flow.
		activity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,
				new SmsObserver(activity, new Handler(Looper.getMainLooper())));
		EditText code = (EditText) activity.findViewById(R.id.checkNumEt);

		// A code from any other sender is ignored, so the field stays empty after this delivery.
		Device.deliverSms("10086", "感谢您注册云通讯录，您的校验码是999999，请勿转发。");
		TestSupport.idle();
		assertEquals("", code.getText().toString());

		// From InBoxSmsDao.PHONE_NUMBER the digits after 校验码是 are copied, here 123456.
		Device.deliverSms(InBoxSmsDao.PHONE_NUMBER, "【云通讯录】感谢您注册云通讯录，您的校验码是123456，请在10分钟内输入。");
		TestSupport.idle();
		assertEquals("123456", code.getText().toString());
	}

	private static void type(RegisterActivity activity, int field, String text) {
		((EditText) activity.findViewById(field)).setText(text);
	}

	/**
	 * Clicks then idles, so work and toasts started by the click are done before the caller
	 * asserts.
	 */
	private static void press(RegisterActivity activity, int button) {
		activity.findViewById(button).performClick();
		idle();
	}

	@Test
	public void aNumberIsRegisteredWithTheCodeTheServerTexts() {
		AddressBookServer server = TestSupport.startServer();
		ActivityController<RegisterActivity> screen = Robolectric.buildActivity(RegisterActivity.class).setup();
		RegisterActivity activity = screen.get();
		type(activity, R.id.telNumEt, "13512345678");
		// rsgister_yes is the toast after a code is requested, and the server's outbox then holds
		// the message.
		press(activity, R.id.getCheckNumTv);
		assertEquals(app().getString(R.string.rsgister_yes), ShadowToast.getTextOfLatestToast());
		AddressBookServer.Sms sms = server.outbox().get(0);
		assertEquals("13512345678", sms.to);

		// Delivers the server's own message from its own sender. The code reaches the field
		// through the activity's observer, since this test registers none.
		Device.deliverSms(sms.from, sms.body);
		idle();
		String code = ((EditText) activity.findViewById(R.id.checkNumEt)).getText().toString();
		// The field must hold exactly the digits between 校验码是 and the comma that follows in the
		// body.
		assertTrue(sms.body.contains("校验码是" + code + "，"));

		press(activity, R.id.registerTv);
		assertEquals(app().getString(R.string.rsgister_end), ShadowToast.getTextOfLatestToast());
		assertEquals("13512345678", prefs().getString("MOBILE_NUM", ""));
		// After registering, guest is 1, whereas guest entry below stores 0; each default is the
		// opposite value, so a missing key fails.
		assertEquals(1, prefs().getInt("guest", 0));
		assertTrue(prefs().getString("sid", "").length() > 0);
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
		screen.destroy();
		assertTrue(shadowOf(app().getContentResolver()).getContentObservers(Uri.parse("content://sms/")).isEmpty());
	}

	@Test
	public void badNumbersAndAWrongCodeAreRefused() {
		AddressBookServer server = TestSupport.startServer();
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Each pair is an input and the name of the string resource its toast must show: empty,
		// ten digits (one short), and eleven digits starting with 2.
		String[][] numbers = { { "", "rsgister_number_null" }, { "1351234567", "rsgister_number_long" },
				{ "23512345678", "rsgister_error_number" } };
		for (String[] number : numbers) {
			type(activity, R.id.telNumEt, number[0]);
			press(activity, R.id.getCheckNumTv);
			// The resource id is looked up by name at run time, so the table can hold names
			// instead of R constants.
			assertEquals(app().getString(app().getResources().getIdentifier(number[1], "string",
					app().getPackageName())), ShadowToast.getTextOfLatestToast());
		}
		// None of the refused numbers may reach the server.
		assertTrue(server.outbox().isEmpty());

		type(activity, R.id.telNumEt, "13512345678");
		// A code the server never sent is refused with rsgister_number_error, and no number is
		// saved.
		type(activity, R.id.checkNumEt, "000000");
		press(activity, R.id.registerTv);
		assertEquals(app().getString(R.string.rsgister_number_error), ShadowToast.getTextOfLatestToast());
		assertEquals("", prefs().getString("MOBILE_NUM", ""));
	}

	@Test
	public void theAgreementMustBeTickedAndGuestsEnterWithoutANumber() {
		RegisterActivity activity = Robolectric.buildActivity(RegisterActivity.class).setup().get();
		// Pressing agreement_right leaves the agreement unticked, so registering is refused with
		// rsgister_xieyi_read; agreement_false then ticks it, setting the static agreementChecked.
		press(activity, R.id.agreement_right);
		press(activity, R.id.registerTv);
		assertEquals(app().getString(R.string.rsgister_xieyi_read), ShadowToast.getTextOfLatestToast());
		press(activity, R.id.agreement_false);
		assertTrue(RegisterActivity.agreementChecked);
		// agreement_context opens the agreement text in an alert titled rsgister_xieyi.
		press(activity, R.id.agreement_context);
		assertEquals(app().getString(R.string.rsgister_xieyi),
				shadowOf(TestSupport.latestAlert()).getTitle().toString());

		// Guest entry stores guest 0 with no number and still opens MainActivity.
		press(activity, R.id.guestTv);
		assertEquals(0, prefs().getInt("guest", 1));
		assertEquals(MainActivity.class.getName(),
				shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}
}
