/*
 * Tests that PtContactsActivity reads the contacts provider and writes contacts.json, with a
 * ContentProvider registered under the contacts authority in place of the real provider. Before
 * each test the three static tables are refilled. There are two raw contacts of one account and
 * one visible group. The data rows give contact 1 a name, email, phone, organization, postal
 * address, group membership and birthday event, and give contact 2 only a name. Async work runs
 * inline, and each test idles until the activity finishes or 20 rounds pass, then checks the
 * result intent and the JSON file.
 */
package com.garvivan.android;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileInputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ContactsScreenTest extends AppTestBase {
    /** The contacts provider's side: raw contacts, groups and data rows, each a map of columns. */
    public static class Contacts extends ContentProvider {
        /**
         * Static so that the provider instance Robolectric creates sees the rows the test adds;
         * shared by every test, hence cleared before each one.
         */
        static final List<Map<String, Object>> raw = new ArrayList<>();
        static final List<Map<String, Object>> groups = new ArrayList<>();
        static final List<Map<String, Object>> data = new ArrayList<>();

        /**
         * Takes alternating column names and values, e.g. row("_id", 5, "title", "Friends") gives
         * {_id=5, title=Friends}; an odd count of arguments throws ArrayIndexOutOfBoundsException.
         */
        static Map<String, Object> row(Object... pairs) {
            Map<String, Object> row = new HashMap<>();
            for (int i = 0; i < pairs.length; i += 2) row.put((String) pairs[i], pairs[i + 1]);
            return row;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sortOrder) {
            // The table is chosen by the URI's last path segment: raw_contacts and groups map to
            // their lists, and any other URI, such as the data URI, falls to data.
            String table = uri.getLastPathSegment();
            List<Map<String, Object>> rows = table.equals("raw_contacts") ? raw : table.equals("groups") ? groups : data;
            // Only the projected columns appear, in projection order; a projected column that a
            // row lacks gets null.
            MatrixCursor cursor = new MatrixCursor(projection);
            for (Map<String, Object> row : rows) {
                // Only data rows are filtered, and only by args, not by the selection string.
                // args[0] must equal the row's mimetype, and any further args are accepted data2
                // values compared as strings. For example, {email item type, "2"} keeps the email
                // row whose data2 is 2. Raw contact and group rows are always returned in full.
                if (rows == data && !(row.get("mimetype").equals(args[0])
                        && (args.length == 1 || Arrays.asList(args).subList(1, args.length).contains(String.valueOf(row.get("data2")))))) {
                    continue;
                }
                Object[] values = new Object[projection.length];
                for (int i = 0; i < projection.length; i++) values[i] = row.get(projection[i]);
                cursor.addRow(values);
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as created, so Robolectric can hand it queries.
            return true;
        }

        /**
         * These write methods change no table; they return null or 0.
         */
        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    @Before
    public void fillTheContacts() {
        // Cleared first because the static lists keep the rows of earlier tests.
        Contacts.raw.clear();
        Contacts.groups.clear();
        Contacts.data.clear();
        // Both raw contacts carry the same account name, which the output lists among categories
        // ahead of the group title.
        Contacts.raw.add(Contacts.row("_id", 1, "account_name", "anna@example.com"));
        Contacts.raw.add(Contacts.row("_id", 2, "account_name", "anna@example.com"));
        // The group with _id 5 is the one the membership row below points to through its data1.
        Contacts.groups.add(Contacts.row("_id", 5, "title", "Friends", "group_visible", 1));
        // data2 holds each kind's type code from ContactsContract: email 2 and postal 2 are work,
        // phone 2 is mobile, event 3 is birthday. The organization's data2 of 1 is work, which the
        // result shows as TYPE=Work. Its company data1, department data5, office location data9
        // and title data4 feed the org string checked below. Raw contact 2 gets only a name row.
        Contacts.data.addAll(Arrays.asList(
                Contacts.row("raw_contact_id", 1, "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        "data1", "Anna Berg", "data2", "Anna", "data3", "Berg"),
                Contacts.row("raw_contact_id", 1, "mimetype", ContactsContract.CommonDataKinds.Email.CONTENT_ITEM_TYPE,
                        "data1", "anna@garvivan.example", "data2", 2),
                Contacts.row("raw_contact_id", 1, "mimetype", ContactsContract.CommonDataKinds.Phone.CONTENT_ITEM_TYPE,
                        "data1", "+43 1 234", "data2", 2),
                Contacts.row("raw_contact_id", 1, "mimetype", ContactsContract.CommonDataKinds.Organization.CONTENT_ITEM_TYPE,
                        "data1", "Garvivan", "data2", 1, "data4", "Lead", "data5", "Sales", "data9", "Vienna"),
                Contacts.row("raw_contact_id", 1, "mimetype", ContactsContract.CommonDataKinds.StructuredPostal.CONTENT_ITEM_TYPE,
                        "data4", "Ring 1", "data7", "Wien", "data9", "1010", "data10", "Austria", "data2", 2),
                Contacts.row("raw_contact_id", 1, "mimetype", ContactsContract.CommonDataKinds.GroupMembership.CONTENT_ITEM_TYPE,
                        "data1", 5),
                Contacts.row("raw_contact_id", 1, "mimetype", ContactsContract.CommonDataKinds.Event.CONTENT_ITEM_TYPE,
                        "data1", "1990-05-17", "data2", 3),
                Contacts.row("raw_contact_id", 2, "mimetype", ContactsContract.CommonDataKinds.StructuredName.CONTENT_ITEM_TYPE,
                        "data1", "Ben", "data2", "Ben")));
        // Registered under ContactsContract.AUTHORITY so that the activity's contact queries reach
        // this provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        // AsyncTasks run on the calling thread, so the idle loops in the tests only have to run
        // what they post back.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    }

    @Test
    public void contactsWithAnAddressAreWrittenToContactsJson() throws Exception {
        Intent intent = new Intent(app(), PtContactsActivity.class).putExtra("javascript_callback", "cb").putExtra("call_url", SERVER);
        PtContactsActivity activity = Robolectric.buildActivity(PtContactsActivity.class, intent).setup().get();
        // Up to 20 idle rounds, stopping as soon as the activity finishes, since the reading posts
        // its work in several rounds.
        for (int i = 0; i < 20 && !activity.isFinishing(); i++) idle();
        assertAnnaIsReturned(activity);
    }

    @Test
    public void aRecreatedScreenReadsTheLoadersCursorsAgain() throws Exception {
        // Started without extras, unlike the first test, and idled once so its reading has begun
        // before it is recreated.
        ActivityController<PtContactsActivity> screen = Robolectric.buildActivity(PtContactsActivity.class).setup();
        idle();
        // recreate() tears the activity down and builds a new one with its saved state; the new
        // one must still deliver the full result.
        PtContactsActivity recreated = screen.recreate().get();
        for (int i = 0; i < 20 && !recreated.isFinishing(); i++) idle();
        assertAnnaIsReturned(recreated);
    }

    private static void assertAnnaIsReturned(PtContactsActivity activity) throws Exception {
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("contacts.json", shadowOf(activity).getResultIntent().getStringExtra("contacts_filename"));
        JSONArray contacts;
        try (FileInputStream in = app().openFileInput("contacts.json")) {
            contacts = new JSONArray(new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
        // Raw contact 2, with a name row but no address, is not written, so the array holds
        // contact 1 alone.
        assertEquals(1, contacts.length());
        JSONObject anna = contacts.getJSONObject(0);
        // givenName comes from the StructuredName data2 only.
        assertEquals("[\"Anna\"]", anna.getJSONArray("givenName").toString());
        assertEquals("anna@garvivan.example", anna.getJSONArray("email").getJSONObject(0).getString("value"));
        assertEquals("+43 1 234", anna.getJSONArray("tel").getJSONObject(0).getString("value"));
        // The org string joins company, TYPE= with the type name, department, office location and
        // title with semicolons.
        assertEquals("Garvivan;TYPE=Work;Sales;Vienna;Lead", anna.getJSONArray("org").getString(0));
        assertEquals("Wien", anna.getJSONArray("adr").getJSONObject(0).getString("locality"));
        // The account name precedes the title of the group that contact 1 belongs to.
        assertEquals("[\"anna@example.com\",\"Friends\"]", anna.getJSONArray("categories").toString());
        // displayName is expected as "1", the raw contact id, while the StructuredName data1 shows
        // up under nicknames.
        assertEquals("1", anna.getString("displayName"));
        assertEquals("[\"Anna Berg\"]", anna.getJSONArray("nicknames").toString());
        assertEquals("[\"Lead\"]", anna.getJSONArray("roles").toString());
        // The birthday is the Event row's data1, passed through unchanged.
        assertEquals("1990-05-17", anna.getString("birthday"));
    }
}
