package com.h6ah4i.android.widget.advrecyclerview.d;

import android.support.v7.widget.RecyclerView;

import com.h6ah4i.android.widget.advrecyclerview.adapter.AdapterPath;
import com.h6ah4i.android.widget.advrecyclerview.adapter.AdapterPathSegment;
import com.h6ah4i.android.widget.advrecyclerview.adapter.SimpleWrapperAdapter;
import com.h6ah4i.android.widget.advrecyclerview.adapter.UnwrapPositionResult;
import com.h6ah4i.android.widget.advrecyclerview.adapter.WrapperAdapter;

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
                        AdapterPath callback) {
        // A single result object is reset and reused on every unwrap step rather than allocated
        // per level.
        final UnwrapPositionResult r = new UnwrapPositionResult();

        if (callback != null) {
            // The callback is reset before any early return, so a null base adapter still leaves
            // it cleared.
            callback.clear();
        }

        if (baseAdapter == null) {
            return RecyclerView.NO_POSITION;
        }

        int newAdapterPosition = position;
        RecyclerView.Adapter currentAdapter = baseAdapter;
        Object result_metadata = null;

        if (callback != null) {
            callback.append(new AdapterPathSegment(baseAdapter, null));
        }

        // Walks from the outermost wrapper inward until the target is reached or the position is
        // lost.
        while (newAdapterPosition != RecyclerView.NO_POSITION && currentAdapter != targetAdapter) {
            if (currentAdapter instanceof WrapperAdapter) {
                final WrapperAdapter wrapperAdapter = (WrapperAdapter) currentAdapter;

                r.clear();
                wrapperAdapter.unwrapPosition(r, newAdapterPosition);

                newAdapterPosition = r.position;
                result_metadata = r.tag;

                // The callback only records steps whose result r.isValid() reports as valid.
                if (r.isValid()) {
                    if (callback != null) {
                        callback.append(r);
                    }
                }

                currentAdapter = r.adapter;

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
            callback.clear();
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

        // Only SimpleWrapperAdapter wrappers are descended into; any other adapter ends the search with null.
        if (searchRootAdapter instanceof SimpleWrapperAdapter) {
            //noinspection unchecked
            final RecyclerView.Adapter wrappedAdapter = ((SimpleWrapperAdapter) searchRootAdapter).getWrappedAdapter();
            return a(wrappedAdapter, expectedClazz);
        } else {
            return null;
        }
    }

    /**
     * Recursive release; anything that is not a WrapperAdapter is returned unchanged.
     */
    private static RecyclerView.Adapter b(RecyclerView.Adapter adapter) {
        if (!(adapter instanceof WrapperAdapter)) {
            return adapter;
        }

        final WrapperAdapter wrapperAdapter = (WrapperAdapter) adapter;
        List<RecyclerView.Adapter> collectedAdapters = new ArrayList<RecyclerView.Adapter>();

        // Inner adapters are collected before release() is called on the wrapper, because that call may
        // drop its references to them.
        wrapperAdapter.getWrappedAdapters(collectedAdapters);
        wrapperAdapter.release();

        // Children are released in reverse collection order.
        for (int i = collectedAdapters.size() - 1; i >= 0; i--) {
            final RecyclerView.Adapter discardedAdapter = collectedAdapters.get(i);
            b(discardedAdapter);
        }

        collectedAdapters.clear();

        return adapter;
    }
}
