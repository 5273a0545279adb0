/*
 * Drives the downloaded address book with file id 1234543211 through Robolectric. setUp loads the
 * bundled data as a guest. openBook starts CloudContactsListActivity on that file, and
 * importIntoPhone presses the menu and its import item. The first test edits a card in
 * CloudContactDao before opening the screen, then imports twice: the edited field must reach the
 * phone contact, and the second import must be refused. The second test adds 31 cards to the same
 * book and checks that counts past thirty survive an import. The third opens one card's detail
 * screen, inserts the card as a phone contact, and repeats the insert on a detail screen for an
 * unknown id.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;
import android.widget.ListView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.business.ContactManager;
import com.cn21.android.cloudaddressbook.business.GroupManager;
import com.cn21.android.cloudaddressbook.business.LoadToLocalManager;
import com.cn21.android.cloudaddressbook.dao.CloudContactDao;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.ContactBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;

/** A downloaded address book's cards: import into the phone, and one card added. */
@RunWith(RobolectricTestRunner.class)
public class DownloadedCardsTest {

	@Before
	public void setUp() {
		// The device, task handling and guest session are set before load() runs, so the book it
		// writes is present when each test starts; idle() lets queued work finish before the test
		// body runs.
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.asGuest();
		new LoadToLocalManager(app()).load();
		idle();
	}

	/**
	 * Builds the list screen from the extras it reads, with ownerMobile empty and isDownload
	 * passed as "0". setup() takes the activity through create, start and resume, and idle() lets
	 * the list fill before the activity is returned.
	 */
	private static CloudContactsListActivity openBook() {
		Intent intent = new Intent(app(), CloudContactsListActivity.class);
		intent.putExtra("fileId", "1234543211");
		intent.putExtra("fileName", app().getString(R.string.local_assets_xls_name_1));
		intent.putExtra("ownerMobile", "");
		intent.putExtra("isDownload", "0");
		CloudContactsListActivity activity = Robolectric.buildActivity(
				CloudContactsListActivity.class, intent).setup().get();
		idle();
		return activity;
	}

	private static void importIntoPhone(CloudContactsListActivity activity) {
		// Importing takes two clicks: the menu button opens a popup, and its import_contacts item
		// starts the import. idle() lets the import complete before the caller reads toasts or
		// groups.
		activity.findViewById(R.id.down_contacts_menu).performClick();
		TestSupport.popupItem(R.id.import_contacts).performClick();
		idle();
	}

	@Test
	public void aBookIsImportedAsAGroupOnlyOnce() {
		// The card at DAO index 1 gets a home number before the screen opens. The first group
		// member, the one with mobile 119, must later read back that same home number from the
		// phone.
		CloudContactDao dao = new CloudContactDao(app());
		CloudContactorBean fire = dao.getCloudContactList("1234543211").get(1);
		fire.setHome_call("02088888888");
		dao.updateCloudContactorById(fire);
		CloudContactsListActivity activity = openBook();
		ListView cards = (ListView) activity.findViewById(R.id.cloud_contact_list);
		// The loaded book shows six cards, and 110报警 sits at the last position, 5.
		assertEquals(6, cards.getAdapter().getCount());
		assertEquals("110报警", ((ContactBean) cards.getAdapter().getItem(5)).getName());

		// The first import shows add_group_yes and creates exactly one group, named after the
		// book, whose member count is the string "6".
		importIntoPhone(activity);
		assertEquals(app().getString(R.string.add_group_yes), ShadowToast.getTextOfLatestToast());
		List<GroupBean> groups = GroupManager.getGroups(app());
		assertEquals(1, groups.size());
		assertEquals(app().getString(R.string.local_assets_xls_name_1), groups.get(0).getName());
		assertEquals("6", groups.get(0).getGroupNum());
		ContactBean first = GroupManager.getGroupContacts(app(), groups.get(0).getIndex()).get(0);
		assertEquals("119", first.getMobile());
		// The member's id is parsed to a long for getPhoneContactId, so the home number is read
		// from the phone contact itself rather than from the group list.
		assertEquals("02088888888", ContactManager.getPhoneContactId(app(), Long.valueOf(first.getId())).getHomeTel());

		// A second import of the same book shows add_group_again and still leaves exactly six
		// phone contacts, so no card is added twice.
		importIntoPhone(activity);
		assertEquals(app().getString(R.string.add_group_again), ShadowToast.getTextOfLatestToast());
		assertEquals(6, ContactManager.getAllPhoneContacts(app()).size());
	}

	@Test
	public void aBookOfMoreThanThirtyCardsIsImportedAndStaysListed() {
		// Adds 31 cards with ids c0 to c30 and mobiles "1380000" + (1000 + i), from 13800001000 to
		// 13800001030. With the book's existing six cards this gives 37.
		List<CloudContactorBean> cards = new ArrayList<CloudContactorBean>();
		for (int i = 0; i < 31; i++) {
			CloudContactorBean card = new CloudContactorBean();
			card.setId("c" + i);
			card.setName("名片" + i);
			card.setMobile("1380000" + (1000 + i));
			cards.add(card);
		}
		new CloudContactDao(app()).addToDB(cards, "1234543211");
		CloudContactsListActivity activity = openBook();
		ListView list = (ListView) activity.findViewById(R.id.cloud_contact_list);
		// The list holds 37 rows both before and after the import, and the group made by the
		// import counts "37" members.
		assertEquals(37, list.getAdapter().getCount());
		importIntoPhone(activity);
		assertEquals(37, list.getAdapter().getCount());
		assertEquals("37", GroupManager.getGroups(app()).get(0).getGroupNum());
	}

	@Test
	public void aCardShowsItsFilledFieldsAndIsAddedToThePhone() {
		CloudContactDao dao = new CloudContactDao(app());
		// The card at DAO index 0 gets a weibo handle before the screen opens, which gives the
		// detail screen a txt_weibo1 field to click later.
		CloudContactorBean police = dao.getCloudContactList("1234543211").get(0);
		police.setWeibo1("jingcha");
		dao.updateCloudContactorById(police);
		CloudContactsListActivity list = openBook();
		TestSupport.tapRow((ListView) list.findViewById(R.id.cloud_contact_list), 5);
		// Tapping row 5 only records the detail intent, so the test builds
		// CloudContactDetailActivity from that same intent.
		Intent open = org.robolectric.Shadows.shadowOf(list).getNextStartedActivity();
		CloudContactDetailActivity card = Robolectric.buildActivity(CloudContactDetailActivity.class,
				open).setup().get();
		// Empty fields are hidden: the mobile1 and phone rows are GONE, while notes stays VISIBLE
		// for this card.
		assertEquals(View.GONE, card.findViewById(R.id.txt_mobile1).getVisibility());
		assertEquals(View.GONE, card.findViewById(R.id.phone_text).getVisibility());
		assertEquals(View.VISIBLE, card.findViewById(R.id.txt_notes).getVisibility());
		// A handle that no installed app opens is left alone.
		org.robolectric.Shadows.shadowOf(app()).checkActivities(true);
		// With checkActivities(true), startActivity throws for an intent that no activity
		// resolves, so this click passes only if the screen starts no such intent or handles that
		// case itself.
		card.findViewById(R.id.txt_weibo1).performClick();

		// Inserting asks for confirmation first. After positiveButton is pressed, the add_file_yes
		// toast appears, and the first phone contact is 110报警 with mobile 110.
		card.findViewById(R.id.insert_local_contact).performClick();
		TestSupport.pressDialogButton(R.id.positiveButton);
		assertEquals(app().getString(R.string.add_file_yes), ShadowToast.getTextOfLatestToast());
		ContactBean added = ContactManager.getAllPhoneContacts(app()).get(0);
		assertEquals("110报警", added.getName());
		assertEquals("110", ContactManager.getPhoneContactId(app(), Long.valueOf(added.getId())).getMobile());

		// The extras contactID "none" and inter "0" name no stored card, so confirming the insert
		// ends with the add_file_no toast.
		Intent gone = new Intent(app(), CloudContactDetailActivity.class).putExtra("contactID", "none")
				.putExtra("inter", "0");
		CloudContactDetailActivity missing = Robolectric.buildActivity(CloudContactDetailActivity.class,
				gone).setup().get();
		missing.findViewById(R.id.insert_local_contact).performClick();
		TestSupport.pressDialogButton(R.id.positiveButton);
		assertEquals(app().getString(R.string.add_file_no), ShadowToast.getTextOfLatestToast());
	}
}
