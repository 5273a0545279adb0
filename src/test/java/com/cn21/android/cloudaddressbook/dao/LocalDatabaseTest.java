/*
 * Checks the local SQLite tables behind the cloud lists through their DAOs, switching between
 * guest and registered accounts with TestSupport so that each row's account takes effect. The
 * tests store cloud file rows and read them back by list kind and page, and track the download
 * flag across repeated stores. They also search stored cards by letters, open a database built at
 * schema version 17 and record a repeated call.
 */
package com.cn21.android.cloudaddressbook.dao;

import static com.cn21.android.cloudaddressbook.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import com.cn21.android.cloudaddressbook.R;
import com.cn21.android.cloudaddressbook.TestSupport;
import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The rules the local lists rest on: download flags, paging, search, recent calls and the schema. */
@RunWith(RobolectricTestRunner.class)
public class LocalDatabaseTest {

	/**
	 * The file's owner is 13900139000, not the logged-in user, and its share type is 2. A
	 * one-character id gets a leading zero as its modify time, so id "1" gives "01" and "12" stays
	 * "12".
	 */
	private static CloudContactFileBean file(String id, int downFlag) {
		CloudContactFileBean bean = new CloudContactFileBean();
		bean.setFileId(id);
		bean.setName("文件" + id);
		bean.setOwnerMobile("13900139000");
		bean.setShareType("2");
		bean.setLastModifyTime(id.length() < 2 ? "0" + id : id);
		bean.setDownFlag(downFlag);
		return bean;
	}

	private static List<String> ids(List<CloudContactFileBean> beans) {
		List<String> ids = new ArrayList<String>();
		for (CloudContactFileBean bean : beans) {
			ids.add(bean.getFileId());
		}
		return ids;
	}

	/**
	 * Looks the file up among the rows getDownCloudContactList returns for an empty argument, and
	 * fails the test when it is absent.
	 */
	private static int downFlag(String fileId) {
		for (CloudContactFileBean bean : new CloudContactFileDao(app()).getDownCloudContactList("")) {
			if (bean.getFileId().equals(fileId)) {
				return bean.getDownFlag();
			}
		}
		throw new AssertionError("no row for " + fileId);
	}

	@Test
	public void downloadRowsAreListedByAccount() {
		TestSupport.asGuest();
		// As the assertions below show, a row stored with "0" is listed for every account, while a
		// row stored with "-1" is listed only for the account that stored it.
		new CloudContactFileDao(app()).addOneToDB(file("1", 0), "0");
		new CloudContactFileDao(app()).addOneToDB(file("2", 0), "-1");
		assertTrue(new CloudContactFileDao(app()).isDownloadToLocal("2"));

		TestSupport.login("13800138000", "s1");
		new CloudContactFileDao(app()).addOneToDB(file("3", 0), "-1");
		assertEquals(Arrays.asList("1", "3"),
				ids(new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1)));
		// File 2 was stored by the guest, so it counts as downloaded only for the guest.
		assertFalse(new CloudContactFileDao(app()).isDownloadToLocal("2"));

		// Another registered number sees only the row listed for every account.
		TestSupport.login("13700137000", "s2");
		assertEquals(Arrays.asList("1"),
				ids(new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1)));
		TestSupport.asGuest();
		assertEquals(Arrays.asList("1", "2"),
				ids(new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1)));

		TestSupport.login("13800138000", "s1");
		// Deleting file 3's records also removes it from this account's local list.
		assertTrue(new CloudContactDao(app()).deleteRecord("3"));
		assertEquals(Arrays.asList("1"),
				ids(new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1)));
	}

	@Test
	public void downFlagOfAStoredFileFollowsTheAccounts() {
		TestSupport.login("13800138000", "s1");
		new CloudContactFileDao(app()).addOneToDB(file("7", 0), "-1");
		// Storing the same file a second time for the same account raises its flag from 0 to 1,
		// and a third store leaves it at 1.
		new CloudContactFileDao(app()).addOneToDB(file("7", 0), "-1");
		assertEquals(1, downFlag("7"));
		new CloudContactFileDao(app()).addOneToDB(file("7", 0), "-1");
		assertEquals(1, downFlag("7"));

		// A stored flag of 2 is kept when the file is stored again with 0.
		new CloudContactFileDao(app()).addOneToDB(file("8", 2), "-1");
		new CloudContactFileDao(app()).addOneToDB(file("8", 0), "-1");
		assertEquals(2, downFlag("8"));

		// The last stored copy decides: another account's copy makes this one a second download.
		new CloudContactFileDao(app()).addOneToDB(file("9", 1), "-1");
		TestSupport.asGuest();
		new CloudContactFileDao(app()).addOneToDB(file("9", 1), "-1");
		TestSupport.login("13800138000", "s1");
		new CloudContactFileDao(app()).addOneToDB(file("9", 1), "-1");
		assertEquals(2, downFlag("9"));

		// Guest, then account, then guest again also ends at 2.
		TestSupport.asGuest();
		new CloudContactFileDao(app()).addOneToDB(file("10", 1), "-1");
		TestSupport.login("13800138000", "s1");
		new CloudContactFileDao(app()).addOneToDB(file("10", 1), "-1");
		TestSupport.asGuest();
		new CloudContactFileDao(app()).addOneToDB(file("10", 1), "-1");
		assertEquals(2, downFlag("10"));
	}

	@Test
	public void cloudListsArePagedByTen() {
		TestSupport.login("13800138000", "s1");
		List<CloudContactFileBean> files = new ArrayList<CloudContactFileBean>();
		// Twelve files, ids 10 to 21, whose modify times sort the same way as their ids.
		for (int i = 10; i < 22; i++) {
			files.add(file(String.valueOf(i), 0));
		}
		new CloudContactFileDao(app()).addToDB(files, files);
		CloudContactFileDao dao = new CloudContactFileDao(app());
		// Page 1 of the isDown list holds the ten newest by modify time, newest first; page 2
		// holds the other two.
		List<String> first = ids(dao.getInitDownCloudContactList("isDown", 1));
		assertEquals(Arrays.asList("21", "20", "19", "18", "17", "16", "15", "14", "13", "12"), first);
		assertEquals(Arrays.asList("11", "10"), ids(dao.getInitDownCloudContactList("isDown", 2)));
		// The all list returns all twelve on page 1, with no cut at ten.
		assertEquals(12, dao.getInitDownCloudContactList("all", 1).size());
		// addToDB does not put the files on the local list.
		assertEquals(0, dao.getInitDownCloudContactList("isLocal", 1).size());

		TestSupport.login("13700137000", "s2");
		// Rows belong to the account that stored them, so another number sees none.
		assertEquals(0, new CloudContactFileDao(app()).getInitDownCloudContactList("isDown", 1).size());
	}

	@Test
	public void searchMatchesTheTypedLettersInOrder() {
		TestSupport.login("13800138000", "s1");
		List<CloudContactorBean> cards = new ArrayList<CloudContactorBean>();
		// The names differ in the order of their initials: 张三 and 赵小爽 have z before s, while Sam
		// Zhou has s before z.
		for (String name : new String[] { "张三", "李四", "赵小爽", "Sam Zhou" }) {
			CloudContactorBean card = new CloudContactorBean();
			card.setId("c" + cards.size());
			card.setName(name);
			cards.add(card);
		}
		assertTrue(new CloudContactDao(app()).addToDB(cards, "5"));
		List<String> found = new ArrayList<String>();
		for (CloudContactorBean card : new CloudContactDao(app()).getAllCloudContactList("zs")) {
			found.add(card.getName());
		}
		// Only the names with z and then s match "zs", in the order they were stored.
		assertEquals(Arrays.asList("张三", "赵小爽"), found);
		assertEquals(1, new CloudContactDao(app()).getAllCloudContactList("li").size());
	}

	@Test
	public void aVersion17DatabaseIsUpgradedThroughEveryLaterStep() {
		// Recreates the tables at the path 21cn_cloud_address.db from the same schema array,
		// leaving out the cloud_download table and the account, online_flag and file_id columns,
		// and marks the database as version 17 so the DAOs below have to upgrade it.
		SQLiteDatabase old = SQLiteDatabase.openOrCreateDatabase(app().getDatabasePath("21cn_cloud_address.db"), null);
		for (String sql : app().getResources().getStringArray(R.array.create_table_sql_array)) {
			if (!sql.contains("cloud_download")) {
				old.execSQL(sql.replace(", account varchar(20)", "").replace(", online_flag varchar(4)", "")
						.replace("autoincrement, file_id varchar(20),", "autoincrement,"));
			}
		}
		old.setVersion(17);
		old.close();

		TestSupport.login("13800138000", "s1");
		// The first DAO call opens and upgrades the old database; file 1, stored twice, is then
		// listed once.
		new CloudContactFileDao(app()).addOneToDB(file("1", 0), "-1");
		new CloudContactFileDao(app()).addOneToDB(file("1", 0), "-1");
		assertEquals(Arrays.asList("1"),
				ids(new CloudContactFileDao(app()).getInitDownCloudContactList("isLocal", 1)));
		CloudContactorBean card = new CloudContactorBean();
		card.setId("c1");
		card.setName("张三");
		assertTrue(new CloudContactDao(app()).addToDB(Arrays.asList(card), "1"));
		// Storing cards and hasRecord also work on the upgraded database.
		assertTrue(new CloudContactDao(app()).hasRecord("1")[0]);
	}

	@Test
	public void aRepeatedCallIsCountedOnOneRow() {
		TestSupport.login("13800138000", "s1");
		// Two calls from the same id and number, the second a day later.
		for (String time : new String[] { "2012-5-1 9:5", "2012-5-2 10:0" }) {
			RecentPeopleBean bean = new RecentPeopleBean();
			bean.setId("42");
			bean.setName("张三");
			bean.setPhoneNumber("13912345678");
			bean.setNumber(1);
			bean.setTime(time);
			new RecentPeopleDao(app()).addToDB(bean);
		}
		List<RecentPeopleBean> recent = new RecentPeopleDao(app()).getRecentPeopleBeanList();
		// Both calls land on one row, whose count reaches 2 and whose time is that of the later
		// call.
		assertEquals(1, recent.size());
		assertEquals(2, recent.get(0).getNumber());
		assertEquals("2012-5-2 10:0", recent.get(0).getTime());
	}
}
