/*
 * Keeps an undo/redo list with a cursor on the current entry. Undo and redo move the cursor and
 * return the entry there, or null at either end. Undo stops at index 0.
 */
package com.ixlevia.photostudio.utils.history;

import java.util.Vector;

public class HistoryStack<T> {
    private Vector<T> items;
    private int position = -1;

    public HistoryStack() {
        items = new Vector<T>();
    }

    public HistoryStack(Vector<T> items) {
        this.items = items;
        position = this.items.size() - 1;
    }

    public T undo() {
        if (canUndo()) {
            return items.get(--position);
        }
        return null;
    }

    public void push(T item) {
        if (position >= items.size()) {
            return;
        }

        // A push equal to the current entry is ignored.
        if (position != -1 && items.get(position).equals(item)) {
            return;
        }

        position++;
        if (items.size() > position) {
            // Inserting at the cursor and then truncating drops the old redo tail. For example,
            // pushing d onto [a,b,c] with the cursor at 0 gives [a,d].
            items.add(position, item);
            items = new Vector<T>(items.subList(0, position + 1));
        } else {
            items.add(item);
        }
    }

    public T redo() {
        if (canRedo()) {
            return items.get(++position);
        }
        return null;
    }

    public boolean canUndo() {
        return position > 0;
    }

    public boolean canRedo() {
        return items.size() != 0 && position < items.size() - 1;
    }

    public Vector<T> getItems() {
        return new Vector<T>(items);
    }

    public interface ChangeListener {
        void onChange();
    }
}
