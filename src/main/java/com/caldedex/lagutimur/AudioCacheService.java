/*
 * Keeps an in-memory AudioCacheMap of audio items keyed by source URI and starts worker services
 * that download files and load or save cache files. It then reacts to their local broadcasts by
 * updating item states, a foreground progress notification and its own broadcasts to the rest of
 * the app. Commands arrive as onStartCommand actions or as direct calls through the binder.
 * onCreate must run before any asynchronous work completes, because it obtains the
 * LocalBroadcastManager and registers the four receivers that finish every operation.
 * pendingSaveName and loadingFilename block duplicate saves and loads, queuedCacheName holds a
 * load until a save ends, and downloadCount with pendingDownloads decides when to leave the
 * foreground and save changes. A static registry hands maps between names, so a map can be found
 * by cache file name outside this instance.
 */
package com.caldedex.lagutimur;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public class AudioCacheService extends Service implements CacheStatusNotifier {
    /**
     * Static, so it is shared by every instance and outlives onDestroy. It is created lazily by
     * registerCacheMap and stays null until the first registration. ConcurrentHashMap accepts no
     * null keys or values, which is why registerCacheMap removes an entry instead of storing a
     * null map.
     */
    private static Map<String, AudioCacheMap> audioCacheMaps; // registry of cache maps, keyed by cache file name

    /**
     * Empty means no cache file has been chosen. setActiveCache treats that case specially by
     * activating the new name at once, without saving the old map first.
     */
    private String currentCacheName = "";
    /**
     * Name of a cache to load once the pending save finishes. Each saver outcome (saved,
     * cancelled, error) loads it and clears it, and loadCache clears it when that same name starts
     * loading.
     */
    private String queuedCacheName = "";

    /**
     * Compared with lastChangeTime by hasUnsavedChanges. Both start at 0, so a fresh service
     * reports no unsaved changes.
     */
    private long lastSaveTime;
    /**
     * Set by statusListener on every item change and by the loader receiver after a load or merge.
     */
    private long lastChangeTime;
    /**
     * Number of downloads holding the service in the foreground. showForegroundNotification raises
     * it, and each terminal broadcast for a pending URI lowers it, clamped at 0. Reaching 0
     * triggers saveCacheIfChanged and stopForeground.
     */
    private int downloadCount;
    /**
     * URIs whose download was started and has not yet ended. It is reset to null whenever the last
     * entry is removed, so every reader checks for null first.
     */
    private Set<String> pendingDownloads;
    LocalBroadcastManager localBroadcastManager;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private NotificationManager notificationManager;
    private NotificationCompat.Builder notificationBuilder;

    /**
     * File name whose save is in flight. saveCache ignores a second request for the same name
     * until the saver receiver sees an outcome and clears it.
     */
    private String pendingSaveName;
    private AudioCacheSaverReceiver saverReceiver;

    /**
     * File name being loaded. loadCache skips a repeat request for it, and the loader receiver
     * only reports cancel or error broadcasts that match it.
     */
    private String loadingFilename;
    private AudioCacheLoaderReceiver loaderReceiver;

    private AudioCacheUpdaterReceiver updaterReceiver;

    // the actual underlying data of the audio cache
    private AudioCacheMap cacheMap;

    /**
     * Returns "" instead of failing when there is no map, which is the case after onDestroy.
     */
    public final String getFilePath(String fromUri) {
        return cacheMap != null ? cacheMap.getFilePath(fromUri) : "";
    }

    public final String getTempPath(String fromUri) {
        return cacheMap != null ? cacheMap.getTempPath(fromUri) : "";
    }

    /**
     * Installed as the map's statusChangeListener in onCreate, activateCache and mergeLoadedCache.
     * Recording the time here makes hasUnsavedChanges true, so the next saveCacheIfChanged writes
     * the map. Each change is broadcast locally and also passed to the bound listener, if one is
     * set.
     */
    private CacheStatusNotifier.StatusCallback statusListener = new CacheStatusNotifier.StatusCallback() {
        @Override
        public void onStatusChanged(String fromUri, CacheItem.CacheState status) {
            // just received a change notification from the map, update the state
            lastChangeTime = System.currentTimeMillis();
            // broadcast the message
            broadcastStatusChange(fromUri, status);
            // also forward it to the listener, if any
            if(listener != null)
                listener.onStatusChanged(fromUri, status);
        }
    };

    /**
     * Passed as the first constructor argument to every AudioCacheMap this service creates.
     */
    static int defaultCacheSize() {
        return 1024;
    }

    // listener for the files deleted by the map
    private AudioCacheMap.EvictionListener mapListener = new AudioCacheMap.EvictionListener() {
        @Override
        public void onFileDeleted(String fromUri, String filePath, boolean result) {
            // A successful eviction is broadcast as DELETED with the removed path. A failure is
            // broadcast as ERROR for that URI, with the formatted unable_to_delete_file text.
            if(result)
                broadcastDeleted(fromUri, filePath);
            else
                broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, filePath));
        }
    };

    /**
     * This setter and the three below do nothing when there is no map, for example after
     * onDestroy.
     */
    public final void setStatus(String uri, CacheItem.CacheState status) {
        if(cacheMap != null)
            cacheMap.setStatus(uri, status);
    }

    public final void setProgressAndStatus(String uri, int progress, CacheItem.CacheState status) {
        if(cacheMap != null)
            cacheMap.setProgressAndStatus(uri, progress, status);
    }

    // sets the download progress of an URI
    public final void setProgress(String uri, int progress) {
        if(cacheMap != null)
            cacheMap.setProgress(uri, progress);
    }

    public final void setPinned(String uri, boolean pinned) {
        if(cacheMap != null)
            cacheMap.setPinned(uri, pinned);
    }

    /**
     * Creating the map here lets the getters answer before onCreate. onCreate replaces it only
     * when it is null or AudioCacheMap.EMPTY.
     */
    public AudioCacheService() {
        cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
    }

    /**
     * Each call adds one to downloadCount. startForeground reuses the same notification id, so
     * concurrent downloads share a single notification and only the count grows.
     */
    private void showForegroundNotification(Notification notification) {
        downloadCount++;
        // notify the user that we are downloading
        startForeground(R.id.audio_download_notification, notification);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Every start intent must carry an action, because the comparisons below call equals on it
        // directly. Unknown actions fall through and do nothing.
        String action = intent.getAction();

        if(action.equals("com.caldedex.lagutimur.AudioCache.action.START")) {
            // nothing to do, already started
        } else if(action.equals("com.caldedex.lagutimur.AudioCache.action.SAVE_CACHE")) {
            // save the cache, the saving code already registered the receiver
            String toSave = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
            // With no FILENAME extra the current cache name is used. If both are empty, saveCache
            // returns without starting anything.
            if(toSave == null || toSave.length() == 0)
                toSave = currentCacheName != null && currentCacheName.length() > 0 ? currentCacheName : toSave;

            // When ONLY_IF_CHANGED is true, the save runs only if the last change is newer than
            // the last save. For example, a change at 5000 ms after a save at 4000 ms saves, while
            // a change at 3000 ms does not.
            if(!intent.getBooleanExtra("com.caldedex.lagutimur.extra.ONLY_IF_CHANGED", false) || hasUnsavedChanges()) {
                saveCache(toSave);
            }
        } else if(action.equals("com.caldedex.lagutimur.AudioCache.action.LOAD_CACHE")) {
            // load the specified cache
            String toLoad = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
            if(toLoad == null || toLoad.length() == 0)
                toLoad = currentCacheName != null && currentCacheName.length() > 0 ? currentCacheName : toLoad;
            // loadCache ignores an empty name and a name that is already loading.
            loadCache(toLoad);
        } else if(action.equals("com.caldedex.lagutimur.AudioCache.action.SET_ITEM")) {
            // nothing to do
        } else if(action.equals("com.caldedex.lagutimur.AudioCache.action.DOWNLOAD")) {
            String fromUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
            boolean overwrite = intent.getBooleanExtra("com.caldedex.lagutimur.extra.OVERWRITE", false);
            boolean autoplay = intent.getBooleanExtra("com.caldedex.lagutimur.extra.AUTOPLAY", false);
            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.lagutimur.extra.AUTOPLAY_INTENT");
            // Extras missing from the intent default to a null URI, false flags and a null
            // PendingIntent. download returns false for a null or empty URI.
            download(fromUri, overwrite, autoplay, autoplayIntent);
        } else if(action.equals("com.caldedex.lagutimur.AudioCache.action.DELETE")) {
            String fromUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
            // deleteCache returns false and changes nothing when the URI is missing or not stored.
            deleteCache(fromUri);
        }

        // START_NOT_STICKY: if the process is killed, the system does not restart the service
        // unless new start intents are pending.
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Bound clients receive a ServiceBinder built around this instance, which gives them the
        // public methods directly.
        return new ServiceBinder<>(this);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Must be obtained before the receivers below are registered and before any broadcaster is
        // called.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
        // Notification channels exist only from Android 8.0. The id "audio_cache" must match the
        // one used in getNotificationBuilder. The channel is low importance, hidden on the lock
        // screen, and has no badge, lights or vibration.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // create the notification channel
            NotificationChannel channel = new NotificationChannel("audio_cache", getString(R.string.audio_manager_notification_channel), NotificationManager.IMPORTANCE_LOW);
            channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
            channel.setShowBadge(false);
            channel.enableLights(false);
            channel.enableVibration(false);
            notificationManager.createNotificationChannel(channel);
        }

        // create a default map if we don't have one
        if(cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
        // The constructor-created map has no status listener until this point, so changes made
        // before onCreate are neither broadcast nor timestamped.
        cacheMap.statusChangeListener = statusListener;

        // register receivers
        if(fileDownloaderReceiver == null) {
            // The download status actions. Adding CATEGORY_DEFAULT means intents that carry the
            // default category, as the broadcasts sent here do, still pass the category match.
            IntentFilter intentFilter = new IntentFilter("com.caldedex.lagutimur.FileDownloader.broadcast.DOWNLOADED");
            intentFilter.addAction("com.caldedex.lagutimur.FileDownloader.broadcast.DOWNLOADING");
            intentFilter.addAction("com.caldedex.lagutimur.FileDownloader.broadcast.PROGRESS");
            intentFilter.addAction("com.caldedex.lagutimur.FileDownloader.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.lagutimur.FileDownloader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            fileDownloaderReceiver = new FileDownloaderReceiver();
            if(fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
            }
        }

        if(saverReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldedex.lagutimur.AudioCacheSaver.broadcast.SAVED");
            intentFilter.addAction("com.caldedex.lagutimur.AudioCacheSaver.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.lagutimur.AudioCacheSaver.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if(saverReceiver != null) {
                localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
                // Cleared on registration so the first save is never mistaken for a duplicate.
                pendingSaveName = "";
            }
        }

        if(loaderReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldedex.lagutimur.AudioCacheLoader.broadcast.LOADED");
            intentFilter.addAction("com.caldedex.lagutimur.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
            intentFilter.addAction("com.caldedex.lagutimur.AudioCacheLoader.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.lagutimur.AudioCacheLoader.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if(loaderReceiver != null) {
                localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
                // Cleared so the first load request is not skipped as already loading.
                loadingFilename = "";
            }
        }

        if(updaterReceiver == null) {
            IntentFilter intentFilter = new IntentFilter("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.SAVED");
            intentFilter.addAction("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.CANCELLED");
            intentFilter.addAction("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            updaterReceiver = new AudioCacheUpdaterReceiver();
            if(updaterReceiver != null) {
                localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
            }
        }
    }
    @Override
    public void onDestroy() {
        // unregister receivers
        if(fileDownloaderReceiver != null) {
            // Each receiver is unregistered and nulled, so a later onCreate on a new instance
            // registers afresh.
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if(saverReceiver != null) {
            localBroadcastManager.unregisterReceiver(saverReceiver);
            saverReceiver = null;
            // The final save below starts after the saver receiver is gone, so its outcome is not
            // seen here. The registry still holds the map under the name being saved.
            pendingSaveName = "";
        }

        if(loaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loadingFilename = "";
        }

        if(updaterReceiver != null) {
            localBroadcastManager.unregisterReceiver(updaterReceiver);
            updaterReceiver = null;
        }

        // save and forget the audio cache map
        saveCacheIfChanged();
        if(cacheMap != null) {
            // The map can remain in the static registry after this service is gone. Detaching both
            // listeners stops it from calling back into a destroyed service.
            cacheMap.statusChangeListener = null;
            cacheMap.evictionListener = null;
        }
        cacheMap = null;

        super.onDestroy();
    }
    @Override
    public void onLowMemory() {
        super.onLowMemory();
    }
    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes the system call onRebind, instead of onBind, when clients bind
        // again.
        return true;
    }
    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////////
    // if we have a listener registered, call its handler
    private StatusCallback listener;

    /**
     * Returns "" when there is no map, so callers must handle an empty directory string.
     */
    public final String getCacheDirectory() {
        return cacheMap != null ? cacheMap.getCacheDirectory() : "";
    }
    ////////////////////////////////////////////////////////////////////////////////////////////////////

    // Internal static methods
    public static void registerCacheMap(String cacheFileName, AudioCacheMap cacheMap) {
        // Empty or null names are ignored. A null map removes the name's entry instead of storing
        // null.
        if(cacheFileName == null || cacheFileName.length() <= 0)
            return;
        if(audioCacheMaps == null)
            audioCacheMaps = new ConcurrentHashMap<>();
        if(audioCacheMaps == null)
            return;
        if(cacheMap != null)
            audioCacheMaps.put(cacheFileName, cacheMap);
        else
            audioCacheMaps.remove(cacheFileName);
    }

    /**
     * Returns null for an empty name, an unknown name, or before any map has been registered.
     */
    public static AudioCacheMap getCacheMap(String cacheFileName) {
        if(cacheFileName == null || cacheFileName.length() <= 0 || audioCacheMaps == null)
            return null;
        return audioCacheMaps.get(cacheFileName);
    }

    /**
     * Writes "notfound_<fileName>" as true into the private "AudioCacheService" preferences.
     * prefetch reads the same key and skips that file. apply() writes asynchronously, so the flag
     * is visible in memory at once but reaches disk later.
     */
    private static void markNotFound(Context context, String fileName) {
        if(fileName == null || fileName.length() <= 0)
            return;

        SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
        if(prefs != null) {
            SharedPreferences.Editor e = prefs.edit();
            if(e != null) {
                e.putBoolean("notfound_" + fileName, true);
                e.apply();
            }
        }
    }

    ////////////////////////////////////////////////////////////////////////////////////////////////
    // START OF LOAD-SAVE CACHE INTERNAL ROUTINES
    // tries to save the current cache to file, using the AudioCacheSaver worker service
    private void saveCache(String cacheFile) {
        // Does nothing without a name or a map, or when the same name is already being saved. A
        // different name replaces pendingSaveName, so only the newest save's outcome is matched by
        // the saver receiver.
        if(cacheFile == null || cacheFile.length() <= 0 || cacheMap == null)
            return;
        if(cacheFile.equals(pendingSaveName))
            return;

        // files are saved in a non blocking way, a worker service is started
        Intent saverWorker = new Intent(this, AudioCacheSaver.class);

        // register the cache map for the target file
        registerCacheMap(cacheFile, cacheMap);

        // actually save the cache
        saverWorker.putExtra("com.caldedex.lagutimur.extra.FILENAME", cacheFile);
        pendingSaveName = cacheFile;

        // Started as a foreground service, so on Android 8.0 and later the worker has to call
        // startForeground soon after it starts.
        ContextCompat.startForegroundService(this, saverWorker);
    }

    // starts the AudioCacheLoader worker service for the given cache file
    final void loadCache(final String cacheFile) {
        // Marks the name as loading before starting the worker, so a second request for it returns
        // early until the loader receiver clears loadingFilename.
        if(cacheFile == null || cacheFile.length() <= 0 || cacheFile.equals(loadingFilename))
            return;

        Intent loaderWorker = new Intent(this, AudioCacheLoader.class);
        loaderWorker.putExtra("com.caldedex.lagutimur.extra.FILENAME", cacheFile);

        loadingFilename = cacheFile;
        this.startService(loaderWorker);
        // A queued load for this same name is now under way, so the queue entry is dropped to
        // avoid a second load once a save completes.
        if(cacheFile.equals(queuedCacheName))
            queuedCacheName = "";
    }

    // merges a cache loaded with MERGE_AND_DELETE into the active one, then deletes its file and marks it as not found
    private boolean mergeLoadedCache(String fileName) {
        // Refuses the active cache's own file. Merging it into itself and then deleting it would
        // destroy the active cache.
        if(fileName == null || fileName.length() <= 0 || fileName.equals(currentCacheName))
            return false;

        // The loader is expected to have registered the prefetched map under its file name.
        // Without that entry nothing is merged and the LOADED broadcast is not sent.
        AudioCacheMap loaded = getCacheMap(fileName);
        if(loaded == null)
            return false;

        if(loaded != null) {
            // The prefetched map takes over as the active map. The current map's items are merged
            // into it through mergeFrom, the listeners move to it, and it is registered under the
            // current cache name.
            loaded.evictionListener = mapListener;
            loaded.statusChangeListener = statusListener;
            if(loaded != cacheMap && cacheMap != null)
                loaded.mergeFrom(cacheMap);
            cacheMap = loaded;
            registerCacheMap(currentCacheName, cacheMap);
        }

        // getFileStreamPath resolves the name inside the app's private files directory, where the
        // prefetched cache file lives.
        File cacheFile = getFileStreamPath(fileName);
        String absolutePath = cacheFile.getAbsolutePath();
        if(cacheFile.exists()) {
            new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                @Override
                public void onDeleteResult(boolean deleted) {
                    // nothing to do once the merged file is gone
                }
            }).execute(absolutePath);
        }
        // Marking the file as not found, after its contents have been merged and deletion has
        // started, stops prefetch from loading it again.
        markNotFound(this, fileName);
        if(fileName != null && fileName.length() > 0 && audioCacheMaps != null)
            audioCacheMaps.remove(fileName);
        return true;
    }

    // END OF LOAD-SAVE CACHE INTERNAL ROUTINES
    ////////////////////////////////////////////////////////////////////////////////////////////////

    // START OF  FILE CACHE BROADCAST RECEIVERS
    public class FileDownloaderReceiver extends BroadcastReceiver {
        /**
         * Translates FileDownloader broadcasts into item states, rebroadcasts them and keeps the
         * foreground count. A URI is handled when the broadcast names the current cache, or when
         * the active map already has the item.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();
            boolean sameCache;
            String cacheName = intent.getStringExtra("com.caldedex.lagutimur.extra.AUDIO_CACHE_FILENAME");
            // The cache name travels with each download, because download() stores
            // currentCacheName in AUDIO_CACHE_FILENAME when it starts.
            sameCache = cacheName != null && cacheName.equals(AudioCacheService.this.currentCacheName);

            if("com.caldedex.lagutimur.FileDownloader.broadcast.DOWNLOADING".equals(intentAction)) {
                // A download has officially started
                String fromUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
                // Adding the URI to pendingDownloads here also covers downloads that this instance
                // did not start. Duplicates are harmless because it is a set.
                if(fromUri != null && fromUri.length() > 0 && (sameCache || cacheMap.hasItem(fromUri))) {
                    String toFile = intent.getStringExtra("com.caldedex.lagutimur.extra.TO_PATH");
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADING);
                    addPending(fromUri);
                    broadcastDownloading(fromUri, toFile);
                }
            } if("com.caldedex.lagutimur.FileDownloader.broadcast.DOWNLOADED".equals(intentAction)) {
                // We have downloaded something
                String fromUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
                // On completion the item is pinned and marked DOWNLOADED, autoplay fires if it was
                // requested, and one unit of foreground work is released. A broadcast for another
                // cache that the current map also holds takes both this path and the updater
                // hand-off below.
                if(fromUri != null && fromUri.length() > 0) {
                    if(sameCache || cacheMap.hasItem(fromUri)) {
                        // tell the map
                        String toFile = intent.getStringExtra("com.caldedex.lagutimur.extra.TO_PATH");
                        cacheMap.setPinned(fromUri, true);
                        cacheMap.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                        // autoplay if requested
                        if(intent.getBooleanExtra("com.caldedex.lagutimur.extra.AUTOPLAY", false)) {
                            PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.lagutimur.extra.AUTOPLAY_INTENT");
                            if (autoplayIntent != null) {
                                try {
                                    autoplayIntent.send();
                                } catch (PendingIntent.CanceledException e) {
                                }
                            }
                        }
                        // do some bookkeeping on our foreground service and send a broadcast message that we're finished
                        boolean needContinueNotification = sameCache || isPending(fromUri);
                        if(pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if(pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(fromUri, toFile);
                        if(needContinueNotification) {
                            // With two downloads running, the first completion takes the count
                            // from 2 to 1 and the notification stays. The second takes it to 0,
                            // which saves pending changes and removes the notification with
                            // stopForeground(true).
                            downloadCount--;
                            if(downloadCount <= 0) {
                                downloadCount = 0;
                                // when we stop being a foreground service, update is finished and we can finalize saving the cache
                                saveCacheIfChanged();
                                stopForeground(true);
                            }
                        }
                    }
                    // A download for a cache other than the active one is passed to
                    // AudioCacheUpdater. All original extras are copied, then the cache name, KEY
                    // and PATH are added. The updater's outcome comes back through
                    // AudioCacheUpdaterReceiver.
                    if(!sameCache) {
                        // hand over the rest of the work to AudioCacheUpdater
                        String toFile = intent.getStringExtra("com.caldedex.lagutimur.extra.TO_PATH");
                        // The hand-off needs a cache name, a URI and a target path. If any is
                        // missing, nothing is started.
                        if(cacheName != null && !cacheName.isEmpty() && fromUri != null && !fromUri.isEmpty() && toFile != null && !toFile.isEmpty()) {
                            Intent updaterIntent = new Intent("com.caldedex.lagutimur.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
                            if(intent != null)
                                updaterIntent.putExtras(intent.getExtras());
                            // add some specific info for autoplay and whatever
                            updaterIntent.putExtra("com.caldedex.lagutimur.extra.AUDIO_CACHE_FILENAME", cacheName);
                            updaterIntent.putExtra("com.caldedex.lagutimur.extra.KEY", fromUri);
                            updaterIntent.putExtra("com.caldedex.lagutimur.extra.PATH", toFile);
                            ContextCompat.startForegroundService(AudioCacheService.this, updaterIntent);
                        }
                    }
                }
            } else if("com.caldedex.lagutimur.FileDownloader.broadcast.PROGRESS".equals(intentAction)) {
                // Progress message: we have downloaded some more stuff
                String fromUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");

                if(fromUri != null && fromUri.length() > 0 &&  (sameCache || cacheMap.hasItem(fromUri))) {
                    long progressBytes = intent.getLongExtra("com.caldedex.lagutimur.extra.PROGRESS_BYTES", 0);
                    long totalBytes = intent.getLongExtra("com.caldedex.lagutimur.extra.TOTAL_BYTES", 0);
                    String toFile = intent.getStringExtra("com.caldedex.lagutimur.extra.TO_PATH");
                    String toFileShort = "";
                    if(toFile != null) {
                        // The notification text keeps only the file name. "/x/y/song.mp3" gives
                        // "song.mp3", a backslash path is split the same way, and a bare
                        // "song.mp3" is shown as is.
                        int pos = toFile.lastIndexOf('/');
                        if(pos < 0)
                            pos = toFile.lastIndexOf('\\');
                        toFileShort = pos >= 0 ? toFile.substring(pos + 1) : toFile;
                    }
                    // Byte counts are cast to int for setProgress, so totals beyond
                    // Integer.MAX_VALUE wrap when cast. The shared builder keeps the text and
                    // progress set here until the next update.
                    Notification notification = getNotificationBuilder()
                            .setContentText(toFileShort)
                            .setProgress((int) totalBytes, (int) progressBytes, false)
                            .build();
                    // Uses the same id as startForeground, so this updates the foreground
                    // notification instead of adding a second one.
                    notificationManager.notify(R.id.audio_download_notification, notification);
                }
            } else if("com.caldedex.lagutimur.FileDownloader.broadcast.CANCELLED".equals(intentAction)) {
                // Message sent when the download is actually being cancelled
                String fromUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0 &&  (sameCache || cacheMap.hasItem(fromUri))) {
                    // Cancellation marks the item CANCELLED. Only downloads counted as pending
                    // release a unit of foreground work.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.CANCELLED);
                    // do some bookkeeping on our foreground service and send a broadcast message that we're finished
                    if(sameCache || AudioCacheService.this.isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }

                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            // when we stop being a foreground service, update is finished and we can finalize saving the cache
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            } else if("com.caldedex.lagutimur.FileDownloader.broadcast.ERROR".equals(intentAction)) {
                // Message sent when the download has stopped because of an error
                String fromUri = intent.getStringExtra("com.caldedex.lagutimur.extra.FROM_URI");
                if(fromUri != null && fromUri.length() > 0  && (sameCache || cacheMap.hasItem(fromUri))) {
                    // The downloader's message is forwarded when present. Otherwise a generic
                    // error with an empty FILE extra is sent.
                    cacheMap.setStatus(fromUri, CacheItem.CacheState.ERROR);
                    String errorMsg = intent.getStringExtra("com.caldedex.lagutimur.extra.ERROR_MESSAGE");
                    if(errorMsg != null && errorMsg.length() > 0)
                        broadcastError(errorMsg);
                    else
                        broadcastError();
                    // do some bookkeeping on our foreground service and send a broadcast message that we're finished
                    if(sameCache || isPending(fromUri)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(fromUri);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            // when we stop being a foreground service, update is finished and we can finalize saving the cache
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheUpdater outcomes for downloads handed off to other caches. It releases
     * the foreground unit of any URI still pending, and on success it fires autoplay and
     * broadcasts DOWNLOADED.
     */
    public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // reduce the download count, stopping foreground operation if needed
            String intentAction = intent.getAction();

            if("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.SAVED".equals(intentAction)) {
                String key = intent.getStringExtra("com.caldedex.lagutimur.extra.KEY");
                if(key != null && key.length() > 0) {
                    String targetPath = intent.getStringExtra("com.caldedex.lagutimur.extra.PATH");

                    if(intent.getBooleanExtra("com.caldedex.lagutimur.extra.AUTOPLAY", false)) {
                        PendingIntent autoplayIntent = intent.getParcelableExtra("com.caldedex.lagutimur.extra.AUTOPLAY_INTENT");
                        if (autoplayIntent != null) {
                            try {
                                autoplayIntent.send();
                            } catch (PendingIntent.CanceledException e) {
                            }
                        }
                    }

                    // needs an update?
                    if(isPending(key)) {
                        if (pendingDownloads != null) {
                            pendingDownloads.remove(key);
                            if (pendingDownloads.isEmpty())
                                pendingDownloads = null;
                        }
                        broadcastDownloaded(key, targetPath);
                        // reduce the foreground download count, stopping foreground operation if needed
                        downloadCount--;
                        if (downloadCount <= 0) {
                            downloadCount = 0;
                            // when we stop being a foreground service, update is finished and we can finalize saving the cache
                            saveCacheIfChanged();

                            stopForeground(true);
                        }
                    } else {
                        broadcastDownloaded(key, targetPath);
                    }
                }
            } else if("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.CANCELLED".equals(intentAction)) {
                String key = intent.getStringExtra("com.caldedex.lagutimur.extra.KEY");
                // Cancel and error outcomes for keys that are not pending are ignored entirely,
                // with no broadcast.
                if(key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    // reduce the foreground download count, stopping foreground operation if needed
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        // when we stop being a foreground service, update is finished and we can finalize saving the cache
                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
            } else if("com.caldedex.lagutimur.AudioCacheUpdater.broadcast.ERROR".equals(intentAction)) {
                String key = intent.getStringExtra("com.caldedex.lagutimur.extra.KEY");
                if(key != null && key.length() > 0 && isPending(key)) {
                    if (pendingDownloads != null) {
                        pendingDownloads.remove(key);
                        if (pendingDownloads.isEmpty())
                            pendingDownloads = null;
                    }
                    downloadCount--;
                    if (downloadCount <= 0) {
                        downloadCount = 0;
                        // when we stop being a foreground service, update is finished and we can finalize saving the cache
                        saveCacheIfChanged();

                        stopForeground(true);
                    }
                }
            }
        }
    }

    /**
     * Receives AudioCacheLoader outcomes. Results carrying MERGE_AND_DELETE come from prefetch and
     * are merged. All other results are applied only to the file currently expected.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if("com.caldedex.lagutimur.AudioCacheLoader.broadcast.LOADED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
                if(fileName != null && fileName.length() > 0) {
                    // A successful merge returns early and leaves loadingFilename untouched,
                    // because prefetch never sets it. A failed merge falls through and sends no
                    // broadcast.
                    if(intent.getBooleanExtra("com.caldedex.lagutimur.extra.MERGE_AND_DELETE", false)) {
                        // a prefetched cache: merge it into the active one
                        if(mergeLoadedCache(fileName)) {
                            lastChangeTime = System.currentTimeMillis();
                            broadcastLoaded(fileName);
                            return;
                        }
                    } else if(fileName.equals(currentCacheName)) {
                        // Applied only if the name is still the active cache. activateCache with
                        // setCurrent true takes the map registered for the name and merges the
                        // items of the previously active map into it.
                        activateCache(fileName, true);
                        if(fileName.equals(queuedCacheName))
                            queuedCacheName = "";
                        lastChangeTime = System.currentTimeMillis();
                        broadcastLoaded(fileName);
                        loadingFilename = "";
                    }
                }
            } else if("com.caldedex.lagutimur.AudioCacheLoader.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
                // Stale cancellations for a file no longer being loaded are dropped.
                if(fileName != null && fileName.equals(loadingFilename)) {
                    broadcastCancelled(fileName);
                    loadingFilename = "";
                }
            } else if("com.caldedex.lagutimur.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
                // A missing prefetch file is flagged so later prefetch calls skip it, and no error
                // is broadcast. markNotFound ignores a null or empty name.
                if(intent.getBooleanExtra("com.caldedex.lagutimur.extra.MERGE_AND_DELETE", false)) {
                    // remember not to prefetch this file again
                    markNotFound(AudioCacheService.this, fileName);
                    return;
                }
                if(fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            } else if("com.caldedex.lagutimur.AudioCacheLoader.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
                // Errors during prefetch are silent. Only an error for the file being loaded is
                // broadcast.
                if(!intent.getBooleanExtra("com.caldedex.lagutimur.extra.MERGE_AND_DELETE", false)
                        && fileName != null && fileName.equals(loadingFilename)) {
                    broadcastError();
                    loadingFilename = "";
                }
            }
        }
    }

    /**
     * Receives AudioCacheSaver outcomes. Only the save named in pendingSaveName is acted on. Every
     * matching outcome clears it and then starts any queued load.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String intentAction = intent.getAction();

            if("com.caldedex.lagutimur.AudioCacheSaver.broadcast.SAVED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName)) {
                    // Moving lastSaveTime forward makes hasUnsavedChanges false until the next
                    // item change.
                    lastSaveTime = System.currentTimeMillis();
                    broadcastSaved(fileName);
                    pendingSaveName = "";
                    // load the cache that was waiting for this save, if any
                    if(queuedCacheName != null && queuedCacheName.length() > 0) {
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            } else if("com.caldedex.lagutimur.AudioCacheSaver.broadcast.CANCELLED".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    pendingSaveName = "";
                    if(queuedCacheName != null && queuedCacheName.length() > 0) {
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            } else if("com.caldedex.lagutimur.AudioCacheSaver.broadcast.ERROR".equals(intentAction)) {
                String fileName = intent.getStringExtra("com.caldedex.lagutimur.extra.FILENAME");
                if(fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    pendingSaveName = "";
                    if(queuedCacheName != null && queuedCacheName.length() > 0) {
                        loadCache(queuedCacheName);
                        queuedCacheName = "";
                    }
                }
            }
        }
    }

    // END OF AUDIO CACHE BROADCAST RECEIVERS

    // START OF PRIVATE BROADCASTERS

    private void broadcastStatusChange(String fromUri, CacheItem.CacheState status) {
        // The state is sent as the enum constant's name, and the URI travels in the FILE extra,
        // not in FROM_URI.
        Intent i = new Intent();
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.STATUS_CHANGE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.STATUS", status.name());
        i.putExtra("com.caldedex.lagutimur.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastDownloading(String fromUri, String toFile) {
        Intent i = new Intent();
        // Tells listeners the downloader has actually started on this URI. toFile is the
        // downloader's target path.
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.DOWNLOADING");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.FROM_URI", fromUri);
        i.putExtra("com.caldedex.lagutimur.extra.TO_PATH", toFile);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDeleted(String fromUri, String toFile) {
        Intent i = new Intent();
        // Sent both after an explicit deleteCache and after the map evicts a file.
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.DELETED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.FROM_URI", fromUri);
        i.putExtra("com.caldedex.lagutimur.extra.TO_PATH", toFile);

        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastAlreadyInCache(String fromUri, String toFile) {
        Intent i = new Intent();
        // Answers a download request without starting a download, when the stored file still
        // exists on disk.
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.ALREADY_IN_CACHE");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.FROM_URI", fromUri);
        i.putExtra("com.caldedex.lagutimur.extra.TO_PATH", toFile);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastDownloaded(String fromUri, String toFile) {
        Intent i = new Intent();
        // Sent for direct downloads and for downloads completed through AudioCacheUpdater.
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.DOWNLOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.FROM_URI", fromUri);
        i.putExtra("com.caldedex.lagutimur.extra.TO_PATH", toFile);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastLoaded(String cacheFile) {
        Intent i = new Intent();
        // Sent after a regular load is activated and after a prefetched cache is merged.
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.LOADED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.FILENAME", cacheFile);

        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastSaved(String cacheFile) {
        Intent i = new Intent();
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.SAVED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.FILENAME", cacheFile);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastCancelled(String cacheFile) {
        Intent i = new Intent();
        // Used for both cancelled loads and cancelled saves, so receivers tell them apart only by
        // file name.
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.CANCELLED");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.FILENAME", cacheFile);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastErrorFor(String fromUri, String error) {
        Intent i = new Intent();
        // The URI in FILE identifies which item the error message belongs to.
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        i.putExtra("com.caldedex.lagutimur.extra.ERROR_MESSAGE", error);
        i.putExtra("com.caldedex.lagutimur.extra.FILE", fromUri);

        localBroadcastManager.sendBroadcast(i);
    }

    private void broadcastError(String errorMessage) {
        Intent i = new Intent();
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The message travels in ERROR_MESSAGE, as in broadcastErrorFor.
        i.putExtra("com.caldedex.lagutimur.extra.ERROR_MESSAGE", errorMessage);

        localBroadcastManager.sendBroadcast(i);
    }

    final void broadcastError() {
        Intent i = new Intent();
        i.setAction("com.caldedex.lagutimur.AudioCache.broadcast.ERROR");
        i.addCategory(Intent.CATEGORY_DEFAULT);
        // The generic error carries an empty FILE extra and no ERROR_MESSAGE.
        i.putExtra("com.caldedex.lagutimur.extra.FILE", "");

        localBroadcastManager.sendBroadcast(i);
    }

    // END OF AUDIO CACHE BROADCASTERS

    // START OF AUDIO CACHE PUBLIC INTERFACE

    public final void prefetch(String cacheFileName) {
        // loads the given cache file and merges it into the active cache, unless it was marked as not found
        if(cacheFileName.length() > 0) {
            // Prefetch is skipped for files already marked not found and for the active cache's
            // own file. MERGE_AND_DELETE makes the loader receiver merge the result into the
            // active map and delete the file.
            boolean notFound = false;
            if(cacheFileName.length() > 0) {
                SharedPreferences prefs = this.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
                if(prefs != null) {
                    notFound = prefs.getBoolean("notfound_" + cacheFileName, false);
                }
            }
            if(!notFound && !cacheFileName.equals(currentCacheName)) {
                // the loader worker will just retrieve the map and update the listeners, can be ran in parallel with the active map
                Intent loaderWorker = new Intent(this, AudioCacheLoader.class);
                loaderWorker.putExtra("com.caldedex.lagutimur.extra.FILENAME", cacheFileName);
                loaderWorker.putExtra("com.caldedex.lagutimur.extra.MERGE_AND_DELETE", true);

                // loadingFilename is not set here, so a prefetch can run alongside a regular load.
                this.startService(loaderWorker);
            }
        }
    }

    private boolean hasUnsavedChanges() {
        // True only when an item changed after the last successful save. Both start at 0, so a
        // fresh service has nothing to save.
        return lastChangeTime > lastSaveTime;
    }

    private NotificationCompat.Builder getNotificationBuilder() {
        // Built once and reused. Each caller changes the same builder, which is why download()
        // resets the content text to "" before building.
        if(notificationBuilder == null) {
            notificationBuilder = new NotificationCompat.Builder(this.getApplicationContext(), "audio_cache")
                    .setContentTitle(getString(R.string.status_downloading))
                    .setCategory(Notification.CATEGORY_SERVICE)
                    .setSmallIcon(android.R.drawable.stat_sys_download)
                    .setTicker("")
                    .setOnlyAlertOnce(true)
                    .setOngoing(true)
                    .setShowWhen(false);
        }

        return notificationBuilder;
    }

    public final void setActiveCache(String filename) {
        // The name must not be null. An empty name is ignored.
        if(filename.length() <= 0)
            return;

         if(cacheMap != null) {
             // When a named cache is active, its map is registered and saved under the old name,
             // and then the new name is activated without merging. For example, going from "a" to
             // "b" saves "a" and shows "b" as it was registered or loaded.
             if(filename.equals(currentCacheName))
                 return;
             if(currentCacheName != null && currentCacheName.length() > 0) {
                 // save the map to be replaced
                 registerCacheMap(currentCacheName, cacheMap);

                 saveCache(currentCacheName);
             } else {
                 // With no current name, the items already in the map are carried over: setCurrent
                 // true merges them into the new cache's registered map, if one exists.
                 activateCache(filename, true);
                 return;
             }
         }

        // Reached after saving the old cache, or when there is no map at all.
        activateCache(filename,false);
    }

    private void activateCache(String fileName, boolean setCurrent) {
        // A registered map is reused. Otherwise a fresh map is registered under the name and a
        // load is started to fill it.
        AudioCacheMap saved = getCacheMap(fileName);
        if (saved == null) {
            // not loaded from disk, load it now
            cacheMap = new AudioCacheMap(defaultCacheSize(), mapListener);
            cacheMap.statusChangeListener = statusListener;
            registerCacheMap(fileName, cacheMap);
            // When the loader reports LOADED and the name is still current, activateCache runs
            // again with setCurrent true and takes the map the registry holds for the name at that
            // moment.
            loadCache(fileName);
        } else {
            saved.evictionListener = mapListener;
            saved.statusChangeListener = statusListener;
            // Merging happens only when setCurrent is true, and never merges a map into itself.
            if(setCurrent && cacheMap != null && saved != cacheMap)
                saved.mergeFrom(cacheMap);
            cacheMap = saved;
        }
        // Set last, after the map is in place, so a LOADED broadcast that arrives later matches
        // this name.
        currentCacheName = fileName;
    }

    public final CacheItem getItem(String fromUri) {
        // Without a map this returns CacheItem.empty() instead of null.
        return this.cacheMap != null ? cacheMap.getItem(fromUri) : CacheItem.empty();
    }

    public final boolean hasItem(String fromUri) {
        return this.cacheMap != null ? cacheMap.hasItem(fromUri) : false;
    }

    public final boolean isStored(String fromUri) {
        return this.cacheMap != null ? cacheMap.isStored(fromUri) : false;
    }

    final boolean isPending(String uri) {
        // Safe to call with a null URI or before any download, and returns false in both cases.
        return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
    }

    /**
     * Returns false without touching anything when there is no map, no URI, or the item is not
     * stored. A missing file just unpins the item and resets it to READY, with
     * no broadcast. An existing file is deleted asynchronously and the result is broadcast.
     */
    public final boolean deleteCache(final String fromUri) {
        // get the respective item in the map and remove its file
        if(this.cacheMap == null || fromUri == null || fromUri.length() <= 0 || !cacheMap.isStored(fromUri))
            return false;

        // get the path of the file to delete
        final String path = cacheMap.getFilePath(fromUri);
        // A stored item with an empty path returns true without any change or broadcast.
        if(path != null && path.length() > 0) {
            if(new File(path).exists()) {
                (new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                    @Override
                    public void onDeleteResult(boolean deleted) {
                        // Runs when the asynchronous delete finishes. Only a successful delete
                        // unpins the item and resets it to READY.
                        if(deleted) {
                            cacheMap.setPinned(fromUri, false);
                            cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                            broadcastDeleted(fromUri, path);
                        } else {
                            broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
                        }
                    }
                })).execute(path);
            } else {
                cacheMap.setPinned(fromUri, false);
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
            }
        }
        return true;
    }

    public final boolean downloadFile(String fromUri) {
        // Same as download with no overwrite, no autoplay and no autoplay intent.
        return download(fromUri, false, false, null);
    }

    public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
        // returns true if the file is already in the cache, or if a download was started or is already pending;
        // the download itself is carried out asynchronously by FileDownloader, which broadcasts its progress

        // if the exact same download is already pending, exit immediately
        if(isPending(fromUri))
            return true;

        // The pending check comes first, so a repeat request returns true before any validation.
        // isPending itself handles a null URI.
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }

        // A stored item whose file is gone from disk is not treated as cached and falls through to
        // a new download.
        if(!overwrite && this.cacheMap.isStored(fromUri)) {
            // if we have the item and it was downloaded, return it directly
            String filePath = cacheMap.getFilePath(fromUri);
            if(new File(filePath).exists()) {
                cacheMap.setStatus(fromUri, CacheItem.CacheState.READY);
                broadcastAlreadyInCache(fromUri, filePath);

                return true;
            }
        }

        // we have no file in the cache, check for network connectivity: if no network, stop there
        if(!NetworkChecker.isAvailable())
            return false;

        // before getting a file, it is first required that the cache directory exists
        cacheMap.setStatus(fromUri, CacheItem.CacheState.QUEUED);
        // The item is marked QUEUED only after the network check passes, so a false return caused
        // by no network leaves the state unchanged.
        File cacheDir = new File(cacheMap.getCacheDirectory());
        cacheDir.mkdirs();
        // The temporary download path is recorded in the map. The downloader itself is given the
        // final file path as TO_PATH.
        String tempFile = cacheMap.getDownloadPath(fromUri);
        cacheMap.setTempPath(fromUri, tempFile);
        // actually start the downloader
        Intent i = new Intent(this, FileDownloader.class);
        i.putExtra("com.caldedex.lagutimur.extra.FROM_URI", fromUri);
        i.putExtra("com.caldedex.lagutimur.extra.TO_PATH", cacheMap.getFilePath(fromUri));
        // limit acceptable content to audio specifically set as audio/*
        i.putExtra("com.caldedex.lagutimur.extra.ACCEPT_HEADER", "audio/*");
        // additional autoplay information
        i.putExtra("com.caldedex.lagutimur.extra.AUTOPLAY", autoplay);
        // additional cache-related information
        i.putExtra("com.caldedex.lagutimur.extra.AUDIO_CACHE_FILENAME", currentCacheName);
        // The current cache name and a timestamp go with the download. FileDownloaderReceiver
        // compares that name with currentCacheName to choose its path.
        i.putExtra("com.caldedex.lagutimur.extra.TIMESTAMP", System.currentTimeMillis());
        if(autoplayIntent != null)
            i.putExtra("com.caldedex.lagutimur.extra.AUTOPLAY_INTENT", autoplayIntent);
        // The downloader overwrites an existing file exactly when the caller asked to.
        i.putExtra("com.caldedex.lagutimur.extra.OVERWRITE", overwrite);
        // unacceptable values for file bodies
        ArrayList<String> unacceptableTypes = new ArrayList<>();
        // A server answering with an HTML page instead of audio is refused by listing text/html as
        // unacceptable.
        unacceptableTypes.add("text/html");
        i.putStringArrayListExtra("com.caldedex.lagutimur.extra.UNACCEPTABLE_MIME_TYPES", unacceptableTypes);

        startService(i);
        // Only a started download raises downloadCount and enters the foreground.
        showForegroundNotification(getNotificationBuilder().setContentText("").build());
        // Marking the URI pending after the worker starts makes later identical requests return
        // true at the top of this method.
        addPending(fromUri);

        return true;
    }

    public final void cancelDownload(String fromUri) {
        // Cancels only items that are QUEUED or DOWNLOADING. The outcome arrives later as a
        // CANCELLED broadcast from the downloader.
        if(cacheMap == null || fromUri == null || fromUri.length() <= 0)
            return;
        // only attempt to cancel active downloads
        CacheItem.CacheState state = cacheMap.getStatus(fromUri);
        if(state == CacheItem.CacheState.QUEUED || state == CacheItem.CacheState.DOWNLOADING) {
            Intent intent = new Intent("com.caldedex.lagutimur.FileDownloader.action.CANCEL", null, getApplicationContext(), FileDownloader.class);
            intent.putExtra("com.caldedex.lagutimur.extra.FROM_URI", fromUri);
            intent.putExtra("com.caldedex.lagutimur.extra.TIMESTAMP", System.currentTimeMillis());
            intent.putExtra("com.caldedex.lagutimur.extra.AUDIO_CACHE_FILENAME", currentCacheName);
            startService(intent);
        }
    }

    private void addPending(String fromUrl) {
        // The set is created on first use, and the receivers set it back to null once it empties.
        if(pendingDownloads == null)
            pendingDownloads = new ArraySet<String>();
        pendingDownloads.add(fromUrl);
    }

    // END OF AUDIO CACHE PUBLIC INTERFACE

    // ask the service to save its changes to the currently active cache name
    private void saveCacheIfChanged() {
        // Saves under currentCacheName. When that name is empty, saveCache returns and the changes
        // stay unsaved.
        if(hasUnsavedChanges()) {
            saveCache(currentCacheName);
        }
    }
}
