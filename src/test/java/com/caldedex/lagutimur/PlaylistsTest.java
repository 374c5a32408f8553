/*
 * Exercises three playlist manager services, PlaylistManager,
 * Audioplayer_1614135648_59220e35d7_PlaylistManager and
 * Audioplayer_1614135657_797e2b7179_PlaylistManager, through their action intents: EXPAND from
 * string-array resources, SAVE and LOAD of JSON files in the files directory, and CANCEL. Each
 * manager has its own action and broadcast prefix, while all extras share one prefix. The current
 * playlists live in static fields on the managers and on AudioService, so they are reset before
 * every test. Tests check the broadcasts collected by listen, the saved files, and which Playlist
 * instance AudioService.playlist holds.
 */
package com.caldedex.lagutimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PlaylistsTest extends AppTest {
    /**
     * Extra keys share this prefix for every manager; only actions and broadcasts differ.
     */
    private static final String EXTRA = "com.caldedex.lagutimur.PlaylistManager.extra.";
    private static final String LAUNCHER = PlaylistManager.getActionPrefix();
    private static final String A = Audioplayer_1614135648_59220e35d7_PlaylistManager.getActionPrefix();
    private static final String B = Audioplayer_1614135657_797e2b7179_PlaylistManager.getActionPrefix();
    /**
     * One day in milliseconds, 24 × 60 × 60 × 1000.
     */
    private static final long DAY = 86400000L;
    /**
     * Parallel with RES_IDS: each extra name gets the resource id at the same index.
     */
    private static final String[] ARRAYS = {"FILES", "TITLES", "DESCRIPTIONS", "TRACK_TYPES"};
    private static final int[] RES_IDS = {R.array.Audioplayer_1614135657_11c4830d72_files,
            R.array.Audioplayer_1614135657_11c4830d72_titles,
            R.array.Audioplayer_1614135657_11c4830d72_descriptions,
            R.array.Audioplayer_1614135657_11c4830d72_track_types};

    @Before
    public void resetPlaylists() {
        PlaylistManager.setLastPlaylist(null);
        Audioplayer_1614135648_59220e35d7_PlaylistManager.setCurrentPlaylist(null);
        Audioplayer_1614135657_797e2b7179_PlaylistManager.setCurrentPlaylist(null);
        AudioService.playlist = null;
    }

    private Intent intent(Class<?> manager, String prefix, String action, String filename) {
        // Explicit intent to the given manager class, with action prefix + "action." + name and
        // the FILENAME extra.
        return new Intent(prefix + "action." + action, null, app, manager).putExtra(EXTRA + "FILENAME", filename);
    }

    /** Each broadcast's action, or its extra of that name. */
    private static List<String> of(List<Intent> heard, String extra) {
        List<String> values = new ArrayList<>();
        for (Intent broadcast : heard) {
            values.add(extra == null ? broadcast.getAction() : broadcast.getStringExtra(EXTRA + extra));
        }
        return values;
    }

    /** EXPAND with the launcher's four arrays, saving to songs.json. */
    private Intent expand(Class<?> manager, String prefix) {
        // SAVE_AFTER_EXPANDING also writes songs.json after expansion, which the PLAYLIST_SAVED
        // broadcast confirms.
        Intent expand = intent(manager, prefix, "EXPAND", "songs.json").putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
        for (int i = 0; i < ARRAYS.length; i++) {
            // Keys such as FILES_RES_ID point at the launcher's string arrays.
            expand.putExtra(EXTRA + ARRAYS[i] + "_RES_ID", RES_IDS[i]);
        }
        return expand;
    }

    private static Playlist playlist(String id) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(id, "Songs");
        builder.description = "Placeholder songs";
        return builder.build();
    }

    @Test
    public void expandSavesAndLoadGivesTheTracksBack() {
        // Expansion works on the last playlist, so one must be set first.
        PlaylistManager.setLastPlaylist(playlist("songs"));
        List<Intent> heard = listen(LAUNCHER + "broadcast.PLAYLIST_EXPANDED", LAUNCHER + "broadcast.PLAYLIST_SAVED",
                A + "broadcast.PLAYLIST_LOADED");
        run(PlaylistManager.class, expand(PlaylistManager.class, LAUNCHER));
        // The expanded playlist is the very object AudioService now holds.
        assertSame(PlaylistManager.getLastPlaylist(), AudioService.playlist);
        // A different manager loads the file the launcher saved, so both read the same file
        // format.
        run(Audioplayer_1614135648_59220e35d7_PlaylistManager.class,
                intent(Audioplayer_1614135648_59220e35d7_PlaylistManager.class, A, "LOAD", "songs.json"));

        assertEquals(Arrays.asList(LAUNCHER + "broadcast.PLAYLIST_EXPANDED", LAUNCHER + "broadcast.PLAYLIST_SAVED",
                A + "broadcast.PLAYLIST_LOADED"), of(heard, null));
        // The loaded playlist keeps the id of the one that was saved.
        assertEquals("songs", heard.get(2).getStringExtra(EXTRA + "PLAYLIST_ID"));
        // The file was just written, so its status is FRESH.
        assertEquals(PlaylistStatus.FRESH, Audioplayer_1614135648_59220e35d7_PlaylistManager.readStatus(app));
        Playlist loaded = Audioplayer_1614135648_59220e35d7_PlaylistManager.getCurrentPlaylist();
        assertSame(loaded, AudioService.playlist);
        assertEquals("Placeholder songs", loaded.description);
        // Rebuilds the four arrays and checks each track's file, title, description and type
        // against the entries at the same index.
        String[][] arrays = new String[RES_IDS.length][];
        for (int i = 0; i < RES_IDS.length; i++) {
            arrays[i] = app.getResources().getStringArray(RES_IDS[i]);
        }
        assertEquals(arrays[0].length, loaded.tracks.size());
        for (int t = 0; t < arrays[0].length; t++) {
            AudioItem track = loaded.tracks.get(t);
            assertEquals(Arrays.asList(arrays[0][t], arrays[1][t], arrays[2][t], arrays[3][t]),
                    Arrays.asList(track.file, track.title, track.description, track.type));
        }
    }

    @Test
    public void expandHandsTheExpandedPlaylistToAudioService() {
        Audioplayer_1614135648_59220e35d7_PlaylistManager.setCurrentPlaylist(playlist("a"));
        run(Audioplayer_1614135648_59220e35d7_PlaylistManager.class,
                expand(Audioplayer_1614135648_59220e35d7_PlaylistManager.class, A));
        // Each manager hands its own current playlist to AudioService after expanding.
        assertSame(Audioplayer_1614135648_59220e35d7_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
        Audioplayer_1614135657_797e2b7179_PlaylistManager.setCurrentPlaylist(playlist("b"));
        run(Audioplayer_1614135657_797e2b7179_PlaylistManager.class,
                expand(Audioplayer_1614135657_797e2b7179_PlaylistManager.class, B));
        assertSame(Audioplayer_1614135657_797e2b7179_PlaylistManager.getCurrentPlaylist(), AudioService.playlist);
    }

    @Test
    public void loadReportsMissingAndStaleFiles() throws Exception {
        List<Intent> heard = listen(B + "broadcast.PLAYLIST_NOT_LOADED");
        // none.json does not exist, so this load reports NOT_FOUND.
        run(Audioplayer_1614135657_797e2b7179_PlaylistManager.class,
                intent(Audioplayer_1614135657_797e2b7179_PlaylistManager.class, B, "LOAD", "none.json"));
        Audioplayer_1614135657_797e2b7179_PlaylistManager.setCurrentPlaylist(playlist("old"));
        run(Audioplayer_1614135657_797e2b7179_PlaylistManager.class,
                intent(Audioplayer_1614135657_797e2b7179_PlaylistManager.class, B, "SAVE", "old.json"));
        File saved = new File(app.getFilesDir(), "old.json");
        JSONObject json = new JSONObject(new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
        // Moves the saved timestamp back two days; with MAX_AGE_MILLISECS of one day, 172800000 ms
        // exceeds 86400000 ms and the load reports STALE.
        json.put("timestamp", json.getLong("timestamp") - 2 * DAY);
        Files.write(saved.toPath(), json.toString().getBytes("UTF-8"));
        run(Audioplayer_1614135657_797e2b7179_PlaylistManager.class,
                intent(Audioplayer_1614135657_797e2b7179_PlaylistManager.class, B, "LOAD", "old.json")
                        .putExtra(EXTRA + "MAX_AGE_MILLISECS", DAY));

        assertEquals(Arrays.asList("NOT_FOUND", "STALE"), of(heard, "STATUS"));
    }

    @Test
    public void expandAndSaveWithoutPlaylistFail() {
        List<Intent> heard = listen(A + "broadcast.ERROR");
        // This manager has no current playlist, so EXPAND gives ERROR_EXPANDING and SAVE gives
        // ERROR_SAVING without writing the file.
        for (String action : new String[] {"EXPAND", "SAVE"}) {
            run(Audioplayer_1614135648_59220e35d7_PlaylistManager.class,
                    intent(Audioplayer_1614135648_59220e35d7_PlaylistManager.class, A, action, "none.json"));
        }

        assertEquals(Arrays.asList("ERROR_EXPANDING", "ERROR_SAVING"), of(heard, "STATUS"));
        assertFalse(new File(app.getFilesDir(), "none.json").exists());
    }

    @Test
    public void cancelStopsQueuedLoadAndExpansion() {
        PlaylistManager.setLastPlaylist(playlist("songs"));
        // Saves songs.json first, so the LOAD below would succeed if it were not cancelled.
        run(PlaylistManager.class, intent(PlaylistManager.class, LAUNCHER, "SAVE", "songs.json"));
        List<Intent> heard = listen(LAUNCHER + "broadcast.ERROR", LAUNCHER + "broadcast.PLAYLIST_LOADED",
                LAUNCHER + "broadcast.PLAYLIST_EXPANDED");
        // Built but not run through run, so the test can hold the worker looper itself.
        PlaylistManager manager = Robolectric.buildService(PlaylistManager.class).create().get();
        ShadowLooper worker = shadowOf((Looper) ReflectionHelpers.getField(manager, "mServiceLooper"));
        // While paused, LOAD and EXPAND stay queued until CANCEL has arrived.
        worker.pause();
        manager.onStartCommand(intent(PlaylistManager.class, LAUNCHER, "LOAD", "songs.json"), 0, 1);
        manager.onStartCommand(intent(PlaylistManager.class, LAUNCHER, "EXPAND", "songs.json"), 0, 2);
        manager.onStartCommand(intent(PlaylistManager.class, LAUNCHER, "CANCEL", null), 0, 3);
        worker.unPause();
        worker.idle();
        idle();

        // Exactly two broadcasts: both queued requests end in cancel statuses, with no loaded or
        // expanded broadcast.
        assertEquals(Arrays.asList("CANCELLED_LOADING", "CANCELLED_EXPANDING"), of(heard, "STATUS"));
    }
}
