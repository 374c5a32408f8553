package com.caldedex.lagutimur;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.TextView;

/**
 * The player screen of one track: shows its title and description; its options menu's Track info
 * reads the track's tag. The access$ methods keep the names its track-info callbacks call.
 */
public class AudioPlayerActivity extends Activity {
    static final String EXTRA_FILE = "com.caldedex.lagutimur.AudioPlayerActivity.extra.FILE";
    static final String EXTRA_TITLE = "com.caldedex.lagutimur.AudioPlayerActivity.extra.TITLE";
    static final String EXTRA_DESCRIPTION = "com.caldedex.lagutimur.AudioPlayerActivity.extra.DESCRIPTION";

    /** The message of the last track-info load that failed with an I/O error or no file. */
    String loadError;
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackYear;
    String trackGenre;
    String trackDuration;
    boolean trackInfoDialogShown;
    private AudioItem item;
    private AlertDialog trackDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        item = new AudioItem(getIntent().getStringExtra(EXTRA_FILE), getIntent().getStringExtra(EXTRA_TITLE),
                getIntent().getStringExtra(EXTRA_DESCRIPTION), null);
        final TextView view = new TextView(this);
        view.setText(item.title + "\n" + item.description);
        setContentView(view);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        if (menuItem.getItemId() == R.id.track_info) {
            showTrackInfo(item);
            return true;
        }
        return super.onOptionsItemSelected(menuItem);
    }

    /** Shows dialog 3 while a TrackLoader reads the item's tag in the background. */
    private void showTrackInfo(AudioItem item) {
        showDialog(3);
        AsyncTask.execute(new TrackLoader(item.file, new AudioPlayerActivity$16(this, item)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            access$5100(this);
            return trackDialog;
        } else if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Handles a load's outcome: runs on the UI thread the callback that shows it. */
    static void access$3300(AudioPlayerActivity activity, AudioItem item, LoadResult result) {
        if (!result.loaded) {
            activity.runOnUiThread(new AudioPlayerActivity$19(activity));
        } else if (result.trackInfo == null) {
            activity.runOnUiThread(new AudioPlayerActivity$18(activity, item));
        } else {
            final TrackInfoListener listener = new AudioPlayerActivity$17(activity, item);
            activity.runOnUiThread(() -> listener.onTrackInfo(result.trackInfo));
        }
    }

    /** Refreshes the track view: puts the track fields into dialog 2 when it exists. */
    static void access$5100(AudioPlayerActivity activity) {
        if (activity.trackDialog != null) {
            activity.trackDialog.setMessage(activity.getString(R.string.player_track_info_text,
                    activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear,
                    activity.trackGenre, activity.trackDuration));
        }
    }

    /** Clears the track fields. */
    static void access$5300(AudioPlayerActivity activity) {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackGenre = "";
        activity.trackDuration = "";
        activity.trackInfoDialogShown = false;
    }

    /** Dismisses dialog 2 when it shows. */
    static void access$5500(AudioPlayerActivity activity) {
        if ((activity.trackDialog != null) && activity.trackDialog.isShowing()) {
            activity.trackDialog.dismiss();
        }
    }
}
