/*
 * Stand-in for the system's media store (content provider authority "media") as an app built for SDK 22 sees
 * it: the images of the external volume as one table whose rows name their file in the "_data" column, which
 * the app writes and searches. Robolectric's own MediaStore provider refuses that column. A test registers this
 * one for the authority (Robolectric.setupContentProvider(LegacyMediaProvider.class, MediaStore.AUTHORITY)).
 *
 * The table lives in an in-memory SQLite database: insert adds a row and answers its content://media/.../<id>
 * Uri; query and delete take the selection as given, narrowed to the row when the Uri ends in an id.
 */
package stubs.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.text.TextUtils;

public class LegacyMediaProvider extends ContentProvider {

    private static final String TABLE = "images";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE " + TABLE + " (_id INTEGER PRIMARY KEY AUTOINCREMENT, _data TEXT, _display_name TEXT,"
                + " title TEXT, mime_type TEXT, date_added INTEGER, date_modified INTEGER)");
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        long id = db.insert(TABLE, null, values);
        return id < 0 ? null : ContentUris.withAppendedId(uri, id);
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String id = rowId(uri);
        return db.query(TABLE, projection, where(id, selection), args(id, selectionArgs), null, null, sortOrder);
    }

    /** The app changes no row. */
    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public synchronized int delete(Uri uri, String selection, String[] selectionArgs) {
        String id = rowId(uri);
        return db.delete(TABLE, where(id, selection), args(id, selectionArgs));
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    /** The row id the Uri ends in, or null for the whole table. */
    private static String rowId(Uri uri) {
        String last = uri.getLastPathSegment();
        return last != null && TextUtils.isDigitsOnly(last) ? last : null;
    }

    private static String where(String id, String selection) {
        String given = TextUtils.isEmpty(selection) ? null : selection;
        return id == null ? given : DatabaseUtils.concatenateWhere("_id=?", given);
    }

    private static String[] args(String id, String[] selectionArgs) {
        return id == null ? selectionArgs : DatabaseUtils.appendSelectionArgs(new String[] { id }, selectionArgs);
    }
}
