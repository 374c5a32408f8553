/*
 * Gets its playlist from PlaylistManager through local broadcasts. onCreate registers the
 * receiver, then asks for the playlist file to be loaded. A not-loaded answer starts an expansion
 * from resource arrays; a loaded or expanded answer lists PlaylistManager's last playlist. For
 * track info, a TrackLoader runs on a background thread while dialog 3 shows. Nested callbacks
 * then move to the UI thread to fill the shared track fields and show dialog 2 or a toast.
 */
package com.caldedex.lagutimur;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;

/**
 * The launcher: lists the titles of its playlist's tracks. PlaylistManager loads the playlist
 * file, or on the first start expands the playlist from the shipped arrays and saves it. A tap
 * opens the track in AudioPlayerActivity; a long press offers Track info, which reads the track's
 * tag.
 */
public class Audioplayer_1614135657_11c4830d72 extends ListActivity
{
    /**
     * The expand path saves to the same file name the load path reads, so an expanded playlist is
     * found by later loads.
     */
    private static final String PLAYLIST_ID = "Audioplayer_1614135657_11c4830d72";
    private static final String PLAYLIST_FILENAME = "Audioplayer_1614135657_11c4830d72.playlist";
    /**
     * Joined with each suffix below to form the extra keys of the expand intent.
     */
    private static final String EXTRA_PREFIX = "com.caldedex.lagutimur.PlaylistManager.extra.";

    /** The message of the last track-info load that failed with an I/O error or no file. */
    String errorMessage;
    /**
     * The track fields are filled by the UI-thread callbacks, reset to empty by clearTrackInfo and
     * formatted into dialog 2 by refreshTrackView.
     */
    String trackTitle;
    String trackArtist;
    String trackAlbum;
    String trackGenre;
    String trackComment;
    String trackDescription;
    /**
     * True only after a callback has filled the fields for dialog 2; clearTrackInfo resets it.
     */
    boolean hasTrackInfo;
    /**
     * Null until onCreateDialog(2) first runs; refreshTrackView and dismissTrackDialog do nothing
     * while it is null.
     */
    private AlertDialog trackDialog;
    /**
     * Starts empty and is replaced in showTracks; click and context-menu positions index into it.
     */
    private List<AudioItem> tracks = new ArrayList<>();

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            // Only the not-loaded answer triggers expansion; LOADED and EXPANDED both fall to the
            // else branch.
            if ((PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED").equals(intent.getAction()))
            {
                expandPlaylist();
            }
            else
            {
                // The tracks come from PlaylistManager.getLastPlaylist(), not from the broadcast
                // intent.
                showTracks(PlaylistManager.getLastPlaylist().tracks);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Without this, long presses on rows would not open the menu built in onCreateContextMenu.
        registerForContextMenu(getListView());
        final IntentFilter filter = new IntentFilter();
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
        filter.addAction(PlaylistManager.getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Registered before the load starts, so a fast answer is not missed; onDestroy unregisters
        // it.
        LocalBroadcastManager.getInstance(this).registerReceiver(playlistReceiver, filter);
        // Nothing is returned here; the answer arrives later as one of the three filtered
        // broadcasts.
        startService(PlaylistManager.createLoadIntent(this, PLAYLIST_FILENAME));
    }

    @Override
    protected void onDestroy()
    {
        LocalBroadcastManager.getInstance(this).unregisterReceiver(playlistReceiver);
        super.onDestroy();
    }

    /** Builds the playlist from the shipped arrays and saves it to the playlist file. */
    private void expandPlaylist()
    {
        // A playlist built from PLAYLIST_ID and the app name is set as the last playlist before
        // the EXPAND request is sent.
        PlaylistManager.setLastPlaylist(new Playlist.PlaylistBuilder(PLAYLIST_ID, getString(R.string.app_name)).build());
        final Intent expand = new Intent(PlaylistManager.getActionPrefix() + "action.EXPAND", null, this, PlaylistManager.class);
        // Resource IDs of the arrays go in the intent, not the arrays themselves.
        expand.putExtra(EXTRA_PREFIX + "FILES_RES_ID", R.array.Audioplayer_1614135657_11c4830d72_files);
        expand.putExtra(EXTRA_PREFIX + "TITLES_RES_ID", R.array.Audioplayer_1614135657_11c4830d72_titles);
        expand.putExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", R.array.Audioplayer_1614135657_11c4830d72_descriptions);
        expand.putExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", R.array.Audioplayer_1614135657_11c4830d72_track_types);
        expand.putExtra(EXTRA_PREFIX + "FILENAME", PLAYLIST_FILENAME);
        // Combined with PLAYLIST_FILENAME above, the expanded playlist is written where onCreate's
        // load looks for it.
        expand.putExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", true);
        startService(expand);
    }

    private void showTracks(List<AudioItem> tracks)
    {
        // Titles are added in list order, so adapter position i is tracks.get(i) in the click and
        // context-menu handlers.
        this.tracks = tracks;
        final List<String> titles = new ArrayList<>();
        for (AudioItem track : tracks)
        {
            titles.add(track.title);
        }
        setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, titles));
    }

    @Override
    protected void onListItemClick(ListView l, View v, int position, long id)
    {
        // Only file, title and description are passed on; type and duration are not.
        final AudioItem track = tracks.get(position);
        final Intent intent = new Intent(this, AudioPlayerActivity.class);
        intent.putExtra(AudioPlayerActivity.EXTRA_FILE, track.file);
        intent.putExtra(AudioPlayerActivity.EXTRA_TITLE, track.title);
        intent.putExtra(AudioPlayerActivity.EXTRA_DESCRIPTION, track.description);
        startActivity(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
    {
        menu.add(Menu.NONE, R.id.track_info, Menu.NONE, R.string.track_info);
    }

    @Override
    public boolean onContextItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.track_info)
        {
            // The menu info is an AdapterContextMenuInfo because the menu was registered on the
            // ListView; its position selects the long-pressed track.
            showTrackInfo(tracks.get(((AdapterView.AdapterContextMenuInfo) item.getMenuInfo()).position));
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        menu.add(Menu.NONE, R.id.google_play, Menu.NONE, R.string.google_play);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.google_play)
        {
            // A fresh instance for each selection, given this activity.
            new Googleplay_1614135658_b0754b6e74().runIntent(this);
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /** Shows dialog 3 while a TrackLoader reads the item's tag in the background. */
    private void showTrackInfo(AudioItem item)
    {
        // Dialog 3 stays up until one of the result callbacks removes it.
        showDialog(3);
        // AsyncTask.execute(Runnable) uses the serial executor, so track loads run one after
        // another off the UI thread.
        AsyncTask.execute(new TrackLoader(item.file, new TrackLoadCallback(this, item)));
    }

    @Override
    protected Dialog onCreateDialog(int id)
    {
        if (id == 2)
        {
            // Created with an empty message that refreshTrackView fills at once. Dialog 2 is never
            // removed, so it is created once and later loads only refresh its message.
            trackDialog = new AlertDialog.Builder(this).setTitle(R.string.track_info).setMessage("")
                    .setPositiveButton(android.R.string.ok, null).create();
            refreshTrackView(this);
            return trackDialog;
        }
        else if (id == 3)
        {
            // A new progress dialog each time, since the callbacks remove dialog 3 rather than
            // dismiss it.
            final ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            return progress;
        }
        return super.onCreateDialog(id);
    }

    /** Runs on the UI thread the callback that shows a load's outcome. */
    static void handleLoadResult(Audioplayer_1614135657_11c4830d72 outer, AudioItem item, LoadResult result)
    {
        // Called on the loader thread. Each case posts its work with runOnUiThread because it
        // touches dialogs and views.
        if (!result.loaded)
        {
            outer.runOnUiThread(new LoadFailedRunnable(outer));
        }
        else if (result.trackInfo == null)
        {
            outer.runOnUiThread(new NoTrackInfoRunnable(outer, item));
        }
        else
        {
            final TrackInfoListener listener = new TrackInfoCallback(outer, item);
            // The listener is built here but runs on the UI thread, with the result captured by
            // the lambda.
            outer.runOnUiThread(() -> listener.onTrackInfo(result.trackInfo));
        }
    }

    /** Puts the track fields into dialog 2 when it exists. */
    static void refreshTrackView(Audioplayer_1614135657_11c4830d72 outer)
    {
        if (outer.trackDialog != null)
        {
            // Arguments fill the track_info_text format in this order; a null field would format
            // as the text null.
            outer.trackDialog.setMessage(outer.getString(R.string.track_info_text, outer.trackTitle,
                    outer.trackArtist, outer.trackAlbum, outer.trackGenre, outer.trackComment,
                    outer.trackDescription));
        }
    }

    /** Clears the track fields. */
    static void clearTrackInfo(Audioplayer_1614135657_11c4830d72 outer)
    {
        outer.trackTitle = "";
        outer.trackArtist = "";
        outer.trackAlbum = "";
        outer.trackGenre = "";
        outer.trackComment = "";
        outer.trackDescription = "";
        // Also resets the flag, so a failed or cleared load never leaves it true.
        outer.hasTrackInfo = false;
    }

    /** Dismisses dialog 2 when it shows. */
    static void dismissTrackDialog(Audioplayer_1614135657_11c4830d72 outer)
    {
        if ((outer.trackDialog != null) && outer.trackDialog.isShowing())
        {
            outer.trackDialog.dismiss();
        }
    }

    /**
     * Track load callbacks for one item, passed on to the outer class's static helpers.
     */
    static final class TrackLoadCallback implements TrackLoader.Listener
    {
        final Audioplayer_1614135657_11c4830d72 outer;
        final AudioItem item;

        TrackLoadCallback(Audioplayer_1614135657_11c4830d72 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onLoaded(LoadResult result)
        {
            // Runs on the loader thread; handleLoadResult moves the work to the UI thread.
            handleLoadResult(outer, item, result);
        }


        // only the messages of error codes -3 and -1 are kept.
        @Override
        public final void onError(String error, int code)
        {
            // Any other error code leaves errorMessage as it was.
            if(code == -3 || code == -1)
                outer.errorMessage = error;
        }
    }

    static final class TrackInfoCallback implements TrackInfoListener
    {
        final Audioplayer_1614135657_11c4830d72 outer;
        final AudioItem item;

        TrackInfoCallback(Audioplayer_1614135657_11c4830d72 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void onTrackInfo(TrackInfo ti)
        {
            // Dialog 3 is removed first; dialog 2 is shown last, after the fields are filled and
            // hasTrackInfo is set.
            outer.removeDialog(3);
            // Clearing first keeps values from an earlier track out of this one.
            clearTrackInfo(outer);
            outer.trackTitle = item.title;

            // From handleLoadResult ti is never null, since that case goes to NoTrackInfoRunnable;
            // the else branch covers other callers.
            if(ti != null)
            {
                outer.trackArtist = ti.artist;
                outer.trackAlbum = ti.album;
                outer.trackGenre = ti.genre;
            }
            else
            {
                // A null TrackInfo still opens the dialog, with artist, album and genre empty.
                outer.trackArtist = "";
                outer.trackAlbum = "";
                outer.trackGenre = "";
            }

            // Nothing here sets a comment, so the comment field is always empty.
            outer.trackComment = "";

            // The description comes from the playlist item, not from the tag.
            outer.trackDescription = item.description;

            refreshTrackView(outer);
            outer.hasTrackInfo = true;
            // An open dialog 2 from an earlier load is closed so that showDialog(2) opens it again
            // with the new message.
            dismissTrackDialog(outer);
            outer.showDialog(2);
        }
    }

    static final class NoTrackInfoRunnable implements Runnable
    {
        final Audioplayer_1614135657_11c4830d72 outer;
        final AudioItem item;

        NoTrackInfoRunnable(Audioplayer_1614135657_11c4830d72 outer, AudioItem item)
        {
            this.outer = outer;
            this.item = item;
        }

        @Override
        public final void run()
        {
            // Ends like a null TrackInfo callback: only title and description come from item. Here the
            // track dialog is dismissed before the fields are set.
            outer.removeDialog(3);
            clearTrackInfo(outer);
            dismissTrackDialog(outer);
            outer.trackTitle = item.title;
            outer.trackArtist = "";
            outer.trackAlbum = "";
            outer.trackGenre = "";
            outer.trackComment = "";

            outer.trackDescription = item.description;

            refreshTrackView(outer);
            outer.hasTrackInfo = true;
            // Dialog 2 reuses the created dialog, whose message refreshTrackView has already
            // updated.
            outer.showDialog(2);
        }
    }

    static final class LoadFailedRunnable implements Runnable
    {
        final Audioplayer_1614135657_11c4830d72 outer;

        LoadFailedRunnable(Audioplayer_1614135657_11c4830d72 outer)
        {
            this.outer = outer;
        }

        @Override
        public final void run()
        {
            // Only dialog 3 is removed and a toast shown; no track fields change.
            outer.removeDialog(3);
            // The errorMessage stored by onError is not used; the toast shows only a fixed string.
            Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
