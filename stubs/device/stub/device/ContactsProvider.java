/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The tests and the start register it through Device.setUp().
 *
 * Plain SQLite in memory, a fresh phone per provider instance. One contact is one raw contact:
 * a contact's _id is its raw contact's _id, and data rows carry it as contact_id along with the
 * contact's display_name. A contact's display_name (its name row's display name, else the given
 * name) and sort_key are recomputed whenever its data rows change. Selections, their arguments and
 * sort orders go to SQLite as the caller writes them; batches with back references go through
 * ContentProvider.applyBatch, and every change notifies its URI's observers.
 *
 * URIs: contacts, contacts/#/photo, data, data/phones, data/emails, data/postals, raw_contacts,
 * groups and groups/# (a group is removed with caller_is_syncadapter=true, else marked deleted).
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.exception.BadHanyuPinyinOutputFormatCombination;

public class ContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    private static final String NAME = "vnd.android.cursor.item/name";
    private static final String PHONE = "vnd.android.cursor.item/phone_v2";
    private static final String EMAIL = "vnd.android.cursor.item/email_v2";
    private static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    private static final String PHOTO = "vnd.android.cursor.item/photo";
    private static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";

    private static final int CONTACTS = 1, CONTACT_PHOTO = 2, DATA = 3, PHONES = 4, EMAILS = 5,
            POSTALS = 6, RAW_CONTACTS = 7, GROUPS = 8, GROUP = 9;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"contacts", "contacts/#/photo", "data", "data/phones", "data/emails",
                "data/postals", "raw_contacts", "groups", "groups/#"};
        for (int i = 0; i < paths.length; i++) {
            MATCHER.addURI(AUTHORITY, paths[i], i + 1);
        }
    }

    private static final String[] SCHEMA = {
        "CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,"
                + " account_type TEXT, account_name TEXT, display_name TEXT, sort_key TEXT)",
        "CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT, raw_contact_id INTEGER NOT NULL,"
                + " mimetype TEXT NOT NULL, data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT,"
                + " data5 TEXT, data6 TEXT, data7 TEXT, data8 TEXT, data9 TEXT, data10 TEXT,"
                + " data11 TEXT, data12 TEXT, data13 TEXT, data14 TEXT, data15 TEXT)",
        "CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT,"
                + " account_type TEXT, account_name TEXT, deleted INTEGER NOT NULL DEFAULT 0)",
        "CREATE VIEW view_contacts AS SELECT r._id AS _id, r.display_name AS display_name,"
                + " r.sort_key AS sort_key, EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id"
                + " = r._id AND d.mimetype = '" + PHONE + "') AS has_phone_number,"
                + " (SELECT MIN(d._id) FROM data d WHERE d.raw_contact_id = r._id"
                + " AND d.mimetype = '" + PHOTO + "') AS photo_id FROM raw_contacts r",
        "CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id,"
                + " r.display_name AS display_name FROM data d JOIN raw_contacts r"
                + " ON d.raw_contact_id = r._id"};

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA) {
                    db.execSQL(sql);
                }
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    /** What a URI reads (view), writes (table) and filters by itself (own, or null). */
    private static final class Route {
        final String view, table, own;

        Route(String view, String table, String own) {
            this.view = view;
            this.table = table;
            this.own = own;
        }
    }

    private static Route route(Uri uri) {
        List<String> path = uri.getPathSegments();
        switch (MATCHER.match(uri)) {
            case CONTACTS: return new Route("view_contacts", "raw_contacts", null);
            case CONTACT_PHOTO: return new Route("view_data", "data",
                    "contact_id = " + Long.parseLong(path.get(1)) + " AND mimetype = '" + PHOTO + "'");
            case DATA: return new Route("view_data", "data", null);
            case PHONES: return new Route("view_data", "data", "mimetype = '" + PHONE + "'");
            case EMAILS: return new Route("view_data", "data", "mimetype = '" + EMAIL + "'");
            case POSTALS: return new Route("view_data", "data", "mimetype = '" + POSTAL + "'");
            case RAW_CONTACTS: return new Route("raw_contacts", "raw_contacts", null);
            case GROUPS: return new Route("groups", "groups", null);
            case GROUP: return new Route("groups", "groups", "_id = " + Long.parseLong(path.get(1)));
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    /** The URI's own filter goes first, so the caller's ? and arguments keep their order. */
    private static String and(String own, String selection) {
        if (own == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? own : own + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Route r = route(uri);
        return helper.getReadableDatabase().query(r.view, projection, and(r.own, selection),
                selectionArgs, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        Route r = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        long id = db.insertOrThrow(r.table, "_id", values);
        if (r.table.equals("raw_contacts")) {
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
        } else if (r.table.equals("data")) {
            refresh(db, values.getAsLong("raw_contact_id"));
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(Uri.parse("content://" + AUTHORITY + "/" + r.table), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route r = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String ids = ids(db, r, selection, selectionArgs);
        int n = db.update(r.table, values, "_id IN (" + ids + ")", null);
        if (r.table.equals("data")) {
            refreshAll(db);
        }
        notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route r = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String ids = "_id IN (" + ids(db, r, selection, selectionArgs) + ")";
        int n;
        if (r.table.equals("raw_contacts")) {
            db.delete("data", "raw_contact_id IN (SELECT _id FROM raw_contacts WHERE " + ids + ")", null);
            n = db.delete("raw_contacts", ids, null);
        } else if (r.table.equals("data")) {
            n = db.delete("data", ids, null);
            refreshAll(db);
        } else {
            // A group's memberships go with it; only a sync adapter removes the group row itself.
            db.delete("data", "mimetype = '" + MEMBERSHIP + "' AND data1 IN (SELECT _id FROM groups"
                    + " WHERE " + ids + ")", null);
            if ("true".equals(uri.getQueryParameter("caller_is_syncadapter"))) {
                n = db.delete("groups", ids, null);
            } else {
                ContentValues deleted = new ContentValues();
                deleted.put("deleted", 1);
                n = db.update("groups", deleted, ids, null);
            }
        }
        notifyChange(uri);
        return n;
    }

    /** The _ids the caller's selection picks on the URI's view, as "1,2,3". */
    private static String ids(SQLiteDatabase db, Route r, String selection, String[] args) {
        List<String> ids = new ArrayList<String>();
        Cursor c = db.query(r.view, new String[] {"_id"}, and(r.own, selection), args, null, null, null);
        while (c.moveToNext()) {
            ids.add(c.getString(0));
        }
        c.close();
        return TextUtils.join(",", ids);
    }

    private static void refreshAll(SQLiteDatabase db) {
        Cursor c = db.rawQuery("SELECT _id FROM raw_contacts", null);
        while (c.moveToNext()) {
            refresh(db, c.getLong(0));
        }
        c.close();
    }

    /** A contact's display name is its name row's display name, else its given name. */
    private static void refresh(SQLiteDatabase db, long rawContactId) {
        String name = null;
        Cursor c = db.rawQuery("SELECT IFNULL(NULLIF(data1, ''), data2) FROM data WHERE"
                + " raw_contact_id = ? AND mimetype = ?",
                new String[] {String.valueOf(rawContactId), NAME});
        if (c.moveToFirst()) {
            name = c.getString(0);
        }
        c.close();
        ContentValues values = new ContentValues();
        values.put("display_name", name);
        values.put("sort_key", sortKey(name));
        db.update("raw_contacts", values, "_id = " + rawContactId, null);
    }

    /**
     * The sort key a phone in a Chinese locale keeps: each Chinese character becomes its pinyin
     * in capitals, a space and the character ("张三" gives "ZHANG 张 SAN 三"); other characters
     * stay as they are.
     */
    static String sortKey(String name) {
        if (name == null) {
            return null;
        }
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        StringBuilder key = new StringBuilder();
        for (char ch : name.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (BadHanyuPinyinOutputFormatCombination e) {
                throw new IllegalStateException(e);
            }
            if (pinyin == null || pinyin.length == 0) {
                key.append(ch);
            } else {
                key.append(' ').append(pinyin[0]).append(' ').append(ch).append(' ');
            }
        }
        return key.toString().trim().replaceAll(" +", " ");
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }
}
