/*
 * Contract for switching a provider on or off and fetching its GsonCache subtype.
 */
package com.ixlevia.photostudio.utils.cache;

public interface CacheProvider<T extends GsonCache> {
    void setEnabled(boolean enable);

    T fetchCache(boolean createIfNull);

    interface Callback {
        void onComplete();
    }
}
