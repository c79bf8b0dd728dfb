package com.net.codec;

import java.util.Vector;

/**
 * Thread-safe blocking queue backed by a Vector.
 */
public final class SyncQueue extends Vector {
    public boolean waiting = false;

    /**
     * Takes the first element, waiting while the queue is empty.
     * Returns null when interrupted while waiting.
     */
    public final synchronized Object dequeue() {
        while (this.isEmpty()) {
            try {
                this.waiting = true;
                this.wait();
                this.waiting = false;
            } catch (InterruptedException ie) {
                this.waiting = false;
                return null;
            }
        }
        Object element = this.firstElement();
        this.removeElementAt(0);
        return element;
    }

    /**
     * Appends an element and wakes one waiting thread.
     */
    public final synchronized void enqueue(Object object) {
        this.addElement(object);
        this.notify();
    }
}
