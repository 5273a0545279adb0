/*
 * Stand-in for the phone's media provider (authority media), which Robolectric does not have:
 * what a gallery pick hands back and the scan of a camera's output file. The tests and the start
 * register it through Device.setUp().
 *
 * Plain SQLite in memory, a fresh phone per provider instance: one table of images whose _data
 * column holds the file path, which MyCardActivity reads from a picked image's row queried with
 * no projection. Insert a row with a _data value into content://media/external/images/media to get
 * the picked image's URI. A file scan (call) lists the scanned file the same way.
 */
package stub.device;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.os.Bundle;

public class MediaProvider extends ContentProvider {
    public static final String AUTHORITY = "media";
    private static final Uri IMAGES = Uri.parse("content://media/external/images/media");

    private SQLiteOpenHelper helper;

    @Override
    public boolean onCreate() {
        helper = new SQLiteOpenHelper(getContext(), null, null, 1) {
            @Override
            public void onCreate(SQLiteDatabase db) {
                db.execSQL("CREATE TABLE images (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT)");
            }

            @Override
            public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {}
        };
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        return helper.getReadableDatabase().query("images", projection,
                "_id = " + ContentUris.parseId(uri), null, null, null, sortOrder);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return ContentUris.withAppendedId(IMAGES,
                helper.getWritableDatabase().insertOrThrow("images", null, values));
    }

    /**
     * The scan the platform asks for when an app hands the camera a file to write (MediaStore
     * scanFile, for apps of an older target): the file is listed as an image and its URI returned.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        ContentValues image = new ContentValues();
        image.put("_data", arg);
        Bundle out = new Bundle();
        out.putParcelable(Intent.EXTRA_STREAM, insert(IMAGES, image));
        return out;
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
