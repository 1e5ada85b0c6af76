/*
 * Holds the service and file path for a cache-file deletion, and accepts the FileDeleteTask result
 * without acting on it.
 */
package com.cydevia.lagubts;

final class CacheFileDeleteCallback implements FileDeleteTask.DeleteCallback {
    final AudioCacheService service;
    final String            path;

    CacheFileDeleteCallback(AudioCacheService service, String path) {
        this.service = service;
        this.path = path;
    }

    @Override
    public final void onDeleted(boolean deleted) {
        /* Result is ignored */
    }
}
