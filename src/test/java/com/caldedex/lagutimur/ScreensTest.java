/*
 * Tests the launcher activity Audioplayer_1614135657_11c4830d72 and AudioPlayerActivity: the track
 * titles the launcher lists, and the track info dialog built from an ID3v1 tag read from a local
 * file or a served URL. track and file write a test body, the first playlist track is pointed at
 * it, and the context menu or player menu starts a load whose end is awaited through loaded.
 * Results are read from the message of dialog 2, or from a toast when loading fails.
 */
package com.caldedex.lagutimur;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ListActivity;
import android.content.Intent;
import android.os.AsyncTask;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ScreensTest extends AppTest {
    /** Starts the launcher and runs the playlist intents it starts, as the host would. */
    private Audioplayer_1614135657_11c4830d72 launch() {
        Audioplayer_1614135657_11c4830d72 launcher = Robolectric.setupActivity(Audioplayer_1614135657_11c4830d72.class);
        // The loop body is empty: each runStarted call runs one started service, until none is
        // left.
        while (runStarted() != null) {
        }
        return launcher;
    }

    private static List<String> titles(ListActivity activity) {
        // Reads the titles in list order straight from the adapter.
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < activity.getListAdapter().getCount(); i++) {
            titles.add((String) activity.getListAdapter().getItem(i));
        }
        return titles;
    }

    /** An mp3-sized body, with an ID3v1 tag when artist is not null. */
    private static byte[] track(String artist, String album, String year, int genre) {
        // 1000 bytes, so the last 128 form the ID3v1 tag block.
        byte[] bytes = new byte[1000];
        if (artist != null) {
            int tag = bytes.length - 128;
            String[] fields = {"TAG", "Tag title", artist, album, year};
            // ID3v1 field offsets within the tag: TAG marker at 0, title at 3, artist at 33, album
            // at 63, year at 93.
            int[] offsets = {0, 3, 33, 63, 93};
            for (int i = 0; i < fields.length; i++) {
                byte[] field = fields[i].getBytes();
                System.arraycopy(field, 0, bytes, tag + offsets[i], field.length);
            }
            // The last tag byte is the ID3v1 genre index.
            bytes[bytes.length - 1] = (byte) genre;
        }
        return bytes;
    }

    private String file(byte[] body) throws IOException {
        // Always writes track.mp3, replacing any earlier body.
        File file = new File(app.getFilesDir(), "track.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(body);
        }
        return file.getPath();
    }

    /** Waits for the TrackLoader: AsyncTask.execute runs its tasks one after another. */
    private static void loaded() throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.execute(done::countDown);
        // Fails after 30 seconds if the earlier task never finishes; idle then lets the result
        // reach the UI.
        assertTrue(done.await(30, TimeUnit.SECONDS));
        idle();
    }

    /** Long-presses the first track with this file and picks Track info. */
    private Audioplayer_1614135657_11c4830d72 trackInfo(String file) throws InterruptedException {
        Audioplayer_1614135657_11c4830d72 launcher = launch();
        // Points the first playlist track at the given path before the menu is opened.
        first().file = file;
        ListView list = launcher.getListView();
        list.showContextMenuForChild(list.getChildAt(0));
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        loaded();
        return launcher;
    }

    private String dialog2(Activity activity) {
        // Dialog id 2 is the track info dialog; it must be showing.
        AlertDialog dialog = (AlertDialog) shadowOf(activity).getDialogById(2);
        assertTrue(dialog.isShowing());
        return shadowOf(dialog).getMessage().toString();
    }

    private static AudioItem first() {
        return PlaylistManager.getLastPlaylist().tracks.get(0);
    }

    private String launcherText(String artist, String album, String genre) {
        // Expected launcher dialog text: title, artist, album and genre, then an empty argument
        // and the track description.
        return app.getString(R.string.track_info_text, first().title, artist, album, genre, "", first().description);
    }

    @Test
    public void launcherListsItsPlaylist() {
        List<String> shipped = Arrays.asList(app.getResources().getStringArray(R.array.Audioplayer_1614135657_11c4830d72_titles));
        List<String> listed = titles(launch());
        System.out.println(String.join("\n", listed));
        assertEquals(shipped, listed);

        // With no last playlist, a new launcher must still list the shipped titles; one runStarted
        // suffices and nothing further is started.
        PlaylistManager.setLastPlaylist(null);
        Audioplayer_1614135657_11c4830d72 later = Robolectric.setupActivity(Audioplayer_1614135657_11c4830d72.class);
        runStarted();
        assertNull(runStarted());
        assertEquals(shipped, titles(later));
    }

    @Test
    public void trackInfoShowsTheTag() throws Exception {
        // Genre index 17 must show as Rock.
        Audioplayer_1614135657_11c4830d72 launcher = trackInfo(file(track("An Artist", "An Album", "1999", 17)));
        // A good tag shows no dialog 3.
        assertNull(shadowOf(launcher).getDialogById(3));
        assertEquals(launcherText("An Artist", "An Album", "Rock"), dialog2(launcher));
    }

    @Test
    public void trackInfoWithoutTagShowsTheTitle() throws Exception {
        // A body with no TAG marker gives empty artist, album and genre.
        Audioplayer_1614135657_11c4830d72 launcher = trackInfo(file(track(null, null, null, 0)));
        assertEquals(launcherText("", "", ""), dialog2(launcher));
    }

    @Test
    public void failedTrackInfoShowsAToast() throws Exception {
        // A missing local file ends in the toast.
        trackInfo(new File(app.getFilesDir(), "missing.mp3").getPath());
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());

        ShadowToast.reset();
        // A 404 is requested once and also ends in the toast, with no info dialog.
        Audioplayer_1614135657_11c4830d72 launcher = trackInfo(serve(404, "text/plain", new byte[1]) + "track.mp3");
        assertEquals(1, requests);
        assertEquals(app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(launcher).getDialogById(2));
    }

    @Test
    public void playerShowsItsTrackAndItsTrackInfo() throws Exception {
        Audioplayer_1614135657_11c4830d72 launcher = launch();
        AudioItem first = first();
        // The player loads from the server; genre 8 must show as Jazz, and the year 1999 appears
        // in the player's text.
        first.file = serve(200, "audio/mpeg", track("An Artist", "An Album", "1999", 8)) + "track.mp3";
        ListView list = launcher.getListView();
        // Clicking the row starts the player activity with the intent read below.
        list.performItemClick(list.getChildAt(0), 0, 0);
        Intent intent = shadowOf(launcher).getNextStartedActivity();
        AudioPlayerActivity player = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup().get();
        ViewGroup content = player.findViewById(android.R.id.content);
        // The first content child shows title and description on two lines.
        assertEquals(first.title + "\n" + first.description, ((TextView) content.getChildAt(0)).getText().toString());

        shadowOf(player).clickMenuItem(R.id.track_info);
        loaded();
        assertEquals(app.getString(R.string.player_track_info_text, first.title, "An Artist", "An Album", "1999", "Jazz", ""),
                dialog2(player));
    }
}
