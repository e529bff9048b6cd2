// Stands in for Android's contacts provider (authority com.android.contacts), which Robolectric
// lacks: it keeps the data rows tests insert and answers queries whose selection is
// "column = ?" terms joined by " AND ", returning the asked columns of the matching rows.
package sk.obdelio.app.kalendarsk.stubs;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

/**
 * Keeps every inserted row in one list whatever the Uri, numbering rows from 1 in insertion order.
 */
public class ContactsProviderStub extends ContentProvider {

    private final List<ContentValues> rows = new ArrayList<>();

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        rows.add(new ContentValues(values));
        return ContentUris.withAppendedId(uri, rows.size());
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The Uri and sortOrder are ignored, so rows come back in insertion order across all
        // tables, unlike the real provider.
        String[] terms = selection == null ? new String[0] : selection.split(" AND ");
        MatrixCursor cursor = new MatrixCursor(projection);
        for (ContentValues row : rows) {
            boolean matches = true;
            for (int i = 0; i < terms.length; i++)
                matches &= selectionArgs[i].equals(row.getAsString(terms[i].replace("= ?", "").trim()));
            if (!matches)
                continue;
            Object[] values = new Object[projection.length];
            for (int i = 0; i < projection.length; i++)
                values[i] = row.get(projection[i]);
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
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
