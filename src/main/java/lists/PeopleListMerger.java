package lists;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

/**
 * Joins people lists for notifications.
 */
public abstract class PeopleListMerger {
    /**
     * Both lists joined in order without repeats; null when both are null, the other one when
     * one is null.
     */
    public static List<String> merge(List<String> first, List<String> second) {
        // With one list null the other list itself comes back, not a copy, so later changes to it
        // reach the caller's list.
        if (first == null) return second;
        if (second == null) return first;
        // A LinkedHashSet keeps first-seen order: ["a","b"] and ["b","c"] give ["a","b","c"].
        // Repeats inside one list drop too.
        LinkedHashSet<String> merged = new LinkedHashSet<>(first);
        merged.addAll(second);
        return new ArrayList<>(merged);
    }
}
