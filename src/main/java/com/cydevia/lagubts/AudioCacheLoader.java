/*
 * Loads one saved cache file in the background. Each request reads the named app file into a fresh
 * AudioCacheMap and hands the fully read map to AudioCacheService under that filename. It then
 * reports the outcome as a local broadcast whose action ends in the result word. The request's
 * MERGE_AND_DELETE flag is not used here; it is only echoed back, and is false when the request
 * lacks it.
 */
package com.cydevia.lagubts;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * IntentService that reads the app file FILENAME into a new cache map, shares it through
 * AudioCacheService.putCacheMap, and answers LOADED, FILE_NOT_FOUND, ERROR or CANCELLED with
 * FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {

    private static final String EXTRA_FILENAME = "com.cydevia.lagubts.extra.FILENAME";
    private static final String EXTRA_MERGE_AND_DELETE = "com.cydevia.lagubts.extra.MERGE_AND_DELETE";
    private static final String BROADCAST = "com.cydevia.lagubts.AudioCacheLoader.broadcast.";

    /**
     * Set on the main thread by onDestroy and read on the worker thread, hence volatile; it is
     * checked only once, before the read starts.
     */
    private volatile boolean destroyed;

    public AudioCacheLoader() {
        super("AudioCacheLoader");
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
        String result;
        if (destroyed) {
            result = "CANCELLED";
        } else {
            AudioCacheMap cacheMap = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
            try (InputStream in = openFileInput(filename)) {
                cacheMap.readFrom(in);
                // The map is shared only after readFrom has succeeded, so a file that fails to
                // parse partway never reaches the service.
                AudioCacheService.putCacheMap(filename, cacheMap);
                result = "LOADED";
            } catch (FileNotFoundException e) {
                result = "FILE_NOT_FOUND";
            } catch (IOException e) {
                e.printStackTrace();
                result = "ERROR";
            }
        }
        Intent broadcastIntent = new Intent(BROADCAST + result);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastIntent.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
    }
}
