package app.util;

import androidx.annotation.Nullable;

import java.util.ArrayList;
import java.util.List;

/**
 * A list that keeps the most recently used item at its end.
 */

public class RecentList<E> {

    private final List<E> items;

    public RecentList(int initialCapacity) {
        items = new ArrayList(initialCapacity);
    }

    public final RecentList<E> clear() {
        items.clear();
        return this;
    }
     
    public List<E> getItems() {
        return items;
    }

    @Nullable
    public final E peekLast() {
        return items.isEmpty() ? null : items.get(items.size() - 1);
    }

    /**
     * Moves the value to the end of the list, adding it if it is absent
     */
    public final RecentList<E> moveToEnd(E key) {
        // Removes only the first equal item; with duplicates the earlier copies remain.
        items.remove(key);
        items.add(key);
        return this;
    }

    /**
     * Removes the value regardless its position
     */
    public final boolean remove(E key) {
        return items.remove(key);
    }
}
