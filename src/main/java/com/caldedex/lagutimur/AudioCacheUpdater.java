/*
 * Records a finished download in a persisted audio cache on the worker thread, then reports by
 * local broadcast. It prefers the live map AudioCacheService holds and falls back to reading the
 * file, and in both cases writes the map back before SAVED is sent.
 */
package com.caldedex.lagutimur;

import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

/**
 * SET_DOWNLOADED: marks KEY downloaded and pinned at PATH in the cache named AUDIO_CACHE_FILENAME
 * (the map AudioCacheService registered, else the one in its file), saves that file and answers
 * SAVED (KEY, PATH, AUTOPLAY, AUTOPLAY_INTENT) or ERROR (KEY). Started with
 * startForegroundService, so it runs in the foreground.
 */
public class AudioCacheUpdater extends IntentService {
    public AudioCacheUpdater() {
        super("AudioCacheUpdater");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        AudioCacheSaver.startForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // Any other action, including a null one, is dropped without sending a broadcast.
        if (!"com.caldedex.lagutimur.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) {
            return;
        }
        String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.AUDIO_CACHE_FILENAME");
        String key = intent.getStringExtra("com.caldedex.lagutimur.extra.KEY");
        String path = intent.getStringExtra("com.caldedex.lagutimur.extra.PATH");
        // Starts as ERROR and becomes SAVED only after the write succeeds, so an exception in
        // reading, updating or writing leaves ERROR.
        Intent broadcast = new Intent("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.ERROR");
        try {
            AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
            if (map == null) {
                // A map read here is not registered with AudioCacheService; it lives only for this
                // update.
                map = AudioCacheMap.read(this, fileName);
            }
            // setFilePath adds the item if missing. Path and pin are set before setStatus, which
            // calls the map's status listener, so the listener sees a complete item; pinning also
            // keeps it from later eviction.
            map.setFilePath(key, path);
            map.setPinned(key, true);
            map.setStatus(key, CacheItem.CacheState.DOWNLOADED);
            map.write(this, fileName);
            broadcast.setAction("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.SAVED");
            broadcast.putExtra("com.caldedex.lagutimur.extra.PATH", path);
            broadcast.putExtra("com.caldedex.lagutimur.extra.AUTOPLAY",
                    intent.getBooleanExtra("com.caldedex.lagutimur.extra.AUTOPLAY", false));
            broadcast.putExtra("com.caldedex.lagutimur.extra.AUTOPLAY_INTENT",
                    (PendingIntent) intent.getParcelableExtra("com.caldedex.lagutimur.extra.AUTOPLAY_INTENT"));
        } catch (Exception e) {
            e.printStackTrace();
        }
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // KEY goes out with both outcomes; PATH and the autoplay extras go only with SAVED.
        broadcast.putExtra("com.caldedex.lagutimur.extra.KEY", key);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
