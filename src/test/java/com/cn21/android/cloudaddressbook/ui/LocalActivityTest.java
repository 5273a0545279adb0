/*
 * Checks the local tab of LocalActivity while logged in as 13800138000, with the bundled book
 * loaded and a stub server offering two cloud files. Opening the activity lists the downloaded
 * books and shows a reminder dialog that counts the cloud files. The test then presses the
 * reminder's negative button, taps the book's row to open it, and long-presses the row to delete
 * it.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.cloudFile;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.business.LoadToLocalManager;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import stub.device.Device;

/** The local contacts tab: the downloaded address books and the reminder about cloud files. */
@RunWith(RobolectricTestRunner.class)
public class LocalActivityTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
		// MainActivity turns the "up to date" dialog off when the app starts.
		TestSupport.prefs().edit().putBoolean("versionCheckerDialog", false).commit();
		new LoadToLocalManager(app()).load();
		idle();
	}

	@Test
	public void theBooksAreListedOpenedAndDeletedAndCloudFilesAreAnnounced() {
		// The two cloud files differ in their last argument, null for one and 13800138000 for the
		// other, and the reminder counts both, giving 2.
		TestSupport.startServer(cloudFile("1002", "我的同事", "13800138000", "1", null),
				cloudFile("1003", "家人", "13911112222", "1", "13800138000"));
		LocalActivity activity = Robolectric.buildActivity(LocalActivity.class).setup().get();
		idle();
		ListView books = (ListView) activity.findViewById(R.id.contact_list);
		// The adapter has six rows, with the bundled book at position 1. Its introduction view
		// reads the card count 6 followed by the member2 string.
		assertEquals(6, books.getAdapter().getCount());
		CloudContactFileBean first = (CloudContactFileBean) books.getAdapter().getItem(1);
		assertEquals(app().getString(R.string.local_assets_xls_name_1), first.getName());
		assertEquals("6" + app().getString(R.string.member2), ((TextView) books.getAdapter()
				.getView(1, null, books).findViewById(R.id.introduction)).getText().toString());

		// The reminder text is message_1, the count 2 and message_2 joined together. Its negative
		// button sends a changeTabToCloud broadcast, which the test reads as the last one
		// recorded.
		Dialog reminder = ShadowDialog.getLatestDialog();
		assertEquals(app().getString(R.string.local_show_message_dialog_message_1) + 2
				+ app().getString(R.string.local_show_message_dialog_message_2),
				((TextView) reminder.findViewById(R.id.message)).getText().toString());
		reminder.findViewById(R.id.negativeButton).performClick();
		assertEquals("changeTabToCloud", shadowOf(app()).getBroadcastIntents()
				.get(shadowOf(app()).getBroadcastIntents().size() - 1).getAction());

		TestSupport.tapRow(books, 1);
		Intent open = shadowOf(activity).getNextStartedActivity();
		assertEquals(CloudContactsListActivity.class.getName(), open.getComponent().getClassName());
		assertEquals("1234543211", open.getStringExtra("fileId"));

		// Long-pressing position 1 and confirming the alert removes the book, dropping the row
		// count from 6 to 5.
		books.getOnItemLongClickListener().onItemLongClick(books, null, 1, 1);
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(5, books.getAdapter().getCount());
	}
}
