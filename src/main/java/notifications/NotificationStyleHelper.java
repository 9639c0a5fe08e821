/*
 * Static pass-through to Notification.Builder.setLargeIcon(Icon), handing back the builder that
 * call returns so callers can keep chaining.
 */
package notifications;

import android.app.Notification;
import android.graphics.drawable.Icon;

/**
 * Builder calls that need API 23.
 */
public abstract class NotificationStyleHelper {
    public static Notification.Builder setLargeIcon(Notification.Builder builder, Icon icon) {
        return builder.setLargeIcon(icon);
    }
}
