package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.addContact;
import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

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

import stub.device.Device;

/** J12: the search tab's local search and its recent calls. */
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

	private static String row(ListView list, int position, int id) {
		View row = list.getAdapter().getView(position, null, list);
		TextView view = (TextView) row.findViewById(id);
		return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
	}

	@Test
	public void aKeyFindsPhoneContactsAndDownloadedCardsInTwoGroups() {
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
		assertEquals(String.format(app().getString(R.string.test_xlibenji), 1),
				row(results, 0, R.id.text_first_char_hint));
		assertEquals(String.format(app().getString(R.string.test_xlixiazai), 2),
				row(results, 1, R.id.text_first_char_hint));
		assertEquals("", row(results, 2, R.id.text_first_char_hint));
		assertEquals("同学录", row(results, 2, R.id.search_people_bendi));
		assertEquals(View.VISIBLE, activity.findViewById(R.id.search_inter).getVisibility());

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

		TestSupport.tapRow(calls, 0);
		TestSupport.pressDialogButton(R.id.positiveButton);
		Intent call = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_CALL, call.getAction());
		assertEquals("tel:13800000001", call.getDataString());
		assertEquals("2" + app().getString(R.string.ci), row(calls, 0, R.id.recent_number));
	}
}
