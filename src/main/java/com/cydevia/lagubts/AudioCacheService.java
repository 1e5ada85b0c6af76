/*
 * Owns one in-memory AudioCacheMap for an Android service, fills it through FileDownloader, and
 * saves or loads it through AudioCacheSaver and AudioCacheLoader, reporting each step as a local
 * broadcast. Maps are published in a static table keyed by cache filename, and only filenames
 * travel in the save and load intents. startDownload queues an item, starts the downloader, raises
 * a foreground notification and marks the URI pending. Receivers registered in onCreate then
 * update item states and count downloads down; at zero they save the cache if it changed and drop
 * the notification. One save and one load filename are tracked at a time, and a queued
 * nextFilename load starts when a save ends.
 */
package com.cydevia.lagubts;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheHandle {

    /**
     * Shared by every instance and by static callers, and created on the first putCacheMap, so
     * until then getCacheMap returns null for any name. Keys are cache filenames. A map stays here
     * until putCacheMap gets null for its name or a merge-and-delete load removes it.
     */
    private static Map<String, AudioCacheMap> cacheMaps;

    /**
     * Outside listener told of each item state change after the service has recorded and broadcast
     * it; it may be null, which cacheStatusListener checks.
     */
    private CacheHandle.StatusListener statusListener;

    /**
     * Filename of the save in flight, or empty. startSaver skips a second save of the same name,
     * and the saver receiver ignores results for any other name.
     */
    private String savingFilename;
    /**
     * Filename of the load in flight, or empty; it plays the same role for startLoader and the
     * loader receiver, and onCreate resets it when registering that receiver.
     */
    private String loadingFilename;

    private FileDownloaderReceiver    downloaderReceiver;
    private AudioCacheSaverReceiver   saverReceiver;
    private AudioCacheLoaderReceiver  loaderReceiver;
    private AudioCacheUpdaterReceiver updaterReceiver;

    /**
     * URIs whose download is in flight. The set is created lazily and set back to null whenever
     * the last URI is removed, so null and empty mean the same and isPendingDownload checks for
     * null first.
     */
    private Set<String> pendingDownloads;
    /**
     * Filename of the active cache, empty until loadCache sets it. Each download carries it as a
     * tag, and a downloader result counts as belonging to this cache only while that tag still
     * equals it.
     */
    String currentFilename = "";
    /**
     * Load waiting for the current save to finish. A saver result for savingFilename starts it and
     * clears it, and startLoader also clears it when that name is started directly.
     */
    private String nextFilename   = "";
    LocalBroadcastManager broadcastManager;
    /**
     * Both times are wall-clock milliseconds that start at 0. hasChangedSinceSave compares them,
     * so a new service counts as unchanged until the first item status change or load.
     */
    private long lastSaveTime;
    private long lastChangeTime;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * Downloads running under the foreground notification. showForegroundNotification raises it,
     * and it drops by one for each finished, cancelled or failed download that is still pending or
     * belongs here. It is clamped at 0, and reaching 0 saves the cache and leaves the foreground.
     */
    private int downloadCount;

    /**
     * Given to every map this service uses. A deletion done inside a map becomes a DELETED
     * broadcast, or an ERROR broadcast carrying the key and a message naming the path.
     */
    private AudioCacheMap.DeleteListener deleteListener = (key, path, deleted) -> {
        if (deleted) {
            broadcastDeleted(key, path);
        } else {
            broadcastErrorMessage(key, getString(R.string.unable_to_delete_file, path));
        }
    };
    /**
     * Field initializers run in textual order at construction, so deleteListener above is already
     * set here. cacheStatusListener, declared further down, is still null, and onCreate attaches
     * it.
     */
    AudioCacheMap cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);   // Start with blank cache

    /**
     * Each call counts one download and calls startForeground with the same notification id that
     * PROGRESS updates use, so all downloads share one notification that is replaced in place.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        startForeground(R.id.audio_download_notification, notification);
    }

    /**
     * A null map removes the entry, and a null or empty filename is ignored. For example,
     * putCacheMap("a", null) drops "a", while putCacheMap("", m) changes nothing. The table is
     * created here on first use, even when the call is a removal.
     */
    public static void putCacheMap(String filename, AudioCacheMap cacheMap) {
        if ((filename != null) && (filename.length() > 0)) {
            if (cacheMaps == null) {
                cacheMaps = new ConcurrentHashMap<>();
            }
            if (cacheMaps != null) {
                if (cacheMap != null) {
                    cacheMaps.put(filename, cacheMap);
                } else {
                    cacheMaps.remove(filename);
                }
            }
        }  // Put the loaded cache into maps for global access
    }

    /**
     * Returns null for a null or empty name, for any name before the table exists, and for a name
     * with no entry.
     */
    public static AudioCacheMap getCacheMap(String filename) {
        if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
            return cacheMaps.get(filename);
        } else {
            return null;
        }
    }

    /**
     * Reads the boolean stored under "notfound_" plus the filename in the service's private
     * preferences, defaulting to false. An empty name returns false without reading, and the
     * filename must not be null because its length is read directly.
     */
    static boolean isNotFound(Context context, String filename) {
        boolean notFound = false;
        if (filename.length() > 0) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context
                    .MODE_PRIVATE);
            if (prefs != null) {
                notFound = prefs.getBoolean("notfound_" + filename, false);
            }
        }
        return notFound;
    }

    /**
     * Sets the same preference key to true; apply writes it to disk in the background. Nothing in
     * this class sets the flag back to false.
     */
    private static void markNotFound(Context context, String filename) {
        if ((filename != null) && (filename.length() > 0)) {
            SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context
                    .MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putBoolean("notfound_" + filename, true);
                    editor.apply();
                }
            }
        }
    }

    /**
     * Capacity passed to every blank AudioCacheMap created in this class.
     */
    static int getDefaultCacheSize() {
        return 1024;
    }

    public AudioCacheService() {
        super();
    }

    /**
     * Built once for the "audio_cache" channel, which onCreate creates on Android 8.0 and later,
     * and then reused. Because the builder is shared, text and progress set by a PROGRESS update
     * stay on it; startDownload clears the text before each build but leaves the progress as last
     * set.
     */
    private NotificationCompat.Builder getNotificationBuilder() {
        if (notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(NotificationCompat.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }
        return notificationBuilder;
    }

    /**
     * Saves under currentFilename only when a change is newer than the last save. startSaver then
     * drops the request if currentFilename is empty or is already being saved.
     */
    private void saveCurrentCache() {
        if (hasChangedSinceSave()) {
            startSaver(currentFilename, cache);
        }
    }

    /**
     * The comparison is strict, so a change and a save stamped in the same millisecond leave the
     * cache counted as saved.
     */
    private boolean hasChangedSinceSave() {
        return lastChangeTime > lastSaveTime;
    }

    /**
     * When no map is registered under filename, a blank map replaces the current one at once, is
     * registered, and a load is started; the LOADED broadcast later calls back here with merge
     * true. Otherwise the registered map is rewired to this service's listeners and becomes
     * current, first taking in the current map's entries if merge is set. For example,
     * loadCache("b", false) with "b" unknown shows an empty cache until "b" loads. currentFilename
     * switches in both cases.
     */
    final void loadCache(String filename, boolean merge) {
        AudioCacheMap loadedCache = getCacheMap(filename);
        if (loadedCache == null) {
            // Cache map not cached, make new blank one, put in global map, and
            // start loader thread
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
            cache.statusListener = cacheStatusListener;
            // Registering the blank map first lets getCacheMap find it under filename before the
            // load completes.
            putCacheMap(filename, cache);
            startLoader(filename);
        } else {
            // Extant cache map, replace current one
            loadedCache.deleteListener = deleteListener;
            loadedCache.statusListener = cacheStatusListener;
            if (merge) {
                // Merge current cache map into the cached one, then use it as the true cache
                if ((cache != null) && (loadedCache != cache)) {
                    loadedCache.mergeFrom(cache);
                }
            }
            cache = loadedCache;
        }
        currentFilename = filename;
    }

    /**
     * Saves whether or not anything changed; the empty-name and in-flight checks in startSaver
     * still apply.
     */
    final void saveCache(String filename) {
        startSaver(filename, cache);
    }

    /**
     * Only the filename goes into the intent, so the map is first published in the static table
     * under that name. A request for the name already saving is dropped. A different name replaces
     * savingFilename, after which results for the earlier save no longer match in the saver
     * receiver. ContextCompat uses startForegroundService on Android 8.0 and later and
     * startService before that.
     */
    private void startSaver(String filename, AudioCacheMap cache) {
        if ((filename != null) && (filename.length() > 0) && (cache != null) && !filename.equals(savingFilename)) {
            Intent saverIntent = new Intent(this, AudioCacheSaver.class);
            putCacheMap(filename, cache);
            saverIntent.putExtra("com.cydevia.lagubts.extra.FILENAME", filename);
            savingFilename = filename;
            ContextCompat.startForegroundService(this, saverIntent);
        }
    }

    /**
     * Started with plain startService. A name that is already loading is ignored, and starting the
     * queued nextFilename clears it so the saver receiver does not start it a second time.
     */
    final void startLoader(String filename) {
        if ((filename != null) && (filename.length() > 0) && (!filename.equals(loadingFilename))) {
            Intent loaderIntent = new Intent(this, AudioCacheLoader.class);
            loaderIntent.putExtra("com.cydevia.lagubts.extra.FILENAME", filename);
            loadingFilename = filename;
            startService(loaderIntent);
            if (filename.equals(nextFilename)) {
                nextFilename = "";
            }
        }
    }

    /**
     * Sent when startDownload finds a usable file already in the cache, in place of starting a
     * download.
     */
    private void broadcastAlreadyInCache(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.ALREADY_IN_CACHE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagubts.extra.TO_PATH", path);
        // Every broadcast here goes through LocalBroadcastManager, so only receivers in this
        // process get it. broadcastManager is set in onCreate, so none of these methods may run
        // before it.
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries only the filename. It is sent after a load is applied and after a merge-and-delete
     * load.
     */
    final void broadcastLoaded(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.LOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent from deleteListener and from the deleteItem callback with the cache key and the path of
     * the removed file.
     */
    final void broadcastDeleted(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.DELETED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagubts.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when a load or save of the tracked filename is reported cancelled.
     */
    final void broadcastCancelled(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.CANCELLED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Each bind gets a new binder that wraps this service.
        return new ServiceBinder<>(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The intent and its action are read without null checks, so every start request must
        // carry an action. Unknown actions, START and SET_ITEM do nothing. START_NOT_STICKY means
        // the system does not recreate the service after killing its process until a new start
        // request arrives.
        String action = intent.getAction();
        if (action.equals("com.cydevia.lagubts.AudioCache.action.START")) {
            // Nothing to do on start
        } else if (action.equals("com.cydevia.lagubts.AudioCache.action.SAVE_CACHE")) {
            String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
            // An empty filename extra falls back to currentFilename. If both are empty, saveCache
            // receives null or empty and startSaver ignores it.
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            boolean onlyIfChanged = intent.getBooleanExtra("com.cydevia.lagubts.extra.ONLY_IF_CHANGED", false);
            // With ONLY_IF_CHANGED false the save is unconditional; with it true, a save happens
            // only after an unsaved change.
            if (!onlyIfChanged || hasChangedSinceSave()) {
                saveCache(filename);
            }
        } else if (action.equals("com.cydevia.lagubts.AudioCache.action.LOAD_CACHE")) {
            String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
            if ((filename == null) || (filename.length() == 0)) {
                if ((currentFilename != null) && (currentFilename.length() > 0)) {
                    filename = currentFilename;
                }
            }
            // This only starts a load. The current cache switches later, when a LOADED result
            // arrives whose filename equals currentFilename.
            startLoader(filename);
        } else if (action.equals("com.cydevia.lagubts.AudioCache.action.SET_ITEM")) {
            // Not handled
        } else if (action.equals("com.cydevia.lagubts.AudioCache.action.DOWNLOAD")) {
            String url = intent.getStringExtra("com.cydevia.lagubts.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.cydevia.lagubts.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra("com.cydevia.lagubts.extra.AUTOPLAY", false);
            // The extra may be absent; null is then passed on, and no autoplay intent is forwarded
            // to the downloader.
            PendingIntent autoPlayIntent = intent.getParcelableExtra("com.cydevia.lagubts.extra.AUTOPLAY_INTENT");
            startDownload(url, overwrite, autoPlay, autoPlayIntent);
        } else if (action.equals("com.cydevia.lagubts.AudioCache.action.DELETE")) {
            String url = intent.getStringExtra("com.cydevia.lagubts.extra.FROM_URI");
            // The FROM_URI extra is used as the cache key of the item to delete.
            deleteItem(url);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true asks the system to call onRebind when new clients bind after all have
        // unbound.
        return true;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Channels exist only from Android 8.0. Low importance, hidden lock-screen content and no
        // badge, lights or vibration keep download progress quiet.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string
                    .audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }
        // The field initializer normally leaves a blank map here. It is still replaced when null
        // or the shared EMPTY map, so this service starts with a map of its own.
        if ((cache == null) || (cache == AudioCacheMap.EMPTY)) {
            cache = new AudioCacheMap(getDefaultCacheSize(), deleteListener);
        }
        // Attached here because the initializer ran before cacheStatusListener was set.
        cache.statusListener = cacheStatusListener;

        // Register receiver for downloads
        if (downloaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cydevia.lagubts.FileDownloader.broadcast.DOWNLOADED");
            filter.addAction("com.cydevia.lagubts.FileDownloader.broadcast.DOWNLOADING");
            filter.addAction("com.cydevia.lagubts.FileDownloader.broadcast.PROGRESS");
            filter.addAction("com.cydevia.lagubts.FileDownloader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagubts.FileDownloader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                broadcastManager.registerReceiver(downloaderReceiver, filter);
            }
        }
        // Register receiver for saves
        if (saverReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cydevia.lagubts.AudioCacheSaver.broadcast.SAVED");
            filter.addAction("com.cydevia.lagubts.AudioCacheSaver.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagubts.AudioCacheSaver.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                broadcastManager.registerReceiver(saverReceiver, filter);
                // Starts save tracking empty for this instance, so no earlier save name blocks
                // startSaver.
                savingFilename = "";
            }
        }
        // Register receiver for loads
        if (loaderReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cydevia.lagubts.AudioCacheLoader.broadcast.LOADED");
            filter.addAction("com.cydevia.lagubts.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            filter.addAction("com.cydevia.lagubts.AudioCacheLoader.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagubts.AudioCacheLoader.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                broadcastManager.registerReceiver(loaderReceiver, filter);
                loadingFilename = "";
            }
        }
        // Register receiver for updates
        if (updaterReceiver == null) {
            IntentFilter filter = new IntentFilter();
            filter.addAction("com.cydevia.lagubts.AudioCacheUpdater.broadcast.SAVED");
            filter.addAction("com.cydevia.lagubts.AudioCacheUpdater.broadcast.CANCELLED");
            filter.addAction("com.cydevia.lagubts.AudioCacheUpdater.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            updaterReceiver = new AudioCacheUpdaterReceiver();
            if (updaterReceiver != null) {
                broadcastManager.registerReceiver(updaterReceiver, filter);
            }
        }
    }

    @Override
    public void onDestroy() {
        // Receivers are unregistered first, so no late broadcast reaches the cache after it is
        // cleared below. The final saveCurrentCache starts the saver with the map published in the
        // static table, but its SAVED result is no longer received here, so lastSaveTime is not
        // updated.
        if (downloaderReceiver != null) {
            broadcastManager.unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            broadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            savingFilename = "";
        }
        if (loaderReceiver != null) {
            broadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }
        if (updaterReceiver != null) {
            broadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }
        saveCurrentCache();
        // Listeners are detached because the map may stay in the static table after this service
        // is gone, and they point back into it.
        if (cache != null) {
            cache.statusListener = null;
            cache.deleteListener = null;
        }
        // From here on, the item getters return their defaults and the setters do nothing.
        cache = null;
        super.onDestroy();
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }

    private void addPendingDownload(String uri) {
        // ArraySet keeps one entry per URI, so adding a URI that is already pending changes
        // nothing.
        if (pendingDownloads == null) {
            pendingDownloads = new ArraySet<>();
        }
        pendingDownloads.add(uri);
    }

    public final String getCachePath() {
        // Empty when there is no cache, as after onDestroy.
        return (cache != null) ? cache.getDirectory() : "";
    }

    /**
     * Returns true when the URI is already pending, when a cached copy is reused, or when a
     * download is started. It returns false for a null cache, a null or empty URI, or when
     * WifiPolicy disallows the download. A cached item whose file has gone is downloaded again,
     * and overwrite only decides whether a cached copy may be reused. For example, a cached URI
     * with its file present is set READY and ALREADY_IN_CACHE is broadcast with its path, with no
     * notification or count change.
     */
    public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        boolean success = false;
        if (isPendingDownload(uri)) {
            success = true;   // Already being downloaded
        } else {
            if ((cache != null) && (uri != null) && (uri.length() > 0)) {
                if (!overwrite && cache.isCached(uri)) {
                    success = true;
                    String path = cache.getPath(uri);
                    File   file = new File(path);
                    if (file.exists()) {
                        cache.setState(uri, CacheItem.CacheState.READY);
                        broadcastAlreadyInCache(uri, path);
                    } else {
                        // Clearing success sends this URI through the download path below.
                        success = false;
                    }
                }
                if (!success) {
                    if (WifiPolicy.isAllowed()) {
                        cache.setState(uri, CacheItem.CacheState.QUEUED);

                        // Make sure cache directory exists (or create it)
                        File destDir = new File(cache.getDirectory());
                        // The result is not checked; mkdirs returns false both when creation fails
                        // and when the directory already exists.
                        destDir.mkdirs();

                        // Set up for add
                        String destPath = cache.createPath(uri);
                        // The path is stored before the download starts, so TO_PATH below and
                        // later getItemPath calls name the same file.
                        cache.setPath(uri, destPath);

                        // Start download
                        Intent downloadIntent = new Intent(this, FileDownloader.class);
                        downloadIntent.putExtra("com.cydevia.lagubts.extra.FROM_URI", uri);
                        downloadIntent.putExtra("com.cydevia.lagubts.extra.TO_PATH", cache.getPath(uri));
                        downloadIntent.putExtra("com.cydevia.lagubts.extra.ACCEPT_HEADER", "audio/*");
                        downloadIntent.putExtra("com.cydevia.lagubts.extra.AUTOPLAY", autoplay);
                        // Tags the download with the cache it was started for.
                        // FileDownloaderReceiver compares this tag with currentFilename to decide
                        // whether the result belongs to the current cache.
                        downloadIntent.putExtra("com.cydevia.lagubts.extra.AUDIO_CACHE_FILENAME", currentFilename);
                        downloadIntent.putExtra("com.cydevia.lagubts.extra.TIMESTAMP", System.currentTimeMillis());
                        if (autoplayIntent != null) {
                            downloadIntent.putExtra("com.cydevia.lagubts.extra.AUTOPLAY_INTENT", autoplayIntent);
                        }
                        downloadIntent.putExtra("com.cydevia.lagubts.extra.OVERWRITE", false);
                        // don't accept html
                        ArrayList<String> mimeTypes = new ArrayList<>();
                        mimeTypes.add("text/html");
                        downloadIntent.putStringArrayListExtra("com.cydevia.lagubts.extra.UNACCEPTABLE_MIME_TYPES", mimeTypes);
                        startService(downloadIntent);

                        // Show the download notification in the foreground. It is shown, and
                        // counted in downloadCount, only for a download handed to FileDownloader,
                        // whose end brings the matching decrement.
                        Notification notification = getNotificationBuilder()
                                .setContentText("")
                                .build();
                        showForegroundNotification(notification);

                        // Marked pending after the request is sent. A repeat startDownload for the
                        // same URI now returns true without starting another download, until a
                        // result removes the URI.
                        addPendingDownload(uri);
                        success = true;
                    }
                }
            }
        }
        return success;
    }

    public final boolean download(String uri) {
        // Reuses a cached copy when one exists, with no autoplay.
        return startDownload(uri, false, false, null);
    }

    /**
     * The argument is a cache key, not a file name. The method returns true once a cached item
     * passes the checks, even if its path is empty or the later delete fails; the outcome of the
     * delete arrives asynchronously through the FileDeleteTask callback. It returns false for a
     * null cache, an empty key, an item that is not cached, or when WifiPolicy disallows the
     * delete.
     */
    public final boolean deleteItem(final String filename) {
        if ((cache != null) && (filename != null) && (filename.length() > 0) && WifiPolicy.isAllowed() && cache.isCached(filename)) {
            final String path = cache.getPath(filename);
            if ((path != null) && (path.length() > 0)) {
                File file = new File(path);
                if (file.exists()) {
                    // On success the item is unpinned, set READY and DELETED is broadcast. On
                    // failure only an ERROR broadcast naming the path is sent, and the item keeps
                    // its state.
                    new FileDeleteTask(
                            deleted -> {
                                if (deleted) {
                                    cache.setPinned(filename, false);
                                    cache.setState(filename, CacheItem.CacheState.READY);
                                    broadcastDeleted(filename, path);
                                } else {
                                    broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
                                }
                            }
                    ).execute(path);
                } else {  // File already gone
                    // A file that has already gone is treated as deleted, but no DELETED broadcast
                    // is sent.
                    cache.setPinned(filename, false);
                    cache.setState(filename, CacheItem.CacheState.READY);
                }
            }
            return true;
        } else {
            return false;
        }
    }

    final boolean isPendingDownload(String uri) {
        // False for a null URI or when nothing is pending.
        return ((pendingDownloads != null) && (uri != null) && pendingDownloads.contains(uri));
    }

    public final CacheItem getItem(String uri) {
        // These item accessors and setters fall back to defaults or do nothing while cache is
        // null, which is the case after onDestroy.
        return (cache != null) ? cache.getItem(uri) : CacheItem.empty();
    }

    public final boolean hasItem(String uri) {
        return (cache != null) ? cache.hasItem(uri) : false;
    }

    public final boolean isInCache(String uri) {
        return (cache != null) ? cache.isCached(uri) : false;
    }

    public final String getItemPath(String uri) {
        return (cache != null) ? cache.getPath(uri) : "";
    }

    public final String getItemKey(String uri) {
        return (cache != null) ? cache.getKey(uri) : "";
    }

    public final void setItemSize(String uri, int size) {
        if (cache != null) {
            cache.setSize(uri, size);
        }
    }

    public final void setItemState(String uri, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setState(uri, state);
        }
    }

    public final void setItemSizeAndState(String uri, int size, CacheItem.CacheState state) {
        if (cache != null) {
            cache.setSizeAndState(uri, size, state);
        }
    }

    public final void setItemPinned(String uri, boolean pinned) {
        if (cache != null) {
            cache.setPinned(uri, pinned);
        }
    }

    /**
     * Sent for each download completion the service accepts, including those finished through
     * AudioCacheUpdater for another cache filename.
     */
    final void broadcastDownloaded(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.DOWNLOADED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagubts.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent when the downloader reports it has begun the transfer to the path.
     */
    private void broadcastDownloading(String uri, String path) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.DOWNLOADING");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FROM_URI", uri);
        intent.putExtra("com.cydevia.lagubts.extra.TO_PATH", path);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sent only for a SAVED result that matches savingFilename.
     */
    private void broadcastSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.SAVED");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FILENAME", filename);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * STATUS holds the state's enum name, e.g. DOWNLOADED, and FILE holds the URI.
     */
    final void broadcastStatusChanged(final String uri, final CacheItem.CacheState state) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.STATUS_CHANGE");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.STATUS", state.name());
        intent.putExtra("com.cydevia.lagubts.extra.FILE", uri);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Carries an empty FILE and no message. Used for load, save and download failures that come
     * without details.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.FILE", "");
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Sends both the message and the affected key, unlike the other two ERROR forms.
     */
    final void broadcastErrorMessage(String file, String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.cydevia.lagubts.extra.ERROR_MESSAGE", errorMessage);
        intent.putExtra("com.cydevia.lagubts.extra.FILE", file);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * FileDownloaderReceiver chooses this form when the downloader supplies a non-empty message.
     */
    private void broadcastErrorMessage(String errorMessage) {
        Intent intent = new Intent();
        intent.setAction("com.cydevia.lagubts.AudioCache.broadcast.ERROR");
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The message is sent in the file extra
        intent.putExtra("com.cydevia.lagubts.extra.FILE", errorMessage);
        broadcastManager.sendBroadcast(intent);
    }

    /**
     * Attached to each map this service makes current, in onCreate and loadCache. Each change
     * stamps lastChangeTime, which makes hasChangedSinceSave true. The change is then broadcast as
     * STATUS_CHANGE and forwarded to statusListener.
     */
    private CacheHandle.StatusListener cacheStatusListener = (uri, state) -> {
        // Intercept cache changes so we can keep track
        lastChangeTime = System.currentTimeMillis();
        broadcastStatusChanged(uri, state);
        if (statusListener != null) {
            statusListener.onStatusChanged(uri, state);
        }
    };

    /**
     * Applies AudioCacheLoader results. A LOADED result either switches to the loaded map or, with
     * MERGE_AND_DELETE, folds another cache file into the current one. Cancel, not-found and error
     * results are reported only for the tracked loadingFilename.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagubts.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
                if ((filename != null) && (filename.length() > 0)) {
                    boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagubts.extra.MERGE_AND_DELETE", false);
                    if (mergeAndDelete) {
                        // Merge filename cache (loaded from file) into the current cache,
                        // then delete filename file
                        boolean deleted = false;
                        // A merge-and-delete never targets currentFilename. It does nothing unless
                        // the loader left a map registered under filename.
                        if ((filename != null) && (filename.length() > 0) && !filename.equals(currentFilename)) {
                            AudioCacheMap loadedCache = getCacheMap(filename);
                            if (loadedCache != null) {
                                loadedCache.deleteListener = deleteListener;
                                loadedCache.statusListener = cacheStatusListener;
                                if ((loadedCache != cache) && (cache != null)) {
                                    // Direction matters here: the current map's entries go into
                                    // the loaded map, which then replaces the current map and is
                                    // republished under currentFilename.
                                    loadedCache.mergeFrom(cache);
                                }
                                cache = loadedCache;
                                putCacheMap(currentFilename, cache);
                                // getFileStreamPath resolves the name inside the app's private
                                // files directory.
                                File file = getFileStreamPath(filename);

                                // Delete file
                                String path = file.getAbsolutePath();
                                if (file.exists()) {
                                    // The deletion runs asynchronously, and
                                    // CacheFileDeleteCallback ignores its result. The filename is
                                    // marked not found below whether or not a file existed.
                                    new FileDeleteTask(
                                            new CacheFileDeleteCallback(AudioCacheService.this, path)
                                    ).execute(path);
                                }
                                markNotFound(AudioCacheService.this, filename);
                                if ((filename != null) && (filename.length() > 0) && (cacheMaps != null)) {
                                    // Removing the entry leaves only the merged map, now under
                                    // currentFilename, in the table.
                                    cacheMaps.remove(filename);
                                }
                                deleted = true;
                            }
                        }
                        if (deleted) {
                            // Stamping a change makes the merged cache count as unsaved, so the
                            // next saveCurrentCache writes it under currentFilename.
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                        }
                    } else {
                        // Load filename as the new current cache
                        if (filename.equals(currentFilename)) {
                            // Passing merge true folds anything added to the interim blank map
                            // during loading into the loaded map.
                            loadCache(filename, true);
                            if (filename.equals(nextFilename)) {
                                nextFilename = "";
                            }
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(filename);
                            // Cleared whatever loadingFilename held, since the current cache is
                            // now loaded.
                            loadingFilename = "";
                        } else if (filename.equals(loadingFilename)) {
                            loadingFilename = "";
                        }
                    }
                }
            } else if ("com.cydevia.lagubts.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
                // Cancellation of a load that is no longer tracked is dropped without a broadcast.
                if (filename != null && filename.equals(loadingFilename)) {
                    broadcastCancelled(filename);
                    loadingFilename = "";
                }
            } else if ("com.cydevia.lagubts.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagubts.extra.MERGE_AND_DELETE", false);
                // For a merge-and-delete, a missing file is recorded so that isNotFound reports
                // it; no broadcast is sent.
                if (mergeAndDelete) {
                    // Mark filename not found
                    markNotFound(AudioCacheService.this, filename);
                } else {
                    // Other not-found results are reported only for the tracked load, as a
                    // detail-free ERROR, and the filename is not marked.
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            } else if ("com.cydevia.lagubts.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
                boolean mergeAndDelete = intent.getBooleanExtra("com.cydevia.lagubts.extra.MERGE_AND_DELETE", false);
                if (mergeAndDelete) {
                    // Ignore
                } else {
                    if (filename != null && filename.equals(loadingFilename)) {
                        broadcastError();
                        loadingFilename = "";
                    }
                }
            }
        }
    }

    /**
     * Applies results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
     * tagged with another cache filename. The KEY extra is the item URI. Only a URI that is still
     * pending lowers downloadCount. A SAVED result is broadcast as DOWNLOADED either way, while
     * cancel and error results produce no broadcast.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagubts.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagubts.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    String path = intent.getStringExtra("com.cydevia.lagubts.extra.PATH");
                    boolean autoplay = intent.getBooleanExtra("com.cydevia.lagubts.extra.AUTOPLAY", false);
                    if (autoplay) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagubts.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                // A cancelled PendingIntent throws CanceledException, which only
                                // skips the autoplay.
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException ignored) {
                            }
                        }
                    }
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        downloadCount--;
                        // Clamping keeps an extra result from driving the count below zero. At
                        // zero the cache is saved if it changed, and the foreground notification
                        // is removed.
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(uri, path);
                    }
                }
            } else if ("com.cydevia.lagubts.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagubts.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagubts.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagubts.extra.KEY");
                if ((uri != null) && (uri.length() > 0)) {
                    if (isPendingDownload(uri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies FileDownloader results. belongs is true when the download's cache-filename tag
     * equals currentFilename. A result that does not belong is still applied when the current
     * cache holds the URI. For example, a download tagged "a" that finishes after the service
     * switched to "b" updates "b" only if "b" has the URI, and is also handed to AudioCacheUpdater
     * for "a".
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            final String filename = intent.getStringExtra("com.cydevia.lagubts.extra.AUDIO_CACHE_FILENAME");
            final boolean belongs = (filename != null && filename.equals(currentFilename));
            if ("com.cydevia.lagubts.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagubts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (belongs || cache.hasItem(uri))) {
                    String path = intent.getStringExtra("com.cydevia.lagubts.extra.TO_PATH");
                    cache.setState(uri, CacheItem.CacheState.DOWNLOADING);
                    // The URI is marked pending here as well, so later results for it are treated
                    // as this service's download.
                    addPendingDownload(uri);
                    broadcastDownloading(uri, path);
                }
            }
            if ("com.cydevia.lagubts.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagubts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0)) {
                    if (belongs || cache.hasItem(uri)) {
                        String path = intent.getStringExtra("com.cydevia.lagubts.extra.TO_PATH");
                        // A finished download is pinned and marked DOWNLOADED in the current
                        // cache.
                        cache.setPinned(uri, true);
                        cache.setState(uri, CacheItem.CacheState.DOWNLOADED);
                        boolean autoplay = intent.getBooleanExtra("com.cydevia.lagubts.extra.AUTOPLAY", false);
                        if (autoplay) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.cydevia.lagubts.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException ignored) {
                                }
                            }
                        }
                        // Read before the URI is removed from pendingDownloads below, because
                        // isPendingDownload would then be false. A result that neither belongs nor
                        // is pending is broadcast but leaves downloadCount alone.
                        boolean notify = (belongs || isPendingDownload(uri));
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) {
                                pendingDownloads = null;
                            }
                        }
                        broadcastDownloaded(uri, path);
                        if (notify) {
                            downloadCount--;
                            if (downloadCount <= 0) {
                                downloadCount = 0;
                                saveCurrentCache();
                                stopForeground(true);
                            }
                        }
                    }
                    // A result tagged with another cache filename is passed to AudioCacheUpdater
                    // with all its original extras plus KEY and PATH. It needs a non-empty tag,
                    // URI and path; an untagged result is not forwarded.
                    if (!belongs) {
                        String path = intent.getStringExtra("com.cydevia.lagubts.extra.TO_PATH");
                        if ((filename != null) && !filename.isEmpty() && (uri != null) && !uri.isEmpty() &&
                                (path != null) && !path.isEmpty()) {
                            Intent updaterIntent = new Intent("com.cydevia.lagubts.AudioCacheUpdater.action.SET_DOWNLOADED",
                                    null, getApplicationContext(), AudioCacheUpdater.class);
                            if (intent != null) {
                                updaterIntent.putExtras(intent.getExtras());   // need to pass autoplay and autoplayIntent, etc
                            }
                            updaterIntent.putExtra("com.cydevia.lagubts.extra.AUDIO_CACHE_FILENAME", filename);
                            updaterIntent.putExtra("com.cydevia.lagubts.extra.KEY", uri);
                            updaterIntent.putExtra("com.cydevia.lagubts.extra.PATH", path);
                            // Started as a foreground service on Android 8.0 and later, like the
                            // saver.
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if ("com.cydevia.lagubts.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagubts.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && (belongs || cache.hasItem(uri))) {
                    long bytesProcessed = intent.getLongExtra("com.cydevia.lagubts.extra.PROGRESS_BYTES", 0);
                    long bytesTotal = intent.getLongExtra("com.cydevia.lagubts.extra.TOTAL_BYTES", 0);
                    String filePath = intent.getStringExtra("com.cydevia.lagubts.extra.TO_PATH");
                    filePath = (filePath == null) ? "" : filePath;
                    // Keeps only the last path component for display, e.g. /x/y/song.mp3 shows
                    // song.mp3. A backslash is tried only when there is no slash, and a path with
                    // neither is shown whole.
                    int slashIndex = filePath.lastIndexOf('/');
                    if (slashIndex < 0) {
                        slashIndex = filePath.lastIndexOf('\\');
                    }
                    if (slashIndex >= 0) {
                        filePath = filePath.substring(slashIndex + 1);
                    }
                    Notification notification = getNotificationBuilder()
                            .setContentText(filePath)
                            .setProgress((int) bytesTotal, (int) bytesProcessed, false)
                            .build();
                    // Posted under the foreground notification's id, so it replaces that
                    // notification in place.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if ("com.cydevia.lagubts.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.cydevia.lagubts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (belongs || cache.hasItem(uri))) {
                    // The state is updated for any matching URI, but pending and count bookkeeping
                    // happen only when the download belongs here or is pending.
                    cache.setState(uri, CacheItem.CacheState.CANCELLED);
                    boolean notify = (belongs || isPendingDownload(uri));
                    if (notify) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            } else if ("com.cydevia.lagubts.FileDownloader.broadcast.ERROR".equals(action)) {
                final String uri = intent.getStringExtra("com.cydevia.lagubts.extra.FROM_URI");
                if ((uri != null) && (uri.length() > 0) && (belongs || cache.hasItem(uri))) {
                    cache.setState(uri, CacheItem.CacheState.ERROR);
                    String errorMessage = intent.getStringExtra("com.cydevia.lagubts.extra.ERROR_MESSAGE");
                    // A non-empty message is sent in the FILE extra through the one-argument
                    // broadcastErrorMessage; otherwise a detail-free ERROR is sent.
                    if ((errorMessage != null) && (errorMessage.length() > 0)) {
                        broadcastErrorMessage(errorMessage);
                    } else {
                        broadcastError();
                    }
                    boolean notify = (belongs || isPendingDownload(uri));
                    if (notify) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(uri);
                            if (pendingDownloads.isEmpty()) pendingDownloads = null;
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            saveCurrentCache();
                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Applies AudioCacheSaver results for savingFilename only. Each of the three outcomes clears
     * savingFilename and starts any queued nextFilename load. Only SAVED moves lastSaveTime, so
     * after a cancelled or failed save the cache still counts as changed.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.cydevia.lagubts.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    // Stamped when the result is received, so a change made while the saver was
                    // writing also counts as saved.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(filename);
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.cydevia.lagubts.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastCancelled(filename);
                    savingFilename = "";
                    if ((nextFilename != null) && (nextFilename.length() > 0)) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            } else if ("com.cydevia.lagubts.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                String filename = intent.getStringExtra("com.cydevia.lagubts.extra.FILENAME");
                if (filename != null && filename.equals(savingFilename)) {
                    broadcastError();
                    savingFilename = "";
                    if (nextFilename != null && nextFilename.length() > 0) {
                        startLoader(nextFilename);
                        nextFilename = "";
                    }
                }
            }
        }
    }
}
