/*
 * Creates and migrates the app's SQLite database, whose name and version are fixed in this class.
 * A new database runs every statement from a string-array resource. An older one is brought
 * forward in onUpgrade, where each block runs when the stored version is below the version that
 * introduced it.
 */
package com.cn21.android.cloudaddressbook.dao;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.cn21.android.cloudaddressbook.R;

public class DatabaseHelper extends SQLiteOpenHelper {
	private static String TAG = DatabaseHelper.class.getSimpleName();
	private static final String DATABASE_NAME = "21cn_cloud_address.db";
	private static final int DB_VERSION = 22;
	private Context context;

	/**
	 * The name, factory and version arguments are not used: the fixed database name, no cursor
	 * factory and version 22 are always passed to the superclass.
	 */
	public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
			int version) {
		super(context, DATABASE_NAME, null, DB_VERSION);
		this.context = context;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {

		// Statements run in resource-array order. The try wraps the whole loop, so the first
		// failing statement skips the rest, and its error is only printed.
		String[] sql_arrays = context.getResources().getStringArray(
				R.array.create_table_sql_array);
		try {
			for (String sql : sql_arrays) {
				db.execSQL(sql);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		try {
			String sql = "";
			// Every step that the old version lacks runs, and the version 22 step runs last, after
			// cloud_file has its file_id.
			if (oldVersion < 21 && newVersion >= 21) {// 增加online_flag
																	// varchar(4)
				sql = "alter table cloud_file add online_flag varchar(4)";
				db.execSQL(sql);
			}
			// Runs for version 1 alone; an upgrade from 17 to 22 runs the online_flag, pre-18 and
			// version-22 blocks and skips this one.
			if (oldVersion == 1) {
				sql = "alter table cloud_contactor add pingyin varchar(150)";
				db.execSQL(sql);
				sql = "alter table cloud_file add my_cloud varchar(20)";
				db.execSQL(sql);
			}// 18之前的版本补充account和file_id字段
			// Existing rows get the logged-in mobile number from preferences (empty string if none
			// is stored) as their account, and each file's file_id is copied from its _id.
			if (oldVersion < 18) {
				SharedPreferences app_prefs = context.getSharedPreferences(
						"CLOUD_CONTACT", Context.MODE_PRIVATE);
				String uid = app_prefs.getString("MOBILE_NUM", "");
				sql = "alter table cloud_file add account varchar(20)";
				db.execSQL(sql);
				sql = "update cloud_file set account=?";
				db.execSQL(sql, new Object[] { uid });
				sql = "alter table cloud_file add file_id varchar(20)";
				db.execSQL(sql);
				sql = "update cloud_file set file_id=_id";
				db.execSQL(sql);

				sql = "alter table cloud_contactor add account varchar(20)";
				db.execSQL(sql);
				sql = "update cloud_contactor set account=?";
				db.execSQL(sql, new Object[] { uid });

				sql = "alter table recent_contactor add account varchar(20)";
				db.execSQL(sql);
				sql = "update recent_contactor set account=?";
				db.execSQL(sql, new Object[] { uid });
			}
			if (oldVersion < 22 && newVersion >= 22){
				sql = context.getResources().getString(R.string.SQL_TABLE_CLOUD_DOWNLOAD);
				db.execSQL(sql);
				// Seeds cloud_download with flag 0 for each existing file whose file_id starts
				// with the given prefix.
				sql = "insert into cloud_download(file_id,flag) select cloud_file.file_id,0  from cloud_file where file_id like '123454321%'";
				db.execSQL(sql);
			}
		} catch (SQLException e) {
			e.printStackTrace();
			// Rethrown so that the upgrade is rolled back and the version stays as it was; the
			// next open runs the steps again.
			throw e;
		}
	}

}
