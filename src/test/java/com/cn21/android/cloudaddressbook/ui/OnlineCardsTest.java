/*
 * Exercises the popup menu of CloudContactsListActivity, and CloudContactDetailActivity, against a
 * local server. setUp seeds the server with two cloud files: 1002, owned by the logged-in number,
 * and 1004, owned by another number. The share entry appears only for the owner's file, and
 * downloading stores a file in the local list. After the server stops, download shows no_inter and
 * the detail entry shows show_detail_local_no. The second test opens a card that was never
 * downloaded, so its data must come from the server.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.cloudFile;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;

import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;
import stub.server.AddressBookServer;

/** A cloud file's share and save, and a card fetched online. */
@RunWith(RobolectricTestRunner.class)
public class OnlineCardsTest {
	/**
	 * Started in setUp and stopped mid-test to reach the offline messages.
	 */
	private AddressBookServer server;

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
		// File 1002's owner matches the login number above and 1004's does not, which decides
		// whether the share entry is shown.
		server = TestSupport.startServer(
				cloudFile("1002", "我的同事", "13800138000", "1", null, "5101,张三,13800000001"),
				cloudFile("1004", "技术交流", "13911112222", "5", null, "5301,赵六,13800000004"));
	}

	/**
	 * Opens a file's card list as a downloaded file (isDownload "1"), idles so the list loads,
	 * then opens the popup menu for the caller to pick an entry. Each call builds a new activity.
	 */
	private static CloudContactsListActivity openFile(String fileId, String name, String owner) {
		Intent intent = new Intent(app(), CloudContactsListActivity.class);
		intent.putExtra("fileId", fileId);
		intent.putExtra("fileName", name);
		intent.putExtra("ownerMobile", owner);
		intent.putExtra("isDownload", "1");
		CloudContactsListActivity activity = Robolectric.buildActivity(CloudContactsListActivity.class,
				intent).setup().get();
		idle();
		activity.findViewById(R.id.down_contacts_menu).performClick();
		return activity;
	}

	@Test
	public void theOwnerSharesAFileAndAnyoneSavesItToTheLocalList() {
		openFile("1002", "我的同事", "13800138000");
		TestSupport.popupItem(R.id.shared_contacts).performClick();
		((EditText) TestSupport.latestAlert().findViewById(R.id.group_name)).setText("13900139000");
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.share_yes), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.message)).getText().toString());
		// The server records each number a file is shared with, so exactly this one must be
		// listed.
		assertEquals(Arrays.asList("13900139000"), server.sharedWith("1002"));

		openFile("1004", "技术交流", "13911112222");
		// For a file owned by someone else the share entry is hidden.
		assertEquals(View.GONE, TestSupport.popupItem(R.id.shared_contacts).getVisibility());
		TestSupport.popupItem(R.id.download_contacts).performClick();
		assertEquals(app().getString(R.string.cloud_down_yes), ShadowToast.getTextOfLatestToast());
		// The saved file is found in the local file table by isLocal = 1.
		assertEquals("技术交流", new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1)
				.get(0).getName());

		server.stop();
		CloudContactsListActivity offline = openFile("1002", "我的同事", "13800138000");
		TestSupport.popupItem(R.id.download_contacts).performClick();
		assertEquals(app().getString(R.string.no_inter), ShadowToast.getTextOfLatestToast());
		offline.findViewById(R.id.down_contacts_menu).performClick();
		TestSupport.popupItem(R.id.detail).performClick();
		// With the server gone and file 1002 never downloaded, the detail entry shows
		// show_detail_local_no.
		assertEquals(app().getString(R.string.show_detail_local_no), ShadowToast.getTextOfLatestToast());
		offline.findViewById(R.id.down_contacts_menu).performClick();
		TestSupport.popupItem(R.id.shared_contacts).performClick();
		((EditText) TestSupport.latestAlert().findViewById(R.id.group_name)).setText("13900139000");
		// This last share runs with the server stopped and asserts nothing; it only has to
		// complete without throwing.
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void aCardFoundOnlineIsFetchedFromTheServer() {
		// Nothing is downloaded in this test, so the name and mobile shown can only come from the
		// seeded card 5301 of file 1004, requested with inter set to "1".
		Intent intent = new Intent(app(), CloudContactDetailActivity.class);
		intent.putExtra("contactID", "5301");
		intent.putExtra("fileId", "1004");
		intent.putExtra("inter", "1");
		CloudContactDetailActivity card = Robolectric.buildActivity(CloudContactDetailActivity.class,
				intent).setup().get();
		assertEquals("赵六", ((TextView) card.findViewById(R.id.txt_contact_name)).getText().toString());
		assertEquals("13800000004",
				((TextView) card.findViewById(R.id.txt_contact_mobile_num)).getText().toString());
	}
}
