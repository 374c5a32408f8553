/*
 * Runs playlist jobs in the background: loading a saved playlist from a file, expanding the
 * current playlist with tracks from resource string arrays, and saving it. Requests arrive as
 * intents and are handled one at a time on the service's worker thread, while cancel requests are
 * caught on arrival in onStartCommand. The playlist being worked on sits in a static field shared
 * with the rest of the process. Each job records its progress in shared preferences, so other
 * components can poll it through readStatus, and reports its outcome through local broadcasts.
 */
package com.caldedex.lagutimur;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audioplayer_1614135648_59220e35d7_PlaylistManager extends IntentService
{
	/**
	 * Shared by every job: expand and save read it, and load or expand replace it on success.
	 * Access is not synchronized.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * Also used as the name of the shared preferences file that holds the status.
	 */
	private static final String ACTION_PREFIX = "com.caldedex.lagutimur.Audioplayer_1614135648_59220e35d7.PlaylistManager";
	/**
	 * Preferences key under which setStatus stores the name of the current PlaylistStatus.
	 */
	private static final String STATUS = "STATUS";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String EXTRA_FILENAME = "com.caldedex.lagutimur.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE = "com.caldedex.lagutimur.PlaylistManager.extra.MAX_AGE_MILLISECS";

	// intent that loads the named playlist with no age limit.
	static Intent createLoadIntent(Context context, String filename)
	{
		// The explicit component means only this service receives the intent.
		Intent loadIntent = new Intent(ACTION_LOAD, null, context, Audioplayer_1614135648_59220e35d7_PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME, filename);
		loadIntent.putExtra(EXTRA_MAX_AGE, 0L);
		return loadIntent;
	}	
	
	
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	/**
	 * Each of these four extras holds the resource id of a string array. A missing extra reads as
	 * 0.
	 */
	private static final String EXTRA_FILES_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	/**
	 * Ignored when the filename extra is an empty string.
	 */
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.lagutimur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	
	
	// prefix of the actions of the broadcasts raised by this service.
	public static String getActionPrefix()
	{
		// With the trailing dot, the result prefixes every action and broadcast name built from
		// ACTION_PREFIX.
		return ACTION_PREFIX + ".";
	}
	
	

	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = ACTION_PREFIX + ".broadcast.ERROR";

	
	/**
	 * These two extras are attached to outgoing broadcasts so receivers can tell which playlist
	 * and which stage an outcome refers to.
	 */
	private static final String EXTRA_PLAYLIST_ID = "com.caldedex.lagutimur.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS = "com.caldedex.lagutimur.PlaylistManager.extra.STATUS";
	
	// only the current status is kept in the shared prefs.
	private void saveStatus(String key, PlaylistStatus status)
	{
		// commit writes synchronously, so a readStatus call made right after this one sees the new
		// value.
		SharedPreferences prefs = getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if(prefs != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			if(ed != null)
			{
				ed.putString(key, status.name());
				ed.commit();
			}
		}					
	}
	
	
	/**
	 * These fields are volatile because the worker thread writes them while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistBuilder expander;
	private volatile Playlist.PlaylistFile loader;
	private volatile boolean cancelled;
	
	/**
	 * Mirrors the last value passed to setStatus. Broadcasts read this field rather than the
	 * preferences.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private LocalBroadcastManager broadcastManager;

	
	// reads the last saved status from the shared prefs.
	static PlaylistStatus readStatus(ContextWrapper context)
	{
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = context.getSharedPreferences(ACTION_PREFIX, MODE_PRIVATE);
		if(prefs != null && prefs.contains(STATUS))
			result = PlaylistStatus.valueOf(prefs.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
		return result;
	}
	
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}

	
	static void setCurrentPlaylist(Playlist currentPlaylist)
	{
		Audioplayer_1614135648_59220e35d7_PlaylistManager.currentPlaylist = currentPlaylist;
	}
	
		
	/**
	 * These checks read the preferences, not the instance field, so they work from any component
	 * without a running service.
	 */
	static boolean isExpanding(ContextWrapper context)
	{
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSavingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	
	static boolean isLoadingOrExpanding(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	
	public Audioplayer_1614135648_59220e35d7_PlaylistManager()
	{
		// IntentService uses this name for its worker thread.
		super("Audioplayer_1614135648_59220e35d7_PlaylistManager");
	}

	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		// onCreate runs before any intent is handled, so every broadcast has a manager to send
		// through.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	} // onCreate.	
	

	
	@Override
	public void onDestroy()
	{
		// cancel loading if currently loading, except if saving.
		if(status != PlaylistStatus.SAVING && loader != null)
		{
			if(loader.isPending() || loader.isRunning())
				// signal to the loader that we want to cancel.
				loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
		}
		
		if(expander != null && (expander.isPending() || expander.isRunning()))
			// stop the builder.
			expander.cancel();
		
		super.onDestroy();
	}
	
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_LOAD.equals(action))
			{
				// The status is set before validating the filename, so a poller sees LOADING even
				// for a request that fails at once.
				setStatus(PlaylistStatus.LOADING);
				
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// One day applies only when the extra is absent; createLoadIntent always sets 0.
				long maxAge = intent.getLongExtra(EXTRA_MAX_AGE, DateUtils.DAY_IN_MILLIS);
				
				// a filename is required.
				if(filename == null || "".equals(filename))
				{
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}

				// On return, status holds the result of the attempt: FRESH, STALE, NOT_FOUND,
				// ERROR_LOADING, or still LOADING if the loader was cancelled.
				Playlist newPlaylist = loadPlaylist(filename, maxAge);
				
				// Cancellation is checked only after the load returns, so a cancelled load never
				// publishes a playlist even if reading completed.
				if(cancelled || (loader != null && loader.isCancelled()) || (expander != null && expander.isCancelled()))
				{
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
					return;
				}
				
				if(newPlaylist != null)
				{
					// broadcast that new playlist has been published.
					Intent loadedIntent = newPlaylistLoadedIntent(newPlaylist);
					if(loadedIntent != null)
					{
						// The shared playlist is replaced only together with the loaded broadcast.
						currentPlaylist = newPlaylist;
						
						loadedIntent.putExtra(EXTRA_FILENAME, filename);
						loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(loadedIntent);
					}
				}
				else
				{
					Intent notLoadedIntent = new Intent();
					notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
					notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
					// STALE, NOT_FOUND or ERROR_LOADING.
					notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
					notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
					
					// tell listeners the playlist was not loaded.
					broadcastManager.sendBroadcast(notLoadedIntent);
				}				
			}
			else if(ACTION_EXPAND.equals(action))
			{
				// we expand a constructed playlist by passing it a set of ids to files, titles etc.
				setStatus(PlaylistStatus.EXPANDING);
				
				// A local copy keeps the whole expansion working on one playlist even if
				// setCurrentPlaylist is called meanwhile.
				Playlist tempPlaylist = currentPlaylist;
				if(tempPlaylist == null)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
					return;
				}
				
				String expandedPlaylistId = tempPlaylist.id;
				int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
				int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
				int descsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
				int typesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null filename still passes the empty-string test. For example, with the flag
				// true and no filename, savePlaylist runs and reports ERROR_SAVING.
				boolean saveAfterExpanding = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
				 
				Playlist newPlaylist = null;
				
				// The flag may already be set by a cancel intent that arrived before this intent
				// was dequeued.
				if(cancelled)
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, tempPlaylist.id);
				}
				else if(tempPlaylist != null)
				{
					Resources r = getResources();
					if(r != null)
					{
						expander = new Playlist.PlaylistBuilder(tempPlaylist.id, tempPlaylist.title);
						if(expander != null)
						{
							// All four resource ids must be present, because getStringArray throws
							// Resources.NotFoundException for id 0.
							String[] files = r.getStringArray(filesResId);
							String[] titles = r.getStringArray(titlesResId);
							String[] descs = r.getStringArray(descsResId);
							String[] types = r.getStringArray(typesResId);
							expander.description = tempPlaylist.description;
							expander.category = tempPlaylist.category;
							expander.author = tempPlaylist.author;
							expander.artwork = tempPlaylist.artwork;
							// The builder keeps the id, title and metadata of the source playlist
							// and adds the tracks from the arrays.
							newPlaylist = expander.addTracks(files, titles, descs, types).build();
						}
					}
				}
				
				// This catches a cancel that reached expander.cancel() while build() was running.
				if(expander != null && expander.isCancelled())
				{
					setStatus(PlaylistStatus.CANCELLED_EXPANDING);
					broadcastError(null, expandedPlaylistId);
					return;
				}
				
				if(newPlaylist != null)
				{
					setStatus(PlaylistStatus.EXPANDED);
					
					// AudioService is told before listeners get the broadcast.
					AudioService.onPlaylistExpanded(newPlaylist);

					// broadcast that new playlist has been published.
					Intent expandedIntent = playlistExpandedIntent(newPlaylist);
					if(expandedIntent != null)
					{
						currentPlaylist = newPlaylist;
						expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
						broadcastManager.sendBroadcast(expandedIntent);
					}
					
					if(saveAfterExpanding)
					{
						// The save runs on this worker thread before the next queued intent, and
						// switches the status from EXPANDED to SAVING.
						savePlaylist(newPlaylist, filename);						
					}
				}
				else if(!cancelled)
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, expandedPlaylistId);
				}				
			} // if expanding.
			else if(ACTION_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				String filename = intent.getStringExtra(EXTRA_FILENAME);
				// savePlaylist reports ERROR_SAVING itself when there is no current playlist.
				savePlaylist(currentPlaylist, filename);
			}
			else if(ACTION_CANCEL.equals(action))
			{
				// nothing to do here; onStartCommand has already flagged the cancellation.
			}
		}
	}

	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			String action = intent.getAction();
			if(ACTION_CANCEL.equals(action))
			{
				// The flag stays set for the rest of this service instance, so jobs still queued
				// see it and end as cancelled.
				cancelled = true;
				
				// cancel any ongoing load.
				if(loader != null)
					loader.state = Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				
				// cancel any ongoing expansion.
				if(expander != null)
					expander.cancel();
				
				// Stopping triggers onDestroy, which cancels whatever the loader and expander
				// still have pending.
				stopSelf();
			}
		}
		
		// The super call queues the intent, so the cancel intent also reaches onHandleIntent,
		// where it does nothing.
		return super.onStartCommand(intent, flags, startId);
	}

	
	private void setStatus(PlaylistStatus status )
	{
		// The field serves this instance's broadcasts, and the preferences serve other components.
		this.status = status;
		saveStatus(STATUS, status);
	}


	// an intent that the given playlist has been loaded.
	private Intent newPlaylistLoadedIntent(Playlist playlist)
	{
		// The playlist is only checked for null here; the caller adds the filename and id extras.
		if(playlist != null)
		{
			Intent newPlaylistIntent = new Intent();
			newPlaylistIntent.setAction(BROADCAST_PLAYLIST_LOADED);
			newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			return newPlaylistIntent;
		}
		return null;	
	}

	
	// an intent that the given playlist has been expanded.
	private Intent playlistExpandedIntent(Playlist playlist)
	{
		if(playlist != null)
		{
			Intent newPlaylistIntent = new Intent();
			newPlaylistIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
			newPlaylistIntent.addCategory(Intent.CATEGORY_DEFAULT);
			return newPlaylistIntent;
		}
		return null;	
	}
	
	
	private void broadcastError(String filename, String playlistId)
	{
		Intent errorIntent = new Intent();
		errorIntent.setAction(BROADCAST_ERROR);
		errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers learn which stage failed from this status, for example CANCELLED_EXPANDING or
		// ERROR_SAVING.
		errorIntent.putExtra(EXTRA_STATUS, status.name());

		if(filename != null)
			errorIntent.putExtra(EXTRA_FILENAME, filename);
		if(playlistId != null)
			errorIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		broadcastManager.sendBroadcast(errorIntent);		
	}
	

	private void savePlaylist(Playlist playlist, String filename)
	{	
		// Every failed check and every IOException falls through to the error report at the end of
		// this method.
		if(playlist != null && filename != null && !"".equals(filename))
		{		
			setStatus(PlaylistStatus.SAVING);
			
			// Saving reuses the loader field, which is why onDestroy checks for SAVING before
			// cancelling it.
			loader = new Playlist.PlaylistFile(playlist);
			if(loader == null)
				return;
			
			try
			{
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
				// The return skips the error report below.
				return;
			}
			catch (IOException e)
			{
				e.printStackTrace();
				// we will deal with this below.
			}
		}
		
		// Reached when the playlist or filename is missing, or when writing fails.
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}
	

	private void broadcastPlaylistSaved(String filename)
	{
		Intent broadcastPlaylistSavedIntent = new Intent();
		broadcastPlaylistSavedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcastPlaylistSavedIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastPlaylistSavedIntent.putExtra(EXTRA_FILENAME, filename);
		broadcastManager.sendBroadcast(broadcastPlaylistSavedIntent);
	}


	/**
	 * load the named playlist.
	 * max age is in milliseconds; a non-positive max age means no age limit.
	 */
	private Playlist loadPlaylist(String filename, long maxAge)
	{
		Playlist result = null;
		
		loader = new Playlist.PlaylistFile();
		if(loader != null)
		{	
			try
			{
				// The time is taken before loading so that a slow read does not add to the file's
				// age.
				long loadTime = System.currentTimeMillis();
				
				loader.load(this, filename);
				if(!loader.isCancelled() && !loader.hasFailed())
				{
					long age = loadTime - loader.timestamp;
					// For example, with maxAge one day and a timestamp 25 hours old, the age
					// exceeds maxAge and the result is STALE. A timestamp in the future gives a
					// negative age and is also stale.
					if(maxAge > 0 && (age < 0 || age > maxAge))
					{
						setStatus(PlaylistStatus.STALE);
						return null;
					}
					
					// The playlist is read only after the freshness check passes, so stale files
					// are never parsed.
					result = loader.readPlaylist(this);
					setStatus(PlaylistStatus.FRESH);
					
					AudioService.onPlaylistLoaded(result);
				}
				else if(loader.hasFailed())
					setStatus(PlaylistStatus.ERROR_LOADING);
			} // try
			catch (FileNotFoundException e)
			{
				// A missing file is reported as NOT_FOUND, not as a loading error.
				setStatus( PlaylistStatus.NOT_FOUND );
			}
			catch (IOException e)
			{
				e.printStackTrace();
				setStatus( PlaylistStatus.ERROR_LOADING );
			}					
		}

		return result;
	}
	
}
