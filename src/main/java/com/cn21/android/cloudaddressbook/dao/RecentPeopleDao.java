/*
 * Keeps a per-account list of recently used contacts in the recent_contactor table, with a use
 * count in Number. The account is read once from preferences at construction, and every query and
 * write filters on it. Each method takes the Contants.LOCK_CLOUD lock, opens the database into the
 * shared db field and closes it before returning.
 */
package com.cn21.android.cloudaddressbook.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;

import com.cn21.android.cloudaddressbook.model.RecentPeopleBean;
import com.cn21.android.cloudaddressbook.utils.Contants;

import java.util.ArrayList;
import java.util.List;

public class RecentPeopleDao {

	public static String ID = "_id";
	public static String NAME = "name";
	public static String PHOTO = "Photo";
	public static String PHONE_NUMBER = "mobile1";
	public static String NUMBER = "Number";
	public static String TIME = "Time";
	public static String FILE_ID = "File_Id";
	public static String ACCOUNT = "account";

	private String mAccount;

	protected SQLiteDatabase db;
	/**
	 * Static, so each new instance replaces the helper used by all instances.
	 */
	protected static DatabaseHelper dbHelper;
	private String TABLE_NAME;

	public RecentPeopleDao(Context context) {
		dbHelper = new DatabaseHelper(context, null, null, 0);
		TABLE_NAME = "recent_contactor";
		SharedPreferences app_prefs = context.getSharedPreferences(
				"CLOUD_CONTACT", Context.MODE_PRIVATE);
		mAccount = app_prefs.getString("MOBILE_NUM", "");
	}

	/**
	 * An existing row for this account and id has its stored Number copied into the bean and is
	 * rewritten through updateRecentPeopleBeanById, which stores Number + 1; e.g. stored 3 becomes
	 * 4. Otherwise a row is inserted with the bean's own count. Returns true only when an insert
	 * gave a positive row id, because the update path leaves rs at 0.
	 */
	public boolean addToDB(RecentPeopleBean bean) {
		long rs = 0;
		synchronized (Contants.LOCK_CLOUD) {
			try {
				db = dbHelper.getWritableDatabase();
				String where = ACCOUNT + "=? and " + ID + "=?";
				String[] values = new String[] { mAccount, bean.getId() };

				Cursor c = db.query(TABLE_NAME, null, where, values, null, null,
						null);
				if (c.getCount() != 0) {
					c.moveToFirst();
					while (!c.isAfterLast()) {
						bean.setNumber(c.getInt(c.getColumnIndex(NUMBER)));
						c.moveToNext();
					}
					// The nested call takes LOCK_CLOUD again, which Java monitors allow on the
					// same thread, and it reopens db itself.
					updateRecentPeopleBeanById(bean);
					closeDB();
				} else {
					ContentValues contentValue = new ContentValues();
					contentValue.put(ID, bean.getId());
					contentValue.put(NAME, bean.getName());
					contentValue.put(PHONE_NUMBER, bean.getPhoneNumber());
					contentValue.put(NUMBER, bean.getNumber());
					contentValue.put(TIME, bean.getTime());
					contentValue.put(FILE_ID, bean.getFileId());
					contentValue.put(ACCOUNT, mAccount);
					rs = db.insert(TABLE_NAME, null, contentValue);
				}
				c.close();
			} catch (SQLException ex) {
				throw ex;
			} finally {
				closeDB();
			}
			return rs > 0 ? true : false;
		}
	}

	/**
	 * Writes id, name, phone, time, file id and a Number one above the bean's value to the row
	 * matching the current account and the bean's id. Returns true when at least one row changed.
	 */
	public boolean updateRecentPeopleBeanById(RecentPeopleBean bean) {
		ContentValues contentValue = new ContentValues();
		contentValue.put(ID, bean.getId());
		contentValue.put(NAME, bean.getName());
		contentValue.put(PHONE_NUMBER, bean.getPhoneNumber());
		contentValue.put(NUMBER, bean.getNumber() + 1);
		contentValue.put(TIME, bean.getTime());
		contentValue.put(FILE_ID, bean.getFileId());

		long rs = 0;
		synchronized (Contants.LOCK_CLOUD) {
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				String where = ACCOUNT + "=? and " + ID + "=?";
				String[] values = new String[] { mAccount, bean.getId() };
				rs = db.update(TABLE_NAME, contentValue, where, values);
				db.setTransactionSuccessful();
			} catch (SQLException ex) {
				throw ex;
			} finally {
				db.endTransaction();
				closeDB();
			}
			return rs > 0 ? true : false;
		}
	}

	/**
	 * Returns this account's rows with the newest Time first. On an empty result the cursor is
	 * already after the last row, so an empty list is returned.
	 */
	public synchronized List<RecentPeopleBean> getRecentPeopleBeanList() {
		List<RecentPeopleBean> beanList = new ArrayList<RecentPeopleBean>();

		synchronized (Contants.LOCK_CLOUD) {
			db = dbHelper.getReadableDatabase();

			String where = ACCOUNT + "=?";
			String[] values = new String[] { mAccount };
			Cursor c = db.query(TABLE_NAME, null, where, values, null, null,
					"Time DESC");
			c.moveToFirst();
			while (!c.isAfterLast()) {

				RecentPeopleBean bean = new RecentPeopleBean();
				bean.setId(c.getString(c.getColumnIndex(ID)));
				bean.setFileId(c.getString(c.getColumnIndex(FILE_ID)));
				bean.setName(c.getString(c.getColumnIndex(NAME)));
				bean.setNumber(c.getInt(c.getColumnIndex(NUMBER)));
				bean.setPhoneNumber(c.getString(c.getColumnIndex(PHONE_NUMBER)));
				bean.setFileId(c.getString(c.getColumnIndex(FILE_ID)));
				bean.setTime(c.getString(c.getColumnIndex(TIME)));
				beanList.add(bean);
				c.moveToNext();
			}
			c.close();
			closeDB();
			return beanList;
		}
	}

	/**
	 * Deletes every row of the current account only; returns true when any were removed.
	 */
	public boolean deleteRecord() {
		long rs = 0;
		synchronized (Contants.LOCK_CLOUD) {
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();

				String where = ACCOUNT + "=?";
				String[] values = new String[] { mAccount };
				rs = db.delete(TABLE_NAME, where, values);
				db.setTransactionSuccessful();
			} catch (SQLException ex) {
				throw ex;
			} finally {
				db.endTransaction();
				closeDB();
			}
		}
		return rs > 0 ? true : false;
	}

	public void closeDB() {
		if (db != null) {
			db.close();
		}
	}
}
