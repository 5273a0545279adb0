/*
 * Checks SearchActivity's three lists: the local search, the recent-call list and the online
 * search. The local search puts phone contacts and downloaded cloud cards under headers that carry
 * counts. The online search counts hits per server file and can download a hit's file. Local data
 * is seeded directly through the DAOs and addContact, and online data through a local server.
 * setUp resets the device, inlines tasks and logs in. Rows are read by asking the adapter for
 * fresh views.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.addContact;
import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.cloudFile;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.dao.CloudContactFileDao;
import com.cn21.android.cloudaddressbook.dao.RecentPeopleDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;
import stub.server.AddressBookServer;

/** The search tab's local search and its recent calls. */
@RunWith(RobolectricTestRunner.class)
public class SearchActivityTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
	}

	/** A file downloaded by the logged-in user, with its cards, as the cloud tab stores one. */
	private static void downloaded(String fileId, String fileName, String... cardNames) {
		// Stores the file with "-1" as given, then builds one card per name whose id is the file
		// id plus its index. For file 2001 that gives 20010, 20011 and 20012. The cards are stored
		// under that file id, which lets a search row show the file's name.
		CloudContactFileBean file = new CloudContactFileBean();
		file.setFileId(fileId);
		file.setName(fileName);
		new CloudContactFileDao(app()).addOneToDB(file, "-1");
		List<CloudContactorBean> cards = new ArrayList<CloudContactorBean>();
		for (String name : cardNames) {
			CloudContactorBean card = new CloudContactorBean();
			card.setId(fileId + cards.size());
			card.setName(name);
			cards.add(card);
		}
		new CloudContactDao(app()).addToDB(cards, fileId);
	}

	/**
	 * Builds a fresh row view for the position and returns the child's text, or "" when the child
	 * is not VISIBLE, so a hidden header and an empty field read alike.
	 */
	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void aKeyFindsPhoneContactsAndDownloadedCardsInTwoGroups() {
		// Only 张三 must match the key among the phone contacts; its id is kept for checking the
		// intent extra later.
		long zhang = addContact("张三", "13800000001");
		addContact("李四", "13800000002");
		downloaded("2001", "同学录", "赵四", "王五", "周三");
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.search_edit)).setText("zs");
		activity.findViewById(R.id.search_button).performClick();
		idle();

		ListView results = (ListView) activity.findViewById(R.id.search_listview);
		assertEquals(3, results.getAdapter().getCount());
		assertEquals("张三", row(results, 0, R.id.search_people_name));
		// Row 0 carries the local header with count 1 and row 1 the downloaded header with count
		// 2. Row 2 falls in the same group as row 1, so its header is hidden and reads "", and it
		// shows its file name in search_people_bendi.
		assertEquals(String.format(app().getString(R.string.test_xlibenji), 1),
				row(results, 0, R.id.text_first_char_hint));
		assertEquals(String.format(app().getString(R.string.test_xlixiazai), 2),
				row(results, 1, R.id.text_first_char_hint));
		assertEquals("", row(results, 2, R.id.text_first_char_hint));
		assertEquals("同学录", row(results, 2, R.id.search_people_bendi));
		// After a local search the online-search button is visible.
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_inter).getVisibility());

		// A local row opens LocalContactDetailActivity with the contact's long id. A downloaded
		// row passes the card's string id, which must resolve to 赵四 in the local card table.
		TestSupport.tapRow(results, 0);
		Intent local = shadowOf(activity).getNextStartedActivity();
		assertEquals(LocalContactDetailActivity.class.getName(), local.getComponent().getClassName());
		assertEquals(zhang, local.getLongExtra("contactID", 0));
		TestSupport.tapRow(results, 1);
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals(CloudContactDetailActivity.class.getName(), card.getComponent().getClassName());
		assertEquals("赵四", new CloudContactDao(app()).getCloudContactById(
				card.getStringExtra("contactID")).getName());
	}

	@Test
	public void aRecentCallIsCalledAgainFromTheList() {
		// Seeds one recent call with a count of 1; the row shows that count followed by the ci
		// string.
		RecentPeopleBean recent = new RecentPeopleBean();
		recent.setId("7");
		recent.setName("张三");
		recent.setPhoneNumber("13800000001");
		recent.setNumber(1);
		recent.setTime("2012-5-1 9:5");
		new RecentPeopleDao(app()).addToDB(recent);
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		ListView calls = (ListView) activity.findViewById(R.id.recent_people_listview);
		assertEquals("1" + app().getString(R.string.ci), row(calls, 0, R.id.recent_number));

		// Tapping the row asks for confirmation; confirming dials the stored number with
		// ACTION_CALL and raises the shown count from 1 to 2.
		TestSupport.tapRow(calls, 0);
		TestSupport.pressDialogButton(R.id.positiveButton);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		assertEquals("2" + app().getString(R.string.ci), row(calls, 0, R.id.recent_number));
	}

	@Test
	public void onlineSearchCountsHitsPerFileAndDownloadsAHitsFile() {
		// All three files hold a 赵 card, and file 1001 gets a second mobile spliced into its XML
		// right after mobile1. Only two hits are expected, so file 1005 is not among them.
		AddressBookServer server = TestSupport.startServer(
				cloudFile("1001", "便民热线", "13911112222", "2", null, "5001,赵一,13800000011",
						"5002,钱二,13800000012").replace("13800000011</mobile1>",
								"13800000011</mobile1><mobile2>13900000011</mobile2>"),
				cloudFile("1004", "技术交流", "13911112222", "5", null, "5301,赵六,13800000004"),
				cloudFile("1005", "别人的", "13911112222", "1", null, "5401,赵七,13800000005"));
		SearchActivity activity = Robolectric.buildActivity(SearchActivity.class).setup().get();
		((EditText) activity.findViewById(R.id.search_edit)).setText("赵");
		activity.findViewById(R.id.search_button).performClick();
		idle();
		// search_inter is pressed after the local search, which is what makes it visible.
		activity.findViewById(R.id.search_inter).performClick();
		idle();

		ListView hits = (ListView) activity.findViewById(R.id.search_inter_listview);
		assertEquals(2, hits.getAdapter().getCount());
		// The summary line formats the key and the number of hit files, here 赵 and 2.
		assertEquals(String.format(app().getString(R.string.test_searching), "赵", 2),
				((TextView) activity.findViewById(R.id.inter_seach_text)).getText().toString());
		// Each hit row names its file with the file's hit count in brackets, e.g. 技术交流(1).
		assertEquals("技术交流(1)", row(hits, 1, R.id.seach_field_name));
		assertEquals("13800000004", row(hits, 1, R.id.seach_people_phone1));
		// Checks view recycling: row 0 fills phone2 with 13900000011, then the same view is
		// rebound to row 1, whose card has no second mobile, and phone2 must be emptied rather
		// than keep the old number.
		View recycled = hits.getAdapter().getView(0, null, hits);
		assertEquals("13900000011", row(hits, 0, R.id.seach_people_phone2));
		hits.getAdapter().getView(1, recycled, hits);
		assertEquals("", ((TextView) recycled.findViewById(R.id.seach_people_phone2)).getText().toString());

		// Tapping a hit passes the card id, its file id and inter "1", the same extras the detail
		// screen takes for an online fetch.
		TestSupport.tapRow(hits, 1);
		Intent card = shadowOf(activity).getNextStartedActivity();
		assertEquals("5301", card.getStringExtra("contactID"));
		assertEquals("1004", card.getStringExtra("fileId"));
		assertEquals("1", card.getStringExtra("inter"));

		// The download button sits inside the row, so a fresh row view is built and its button
		// clicked, then the confirm alert is accepted.
		hits.getAdapter().getView(1, null, hits).findViewById(R.id.seach_inter_down).performClick();
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.cloud_down_yes), ((TextView) ShadowDialog.getLatestDialog()
				.findViewById(R.id.message)).getText().toString());
		// The download stores both the file's cards under 1004 and the file itself in the local
		// list.
		assertEquals("赵六", new CloudContactDao(app()).getCloudContactList("1004").get(0).getName());
		assertEquals("技术交流", new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1)
				.get(0).getName());

		server.stop();
		// With the server stopped, downloading file 1001 shows no_inter and stores no cards for
		// it.
		hits.getAdapter().getView(0, null, hits).findViewById(R.id.seach_inter_down).performClick();
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(app().getString(R.string.no_inter), ShadowToast.getTextOfLatestToast());
		assertEquals(0, new CloudContactDao(app()).getCloudContactList("1001").size());
	}
}
