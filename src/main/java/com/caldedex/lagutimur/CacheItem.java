package com.caldedex.lagutimur;

/**
 * One entry of an AudioCacheMap: the audio URI, the file it is cached in, the temporary download
 * path, its status, the download progress and whether the file is pinned (kept as stored).
 */
public class CacheItem {
    public enum CacheState { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    final String uri;
    String filePath;
    String tempPath = "";
    CacheState status = CacheState.READY;
    int progress;
    boolean pinned;

    CacheItem(String uri, String filePath) {
        this.uri = uri;
        this.filePath = filePath;
    }

    /** The item answered for a URI that is not in the cache. */
    static CacheItem empty() {
        return new CacheItem("", "");
    }
}
