package com.caldedex.lagutimur;

/**
 * Keeps the playlist to play. The playlist managers hand it each playlist they load or expand,
 * calling these hooks from their worker threads.
 */
public class AudioService {
    /** The playlist to play: the last one handed over. */
    static volatile Playlist playlist;

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
