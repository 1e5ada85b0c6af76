/*
 * Exercises Audio518718_PlaylistManager, an IntentService, through Host. Each test starts intents
 * with run, after which Host handles every started intent and delivers the local broadcasts
 * recorded per action. setUp builds a one-track playlist and makes it the shared one, so saves and
 * expansions have something to work on; tests set it to null where nothing loaded is needed.
 * Checks cover broadcast extras, the status read back with readStatus, the busy flags, and that
 * the shared playlist is the same object AudioService returns.
 */
package com.cydevia.lagubts;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;

import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.IntentServiceController;

import java.io.OutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Broadcasts and extras use different prefixes, so both are kept; actions take theirs from
     * getActionPrefix.
     */
    private static final String BROADCAST = "com.cydevia.lagubts.Audio518718.PlaylistManager.broadcast.";
    private static final String EXTRA = "com.cydevia.lagubts.PlaylistManager.extra.";

    private Host host;
    private Playlist playlist;

    @Before
    public void setUp() {
        host = new Host();
        // Every builder field is set so that describe can compare them all after a save and load.
        Playlist.Builder builder = new Playlist.Builder("id-1", "Favourites");
        builder.description = "Songs";
        builder.category = "mix";
        builder.sortOrder = 3;
        playlist = builder.addTracks(new String[]{"one.mp3"}, new String[]{"One"}, new String[]{"First"},
                new String[]{"audio"}).build();
        // The shared playlist is static, so setUp resets it before each test.
        Audio518718_PlaylistManager.setSharedPlaylist(playlist);
    }

    @After
    public void tearDown() {
        host.close();
    }

    @Test
    public void savedPlaylistLoadsBackAndIsSharedWithThePlayer() {
        List<Intent> saved = host.record(BROADCAST + "PLAYLIST_SAVED");
        List<Intent> loaded = host.record(BROADCAST + "PLAYLIST_LOADED");
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "saved.json"));
        assertEquals("saved.json", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        assertEquals(LoadStatus.SAVED, Audio518718_PlaylistManager.readStatus(host.app));

        // Clearing it means the playlist seen afterwards can only come from the load.
        Audio518718_PlaylistManager.setSharedPlaylist(null);
        run(Audio518718_PlaylistManager.createLoadIntent(host.app, "saved.json"));
        assertEquals("id-1", loaded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist shared = Audio518718_PlaylistManager.getSharedPlaylist();
        // The load hands the same object to AudioService, not a copy.
        assertSame(shared, AudioService.getPlaylist());
        // Status goes from SAVED after the save to FRESH after the load.
        assertEquals(LoadStatus.FRESH, Audio518718_PlaylistManager.readStatus(host.app));
        assertEquals(describe(playlist), describe(shared));
        assertFalse(Audio518718_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void loadOfAMissingEmptyStaleOrBrokenFileIsNotLoaded() throws Exception {
        List<Intent> notLoaded = host.record(BROADCAST + "PLAYLIST_NOT_LOADED");
        List<Intent> errors = host.record(BROADCAST + "ERROR");
        run(Audio518718_PlaylistManager.createLoadIntent(host.app, "missing.json"));
        // An empty file name is reported on ERROR with ERROR_LOADING, unlike missing.json, which
        // gives NOT_LOADED with NOT_FOUND.
        run(Audio518718_PlaylistManager.createLoadIntent(host.app, ""));
        run(action("SAVE").putExtra(EXTRA + "FILENAME", "old.json"));
        // After 20 ms the file is older than the 10 ms maximum age passed below, so the load
        // reports STALE.
        Thread.sleep(20);
        run(Audio518718_PlaylistManager.createLoadIntent(host.app, "old.json")
                .putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L));
        assertEquals("NOT_FOUND", notLoaded.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("STALE", notLoaded.get(1).getStringExtra(EXTRA + "STATUS"));
        // Bytes that are not a playlist give a third NOT_LOADED, with ERROR_LOADING.
        try (OutputStream out = host.app.openFileOutput("broken.json", 0)) {
            out.write("not a playlist".getBytes());
        }
        run(Audio518718_PlaylistManager.createLoadIntent(host.app, "broken.json"));
        assertEquals("ERROR_LOADING", notLoaded.get(2).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio518718_PlaylistManager.isLoadingOrExpanding(host.app));
    }

    @Test
    public void expandGivesANewPlaylistWithTheShippedTracksAndSavesIt() {
        List<Intent> expanded = host.record(BROADCAST + "PLAYLIST_EXPANDED");
        List<Intent> saved = host.record(BROADCAST + "PLAYLIST_SAVED");
        run(expand().putExtra(EXTRA + "FILENAME", "expanded.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        assertEquals("id-1", expanded.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
        assertEquals("expanded.json", saved.get(0).getStringExtra(EXTRA + "FILENAME"));
        Playlist shared = Audio518718_PlaylistManager.getSharedPlaylist();
        // Expansion builds a new playlist that keeps the old description, category and sort order
        // but takes its tracks from the resources.
        assertNotSame(playlist, shared);
        assertSame(shared, AudioService.getPlaylist());
        assertEquals("Songs mix 3", shared.description + " " + shared.category + " " + shared.sortOrder);
        String[] titles = host.app.getResources().getStringArray(R.array.playlist_track_titles);
        // The titles equal the resource array, so the track "One" from setUp is gone.
        assertArrayEquals(titles, shared.tracks.stream().map(track -> track.title).toArray());
        assertFalse(Audio518718_PlaylistManager.isSavingOrExpanding(host.app));
    }

    @Test
    public void expandWithNothingLoadedAndSaveWithNoNameGiveErrors() {
        List<Intent> errors = host.record(BROADCAST + "ERROR");
        // SAVE with no FILENAME gives ERROR_SAVING; EXPAND with no shared playlist then gives
        // ERROR_EXPANDING.
        run(action("SAVE"));
        Audio518718_PlaylistManager.setSharedPlaylist(null);
        run(expand());
        assertEquals("ERROR_SAVING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("ERROR_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
        assertFalse(Audio518718_PlaylistManager.isExpanding(host.app));
    }

    @Test
    public void cancelStopsALoadOrAnExpansion() {
        List<Intent> errors = host.record(BROADCAST + "ERROR");
        for (Intent job : new Intent[]{Audio518718_PlaylistManager.createLoadIntent(host.app, "cancelled.json"), expand()}) {
            // Each job is built on its own instance so that CANCEL reaches onStartCommand before
            // handleIntent runs the job.
            IntentServiceController<Audio518718_PlaylistManager> manager =
                    Robolectric.buildIntentService(Audio518718_PlaylistManager.class, job).create();
            manager.get().onStartCommand(action("CANCEL"), 0, 1);
            manager.handleIntent().destroy();
        }
        // Delivers the broadcasts the cancelled jobs sent and handles any intents they started.
        host.runStartedServices();
        assertEquals("CANCELLED_LOADING", errors.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals("CANCELLED_EXPANDING", errors.get(1).getStringExtra(EXTRA + "STATUS"));
    }

    private void run(Intent intent) {
        host.app.startService(intent);
        host.runStartedServices();
    }

    private Intent action(String name) {
        return new Intent(Audio518718_PlaylistManager.getActionPrefix() + "action." + name, null, host.app,
                Audio518718_PlaylistManager.class);
    }

    private Intent expand() {
        return action("EXPAND")
                .putExtra(EXTRA + "FILES_RES_ID", R.array.playlist_track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.playlist_track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.playlist_track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.playlist_track_types);
    }

    /**
     * Joins every playlist field with "|" and each track's fields with ",", so one string
     * comparison checks them all; a null field becomes "null".
     */
    private static String describe(Playlist playlist) {
        StringBuilder text = new StringBuilder(String.join("|", playlist.id, playlist.name, playlist.description,
                playlist.coverImage, playlist.category, String.valueOf(playlist.sortOrder)));
        for (Playlist.Track track : playlist.tracks) {
            text.append('|').append(String.join(",", track.file, track.title, track.description, track.type));
        }
        return text.toString();
    }
}
