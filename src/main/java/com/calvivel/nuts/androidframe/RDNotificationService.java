/*
 * Listens for notifications posted on the device and passes each one's package name, title and
 * text to the running activity through showNotificationHaxxor. Six text extras are read through
 * getExtraText, but the other four appear only in debug logs. Nothing is forwarded when no
 * activity exists, removals are ignored, and any exception is caught and dropped.
 */
package com.calvivel.nuts.androidframe;

import android.app.Notification;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.util.Log;

public class RDNotificationService extends NotificationListenerService {
    private static final String TAG = "NUTS-NOTIFICATION";
    /**
     * Non-final but set to 0, so every log line in this class stays off and caught failures pass
     * silently.
     */
    private static int LOG = 0;

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            String pack = sbn.getPackageName();

            if( LOG == 1)
                Log.i(TAG,"RDNotificationService  " + "onNotificationPosted");
            if( LOG == 1)
                Log.i(TAG,"ID :" + sbn.getId() +  "\t" + sbn.getNotification().tickerText +  "\t" + pack);

            // Each extra comes back as its text or as an empty string, so the log lines and the
            // forwarding call need no null checks.
            String EXTRA_TEXT = getExtraText(sbn, Notification.EXTRA_TEXT);
            String EXTRA_TITLE = getExtraText(sbn, Notification.EXTRA_TITLE);
            String EXTRA_BIG_TEXT = getExtraText(sbn, Notification.EXTRA_BIG_TEXT);
            String EXTRA_INFO_TEXT = getExtraText(sbn, Notification.EXTRA_INFO_TEXT);
            String EXTRA_SUMMARY_TEXT = getExtraText(sbn, Notification.EXTRA_SUMMARY_TEXT);
            String EXTRA_SUB_TEXT = getExtraText(sbn, Notification.EXTRA_SUB_TEXT);

            if( LOG == 1) Log.i(TAG,"EXTRA_TEXT: " + EXTRA_TEXT);
            if( LOG == 1) Log.i(TAG,"EXTRA_TITLE: " + EXTRA_TITLE);
            if( LOG == 1) Log.i(TAG,"EXTRA_BIG_TEXT: " + EXTRA_BIG_TEXT);
            if( LOG == 1) Log.i(TAG,"EXTRA_INFO_TEXT: " + EXTRA_INFO_TEXT);
            if( LOG == 1) Log.i(TAG,"EXTRA_SUMMARY_TEXT: " + EXTRA_SUMMARY_TEXT);
            if( LOG == 1) Log.i(TAG,"EXTRA_SUB_TEXT: " + EXTRA_SUB_TEXT);

            // Only package, title and text are forwarded; with no activity the notification is
            // dropped.
            NutsAndroidActivity activity = NutsActivityContainer.getActivity();
            if( activity != null )
                activity.showNotificationHaxxor(pack,EXTRA_TITLE,EXTRA_TEXT);
            else
                if( LOG == 1) Log.i(TAG,"no activity");


        }
        catch (Exception e)
        {
            // Any failure ends handling of this notification without reaching the service
            // framework.
            if( LOG == 1)
                Log.e(TAG,"onNotificationPosted exception :" + e.toString());
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
    }

    /**
     * Looks the key up as a CharSequence and returns its string form, or an empty string when the
     * key is absent or any step throws, such as on a notification without extras.
     */
    private static String getExtraText(StatusBarNotification sbn, String key)
    {
        try
        {
            String text = "";
            if (sbn.getNotification().extras.getCharSequence(key) != null)
                text = sbn.getNotification().extras.getCharSequence(key).toString();
            return text;
        }
        catch (Exception exception)
        {
            if( LOG == 1)
                Log.e(TAG,"getExtraText exception :" + exception.toString());

            return "";
        }
    }
    /**
     * Both lifecycle hooks only log and defer to the base class.
     */
    @Override
    public void onCreate() {
        if( LOG == 1)
            Log.i(TAG,"RDNotificationService " + "onCreate");
        super.onCreate();
    }

    @Override
    public void onDestroy() {
        if( LOG == 1)
            Log.i(TAG,"RDNotificationService " + "onDestroy");
        super.onDestroy();
    }
}
