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
import android.widget.Toast;

/**
 * The player screen of one track: shows its title and description; its options menu's Track info
 * reads the track's tag.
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
        AsyncTask.execute(new TrackLoader(item.file, new TrackLoadCallback(this, item)));
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 2) {
            trackDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            refreshTrackView(this);
            return trackDialog;
        } else if (id == 3) {
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Handles a load's outcome: runs on the UI thread the callback that shows it. */
    static void handleLoadResult(AudioPlayerActivity activity, AudioItem item, LoadResult result) {
        if (!result.loaded) {
            activity.runOnUiThread(new LoadFailedRunnable(activity));
        } else if (result.trackInfo == null) {
            activity.runOnUiThread(new NoTrackInfoRunnable(activity, item));
        } else {
            final TrackInfoListener listener = new TrackInfoCallback(activity, item);
            activity.runOnUiThread(() -> listener.onTrackInfo(result.trackInfo));
        }
    }

    /** Refreshes the track view: puts the track fields into dialog 2 when it exists. */
    static void refreshTrackView(AudioPlayerActivity activity) {
        if (activity.trackDialog != null) {
            activity.trackDialog.setMessage(activity.getString(R.string.player_track_info_text,
                    activity.trackTitle, activity.trackArtist, activity.trackAlbum, activity.trackYear,
                    activity.trackGenre, activity.trackDuration));
        }
    }

    /** Clears the track fields. */
    static void clearTrackInfo(AudioPlayerActivity activity) {
        activity.trackTitle = "";
        activity.trackArtist = "";
        activity.trackAlbum = "";
        activity.trackYear = "";
        activity.trackGenre = "";
        activity.trackDuration = "";
        activity.trackInfoDialogShown = false;
    }

    /** Dismisses dialog 2 when it shows. */
    static void dismissTrackDialog(AudioPlayerActivity activity) {
        if ((activity.trackDialog != null) && activity.trackDialog.isShowing()) {
            activity.trackDialog.dismiss();
        }
    }

    /**
     * Handle the LoadResult callback.
     */
    static final class TrackLoadCallback implements TrackLoader.Listener {
        /** The audio item. */
        final AudioItem item;

        /**
         * Constructs the callback.
         * 
         * @param activity The owning activity.
         * @param item The audio item.
         */
        TrackLoadCallback(AudioPlayerActivity activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        final AudioPlayerActivity outer;

        @Override
        public final void onLoaded(LoadResult loadResult) {
            // Passes the result to the activity together with the item this callback was created for.
            handleLoadResult(outer, item, loadResult);
        }

        /**
         * Handle errors during the load.
         * 
         * @param error
         *            The error.
         * @param code
         *            The status code.
         */
        @Override
        public final void onError(String error, int code) {
            // Only status codes -3 and -1 store the error message; other codes are ignored here.
            if (code == -3 || code == -1) {
                outer.loadError = error;
            }
        }
    }

    /**
     * On track info population, display the track info dialog.
     */
    static final class TrackInfoCallback implements TrackInfoListener {
        /** The audio item. */
        final AudioItem item;

        /**
         * Constructs the callback.
         * 
         * @param activity The owning activity.
         * @param item The audio item.
         */
        TrackInfoCallback(AudioPlayerActivity activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        final AudioPlayerActivity outer;

        @Override
        public final void onTrackInfo(TrackInfo trackInfo) {
            // Dialog 3 is removed before the fields are filled and dialog 2 is shown.
            outer.removeDialog(3);
            clearTrackInfo(outer);

            outer.trackTitle = item.title;
            // A null trackInfo leaves artist, album and year as empty strings, never null.
            if (trackInfo != null) {
                outer.trackArtist = trackInfo.artist;
                outer.trackAlbum = trackInfo.album;
                outer.trackYear = trackInfo.year;
            } else {
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackYear = "";
            }
            // Genre comes from trackInfo like the rest, empty when trackInfo is null.
            outer.trackGenre = trackInfo != null ? trackInfo.genre : "";
            outer.trackDuration = item.duration;
            refreshTrackView(outer);

            // The flag is set before showDialog is called.
            outer.trackInfoDialogShown = true;
            dismissTrackDialog(outer);
            outer.showDialog(2);
        }
    }

    /**
     * Shows dialog 2 with only the item's title and duration; every other track field is set to an
     * empty string.
     */
    static final class NoTrackInfoRunnable implements Runnable {
        /** The audio item. */
        final AudioItem item;

        /**
         * Constructs the runnable.
         * 
         * @param activity The owning activity.
         * @param item The audio item.
         */
        NoTrackInfoRunnable(AudioPlayerActivity activity, AudioItem item) {
            this.outer = activity;
            this.item = item;
        }

        final AudioPlayerActivity outer;

        @Override
        public final void run() {
            outer.removeDialog(3);
            clearTrackInfo(outer);
            // Unlike the TrackInfoCallback path, dismissTrackDialog runs here before the fields are filled.
            dismissTrackDialog(outer);

            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackYear = "";
            outer.trackGenre = "";
            outer.trackDuration = item.duration;
            refreshTrackView(outer);

            outer.trackInfoDialogShown = true;
            outer.showDialog(2);
        }
    }

    /**
     * Reports that the track info could not be retrieved.
     */
    static final class LoadFailedRunnable implements Runnable {
        /**
         * Constructor.
         * 
         * @param activity The owning activity.
         */
        LoadFailedRunnable(AudioPlayerActivity activity) {
            this.outer = activity;
        }

        final AudioPlayerActivity outer;

        @Override
        public final void run() {
            // Only dialog 3 is removed, and no track fields change, so the values from earlier stay in
            // place.
            outer.removeDialog(3);
            Toast.makeText(outer, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
        }
    }
}
