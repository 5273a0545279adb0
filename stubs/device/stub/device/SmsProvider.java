/*
 * Stand-in for the phone's SMS provider (authority sms), which Robolectric does not have. The
 * tests and the start register it through Device.setUp().
 *
 * Plain SQLite in memory, a fresh phone per provider instance. content://sms/inbox is queried by
 * the app and inserted into by Device.deliverSms, as the carrier would: read defaults to 0, date
 * to now in ms (kept increasing, so "date desc" puts the newest first), and the insert notifies
 * content://sms/N, which an observer on content://sms/ with descendants hears. Selections, their
 * arguments and sort orders go to SQLite as the caller writes them.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProvider extends ContentProvider {
    public static final String AUTHORITY = "sms";
    private static final String INBOX = "type = 1";

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT,"
                        + " body TEXT, read INTEGER DEFAULT 0, date INTEGER, type INTEGER)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    private static void checkInbox(Uri uri) {
        if (!"inbox".equals(uri.getLastPathSegment())) {
            throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        checkInbox(uri);
        String where = TextUtils.isEmpty(selection) ? INBOX : INBOX + " AND (" + selection + ")";
        return helper.getReadableDatabase().query("sms", projection, where, selectionArgs, null,
                null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        checkInbox(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(initial);
        values.put("type", 1);
        long last = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(date), 0) FROM sms", null);
        values.put("date", Math.max(System.currentTimeMillis(), last + 1));
        Uri row = ContentUris.withAppendedId(Uri.parse("content://sms"),
                db.insertOrThrow("sms", null, values));
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException("not used by the app");
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
