package com.cydevia.lagubts;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist: its header and its tracks. It is built by a Builder, and read from and written to an
 * app file as JSON by a PlaylistFile.
 */
final class Playlist {

    static final class Track {
        final String file;
        final String title;
        final String description;
        final String type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    final String id;
    final String name;
    final String description;
    final String coverImage;
    final String category;
    final int sortOrder;
    final List<Track> tracks;

    /** The playlist that file has loaded. */
    Playlist(PlaylistFile file, Context context) {
        // file must have finished a load. Otherwise loaded is null and reading builder.id throws
        // NullPointerException. context is not used.
        this(file.loaded);
    }

    private Playlist(Builder builder) {
        id = builder.id;
        name = builder.name;
        description = builder.description;
        coverImage = builder.coverImage;
        category = builder.category;
        sortOrder = builder.sortOrder;
        // Copied and then wrapped, so later changes to the builder do not reach the playlist.
        tracks = Collections.unmodifiableList(new ArrayList<>(builder.tracks));
    }

    /**
     * Builds a playlist from its header and track arrays. The state is written from the main
     * thread by cancel() while the worker thread builds.
     */
    static final class Builder {
        enum State { PENDING, RUNNING, FINISHED, CANCELLED }

        final String id;
        final String name;
        String description = "";
        String coverImage = "";
        String category = "";
        int sortOrder;
        volatile State state = State.PENDING;
        private final List<Track> tracks = new ArrayList<>();

        Builder(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /** Adds one track per file, the other arrays giving each its title, description and type. */
        Builder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            // Only PENDING moves to RUNNING, so a cancel made before the first call still holds.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            // Every array is indexed by files, so a shorter one throws
            // ArrayIndexOutOfBoundsException. For example, 3 files and 2 titles fail on the third
            // track. A cancel stops between tracks and keeps the tracks already added.
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            }
            return this;
        }

        /** The playlist, or null once cancelled. */
        Playlist build() {
            // Null even when every track was added before the cancel.
            if (isCancelled()) {
                return null;
            }
            state = State.FINISHED;
            return new Playlist(this);
        }

        void cancel() {
            state = State.CANCELLED;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }
    }

    /**
     * A playlist's app file: PlaylistFile() to load one, PlaylistFile(Playlist) to save one. The
     * state is written from the main thread to cancel a load while the worker thread runs it.
     */
    static final class PlaylistFile {
        enum State { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        /**
         * Volatile because cancel is written on the main thread while load runs on the worker
         * thread.
         */
        volatile State state = State.PENDING;
        /** When the file was saved, in milliseconds since the epoch. */
        long timestamp;
        private final Playlist playlist;
        private Builder loaded;

        PlaylistFile() {
            this(null);
        }

        PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        boolean isCancelled() {
            return state == State.CANCELLED;
        }

        /**
         * Reads the file. A missing file throws FileNotFoundException; a file that is no playlist
         * leaves the state FAILED.
         */
        void load(Context context, String name) throws IOException {
            // A file cancelled before load starts stays CANCELLED.
            if (state == State.PENDING) {
                state = State.RUNNING;
            }
            try (InputStream in = context.openFileInput(name)) {
                JSONObject json = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
                Builder builder = new Builder(json.getString("id"), json.getString("name"));
                builder.description = json.getString("description");
                builder.coverImage = json.getString("coverImage");
                builder.category = json.getString("category");
                builder.sortOrder = json.getInt("sortOrder");
                JSONArray tracks = json.getJSONArray("tracks");
                for (int i = 0; i < tracks.length(); i++) {
                    // A cancel returns with loaded still unset and timestamp unchanged.
                    if (isCancelled()) {
                        return;
                    }
                    JSONObject track = tracks.getJSONObject(i);
                    builder.tracks.add(new Track(track.getString("file"), track.getString("title"),
                            track.getString("description"), track.getString("type")));
                }
                // Read after the tracks. A missing timestamp throws JSONException, leaving FAILED
                // and loaded unset.
                timestamp = json.getLong("timestamp");
                // Set even when a cancel comes after the loop, in which case the state stays
                // CANCELLED.
                loaded = builder;
                if (!isCancelled()) {
                    state = State.FINISHED;
                }
            } catch (JSONException e) {
                // Not rethrown: callers must check for FAILED. An IOException, including
                // FileNotFoundException, is still thrown.
                state = State.FAILED;
            }
        }

        /** Writes the playlist, stamped with the time of the save. */
        void save(Context context, String name) throws IOException {
            // Set without checking, so a save overwrites CANCELLED.
            state = State.RUNNING;
            // Stamped before writing and kept even when the write fails.
            timestamp = System.currentTimeMillis();
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                JSONArray tracks = new JSONArray();
                // Needs a playlist. A PlaylistFile() made for loading holds null here and throws
                // NullPointerException.
                for (Track track : playlist.tracks) {
                    tracks.put(new JSONObject()
                            .put("file", track.file)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                }
                JSONObject json = new JSONObject()
                        .put("timestamp", timestamp)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .put("description", playlist.description)
                        .put("coverImage", playlist.coverImage)
                        .put("category", playlist.category)
                        .put("sortOrder", playlist.sortOrder)
                        .put("tracks", tracks);
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
                state = State.FINISHED;
            } catch (JSONException e) {
                state = State.FAILED;
                throw new IOException(e);
            }
        }
    }
}
