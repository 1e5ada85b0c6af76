package com.cydevia.lagubts;

/**
 * Stand-in for the audio player: no player is part of this project. It only records the playlist
 * that the player would play, as the playlist manager hands it on.
 */
final class AudioService {
    /**
     * Volatile because the callbacks and getPlaylist may run on different threads.
     */
    private static volatile Playlist playlist;

    private AudioService() {
    }

    /**
     * Both callbacks replace the held playlist, so the last one wins.
     */
    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
