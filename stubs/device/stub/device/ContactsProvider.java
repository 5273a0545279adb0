/*
 * Stand-in for the phone's contacts provider (authority com.android.contacts), which Robolectric
 * does not have. The tests and the start register it with
 * Robolectric.setupContentProvider(ContactsProvider.class, "com.android.contacts").
 *
 * Plain SQLite in memory, a fresh phone per provider instance. One contact is one raw contact:
 * contacts._id == raw_contacts._id and data.contact_id == data.raw_contact_id. A contact's
 * display_name and sort_key are kept on its raw_contacts row and recomputed whenever its data
 * rows change; has_phone_number and photo_id are read live from the data rows. Callers'
 * selections, selection args and sort orders go to SQLite unchanged.
 *
 * URIs: contacts, contacts/#, contacts/#/data, contacts/#/photo, data, data/#, data/phones,
 * data/phones/#, data/phones/filter/*, data/emails, data/emails/#, data/postals, data/postals/#,
 * raw_contacts, raw_contacts/#, groups, groups/#.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.OperationApplicationException;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.sourceforge.pinyin4j.PinyinHelper;
import net.sourceforge.pinyin4j.format.HanyuPinyinCaseType;
import net.sourceforge.pinyin4j.format.HanyuPinyinOutputFormat;
import net.sourceforge.pinyin4j.format.HanyuPinyinToneType;
import net.sourceforge.pinyin4j.format.HanyuPinyinVCharType;

public class ContactsProvider extends ContentProvider {
    public static final String AUTHORITY = "com.android.contacts";

    static final String NAME = "vnd.android.cursor.item/name";
    static final String PHONE = "vnd.android.cursor.item/phone_v2";
    static final String EMAIL = "vnd.android.cursor.item/email_v2";
    static final String POSTAL = "vnd.android.cursor.item/postal-address_v2";
    static final String PHOTO = "vnd.android.cursor.item/photo";
    static final String ORGANIZATION = "vnd.android.cursor.item/organization";
    static final String NICKNAME = "vnd.android.cursor.item/nickname";
    static final String MEMBERSHIP = "vnd.android.cursor.item/group_membership";

    private static final int CONTACTS = 1, CONTACT = 2, CONTACT_DATA = 3, CONTACT_PHOTO = 4,
            DATA = 10, DATA_ROW = 11, PHONES = 12, PHONE_ROW = 13, PHONES_FILTER = 14,
            EMAILS = 15, EMAIL_ROW = 16, POSTALS = 17, POSTAL_ROW = 18,
            RAW = 20, RAW_ROW = 21, GROUPS = 30, GROUP_ROW = 31;

    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        String[] paths = {"contacts", "contacts/#", "contacts/#/data", "contacts/#/photo",
                "data", "data/#", "data/phones", "data/phones/#", "data/phones/filter/*",
                "data/emails", "data/emails/#", "data/postals", "data/postals/#",
                "raw_contacts", "raw_contacts/#", "groups", "groups/#"};
        int[] codes = {CONTACTS, CONTACT, CONTACT_DATA, CONTACT_PHOTO, DATA, DATA_ROW, PHONES,
                PHONE_ROW, PHONES_FILTER, EMAILS, EMAIL_ROW, POSTALS, POSTAL_ROW, RAW, RAW_ROW,
                GROUPS, GROUP_ROW};
        for (int i = 0; i < paths.length; i++) MATCHER.addURI(AUTHORITY, paths[i], codes[i]);
        MATCHER.addURI(AUTHORITY, "data/phones/filter", PHONES_FILTER); // empty number
    }

    private static final String SCHEMA = """
        CREATE TABLE raw_contacts (_id INTEGER PRIMARY KEY AUTOINCREMENT, contact_id INTEGER,
          account_type TEXT, account_name TEXT, data_set TEXT, sourceid TEXT,
          version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,
          deleted INTEGER NOT NULL DEFAULT 0, starred INTEGER NOT NULL DEFAULT 0,
          custom_ringtone TEXT, send_to_voicemail INTEGER NOT NULL DEFAULT 0,
          times_contacted INTEGER NOT NULL DEFAULT 0, last_time_contacted INTEGER,
          aggregation_mode INTEGER NOT NULL DEFAULT 0, display_name TEXT, display_name_alt TEXT,
          display_name_source INTEGER NOT NULL DEFAULT 0, sort_key TEXT, sort_key_alt TEXT,
          sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT);
        CREATE TABLE data (_id INTEGER PRIMARY KEY AUTOINCREMENT,
          raw_contact_id INTEGER NOT NULL, mimetype TEXT NOT NULL,
          is_primary INTEGER NOT NULL DEFAULT 0, is_super_primary INTEGER NOT NULL DEFAULT 0,
          data_version INTEGER NOT NULL DEFAULT 0,
          data1 TEXT, data2 TEXT, data3 TEXT, data4 TEXT, data5 TEXT, data6 TEXT, data7 TEXT,
          data8 TEXT, data9 TEXT, data10 TEXT, data11 TEXT, data12 TEXT, data13 TEXT,
          data14 TEXT, data15 TEXT, data_sync1 TEXT, data_sync2 TEXT, data_sync3 TEXT,
          data_sync4 TEXT);
        CREATE INDEX data_raw ON data (raw_contact_id);
        CREATE TABLE groups (_id INTEGER PRIMARY KEY AUTOINCREMENT, title TEXT, notes TEXT,
          system_id TEXT, sourceid TEXT, account_type TEXT, account_name TEXT, data_set TEXT,
          version INTEGER NOT NULL DEFAULT 1, dirty INTEGER NOT NULL DEFAULT 0,
          deleted INTEGER NOT NULL DEFAULT 0, group_visible INTEGER NOT NULL DEFAULT 0,
          should_sync INTEGER NOT NULL DEFAULT 1, auto_add INTEGER NOT NULL DEFAULT 0,
          favorites INTEGER NOT NULL DEFAULT 0, group_is_read_only INTEGER NOT NULL DEFAULT 0,
          sync1 TEXT, sync2 TEXT, sync3 TEXT, sync4 TEXT);
        CREATE VIEW view_contacts AS SELECT r._id AS _id, r.display_name AS display_name,
          r.display_name_alt AS display_name_alt, r.display_name_source AS display_name_source,
          r.sort_key AS sort_key, r.sort_key_alt AS sort_key_alt,
          EXISTS (SELECT 1 FROM data d WHERE d.raw_contact_id = r._id
            AND d.mimetype = 'vnd.android.cursor.item/phone_v2') AS has_phone_number,
          (SELECT MIN(d._id) FROM data d WHERE d.raw_contact_id = r._id
            AND d.mimetype = 'vnd.android.cursor.item/photo') AS photo_id,
          r.starred AS starred, r.custom_ringtone AS custom_ringtone,
          r.send_to_voicemail AS send_to_voicemail, r.times_contacted AS times_contacted,
          r.last_time_contacted AS last_time_contacted, 1 AS in_visible_group,
          CAST(r._id AS TEXT) AS lookup, r._id AS name_raw_contact_id
          FROM raw_contacts r WHERE r.deleted = 0;
        CREATE VIEW view_data AS SELECT d.*, d.raw_contact_id AS contact_id,
          r.display_name AS display_name, r.display_name_alt AS display_name_alt,
          r.sort_key AS sort_key, r.account_type AS account_type,
          r.account_name AS account_name, r.starred AS starred
          FROM data d JOIN raw_contacts r ON d.raw_contact_id = r._id WHERE r.deleted = 0;
        """;

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                for (String sql : SCHEMA.split(";")) if (!sql.isBlank()) db.execSQL(sql);
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    /** Where a URI reads from (view), writes to (table), its own filter and its insert defaults. */
    private record Route(int code, String view, String table, String where, ContentValues defaults) {}

    private static Route route(Uri uri) {
        int code = MATCHER.match(uri);
        List<String> seg = uri.getPathSegments();
        String id = seg.size() > 1 ? seg.get(1) : null;
        ContentValues defaults = new ContentValues();
        switch (code) {
            case CONTACTS: return new Route(code, "view_contacts", "raw_contacts", null, defaults);
            case CONTACT: return new Route(code, "view_contacts", "raw_contacts", "_id = " + num(id), defaults);
            case CONTACT_DATA:
            case CONTACT_PHOTO:
                defaults.put("raw_contact_id", num(id));
                String where = "contact_id = " + num(id);
                if (code == CONTACT_PHOTO) {
                    defaults.put("mimetype", PHOTO);
                    where += " AND mimetype = '" + PHOTO + "'";
                }
                return new Route(code, "view_data", "data", where, defaults);
            case DATA: return new Route(code, "view_data", "data", null, defaults);
            case DATA_ROW: return new Route(code, "view_data", "data", "_id = " + num(id), defaults);
            case PHONES: case PHONE_ROW: case PHONES_FILTER:
            case EMAILS: case EMAIL_ROW: case POSTALS: case POSTAL_ROW:
                String mime = code <= PHONES_FILTER ? PHONE : code <= EMAIL_ROW ? EMAIL : POSTAL;
                defaults.put("mimetype", mime);
                String w = "mimetype = '" + mime + "'";
                if (code == PHONE_ROW || code == EMAIL_ROW || code == POSTAL_ROW) {
                    w += " AND _id = " + num(seg.get(2));
                } else if (code == PHONES_FILTER) {
                    w += seg.size() > 3 ? " AND data1 = " + DatabaseUtils.sqlEscapeString(seg.get(3))
                            : " AND 0"; // no number given: no match
                }
                return new Route(code, "view_data", "data", w, defaults);
            case RAW: return new Route(code, "raw_contacts", "raw_contacts", null, defaults);
            case RAW_ROW: return new Route(code, "raw_contacts", "raw_contacts", "_id = " + num(id), defaults);
            case GROUPS: return new Route(code, "groups", "groups", null, defaults);
            case GROUP_ROW: return new Route(code, "groups", "groups", "_id = " + num(id), defaults);
            default: throw new IllegalArgumentException("Unknown URI " + uri);
        }
    }

    private static long num(String s) {
        return Long.parseLong(s);
    }

    /** Our own filter goes first, as literals, so the caller's ? and args keep their order. */
    private static String and(String own, String selection) {
        if (TextUtils.isEmpty(own)) return selection;
        if (TextUtils.isEmpty(selection)) return own;
        return own + " AND (" + selection + ")";
    }

    private static boolean isRawContacts(Route r) {
        return r.table.equals("raw_contacts");
    }

    private static boolean isData(Route r) {
        return r.table.equals("data");
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Route r = route(uri);
        Cursor c = helper.getReadableDatabase().query(r.view, projection,
                and(r.where, selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        Route r = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        ContentValues values = new ContentValues(r.defaults);
        if (initial != null) values.putAll(initial);
        long id;
        if (isRawContacts(r)) {
            // contacts insert: a raw contact, with a name row when a display_name is given
            String name = r.code == CONTACTS ? values.getAsString("display_name") : null;
            values.remove("display_name");
            id = db.insertOrThrow("raw_contacts", "_id", values);
            db.execSQL("UPDATE raw_contacts SET contact_id = _id WHERE _id = " + id);
            if (name != null) {
                ContentValues n = new ContentValues();
                n.put("raw_contact_id", id);
                n.put("mimetype", NAME);
                n.put("data1", name);
                db.insertOrThrow("data", "_id", n);
            }
            refresh(db, Set.of(id));
        } else if (isData(r)) {
            Long raw = values.getAsLong("raw_contact_id");
            if (raw == null) throw new IllegalArgumentException("raw_contact_id is required");
            id = db.insertOrThrow("data", "_id", values);
            refresh(db, Set.of(raw));
        } else {
            id = db.insertOrThrow(r.table, "_id", values);
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(baseUri(r), id);
    }

    /** The URI a new row is known by: contacts/N, data/N, raw_contacts/N or groups/N. */
    private static Uri baseUri(Route r) {
        String path = switch (r.code) {
            case CONTACTS, CONTACT -> "contacts";
            case RAW, RAW_ROW -> "raw_contacts";
            case GROUPS, GROUP_ROW -> "groups";
            default -> "data";
        };
        return Uri.parse("content://" + AUTHORITY + "/" + path);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        Route r = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String ids = ids(db, r, selection, selectionArgs);
        if (ids.isEmpty()) return 0;
        Set<Long> raws = isData(r) ? rawIdsOfData(db, ids) : Set.of();
        int n = db.update(r.table, values, "_id IN (" + ids + ")", null);
        if (isData(r)) {
            Set<Long> all = new LinkedHashSet<>(raws);
            all.addAll(rawIdsOfData(db, ids));
            refresh(db, all);
        }
        if (n > 0) notifyChange(uri);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        Route r = route(uri);
        SQLiteDatabase db = helper.getWritableDatabase();
        String ids = ids(db, r, selection, selectionArgs);
        if (ids.isEmpty()) return 0;
        String inIds = "_id IN (" + ids + ")";
        int n;
        if (isRawContacts(r)) {
            db.delete("data", "raw_contact_id IN (" + ids + ")", null);
            n = db.delete("raw_contacts", inIds, null);
        } else if (isData(r)) {
            Set<Long> raws = rawIdsOfData(db, ids);
            n = db.delete("data", inIds, null);
            refresh(db, raws);
        } else {
            // groups: memberships go with the group; only a sync adapter removes the row itself
            db.delete("data", "mimetype = '" + MEMBERSHIP + "' AND data1 IN (" + ids + ")", null);
            if ("true".equals(uri.getQueryParameter("caller_is_syncadapter"))) {
                n = db.delete("groups", inIds, null);
            } else {
                ContentValues v = new ContentValues();
                v.put("deleted", 1);
                v.put("dirty", 1);
                n = db.update("groups", v, inIds, null);
            }
        }
        if (n > 0) notifyChange(uri);
        return n;
    }

    /** The _ids a caller's selection picks on the URI's view, as "1,2,3" (or "" for none). */
    private static String ids(SQLiteDatabase db, Route r, String selection, String[] args) {
        List<String> ids = new ArrayList<>();
        try (Cursor c = db.query(r.view, new String[] {"_id"}, and(r.where, selection), args,
                null, null, null)) {
            while (c.moveToNext()) ids.add(String.valueOf(c.getLong(0)));
        }
        return String.join(",", ids);
    }

    private static Set<Long> rawIdsOfData(SQLiteDatabase db, String ids) {
        Set<Long> raws = new LinkedHashSet<>();
        try (Cursor c = db.rawQuery(
                "SELECT DISTINCT raw_contact_id FROM data WHERE _id IN (" + ids + ")", null)) {
            while (c.moveToNext()) raws.add(c.getLong(0));
        }
        return raws;
    }

    /**
     * Recomputes display_name and sort_key of these raw contacts from their data rows: the
     * structured name (data1, else given name data2, else family name data3), else a nickname,
     * company, phone number or email, as the phone does.
     */
    private static void refresh(SQLiteDatabase db, Set<Long> rawIds) {
        for (long raw : rawIds) {
            String best = null;
            int bestSource = 0;
            try (Cursor c = db.rawQuery("SELECT mimetype, data1, data2, data3 FROM data"
                    + " WHERE raw_contact_id = " + raw + " ORDER BY _id", null)) {
                while (c.moveToNext()) {
                    String mime = c.getString(0);
                    String value = firstNonEmpty(c.getString(1),
                            NAME.equals(mime) ? c.getString(2) : null,
                            NAME.equals(mime) ? c.getString(3) : null);
                    int source = switch (mime) {
                        case NAME -> 40;
                        case NICKNAME -> 35;
                        case ORGANIZATION -> 30;
                        case PHONE -> 20;
                        case EMAIL -> 10;
                        default -> 0;
                    };
                    if (value != null && source > bestSource) {
                        best = value;
                        bestSource = source;
                    }
                }
            }
            ContentValues v = new ContentValues();
            v.put("display_name", best);
            v.put("display_name_alt", best);
            v.put("display_name_source", bestSource);
            String key = sortKey(best);
            v.put("sort_key", key);
            v.put("sort_key_alt", key);
            db.update("raw_contacts", v, "_id = " + raw, null);
        }
    }

    private static String firstNonEmpty(String... values) {
        for (String s : values) if (!TextUtils.isEmpty(s)) return s;
        return null;
    }

    /**
     * The sort key a phone in a Chinese locale keeps: each Chinese character becomes its pinyin
     * in capitals, a space and the character ("张三" gives "ZHANG 张 SAN 三"); other runs of
     * characters stay as they are; the tokens are joined by single spaces.
     */
    public static String sortKey(String name) {
        if (name == null) return null;
        HanyuPinyinOutputFormat format = new HanyuPinyinOutputFormat();
        format.setCaseType(HanyuPinyinCaseType.UPPERCASE);
        format.setToneType(HanyuPinyinToneType.WITHOUT_TONE);
        format.setVCharType(HanyuPinyinVCharType.WITH_V);
        List<String> tokens = new ArrayList<>();
        StringBuilder run = new StringBuilder();
        boolean anyChinese = false;
        for (char ch : name.toCharArray()) {
            String[] pinyin = null;
            try {
                pinyin = PinyinHelper.toHanyuPinyinStringArray(ch, format);
            } catch (Exception e) {
                // not convertible: kept as an ordinary character
            }
            if (pinyin == null || pinyin.length == 0) {
                run.append(ch);
                continue;
            }
            anyChinese = true;
            if (!run.toString().isBlank()) tokens.add(run.toString().strip());
            run.setLength(0);
            tokens.add(pinyin[0] + " " + ch);
        }
        if (!anyChinese) return name;
        if (!run.toString().isBlank()) tokens.add(run.toString().strip());
        return String.join(" ", tokens);
    }

    /** All operations of a batch commit together or not at all, as on the phone. */
    @Override
    public ContentProviderResult[] applyBatch(ArrayList<ContentProviderOperation> operations)
            throws OperationApplicationException {
        SQLiteDatabase db = helper.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentProviderResult[] results = super.applyBatch(operations);
            db.setTransactionSuccessful();
            return results;
        } finally {
            db.endTransaction();
        }
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(uri, null);
    }

    @Override
    public String getType(Uri uri) {
        int code = MATCHER.match(uri);
        if (code == DATA_ROW) { // a data row's type is its mimetype
            try (Cursor c = query(uri, new String[] {"mimetype"}, null, null, null)) {
                return c.moveToFirst() ? c.getString(0) : null;
            }
        }
        return switch (code) {
            case CONTACTS -> "vnd.android.cursor.dir/contact";
            case CONTACT -> "vnd.android.cursor.item/contact";
            case RAW -> "vnd.android.cursor.dir/raw_contact";
            case RAW_ROW -> "vnd.android.cursor.item/raw_contact";
            case GROUPS -> "vnd.android.cursor.dir/group";
            case GROUP_ROW -> "vnd.android.cursor.item/group";
            case PHONES, PHONES_FILTER -> "vnd.android.cursor.dir/phone_v2";
            case EMAILS -> "vnd.android.cursor.dir/email_v2";
            case POSTALS -> "vnd.android.cursor.dir/postal-address_v2";
            case PHONE_ROW -> PHONE;
            case EMAIL_ROW -> EMAIL;
            case POSTAL_ROW -> POSTAL;
            case CONTACT_PHOTO -> PHOTO;
            case DATA, CONTACT_DATA -> "vnd.android.cursor.dir/data";
            default -> null;
        };
    }
}
