package com.caldedex.lagutimur;

/**
 * Receives the tag read from a track's file.
 */
public interface TrackInfoListener {
    void onTrackInfo(TrackInfo trackInfo);
}
