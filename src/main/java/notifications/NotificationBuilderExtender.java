/*
 * Static forwarders to Notification.Builder methods of the same names, each returning the builder
 * so the caller can keep chaining.
 */
package notifications;

import android.app.Notification;
import android.media.AudioAttributes;
import android.net.Uri;

/**
 * Builder calls that need API 21.
 */
public abstract class NotificationBuilderExtender {
    public static Notification.Builder setCategory(Notification.Builder builder, String category) {
        return builder.setCategory(category);
    }

    /**
     * argb is a packed colour int with alpha in the top byte.
     */
    public static Notification.Builder setColor(Notification.Builder builder, int argb) {
        return builder.setColor(argb);
    }

    public static Notification.Builder setVisibility(Notification.Builder builder, int visibility) {
        return builder.setVisibility(visibility);
    }

    /**
     * n is the notification shown in place of this one where the visibility hides the content,
     * such as on a secure lock screen.
     */
    public static Notification.Builder setPublicVersion(Notification.Builder builder, Notification n) {
        return builder.setPublicVersion(n);
    }

    /**
     * The sound plays with the given audio attributes, which describe its usage to the system.
     */
    public static Notification.Builder setSound(Notification.Builder builder, Uri sound, AudioAttributes audioAttributes) {
        return builder.setSound(sound, audioAttributes);
    }

    public static Notification.Builder addPerson(Notification.Builder builder, String uri) {
        return builder.addPerson(uri);
    }
}
