/*
 * Checks the contact picker end to end against ContactsProviderStub. Contacts and their phone,
 * e-mail and postal rows are inserted, then the list screen is opened directly or through the
 * page's importcontacts URL. Rows are tapped, the Done menu item is read, and the JSON result is
 * traced back into the page. It also covers the ten-pick limit, deselecting with a second tap,
 * cancelling, and waiting for the contacts permission.
 */
package fc.com.bms_sky;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredPostal;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

import fc.com.bms_sky.views.ContactAtivity;
import fc.com.bms_sky.views.MainActivity;
import stubs.ContactsProviderStub;

public class ContactsTest extends AppTest {

    @Before
    public void deviceContacts() {
        // Registered before each test so the app's content resolver queries under the contacts
        // authority reach the stub.
        Robolectric.setupContentProvider(ContactsProviderStub.class, ContactsContract.AUTHORITY);
    }

    /**
     * Inserts the contact and, when kind is given, one data row of that kind; the returned id lets
     * further rows be linked through row().
     */
    private long contact(String name, Uri kind, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        values.put(ContactsContract.Contacts.DISPLAY_NAME, name);
        // The provider answers with the new row's URI, whose last segment is the id.
        long id = ContentUris.parseId(app.getContentResolver().insert(ContactsContract.Contacts.CONTENT_URI, values));
        if (kind != null) {
            row(kind, id, columnsAndValues);
        }
        return id;
    }

    private void row(Uri kind, long contactId, String... columnsAndValues) {
        ContentValues values = new ContentValues();
        // The contact_id column ties the data row to its contact.
        values.put("contact_id", contactId);
        for (int i = 0; i < columnsAndValues.length; i += 2) {
            values.put(columnsAndValues[i], columnsAndValues[i + 1]);
        }
        app.getContentResolver().insert(kind, values);
    }

    private ActivityController<ContactAtivity> openList(Intent intent) throws InterruptedException {
        ActivityController<ContactAtivity> screen = Robolectric.buildActivity(ContactAtivity.class, intent).setup();
        ListView list = screen.get().findViewById(R.id.listView);
        // The adapter is set only once contacts have loaded off the main thread, so it is polled
        // rather than read at once.
        waitFor(() -> list.getAdapter() != null);
        // Builds the row views so getChildAt and performItemClick have children to work on.
        shadowOf(list).populateItems();
        return screen;
    }

    /**
     * Mirrors how the framework builds a menu: onCreateOptionsMenu inflates it, and
     * onPrepareOptionsMenu sets the Done item's enabled state from the current picks.
     */
    private static boolean doneEnabled(ContactAtivity screen) {
        RoboMenu menu = new RoboMenu(screen);
        screen.onCreateOptionsMenu(menu);
        screen.onPrepareOptionsMenu(menu);
        return menu.findItem(R.id.action_export).isEnabled();
    }

    @Test
    public void pickedContactsReachThePage() throws Exception {
        long ann = contact("Ann Lee", Phone.CONTENT_URI, Phone.NUMBER, "555-0101", Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        row(Phone.CONTENT_URI, ann, Phone.NUMBER, "555-0100", Phone.TYPE, String.valueOf(Phone.TYPE_HOME));
        row(Email.CONTENT_URI, ann, Email.DATA, "ann@example.org");
        row(StructuredPostal.CONTENT_URI, ann, StructuredPostal.DATA, "1 Main St", StructuredPostal.CITY, "Springfield",
                StructuredPostal.REGION, "IL", StructuredPostal.POSTCODE, "62701", StructuredPostal.COUNTRY, "US");
        // Bob has a one-word name and only a home number, so his JSON lacks the other fields.
        contact("Bob", Phone.CONTENT_URI, Phone.NUMBER, "555-0102", Phone.TYPE, String.valueOf(Phone.TYPE_HOME));
        // A contact with no phone row is not listed, which is why the count below is 2 and not 3.
        contact("No Number", null);
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);

        MainActivity main = main().get();
        assertTrue(page(main, "http://mobileapp/importcontacts"));
        ShadowActivity.IntentForResult started = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(7, started.requestCode);
        ContactAtivity screen = openList(started.intent).get();
        ListView list = screen.findViewById(R.id.listView);
        assertEquals(2, list.getCount());
        assertEquals("Ann Lee", ((TextView) list.getChildAt(0).findViewById(R.id.name)).getText().toString());
        // The phone column shows Ann's home number, not her mobile one.
        assertEquals("555-0100", ((TextView) list.getChildAt(0).findViewById(R.id.phone)).getText().toString());
        // A missing last name is filled with the text "Last name", both on screen and in the JSON.
        assertEquals("Bob Last name", ((TextView) list.getChildAt(1).findViewById(R.id.name)).getText().toString());
        assertEquals("555-0102", ((TextView) list.getChildAt(1).findViewById(R.id.phone)).getText().toString());

        shadowOf(list).performItemClick(0);
        shadowOf(list).performItemClick(1);
        assertEquals(View.VISIBLE, list.getChildAt(1).findViewById(R.id.selImg).getVisibility());
        assertTrue(doneEnabled(screen));
        assertTrue(shadowOf(screen).clickMenuItem(R.id.action_export));
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        String json = shadowOf(screen).getResultIntent().getStringExtra("contact_json");
        // "Ann Lee" is split at the space into first and last name; Bob's entry stops after
        // phoneNumbers because his unset fields stay null.
        assertEquals("[{\"contactFirstName\":\"Ann\",\"contactLastName\":\"Lee\",\"phoneNumbers\":\"555-0100\",\"mobileNumbers\":\"555-0101\",\"emailIds\":\"ann@example.org\","
                + "\"address\":\"1 Main St\",\"city\":\"Springfield\",\"state\":\"IL\",\"zipcode\":\"62701\",\"country\":\"US\"},"
                + "{\"contactFirstName\":\"Bob\",\"contactLastName\":\"Last name\",\"phoneNumbers\":\"555-0102\"}]", json);

        shadowOf(main).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(screen).getResultIntent());
        // The picked JSON is passed unchanged as the single-quoted argument of getContactData.
        assertEquals("javascript:getContactData('" + json + "')", lastUrl(main));
        String before = lastUrl(main);
        shadowOf(main).receiveResult(started.intent, Activity.RESULT_CANCELED, null);
        // A cancelled result with no data loads nothing new.
        assertEquals(before, lastUrl(main));
    }

    @Test
    public void atMostTenPicksAndDoneOnlyWithOne() throws Exception {
        for (int i = 0; i < 11; i++) {
            // Numbers run from 555-010 to 555-0110, and each has the mobile type, so every contact
            // is listed.
            contact("Person " + i, Phone.CONTENT_URI, Phone.NUMBER, "555-01" + i, Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        }
        shadowOf(app).grantPermissions(Manifest.permission.READ_CONTACTS);
        ActivityController<ContactAtivity> controller = openList(new Intent());
        ContactAtivity screen = controller.get();
        ListView list = screen.findViewById(R.id.listView);
        assertFalse(doneEnabled(screen));
        for (int i = 0; i < 11; i++) {
            shadowOf(list).performItemClick(i);
        }
        // The eleventh tap is refused with a toast and leaves that row unmarked.
        assertEquals("You can select maximum 10 contacts.", ShadowToast.getTextOfLatestToast());
        assertEquals(View.GONE, list.getChildAt(10).findViewById(R.id.selImg).getVisibility());
        // Tapping a picked row again unpicks it, so these ten taps clear every pick and Done goes
        // back to disabled.
        for (int i = 0; i < 10; i++) {
            shadowOf(list).performItemClick(i);
        }
        assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.selImg).getVisibility());
        assertFalse(doneEnabled(screen));

        shadowOf(screen).clickMenuItem(android.R.id.home);
        assertTrue(screen.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
    }

    @Test
    public void listWaitsForTheContactsPermission() throws Exception {
        contact("Ann Lee", Phone.CONTENT_URI, Phone.NUMBER, "555-0101", Phone.TYPE, String.valueOf(Phone.TYPE_MOBILE));
        // No permission is granted here, so setup leads the screen to request one instead of
        // loading the list.
        ContactAtivity screen = Robolectric.buildActivity(ContactAtivity.class).setup().get();
        ShadowActivity.PermissionsRequest request = shadowOf(screen).getLastRequestedPermission();
        assertEquals(2, request.requestCode);
        String[] permission = request.requestedPermissions;
        screen.onRequestPermissionsResult(2, permission, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals("Permission Denied.", ShadowToast.getTextOfLatestToast());
        // An interrupted request comes back empty and counts as not granted.
        screen.onRequestPermissionsResult(2, new String[0], new int[0]);
        assertEquals(2, ShadowToast.shownToastCount());

        // Granting in the shadow application first makes the screen's permission check pass; then
        // the result callback starts the load.
        shadowOf(app).grantPermissions(permission);
        screen.onRequestPermissionsResult(2, permission, new int[]{PackageManager.PERMISSION_GRANTED});
        ListView list = screen.findViewById(R.id.listView);
        waitFor(() -> list.getAdapter() != null);
        assertEquals(1, list.getCount());
    }
}
