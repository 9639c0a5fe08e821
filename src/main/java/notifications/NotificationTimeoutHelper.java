/*
 * Two static pass-throughs to Notification.Builder setters, one for system-generated contextual
 * actions and one for bubble metadata; each hands back the builder the setter returns so callers
 * can keep chaining.
 */
package notifications;

import android.app.Notification;

/**
 * Builder calls that need API 29.
 */
public abstract class NotificationTimeoutHelper {
    public static Notification.Builder setAllowSystemGeneratedContextualActions(Notification.Builder builder, boolean allowed) {
        return builder.setAllowSystemGeneratedContextualActions(allowed);
    }

    public static Notification.Builder setBubbleMetadata(Notification.Builder builder, Notification.BubbleMetadata data) {
        return builder.setBubbleMetadata(data);
    }
}
