package com.cydevia.lagubts;

/**
 * Holds whether downloads may run now. Downloads start allowed.
 */
final class WifiPolicy {
    /**
     * Volatile and unsynchronized: the last write wins.
     */
    private static volatile boolean allowed = true;

    private WifiPolicy() {
    }

    static boolean isAllowed() {
        return allowed;
    }

    static void setAllowed(boolean allowed) {
        WifiPolicy.allowed = allowed;
    }
}
