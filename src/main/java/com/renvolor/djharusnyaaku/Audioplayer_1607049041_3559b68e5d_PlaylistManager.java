/*
 * An IntentService that handles playlist load, expand and save requests one at a time on its
 * worker thread. Each outcome is reported by local broadcast, and a PlaylistStatus is saved in
 * shared preferences so other components can poll progress through the static readStatus helpers.
 * onHandleIntent dispatches on the action: LOAD reads a file through a Playlist.PlaylistLoader,
 * EXPAND rebuilds the static currentPlaylist from four string-array resources through a
 * Playlist.PlaylistExpander, and SAVE writes currentPlaylist to a file. A cancel intent is acted
 * on in onStartCommand on the main thread, so it can reach the loader or expander while earlier
 * work is still running.
 */
package com.renvolor.djharusnyaaku;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link IntentService} subclass for load/expand/save playlists.
 */
public class Audioplayer_1607049041_3559b68e5d_PlaylistManager extends IntentService {
	/**
	 * IntentService needs a name for its worker thread, and the system needs this no-argument
	 * constructor to create the service.
	 */
	public Audioplayer_1607049041_3559b68e5d_PlaylistManager() {
		super("Audioplayer_1607049041_3559b68e5d_PlaylistManager");
	}
	
	/**
	 * Returns ACTION_PREFIX plus a dot, which is the common start of every action string built
	 * below, e.g. ACTION_PREFIX + ".action.LOAD".
	 */
	public static String getActionPrefix() {
		return ACTION_PREFIX + ".";
	}
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Written on the main thread in onStartCommand and read on the worker thread, hence volatile.
	 * It is only ever set to true, so it stays set for the rest of this service instance's life.
	 */
	private volatile boolean cancelled;
	
	/**
	 * Volatile because the worker thread assigns these while onStartCommand and onDestroy read
	 * them on the main thread. savePlaylist also replaces loader with a writing loader.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Static, so it outlives a single service instance. Successful load and expand replace it, and
	 * EXPAND and SAVE read it as their input.
	 */
	private static Playlist currentPlaylist;
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}
	
	private static final String PREFS_KEY = "com.renvolor.djharusnyaaku.Audioplayer_1607049041_3559b68e5d.PlaylistManager";
	private static final String PREFS_KEY_STATUS = "STATUS";
	
	/**
	 * In-memory copy of the persisted status; broadcastError and the not-loaded broadcast read it
	 * to report which stage ended where.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Every status change goes to both places, so readStatus callers see the same value the worker
	 * thread is using.
	 */
	private void setStatus(PlaylistStatus status) {
		this.status = status;
		saveStatus(PREFS_KEY_STATUS, status);
	}
	
	private void saveStatus(String key, PlaylistStatus status) {
		SharedPreferences prefs = getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if(prefs != null) {
			SharedPreferences.Editor prefsEditor = prefs.edit();
			if(prefsEditor != null) {
				prefsEditor.putString(key, status.name());
				// commit writes synchronously, so the new status is stored before any broadcast
				// that follows it is sent.
				prefsEditor.commit();
			}
		}
	}
	
	/**
	 * Returns UNKNOWN when no status has been stored yet. valueOf throws IllegalArgumentException
	 * if the stored string is not a PlaylistStatus constant name.
	 */
	static PlaylistStatus readStatus(ContextWrapper contextWrapper) {
		PlaylistStatus retStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_KEY, Context.MODE_PRIVATE);
		if(prefs != null) {
			if(prefs.contains(PREFS_KEY_STATUS)) {
				String statusStr = prefs.getString(PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name());
				retStatus = PlaylistStatus.valueOf(statusStr);
			}
		}
		return retStatus;
	}
	
	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if(status == PlaylistStatus.LOADING ||
				status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		return retVal;
	}
	
	static boolean isExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if(status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		return retVal;
	}
	
	/**
	 * Unlike isLoadingOrExpanding, this pairs SAVING with EXPANDING and leaves LOADING out.
	 */
	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		boolean retVal = false;
		PlaylistStatus status = readStatus(contextWrapper);
		if(status == PlaylistStatus.SAVING ||
				status == PlaylistStatus.EXPANDING) {
			retVal = true;
		}
		return retVal;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// Interrupt operation
		if(status != PlaylistStatus.SAVING) {
			// Skipped while SAVING, because savePlaylist puts its writing loader in this same
			// field. Only a pending or running load is marked cancelled, while the expander below
			// is cancelled whatever the status.
			if(loader != null) {
				if(loader.isPending() ||
						loader.isRunning()) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
			}
		}
		if(expander != null) {
			if(expander.isRunning() ||
					expander.isPending()) {
				expander.cancel();
			}
		}
		super.onDestroy();
	}
	
	private static final String ACTION_PREFIX = "com.renvolor.djharusnyaaku.Audioplayer_1607049041_3559b68e5d.PlaylistManager";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + ".action.LOAD";
	private static final String ACTION_EXPAND = ACTION_PREFIX + ".action.EXPAND";
	private static final String ACTION_SAVE = ACTION_PREFIX + ".action.SAVE";
	private static final String ACTION_CANCEL = ACTION_PREFIX + ".action.CANCEL";
	
	private static final String EXTRA_PREFIX = "com.renvolor.djharusnyaaku.PlaylistManager";
	
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + ".extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + ".extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + ".extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + ".extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + ".extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + ".extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + ".extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + ".extra.STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + ".extra.PLAYLIST_ID";
	
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607049041_3559b68e5d_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of 0 turns off the staleness check in loadPlaylist, because it tests
		// maxAgeMilliSec > 0. A LOAD intent without this extra instead gets the one-day default in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
	}
	
	private static final String BROADCAST_PREFIX = "com.renvolor.djharusnyaaku.Audioplayer_1607049041_3559b68e5d.PlaylistManager";
	
	private static final String BROADCAST_PLAYLIST_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = BROADCAST_PREFIX + ".broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = BROADCAST_PREFIX + ".broadcast.ERROR";
	
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = null;
		if(intent != null) {
			action = intent.getAction();
			// Handled here rather than in onHandleIntent, because the worker thread is busy with
			// the earlier intent. The cancel intent still goes to super and is queued, and
			// onHandleIntent then does nothing with it.
			if(ACTION_CANCEL.equals(action)) {
				cancelled = true;
				if(loader != null) {
					loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
				}
				if(expander != null) {
					expander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
    }
	
	private void broadcastPlaylistSaved(String filename) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_PLAYLIST_SAVED);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		intent.putExtra(EXTRA_FILENAME, filename);
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * 
	 * @param filename File that failed to load or save, or null
	 * @param playlistId Playlist that failed to expand, or null
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent intent = new Intent();
		intent.setAction(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		
		// Receivers get the status name, e.g. ERROR_SAVING or CANCELLED_EXPANDING, to tell which
		// operation failed.
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		
		broadcastManager.sendBroadcast(intent);
	}
	
	/**
	 * Returns null on a stale, missing, failed or cancelled load, with status set to STALE,
	 * NOT_FOUND or ERROR_LOADING. A cancel leaves status at LOADING for onHandleIntent to replace.
	 * Example: maxAge 86400000 and a timestamp two days old give age 172800000 > maxAge, so STALE
	 * and null. A timestamp in the future gives a negative age, which is also treated as stale.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSec) {
		Playlist retPlaylist = null;
		
		// Stored in the field before open() so a cancel arriving meanwhile can mark it CANCELLED.
		loader = new Playlist.PlaylistLoader();
		if(loader != null) {
			try {
				long now = System.currentTimeMillis();
				
				loader.open(this, filename);
				
				if(!loader.isCancelled() &&
						!loader.hasFailed()) {
					long age = now - loader.timestamp;
					if(maxAgeMilliSec > 0 &&
							(age < 0 ||
								age > maxAgeMilliSec)) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						retPlaylist = loader.read(this);
						setStatus(PlaylistStatus.FRESH);
						// AudioService is told before onHandleIntent sets currentPlaylist and
						// sends the loaded broadcast.
						AudioService.onPlaylistLoaded(retPlaylist);
					}
				}
				else if(loader.hasFailed()) {
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			}
			catch(FileNotFoundException e) {
				setStatus(PlaylistStatus.NOT_FOUND);
			}
			catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return retPlaylist;
	}
	
	/**
	 * Copies id, title, version, creator, description and creationDate from the source playlist
	 * and adds tracks from four string arrays in the same order. It returns null when the playlist
	 * or resources are null. getStringArray throws Resources.NotFoundException for an ID that does
	 * not exist, including the 0 default used when an extra is absent.
	 */
	private Playlist expandPlaylist(Playlist playlist, final int filesResId, final int titlesResId,
			final int descriptionsResId, final int trackTypesResId) {
		Playlist retPlaylist = null;
		
		if(playlist != null) {
			final Resources resources = getResources();
			if(resources != null) {
				// Assigned to the field before building, so onStartCommand or onDestroy can cancel
				// it during addTracks.
				expander = new Playlist.PlaylistExpander(playlist.id, playlist.title);
				if(expander != null) {
					String[] files = resources.getStringArray(filesResId);
					
					String[] titles = resources.getStringArray(titlesResId);
					
					String[] descriptions = resources.getStringArray(descriptionsResId);
					
					String[] trackTypes = resources.getStringArray(trackTypesResId);
					
					expander.version = playlist.version;
					expander.creator = playlist.creator;
					expander.description = playlist.description;
					expander.creationDate = playlist.creationDate;
					
					retPlaylist = expander
					.addTracks(files, titles, descriptions, trackTypes)
					.build();
				}
			}
		}
		
		return retPlaylist;
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
		if(intent != null) {
			final String action = intent.getAction();
			if(ACTION_LOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// Without the extra, files older than one day (86400000 ms) are reported as STALE.
				final long maxAgeMilliSec = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
				if(filename == null ||
						"".equals(filename)) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
				else {
					Playlist playlist = loadPlaylist(filename, maxAgeMilliSec);
					// The expander check can matter even for LOAD, because the field may still
					// hold an expander from an earlier EXPAND in this service instance.
					if(!cancelled &&
							(loader == null ||
							!loader.isCancelled()) &&
							(expander == null ||
							!expander.isCancelled())) {
						if(playlist != null) {
							// Success
							if(playlist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_LOADED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// currentPlaylist changes only on a successful load. Failed or
								// cancelled loads keep the previous playlist.
								currentPlaylist = playlist;
								
								notifyIntent.putExtra(EXTRA_FILENAME, filename);
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
								
								broadcastManager.sendBroadcast(notifyIntent);
							}
						}
						else {
							// Loading failed
							Intent notifyIntent = new Intent();
							notifyIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
							notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// Status here is whatever loadPlaylist left, such as STALE, NOT_FOUND
							// or ERROR_LOADING, so receivers can choose to reload or report.
							notifyIntent.putExtra(EXTRA_STATUS, status.name());
							notifyIntent.putExtra(EXTRA_FILENAME, filename);
							
							broadcastManager.sendBroadcast(notifyIntent);
						}
					}
					else {
						// A cancelled load is reported through the error broadcast with
						// CANCELLED_LOADING, not through PLAYLIST_NOT_LOADED.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				}
			}
			else if(ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				
				Playlist originalPlaylist = currentPlaylist;
				if(originalPlaylist != null) {
					final String playlistId = originalPlaylist.id;
					final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// An empty filename turns off the save. A null filename with the flag set
					// still reaches savePlaylist, which then reports ERROR_SAVING.
					final boolean saveAfterExpanding = ("".equals(filename))
							? false : intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					
					Playlist expandedPlaylist = null;
					// Checked before expanding, so a cancel received earlier skips the work and
					// returns early with CANCELLED_EXPANDING.
					if(cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, originalPlaylist.id);
						return;
					}
					else {
						if(originalPlaylist != null) {
							expandedPlaylist = expandPlaylist(
									originalPlaylist, filesResId, titlesResId, descriptionsResId,
									trackTypesResId);
						}
					}
					
					// Catches a cancel that arrived during the build, even if build still returned
					// a playlist.
					if(expander != null &&
							expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					}
					else {
						if(expandedPlaylist != null) {
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if(expandedPlaylist != null) {
								Intent notifyIntent = new Intent();
								notifyIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
								notifyIntent.addCategory(Intent.CATEGORY_DEFAULT);
								
								// The expanded playlist replaces currentPlaylist only after
								// AudioService has been told.
								currentPlaylist = expandedPlaylist;
								
								notifyIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								
								broadcastManager.sendBroadcast(notifyIntent);
							}
							
							// Saving in the same intent moves status from EXPANDED to SAVING and
							// then to SAVED or ERROR_SAVING.
							if(saveAfterExpanding) {
								savePlaylist(expandedPlaylist, filename);
							}
						}
						else {
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				}
				else {
					// With no current playlist there is no ID to report, so the error broadcast
					// carries neither filename nor playlist ID.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			}
			else if(ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again only when its inputs are valid, and otherwise
				// sets ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				
				Playlist playlist = currentPlaylist;
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				
				savePlaylist(playlist, filename);
			}
			else if(ACTION_CANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}
	
	/**
	 * A null playlist or a null or empty filename fails at once with ERROR_SAVING and an error
	 * broadcast, without touching the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean ok = false;
		
		if(playlist != null &&
				filename != null &&
				!"".equals(filename)) {
			setStatus(PlaylistStatus.SAVING);
			
			// A loader built around the playlist does the writing and replaces the loader field,
			// so onDestroy skips it while status is SAVING.
			loader = new Playlist.PlaylistLoader(playlist);
			if(loader != null) {
				try {
					loader.save(this, filename);
					ok = true;
				}
				catch(IOException e) {
					e.printStackTrace();
				}
				
				if(ok) {
					// Saved ok
					setStatus(PlaylistStatus.SAVED);
					broadcastPlaylistSaved(filename);
				}
				else {
					// Failed to save
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
		else {
			// Failed to save
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
