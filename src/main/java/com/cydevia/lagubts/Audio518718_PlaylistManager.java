/*
 * Runs playlist work on a single background worker, choosing by the intent's action between
 * loading a playlist file, expanding the current shared playlist with tracks from string-array
 * resources, and saving it to a file. Each step records a LoadStatus both in a field and in
 * private shared preferences, so the static is...() helpers can report progress without a handle
 * to the service. Results go out as local broadcasts carrying the file name, playlist id or status
 * name. A loaded or expanded playlist also becomes the static shared playlist that later EXPAND
 * and SAVE requests work on. A CANCEL request is caught in onStartCommand and flags the running
 * loader or builder.
 */
package com.cydevia.lagubts;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * As an IntentService, queued intents are handled one at a time on a worker thread, while
 * onStartCommand and onDestroy run on the main thread; the fields read on one thread and written
 * on the other are volatile.
 */
public class Audio518718_PlaylistManager extends IntentService {

    /**
     * Local broadcast actions sent by this service; receivers must match these strings exactly.
     */
    private static final String BROADCAST_PLAYLIST_LOADED = "com.cydevia.lagubts.Audio518718.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.cydevia.lagubts.Audio518718.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.cydevia.lagubts.Audio518718.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.cydevia.lagubts.Audio518718.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR = "com.cydevia.lagubts.Audio518718.PlaylistManager.broadcast.ERROR";
    /**
     * Extra keys use the "PlaylistManager.extra." form without "Audio518718", unlike the action
     * and preference names; senders and receivers must use these exact keys.
     */
    private static final String EXTRA_FILENAME = "com.cydevia.lagubts.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.cydevia.lagubts.PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_PLAYLIST_ID = "com.cydevia.lagubts.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_STATUS = "com.cydevia.lagubts.PlaylistManager.extra.STATUS";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.cydevia.lagubts.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_FILES_RES_ID = "com.cydevia.lagubts.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.cydevia.lagubts.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    private static final String EXTRA_TITLES_RES_ID = "com.cydevia.lagubts.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.cydevia.lagubts.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    /**
     * The stored value is an enum constant name, parsed back with valueOf in readStatus, so a
     * renamed constant would make an older stored value unreadable.
     */
    private static final String KEY_STATUS = "STATUS";
    private static final String PREFS_NAME = "com.cydevia.lagubts.Audio518718.PlaylistManager";
    private static final String PREFIX = "com.cydevia.lagubts.";
    /**
     * Static, so it outlives a single service instance; it is set after a successful load or
     * expand, or by setSharedPlaylist, and read by EXPAND and SAVE.
     */
    private static Playlist sharedPlaylist; // TODO musi tote byt aj service?
    private LocalBroadcastManager broadcastManager;
    /**
     * Set only by a CANCEL in onStartCommand; nothing here clears it, so it stays true for the
     * rest of this instance's life.
     */
    private volatile boolean cancelled;
    /**
     * Held so the main thread can mark the current load or save as cancelled while the worker is
     * busy.
     */
    private volatile Playlist.PlaylistFile fileLoader;
    private volatile Playlist.Builder expander;
    /**
     * Mirrors the last persisted status; sendError and the not-loaded broadcast read it for
     * EXTRA_STATUS.
     */
    private volatile LoadStatus status = LoadStatus.UNKNOWN;

    public Audio518718_PlaylistManager() {
        super("Audio518718_PlaylistManager");
    }

    static Intent createLoadIntent(Context context, String fileName) {
        Intent startIntent = new Intent(PREFIX +"Audio518718.PlaylistManager.action.LOAD", null, context, Audio518718_PlaylistManager.class);
        startIntent.putExtra(EXTRA_FILENAME, fileName);
        // A max age of 0 turns off the age check in loadPlaylist, which only applies when maxAge >
        // 0. The one-day default, DateUtils.DAY_IN_MILLIS, is used only when this extra is absent.
        startIntent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return startIntent;
    }

    /**
     * Returns the playlist, or null with the reason left in status: STALE, NOT_FOUND or
     * ERROR_LOADING. A loader that ends cancelled but not failed sets no status, leaving LOADING
     * for onHandleIntent to replace. For example, with maxAge one day (86,400,000 ms) and a file
     * stamped 90,000,000 ms before now, fileAge exceeds maxAge and the result is STALE.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        fileLoader = new Playlist.PlaylistFile();
        if (fileLoader != null) {
            try {
                // Taken before load(), so time spent reading the file does not count toward the
                // file's age.
                long now = System.currentTimeMillis();
                fileLoader.load(this, filename);
                if (!fileLoader.isCancelled() && (fileLoader.state != Playlist.PlaylistFile.State.FAILED)) {
                    long fileAge = now - fileLoader.timestamp;
                    // Reject a playlist older than maxAge or dated in the future
                    if (maxAge > 0 && (fileAge < 0 || fileAge > maxAge)) {
                        setStatus(LoadStatus.STALE);
                        return null;
                    }
                    Playlist playlist = new Playlist(fileLoader, this);
                    setStatus(LoadStatus.FRESH);
                    // AudioService receives the playlist before onHandleIntent sends the loaded
                    // broadcast.
                    AudioService.onPlaylistLoaded(playlist);
                    return playlist;
                } else if (fileLoader.state == Playlist.PlaylistFile.State.FAILED) {
                    setStatus(LoadStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {
                setStatus(LoadStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(LoadStatus.ERROR_LOADING);
            }
        }
        return null;
    }

    /**
     * Works from any context because the status lives in shared preferences; UNKNOWN is returned
     * when nothing has been stored yet.
     */
    static LoadStatus readStatus(ContextWrapper wrapper) {
        LoadStatus status = LoadStatus.UNKNOWN;
        SharedPreferences prefs = wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(KEY_STATUS)) {
            status = LoadStatus.valueOf(prefs.getString(KEY_STATUS, LoadStatus.UNKNOWN.name()));
        }
        return status;
    }

    /**
     * Action strings are this prefix followed by "action.LOAD", "action.EXPAND", "action.SAVE" or
     * "action.CANCEL", matching the checks in onHandleIntent and onStartCommand.
     */
    public  static String getActionPrefix() {
        return PREFIX +"Audio518718.PlaylistManager.";
    }

    static void setSharedPlaylist(Playlist playlist) { Audio518718_PlaylistManager.sharedPlaylist = playlist; }

    /**
     * A null playlist, a null or empty name, or an IOException all end in ERROR_SAVING and an
     * error broadcast that carries the file name but no playlist id. Success sets SAVED and sends
     * PLAYLIST_SAVED.
     */
    private void savePlaylist(Playlist playlist, String fileName) {
        if (playlist != null && fileName != null && !"".equals(fileName)) {
            setStatus(LoadStatus.SAVING);
            fileLoader = new Playlist.PlaylistFile(playlist);
            if (fileLoader == null) return;
            try {
                fileLoader.save(this, fileName);
                setStatus(LoadStatus.SAVED);
                sendPlaylistSaved(fileName);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        setStatus(LoadStatus.ERROR_SAVING);
        sendError(fileName, null);
    }

    /**
     * Updates the field and storage together; commit() writes synchronously, so readStatus called
     * afterwards sees the new value.
     */
    private void setStatus(LoadStatus status) {
        this.status = status;
        persistStatus(KEY_STATUS, status);
    }

    private void sendPlaylistSaved(String playlistFileName) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, playlistFileName);
        broadcastManager.sendBroadcast(intent);
    }

    private void persistStatus(String key, LoadStatus status) {
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                editor.commit();
            }
        }
    }

    /**
     * Takes the status from the field, so setStatus must run first; a null name or id is left out
     * of the intent.
     */
    private void sendError(String playlistFileName, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (playlistFileName != null) { intent.putExtra(EXTRA_FILENAME, playlistFileName); }
        if (playlistId != null) { intent.putExtra(EXTRA_PLAYLIST_ID, playlistId); }
        broadcastManager.sendBroadcast(intent);
    }

    static Playlist getSharedPlaylist() {
        return sharedPlaylist;
    }

    /**
     * Like the helpers below, this reads the persisted value, which stays until the next
     * setStatus, even after the service instance is gone.
     */
    static boolean isExpanding(ContextWrapper wrapper) {
        return readStatus(wrapper) == LoadStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.LOADING || status == LoadStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper wrapper) {
        LoadStatus status = readStatus(wrapper);
        return status == LoadStatus.SAVING || status == LoadStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Created before any intent is handled; every send method depends on it.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while status is SAVING; otherwise a pending or running load is
        // marked cancelled as the service goes away.
        if (status != LoadStatus.SAVING && fileLoader != null
                && (fileLoader.state == Playlist.PlaylistFile.State.PENDING || fileLoader.state == Playlist.PlaylistFile.State.RUNNING)) {
            fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
        }
        if (expander != null && (expander.state == Playlist.Builder.State.PENDING || expander.state == Playlist.Builder.State.RUNNING)) {
            expander.cancel();
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if ((PREFIX +"Audio518718.PlaylistManager.action.LOAD").equals(action)) {
                setStatus(LoadStatus.LOADING);
                String playlistFileName = intent.getStringExtra(EXTRA_FILENAME);
                // Without the extra, a one-day limit applies; createLoadIntent always passes 0.
                final long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // Rejected before a loader is created, so no file access happens for a missing
                // name.
                if (playlistFileName == null || "".equals(playlistFileName)) {
                    setStatus(LoadStatus.ERROR_LOADING);
                    sendError(playlistFileName, null);
                    return;
                }
                Playlist playlist = loadPlaylist(playlistFileName, maxAge);
                // Cancellation takes precedence over the result: even a loaded playlist is
                // discarded and not shared. An expander left from an earlier EXPAND on this
                // instance also counts.
                if (cancelled
                        || (fileLoader != null && fileLoader.isCancelled())
                        || (expander != null && expander.isCancelled())) {
                    setStatus(LoadStatus.CANCELLED_LOADING);
                    sendError(playlistFileName, null);
                } else if (playlist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else { // playlist != null
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    // Stored before broadcasting, so a receiver calling getSharedPlaylist gets
                    // this playlist.
                    sharedPlaylist = playlist;
                    broadcastIntent.putExtra(EXTRA_FILENAME, playlistFileName);
                    broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(broadcastIntent);
                }

            } else if ((PREFIX +"Audio518718.PlaylistManager.action.EXPAND").equals(action)) {
                setStatus(LoadStatus.EXPANDING);
                final Playlist oldPlaylist = sharedPlaylist;
                Playlist playlist = null;
                String oldPlaylistId = null;
                if (oldPlaylist != null) { oldPlaylistId = oldPlaylist.id;
                    // Each array is looked up by resource id; an absent extra yields 0.
                    final int urlsResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String newFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // For example, a file name "a.json" with the flag true saves after expanding,
                    // while an empty name skips the save even when the flag is true.
                    final boolean saveAfterExpanding = !"".equals(newFilename)
                            && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    if (cancelled) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylist.id);
                    } else {
                        Resources resources = getResources();
                        if (resources != null) {
                            // The builder reuses the old id and name, so the expanded playlist
                            // keeps the same id; the remaining metadata is copied below.
                            expander = new Playlist.Builder(oldPlaylist.id, oldPlaylist.name);
                            if (expander != null) {
                                String[] fileNames = resources.getStringArray(urlsResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descriptionsResId);
                                String[] trackTypes = resources.getStringArray(trackTypesResId);
                                expander.description = oldPlaylist.description;
                                expander.coverImage = oldPlaylist.coverImage;
                                expander.category = oldPlaylist.category;
                                expander.sortOrder = oldPlaylist.sortOrder;
                                playlist = expander.addTracks(fileNames, titles, descriptions, trackTypes).build();
                            }
                        }
                    }
                    // A cancelled expansion is reported as cancelled before the result is checked,
                    // whatever build() returned, and only once when the cancel came before building.
                    if (status == LoadStatus.CANCELLED_EXPANDING) {
                        // Already reported above
                    } else if (expander != null && expander.isCancelled()) {
                        setStatus(LoadStatus.CANCELLED_EXPANDING);
                        sendError(null, oldPlaylistId);
                    } else if (playlist != null) {
                        setStatus(LoadStatus.EXPANDED);
                        // AudioService is given the expanded playlist, as every receiver is.
                        AudioService.onPlaylistExpanded(playlist);
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The shared playlist is replaced before the broadcast, and any save comes
                        // after it, so the saved or error broadcast follows EXPANDED.
                        sharedPlaylist = playlist;
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                        if (saveAfterExpanding) {
                            savePlaylist(playlist, newFilename);
                        }
                    } else {
                        setStatus(LoadStatus.ERROR_EXPANDING);
                        sendError(null, oldPlaylistId);
                    }
                } else {
                    // No playlist to expand, so the error carries neither name nor id.
                    setStatus(LoadStatus.ERROR_EXPANDING);
                    sendError(null, null);
                }

            } else if ((PREFIX +"Audio518718.PlaylistManager.action.SAVE").equals(action)) {
                // SAVING is recorded even when the arguments are invalid; savePlaylist then
                // replaces it with ERROR_SAVING.
                setStatus(LoadStatus.SAVING);
                savePlaylist(sharedPlaylist, intent.getStringExtra(EXTRA_FILENAME));

            } else if ((PREFIX +"Audio518718.PlaylistManager.action.CANCEL").equals(action)) {
                // Cancellation is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread as each start request arrives, before it is queued behind the
        // running work, so a cancel can reach a busy worker. The CANCEL intent is still passed to
        // super and later reaches the empty branch in onHandleIntent.
        if (intent != null && (PREFIX +"Audio518718.PlaylistManager.action.CANCEL").equals(intent.getAction())) {
            cancelled = true;
            if (fileLoader != null) {
                // Unlike onDestroy, the state is set whatever it is, including during a save.
                fileLoader.state = Playlist.PlaylistFile.State.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }
}
