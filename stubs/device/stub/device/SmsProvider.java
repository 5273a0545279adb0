/*
 * Stand-in for the phone's SMS provider (authority sms), which Robolectric does not have. The
 * tests and the start register it with Robolectric.setupContentProvider(SmsProvider.class, "sms").
 *
 * Plain SQLite in memory, a fresh phone per provider instance: one table of messages. URIs:
 * sms, sms/#, and the boxes sms/inbox, sms/sent, sms/draft, sms/outbox (each also with /#),
 * which filter on (and, on insert, set) the message type 1, 2, 3 and 4. read defaults to 0 and
 * date to now in ms (kept strictly increasing, so "date desc" always puts the newest first). An
 * insert returns content://sms/N and notifies that URI, so an observer registered on
 * content://sms/ with notifyForDescendants hears of it, as when the carrier delivers a message.
 * Callers' selections, selection args and sort orders go to SQLite unchanged.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

public class SmsProvider extends ContentProvider {
    public static final String AUTHORITY = "sms";
    public static final Uri CONTENT_URI = Uri.parse("content://sms");

    private static final String[] BOXES = {"inbox", "sent", "draft", "outbox"}; // types 1..4
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, null, 0);
        MATCHER.addURI(AUTHORITY, "#", 100);
        for (int i = 0; i < BOXES.length; i++) {
            MATCHER.addURI(AUTHORITY, BOXES[i], i + 1);
            MATCHER.addURI(AUTHORITY, BOXES[i] + "/#", 100 + i + 1);
        }
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " thread_id INTEGER, address TEXT, person INTEGER, date INTEGER,"
                        + " date_sent INTEGER DEFAULT 0, protocol INTEGER,"
                        + " read INTEGER DEFAULT 0, seen INTEGER DEFAULT 0,"
                        + " status INTEGER DEFAULT -1, type INTEGER, reply_path_present INTEGER,"
                        + " subject TEXT, body TEXT, service_center TEXT,"
                        + " locked INTEGER DEFAULT 0, error_code INTEGER DEFAULT 0)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    /** The URI's own filter: its message type (a box) and/or its row id. */
    private static String where(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        int type = code % 100;
        String where = type > 0 ? "type = " + type : null;
        if (code >= 100) {
            String id = "_id = " + Long.parseLong(uri.getLastPathSegment());
            where = where == null ? id : where + " AND " + id;
        }
        return where;
    }

    private static String and(String own, String selection) {
        if (TextUtils.isEmpty(own)) return selection;
        if (TextUtils.isEmpty(selection)) return own;
        return own + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = helper.getReadableDatabase().query("sms", projection,
                and(where(uri), selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        int type = MATCHER.match(uri);
        if (type < 0 || type >= 100) throw new IllegalArgumentException("Cannot insert into " + uri);
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        if (type > 0) values.put("type", type);
        SQLiteDatabase db = helper.getWritableDatabase();
        if (!values.containsKey("date")) {
            long last = DatabaseUtils.longForQuery(db, "SELECT IFNULL(MAX(date), 0) FROM sms", null);
            values.put("date", Math.max(System.currentTimeMillis(), last + 1));
        }
        long id = db.insertOrThrow("sms", "_id", values);
        Uri row = ContentUris.withAppendedId(CONTENT_URI, id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update("sms", values,
                and(where(uri), selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete("sms", and(where(uri), selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        return MATCHER.match(uri) >= 100 ? "vnd.android.cursor.item/sms" : "vnd.android.cursor.dir/sms";
    }
}
