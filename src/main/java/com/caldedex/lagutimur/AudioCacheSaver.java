package com.caldedex.lagutimur;

import android.app.IntentService;
import android.app.Service;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * Writes the map AudioCacheService registered under FILENAME into that file and answers SAVED or
 * ERROR with FILENAME. Started with startForegroundService, so it runs in the foreground.
 */
public class AudioCacheSaver extends IntentService {
    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        startForeground(this);
    }

    /** Puts a cache worker in the foreground, with a notification on the "audio_cache" channel. */
    static void startForeground(Service worker) {
        worker.startForeground(R.id.audio_cache_notification, new NotificationCompat.Builder(worker, "audio_cache")
                .setContentTitle(worker.getString(R.string.status_saving_cache))
                .setSmallIcon(android.R.drawable.stat_sys_download_done)
                .build());
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
        AudioCacheMap map = AudioCacheService.getCacheMap(fileName);
        String answer = "ERROR";
        try {
            if (map != null) {
                map.write(this, fileName);
                answer = "SAVED";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        Intent broadcast = new Intent("com.caldedex.lagutimur.AudioCacheSaver.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caldedex.lagutimur.extra.FILENAME", fileName);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
