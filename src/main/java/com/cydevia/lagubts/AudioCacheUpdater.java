/*
 * Marks one downloaded uri in a named cache file: the request's KEY gets PATH, is pinned and set
 * to DOWNLOADED, and then the whole map is written back to the file. When getCacheMap gives a map
 * for that filename, that shared map itself is the one changed. Otherwise the saved file is read
 * into a new map, or an empty map is used when no file exists yet. The outcome goes out as a local
 * broadcast carrying KEY.
 */
package com.cydevia.lagubts;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * IntentService, started in the foreground, that records a finished download in the cache file
 * AUDIO_CACHE_FILENAME when that file is not the service's current one: KEY gets PATH and is
 * pinned and DOWNLOADED. It answers SAVED, ERROR or CANCELLED with KEY.
 */
public class AudioCacheUpdater extends IntentService {

    private static final String EXTRA = "com.cydevia.lagubts.extra.";
    private static final String ACTION_SET_DOWNLOADED = "com.cydevia.lagubts.AudioCacheUpdater.action.SET_DOWNLOADED";
    private static final String BROADCAST = "com.cydevia.lagubts.AudioCacheUpdater.broadcast.";
    private static final int NOTIFICATION_ID = 2;

    private volatile boolean destroyed;

    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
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
        // Only the SET_DOWNLOADED action is handled; any other intent, or a null one, sends no
        // broadcast at all.
        if (intent == null || !ACTION_SET_DOWNLOADED.equals(intent.getAction())) {
            return;
        }
        String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra(EXTRA + "KEY");
        String path = intent.getStringExtra(EXTRA + "PATH");
        Intent broadcastIntent;
        if (destroyed) {
            broadcastIntent = new Intent(BROADCAST + "CANCELLED");
        } else {
            try {
                // The shared map of that file, else the file itself, else a new map
                AudioCacheMap cacheMap = AudioCacheService.getCacheMap(filename);
                if (cacheMap == null) {
                    cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
                    try (InputStream in = openFileInput(filename)) {
                        cacheMap.readFrom(in);
                    } catch (FileNotFoundException e) {
                        // Not saved yet: the new map is written below
                    }
                }
                // setPath creates the item when it is missing, which may evict older unpinned
                // items past capacity but never this key; pinning it next keeps later insertions
                // from evicting it.
                cacheMap.setPath(key, path);
                cacheMap.setPinned(key, true);
                // setState comes last, so any status listener on a shared map is told DOWNLOADED
                // after the path and pin are already in place.
                cacheMap.setState(key, CacheItem.CacheState.DOWNLOADED);
                // A parse failure in readFrom, or a failed open or write here, lands in the catch
                // below as ERROR; after a parse failure nothing is written.
                try (OutputStream out = openFileOutput(filename, MODE_PRIVATE)) {
                    cacheMap.writeTo(out);
                }
                PendingIntent autoplayIntent = intent.getParcelableExtra(EXTRA + "AUTOPLAY_INTENT");
                // The autoplay flag and pending intent are copied unchanged from the request onto
                // the SAVED broadcast.
                broadcastIntent = new Intent(BROADCAST + "SAVED")
                        .putExtra(EXTRA + "PATH", path)
                        .putExtra(EXTRA + "AUTOPLAY", intent.getBooleanExtra(EXTRA + "AUTOPLAY", false))
                        .putExtra(EXTRA + "AUTOPLAY_INTENT", autoplayIntent);
            } catch (IOException e) {
                e.printStackTrace();
                broadcastIntent = new Intent(BROADCAST + "ERROR");
            }
        }
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA + "KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
