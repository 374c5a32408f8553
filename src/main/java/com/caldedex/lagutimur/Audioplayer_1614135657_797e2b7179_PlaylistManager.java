/*
 * Loads, expands and saves playlists for requests sent as intents, and reports each outcome as a
 * local broadcast. Load, expand and save run one at a time on the IntentService worker thread.
 * Cancel is acted on at once in onStartCommand on the main thread, which is why the shared task
 * fields are volatile. Every step writes a PlaylistStatus to SharedPreferences so the static
 * isLoadingOrExpanding-style queries can answer without a service instance. A successful load or
 * expand becomes the static current playlist, and expand and save both work from that playlist, so
 * a load or setCurrentPlaylist must come first.
 */
package com.caldedex.lagutimur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Helper methods which are used for managing the current playlist
 * (loading, expanding and saving), currently implemented as a Service
 */
public class Audioplayer_1614135657_797e2b7179_PlaylistManager extends IntentService {

    /**
     * getActionPrefix returns a literal, so it can be called here even though it is declared
     * further down; every action and broadcast name below is built from this prefix.
     */
    private static final String ACTION_PREFIX = getActionPrefix();
    private static final String EXTRA_PREFIX = "com.caldedex.lagutimur.PlaylistManager.extra.";
    private static final String TAG = "com.caldedex.lagutimur.Audioplayer_1614135657_797e2b7179.PlaylistManager";

    /**
     * 86,400,000 ms. This is the load age limit only when a load intent carries no
     * EXTRA_MAX_AGE_MILLIS.
     */
    private static final long MILLIS_IN_DAY = 24 * 60 * 60 * 1000;
    /**
     * Key under which the last status name is kept in the SharedPreferences file named TAG.
     */
    private static final String STATUS = "STATUS";

    /**
     * Actions
     */
    protected static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
    protected static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
    protected static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
    protected static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";

    /**
     * Broadcasts
     */
    protected static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
    protected static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
    protected static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
    protected static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    protected static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";

    /**
     * Extras
     */
    protected static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
    protected static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
    protected static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
    protected static final String EXTRA_MAX_AGE_MILLIS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
    protected static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
    protected static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
    protected static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
    protected static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
    protected static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Static, so it outlives a service instance and is shared with the static getters; it is
     * replaced when a load or expand is broadcast, or by setCurrentPlaylist.
     */
    private static Playlist currentPlaylist;

    private LocalBroadcastManager broadcaster;
    /**
     * Written on the main thread by onStartCommand and read on the worker thread by
     * onHandleIntent, hence volatile. It is never set back to false.
     */
    private volatile boolean cancelled;
    /**
     * Builder of the expand in progress, kept so onStartCommand and onDestroy can cancel it from
     * another thread.
     */
    private volatile Playlist.PlaylistBuilder playlistExpander;
    /**
     * File object of the load or save in progress; a load is cancelled by setting its state to
     * CANCELLED.
     */
    private volatile Playlist.PlaylistFile playlistFile;
    /**
     * In-memory copy of the last status, read by broadcastError and broadcastPlaylistNotLoaded for
     * EXTRA_STATUS.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    public Audioplayer_1614135657_797e2b7179_PlaylistManager() {
        super(Audioplayer_1614135657_797e2b7179_PlaylistManager.class.getSimpleName());
    }

    /**
     * Constructs an intent for loading a playlist
     * @param context context
     * @param filename playlist filename
     * @return intent
     */
    @NonNull
    static Intent createLoadIntent(@NonNull final Context context, @NonNull final String filename) {
        final Intent intent = new Intent(ACTION_LOAD, null, context,
                Audioplayer_1614135657_797e2b7179_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // 0 turns the age check off, so a playlist from this intent is read however old it is.
        intent.putExtra(EXTRA_MAX_AGE_MILLIS, 0l);
        return intent;
    }

    /**
     * Loads a playlist
     * @param filename filename
     * @param ageLimitMillis maximum allowed age, or 0 or less for no limit
     */
    private Playlist loadPlaylist(final String filename, final long ageLimitMillis) {
        // Stays null for a stale, missing, failed or cancelled load; onHandleIntent then reports
        // "not loaded" or "cancelled" with the status set here.
        Playlist result = null;

        playlistFile = new Playlist.PlaylistFile();
        if (playlistFile != null) {
            try {
                // The time is taken before the file is read, so the time spent loading does not
                // count toward the playlist's age.
                final long now = System.currentTimeMillis();

                playlistFile.load(this, filename);

                // On a cancelled load the result stays null and onHandleIntent reports it; a
                // failed one is ERROR_LOADING.
                if (!playlistFile.isCancelled() &&        // load has not been cancelled
                        !playlistFile.hasFailed()) {

                    // Example: with a limit of 86,400,000 and a timestamp two days old, age is
                    // 172,800,000, which is over the limit, so the status is STALE and nothing is
                    // read. A timestamp in the future gives a negative age and is also stale when
                    // a limit is set.
                    final long age = now - playlistFile.timestamp;
                    if (!(ageLimitMillis <= 0) && (age < 0l || age > ageLimitMillis)) {
                        updateStatus(PlaylistStatus.STALE);
                    } else {
                        result = playlistFile.readPlaylist(this);
                        updateStatus(PlaylistStatus.FRESH);
                        // AudioService gets the playlist here. The broadcast, which also makes it
                        // the current playlist, is sent later by onHandleIntent.
                        AudioService.onPlaylistLoaded(result);
                    }
                } else if (playlistFile.hasFailed()) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException e) {     // file does not exist
                // This catch must come before the IOException one because FileNotFoundException is
                // a subclass of it.
                updateStatus(PlaylistStatus.NOT_FOUND);

            } catch (IOException e) {                   // other IO error: log it
                e.printStackTrace();
                updateStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return result;
    }

    /**
     * @param cw context
     * @return Status
     */
    @NonNull
    static PlaylistStatus readStatus(@NonNull final ContextWrapper cw) {
        // The result is UNKNOWN when nothing has been persisted yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;

        final SharedPreferences prefs = cw.getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null && prefs.contains(STATUS)) {
            // The stored string must be one of the enum names written by persistStatus, because
            // valueOf accepts only an exact constant name.
            result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return result;
    }

    /**
     * @return prefix of action
     */
    @NonNull
    public static String getActionPrefix() {
        return "com.caldedex.lagutimur.Audioplayer_1614135657_797e2b7179.PlaylistManager.";
    }

    /**
     * Sets the current playlist
     * @param playlist playlist
     */
    static void setCurrentPlaylist(final Playlist playlist) {
        // Lets other code set the playlist that expand and save work on, without running a load.
        currentPlaylist = playlist;
    }

    /**
     * Saves a playlist
     * @param filename filename
     */
    private void savePlaylist(@Nullable final Playlist playlist, @Nullable final String filename) {
        // A null playlist, or a null or empty filename, skips the save and falls through to the
        // ERROR_SAVING report at the end.
        if (playlist != null && filename != null && !"".equals(filename)) {
            updateStatus(PlaylistStatus.SAVING);

            playlistFile = new Playlist.PlaylistFile(playlist);
            if (playlistFile != null) {
                try {
                    playlistFile.save(Audioplayer_1614135657_797e2b7179_PlaylistManager.this,
                            filename);

                    // Success returns early. Any IOException falls through to the error report
                    // below.
                    updateStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        // Reached on bad arguments or a failed write; with a null filename the error broadcast
        // carries no EXTRA_FILENAME.
        updateStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the current status
     * @param status new status
     */
    private void updateStatus(@NonNull final PlaylistStatus status) {
        // The field must be set before any broadcastError call, because that call copies the field
        // into EXTRA_STATUS.
        this.status = status;
        // The status is also persisted so the static queries, which read only SharedPreferences,
        // see it.
        persistStatus(STATUS, status);
    }

    /**
     * Broadcasts the 'write completed' event
     * @param filename filename
     */
    private void broadcastPlaylistSaved(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Persists the current status
     * @param key key
     * @param value value
     */
    private void persistStatus(@NonNull final String key, @NonNull final PlaylistStatus value) {
        final SharedPreferences prefs = getSharedPreferences(TAG, MODE_PRIVATE);
        if (prefs != null) {
            final SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(key, value.name());
                // commit writes synchronously on the worker thread, so the status is stored before
                // the broadcast that follows.
                editor.commit();
            }
        }
    }

    /**
     * Broadcasts 'error' event
     * @param filename filename
     * @param playlistId playlist ID
     */
    private void broadcastError(@Nullable final String filename, @Nullable final String playlistId) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Carries the status set just before, such as ERROR_LOADING or CANCELLED_EXPANDING, so
        // receivers can tell the failures apart.
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Returns the current playlist, whatever it is
     * @return current playlist
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Returns whether any expander is running
     * @return true if any expander is running
     */
    static boolean isExpanding(@NonNull final ContextWrapper cw) {
        // The answer comes from the persisted status, so it reflects the last status written and
        // not a live check of a running task.
        return readStatus(cw) == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns if any loader/expander is running
     * @param cw context
     * @return true if any loader/expander is running
     */
    static boolean isLoadingOrExpanding(@NonNull final ContextWrapper cw) {
        final PlaylistStatus lastStatus = readStatus(cw);
        return lastStatus == PlaylistStatus.LOADING || lastStatus == PlaylistStatus.EXPANDING;
    }

    /**
     * Returns whether any saver or expander is running
     * @param cw context
     * @return true if any saver or expander is running
     */
    static boolean isSavingOrExpanding(@NonNull final ContextWrapper cw) {
        final PlaylistStatus lastStatus = readStatus(cw);
        return lastStatus == PlaylistStatus.SAVING || lastStatus == PlaylistStatus.EXPANDING;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Every broadcast helper needs this, and onCreate runs before any intent is handled.
        broadcaster = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Cancels any running tasks
     */
    @Override
    public void onDestroy() {
        // Don't cancel a saver which is running
        if (status != PlaylistStatus.SAVING &&
                playlistFile != null &&
                (playlistFile.isPending() || playlistFile.isRunning())) {
            // Marks a pending or running load as cancelled; a save is left to finish so the file
            // is written completely.
            playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
        }

        if (playlistExpander != null &&
                (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(@Nullable final Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            /**
             * Load
             */
            if (ACTION_LOAD.equals(action)) {
                // LOADING is persisted first so isLoadingOrExpanding reports true while the file
                // is read.
                updateStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // When the extra is missing the limit is one day; createLoadIntent always sets it
                // to 0.
                final long ageLimitMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLIS, MILLIS_IN_DAY);

                if (filename == null || "".equals(filename)) {
                    updateStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);

                } else {
                    final Playlist result = loadPlaylist(filename, ageLimitMillis);
                    // A cancel from onStartCommand may have arrived while the load ran.
                    // Cancellation takes priority over a result, and the loaded playlist is then
                    // not broadcast.
                    if (cancelled ||
                            (playlistFile != null && playlistFile.isCancelled()) ||
                            (playlistExpander != null && playlistExpander.isCancelled())) {
                        updateStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);

                    } else {
                        if (result != null) {
                            broadcastPlaylistLoaded(result, filename);

                        } else {
                            // Covers STALE, NOT_FOUND and ERROR_LOADING; the status extra tells
                            // the receiver which one it was.
                            broadcastPlaylistNotLoaded(filename);
                        }
                    }
                }

            /**
             * Expand
             */
            } else if (ACTION_EXPAND.equals(action)) {
                updateStatus(PlaylistStatus.EXPANDING);

                final Playlist current = getCurrentPlaylist();
                // Kept outside the branch so the error reports further down can name the playlist.
                String currentPlaylistId = null;

                Playlist result = null;

                if (current != null) {
                    // Expanding needs a current playlist; without one the else branch reports
                    // ERROR_EXPANDING with no ID.
                    currentPlaylistId = current.id;

                    // Extract arguments from intent
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    // Each of these IDs defaults to 0 and must name a string array resource for
                    // getStringArray to succeed.
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);

                    final String filename = intent.getStringExtra(EXTRA_FILENAME);

                    // A null filename still counts as not empty here; if saving is then requested,
                    // savePlaylist reports ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(filename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    if (cancelled) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        // With the error reported here, result stays null, and the !cancelled
                        // guard further down keeps a second error from being sent.
                        broadcastError(null, current.id);

                    } else if (current != null) {
                        final Resources resources = getResources();
                        if (resources != null) {
                            // The ID and title go to the constructor; the remaining fields are
                            // copied from the current playlist below.
                            playlistExpander =
                                    new Playlist.PlaylistBuilder(current.id, current.title);

                            if (playlistExpander != null) {
                                String[] files = resources.getStringArray(filesResId);
                                String[] titles = resources.getStringArray(titlesResId);
                                String[] descriptions = resources.getStringArray(descsResId);
                                String[] trackTypes = resources.getStringArray(typesResId);

                                playlistExpander.description = current.description;
                                playlistExpander.artwork = current.artwork;
                                playlistExpander.category = current.category;
                                playlistExpander.extras = current.extras;

                                // The four arrays are passed together, one entry per track in
                                // each.
                                result = playlistExpander.addTracks(files, titles, descriptions, trackTypes)
                                        .build();
                            }
                        }
                    }

                    // A cancelled builder takes priority even when build returned a result.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        updateStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, currentPlaylistId);

                    } else if (result != null) {
                        updateStatus(PlaylistStatus.EXPANDED);
                        // AudioService is told before the broadcast, and the broadcast makes the
                        // result the current playlist.
                        AudioService.onPlaylistExpanded(result);
                        broadcastPlaylistExpanded(result);

                        if (saveAfterExpanding) {
                            // The save runs only after EXPANDED has been broadcast, so a save
                            // failure is reported as a separate error.
                            savePlaylist(result, filename);
                        }
                    } else if (!cancelled) {
                        updateStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, currentPlaylistId);
                    }
                } else {
                    updateStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            /**
             * Save
             */
            } else if (ACTION_SAVE.equals(action)) {
                // savePlaylist sets SAVING again only when its arguments are valid; this line
                // covers the case where they are not.
                updateStatus(PlaylistStatus.SAVING);
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // a separate handler has already taken care of it
            }
        }
    }

    @Override
    public int onStartCommand(final Intent intent, final int flags, final int startId) {
        if (intent != null) {
            final String action = intent.getAction();

            /**
             * Cancel
             */
            if (ACTION_CANCEL.equals(action)) {
                // This runs on the main thread as soon as the intent arrives, while an earlier
                // intent may still be running on the worker thread; that is why the cancel takes
                // effect mid-task.
                cancelled = true;
                if (playlistFile != null) {
                    playlistFile.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }
                // stopSelf leads to onDestroy, which also cancels any pending or running work.
                stopSelf();
            }
        }
        // The CANCEL intent is still passed on and queued, and onHandleIntent treats it as a
        // no-op.
        return super.onStartCommand(intent, flags, startId);
    }

    /**
     * Broadcasts the 'not loaded' event
     * @param filename filename
     */
    private void broadcastPlaylistNotLoaded(final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The filename is put even when it is null, unlike in broadcastError.
        intent.putExtra(EXTRA_STATUS, status.name());
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the 'loaded' event
     * @param playlist playlist
     */
    private void broadcastPlaylistLoaded(@NonNull final Playlist playlist,
                                         final String filename) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_LOADED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current playlist is set before sending, so receivers that call getCurrentPlaylist
        // get the new one.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }

    /**
     * Broadcasts the 'expanded' event
     * @param playlist playlist
     */
    private void broadcastPlaylistExpanded(@NonNull final Playlist playlist) {
        final Intent intent = new Intent();
        intent.setAction(BROADCAST_PLAYLIST_EXPANDED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        // Replaces the current playlist with the expanded one before receivers are notified.
        setCurrentPlaylist(playlist);
        intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
        broadcaster.sendBroadcast(intent);
    }
}
