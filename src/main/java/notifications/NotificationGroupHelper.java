/*
 * Forwards the show-when flag to Notification.Builder and returns its result.
 */
package notifications;

import android.app.Notification;

/**
 * Builder calls that need API 17.
 */
public abstract class NotificationGroupHelper {
    public static Notification.Builder setShowWhen(Notification.Builder builder, boolean show) {
        return builder.setShowWhen(show);
    }
}
