package com.h6ah4i.android.widget.advrecyclerview.d;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.a.f;
import com.h6ah4i.android.widget.advrecyclerview.a.h;

import java.util.ArrayList;
import java.util.List;

/**
 * Adapter wrapper utility
 */
public class e {
    /**
     * Gets the final position of adapter (position in the base adapter)
     */
    public static int a(RecyclerView.Adapter baseAdapter, RecyclerView.Adapter targetAdapter, int position) {
        // Two-argument form with no metadata and no callback.
        return a(baseAdapter, targetAdapter, null, position, null);
    }

    /**
     * Gets the final position of adapter (position in the base adapter)
     */
    public static int a(RecyclerView.Adapter baseAdapter, RecyclerView.Adapter targetAdapter,
                        Object position_metadata, int position,
                        com.h6ah4i.android.widget.advrecyclerview.a.a callback) {
        // A single result object is reset and reused on every unwrap step rather than allocated
        // per level.
        final f r = new f();

        if (callback != null) {
            // The callback is reset before any early return, so a null base adapter still leaves
            // it cleared.
            callback.a();
        }

        if (baseAdapter == null) {
            return RecyclerView.NO_POSITION;
        }

        int newAdapterPosition = position;
        RecyclerView.Adapter currentAdapter = baseAdapter;
        Object result_metadata = null;

        if (callback != null) {
            callback.a(new com.h6ah4i.android.widget.advrecyclerview.a.b(baseAdapter, null));
        }

        // Walks from the outermost wrapper inward until the target is reached or the position is
        // lost.
        while (newAdapterPosition != RecyclerView.NO_POSITION && currentAdapter != targetAdapter) {
            if (currentAdapter instanceof h) {
                final h wrapperAdapter = (h) currentAdapter;

                r.a();
                wrapperAdapter.a(r, newAdapterPosition);

                newAdapterPosition = r.c;
                result_metadata = r.b;

                // The callback only records steps whose result r.b() reports as valid.
                if (r.b()) {
                    if (callback != null) {
                        callback.a(r);
                    }
                }

                currentAdapter = r.a;

                // A wrapper that returns no inner adapter ends the walk with whatever position it
                // produced.
                if (currentAdapter == null) {
                    // not found
                    break;
                }
            } else {
                // Hitting a non-wrapper before the target means the target is not in the chain;
                // with a null target the innermost adapter's position is kept.
                if (targetAdapter != null) {
                    // invalid
                    newAdapterPosition = RecyclerView.NO_POSITION;
                }
                break;
            }
        }

        // A walk that stopped early is also treated as a miss when a specific target was
        // requested.
        if (targetAdapter != null && currentAdapter != targetAdapter) {
            newAdapterPosition = RecyclerView.NO_POSITION;
        }

        if (position_metadata != null) {
            // Metadata is compared by identity; an equal but distinct object still yields
            // NO_POSITION.
            if (result_metadata != position_metadata) {
                newAdapterPosition = RecyclerView.NO_POSITION;
            }
        }

        // On failure the callback is cleared again, so it never holds a partial path.
        if (newAdapterPosition == RecyclerView.NO_POSITION && callback != null) {
            callback.a();
        }

        return newAdapterPosition;
    }

    /**
     * Releases all wrapper adapters
     *
     * @param outermostWrapper The outermost wrapper adapter
     * @return Released adapter
     */
    public static RecyclerView.Adapter a(RecyclerView.Adapter outermostWrapper) {
        return b(outermostWrapper);
    }

    /**
     * Returns the adapter you want to seek
     *
     * @param searchRootAdapter Begin of searching adapter
     * @param expectedClazz     class of the target adapter
     */
    public static <T> T a(RecyclerView.Adapter searchRootAdapter, Class<T> expectedClazz) {
        // The root itself is returned if it matches, before any unwrapping.
        if (expectedClazz.isInstance(searchRootAdapter)) {
            return expectedClazz.cast(searchRootAdapter);
        }

        // Only e wrappers are descended into; any other adapter ends the search with null.
        if (searchRootAdapter instanceof com.h6ah4i.android.widget.advrecyclerview.a.e) {
            //noinspection unchecked
            final RecyclerView.Adapter wrappedAdapter = ((com.h6ah4i.android.widget.advrecyclerview.a.e) searchRootAdapter).b();
            return a(wrappedAdapter, expectedClazz);
        } else {
            return null;
        }
    }

    /**
     * Recursive release; anything that is not an h is returned unchanged.
     */
    private static RecyclerView.Adapter b(RecyclerView.Adapter adapter) {
        if (!(adapter instanceof h)) {
            return adapter;
        }

        final h wrapperAdapter = (h) adapter;
        List<RecyclerView.Adapter> collectedAdapters = new ArrayList<RecyclerView.Adapter>();

        // Inner adapters are collected before c() is called on the wrapper, because that call may
        // drop its references to them.
        wrapperAdapter.a(collectedAdapters);
        wrapperAdapter.c();

        // Children are released in reverse collection order.
        for (int i = collectedAdapters.size() - 1; i >= 0; i--) {
            final RecyclerView.Adapter discardedAdapter = collectedAdapters.get(i);
            b(discardedAdapter);
        }

        collectedAdapters.clear();

        return adapter;
    }
}
