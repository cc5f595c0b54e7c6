package app.collection;

import java.util.ArrayDeque;

/**
 * Keeps the last {@code limit} items added: once full, each add drops the oldest item.
 */
public class BoundedCollection<E> {
    private final ArrayDeque<E> items = new ArrayDeque<>();
    private final int limit;

    public BoundedCollection(int limit) {
        this.limit = limit;
    }

    public synchronized void add(E item) {
        if (items.size() >= limit) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    public synchronized boolean contains(E item) {
        return items.contains(item);
    }

    @Override
    public synchronized String toString() {
        return items.toString();
    }
}
