package com.caldedex.lagutimur;

/**
 * The outcome of a TrackLoader: whether the track's file could be read, and its tag (null when
 * the file has none).
 */
public class LoadResult {
    public final boolean loaded;
    public final TrackInfo trackInfo;

    public LoadResult(boolean loaded, TrackInfo trackInfo) {
        this.loaded = loaded;
        this.trackInfo = trackInfo;
    }
}
