package support;

/**
 * Checks for the notification builder's loops.
 */
public abstract class NotificationActionHelper {
    /**
     * Throws NullPointerException for a null entry.
     */
    public static void consume(Object entry) {
        // A non-null entry passes with no effect at all.
        if (entry == null) throw new NullPointerException();
    }
}
