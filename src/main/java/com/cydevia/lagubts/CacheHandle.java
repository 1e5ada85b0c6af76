package com.cydevia.lagubts;

/**
 * A cache of downloaded audio, and how its item states are reported.
 */
interface CacheHandle {

    /**
     * Called for every AudioCacheMap.setState while that map's lock is held.
     */
    interface StatusListener {
        void onStatusChanged(String uri, CacheItem.CacheState state);
    }
}
