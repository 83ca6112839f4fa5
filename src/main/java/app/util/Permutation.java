package app.util;

import androidx.annotation.NonNull;

import app.core.App;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

/**
 * <p>A permutation of a list together with its inverse; items can be moved within the order</p>
 */

public class Permutation<T extends Comparable<T>> implements Iterable<T> {
    private final List<T> items;

    private final int size;
    // original index -> permuted position
    private final int[] positionOf;
    // the order to visit the array in
    private final int[] order;
    private int swapCount;
    private boolean dirty;

    /**
     * Creates the identity permutation of the given list.
     *
     * @param items the list of objects
     */
    public Permutation(List<T> items) {
        this.items = items;
        size = items.size();
        positionOf = new int[size];
        order = new int[size];
        reset();
    }

    public Permutation<T> reset() {
        // Sets both arrays to the identity, so positionOf and order are inverses again.
        for (int i = 0, len = order.length; i < len; i++)
            order[positionOf[i] = i] = i;
        swapCount = 0;
        dirty = false;
        return this;
    }

    @NonNull
    @Override
    public Iterator<T> iterator() {

        return new Iterator<T>() {
            private int index = 0;
            @Override
            public boolean hasNext() {
                // Stops at the size taken at construction; later list changes are not seen.
                return index < size;
            }

            @Override
            public T next() {
                return items.get(order[index++]);
            }
        };
    }

    @NonNull
    @Override
    public String toString() {
        return "\norg:" + items
                + String.format(App.locale, "(%d)\n", size)
                + "o2s:" + Arrays.toString(positionOf)
                + "\ns2o:" + Arrays.toString(order)
                + "\nsrt:" + toList();
    }

    /**
     * Moves the item at the position {@code end} to the position {@code start}
     * and shifts the items between them by one position towards {@code end}.
     *
     * @param start at which the range starts
     * @param end   at which the range ends
     */
    public Permutation<T> moveRange(int start, int end) {
        // Bubbles the end item toward start one swap at a time, keeping positionOf the inverse of
        // order. start=0, end=2 on [a,b,c] gives [c,a,b].
        int dir = start < end ? -1 : 1,
                bound = end + dir;
        while (end != start) {
            // swap mappings
            positionOf[order[end]] = bound;
            positionOf[order[bound]] = end;
            int i = order[end];
            order[end] = order[bound];
            order[bound] = i;
            // next step
            end = bound;
            bound += dir;
        }
        dirty = true;
        return this;
    }

    public int orderAt(int position) {
        return order[position];
    }

    /**
     * <p>Returns the position of the original item in the permuted order</p>
     */

    public int positionOf(int index) {
        return positionOf[index];
    }

    public int size() {
        return size;
    }

    /**
     * Returns a new list with the items in the permuted order
     */
    public List<T> toList() {
        // Reads items through the current order, so the source list is left as it is.
        List<T> result = new ArrayList(items.size());
        for (int i: order) result.add(items.get(i));
        return result;
    }
}
