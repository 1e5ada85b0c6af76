/*
 * Drives the audio services end to end in one Robolectric test. It registers print for every
 * broadcast action listed, then issues cache and playlist requests to the services in a fixed
 * order, calling host.runStartedServices after each start. The url and playlist system properties
 * supply the download source and the playlist file name.
 */
package com.cydevia.lagubts;

import android.content.Intent;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: runs the app's audio side on the Robolectric device. It opens a cache file,
 * downloads -Durl into it and saves it, then loads the playlist -Dplaylist (setting a new one
 * when there is none yet), expands it with the shipped tracks and saves it, printing every local
 * broadcast with its extras.
 * <p>
 * mvn -q test -Dtest=AppRunner -Durl=http://127.0.0.1:8000/song.mp3 -Dplaylist=playlist.json
 */
@RunWith(RobolectricTestRunner.class)
public class AppRunner {
    private static final String CACHE = "com.cydevia.lagubts.AudioCache.";
    private static final String EXTRA = "com.cydevia.lagubts.extra.";
    private static final String PLAYLIST_EXTRA = "com.cydevia.lagubts.PlaylistManager.extra.";
    /**
     * Each row gives a sender name first and then the result words it can broadcast; run joins
     * them into actions such as com.cydevia.lagubts.FileDownloader.broadcast.PROGRESS.
     */
    private static final String[][] BROADCASTS = {
            {"AudioCache", "LOADED", "SAVED", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "DELETED",
                    "CANCELLED", "ERROR", "STATUS_CHANGE"},
            {"FileDownloader", "DOWNLOADING", "PROGRESS", "DOWNLOADED", "CANCELLED", "ERROR"},
            {"AudioCacheSaver", "SAVED", "CANCELLED", "ERROR"},
            {"AudioCacheLoader", "LOADED", "FILE_NOT_FOUND", "CANCELLED", "ERROR"},
            {"AudioCacheUpdater", "SAVED", "CANCELLED", "ERROR"},
            {"Audio518718.PlaylistManager", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED",
                    "PLAYLIST_SAVED", "ERROR"}};

    @Test
    public void run() {
        String url = System.getProperty("url");
        String playlistFile = System.getProperty("playlist");
        Host host = new Host();
        for (String[] group : BROADCASTS) {
            // The loop starts at 1 because index 0 of each row is the sender name, not an action.
            for (int i = 1; i < group.length; i++) {
                host.listen(AppRunner::print, "com.cydevia.lagubts." + group[0] + ".broadcast." + group[i]);
            }
        }

        AudioCacheService cacheService = host.bind(AudioCacheService.class);
        cacheService.loadCache("audio_cache.json", false);
        host.runStartedServices();
        host.app.startService(new Intent(CACHE + "action.DOWNLOAD", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "FROM_URI", url));
        host.runStartedServices();
        host.app.startService(new Intent(CACHE + "action.SAVE_CACHE", null, host.app, AudioCacheService.class));
        host.runStartedServices();

        host.app.startService(Audio518718_PlaylistManager.createLoadIntent(host.app, playlistFile));
        host.runStartedServices();
        // When the load left no shared playlist, a fresh one with no tracks and playlistFile as
        // both id and name is set, so the expand step has a playlist to extend.
        if (Audio518718_PlaylistManager.getSharedPlaylist() == null) {
            Audio518718_PlaylistManager.setSharedPlaylist(new Playlist.Builder(playlistFile, playlistFile).build());
        }
        // The expand request names four string-array resources for the tracks' files, titles,
        // descriptions and types, plus the file to save to afterwards.
        host.app.startService(new Intent(Audio518718_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
                host.app, Audio518718_PlaylistManager.class)
                .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types)
                .putExtra(PLAYLIST_EXTRA + "FILENAME", playlistFile)
                .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
        host.runStartedServices();
        host.close();
    }

    /**
     * Prints the action, then each extra on its own indented line as key = value; a PROGRESS
     * broadcast, for example, lists its PROGRESS_BYTES and TOTAL_BYTES among the extras, in the
     * order of the Bundle's key set.
     */
    private static void print(Intent intent) {
        StringBuilder line = new StringBuilder(intent.getAction());
        Bundle extras = intent.getExtras();
        if (extras != null) {
            for (String key : extras.keySet()) {
                line.append("\n    ").append(key).append(" = ").append(extras.get(key));
            }
        }
        System.out.println(line);
    }
}
