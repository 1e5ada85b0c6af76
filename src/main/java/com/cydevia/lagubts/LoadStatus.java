package com.cydevia.lagubts;

/**
 * The state of the shared playlist's last load, expansion or save, as the playlist manager
 * persists it.
 */
enum LoadStatus {
    UNKNOWN,
    /**
     * Each operation has an in-progress state followed by its outcomes.
     */
    LOADING, FRESH, STALE, NOT_FOUND, ERROR_LOADING, CANCELLED_LOADING,
    EXPANDING, EXPANDED, ERROR_EXPANDING, CANCELLED_EXPANDING,
    SAVING, SAVED, ERROR_SAVING
}
