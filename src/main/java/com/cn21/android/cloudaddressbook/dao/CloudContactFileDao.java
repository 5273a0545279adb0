/*
 * Keeps a local SQLite cache of cloud address-book file records in the cloud_file table and a
 * per-account download log in cloud_download, keyed by file id and by the mobile number read from
 * preferences at construction. Most writers get the database from the shared helper, do their work
 * in a transaction and close it in a finally block. The list readers map each cursor row into a
 * CloudContactFileBean with the same set of columns. addOneToDB calls getCloudContactFileBean with
 * its own open handle, and calls isDownloadToLocal while its transaction is still open; both calls
 * take Contants.LOCK_CLOUD again, which Java monitors allow for the same thread. The log flags
 * '0', '1' and '2' written by addOneToDB are the values getInitDownCloudContactList filters on
 * when it lists local copies.
 */
package com.cn21.android.cloudaddressbook.dao;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.util.Log;

import com.cn21.android.cloudaddressbook.model.CloudContactFileBean;
import com.cn21.android.cloudaddressbook.ui.MainActivity;
import com.cn21.android.cloudaddressbook.utils.Contants;

import java.util.ArrayList;
import java.util.List;

/**
 * DAO for the cloud_file table and the cloud_download table. Each method reassigns the shared db
 * field and most close it on exit. Readers and writers serialize on Contants.LOCK_CLOUD.
 */
public class CloudContactFileDao {
	private static final String TAG = CloudContactFileDao.class.getSimpleName();
	/**
	 * Static, so each new DAO replaces the helper for every instance, and every method here reads
	 * it at call time.
	 */
	protected static DatabaseHelper dbHelper;
	/**
	 * Shared between calls on the same instance, so a second call running at once could swap or
	 * close the handle of the first; each method here touches it only while it holds
	 * Contants.LOCK_CLOUD.
	 */
	protected SQLiteDatabase db;
    /**
     * Static and overwritten on every construction; addToDB and addOneToDB use it to read the
     * CLOUD_CONTACT preferences.
     */
    public static Context ctx;
    public static boolean[] flag;
    private String TABLE_NAME ;
    private String TABLE_NAME_DOWNLOAD;

    /**
     * 云通讯录数据库表字段名称
     */
    public static final String ID = "_id";
    public static final String NAME = "name";
    public static final String OWNER = "owner"; // 空间拥有者
    public static final String OWNER_MOBILE = "owner_mobile"; // 空间拥有者手机号
    public static final String CARDS = "cards";// 云通讯录卡片张数
    public static final String PROPERTY = "property"; // 云通讯录卡片属性
    public static final String DESC = "desc";// 描述
    public static final String FILE_SIZE = "file_size";// 文件大小
    public static final String CREATE_TIME = "create_time";  // 创建时间
    public static final String MODIFY_TIME = "modify_time";  // 最后修改时间
    public static final String ONLINE_FLAG = "online_flag";//本地缓存中是否有在线查看过的联系人
    public static final String CLOUD = "cloud";// 云端记录标志
    public static final String CODOWN_COUNT = "codown_countunt";  // 共同下载数
    public static final String SHARE_TYPE = "share_type"; // 文件共享类型
    public static final String SHARE_COUNT = "share_count";  //群共享人数
    public static final String MYCLOUD = "my_cloud"; // 1属于自己的云通讯录，0为他人的，2为他人的且共享类型不是2或5
    public static final String DOWN_FLAG = "down_flag"; // 下载标志
    public static final String FILE_ID = "file_id";
    public static final String ACCOUNT = "account";
    
    /**
     * Static and shared by all instances; addToDB, getCloudContactList and
     * getInitDownCloudContactList set it to true, and nothing in this class sets it back to false.
     */
    public static boolean titleStatus = false;
    public CloudContactFileDao(Context context) {
        dbHelper = new DatabaseHelper(context, null, null, 0);
        ctx = context;
        TABLE_NAME = "cloud_file";
        TABLE_NAME_DOWNLOAD = "cloud_download";
    	// The account is read once, with '' as the default when no number is stored, so this
    	// instance does not see later changes to the preference.
    	SharedPreferences sp = context.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
    	mAccount = sp.getString("MOBILE_NUM", "");
    }
    /**
     * 
     * @param list  要写入的云通讯录列表
     * @param listAll 全部云通讯录列表
     * @return
     */

    public boolean addToDB(List<CloudContactFileBean> list,List<CloudContactFileBean> listAll) {
	    // Replaces the cached list in one transaction: it deletes first, then inserts each bean
	    // with CLOUD '0'. A blank file id throws IllegalArgumentException, which is not caught
	    // here, so endTransaction runs without setTransactionSuccessful and the delete and all
	    // earlier inserts roll back.
	    Log.d(TAG, dbHelper.toString());
	    long rs = 0;  
	    synchronized (Contants.LOCK_CLOUD) 
	    {
	            try {
	        		db = dbHelper.getWritableDatabase();
	        		db.beginTransaction();
	        		// The delete removes every row whose file_id does not start with '123454321',
	        		// for all accounts and not only mAccount; rows with that prefix survive the
	        		// refresh.
	        		String sqlws = " "+FILE_ID+" not like '123454321%'";
	        		db.delete(TABLE_NAME, sqlws, null);
	        		for(CloudContactFileBean bean : list)
	        		{
		                if ((bean.getFileId() == null || bean.getFileId().trim().equals("")))
		                    throw new IllegalArgumentException("ID不能为空");
		    			ContentValues contentValue = new ContentValues();
		    			contentValue.put(NAME, bean.getName());
		    			contentValue.put(OWNER, bean.getOwner());
		    			contentValue.put(OWNER_MOBILE, bean.getOwnerMobile());
		                contentValue.put(CARDS, bean.getCards());
		    			contentValue.put(PROPERTY, bean.getProperty());
		    			contentValue.put(DESC, bean.getDesc());
		    			contentValue.put(SHARE_TYPE, bean.getShareType());
		    			contentValue.put(CODOWN_COUNT, bean.getDownloadNum());
		    			contentValue.put(FILE_SIZE, bean.getFileSize());
		    			contentValue.put(SHARE_COUNT, bean.getShareCount());
		    			contentValue.put(CREATE_TIME, bean.getCreateTime());
		    			contentValue.put(MODIFY_TIME, bean.getLastModifyTime());
		    			contentValue.put(CLOUD,"0");
                        contentValue.put(ACCOUNT, mAccount);
		    			contentValue.put(FILE_ID, bean.getFileId());
			    		// The number is re-read on each pass with '0' as the default rather than
			    		// taken from mAccount, so when no number is stored a bean counts as the
			    		// user's own only if its owner mobile is literally '0'.
			    		SharedPreferences setting = ctx.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
				    	String ownerMobile = setting.getString("MOBILE_NUM", "0");
				    	// Own files get '1'. Another owner's file gets '0' here, then '2' below
				    	// unless its share type is '2' or '5'. For example, share type '3' from
				    	// another owner ends as '2', and share type '5' from another owner stays
				    	// '0'.
				    	if(ownerMobile.equals(bean.getOwnerMobile()))
				    	{
				    			contentValue.put(MYCLOUD, "1");
				    	}
				    	else
				    	{
				    		contentValue.put(MYCLOUD, "0");
				    	}
				    	if(!ownerMobile.equals(bean.getOwnerMobile())&&!"2".equals(bean.getShareType())&&!"5".equals(bean.getShareType()))
				    	{
				    		contentValue.put(MYCLOUD, "2");
				    		if(!titleStatus)
				    		titleStatus=true;
				    	}
				    	// rs keeps only the row id of the last insert, and insert gives -1 on
				    	// failure, so the result reflects the last bean. An empty list leaves rs
				    	// at 0 and returns false even though the delete commits.
				    	rs = db.insert(TABLE_NAME, null, contentValue);
	        		}
	        		db.setTransactionSuccessful();
	            } catch (SQLException s) {
	                // Rethrown unchanged; the finally block still ends the transaction without
	                // success and closes the database.
	                throw s;
	            } finally {
	                db.endTransaction();
	                closeDB();
	            }
	        return rs > 0;
	    }
    }
    /**
     * 添加或更新一条云通讯录记录，并写入下载记录表
     * @param bean 云通讯录记录
     * @param up_flag  为"0"时下载记录不区分账号
     * @return
     */
    public boolean addOneToDB(CloudContactFileBean bean,String up_flag) {
	    // Inserts or updates one record for the current account, then logs the file in
	    // cloud_download if this account has no log row for it yet, with both writes in one
	    // transaction. up_flag must be non-null because equals is called on it.
	    long rs = 0;  
	    synchronized (Contants.LOCK_CLOUD) {
            try {
    		db = dbHelper.getWritableDatabase();
    		db.beginTransaction();
    		
            // The blank-id check runs after beginTransaction, so the exception leaves through
            // finally, which ends the transaction unsuccessfully and closes the database.
            if ((bean.getFileId() == null || bean.getFileId().trim().equals("")))
                throw new IllegalArgumentException("ID不能为空");
            
            //先查是否有该条记录
    	    String sql = "account=? and file_id=?";
    	    String[] params = new String[]{ mAccount, bean.getFileId() };
    		// The existence check is scoped to the current account and the file id.
    		Cursor cur = db.query(TABLE_NAME, null, sql, params, null, null, null);
    	    if (cur.getCount() == 0) {
    	    	Log.d(TAG, "add ont to db,insert");
    	    	cur.close();
    			ContentValues contentValue = new ContentValues();
    			contentValue.put(NAME, bean.getName());
    			contentValue.put(OWNER, bean.getOwner());
    			contentValue.put(OWNER_MOBILE, bean.getOwnerMobile());
                contentValue.put(CARDS, bean.getCards());
    			contentValue.put(PROPERTY, bean.getProperty());
    			contentValue.put(DESC, bean.getDesc());
    			contentValue.put(SHARE_TYPE, bean.getShareType());
    			contentValue.put(CODOWN_COUNT, bean.getDownloadNum());
    			contentValue.put(FILE_SIZE, bean.getFileSize());
    			contentValue.put(SHARE_COUNT, bean.getShareCount());
    			contentValue.put(CREATE_TIME, bean.getCreateTime());
    			contentValue.put(MODIFY_TIME, bean.getLastModifyTime());
    			// New rows get CLOUD '1', where addToDB writes '0', and ONLINE_FLAG is left unset.
    			contentValue.put(CLOUD,"1");
                contentValue.put(ACCOUNT, mAccount);
    			contentValue.put(FILE_ID, bean.getFileId());
    			contentValue.put(DOWN_FLAG, bean.getDownFlag());
    	    	rs = db.insert(TABLE_NAME, null, contentValue);
    	    } else {
    	    	
    	    	cur.close();
    	    	// Looks the row up by file_id alone across all accounts, reusing this open handle.
    	    	// When several rows share the id the last cursor row wins, so bean_local may
    	    	// belong to another account. It cannot be null here, because the account-scoped
    	    	// query above just found a row.
    	    	CloudContactFileBean bean_local = getCloudContactFileBean(db, bean.getFileId());
    			ContentValues contentValue = new ContentValues();
    			contentValue.clear();
    			
    			SharedPreferences settings = ctx.getSharedPreferences("CLOUD_CONTACT", Context.MODE_PRIVATE);
    			// The isCloudOnlineView preference is used once: when it is set it is cleared
    			// here, even if no branch below runs an update, in which case the '0' is never
    			// written.
    			boolean isCloudOnlineView = settings.getBoolean("isCloudOnlineView",false);
    			contentValue.clear();
    			if(isCloudOnlineView)
    			{
    				contentValue.put(ONLINE_FLAG, "0");
    				
    				SharedPreferences.Editor editor = settings.edit();
    				editor.putBoolean("isCloudOnlineView", false);
    				editor.commit();
    			}
    			else{
    				contentValue.put(ONLINE_FLAG, "");
    			}
                
    			// With stored flag 1 the outcome depends on whether mAccount and the stored
    			// account are empty or equal. With flag 2 nothing is written, rs stays 0 and the
    			// method returns false.
    			if (bean_local.getDownFlag() == 1) {
    				// 本地记录与当前账号一致（同为游客或同一账号）时不做更新
    				if ((mAccount.equals("") && bean_local.getAccount().equals("")) 
    						|| (!mAccount.equals("") && !bean_local.getAccount().equals("") && bean_local.getAccount().equals(mAccount)) ) {
    					
    				} else if (!mAccount.equals("") && (bean_local.getAccount() == null || bean_local.getAccount().equals(""))) {
    		    		// A logged-in user over a row with no account claims it with flag 2,
    		    		// updating only the row that matches mAccount and the file id.
    		    		contentValue.put(DOWN_FLAG, "2");
                        contentValue.put(ACCOUNT, mAccount);
		    			sql= "account=? and file_id=?";
		    			params = new String[]{ mAccount, bean.getFileId() };
		                rs = db.update(TABLE_NAME, contentValue,sql,params);
    				} else if (mAccount.equals("") && (bean_local.getAccount() != null && !bean_local.getAccount().equals(""))) {
    		    		// A guest over a row owned by an account sets flag 2 on every row with
    		    		// this file id and leaves ACCOUNT as stored.
    		    		contentValue.put(DOWN_FLAG, "2");
    		    		sql= "file_id=?";
    		    		params = new String[]{ bean.getFileId() };
    		    		rs = db.update(TABLE_NAME, contentValue,sql,params);
    				} else if (!mAccount.equals("") && !bean_local.getAccount().equals("") && !bean_local.getAccount().equals(mAccount)) {
    		    		// Two different non-empty accounts: the flag goes back to 1 and ACCOUNT is
    		    		// set to mAccount on the row matching mAccount and the id.
    		    		contentValue.put(DOWN_FLAG, "1");
                        contentValue.put(ACCOUNT, mAccount);
		    			sql= "account=? and file_id=?";
		    			params = new String[]{ mAccount, bean.getFileId() };
		                rs = db.update(TABLE_NAME, contentValue,sql,params);
    				}
    			} else if (bean_local.getDownFlag() == 2) {
    				// 下载标志为2时不做更新
    			} else {
    	    		// Any other stored flag, such as 0, becomes 1 on every row with this file id.
    	    		// ACCOUNT is stamped only when a number is stored, so guests leave it
    	    		// unchanged.
    	    		contentValue.put(DOWN_FLAG, "1");
    	    		if (mAccount != null && !mAccount.equals(""))
    	    		contentValue.put(ACCOUNT, mAccount);
    	    		sql= "file_id=?";
    	    		params = new String[]{ bean.getFileId() };
    	    		rs = db.update(TABLE_NAME, contentValue,sql,params);
    			}
    	    }

	        //判断是否存在下载的记录
	        if (!isDownloadToLocal(bean.getFileId())){
	        	Log.d(TAG, "插入到下载记录表");
            	ContentValues cv = new ContentValues();
            	cv.put(FILE_ID, bean.getFileId());
            	// up_flag '0' gives a row with no account and flag '0', which the local listing
            	// shows to everyone. Otherwise a guest (MainActivity.guest == 0) gets flag '1'
            	// with no account, and a logged-in user gets flag '2' with their number. These
            	// match the isLocal filter in getInitDownCloudContactList.
            	if (up_flag.equals("0")) {
                	cv.put(ACCOUNT, "");
                	cv.put("flag", "0");
            	} else {
                	if (MainActivity.guest == 0) {
                    	cv.put(ACCOUNT, "");
                    	cv.put("flag", "1");
                	} else {
                    	cv.put(ACCOUNT, mAccount);
                    	cv.put("flag", "2");
                	}
            	}
            	// The result of this insert is ignored; the return value comes only from the
            	// insert or update of the cached record.
            	db.insert(TABLE_NAME_DOWNLOAD,null, cv);
	        }
            db.setTransactionSuccessful();
	        } catch (SQLException s) {
	            throw s;
	        } finally {
	            db.endTransaction();
	            closeDB();
	        }
	    return rs > 0;
	    }
    }
    
    /**
     * 从下载表 判断是否存在相应的记录
     * true:存在 false:不存在
     */
    public boolean isDownloadToLocal(String fileid) {
	    // True when the download log holds a row for the current account and this file id. Guest
	    // rows, written with an empty account, match only while mAccount is also empty. The
	    // database is opened but not closed, so this can run inside the transaction of addOneToDB
	    // without ending it.
	    boolean bln = false;  
	    synchronized (Contants.LOCK_CLOUD) 
	    {
	    String sql = "account=? and file_id=?";
	    String[] params = new String[]{ mAccount, fileid };
		db = dbHelper.getReadableDatabase();
		Cursor cur = db.query(TABLE_NAME_DOWNLOAD, null, sql, params, null, null, null);
    	    if (cur.moveToFirst()) 
    	    {
    	        bln = true;
    	    }
    	    cur.close();
    	    return bln;
	    }
    }
    
    
    /**
     * 删除云通讯录的记录
     * @param fileid
     * @return
     */
    public boolean deleteRecordBean(String fileid)
    {
	    // Deletes only the current account's row for this id, without a transaction, and leaves
	    // the download log untouched; the result is true when at least one row was removed.
	    long rs = 0;  
	    synchronized (Contants.LOCK_CLOUD) 
	    {
	            try {
		    		db = dbHelper.getWritableDatabase();
		            rs = db.delete(TABLE_NAME, "account=? and file_id=?", new String[]{mAccount, fileid});
	            } catch (SQLException s) {
	                throw s;
	            } finally {
	                closeDB();
	            }
	        return rs > 0;
	    }
    }
    
    /**
     * 根据文件ID更新云通讯录记录
     * @param bean
     * @return
     */
    public boolean updateCloudContactFileById(CloudContactFileBean bean){
    	// Overwrites the descriptive columns and DOWN_FLAG of the current account's row with this
    	// file id; CLOUD, MYCLOUD, ONLINE_FLAG and ACCOUNT keep their stored values. The values
    	// are filled before the lock because they use only the bean.
    	ContentValues contentValue = new ContentValues();
    	contentValue.put(NAME, bean.getName());
		contentValue.put(OWNER, bean.getOwner());
		contentValue.put(OWNER_MOBILE, bean.getOwnerMobile());
        contentValue.put(CARDS, bean.getCards());
		contentValue.put(PROPERTY, bean.getProperty());
		contentValue.put(DESC, bean.getDesc());
		contentValue.put(CODOWN_COUNT, bean.getDownloadNum());
		contentValue.put(FILE_SIZE, bean.getFileSize());
		contentValue.put(SHARE_COUNT, bean.getShareCount());
		contentValue.put(CREATE_TIME, bean.getCreateTime());
		contentValue.put(MODIFY_TIME, bean.getLastModifyTime());
		contentValue.put(SHARE_TYPE, bean.getShareType());
		contentValue.put(DOWN_FLAG, bean.getDownFlag());
	    long rs = 0;  
	    synchronized (Contants.LOCK_CLOUD) 
	    {
            try {
	    		db = dbHelper.getWritableDatabase();
	    		db.beginTransaction();
	    	    String sql = "account=? and file_id=?";
	    	    String[] params = new String[]{ mAccount, bean.getFileId() };
                // rs is the count of updated rows, so false means no row exists for this account
                // and id.
                rs = db.update(TABLE_NAME, contentValue, sql, params);
	    		db.setTransactionSuccessful();
            } catch (SQLException s) {
                throw s;
            } finally {
                db.endTransaction();
                closeDB();
            }
		    return rs > 0;
	    }
    }
    
    /**
     * Mobile number captured at construction, or '' when none is stored. It scopes most of the
     * queries and deletes through the account column.
     */
    private String mAccount;
     /**
      * 获取所有的云通讯录记录
      * @return
     */
    public synchronized List<CloudContactFileBean> getCloudContactList()
    {
	    // Returns the current account's rows ordered by MYCLOUD descending, which for the stored
	    // values puts '2' before '1' before '0'. The database is closed before returning.
	    synchronized (Contants.LOCK_CLOUD) 
	    {
        db = dbHelper.getReadableDatabase();
        List<CloudContactFileBean> list = new ArrayList<CloudContactFileBean>();
	    String sql = "account=?";
	    String[] params = new String[]{ mAccount };
	    Cursor cur = db.query(TABLE_NAME, null, sql, params, null, null, MYCLOUD + " DESC");
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            CloudContactFileBean bean = new CloudContactFileBean();
            bean.setFileId(cur.getString(cur.getColumnIndex(FILE_ID)));
            bean.setName(cur.getString(cur.getColumnIndex(NAME)));
            bean.setCards(cur.getString(cur.getColumnIndex(CARDS)));
            bean.setOwner(cur.getString(cur.getColumnIndex(OWNER)));
            bean.setOwnerMobile(cur.getString(cur.getColumnIndex(OWNER_MOBILE)));
            bean.setProperty(cur.getString(cur.getColumnIndex(PROPERTY)));
            bean.setShareType(cur.getString(cur.getColumnIndex(SHARE_TYPE)));
            bean.setDesc(cur.getString(cur.getColumnIndex(DESC)));
            bean.setDonwloadNum(cur.getString(cur.getColumnIndex(CODOWN_COUNT)));
            bean.setShareCount(cur.getString(cur.getColumnIndex(SHARE_COUNT)));
            bean.setFileSize(cur.getString(cur.getColumnIndex(FILE_SIZE)));
            bean.setLastModifyTime(cur.getString(cur.getColumnIndex(MODIFY_TIME)));
            bean.setCreateTime(cur.getString(cur.getColumnIndex(CREATE_TIME)));
            bean.setCloud(cur.getString(cur.getColumnIndex(CLOUD)));
            bean.setFlag(cur.getString(cur.getColumnIndex(MYCLOUD)));
            bean.setDownFlag(cur.getInt(cur.getColumnIndex(DOWN_FLAG)));
            list.add(bean);
            // Compares against mAccount, not against the preference default of '0' that addToDB
            // uses, so for a guest ('') any file with a non-empty owner mobile and a share type
            // other than '2' or '5' raises the flag.
            if(!mAccount.equals(bean.getOwnerMobile())&&!"2".equals(bean.getShareType())&&!"5".equals(bean.getShareType())){
	    		// 存在他人的、共享类型不是2或5的通讯录时显示标题
	    		if(!titleStatus)
	    		titleStatus=true;
	    	}
            cur.moveToNext();
        }
        cur.close();
        closeDB();
        return list;
	    }
    }
    /**
     * 根据文件ID获取云通讯录名称
     * @param id
     * @return
     */
    public synchronized String getCloudContactListName(String id)
    {
	    // Returns the name from the last matching row for the current account, or '' when no row
	    // matches.
	    synchronized (Contants.LOCK_CLOUD) 
	    {
    	db = dbHelper.getReadableDatabase();
    	String name = "";
    	String sql = "account=? and file_id=?";
	    String[] params = new String[]{ mAccount, id };
	    Cursor cursor = db.query(TABLE_NAME, null, sql, params, null, null, null);
	    cursor.moveToFirst();
	    while (!cursor.isAfterLast()) {
	    	name = cursor.getString(cursor.getColumnIndex(NAME));
	    	Log.i("name", name + "");
	    	cursor.moveToNext();
        }
	    cursor.close();
	    closeDB();
	    return name;
	    }
    }
    
    public synchronized List<CloudContactFileBean> getDownCloudContactList(String isDownOrLocal)
    {
	    // Same query, ordering and mapping as getCloudContactList, but it leaves titleStatus
	    // unchanged.
	    synchronized (Contants.LOCK_CLOUD) 
	    {
        db = dbHelper.getReadableDatabase();
        List<CloudContactFileBean> list = new ArrayList<CloudContactFileBean>();
	    String sql = "account=?";
	    String[] params = new String[]{ mAccount };
	    
	    Cursor cur = db.query(TABLE_NAME, null, sql, params, null, null, MYCLOUD + " DESC");
	    
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            CloudContactFileBean bean = new CloudContactFileBean();
            bean.setFileId(cur.getString(cur.getColumnIndex(FILE_ID)));
            bean.setName(cur.getString(cur.getColumnIndex(NAME)));
            bean.setCards(cur.getString(cur.getColumnIndex(CARDS)));
            bean.setOwner(cur.getString(cur.getColumnIndex(OWNER)));
            bean.setOwnerMobile(cur.getString(cur.getColumnIndex(OWNER_MOBILE)));
            bean.setProperty(cur.getString(cur.getColumnIndex(PROPERTY)));
            bean.setShareType(cur.getString(cur.getColumnIndex(SHARE_TYPE)));
            bean.setDesc(cur.getString(cur.getColumnIndex(DESC)));
            bean.setDonwloadNum(cur.getString(cur.getColumnIndex(CODOWN_COUNT)));
            bean.setShareCount(cur.getString(cur.getColumnIndex(SHARE_COUNT)));
            bean.setFileSize(cur.getString(cur.getColumnIndex(FILE_SIZE)));
            bean.setLastModifyTime(cur.getString(cur.getColumnIndex(MODIFY_TIME)));
            bean.setCreateTime(cur.getString(cur.getColumnIndex(CREATE_TIME)));
            bean.setCloud(cur.getString(cur.getColumnIndex(CLOUD)));
            bean.setFlag(cur.getString(cur.getColumnIndex(MYCLOUD)));
            bean.setDownFlag(cur.getInt(cur.getColumnIndex(DOWN_FLAG)));
            list.add(bean);
            cur.moveToNext();
        }
        cur.close();
        closeDB();
        return list;
	    }
    }
    
    /**
     * 清理当前账号的云通讯录记录
     * @return
     */
    public boolean deleteRecord() {
	    // Removes all of the current account's cached files in one transaction. The cloud_download
	    // rows stay, so isDownloadToLocal still reports those files afterwards.
	    long rs = 0;
	    synchronized (Contants.LOCK_CLOUD) 
	    {
	            try {
	        		db = dbHelper.getWritableDatabase();
	        		db.beginTransaction();
	        	    String sql = "account=?";
	        	    String[] params = new String[]{ mAccount };
	                rs = db.delete(TABLE_NAME, sql, params);
	                db.setTransactionSuccessful();
	            } catch (SQLException s) {
	                throw s;
	            } finally {
	                db.endTransaction();
	                closeDB();
	            }
	        return rs > 0;
	    }
    }
    
    // 分页获取云通讯录列表，每页10条
    public synchronized List<CloudContactFileBean> getInitDownCloudContactList(String isDownOrLocal, int pageNow)
    {
	    synchronized (Contants.LOCK_CLOUD) 
	    {
        db = dbHelper.getReadableDatabase();
        List<CloudContactFileBean> list = new ArrayList<CloudContactFileBean>();
        Cursor cur = null;
	    int pageSize = 10;
	    // The limit is 'offset,count': pageNow 1 gives '0,10' and pageNow 3 gives '20,10'. Only
	    // the isDown branch applies it.
	    String limit = (pageNow - 1) * pageSize + "," + pageSize;
	    // Branches are chosen with ==, which compares references, so the argument must be the same
	    // interned literal; any other string leaves cur null.
	    if (isDownOrLocal == "isDown") {
		    String sql = "";
		    String[] params;
	    	if (MainActivity.guest == 0) {
	    		String shared = sql + " (share_type='2' or share_type='5') and ";
	    	}
	    	// Lists the current account's rows with MYCLOUD descending first, then the newest
	    	// modify_time first.
	    	sql = " account=?";
		    params = new String[]{ mAccount };
		    cur = db.query(TABLE_NAME, null, sql, params, null, null, MYCLOUD + " DESC,modify_time DESC", limit);
	    } else if (isDownOrLocal == "isLocal") {
		    // Joins the download log to the file cache on file_id only. A file cached under
		    // several accounts yields one row per cached copy, and a log row with no cached file
		    // yields null file columns, which the file-id check drops. Guests see flags '0' and
		    // '1'; logged-in users see '0' plus their own '2' rows.
		    String sql = "select file.* from " + TABLE_NAME_DOWNLOAD + " down left join " + TABLE_NAME + " file  on (file.file_id = down.file_id) where ";
		    String[] params = null;
	    	if (MainActivity.guest == 0) {
	    		sql += " down.flag = '0' or down.flag = '1'" ;
	    	} else {
	    		sql += " down.flag = '0' or ( down.flag = '2'  and down.account=? )";
	    		params = new String[]{ mAccount };
	    	}
	    	Log.d(TAG, sql);
		    cur = db.rawQuery(sql, params);
	    } else if (isDownOrLocal == "all") {
		    // 'all' returns every row for the account without paging.
		    String sql = "account=?";
		    String[] params = new String[]{ mAccount };
		    cur = db.query(TABLE_NAME, null, sql, params, null, null, MYCLOUD + " DESC");
	    }
	    // Any exception raised while mapping rows is swallowed, and the rows gathered so far are
	    // returned.
	    try {
        cur.moveToFirst();
        while (!cur.isAfterLast()) {
            CloudContactFileBean bean = new CloudContactFileBean();
            bean.setFileId(cur.getString(cur.getColumnIndex(FILE_ID)));
            bean.setName(cur.getString(cur.getColumnIndex(NAME)));
            bean.setCards(cur.getString(cur.getColumnIndex(CARDS)));
            bean.setOwner(cur.getString(cur.getColumnIndex(OWNER)));
            bean.setOwnerMobile(cur.getString(cur.getColumnIndex(OWNER_MOBILE)));
            bean.setProperty(cur.getString(cur.getColumnIndex(PROPERTY)));
            bean.setShareType(cur.getString(cur.getColumnIndex(SHARE_TYPE)));
            bean.setDesc(cur.getString(cur.getColumnIndex(DESC)));
            bean.setDonwloadNum(cur.getString(cur.getColumnIndex(CODOWN_COUNT)));
            bean.setShareCount(cur.getString(cur.getColumnIndex(SHARE_COUNT)));
            bean.setFileSize(cur.getString(cur.getColumnIndex(FILE_SIZE)));
            bean.setLastModifyTime(cur.getString(cur.getColumnIndex(MODIFY_TIME)));
            bean.setCreateTime(cur.getString(cur.getColumnIndex(CREATE_TIME)));
            bean.setCloud(cur.getString(cur.getColumnIndex(CLOUD)));
            bean.setFlag(cur.getString(cur.getColumnIndex(MYCLOUD)));
            bean.setDownFlag(cur.getInt(cur.getColumnIndex(DOWN_FLAG)));
            if (bean.getFileId() != null)
            list.add(bean);
            
            // Unlike the check in getCloudContactList, this one also runs for left-join rows whose
            // null file id kept them out of the list.
            if(!mAccount.equals(bean.getOwnerMobile())&&!"2".equals(bean.getShareType()) && !"5".equals(bean.getShareType())){
	    		// 存在他人的、共享类型不是2或5的通讯录时显示标题
	    		if(!titleStatus)
	    		titleStatus=true;
	    	}
            cur.moveToNext();
        }
         } catch (Exception e) {
        	 
         }
        cur.close();
        closeDB();
        return list;
	    }
    }
    
    /**
     * 根据文件ID获取云通讯录记录，不存在时返回null
     * @param fileId
     * @return
     */
    public synchronized CloudContactFileBean getCloudContactFileBean(SQLiteDatabase db,String fileId)
    {
	    // Uses the db parameter, which shadows the field, so this method neither opens nor closes
	    // the database and the caller must pass an open handle. It matches file_id across all
	    // accounts and returns the last matching row, or null when none matches. It is the only
	    // reader here that also fills the account.
	    synchronized (Contants.LOCK_CLOUD) 
	    {
        	String sql = "file_id=?";
        	String[] params = new String[]{ fileId };
        	Cursor cur = db.query(TABLE_NAME, null, sql, params, null, null, null);
	        cur.moveToFirst();
	        CloudContactFileBean bean = null;
	        while (!cur.isAfterLast()) {
	            bean = new CloudContactFileBean();
	            bean.setFileId(cur.getString(cur.getColumnIndex(FILE_ID)));
	            bean.setName(cur.getString(cur.getColumnIndex(NAME)));
	            bean.setCards(cur.getString(cur.getColumnIndex(CARDS)));
	            bean.setOwner(cur.getString(cur.getColumnIndex(OWNER)));
	            bean.setOwnerMobile(cur.getString(cur.getColumnIndex(OWNER_MOBILE)));
	            bean.setProperty(cur.getString(cur.getColumnIndex(PROPERTY)));
	            bean.setShareType(cur.getString(cur.getColumnIndex(SHARE_TYPE)));
	            bean.setDesc(cur.getString(cur.getColumnIndex(DESC)));
	            bean.setDonwloadNum(cur.getString(cur.getColumnIndex(CODOWN_COUNT)));
	            bean.setShareCount(cur.getString(cur.getColumnIndex(SHARE_COUNT)));
	            bean.setFileSize(cur.getString(cur.getColumnIndex(FILE_SIZE)));
	            bean.setLastModifyTime(cur.getString(cur.getColumnIndex(MODIFY_TIME)));
	            bean.setCreateTime(cur.getString(cur.getColumnIndex(CREATE_TIME)));
	            bean.setCloud(cur.getString(cur.getColumnIndex(CLOUD)));
	            bean.setFlag(cur.getString(cur.getColumnIndex(MYCLOUD)));
	            bean.setDownFlag(cur.getInt(cur.getColumnIndex(DOWN_FLAG)));
	            bean.setAccount(cur.getString(cur.getColumnIndex(ACCOUNT)));
	            cur.moveToNext();
	        }
	        cur.close();
	        return bean;
	    }
    }
    
 	public void closeDB() {
	 // Closes whichever database the shared field last held. Callers hold Contants.LOCK_CLOUD, so
	 // no other method is still using it.
	 if (db != null) {
	     db.close();
	 }
	} 
}
