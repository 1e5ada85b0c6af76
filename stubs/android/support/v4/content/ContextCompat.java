/*
 * Stand-in for the Android support library's ContextCompat, which no reachable registry serves in
 * a version that has startForegroundService. Only the member that this project calls; it hands
 * the work on to the framework.
 */
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;

public final class ContextCompat {

    private ContextCompat() {
    }

    /**
     * Unlike the support library, which calls startService below API 26, this always calls
     * startForegroundService.
     */
    public static void startForegroundService(Context context, Intent intent) {
        context.startForegroundService(intent);
    }
}
