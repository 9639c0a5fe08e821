/*
 * Passes the history texts to Notification.Builder unchanged and returns the builder it gives
 * back.
 */
package notifications;

import android.app.Notification;

/**
 * Builder calls that need API 24.
 */
public abstract class NotificationBadgeHelper {
    public static Notification.Builder setRemoteInputHistory(Notification.Builder builder, CharSequence[] text) {
        return builder.setRemoteInputHistory(text);
    }
}
