/*
 * Makes builders bound to a channel and forwards later setters unchanged, each returning the
 * builder for chaining.
 */
package notifications;

import android.app.Notification;
import android.content.Context;

/**
 * Builder calls that need API 26.
 */
public abstract class NotificationChannelBuilder {
    /**
     * Makes the builder for the channel.
     */
    public static Notification.Builder createBuilder(Context context, String channelId) {
        // The channel must exist for the notification to be shown on API 26 and later.
        return new Notification.Builder(context, channelId);
    }

    public static Notification.Builder setBadgeIconType(Notification.Builder builder, int icon) {
        return builder.setBadgeIconType(icon);
    }

    public static Notification.Builder setSettingsText(Notification.Builder builder, CharSequence text) {
        return builder.setSettingsText(text);
    }

    public static Notification.Builder setShortcutId(Notification.Builder builder, String shortcutId) {
        return builder.setShortcutId(shortcutId);
    }

    /**
     * durationMs is in milliseconds; the notification is cancelled once it elapses.
     */
    public static Notification.Builder setTimeoutAfter(Notification.Builder builder, long durationMs) {
        return builder.setTimeoutAfter(durationMs);
    }

    /**
     * groupAlertBehavior is one of the Notification GROUP_ALERT constants.
     */
    public static Notification.Builder setGroupAlertBehavior(Notification.Builder builder, int groupAlertBehavior) {
        return builder.setGroupAlertBehavior(groupAlertBehavior);
    }
}
