/*
 * Forwards group and locality settings to Notification.Builder, each call returning the builder
 * for chaining.
 */
package notifications;

import android.app.Notification;

/**
 * Builder calls that need API 20.
 */
public abstract class NotificationCompatSetter {
    public static Notification.Builder setLocalOnly(Notification.Builder builder, boolean localOnly) {
        return builder.setLocalOnly(localOnly);
    }

    /**
     * Notifications that share a group key are grouped together.
     */
    public static Notification.Builder setGroup(Notification.Builder builder, String groupKey) {
        return builder.setGroup(groupKey);
    }

    public static Notification.Builder setSortKey(Notification.Builder builder, String sortKey) {
        return builder.setSortKey(sortKey);
    }

    /**
     * Marks this notification as the summary of its group.
     */
    public static Notification.Builder setGroupSummary(Notification.Builder builder, boolean isGroupSummary) {
        return builder.setGroupSummary(isGroupSummary);
    }
}
