/*
 * Stand-in for another app's content provider: the printer app's store of printer capabilities,
 * under the authority that PrinterCapability.CONTENT_URI names, read through PrinterCapability.load.
 * Nothing of this app provides it; a test registers it as that app would be installed
 * (Robolectric.setupContentProvider or buildContentProvider with a ProviderInfo).
 *
 * It keeps one table in memory, with the columns below. Rows come in through insert (as the
 * printer app would write them) and get the next _id unless they bring their own; a query for
 * content://AUTHORITY/<id> answers that row, a query without an id every
 * row, each with the projection asked for (all columns when none); a column a row lacks is NULL.
 */
package stubs.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

public class CapabilityProvider extends ContentProvider {

    public static final String AUTHORITY = "canon.ij.printer.capability.data";

    /** The table's columns. */
    public static final String[] COLUMNS = { "_id", "version", "timestamp", "mmacaddress", "mdeviceid",
            "missettingbyapmode", "mconnectiontype", "mnickname", "mprotocolsearching",
            "mprotocolgettingstatus", "mprotocolprinting", "mprotocolscanning", "mxmlcapprint",
            "mxmlconfprint", "mxmlcapdevice", "mxmlconfdevice", "mscannertype" };

    private final List<ContentValues> rows = new ArrayList<ContentValues>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public synchronized Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        if (!row.containsKey("_id")) {
            row.put("_id", rows.size() + 1);
        }
        rows.add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public synchronized Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
            String sortOrder) {
        String[] columns = projection != null ? projection : COLUMNS;
        String id = uri.getPathSegments().isEmpty() ? null : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(columns);
        for (ContentValues row : rows) {
            if (id != null && !id.equals(row.getAsString("_id"))) {
                continue;
            }
            Object[] values = new Object[columns.length];
            for (int i = 0; i < columns.length; i++) {
                values[i] = row.get(columns[i]);
            }
            cursor.addRow(values);
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
