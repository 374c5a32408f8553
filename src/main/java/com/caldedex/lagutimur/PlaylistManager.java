/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread,
 * and reports each outcome through local broadcasts. Each outcome is recorded as a PlaylistStatus,
 * both in a field and in private shared preferences, so other components can query progress
 * through the static helpers without an instance. The last playlist loaded or expanded is kept in
 * a static field. An expand request builds a new playlist from it using string-array resources,
 * and a save request writes it to a file. Cancel requests are caught in onStartCommand on the
 * calling thread, which flags the volatile state that the worker checks.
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

public class PlaylistManager extends IntentService {
	/**
	 * Action and broadcast names are built from this prefix, and getActionPrefix exposes it so
	 * receivers can match them.
	 */
	private static final String ACTION_PREFIX = "com.caldedex.lagutimur.Audioplayer_1614135657_11c4830d72.PlaylistManager.";
	
	/**
	 * Preference file and key under which the status enum name is stored.
	 */
	private static final String SHARED_PREF_NAME = "com.caldedex.lagutimur.Audioplayer_1614135657_11c4830d72.PlaylistManager";
	private static final String SHARED_PREF_KEY_STATUS = "STATUS";
	
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	private static final String EXTRA_FILENAME = "com.caldedex.lagutimur.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS = "com.caldedex.lagutimur.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	private static final String EXTRA_FILES_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = "com.caldedex.lagutimur.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.caldedex.lagutimur.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	private static final String EXTRA_STATUS = "com.caldedex.lagutimur.PlaylistManager.extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = "com.caldedex.lagutimur.PlaylistManager.extra.PLAYLIST_ID";
	
	private static final String BROADCAST_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	private static final String BROADCAST_ERROR = ACTION_PREFIX + "broadcast.ERROR";
	
	private LocalBroadcastManager broadcastManager;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Static, so it outlives each service instance; expand uses it as its source and save writes
	 * it.
	 */
	private static Playlist lastPlaylist; // last playlist loaded or expanded
	/**
	 * Replaced by each load and save; onStartCommand and onDestroy may set its state to CANCELLED
	 * from the main thread.
	 */
	private volatile Playlist.PlaylistFile store;
	private volatile Playlist.PlaylistBuilder expander;
	/**
	 * Set only by a cancel intent and never cleared here, so it also affects later requests
	 * handled by the same instance.
	 */
	private volatile boolean cancelled;
	
	public PlaylistManager() {
		super("Audioplayer_1614135657_11c4830d72_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check, because loadPlaylist tests age only when it is
	 * above 0; a file saved a week ago still loads as FRESH.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		final Intent loadIntent=new Intent(ACTION_LOAD,null,context,PlaylistManager.class);
		loadIntent.putExtra(EXTRA_FILENAME,filename);
		loadIntent.putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS,0L);
		return loadIntent;
	}
	
	/**
	 * Returns null when the file is missing, stale, cancelled or failed, or on an IO error; the
	 * status records which. The current time is taken before load, so loading does not add to the
	 * age. For example, with a max age of 86,400,000 ms and a file saved two days ago, the age is
	 * 172,800,000 ms and the file counts as STALE. A negative age, where the timestamp is after
	 * now, is also STALE.
	 */
	private Playlist loadPlaylist(String filename,long maxAgeMillis) {
		Playlist playlist=null;
		store=new Playlist.PlaylistFile();
		if (store!=null) {
			try {
				final long now=System.currentTimeMillis();
				store.load(this,filename);
				final long last=store.timestamp;
				// A cancelled load sets no status here and stays LOADING; onHandleIntent then
				// reports it as CANCELLED_LOADING.
				if ((!store.isCancelled())&&(!store.hasFailed())) {
					final long age=now-last;
					if ((maxAgeMillis>0)&&((age<0)||(age>maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					} else {
						playlist=store.readPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sends its broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
				} else if (store.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}
	
	/**
	 * Reads the persisted value rather than the field, so any context can call it. Returns UNKNOWN
	 * until a status has been stored, and otherwise maps the stored name back through valueOf.
	 */
	static PlaylistStatus getStatus(final ContextWrapper context) {
		PlaylistStatus status=PlaylistStatus.UNKNOWN;
		final SharedPreferences sharedPrefs=context.getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
		if (sharedPrefs!=null) {
			if (sharedPrefs.contains(SHARED_PREF_KEY_STATUS)) {
				status=PlaylistStatus.valueOf(sharedPrefs.getString(SHARED_PREF_KEY_STATUS,PlaylistStatus.UNKNOWN.name()));
			}
		}
		return status;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}
	
	static void setLastPlaylist(Playlist playlist) {
		lastPlaylist=playlist;
	}
	
	private void savePlaylist(Playlist playlist,String filename) {
		// A missing playlist or a null or empty filename is reported as ERROR_SAVING with an error
		// broadcast; the filename in it may be null.
		if ((playlist==null)||(filename==null)||("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename,null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			store=new Playlist.PlaylistFile(playlist);
			if (store==null) {
				return;
			}
			try {
				store.save(this,filename);
				setStatus(PlaylistStatus.SAVED);
				broadcastPlaylistSaved(filename);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename,null);
			}
		}
	}
	
	/**
	 * commit writes synchronously, so a getStatus call made right after this returns the new
	 * value.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status=status;
		saveStatusPreference(SHARED_PREF_KEY_STATUS,status);
	}

	private void broadcastPlaylistSaved(String filename) {
		final Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_PLAYLIST_SAVED);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME,filename);
		broadcastManager.sendBroadcast(broadcast);
	}
	
	private void saveStatusPreference(String key,PlaylistStatus value) {
		final SharedPreferences sharedPrefs=getSharedPreferences(SHARED_PREF_NAME,Context.MODE_PRIVATE);
		if (sharedPrefs!=null) {
			final SharedPreferences.Editor sharedPrefsEditor=sharedPrefs.edit();
			if (sharedPrefsEditor!=null) {
				sharedPrefsEditor.putString(key,value.name());
				sharedPrefsEditor.commit();
			}
		}
	}

	/**
	 * Carries the current status field, so callers must set the status before calling; null
	 * parameters are left out of the intent.
	 */
	private void broadcastError(String filenameParam,String playlistIdParam) {
		final Intent broadcast=new Intent();
		broadcast.setAction(BROADCAST_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_STATUS,status.name());
		if (filenameParam!=null) {
			broadcast.putExtra(EXTRA_FILENAME,filenameParam);
		}
		if (playlistIdParam!=null) {
			broadcast.putExtra(EXTRA_PLAYLIST_ID,playlistIdParam);
		}
		broadcastManager.sendBroadcast(broadcast);
	}
	
	static Playlist getLastPlaylist() {
		return lastPlaylist;
	}
	
	static boolean isExpanding(final ContextWrapper context) {
		return (getStatus(context)==PlaylistStatus.EXPANDING);
	}

	/**
	 * Both helpers read the persisted status, so they reflect the last status written by any
	 * instance.
	 */
	static boolean isLoadingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return ((status==PlaylistStatus.LOADING)||
				(status==PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(final ContextWrapper context) {
		final PlaylistStatus status=getStatus(context);
		return ((status==PlaylistStatus.SAVING)||
				(status==PlaylistStatus.EXPANDING));
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager=LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// The store is cancelled only while it is pending or running. The expander below is
		// cancelled whatever the status is.
		if (status!=PlaylistStatus.SAVING) { // The save process is allowed to continue if it has started
			// Cancel loading.
			if (store!=null) {
				if ((store.isPending())||
					(store.isRunning())) {
					store.state=Playlist.PlaylistFile.PlaylistFileState.CANCELLED;
				}
			}
		}
		
		// Cancel playlist expansion process.
		if (expander!=null) {
			if ((expander.isPending())||
					(expander.isRunning())) {
				expander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent!=null) {
			final String action=intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				String filename=intent.getStringExtra(EXTRA_FILENAME);
				// When the extra is absent, a file older than 86,400,000 ms counts as STALE.
				long maxAgeMillis=intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS,DateUtils.DAY_IN_MILLIS); // default = 1 day
				if ((filename!=null)&&(!"".equals(filename))) {
					Playlist playlist=loadPlaylist(filename,maxAgeMillis);
					// Cancellation is checked first, so a playlist that was read before the cancel
					// arrived is reported as cancelled, not as loaded.
					if ((cancelled)||
							((store!=null)&&(store.isCancelled()))||
							((expander!=null)&&(expander.isCancelled()))) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename,null);
					} else if (playlist!=null) {
						if (playlist!=null) {
							final Intent broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_LOADED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							// lastPlaylist is replaced before the broadcast, so receivers that
							// call getLastPlaylist get this playlist.
							setLastPlaylist(playlist);
							broadcast.putExtra(EXTRA_FILENAME,filename);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
					} else {
						// status now holds the reason loadPlaylist recorded, for example
						// NOT_FOUND, STALE or ERROR_LOADING.
						final Intent broadcast=new Intent();
						broadcast.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						broadcast.putExtra(EXTRA_STATUS,status.name());
						broadcast.putExtra(EXTRA_FILENAME,filename);
						broadcastManager.sendBroadcast(broadcast);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename,null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// The static field is read once, so the whole build uses a single source.
				final Playlist source=lastPlaylist;
				if (source!=null) {
					String playlistId=source.id;
					// Each resource id is 0 when its extra is absent.
					final int filesResId=intent.getIntExtra(EXTRA_FILES_RES_ID,0);
					final int titlesResId=intent.getIntExtra(EXTRA_TITLES_RES_ID,0);
					final int descriptionsResId=intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID,0);
					final int trackTypesResId=intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID,0);
					final String filename=intent.getStringExtra(EXTRA_FILENAME);
					// "".equals(null) is false, so a missing filename with the flag set still
					// attempts a save, which savePlaylist then reports as ERROR_SAVING.
					final boolean saveAfterExpanding=((!"".equals(filename))&&
							(intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING,false)));
					Playlist playlist;
					if (cancelled) {
						playlist=null;
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,source.id);
					} else if (source!=null) {
						final Resources resources=getResources();
						if (resources!=null) {
							// The id and title come through the constructor, and the remaining
							// metadata is copied from the source below; the four arrays are passed
							// together to addTracks.
							expander=new Playlist.PlaylistBuilder(source.id,source.title);
							if (expander!=null) {
								final String[] files=resources.getStringArray(filesResId);
								final String[] titles=resources.getStringArray(titlesResId);
								final String[] descriptions=resources.getStringArray(descriptionsResId);
								final String[] trackTypes=resources.getStringArray(trackTypesResId);
								expander.description=source.description;
								expander.artwork=source.artwork;
								expander.author=source.author;
								expander.copyright=source.copyright;
								playlist=expander.addTracks(files,titles,descriptions,trackTypes).build();
							} else {
								playlist=null;
							}
						} else {
							playlist=null;
						}
					} else {
						playlist= null;
					}
					// Checked after the build because onStartCommand can cancel the expander while
					// addTracks is running.
					if ((expander!=null)&&(expander.isCancelled())) { // Playlist expansion cancelled.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null,playlistId);
					} else if (playlist!=null) {
						setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(playlist);
						if (playlist!=null) {
							final Intent broadcast=new Intent();
							broadcast.setAction(BROADCAST_PLAYLIST_EXPANDED);
							broadcast.addCategory(Intent.CATEGORY_DEFAULT);
							setLastPlaylist(playlist);
							broadcast.putExtra(EXTRA_PLAYLIST_ID,playlist.id);
							broadcastManager.sendBroadcast(broadcast);
						}
						// Saves the newly expanded playlist, after the expanded broadcast has been
						// sent.
						if (saveAfterExpanding) {
							savePlaylist(playlist,filename);
						}
					} else if (!cancelled) {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null,playlistId);
					}
				} else {
					// There is no loaded or expanded playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null,null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				// lastPlaylist may be null, in which case savePlaylist records ERROR_SAVING.
				savePlaylist(lastPlaylist,intent.getStringExtra(EXTRA_FILENAME));
			} else if (ACTION_CANCEL.equals(action)) {
				// Handled in onStartCommand.
			}
		}
	}
	
	@Override
	public int onStartCommand(Intent intent,int flags,int startId) {
		// Runs on the main thread as soon as the intent arrives, so a cancel takes effect while
		// the worker is still busy. The intent is still passed to super, which queues it, and
		// onHandleIntent then ignores it.
		if ((intent!=null)&&
				(ACTION_CANCEL.equals(intent.getAction()))) {
			cancelled=true;
			if (store!=null) {
				store.state=Playlist.PlaylistFile.PlaylistFileState.CANCELLED; // Cancel loading.
			}
			if (expander!=null) {
				expander.cancel();
			}
			// Stops the service so that onDestroy also cancels any pending work.
			stopSelf();
		}
		return super.onStartCommand(intent,flags,startId);
	}
}
