package com.cydevia.lagubts;

/**
 * What the cache knows of one uri: the path of its file, its size, its state, and whether it is
 * pinned. A downloaded item is pinned, and it stays in the cache until it is unpinned.
 */
public final class CacheItem {

    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    /**
     * Defaults are an empty path, size 0, READY and unpinned.
     */
    String     path   = "";
    int        size;
    CacheState state  = CacheState.READY;
    boolean    pinned;

    /** The item given for a uri that the cache does not hold. */
    static CacheItem empty() {
        // A new object on every call, so changing it affects no other item.
        return new CacheItem();
    }
}
