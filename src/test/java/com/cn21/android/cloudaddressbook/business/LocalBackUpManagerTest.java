/*
 * Exercises LocalBackUpManager against a Robolectric contacts store seeded through TestSupport. It
 * builds the JSON backup from contacts and groups and parses it back, and it writes the text
 * backup and restores it into the phone's contacts. It also checks the return codes of sending a
 * backup with and without a reachable server and a known session.
 */
package com.cn21.android.cloudaddressbook.business;

import static com.cn21.android.cloudaddressbook.TestSupport.addContact;
import static com.cn21.android.cloudaddressbook.TestSupport.addGroup;
import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.GroupBean;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import stub.device.Device;

/** The backup's JSON form read back, and the status codes of a backup request. */
@RunWith(RobolectricTestRunner.class)
public class LocalBackUpManagerTest {

	/**
	 * Two contacts share one group and a second group has no members; only 张三's card goes into the
	 * backup, while both groups and their member lists do.
	 */
	@Test
	@SuppressWarnings("unchecked")
	public void theBackupJsonReadsBackIntoContactsGroupsAndMembers() throws Exception {
		Device.setUp();
		long zhang = addContact("张三", "13800000001");
		long li = addContact("李四", "13800000002");
		addGroup("同事", zhang, li);
		addGroup("空组");
		LocalBackUpManager manager = new LocalBackUpManager(app());
		CloudContactorBean card = ContactManager.getPhoneContactCloudBean(app(), zhang);
		// The ampersand in the email checks that a special character comes back unchanged.
		card.setEmail("a&b@example.com");
		List<GroupBean> groups = GroupManager.getGroups(app());
		// The contact array, group array and group-member map are built separately and joined into
		// one JSON document.
		String json = manager.convertJsonBackUp(manager.convertJsonContacts(Arrays.asList(card)),
				manager.convertJsonGroups(groups), manager.convertJsonGroupsID(groups));

		HashMap<String, Object> map = manager.parseJson(new JSONObject(json));
		CloudContactorBean back = ((List<CloudContactorBean>) map.get("contact_list_map")).get(0);
		assertEquals(String.valueOf(zhang), back.getId());
		assertEquals("张三", back.getName());
		assertEquals("13800000001", back.getMobile());
		assertEquals("a&b@example.com", back.getEmail());
		List<GroupBean> groupsBack = (List<GroupBean>) map.get("group_list_map");
		// Groups come back in the order GroupManager listed them, so the empty group is second.
		assertEquals("空组", groupsBack.get(1).getName());
		Map<String, String> members = (Map<String, String>) map.get("group_id_list_map");
		// Only the group with members gets an entry in the member map; the empty group has none.
		assertEquals(1, members.size());
		// Members are keyed by the group's index and joined with commas, here 李四's id before 张三's.
		assertEquals(li + "," + zhang, members.get(groupsBack.get(0).getIndex()));
		// An empty contact array yields null for the contact list, not an empty list.
		assertNull(manager.parseJson(new JSONObject("{\"contact_list\":[]}")).get("contact_list_map"));
	}

	@Test
	public void theTextBackupRestoresEveryFieldItWrites() throws Exception {
		Device.setUp();
		LocalBackUpManager manager = new LocalBackUpManager(app());
		CloudContactorBean card = new CloudContactorBean();
		card.setName("张三");
		card.setOffice_call("02087654321");
		card.setAddress("广州");
		// The card is written in the text form and restored into the phone's contact store, then
		// read back from there by the first listed contact's id.
		manager.recoverContanctsToLocal(manager.allContanctsString(Arrays.asList(card)));
		CloudContactorBean back = ContactManager.getPhoneContactCloudBean(app(),
				Long.valueOf(ContactManager.getAllPhoneContacts(app()).get(0).getId()));
		assertEquals("02087654321", back.getOffice_call());
		assertEquals("广州", back.getAddress());
	}

	@Test
	public void aBackupIsSentOnlyWithContentAndCountsOnlyResultZero() {
		Device.setUp();
		LocalBackUpManager manager = new LocalBackUpManager(app());
		// A blank body is refused and returns 0.
		assertEquals(0, manager.sendBackUpContancts(" ", 0));
		// With no server started the request fails and returns -1.
		assertEquals(-1, manager.sendBackUpContancts("{}", 1));
		TestSupport.startServer();
		TestSupport.login("13800138000", "s1");
		// 13800138000 with sid s1 is a registered user on the stub server, so the backup is
		// accepted and returns 1.
		assertEquals(1, manager.sendBackUpContancts("{}", 1));
		TestSupport.login("13800138000", "unknown");
		// The server does not know this sid, so the call returns -1.
		assertEquals(-1, manager.sendBackUpContancts("{}", 1));
	}
}
