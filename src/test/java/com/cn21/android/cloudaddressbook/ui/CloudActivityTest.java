/*
 * Drives CloudActivity as user 13800138000 against a stub server holding five cloud files, with
 * background tasks run inline and the looper idled after each step. The test checks which files
 * the list shows and in what order, the detail screen opened from a row's button, the download
 * started by tapping a row and the search box. It also covers what happens once the server no
 * longer holds the files or stops answering.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.cloudFile;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;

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

/** The cloud tab lists, searches, downloads and details the files the user may see. */
@RunWith(RobolectricTestRunner.class)
public class CloudActivityTest {
	private AddressBookServer server;

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.login("13800138000", "s1");
		// 1001 is type 2 from another number, 1002 is the user's own and 1003 is shared with the
		// user. 1004 is type 5 from another number, and 1005 is type 1 from another number and
		// shared with no one.
		server = TestSupport.startServer(
				cloudFile("1001", "便民热线", "13911112222", "2", null, "5001,市民热线,12345"),
				cloudFile("1002", "我的同事", "13800138000", "1", null, "5101,张三,13800000001",
						"5102,李四,13800000002"),
				cloudFile("1003", "家人", "13911112222", "1", "13800138000", "5201,王五,13800000003"),
				cloudFile("1004", "技术交流", "13911112222", "5", null, "5301,赵六,13800000004"),
				cloudFile("1005", "别人的", "13911112222", "1", null, "5401,钱七,13800000005"));
	}

	/**
	 * Counts only data rows and leaves out the footer views the list adds.
	 */
	private static List<String> names(ListView list) {
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
			names.add(((CloudContactFileBean) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	private static String text(CloudContactNewDetailActivity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	@Test
	public void filesAreListedSearchedDownloadedAndDetailed() {
		CloudActivity activity = Robolectric.buildActivity(CloudActivity.class).setup().get();
		idle();
		ListView list = (ListView) activity.findViewById(R.id.cloud_list_new);
		// Only 1003, 1002 and 1001 are listed, newest modify time first: each time ends in its
		// id's last digit, giving 06-03, 06-02 and 06-01.
		assertEquals(Arrays.asList("家人", "我的同事", "便民热线"), names(list));
		View first = list.getAdapter().getView(0, null, list);
		// The first row shows the my_title_bg heading.
		assertEquals(View.VISIBLE, first.findViewById(R.id.my_title_bg).getVisibility());
		// Row 1 is file 1002, so its count text is formatted from its two cards.
		assertEquals(String.format(app().getString(R.string.test_xliff), "2"), ((TextView) list.getAdapter()
				.getView(1, null, list).findViewById(R.id.txt_contact_count)).getText().toString());

		// Row 2 is file 1001, and its details button opens the detail screen.
		list.getAdapter().getView(2, null, list).findViewById(R.id.cloud_contancts_details).performClick();
		Intent detail = shadowOf(activity).getNextStartedActivity();
		assertEquals(CloudContactNewDetailActivity.class.getName(), detail.getComponent().getClassName());
		CloudContactNewDetailActivity shown = Robolectric.buildActivity(CloudContactNewDetailActivity.class,
				detail).setup().get();
		assertEquals("便民热线", text(shown, R.id.txt_title));
		// Owner, download count and card count come from the values cloudFile writes: "owner" plus
		// the id, 3 downloads and one card.
		assertEquals("所有者：owner1001", text(shown, R.id.txt_owner));
		assertEquals("共享方式：" + app().getString(R.string.share_type_public), text(shown, R.id.txt_share_type));
		assertEquals("下载次数：3", text(shown, R.id.txt_down_count));
		assertEquals("名片数：1", text(shown, R.id.txt_cards));

		// Tapping 1002 downloads it: both cards are stored, the server's download count rises from
		// 3 to 4, and the card list opens for that file id.
		TestSupport.tapRow(list, 1);
		Intent cards = shadowOf(activity).getNextStartedActivity();
		assertEquals(CloudContactsListActivity.class.getName(), cards.getComponent().getClassName());
		assertEquals("1002", cards.getStringExtra("fileId"));
		assertEquals(2, new CloudContactDao(app()).getCloudContactList("1002").size());
		assertEquals(4, server.downCount("1002"));

		((EditText) activity.findViewById(R.id.edt_search_cloud_new)).setText("交流");
		activity.findViewById(R.id.cloud_search_button).performClick();
		idle();
		assertEquals(Arrays.asList("技术交流"), names(list));

		// A file the server no longer details, or whose cards do not come back, is not opened.
		TestSupport.startServer();
		// The server started here holds no files, and the details button of row 0, now file 1004,
		// opens nothing.
		list.getAdapter().getView(0, null, list).findViewById(R.id.cloud_contancts_details).performClick();
		assertNull(shadowOf(activity).getNextStartedActivity());
		server.stop();
		TestSupport.tapRow(list, 0);
		assertNull(shadowOf(activity).getNextStartedActivity());
		// The tap shows the no_inter message instead.
		assertEquals(app().getString(R.string.no_inter), ShadowToast.getTextOfLatestToast());
	}
}
