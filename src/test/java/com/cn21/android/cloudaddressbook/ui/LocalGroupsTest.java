/*
 * Tests groups as a guest: the groups tab of LocalActivity, the menu actions of
 * GroupMemberListActivity, the add and remove member screens, and GroupManager's sorting, counting
 * and name matching. Contacts and groups are added through TestSupport before any screen is built,
 * and idle() follows each step whose work the next assertion reads. Helpers build screens from
 * intents and press through popups and alerts. editMembers carries a member screen's result back
 * to the group screen with receiveResult, because Robolectric does not run the started activity or
 * deliver its result by itself.
 */
package com.cn21.android.cloudaddressbook.ui;

import static com.cn21.android.cloudaddressbook.TestSupport.addContact;
import static com.cn21.android.cloudaddressbook.TestSupport.addGroup;
import static com.cn21.android.cloudaddressbook.TestSupport.addPhone;
import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static com.cn21.android.cloudaddressbook.TestSupport.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.business.AddGroupMemberManager;
import com.cn21.android.cloudaddressbook.business.GroupManager;
import com.cn21.android.cloudaddressbook.business.LoadToLocalManager;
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
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stub.device.Device;

/** The groups tab and a group's members, with the group rules they rest on. */
@RunWith(RobolectricTestRunner.class)
public class LocalGroupsTest {

	@Before
	public void setUp() {
		Device.setUp();
		TestSupport.inlineTasks();
		TestSupport.asGuest();
	}

	/**
	 * Reads the names straight from GroupManager rather than from any adapter, so the checks see
	 * what is stored.
	 */
	private static List<String> groupNames() {
		List<String> names = new ArrayList<String>();
		for (GroupBean group : GroupManager.getGroups(app())) {
			names.add(group.getName());
		}
		return names;
	}

	/**
	 * Clicks the add button, types the name into the alert's group_name field and confirms. The
	 * caller then checks the toast or row count the attempt leaves.
	 */
	private static void newGroup(LocalActivity activity, String name) {
		activity.findViewById(R.id.btn_groupadd).performClick();
		AlertDialog dialog = TestSupport.latestAlert();
		((EditText) dialog.findViewById(R.id.group_name)).setText(name);
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
	}

	@Test
	public void groupsTabListsCreatesAndDeletesGroups() {
		long zhang = addContact("张三", "13800000001");
		long li = addContact("李四", "13800000002");
		addGroup("同事", zhang, li);
		addGroup("家人", zhang);
		// load() and idle() run before the activity is built, so its first introduction view shows
		// 2 followed by member2.
		new LoadToLocalManager(app()).load();
		idle();
		LocalActivity activity = Robolectric.buildActivity(LocalActivity.class).setup().get();
		idle();
		assertEquals("2" + app().getString(R.string.member2),
				((TextView) activity.findViewById(R.id.introduction)).getText().toString());

		activity.findViewById(R.id.tab_group).performClick();
		idle();
		ListView groups = (ListView) activity.findViewById(R.id.group_list);
		assertEquals(2, groups.getAdapter().getCount());
		TextView count = (TextView) groups.getAdapter().getView(0, null, groups)
				.findViewById(R.id.txt_group_num);
		// The member count is rendered as 成员:2人 in the first group's row.
		assertEquals("成员:2人", count.getText().toString());

		// An empty name shows group_name_empty, an existing name shows group_have, and only the
		// new name 朋友 adds a third row.
		newGroup(activity, "");
		assertEquals(app().getString(R.string.group_name_empty), ShadowToast.getTextOfLatestToast());
		newGroup(activity, "同事");
		assertEquals(app().getString(R.string.group_have), ShadowToast.getTextOfLatestToast());
		newGroup(activity, "朋友");
		assertEquals(3, groups.getAdapter().getCount());

		// Long-pressing position 1 and confirming deletes 家人, leaving 同事 and 朋友 in storage and two
		// rows in the list.
		groups.getOnItemLongClickListener().onItemLongClick(groups, null, 1, 1);
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("同事", "朋友"), groupNames());
		assertEquals(2, groups.getAdapter().getCount());
	}

	/**
	 * group_id is passed as the numeric id in string form, and group_num is always "3" whatever
	 * the group really holds.
	 */
	private static GroupMemberListActivity openGroup(long group, String name) {
		Intent intent = new Intent(app(), GroupMemberListActivity.class);
		intent.putExtra("group_id", String.valueOf(group));
		intent.putExtra("group_name", name);
		intent.putExtra("group_num", "3");
		GroupMemberListActivity activity = Robolectric.buildActivity(GroupMemberListActivity.class,
				intent).setup().get();
		idle();
		return activity;
	}

	@Test
	public void groupMembersAreTextedRenamedAndDeleted() {
		long zhang = addContact("张三", "13800000001");
		long li = addContact("李四");
		addPhone(li, Phone.TYPE_HOME, "02012345678");
		long amy = addContact("Amy");
		addPhone(amy, Phone.TYPE_WORK, "02087654321");
		long group = addGroup("同事", zhang, li, amy);
		GroupMemberListActivity activity = openGroup(group, "同事");
		ListView list = (ListView) activity.findViewById(R.id.list);
		assertEquals(3, list.getAdapter().getCount());

		activity.findViewById(R.id.btn_menu).performClick();
		TestSupport.popupItem(R.id.send_sms).performClick();
		idle();
		// The group sms joins one number per member, each followed by a semicolon. Members with
		// only a home or a work number send that number. The order follows the list's sort: Amy
		// 02087654321, 李四 02012345678, 张三 13800000001.
		assertEquals("smsto:02087654321;02012345678;13800000001;",
				shadowOf(activity).getNextStartedActivity().getDataString());

		activity.findViewById(R.id.btn_menu).performClick();
		TestSupport.popupItem(R.id.modify_group).performClick();
		// Renaming updates both the stored group and the screen's txt_title.
		AlertDialog rename = TestSupport.latestAlert();
		((EditText) rename.findViewById(R.id.group_name)).setText("老同事");
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals(Arrays.asList("老同事"), groupNames());
		assertEquals("老同事", ((TextView) activity.findViewById(R.id.txt_title)).getText().toString());

		activity.findViewById(R.id.btn_menu).performClick();
		// Deleting the group finishes the screen but keeps all three contacts on the phone.
		TestSupport.popupItem(R.id.del_group).performClick();
		TestSupport.pressAlertButton(DialogInterface.BUTTON_POSITIVE);
		assertTrue(groupNames().isEmpty());
		assertTrue(activity.isFinishing());
		assertEquals(3, ContactsCount.of());
	}

	private static void sendGroupSms(GroupMemberListActivity group) {
		group.findViewById(R.id.btn_menu).performClick();
		TestSupport.popupItem(R.id.send_sms).performClick();
		idle();
	}

	@Test
	public void groupSmsTellsAGroupWithoutNumbersFromAGroupWithoutMembers() {
		// 王五 has no number, so the group sms shows add_group_no_number and starts no activity.
		addGroup("家人", addContact("王五"));
		LocalActivity local = Robolectric.buildActivity(LocalActivity.class).setup().get();
		idle();
		local.findViewById(R.id.tab_group).performClick();
		idle();
		TestSupport.tapRow((ListView) local.findViewById(R.id.group_list), 0);
		Intent open = shadowOf(local).getNextStartedActivity();
		GroupMemberListActivity family = Robolectric.buildActivity(GroupMemberListActivity.class,
				open).setup().get();
		idle();
		sendGroupSms(family);
		assertEquals(app().getString(R.string.add_group_no_number), ShadowToast.getTextOfLatestToast());
		assertEquals(null, shadowOf(family).getNextStartedActivity());

		// A group whose only member has been removed shows add_group_no_member instead, so the two
		// empty cases are told apart.
		GroupMemberListActivity colleagues = openGroup(addGroup("同事", addContact("张三", "13800000001")), "同事");
		editMembers(colleagues, R.id.del_member, RemoveGroupMemberActivity.class, "张三");
		sendGroupSms(colleagues);
		assertEquals(app().getString(R.string.add_group_no_member), ShadowToast.getTextOfLatestToast());
	}

	/** The phone's contacts, which deleting a group leaves in place. */
	private static final class ContactsCount {
		/**
		 * Counts every row the contacts URI returns, with no selection.
		 */
		static int of() {
			return app().getContentResolver().query(Uri.parse("content://com.android.contacts/contacts"),
					null, null, null, null).getCount();
		}
	}

	/** Opens the member screen the menu item starts, ticks the named rows and confirms. */
	private static void editMembers(GroupMemberListActivity group, int menuItem,
			Class<? extends Activity> screen, String... names) {
		// The menu item is passed in, so the same helper drives both the add screen and the remove
		// screen.
		group.findViewById(R.id.btn_menu).performClick();
		TestSupport.popupItem(menuItem).performClick();
		// The member screen is requested for a result. The request's component is checked against
		// the expected class and then reused to build that screen.
		Intent request = shadowOf(group).getNextStartedActivityForResult().intent;
		assertEquals(screen.getName(), request.getComponent().getClassName());
		Activity edit = Robolectric.buildActivity(screen, request).setup().get();
		ListView list = (ListView) edit.findViewById(R.id.list);
		// Each row is rendered through getView with no recycled view, and its add_member control
		// is clicked when the row's txt_name is among the given names. With no names, nothing is
		// clicked.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			String name = ((TextView) row.findViewById(R.id.txt_name)).getText().toString();
			if (Arrays.asList(names).contains(name)) {
				row.findViewById(R.id.add_member).performClick();
			}
		}
		edit.findViewById(R.id.btn_confirm).performClick();
		// The result code set by the edit screen is handed back to the group screen, and idle()
		// lets the group screen's reload finish before the caller reads the member list.
		shadowOf(group).receiveResult(request, shadowOf(edit).getResultCode(), null);
		idle();
	}

	private static List<String> memberNames(GroupMemberListActivity group) {
		ListView list = (ListView) group.findViewById(R.id.list);
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			names.add(((ContactBean) list.getAdapter().getItem(i)).getName());
		}
		return names;
	}

	@Test
	public void aCancelledLoadingDialogIsStillClosedByTheNextTask() {
		// An empty group with group_num "0" is opened, and its loading dialog is cancelled before
		// idle() runs.
		long group = addGroup("空组");
		Intent intent = new Intent(app(), GroupMemberListActivity.class).putExtra("group_id",
				String.valueOf(group)).putExtra("group_name", "空组").putExtra("group_num", "0");
		GroupMemberListActivity activity = Robolectric.buildActivity(GroupMemberListActivity.class,
				intent).setup().get();
		Dialog loading = ShadowDialog.getLatestDialog();
		loading.cancel();
		idle();
		editMembers(activity, R.id.add_member, AddGroupMemberActivity.class);
		// The add-members round trip runs another task, and afterwards the cancelled dialog is not
		// showing.
		assertFalse(loading.isShowing());
	}

	@Test
	public void membersAreAddedAndRemovedWithoutLosingContacts() {
		long zhang = addContact("张三", "13800000001");
		addContact("李四", "13800000002");
		TestSupport.addEmptyPhoto(addContact("王五", "13800000003"));
		long group = addGroup("同事", zhang);
		GroupMemberListActivity activity = openGroup(group, "同事");
		// getPhoneContacts counts all three contacts, including 王五 with the empty photo.
		assertEquals(3, AddGroupMemberManager.getPhoneContacts(app()).size());

		// Adding 张三 and 李四 to a group that already holds 张三 gives two members in sorted order,
		// with no duplicate. Removing 张三 then leaves 李四, and the phone still holds three contacts.
		editMembers(activity, R.id.add_member, AddGroupMemberActivity.class, "张三", "李四");
		assertEquals(Arrays.asList("李四", "张三"), memberNames(activity));
		editMembers(activity, R.id.del_member, RemoveGroupMemberActivity.class, "张三");
		assertEquals(Arrays.asList("李四"), memberNames(activity));
		assertEquals(3, ContactsCount.of());
	}

	@Test
	public void groupMembersPickOneNumberAndSortSignsLast() {
		long first = addContact("110报警", "110");
		long li = addContact("李四");
		addPhone(li, Phone.TYPE_HOME, "02012345678");
		addPhone(li, Phone.TYPE_WORK, "02087654321");
		long amy = addContact("Amy");
		addPhone(amy, Phone.TYPE_WORK, "02011112222");
		long none = addContact("王五");
		long group = addGroup("同事", first, li, amy, none);

		// getGroupContacts takes the group id as a string and leaves out 王五, who has no number,
		// yet the group's count below still reads "4".
		List<ContactBean> members = GroupManager.getGroupContacts(app(), String.valueOf(group));
		List<String> names = new ArrayList<String>();
		for (ContactBean member : members) {
			names.add(member.getName());
		}
		assertEquals(Arrays.asList("Amy", "李四", "110报警"), names);
		// Each member carries one number: Amy's work number as officeCall, 李四's home number with
		// officeCall null even though a work number exists, and 110报警's mobile.
		assertEquals("02011112222", members.get(0).getOfficeCall());
		assertEquals("02012345678", members.get(1).getHomeTel());
		assertEquals(null, members.get(1).getOfficeCall());
		assertEquals("110", members.get(2).getMobile());
		assertEquals("4", GroupManager.getGroups(app()).get(0).getGroupNum());
	}

	@Test
	public void aGroupNameIsTakenOnlyWhenItMatchesExactly() {
		addGroup("Friends");
		// Names match exactly and by case: Friends is found, while friends and the prefix Friend
		// are not.
		assertTrue(GroupManager.isExistGroup(app(), "Friends"));
		assertFalse(GroupManager.isExistGroup(app(), "friends"));
		assertFalse(GroupManager.isExistGroup(app(), "Friend"));
	}
}
