// Stand-in for the device's contacts provider (authority com.android.contacts), which Robolectric
// lacks: it keeps the contacts and the phone, e-mail and postal rows that a run inserts, and answers
// the queries ContactAtivity makes (all contacts; each kind of row by contact_id). Like the device's
// provider, it answers queries only to an app that holds READ_CONTACTS.
package stubs;

import android.Manifest;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsProviderStub extends ContentProvider {

    private static final String[] CONTACT_COLUMNS = {"_id", "display_name", "has_phone_number"};
    private static final String[] DATA_COLUMNS = {"_id", "contact_id", "data1", "data2", "data3", "data4",
            "data5", "data6", "data7", "data8", "data9", "data10"};

    private final List<ContentValues> contacts = new ArrayList<>();
    // Rows of each kind ("phones", "emails", "postals"), named as in the content URI's last segment.
    private final Map<String, List<ContentValues>> data = new HashMap<>();
    private long nextId = 1;

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        ContentValues row = new ContentValues(values);
        row.put("_id", nextId++);
        rows(uri).add(row);
        return ContentUris.withAppendedId(uri, row.getAsLong("_id"));
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        if (getContext().checkCallingOrSelfPermission(Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            throw new SecurityException("Permission Denial: reading contacts requires " + Manifest.permission.READ_CONTACTS);
        }
        boolean isContacts = uri.getPathSegments().size() == 1;
        // Unlike on the device, the projection, selection and sort order are ignored: contacts
        // come back with these three columns in insertion order, and data rows match only on
        // selectionArgs[0] as contact_id.
        MatrixCursor cursor = new MatrixCursor(isContacts ? CONTACT_COLUMNS : DATA_COLUMNS);
        for (ContentValues row : rows(uri)) {
            if (isContacts) {
                String id = row.getAsString("_id");
                cursor.addRow(new Object[]{id, row.getAsString("display_name"), hasPhone(id) ? "1" : "0"});
            } else if (selectionArgs == null || selectionArgs[0].equals(row.getAsString("contact_id"))) {
                Object[] values = new Object[DATA_COLUMNS.length];
                for (int i = 0; i < values.length; i++) {
                    values[i] = row.get(DATA_COLUMNS[i]);
                }
                cursor.addRow(values);
            }
        }
        return cursor;
    }

    private boolean hasPhone(String contactId) {
        for (ContentValues phone : rows(Uri.parse("content://com.android.contacts/data/phones"))) {
            if (contactId.equals(phone.getAsString("contact_id"))) {
                return true;
            }
        }
        return false;
    }

    private List<ContentValues> rows(Uri uri) {
        if (uri.getPathSegments().size() == 1) {
            return contacts;
        }
        String kind = uri.getLastPathSegment();
        if (!data.containsKey(kind)) {
            data.put(kind, new ArrayList<ContentValues>());
        }
        return data.get(kind);
    }

    @Override
    public String getType(Uri uri) {
        // The device's provider returns a MIME type here; this stub returns null.
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Nothing is deleted, where the device's provider removes matching rows; update likewise
        // changes nothing.
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
