/*
 * Runs one cache-file load per intent on the IntentService worker thread, so requests are handled
 * one at a time in arrival order. The result goes back only as a local broadcast whose action
 * carries the outcome.
 */
package com.caldedex.lagutimur;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;

/**
 * Reads the cache file named by FILENAME into a map, registers it with AudioCacheService under
 * that name and answers LOADED, FILE_NOT_FOUND or ERROR, echoing FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
        String answer;
        try {
            // If read throws, registerCacheMap is never reached, so whatever AudioCacheService had
            // registered under this name stays as it was.
            AudioCacheService.registerCacheMap(fileName, AudioCacheMap.read(this, fileName));
            answer = "LOADED";
        } catch (FileNotFoundException e) {
            answer = "FILE_NOT_FOUND";
        } catch (Exception e) {
            e.printStackTrace();
            answer = "ERROR";
        }
        Intent broadcast = new Intent("com.caldedex.lagutimur.AudioCacheLoader.broadcast." + answer);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra("com.caldedex.lagutimur.extra.FILENAME", fileName);
        // The flag is only echoed back to the receiver, defaulting to false; this service neither
        // merges nor deletes anything.
        broadcast.putExtra("com.caldedex.lagutimur.extra.MERGE_AND_DELETE",
                intent.getBooleanExtra("com.caldedex.lagutimur.extra.MERGE_AND_DELETE", false));
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
