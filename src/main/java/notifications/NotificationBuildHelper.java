/*
 * Each method forwards its arguments to the Notification.Builder method of the same name and
 * returns the result, so calls can chain; build ends the chain.
 */
package notifications;

import android.app.Notification;

/**
 * Builder calls shared by all API levels.
 */
public abstract class NotificationBuildHelper {
    public static Notification.Builder setSubText(Notification.Builder builder, CharSequence text) {
        return builder.setSubText(text);
    }

    public static Notification.Builder setUsesChronometer(Notification.Builder builder, boolean usesChronometer) {
        return builder.setUsesChronometer(usesChronometer);
    }

    /**
     * priority is one of the Notification priority constants and is passed through unchanged.
     */
    public static Notification.Builder setPriority(Notification.Builder builder, int priority) {
        return builder.setPriority(priority);
    }

    /**
     * Builds the notification.
     */
    public static Notification build(Notification.Builder builder) {
        return builder.build();
    }
}
