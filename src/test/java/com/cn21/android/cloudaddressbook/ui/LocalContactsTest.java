/*
 * Covers LocalContactsListActivity and LocalContactDetailActivity over contacts added through
 * TestSupport while logged in. The list test checks the sort order, the letter strip, opening a
 * row, search filtering and the add button. The detail tests check which fields are shown and
 * which number a call uses, and that a call is recorded through RecentPeopleDao. They also check
 * the toasts shown when a number, an email or the contact itself is missing. The names helper
 * reads the adapter's data list, and open builds the detail screen from a long contactID extra.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.addContact;
import static com.cn21.android.cloudaddressbook.TestSupport.addEmail;
import static com.cn21.android.cloudaddressbook.TestSupport.addPhone;
import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.adapter.ContactsAdapter;
import com.cn21.android.cloudaddressbook.dao.RecentPeopleDao;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;

/** The phone's contacts list and one contact's screen. */
@RunWith(RobolectricTestRunner.class)
public class LocalContactsTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
	}

	/**
	 * Reads ContactsAdapter.getData rather than the rendered rows, so the result reflects the
	 * adapter's current list, including any filter in effect.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (ContactBean bean : ((ContactsAdapter) list.getAdapter()).getData()) {
			names.add(bean.getName());
		}
		return names;
	}

	@Test
	public void contactsAreSortedByPinyinAndFilteredByTheTypedKey() {
		// The first contact gets an empty photo entry, and the list still loads and sorts it along
		// with the others.
		TestSupport.addEmptyPhoto(addContact("张三", "13800000001"));
		addContact("110报警", "110");
		addContact("李四", "13800000002");
		long amy = addContact("Amy", "13900000000");
		LocalContactsListActivity activity = Robolectric.buildActivity(LocalContactsListActivity.class)
				.setup().get();
		// The loading dialog is cancelled before the load finishes. The later check after a search
		// shows that it stays closed.
		Dialog loading = ShadowDialog.getLatestDialog();
		loading.cancel();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.local_list_local);
		// Amy sorts first, 李四 comes before 张三 by pinyin, and 110报警, which starts with a digit,
		// goes last.
		assertEquals(Arrays.asList("Amy", "李四", "张三", "110报警"), names(list));
		IndexView letters = (IndexView) activity.findViewById(R.id.ll_letters_local);
		// The strip has 27 entries, with # last at index 26.
		assertEquals(27, letters.getChildCount());
		assertEquals("#", ((TextView) letters.getChildAt(26)).getText().toString());
		// The strip takes the press, so the drag and the release reach it too.
		assertTrue(letters.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0)));

		TestSupport.tapRow(list, 0);
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalContactDetailActivity.class.getName(), detail.getComponent().getClassName());
		// Row 0 is Amy, and the detail intent carries Amy's id as the long extra contactID.
		assertEquals(amy, detail.getLongExtra("contactID", 0));

		EditText search = (EditText) activity.findViewById(R.id.edt_search_input_local);
		// The key zs, the pinyin initials of 张三, leaves only that contact. Clearing the field
		// brings back the full list in the same order.
		search.setText("zs");
		idle();
		assertEquals(Arrays.asList("张三"), names(list));
		assertFalse(loading.isShowing());
		search.setText("");
		idle();
		assertEquals(Arrays.asList("Amy", "李四", "张三", "110报警"), names(list));

		activity.findViewById(R.id.igw_add_contact_local).performClick();
		// The add button starts an ACTION_INSERT intent.
		assertEquals(Intent.ACTION_INSERT, shadowOf(activity).getNextStartedActivity().getAction());
	}

	/**
	 * contactID is put as a long, matching the extra the list screen sends.
	 */
	private static LocalContactDetailActivity open(long contact) {
		Intent intent = new Intent(app(), LocalContactDetailActivity.class);
		intent.putExtra("contactID", contact);
		return Robolectric.buildActivity(LocalContactDetailActivity.class, intent).setup().get();
	}

	private static String text(LocalContactDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void contactShowsItsFieldsAndCallsRecordARecentCall() {
		// 张三 gets a mobile, a home number, a work number and an email. The screen shows the
		// TYPE_WORK number as mobile2 and the TYPE_HOME number as the home number.
		long zhang = addContact("张三", "13800000001");
		addPhone(zhang, Phone.TYPE_HOME, "02012345678");
		addPhone(zhang, Phone.TYPE_WORK, "02087654321");
		addEmail(zhang, "zhang@example.com");
		LocalContactDetailActivity activity = open(zhang);
		assertEquals("张三", text(activity, R.id.txt_contact_name));
		assertEquals("13800000001", text(activity, R.id.txt_contact_mobile_num));
		assertEquals("02087654321", text(activity, R.id.txt_contact_mobile_num2));
		assertEquals("02012345678", text(activity, R.id.txt_contact_home_num));
		assertEquals("zhang@example.com", text(activity, R.id.txt_contact_email));

		activity.findViewById(R.id.igw_call).performClick();
		// With several numbers, the call button opens a list, and item 2 is the home number. That
		// number becomes the tel: URI and also the newest recent-people entry.
		TestSupport.latestAlert().getListView().performItemClick(null, 2, 2);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:02012345678", call.getDataString());
		List<RecentPeopleBean> recent = new RecentPeopleDao(app()).getRecentPeopleBeanList();
		assertEquals("02012345678", recent.get(0).getPhoneNumber());

		activity.findViewById(R.id.igw_send_email).performClick();
		assertEquals("mailto:zhang@example.com", shadowOf(activity).getNextStartedActivity().getDataString());
		activity.findViewById(R.id.btn_modify).performClick();
		Intent edit = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_EDIT, edit.getAction());
		// Modify starts ACTION_EDIT on the contacts URI ending in the contact's id.
		assertEquals("content://com.android.contacts/contacts/" + zhang, edit.getDataString());

		// After the edit the new numbers are the ones called.
		app().getContentResolver().delete(Data.CONTENT_URI, Data.RAW_CONTACT_ID + "=" + zhang + " AND "
				+ Data.MIMETYPE + "='" + Phone.CONTENT_ITEM_TYPE + "'", null);
		addPhone(zhang, Phone.TYPE_MOBILE, "13911112222");
		// The phone rows are replaced by a single mobile, and RESULT_OK is then delivered for the
		// edit. The next call goes straight to 13911112222 without a choice list, so the screen
		// rereads the contact after the edit.
		shadowOf(activity).receiveResult(edit, Activity.RESULT_OK, null);
		activity.findViewById(R.id.igw_call).performClick();
		assertEquals("tel:13911112222", shadowOf(activity).getNextStartedActivity().getDataString());
	}

	@Test
	public void oneNumberIsUsedAtOnceAndNoneOrNoMailIsToldByToast() {
		// With one number, sms starts at once with smsto: and that number. Because the contact has
		// no email, the email button shows the emial_no toast.
		LocalContactDetailActivity one = open(addContact("李四", "13800000002"));
		one.findViewById(R.id.igw_send_msg).performClick();
		assertEquals("smsto:13800000002", shadowOf(one).getNextStartedActivity().getDataString());
		one.findViewById(R.id.igw_send_email).performClick();
		assertEquals(app().getString(R.string.emial_no), ShadowToast.getTextOfLatestToast());

		// For a contact with no number, sms shows number_no and the call button shows the fixed
		// text 电话号码不存在！.
		LocalContactDetailActivity none = open(addContact("王五"));
		none.findViewById(R.id.igw_send_msg).performClick();
		assertEquals(app().getString(R.string.number_no), ShadowToast.getTextOfLatestToast());
		none.findViewById(R.id.igw_call).performClick();
		assertEquals("电话号码不存在！", ShadowToast.getTextOfLatestToast());

		// Id 999 matches no contact, yet email still falls back to emial_no and modify still
		// starts ACTION_EDIT.
		LocalContactDetailActivity gone = open(999);
		gone.findViewById(R.id.igw_send_email).performClick();
		assertEquals(app().getString(R.string.emial_no), ShadowToast.getTextOfLatestToast());
		gone.findViewById(R.id.btn_modify).performClick();
		assertEquals(Intent.ACTION_EDIT, shadowOf(gone).getNextStartedActivity().getAction());
	}
}
