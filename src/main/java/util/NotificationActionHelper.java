package util;

import android.content.IntentFilter;

/**
 * Helpers around IntentFilter.
 */
public abstract class NotificationActionHelper {
    /**
     * Adds each action to the filter.
     */
    public static void addActions(IntentFilter filter, String... actions) {
        // With no actions given, the filter is left as it was.
        for (String action : actions) {
            filter.addAction(action);
        }
    }
}
