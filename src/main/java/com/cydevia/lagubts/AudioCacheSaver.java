/*
 * Saves one shared cache map. Each request asks AudioCacheService.getCacheMap for the map of
 * FILENAME and writes it as JSON over the app file of that name. It announces the outcome as a
 * local broadcast whose action ends in SAVED, ERROR or CANCELLED.
 */
package com.cydevia.lagubts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;
import java.io.OutputStream;

/**
 * IntentService, started in the foreground, that writes the shared cache map of FILENAME to the
 * app file of that name and answers SAVED, ERROR or CANCELLED with FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String EXTRA_FILENAME = "com.cydevia.lagubts.extra.FILENAME";
    private static final String BROADCAST = "com.cydevia.lagubts.AudioCacheSaver.broadcast.";
    private static final int NOTIFICATION_ID = 1;

    private volatile boolean destroyed;

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Runs as a foreground service on the audio_cache notification channel for the life of the
        // service, using notification id 1.
        startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    public void onDestroy() {
        destroyed = true;
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
        // ERROR is the default, so both a null map and a failed write end as ERROR; only a
        // completed writeTo turns it into SAVED.
        String result = "ERROR";
        if (destroyed) {
            result = "CANCELLED";
        } else if (cacheMap != null) {
            // MODE_PRIVATE replaces the file's previous contents rather than appending to them.
            try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                cacheMap.writeTo(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
