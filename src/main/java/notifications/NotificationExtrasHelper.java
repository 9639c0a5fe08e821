/*
 * Forwards the bundle to Notification.Builder.setExtras and returns the builder it gives back.
 */
package notifications;

import android.app.Notification;
import android.os.Bundle;

/**
 * Builder calls that need API 20.
 */
public abstract class NotificationExtrasHelper {
    public static Notification.Builder setExtras(Notification.Builder builder, Bundle extras) {
        return builder.setExtras(extras);
    }
}
