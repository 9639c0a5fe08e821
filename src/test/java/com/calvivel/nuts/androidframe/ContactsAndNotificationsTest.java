/*
 * Robolectric tests that drive the app's contacts lookup, phone calls, notification channels and
 * notification listener, checking the platform shadows and the lines the engine recorded.
 * contactsAndCalls installs ContactsProvider under the contacts authority so RealDashContacts
 * reads its fixed rows, and expects the call permission to be asked for before any call intent is
 * sent. Each test starts from Launch.activity, which also clears the engine's record.
 */
package com.calvivel.nuts.androidframe;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Process;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Contacts and calls, notifications. */
@RunWith(RobolectricTestRunner.class)
public class ContactsAndNotificationsTest {
    @Test
    public void contactsAndCalls() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);
        Robolectric.setupContentProvider(ContactsProvider.class, ContactsContract.AUTHORITY);
        // Ann has HAS_PHONE_NUMBER "1", so the phone query gets her number; each contact comes
        // back as five comma-separated fields, and the second contact, which has no number, is
        // expected with every field empty.
        assertArrayEquals(new String[] {"Ann,,+358401234,,content://photo/1", ",,,,"}, RealDashContacts.getAllContacts());
        // ContactsProvider keeps every cursor it handed out, so this fails if any contacts or
        // phone query result was left open.
        assertTrue(ContactsProvider.cursors.stream().allMatch(Cursor::isClosed));

        RealDashContacts.phoneCall("+358401234"); // no permission yet: asks
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CALL_PHONE);
        // Drops the activities started so far, so getNextStartedActivity below returns the call
        // intent.
        shadowOf(activity).clearNextStartedActivities();
        RealDashContacts.phoneCall("+358401234");
        Launch.until(() -> true);
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals(Uri.parse("tel:+358401234"), call.getData());
    }

    @Test
    public void notificationsReachTheEngineAndChannelsAreMade() throws Exception {
        NutsAndroidActivity activity = Launch.activity();
        RDNotificationService service = Robolectric.buildService(RDNotificationService.class).create().get();
        Notification posted = new Notification.Builder(activity, "chat").setContentTitle("Ann").setContentText("On my way").build();
        // Package chat.app, id 5, no tag, this process's user; the listener is expected to pass
        // the package, title and text on to the engine.
        service.onNotificationPosted(new StatusBarNotification("chat.app", "chat.app", 5, null, 0, 0, posted, Process.myUserHandle(), null, 0));
        // engineGot keeps running the main looper for up to 10 s, so forwarding done on a posted
        // task still counts.
        assertTrue(Launch.engineGot("nutsNotification(\"chat.app\", \"Ann\", \"On my way\")"));

        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Each shown notification gets a channel whose id is the notification id as text; 887799
        // is expected to be silent and without vibration, and 12 to have default importance.
        activity.showNotification(887799, "quiet");
        activity.showNotification(12, "loud");
        NotificationChannel quiet = notifications.getNotificationChannel("887799");
        assertNull(quiet.getSound());
        assertFalse(quiet.shouldVibrate());
        assertEquals(NotificationManager.IMPORTANCE_DEFAULT, notifications.getNotificationChannel("12").getImportance());
        Notification shown = shadowOf(notifications).getNotification(12);
        assertEquals("loud", shown.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("12", shown.getChannelId());
        // The small icon must be the application's icon, and the next line keeps this from passing
        // when both are 0.
        assertEquals(activity.getApplicationInfo().icon, shown.getSmallIcon().getResId());
        assertNotEquals(0, shown.getSmallIcon().getResId());
        activity.cancelNotification(12);
        activity.cancelNotification(887799);
        assertEquals(0, shadowOf(notifications).size());

        assertTrue(activity.isNotificationListenerAllowed()); // setting missing
        // A listener list that names only another package denies; the entry for this package's
        // RDNotificationService component allows.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", "other.app/.Listener");
        assertFalse(activity.isNotificationListenerAllowed());
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", activity.getPackageName() + "/.RDNotificationService");
        assertTrue(activity.isNotificationListenerAllowed());
        activity.showNotificationListenerSettings();
        assertEquals(Settings.ACTION_NOTIFICATION_LISTENER_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
    }

    /** Contacts: Ann with a phone number, and one without. */
    public static class ContactsProvider extends ContentProvider {
        /**
         * Static so the test can check, after the provider has been used, that each returned
         * cursor was closed; nothing clears it.
         */
        static final java.util.List<Cursor> cursors = new java.util.ArrayList<>();
        @Override public boolean onCreate() { return true; }
        /**
         * Phone queries return a one-column cursor that holds Ann's number only when the first
         * selection argument is "1", so they must carry arguments; any other URI gets the
         * two-contact table.
         */
        @Override public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            if (uri.equals(ContactsContract.CommonDataKinds.Phone.CONTENT_URI)) {
                MatrixCursor phones = new MatrixCursor(new String[] {ContactsContract.CommonDataKinds.Phone.NUMBER});
                if (args[0].equals("1")) phones.addRow(new Object[] {"+358401234"});
                cursors.add(phones);
                return phones;
            }
            MatrixCursor contacts = new MatrixCursor(new String[] {ContactsContract.Contacts._ID, ContactsContract.Contacts.HAS_PHONE_NUMBER,
                    ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts.PHOTO_THUMBNAIL_URI});
            contacts.addRow(new Object[] {"1", "1", "Ann", "content://photo/1"});
            contacts.addRow(new Object[] {"2", "0", "Bob", null});
            cursors.add(contacts);
            return contacts;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String selection, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }
}
