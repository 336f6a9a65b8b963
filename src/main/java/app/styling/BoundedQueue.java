package app.styling;

import java.util.concurrent.ArrayBlockingQueue;

/**
 * Queue that drops its oldest element when an element is added at full capacity.
 */
public class BoundedQueue<E> extends ArrayBlockingQueue<E> {

    private int capacity;

    public BoundedQueue(int capacity) {
        super(capacity);
        this.capacity = capacity;
    }

    @Override
    public synchronized boolean add(E element) {
        // At capacity the head, the oldest element, is removed first, so add makes room instead of
        // throwing.
        if (super.size() == this.capacity) {
            remove();
        }
        return super.add(element);
    }
}
