/*
 * Exercises LocalBackUpActivity against the stub AddressBookServer while logged in as 13800138000.
 * The first test seeds two contacts with extra fields and one group that holds both. It then backs
 * up, changes the phone, restores and clears the backup, checking the counts, the toasts and the
 * server's stored JSON at each step. The second test switches to a failing login and later stops
 * the server. Each failure must show its fail toast and never the success toast, and a backup that
 * holds no group must still restore. The helpers collect contact names, read a TextView's text,
 * and click a button and then confirm its alert.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.addContact;
import static com.cn21.android.cloudaddressbook.TestSupport.addEmail;
import static com.cn21.android.cloudaddressbook.TestSupport.addGroup;
import static com.cn21.android.cloudaddressbook.TestSupport.addPhone;
import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.GroupManager;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;
import stub.server.AddressBookServer;

/** The phone's contacts and groups backed up to the server, restored and cleared. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackUpActivityTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
	}

	/**
	 * Keeps the list order, so assertions on the result also check the order in which contacts
	 * come back.
	 */
	private static List<String> names(List<? extends ContactBean> contacts) {
		List<String> names = new ArrayList<String>();
		for (ContactBean contact : contacts) {
			names.add(contact.getName());
		}
		return names;
	}

	private static String text(LocalBackUpActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	/**
	 * Clicks the given button and presses the positive button of the alert it opens, which
	 * confirms the action before the next assertion reads its effects.
	 */
	private static void confirm(LocalBackUpActivity activity, int button) {
		activity.findViewById(button).performClick();
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void contactsAndGroupsAreBackedUpRestoredAndCleared() {
		AddressBookServer server = TestSupport.startServer();
		long zhang = addContact("张三", "13800000001");
		addEmail(zhang, "zhang@example.com");
		addPhone(zhang, Phone.TYPE_HOME, "02088888888");
		long li = addContact("李四", "13800000002");
		addPhone(li, Phone.TYPE_WORK, "02012345678");
		addGroup("同事", zhang, li);
		LocalBackUpActivity activity = Robolectric.buildActivity(LocalBackUpActivity.class).setup().get();
		idle();
		// A dialog appears when the screen opens, and its positive button is pressed before the
		// counts are read. At that point the phone has two contacts and the cloud has none.
		TestSupport.pressDialogButton(R.id.positiveButton);
		assertEquals("2", text(activity, R.id.more_contancts_local_count));
		assertEquals(app().getString(R.string.more_backup_cloud_none_recover),
				text(activity, R.id.more_contancts_cloud_count));

		confirm(activity, R.id.more_contancts_btn_backup);
		assertEquals(app().getString(R.string.more_backup_success), ShadowToast.getTextOfLatestToast());
		assertEquals("2", text(activity, R.id.more_contancts_cloud_count));
		// The stored backup JSON contains the email, so fields beyond name and mobile are sent to
		// the server.
		assertTrue(server.backupJson("13800138000").contains("zhang@example.com"));

		// Before the restore, 李四 is deleted by raw contact id and 王五 is added. Afterwards the
		// phone holds exactly 李四 and 张三, so the restore replaces the phone's contacts with the
		// backup rather than merging them.
		app().getContentResolver().delete(Uri.parse("content://com.android.contacts/raw_contacts"),
				"_id=" + li, null);
		addContact("王五", "13800000003");
		confirm(activity, R.id.more_contancts_btn_recover);
		assertEquals(app().getString(R.string.more_recover_success), ShadowToast.getTextOfLatestToast());
		List<? extends ContactBean> restored = ContactManager.getAllPhoneContacts(app());
		assertEquals(Arrays.asList("李四", "张三"), names(restored));
		// restored.get(1) is 张三, whose home number survives the round trip. The group 同事 comes
		// back holding both contacts, and its first member, 李四, keeps the TYPE_WORK number as
		// mobile2.
		assertEquals("02088888888",
				ContactManager.getPhoneContactId(app(), Long.valueOf(restored.get(1).getId())).getHomeTel());
		List<GroupBean> groups = GroupManager.getGroups(app());
		assertEquals("同事", groups.get(0).getName());
		assertEquals("02012345678", ContactManager.getPhoneContactId(app(),
				Long.valueOf(GroupManager.getGroupContacts(app(), groups.get(0).getIndex()).get(0).getId()))
				.getMobile2());
		assertEquals(Arrays.asList("李四", "张三"),
				names(GroupManager.getGroupContacts(app(), groups.get(0).getIndex())));

		// Clearing goes through the menu popup and a confirmation. Afterwards the server holds no
		// backup for the number, and the cloud count shows the none_recover string again.
		activity.findViewById(R.id.more_down_contacts_menu).performClick();
		TestSupport.popupItem(R.id.clear_cloud_backup).performClick();
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.more_clear_success), ShadowToast.getTextOfLatestToast());
		assertEquals(null, server.backupJson("13800138000"));
		assertEquals(app().getString(R.string.more_backup_cloud_none_recover),
				text(activity, R.id.more_contancts_cloud_count));
	}

	/**
	 * showedToast looks through every toast shown so far, not only the latest, so a false result
	 * means that text never appeared in the test.
	 */
	private static boolean toasted(int text) {
		return ShadowToast.showedToast(app().getString(text));
	}

	@Test
	public void failedRequestsAreToldAsFailuresAndABackupWithoutGroupsRestores() {
		AddressBookServer server = TestSupport.startServer();
		addContact("张三", "13800000001");
		LocalBackUpActivity activity = Robolectric.buildActivity(LocalBackUpActivity.class).setup().get();
		idle();
		TestSupport.pressDialogButton(R.id.positiveButton);
		// With the second password the backup fails: the fail toast is shown and the success toast
		// is not.
		TestSupport.login("13800138000", "unknown");
		confirm(activity, R.id.more_contancts_btn_backup);
		assertTrue(toasted(R.string.more_backup_fail));
		assertFalse(toasted(R.string.more_backup_success));

		TestSupport.login("13800138000", "s1");
		confirm(activity, R.id.more_contancts_btn_backup);
		// This backup holds one contact and no group, and restoring it still succeeds, leaving
		// only 张三 on the phone.
		confirm(activity, R.id.more_contancts_btn_recover);
		assertTrue(toasted(R.string.more_recover_success));
		assertFalse(toasted(R.string.more_recover_fail));
		assertEquals(Arrays.asList("张三"), names(ContactManager.getAllPhoneContacts(app())));

		// With the server stopped, clearing the backup shows more_clear_fail and never
		// more_clear_success.
		server.stop();
		activity.findViewById(R.id.more_down_contacts_menu).performClick();
		TestSupport.popupItem(R.id.clear_cloud_backup).performClick();
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(toasted(R.string.more_clear_fail));
		assertFalse(toasted(R.string.more_clear_success));
	}
}
