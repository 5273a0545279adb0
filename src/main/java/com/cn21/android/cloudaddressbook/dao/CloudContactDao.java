/*
 * Stores and reads cloud-synced contacts in the local SQLite table cloud_contactor, scoped to the
 * phone number saved in the CLOUD_CONTACT preferences. addToDB writes one downloaded file's
 * contacts and marks that file as downloaded in cloud_file within the same transaction. The other
 * methods update, look up, search and delete those rows. Every method takes Contants.LOCK_CLOUD,
 * so all instances share one lock around the static helper. Each method fetches a database from
 * the helper, sets it into the shared db field and calls closeDB before it returns.
 */
package com.cn21.android.cloudaddressbook.dao;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cn21.android.cloudaddressbook.model.CloudContactorBean;
import com.cn21.android.cloudaddressbook.utils.Contants;
import com.cn21.android.cloudaddressbook.utils.Tools;

import java.util.ArrayList;
import java.util.List;

/*
 * 同步通讯录 
 */
public class CloudContactDao {

	/**
	 * Log tag for the debug lines written by the list queries and deleteRecord.
	 */
	private static final String TAG = CloudContactDao.class.getSimpleName();
	
	/**
	 * Assigned in the constructor and used by most queries; hasRecord names the cloud_contactor
	 * table directly instead.
	 */
	private String TABLE_NAME;
	/**
	 * Shared by every method: each one reassigns it at its start and closes it at its end, so
	 * calls must not overlap, which the common lock ensures.
	 */
	protected SQLiteDatabase db;
	/**
	 * Static but replaced by each constructor call, so the most recently built instance decides
	 * which helper all instances use.
	 */
	protected static DatabaseHelper dbHelper;
	private Context mContext;
	/**
	 * Read once in the constructor; if the saved number changes later, this instance keeps
	 * filtering by the old value. It is the empty string when nothing is saved.
	 */
	private String mAccount;
	
	/*通讯录字段*/
	public final static String ID = "_id";
	public final static String NAME = "name";
	/**
	 * The search in getAllCloudContactList(String) runs LIKE against this column, which holds the
	 * pinyin form of the name.
	 */
	public final static String INDEX = "pingyin";
	public final static String MOBILE1 = "mobile1";
	public final static String MOBILE2 = "mobile2";
	public final static String MOBILE3 = "mobile3";
	public final static String OFFICE_CALL = "office_call";
	public final static String HOME_CALL = "home_call";
	public final static String OTHER_CALL = "other_call";
	public final static String MAILBOX1 = "mailbox1";
	public final static String IM1 = "im1";
	public final static String MAILBOX2 = "mailbox2";
	public final static String IM2 = "im2";
	public final static String WEIBO1 = "weibo1";
	public final static String WEIBO2 = "weibo2";
	public final static String WEIBO3 = "weibo3";
	public final static String COMPANY = "company";
	/**
	 * Maps to the column "post"; addToDB uses its own local index named POST for the same column.
	 */
	public final static String POAST = "post";
	public final static String DEPARTMENT = "department";
	public final static String ADDRESS = "address";
	public final static String NOTES = "notes";
	public final static String FILE_ID = "file_id";
	/**
	 * Unlike the other column names this one is not final; the methods here write the literal
	 * "account" or use the field mAccount instead.
	 */
	public static String ACCOUNT = "account";
	
	/**
	 * The helper is built with null name and factory and version 0, so table setup depends
	 * entirely on DatabaseHelper.
	 */
	public CloudContactDao(Context context) {
		
		dbHelper = new DatabaseHelper(context, null, null, 0);
		TABLE_NAME = "cloud_contactor";
		mContext = context;
		/* 获取本地保存的手机号码 */
		mAccount = mContext.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE).getString("MOBILE_NUM", "");
	}
		
	/**
	 * 添加通讯录记录到数据库
	 * @param beanList
	 * @param fileId
	 * @return
	 */
	public boolean addToDB(List<CloudContactorBean> beanList, String fileId) {
		// Stays 0 when beanList is empty, so the method then returns false even though the
		// transaction commits and the file is still flagged as downloaded.
		long rs=0;
		
		// The commit, the rollback and the closing of db all happen inside this lock, so no other
		// caller can reopen or close db in between.
		synchronized (Contants.LOCK_CLOUD) {
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				// The InsertHelper compiles one insert statement for the table and reuses it for
				// every bean. The indexes below are looked up once and reused on each pass.
				DatabaseUtils.InsertHelper insert = new DatabaseUtils.InsertHelper(db, TABLE_NAME);
				// These locals hide the static column-name constants of the same names. Inside
				// this block ID, NAME and the others are binding positions, not strings.
				final int ID = insert.getColumnIndex("_id");
				final int NAME = insert.getColumnIndex("name");
				final int MOBILE1 = insert.getColumnIndex("mobile1");
				final int MOBILE2 = insert.getColumnIndex("mobile2");
				final int MOBILE3 = insert.getColumnIndex("mobile3");
				final int OFFICE_CALL = insert.getColumnIndex("office_call");
				final int HOME_CALL = insert.getColumnIndex("home_call");
				final int OTHER_CALL = insert.getColumnIndex("other_call");
				final int MAILBOX1 = insert.getColumnIndex("mailbox1");
				final int IM1 = insert.getColumnIndex("im1");
				final int MAILBOX2 = insert.getColumnIndex("mailbox2");
				final int IM2 = insert.getColumnIndex("im2");
				final int WEIBO1 = insert.getColumnIndex("weibo1");
				final int WEIBO2 = insert.getColumnIndex("weibo2");
				final int WEIBO3 = insert.getColumnIndex("weibo3");
				final int COMPANY = insert.getColumnIndex("company");
				final int POST = insert.getColumnIndex("post");
				final int DEPARTMENT = insert.getColumnIndex("department");
				final int ADDRESS = insert.getColumnIndex("address");
				final int NOTES = insert.getColumnIndex("notes");
				final int FILE_ID = insert.getColumnIndex("file_id");
				final int INDEX = insert.getColumnIndex("pingyin");
				final int ACCOUNT = insert.getColumnIndex("account");
				
				for (CloudContactorBean bean : beanList) {
					// An IllegalArgumentException is not the caught SQLException, so it leaves the
					// method. Because setTransactionSuccessful has not run, the finally block
					// rolls back any rows already inserted.
					if (bean.getId() == null || bean.getId().trim().equals("") || fileId.length() < 0) {
						throw new IllegalArgumentException("联系人ID不能为空");
					}
					try {
						// Clears the previous bean's bindings, so a field whose getter returns
						// null is not left with the last contact's value.
						insert.prepareForInsert();
						insert.bind(ID, bean.getId());
						insert.bind(ADDRESS, bean.getAddress());
						insert.bind(COMPANY, bean.getCompany());
						insert.bind(DEPARTMENT, bean.getDepartment());
						insert.bind(FILE_ID, fileId);
						insert.bind(HOME_CALL, bean.getHome_call());
						insert.bind(IM1, bean.getIm1());
						insert.bind(IM2, bean.getIm2());
						insert.bind(MAILBOX1, bean.getMailbox1());
						insert.bind(MAILBOX2, bean.getMailbox2());
						insert.bind(MOBILE1, bean.getMobile());
						insert.bind(MOBILE2, bean.getMobile2());
						insert.bind(MOBILE3, bean.getMobile3());
						insert.bind(NAME, bean.getName());
						insert.bind(NOTES, bean.getNotes());
						insert.bind(OFFICE_CALL, bean.getOffice_call());
						insert.bind(OTHER_CALL, bean.getOther_call());
						insert.bind(POST, bean.getPost());
						insert.bind(WEIBO1, bean.getWeibo1());
						insert.bind(WEIBO2, bean.getWeibo2());
						insert.bind(WEIBO3, bean.getWeibo3());
						// The pinyin column gets only the converted name here, while
						// updateCloudContactorById stores the pinyin followed by the raw name.
						insert.bind(INDEX, Tools.converterToPinYin(bean.getName()));
						insert.bind(ACCOUNT, mAccount);
						
						// execute returns the new row id, or -1 when the insert fails, for example
						// on a duplicate _id.
						rs = insert.execute();
					} catch (Exception e) {
						e.printStackTrace();
						// Any failure inside binding or executing is folded into -1 so the check
						// below treats it like a rejected insert.
						rs = -1;
					}
					// A contact that cannot be stored fails the whole download, so the file is
					// not marked downloaded with contacts missing.
					if (rs < 0) {
						// Caught by the outer handler, so the caller gets false rather than an
						// exception. For example, with three beans where the second fails, the
						// first insert is rolled back and the method returns false.
						throw new SQLException("联系人保存失败：" + bean.getId());
					}
				}
				
				/* 同步完成,更新文件下载标识是否完成标志位 */
				db.execSQL("update cloud_file set down_flag=? where file_id=? and account=?", new String []{"1", fileId, mAccount});
				// Only reached once every bean is inserted and the cloud_file flag is set. Without
				// this call endTransaction discards the inserts and the flag together.
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				e.printStackTrace();
			} finally {
				// Ends the transaction whether or not it was marked successful, then closes the
				// connection that addToDB opened.
				db.endTransaction();
				closeDB();
			}
			// True only when the last insert produced a positive row id. A failure leaves -1 and
			// an empty list leaves 0, both giving false.
			return (rs > 0);
		}
	}
	
	/**
	 * 保存或修改一个联系人
	 * @param bean
	 * @return 保存或修改是否成功
	 */
	public synchronized boolean updateCloudContactorById(CloudContactorBean bean) {
		// Rows touched by the update. It stays 0 when no row matches the account and _id, and then
		// the method returns false without inserting anything.
		long rs = 0;
		ContentValues contentValue = new ContentValues();
		contentValue.put(ADDRESS, bean.getAddress());
		contentValue.put(COMPANY, bean.getCompany());
		contentValue.put(DEPARTMENT, bean.getDepartment());
		contentValue.put(HOME_CALL, bean.getHome_call());
		contentValue.put(IM1, bean.getIm1());
		contentValue.put(IM2, bean.getIm2());
		contentValue.put(MAILBOX1, bean.getMailbox1());
		contentValue.put(MAILBOX2, bean.getMailbox2());
		contentValue.put(MOBILE1, bean.getMobile());
		contentValue.put(MOBILE2, bean.getMobile2());
		contentValue.put(MOBILE3, bean.getMobile3());
		contentValue.put(NAME, bean.getName());
		contentValue.put(NOTES, bean.getNotes());
		contentValue.put(OFFICE_CALL, bean.getOffice_call());
		contentValue.put(OTHER_CALL, bean.getOther_call());
		contentValue.put(POAST, bean.getPost());
		contentValue.put(WEIBO1, bean.getWeibo1());
		contentValue.put(WEIBO2, bean.getWeibo2());
		contentValue.put(WEIBO3, bean.getWeibo3());
		// The search column is rebuilt from the new name, with the raw name appended after its
		// pinyin.
		contentValue.put(INDEX, Tools.converterToPinYin(bean.getName())+bean.getName());
		
		// The method is synchronized on this instance and also takes the global lock, since other
		// instances share db and dbHelper.
		synchronized (Contants.LOCK_CLOUD) {
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				String whereClause = "account=? and _id=?";
				String []whereArgs = new String[] {mAccount, bean.getId()};
				rs = db.update(TABLE_NAME, contentValue, whereClause, whereArgs);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				// Rethrown after the finally block rolls back and closes db, so callers see
				// database errors rather than false.
				throw e;
			} finally {
				db.endTransaction();
				closeDB();
			}
		}
		return (rs > 0);
	}
	
	/**
	 * 根据文件id判断增量数据是否已经存在
	 * @param fileIds
	 * @return
	 */
	public synchronized boolean[] hasRecord(String... fileIds) {
		// Returns one flag per fileId, in argument order. For example, ("a","b") where only "a"
		// has rows gives [true, false].
		synchronized (Contants.LOCK_CLOUD) {
			Cursor c = null;
			boolean[] flag = new boolean[fileIds.length];
			int i = 0;
			try {
				db = dbHelper.getReadableDatabase();
				for(String fileId : fileIds) {
					String selection = "account=? and file_id=?";
					String[] selectionArgs = new String[]{mAccount, fileId};
					c = db.query("cloud_contactor", null, selection, selectionArgs, null, null, null);
					// Any row for this account and file counts; the query fetches every column
					// just to count rows.
					if(c.getCount() > 0) {
						flag[i] = true;
					}else{
						flag[i] = false;
					}
					i++;
				}
			} catch(Exception e) {
				/* 查询出错时返回已得到的结果 */
			} finally {
				if(c != null) {
					c.close();
				}
				closeDB();
			}
			return flag;
		}
	}
	
	/**
	 * Returns the inverse of hasRecord: true for a fileId only when no cloud_contactor row exists
	 * for it under the current account.
	 */
	public synchronized boolean[] downRecord(String... fileIds) {
		// Same query as hasRecord with the result negated, but without a try block, so a failing
		// query leaves the method with an exception.
		synchronized (Contants.LOCK_CLOUD) {
			db = dbHelper.getReadableDatabase();
			boolean[] flag = new boolean[fileIds.length];
			int i = 0;
			for(String fileId: fileIds) {
				String selection = "account=? and file_id=?";
				String[] selectionArgs = new String[]{mAccount, fileId};
				Cursor c = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
				if(c.getCount() > 0) {
					flag[i] = false;
				} else {
					flag[i] = true;
				}
				i++;
				// Each cursor is closed inside the loop before the next query reuses the variable.
				c.close();
			}
			closeDB();
			return flag;
		}
	}
	
	/**
	 * 根据id获取联系人
	 * @param id
	 * @return
	 */
	public synchronized CloudContactorBean getCloudContactById(String id) {
		synchronized (Contants.LOCK_CLOUD) {
			db = dbHelper.getReadableDatabase();
			CloudContactorBean bean = null;
			// Matches on _id only, not on account, so a row stored under another account with this
			// id can be returned.
			String selection = " _id=?";
		
			String []selectionArgs = new String[] {id};
			Cursor c = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
			// Only the first matching row is used; null is returned when none matches.
			if(c.moveToNext()) {
				bean = new CloudContactorBean();
				bean.setAddress(c.getString(c.getColumnIndex("address")));
				bean.setDepartment(c.getString(c.getColumnIndex("department")));
				bean.setHome_call(c.getString(c.getColumnIndex("home_call")));
				bean.setId(c.getString(c.getColumnIndex("_id")));
				bean.setIm1(c.getString(c.getColumnIndex("im1")));
				bean.setIm2(c.getString(c.getColumnIndex("im2")));
				bean.setMailbox1(c.getString(c.getColumnIndex("mailbox1")));
				bean.setMailbox2(c.getString(c.getColumnIndex("mailbox2")));
				bean.setMobile(c.getString(c.getColumnIndex("mobile1")));
				bean.setMobile2(c.getString(c.getColumnIndex("mobile2")));
				bean.setMobile3(c.getString(c.getColumnIndex("mobile3")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setNotes(c.getString(c.getColumnIndex("notes")));
				bean.setOffice_call(c.getString(c.getColumnIndex("office_call")));
				bean.setOther_call(c.getString(c.getColumnIndex("other_call")));
				bean.setPost(c.getString(c.getColumnIndex("post")));
				bean.setWeibo1(c.getString(c.getColumnIndex("weibo1")));
				bean.setWeibo2(c.getString(c.getColumnIndex("weibo2")));
				bean.setWeibo3(c.getString(c.getColumnIndex("weibo3")));
				bean.setCompany(c.getString(c.getColumnIndex("company")));
			}
			c.close();
			closeDB();
			return bean;
		}
	}
	/**
	 * 根据文件id获取云端通讯录列表对象
	 * @param fileId
	 * @return
	 */
	public synchronized List<CloudContactorBean> getCloudContactList(String fileId) {
		// The list is empty, not null, when nothing matches, because the loop below does not run
		// when moveToFirst finds no rows.
		List<CloudContactorBean> beanList = new ArrayList<CloudContactorBean>(20);
		
		synchronized (Contants.LOCK_CLOUD) {
			db = dbHelper.getReadableDatabase();
			
			Log.d(TAG, "void getCloudContactList...");
			// Filters by file only, so rows with this file_id under any account are included;
			// company and file_id are not copied into the beans.
			String selection = " file_id=? ";
			String []selectionArgs = new String[] {fileId};
			Cursor c = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
			// With no rows isAfterLast is already true, so the loop is skipped.
			c.moveToFirst();
			while(!c.isAfterLast()) {
				CloudContactorBean bean = new CloudContactorBean();
				bean.setAddress(c.getString(c.getColumnIndex("address")));
				bean.setDepartment(c.getString(c.getColumnIndex("department")));
				bean.setHome_call(c.getString(c.getColumnIndex("home_call")));
				bean.setId(c.getString(c.getColumnIndex("_id")));
				bean.setIm1(c.getString(c.getColumnIndex("im1")));
				bean.setIm2(c.getString(c.getColumnIndex("im2")));
				bean.setMailbox1(c.getString(c.getColumnIndex("mailbox1")));
				bean.setMailbox2(c.getString(c.getColumnIndex("mailbox2")));
				bean.setMobile(c.getString(c.getColumnIndex("mobile1")));
				bean.setMobile2(c.getString(c.getColumnIndex("mobile2")));
				bean.setMobile3(c.getString(c.getColumnIndex("mobile3")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setNotes(c.getString(c.getColumnIndex("notes")));
				bean.setOffice_call(c.getString(c.getColumnIndex("office_call")));
				bean.setOther_call(c.getString(c.getColumnIndex("other_call")));
				bean.setPost(c.getString(c.getColumnIndex("post")));
				bean.setWeibo1(c.getString(c.getColumnIndex("weibo1")));
				bean.setWeibo2(c.getString(c.getColumnIndex("weibo2")));
				bean.setWeibo3(c.getString(c.getColumnIndex("weibo3")));
				beanList.add(bean);
				c.moveToNext();
			}
			c.close();
			closeDB();
		}
		return beanList;
	}
	
	/**
	 * Returns every contact for the current account, including its file_id, and leaves company
	 * unset like the other list queries.
	 */
	public synchronized List<CloudContactorBean> getAllCloudContactList() {
		synchronized (Contants.LOCK_CLOUD) {
			db = dbHelper.getReadableDatabase();
		
			Log.d(TAG, "void getAllCloudContactList...");
			List<CloudContactorBean> beanList = new ArrayList<CloudContactorBean>(20);
			String selection = "account=?";
			String []selectionArgs = new String[] {mAccount};
			Cursor c = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
			c.moveToFirst();
			while(!c.isAfterLast()) {
				CloudContactorBean bean = new CloudContactorBean();
				bean.setFileId(c.getString(c.getColumnIndex("file_id")));
				bean.setAddress(c.getString(c.getColumnIndex("address")));
				bean.setDepartment(c.getString(c.getColumnIndex("department")));
				bean.setHome_call(c.getString(c.getColumnIndex("home_call")));
				bean.setId(c.getString(c.getColumnIndex("_id")));
				bean.setIm1(c.getString(c.getColumnIndex("im1")));
				bean.setIm2(c.getString(c.getColumnIndex("im2")));
				bean.setMailbox1(c.getString(c.getColumnIndex("mailbox1")));
				bean.setMailbox2(c.getString(c.getColumnIndex("mailbox2")));
				bean.setMobile(c.getString(c.getColumnIndex("mobile1")));
				bean.setMobile2(c.getString(c.getColumnIndex("mobile2")));
				bean.setMobile3(c.getString(c.getColumnIndex("mobile3")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setNotes(c.getString(c.getColumnIndex("notes")));
				bean.setOffice_call(c.getString(c.getColumnIndex("office_call")));
				bean.setOther_call(c.getString(c.getColumnIndex("other_call")));
				bean.setPost(c.getString(c.getColumnIndex("post")));
				bean.setWeibo1(c.getString(c.getColumnIndex("weibo1")));
				bean.setWeibo2(c.getString(c.getColumnIndex("weibo2")));
				bean.setWeibo3(c.getString(c.getColumnIndex("weibo3")));
				beanList.add(bean);
				c.moveToNext();
			}
			c.close();
			closeDB();
			return beanList;
		}
	}
	
	/**
	 * 根据条件搜索通信录
	 * @param searchString
	 * @return
	 */
	public synchronized List<CloudContactorBean> getAllCloudContactList(String searchString) {
		synchronized (Contants.LOCK_CLOUD) {
			db = dbHelper.getReadableDatabase();
		
			List<CloudContactorBean> beanList = new ArrayList<CloudContactorBean>();
		
			// The input is uppercased before the pattern is built; a null searchString throws
			// here.
			searchString = searchString.toUpperCase();
		
			String param = "";
			// Puts a % before each character and one after the last. For example, "ab" becomes
			// "AB" and then "%A%B%", which matches any pinyin containing A followed later by B.
			if(searchString.length() > 1) {
			
				/* 多个字符的模糊查找 */
				char []ch = searchString.toCharArray();
				Log.i(""+ searchString, "" + ch.length);
				for(int i = 0; i < ch.length; i++) {
				
					if(i == ch.length - 1) {
						param += "%" + ch[i] + "%";
						continue;
					}
					param += "%" + ch[i];
				}
			} else {
			
				/* 单个字符的模糊查找 */
				param += "%" + searchString + "%";
			}
		
			// INDEX names the pinyin column, and the pattern is passed as a bound argument rather
			// than concatenated into the SQL.
			String selection = "account=? and " + INDEX + " like ?";
			String []selectionArgs = new String[] {mAccount, param};
			Cursor c = db.query(TABLE_NAME, null, selection, selectionArgs, null, null, null);
		
			c.moveToFirst();
			while(!c.isAfterLast()) {
				CloudContactorBean bean = new CloudContactorBean();
				bean.setFileId(c.getString(c.getColumnIndex("file_id")));
				bean.setAddress(c.getString(c.getColumnIndex("address")));
				bean.setDepartment(c.getString(c.getColumnIndex("department")));
				bean.setHome_call(c.getString(c.getColumnIndex("home_call")));
				bean.setId(c.getString(c.getColumnIndex("_id")));
				bean.setIm1(c.getString(c.getColumnIndex("im1")));
				bean.setIm2(c.getString(c.getColumnIndex("im2")));
				bean.setMailbox1(c.getString(c.getColumnIndex("mailbox1")));
				bean.setMailbox2(c.getString(c.getColumnIndex("mailbox2")));
				bean.setMobile(c.getString(c.getColumnIndex("mobile1")));
				bean.setMobile2(c.getString(c.getColumnIndex("mobile2")));
				bean.setMobile3(c.getString(c.getColumnIndex("mobile3")));
				bean.setName(c.getString(c.getColumnIndex("name")));
				bean.setNotes(c.getString(c.getColumnIndex("notes")));
				bean.setOffice_call(c.getString(c.getColumnIndex("office_call")));
				bean.setOther_call(c.getString(c.getColumnIndex("other_call")));
				bean.setPost(c.getString(c.getColumnIndex("post")));
				bean.setWeibo1(c.getString(c.getColumnIndex("weibo1")));
				bean.setWeibo2(c.getString(c.getColumnIndex("weibo2")));
				bean.setWeibo3(c.getString(c.getColumnIndex("weibo3")));
				beanList.add(bean);
				c.moveToNext();
			}
			c.close();
			closeDB();
		
			return beanList;
		}
	}

	/**
	 * 根据文件id删除下载记录
	 * @param fileId
	 * @return
	 */
	public boolean deleteRecord(String fileId) {
		// Deletes from the cloud_download table, not from cloud_contactor, so the contacts
		// themselves stay in place.
		Log.d(TAG, "void deleteRecord");
		long rs=0;
		
		synchronized (Contants.LOCK_CLOUD) {
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				String sql = "";
				String[] bindArgs;
				// A fileId containing this digit sequence is deleted for all accounts; the other
				// branches limit the delete to the current account.
				if(fileId.contains("123454321")) {
					sql = "delete from cloud_download where file_id=?";
					bindArgs = new String[] {fileId};
				} else {
					if(!mAccount.equals("")) {
						sql = "delete from cloud_download where file_id=? and account =?";
						bindArgs = new String[] {fileId, mAccount};
					} else {
						// With no saved number, only rows whose account is the empty string are
						// removed, so the empty value is written into the SQL and only fileId is
						// bound.
						sql = "delete from cloud_download where file_id=? and account = '' ";
						bindArgs = new String[] {fileId};
					}
				}
				db.execSQL(sql, bindArgs);
				// execSQL returns no count, so changes() is read on the same connection to get the
				// number of rows the delete removed.
				rs = DatabaseUtils.longForQuery(db, "select changes()", null);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				throw e;
			} finally {
				db.endTransaction();
				closeDB();
			}
		}
		// False when nothing was deleted, for example when the fileId has no download row.
		return rs > 0;
	}
	
	/**
	 * 删除所有的记录
	 * @return
	 */
	public boolean deleteAllRecord() {
		// Removes only this account's contacts from cloud_contactor; other accounts' rows and the
		// cloud_download and cloud_file tables are left unchanged.
		long rs = 0;
		
		synchronized (Contants.LOCK_CLOUD) {
			try {
				db = dbHelper.getWritableDatabase();
				db.beginTransaction();
				
				String whereClause = "account=?";
				String []whereArgs = new String[] {mAccount};
				// db.delete returns the number of rows removed, so an account with no contacts
				// returns false.
				rs = db.delete(TABLE_NAME, whereClause, whereArgs);
				db.setTransactionSuccessful();
			} catch (SQLException e) {
				throw e;
			} finally {
				db.endTransaction();
				closeDB();
			}
		}
		return (rs > 0);
	}
	
	/**
	 * Closes whatever db currently holds; each method fetches db again from the helper before its
	 * next use.
	 */
	public void closeDB() {
		if (db != null) {
			db.close();
		}
	}
}
