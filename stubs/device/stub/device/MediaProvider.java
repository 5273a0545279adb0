/*
 * Stand-in for the phone's media provider (authority media), which Robolectric does not have:
 * what a gallery pick hands back. The tests and the start register it with
 * Robolectric.setupContentProvider(MediaProvider.class, "media").
 *
 * Plain SQLite in memory, a fresh phone per provider instance: one table of images whose second
 * column is _data, the file path, so a query with a null projection on a picked image's URI
 * (content://media/external/images/media/N) has the path in column 1. URIs:
 * <volume>/images/media and <volume>/images/media/# (volume external, internal, ...). Insert a
 * row with a _data value to get its URI back. Callers' selections, selection args and sort
 * orders go to SQLite unchanged.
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

import java.io.File;
import java.util.Locale;

public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";

    private static final int IMAGES = 1, IMAGE = 2;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);
    static {
        MATCHER.addURI(AUTHORITY, "*/images/media", IMAGES);
        MATCHER.addURI(AUTHORITY, "*/images/media/#", IMAGE);
    }

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                        + " _data TEXT, _display_name TEXT, title TEXT, mime_type TEXT,"
                        + " _size INTEGER, width INTEGER, height INTEGER, date_added INTEGER,"
                        + " date_modified INTEGER, volume_name TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    /** The URI's own filter: its volume and, for one image, its id. */
    private static String where(Uri uri) {
        int code = MATCHER.match(uri);
        if (code < 0) throw new IllegalArgumentException("Unknown URI " + uri);
        String where = "volume_name = " + DatabaseUtils.sqlEscapeString(uri.getPathSegments().get(0));
        if (code == IMAGE) where += " AND _id = " + Long.parseLong(uri.getLastPathSegment());
        return where;
    }

    private static String and(String own, String selection) {
        return selection == null || selection.isEmpty() ? own : own + " AND (" + selection + ")";
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        Cursor c = helper.getReadableDatabase().query("images", projection,
                and(where(uri), selection), selectionArgs, null, null, sortOrder);
        c.setNotificationUri(getContext().getContentResolver(), uri);
        return c;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initial) {
        if (MATCHER.match(uri) != IMAGES) throw new IllegalArgumentException("Cannot insert into " + uri);
        ContentValues values = initial == null ? new ContentValues() : new ContentValues(initial);
        String volume = uri.getPathSegments().get(0);
        values.put("volume_name", volume);
        String path = values.getAsString("_data");
        if (path != null) {
            String name = new File(path).getName();
            if (!values.containsKey("_display_name")) values.put("_display_name", name);
            if (!values.containsKey("title")) values.put("title", name.replaceFirst("\\.[^.]*$", ""));
            if (!values.containsKey("mime_type")) {
                String ext = name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
                values.put("mime_type", switch (ext) {
                    case "jpg", "jpeg" -> "image/jpeg";
                    case "png", "gif", "webp", "bmp" -> "image/" + ext;
                    default -> null;
                });
            }
        }
        long now = System.currentTimeMillis() / 1000;
        if (!values.containsKey("date_added")) values.put("date_added", now);
        if (!values.containsKey("date_modified")) values.put("date_modified", now);
        long id = helper.getWritableDatabase().insertOrThrow("images", "_id", values);
        Uri row = ContentUris.withAppendedId(
                Uri.parse("content://" + AUTHORITY + "/" + volume + "/images/media"), id);
        getContext().getContentResolver().notifyChange(row, null);
        return row;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().update("images", values,
                and(where(uri), selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int n = helper.getWritableDatabase().delete("images", and(where(uri), selection), selectionArgs);
        if (n > 0) getContext().getContentResolver().notifyChange(uri, null);
        return n;
    }

    @Override
    public String getType(Uri uri) {
        if (MATCHER.match(uri) != IMAGE) return "vnd.android.cursor.dir/image";
        try (Cursor c = query(uri, new String[] {"mime_type"}, null, null, null)) {
            return c.moveToFirst() ? c.getString(0) : null;
        }
    }
}
