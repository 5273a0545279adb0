package com.cn21.android.cloudaddressbook.ui;

import static org.junit.Assert.assertEquals;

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

import stub.device.Device;

/** J3: registering with a phone number and the code that arrives by SMS. */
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
		activity.getContentResolver().registerContentObserver(Uri.parse("content://sms/"), true,
				new SmsObserver(activity, new Handler(Looper.getMainLooper())));
		EditText code = (EditText) activity.findViewById(R.id.checkNumEt);

		Device.deliverSms("10086", "感谢您注册云通讯录，您的校验码是999999，请勿转发。");
		TestSupport.idle();
		assertEquals("", code.getText().toString());

		Device.deliverSms(InBoxSmsDao.PHONE_NUMBER, "【云通讯录】感谢您注册云通讯录，您的校验码是123456，请在10分钟内输入。");
		TestSupport.idle();
		assertEquals("123456", code.getText().toString());
	}
}
