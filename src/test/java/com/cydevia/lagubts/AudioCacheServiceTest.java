/*
 * Exercises AudioCacheService under Robolectric through the Host helper, which binds the service,
 * runs each service intent the app starts and idles the main looper so that local broadcasts reach
 * the recorded lists. Each test prepares a cache file or map in app storage, drives the service by
 * direct calls or started intents, then checks the broadcasts, the in-memory map and the files on
 * disk. A loopback HttpServer started in setUp serves the download tests. tearDown restores the
 * Wi-Fi policy, destroys the services and stops the server so that no state leaks into the next
 * test.
 */
package com.cydevia.lagubts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of the service's names: actions add "action." and broadcasts add "broadcast." to it.
     */
    private static final String CACHE = "com.cydevia.lagubts.AudioCache.";
    private static final String EXTRA = "com.cydevia.lagubts.extra.";
    /**
     * Port 1 is never the test server's port, so tests using these URIs first put the item in a
     * cache file or its file on disk.
     */
    private static final String URI_A = "http://127.0.0.1:1/a.mp3";
    private static final String URI_B = "http://127.0.0.1:1/b.mp3";
    /**
     * Body the server sends for every path not ending in .html, and what a downloaded file must
     * equal byte for byte.
     */
    private static final byte[] AUDIO = {'I', 'D', '3', 4, 0, 0, 1, 2, 3};

    private Host host;
    private AudioCacheService service;
    private HttpServer server;

    @Before
    public void setUp() throws IOException {
        host = new Host();
        service = host.bind(AudioCacheService.class);
        // Port 0 lets the system pick a free port, read back later with getAddress().getPort(); a
        // backlog of 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // An .html path gets an HTML body and a text/html type, so the service's MIME check
            // has something to refuse.
            byte[] body = path.endsWith(".html") ? "<html></html>".getBytes() : AUDIO;
            exchange.getResponseHeaders().set("Content-Type", path.endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            // A path containing "missing" still gets a body, but under status 404, so the failure
            // comes from the HTTP status alone.
            exchange.sendResponseHeaders(path.contains("missing") ? 404 : 200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    @After
    public void tearDown() {
        // Turns the policy back on because one test turns it off, and the setting is read through
        // a static call that later tests share.
        WifiPolicy.setAllowed(true);
        host.close();
        server.stop(0);
    }

    @Test
    public void loadCacheGivesBlankMapAtOnceThenTheFilesItems() throws IOException {
        File audio = musicFile("opened.mp3");
        writeCacheFile("opened.json", URI_A, audio);
        List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");
        // loadCache returns with a blank map at once and only starts a loader; the file's items
        // appear after runStartedServices runs it.
        service.loadCache("opened.json", false);
        assertFalse(service.isInCache(URI_A));
        host.runStartedServices();
        assertEquals("opened.json", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertTrue(service.isInCache(URI_A));
        assertEquals(audio.getPath(), service.getItemPath(URI_A));
        // The item keeps the DOWNLOADED state and path that writeCacheFile stored.
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(URI_A).state);
    }

    @Test
    public void saveCacheWritesTheCurrentMapAndReportsASaverError() throws IOException {
        openCache("saved.json");
        // Size 42 is only in memory, so reading 42 back from saved.json proves the save wrote the
        // current map.
        service.setItemSizeAndState(URI_A, 42, CacheItem.CacheState.DOWNLOADED);
        List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        host.app.startService(cacheIntent("SAVE_CACHE"));
        host.runStartedServices();
        assertEquals("saved.json", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(42, readCacheFile("saved.json").getItem(URI_A).size);

        host.app.getFileStreamPath("folder").mkdirs();   // a folder cannot be written as a file
        host.app.startService(cacheIntent("SAVE_CACHE").putExtra(EXTRA + "FILENAME", "folder"));
        host.runStartedServices();
        // The failed save to a folder adds no SAVED broadcast, so the count stays at the first
        // save's one, and it adds exactly one ERROR.
        assertEquals(1, saved.size());
        assertEquals(1, errors.size());
    }

    @Test
    public void reloadOfAMissingFileGivesError() {
        openCache("reloaded.json");
        // Errors are recorded only after openCache, so the one ERROR comes from the LOAD_CACHE
        // intent, which names no file and so reloads reloaded.json, never written to disk.
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        host.app.startService(cacheIntent("LOAD_CACHE"));
        host.runStartedServices();
        assertEquals(1, errors.size());
    }

    @Test
    public void downloadFetchesAudioIntoTheCacheAndSavesIt() throws IOException {
        openCache("downloads.json");
        // Uses the server's real port so the service fetches over loopback.
        String uri = "http://127.0.0.1:" + server.getAddress().getPort() + "/song.mp3";
        List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
        List<Intent> saved = host.record(CACHE + "broadcast.SAVED");
        host.app.startService(cacheIntent("DOWNLOAD").putExtra(EXTRA + "FROM_URI", uri));
        host.runStartedServices();
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        File file = new File(downloaded.get(0).getStringExtra(EXTRA + "TO_PATH"));
        assertArrayEquals(AUDIO, Files.readAllBytes(file.toPath()));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // A finished download leaves the item pinned as well as DOWNLOADED.
        assertTrue(service.getItem(uri).pinned);
        // The download also causes exactly one save, and the file on disk lists the URI as cached.
        assertEquals(1, saved.size());
        assertTrue(readCacheFile("downloads.json").isCached(uri));
        // The service went into the foreground for the download and must have left it when the
        // download ended.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void refusedMimeTypeAndHttpErrorGiveErrorAndNoFile() {
        openCache("download-errors.json");
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");
        String base = "http://127.0.0.1:" + server.getAddress().getPort();
        // Two failures in turn: page.html is refused for its text/html type, missing.mp3 for its
        // 404 status.
        for (String uri : new String[]{base + "/page.html", base + "/missing.mp3"}) {
            // download answers true because the request is accepted; the failure shows later as
            // the ERROR state.
            assertTrue(service.download(uri));
            host.runStartedServices();
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            // No partial file may remain at the item's path after a failure.
            assertFalse(new File(service.getItemPath(uri)).exists());
        }
        // ERROR broadcasts arrive in loop order, so index 0 is the HTML page, whose FILE extra
        // names the refused type, and index 1 names the 404.
        assertTrue(errors.get(0).getStringExtra(EXTRA + "FILE").contains("text/html"));
        assertTrue(errors.get(1).getStringExtra(EXTRA + "FILE").contains("404"));
    }

    @Test
    public void cachedItemIsAlreadyInCacheAndLaterDownloadsStillLeaveTheForeground() throws IOException {
        writeCacheFile("rules.json", URI_A, musicFile("a.mp3"));
        openCache("rules.json");
        List<Intent> already = host.record(CACHE + "broadcast.ALREADY_IN_CACHE");
        // URI_A is DOWNLOADED in rules.json, so download answers true without starting any service
        // intent; ALREADY_IN_CACHE arrives when the looper idles.
        assertTrue(service.download(URI_A));
        assertNull(shadowOf(host.app).peekNextStartedService());
        host.runStartedServices();
        assertEquals(1, already.size());

        musicFile("b.mp3");   // the downloader finds the file on disk and ends at once
        assertTrue(service.download(URI_B));
        host.runStartedServices();
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(URI_B).state);
        // Even a download that ends at once must take the service out of the foreground.
        assertTrue(shadowOf(service).isForegroundStopped());
    }

    @Test
    public void wifiPolicyRefusingStopsDownloadAndDelete() throws IOException {
        File audio = musicFile("w.mp3");
        writeCacheFile("wifi.json", URI_A, audio);
        openCache("wifi.json");
        WifiPolicy.setAllowed(false);
        // With the policy refusing, both calls answer false, start no service intent and leave the
        // existing file in place.
        assertFalse(service.download(URI_B));
        assertFalse(service.deleteItem(URI_A));
        assertNull(shadowOf(host.app).peekNextStartedService());
        assertTrue(audio.exists());
    }

    @Test
    public void deleteItemDeletesTheFileOnAWorkerOrReportsWhyNot() throws Exception {
        File audio = musicFile("deleted.mp3");
        // A non-empty folder under the cache path serves as URI_B's file so that deleting it
        // fails.
        File directory = new File(service.getCachePath(), "full-folder");
        directory.mkdirs();
        new File(directory, "inside").createNewFile();   // a folder that is not empty cannot be deleted
        writeCacheFile("deletes.json", URI_A, audio);
        AudioCacheMap map = readCacheFile("deletes.json");
        map.setPath(URI_B, directory.getPath());
        map.setPinned(URI_B, true);
        // The prepared map is registered under deletes.json, so loadCache takes it over and
        // runStartedServices is never needed here.
        AudioCacheService.putCacheMap("deletes.json", map);
        service.loadCache("deletes.json", false);
        List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");
        List<Intent> errors = host.record(CACHE + "broadcast.ERROR");

        assertTrue(service.deleteItem(URI_A));
        assertTrue(service.deleteItem(URI_B));
        // Deletes run on a worker thread, so the looper is idled up to 500 times, 10 ms apart,
        // until one DELETED and one ERROR have arrived.
        host.idleUntil(() -> !deleted.isEmpty() && !errors.isEmpty());
        assertFalse(audio.exists());
        assertEquals(audio.getPath(), deleted.get(0).getStringExtra(EXTRA + "TO_PATH"));
        // A deleted item stays in the map, back to READY and unpinned.
        assertEquals(CacheItem.CacheState.READY, service.getItem(URI_A).state);
        assertFalse(service.getItem(URI_A).pinned);
        // The error text is the unable_to_delete_file string formatted with the folder's path;
        // URI_B keeps its pin because its delete failed.
        assertEquals(host.app.getString(R.string.unable_to_delete_file, directory.getPath()),
                errors.get(0).getStringExtra(EXTRA + "ERROR_MESSAGE"));
        assertTrue(service.getItem(URI_B).pinned);
    }

    @Test
    public void itemCallsAnswerFromTheMapAndBroadcastEachStateChange() {
        List<Intent> changes = host.record(CACHE + "broadcast.STATUS_CHANGE");
        // For an unknown URI hasItem is false and getItemKey gives an empty string.
        assertFalse(service.hasItem(URI_A));
        assertEquals("", service.getItemKey(URI_A));
        service.setItemSizeAndState(URI_A, 10, CacheItem.CacheState.QUEUED);
        service.setItemState(URI_A, CacheItem.CacheState.DOWNLOADING);
        service.setItemSize(URI_A, 20);
        service.setItemPinned(URI_A, true);
        host.runStartedServices();

        // Four calls give only two STATUS_CHANGE broadcasts: QUEUED and then DOWNLOADING;
        // setItemSize and setItemPinned change no state.
        assertEquals(2, changes.size());
        assertEquals("QUEUED", changes.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("DOWNLOADING", changes.get(1).getStringExtra(EXTRA + "STATUS"));
        assertEquals(URI_A, changes.get(1).getStringExtra(EXTRA + "FILE"));
        CacheItem item = service.getItem(URI_A);
        assertEquals(20, item.size);
        assertEquals(CacheItem.CacheState.DOWNLOADING, item.state);
        assertTrue(service.hasItem(URI_A) && service.isInCache(URI_A));
        assertEquals(URI_A, service.getItemKey(URI_A));
    }

    @Test
    public void pastCapacityTheLeastRecentlyUsedUnpinnedItemLeavesWithItsFile() throws Exception {
        File a = musicFile("lru-a.mp3");
        File b = musicFile("lru-b.mp3");
        File c = musicFile("lru-c.mp3");
        // Capacity 3, so a fourth item forces one out.
        AudioCacheMap small = new AudioCacheMap(3, null);
        small.setPath("a", a.getPath());
        // a is pinned, so eviction must pass over it even though it is the oldest.
        small.setPinned("a", true);
        small.setPath("b", b.getPath());
        small.setPath("c", c.getPath());
        AudioCacheService.putCacheMap("small.json", small);
        service.loadCache("small.json", false);   // the shared map becomes current, with the service's listeners
        // Reading b makes it most recently used: the order becomes a, c, b, and with a pinned, c
        // is the one to leave.
        service.getItem("b");
        List<Intent> deleted = host.record(CACHE + "broadcast.DELETED");

        // Adding d makes four items against a capacity of three; the file delete runs on a worker,
        // hence idleUntil.
        service.setItemState("d", CacheItem.CacheState.QUEUED);
        host.idleUntil(() -> !deleted.isEmpty());
        assertEquals("c", deleted.get(0).getStringExtra(EXTRA + "FROM_URI"));
        assertFalse(c.exists() || service.hasItem("c"));
        assertTrue(a.exists() && b.exists() && service.hasItem("a") && service.hasItem("b"));
    }

    @Test
    public void mergeJoinsAnOldCacheFileAndDeletesIt() throws Exception {
        writeCacheFile("old.json", URI_A, musicFile("old.mp3"));
        openCache("current.json");
        // URI_B exists only in the current map, so after the merge it shows that current items
        // were kept.
        service.setItemState(URI_B, CacheItem.CacheState.QUEUED);
        List<Intent> loaded = host.record(CACHE + "broadcast.LOADED");
        // missing.json does not exist, so only old.json can load and broadcast LOADED.
        for (String old : new String[]{"old.json", "missing.json"}) {
            host.app.startService(new Intent(host.app, AudioCacheLoader.class)
                    .putExtra(EXTRA + "FILENAME", old).putExtra(EXTRA + "MERGE_AND_DELETE", true));
        }
        host.runStartedServices();
        assertEquals(1, loaded.size());
        assertEquals("old.json", loaded.get(0).getStringExtra(EXTRA + "FILENAME"));
        // The merged map holds the old file's cached item and the current map's item together.
        assertTrue(service.isInCache(URI_A) && service.hasItem(URI_B));
        File oldFile = host.app.getFileStreamPath("old.json");
        // The old file is deleted off the main thread, so the looper is idled until it is gone.
        host.idleUntil(() -> !oldFile.exists());
        assertFalse(oldFile.exists());
        // isNotFound holds both for the deleted file and for the one that never existed.
        assertTrue(AudioCacheService.isNotFound(host.app, "old.json"));
        assertTrue(AudioCacheService.isNotFound(host.app, "missing.json"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedInThatFile() throws IOException {
        openCache("earlier.json");
        musicFile("other.mp3");   // the downloader finds the file on disk and ends at once
        String uri = "http://127.0.0.1:1/other.mp3";
        // Queued while earlier.json is the current cache file.
        assertTrue(service.download(uri));
        service.loadCache("later.json", false);   // another cache file is opened before it ends
        List<Intent> downloaded = host.record(CACHE + "broadcast.DOWNLOADED");
        host.runStartedServices();
        assertEquals(uri, downloaded.get(0).getStringExtra(EXTRA + "FROM_URI"));
        AudioCacheMap recorded = readCacheFile("earlier.json");
        assertTrue(recorded.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, recorded.getItem(uri).state);
        // The result goes into earlier.json, the file current when the download was asked for, not
        // into the map of later.json.
        assertFalse(service.hasItem(uri));
    }

    /**
     * Runs the loader at once so the map is loaded before the test goes on.
     */
    private void openCache(String filename) {
        service.loadCache(filename, false);
        host.runStartedServices();
    }

    private Intent cacheIntent(String action) {
        // The explicit component lets Host resolve the intent to AudioCacheService; the action is
        // the prefix plus "action." plus the name.
        return new Intent(CACHE + "action." + action, null, host.app, AudioCacheService.class);
    }

    private File musicFile(String name) throws IOException {
        // Files go under the service's cache path, where the downloader looks, for example for
        // b.mp3 and other.mp3.
        File file = new File(service.getCachePath(), name);
        // The cache folder may not exist yet in a fresh test.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), AUDIO);
        return file;
    }

    /** A cache file holding uri, downloaded into file, as the cache's own workers write one. */
    private void writeCacheFile(String filename, String uri, File file) throws IOException {
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        map.setPath(uri, file.getPath());
        map.setPinned(uri, true);
        map.setState(uri, CacheItem.CacheState.DOWNLOADED);
        // Mode 0 is private mode and replaces any earlier file of that name.
        try (OutputStream out = host.app.openFileOutput(filename, 0)) {
            map.writeTo(out);
        }
    }

    private AudioCacheMap readCacheFile(String filename) throws IOException {
        // Read with the same AudioCacheMap format, at default size, so the test sees what the
        // service saved.
        AudioCacheMap map = new AudioCacheMap(AudioCacheService.getDefaultCacheSize(), null);
        try (InputStream in = host.app.openFileInput(filename)) {
            map.readFrom(in);
        }
        return map;
    }
}
