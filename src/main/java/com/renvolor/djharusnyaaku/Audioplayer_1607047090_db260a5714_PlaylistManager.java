/*
 * Runs playlist jobs on an IntentService worker thread: loading a playlist file with an optional
 * age limit, rebuilding the static current playlist with tracks from resource string arrays, and
 * saving the current playlist to a file. Each job moves a status through setStatus, which keeps it
 * in a field and commits it to private shared preferences, so the static is* helpers can read
 * progress from any ContextWrapper. Results go out as local broadcasts and, after a load or an
 * expand, to AudioService. A cancel intent is caught in onStartCommand on the main thread, where
 * it sets volatile flags that the worker checks after its work.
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
 * A background service that loads a {@link Playlist} from a file, expands
 * the current {@link Playlist} from resource arrays, and saves the current
 * {@link Playlist} to a file.
 * <p />
 * Results are reported through local broadcasts, and the latest
 * {@link PlaylistStatus} is stored in the shared preferences.
 * @see Playlist
 */
public class Audioplayer_1607047090_db260a5714_PlaylistManager extends IntentService {
	
	/**
	 * Prefix for every action name and, through BROADCASTS_PREFIX, for every broadcast action;
	 * getActionPrefix returns it.
	 */
	private final static String ACTIONS_PREFIX =
			"com.renvolor.djharusnyaaku.Audioplayer_1607047090_db260a5714.PlaylistManager.";
	
	// Actions
	
	public final static String ACTION_LOAD_PLAYLIST =
			ACTIONS_PREFIX + "action.LOAD";
	
	public final static String ACTION_EXPAND_PLAYLIST =
			ACTIONS_PREFIX + "action.EXPAND";
	
	public final static String ACTION_SAVE_PLAYLIST =
			ACTIONS_PREFIX + "action.SAVE";
	
	public final static String ACTION_CANCEL =
			ACTIONS_PREFIX + "action.CANCEL";

	// Intent extras
	
	public final static String EXTRA_FILENAME = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME";
	
	public final static String EXTRA_PLAYLIST_ID = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	 * Age limit in milliseconds for a load; zero or less disables the check, and when the extra is
	 * absent onHandleIntent uses one day.
	 */
	public final static String EXTRA_MAX_AGE_MILLISECS = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	 * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
	 */
	public final static String EXTRA_STATUS = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.STATUS";
	
	/**
	 * Resource ids of the string arrays used by an expand; each id defaults to 0 when its extra is
	 * absent.
	 */
	public final static String EXTRA_FILES_RES_ID = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.FILES_RES_ID";
	
	public final static String EXTRA_TITLES_RES_ID = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.TITLES_RES_ID";
	
	public final static String EXTRA_DESCRIPTIONS_RES_ID = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	public final static String EXTRA_TRACK_TYPES_RES_ID = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * Honoured only when the filename extra is not the empty string.
	 */
	public final static String EXTRA_SAVE_AFTER_EXPANDING = 
			"com.renvolor.djharusnyaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Broadcast actions
	
	private final static String BROADCASTS_PREFIX = ACTIONS_PREFIX + "broadcast.";
	
	private final static String BROADCAST_PLAYLIST_LOADED =
			BROADCASTS_PREFIX + "PLAYLIST_LOADED";

	private final static String BROADCAST_PLAYLIST_NOT_LOADED =
			BROADCASTS_PREFIX + "PLAYLIST_NOT_LOADED";

	public final static String BROADCAST_PLAYLIST_EXPANDED =
			BROADCASTS_PREFIX + "PLAYLIST_EXPANDED";

	public final static String BROADCAST_PLAYLIST_SAVED =
			BROADCASTS_PREFIX + "PLAYLIST_SAVED";

	private final static String BROADCAST_ERROR =
			BROADCASTS_PREFIX + "ERROR";
	
	/**
	 * Preferences file and key where the latest status name is committed, so static callers can
	 * read it without a service instance.
	 */
	private final static String SHARED_PREF_NAME =
			"com.renvolor.djharusnyaaku.Audioplayer_1607047090_db260a5714.PlaylistManager";
	private final static String STATUS_KEY = "STATUS";
	
	private LocalBroadcastManager broadcastManager;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and mark these
	 * cancelled while the worker thread is using them.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a cancel intent and cleared nowhere in this class, so every later load or expand
	 * handled by this instance reports cancellation.
	 */
	private volatile boolean cancelled;
	
	/**
	 * The current local {@link Playlist}.
	 */
	private static Playlist currentPlaylist;
	
	/**
	 * In-memory copy of the last status set; broadcastError and the not-loaded broadcast read it,
	 * and onDestroy checks it for SAVING.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	public Audioplayer_1607047090_db260a5714_PlaylistManager() {
		super("Audioplayer_1607047090_db260a5714_PlaylistManager");
	}
	
	/**
	 * Create an {@link Intent} to initiate loading a {@link Playlist}
	 * with the age check disabled.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		// An explicit intent aimed at this service, so startService queues it for onHandleIntent.
		Intent intent = new Intent(ACTION_LOAD_PLAYLIST, null, context, 
				Audioplayer_1607047090_db260a5714_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// A max age of zero disables age checks
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
		return intent;
		
	}

	/**
	 * Returns the read playlist only when the file opens and its timestamp is within maxAgeMillis.
	 * Otherwise it returns null after setting STALE, NOT_FOUND or ERROR_LOADING, or with no new
	 * status on cancellation. Example: with the one-day limit of 86400000 and a timestamp two days
	 * old, ageMillis is 172800000, so the status becomes STALE and nothing is read.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		
		Playlist playlist = null;
		// Stored in the field before opening, so a cancel arriving meanwhile can mark this loader
		// cancelled.
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			try {
				// Read before the file is opened; the file's age is measured from this instant.
				long nowMillis = System.currentTimeMillis();
				loader.open(this, filename);
				if (loader.isCancelled() || loader.hasFailed()) {
					// Cancellation is handled by the caller
					if (loader.hasFailed()) {
						setStatus(PlaylistStatus.ERROR_LOADING);
					}
				}
				else {
					long ageMillis = nowMillis - loader.timestamp;
					// A negative age, meaning a timestamp later than now, also counts as stale.
					if ((maxAgeMillis > 0) && 
							((ageMillis < 0) 
									|| (ageMillis > maxAgeMillis))) {
						setStatus(PlaylistStatus.STALE);
					}
					else {
						// FRESH is set and AudioService receives the playlist here, before
						// onHandleIntent checks for cancellation and broadcasts.
						playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);

                        /*
                         * If the playlist is successfully loaded, hand it to the service
                         */
                        AudioService.onPlaylistLoaded(playlist);
					}
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is a subclass of IOException, so its catch must come first
				// to report NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
		
	}
	
	/**
	 * Reads the committed status name and gives UNKNOWN when none is stored. valueOf throws
	 * IllegalArgumentException for a name that is not a PlaylistStatus constant, but putStatus
	 * only ever stores name() values.
	 */
	static PlaylistStatus getStatus( ContextWrapper contextWrapper ) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = contextWrapper.getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	if (prefs.contains(STATUS_KEY)) {
        		String statusString = prefs.getString(STATUS_KEY, PlaylistStatus.UNKNOWN.name());
        		status = PlaylistStatus.valueOf(statusString);
        	}
        }
		return status;
	}
	
	public static String getActionPrefix(){
		return ACTIONS_PREFIX;
	}

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

	/**
	 * Rejects a null playlist, or a null or empty filename, with ERROR_SAVING and an error
	 * broadcast. Otherwise SAVING lasts until save returns, which keeps onDestroy from cancelling
	 * the loader.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		
		if ((playlist == null) || (filename == null) || ("".equals(filename))) {
			setStatus(PlaylistStatus.ERROR_SAVING);
	    	broadcastError(filename, null);
	    	return;
	    }
	    
		setStatus(PlaylistStatus.SAVING);
		// The playlist is wrapped in a new loader that does the writing; storing it in the field
		// replaces any loader left from an earlier load.
		this.loader = new Playlist.PlaylistLoader(playlist);
		if (loader == null) {
			return;
		}
		try {
			loader.save(this, filename);
			setStatus(PlaylistStatus.SAVED);
	    	broadcastPlaylistSaved(filename);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
	
	/**
	 * Every status change goes through here, so the field and the stored preference hold the same
	 * value.
	 */
	private void setStatus( PlaylistStatus status ) {
		this.status = status;
		putStatus(STATUS_KEY, this.status);
	}
	
	private void broadcastPlaylistSaved( String filename ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1607047090_db260a5714_PlaylistManager.BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	private void putStatus( String stringKey, PlaylistStatus status ) {
		SharedPreferences prefs = getSharedPreferences(SHARED_PREF_NAME, MODE_PRIVATE);
        if (prefs != null) {
        	SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(stringKey, status.name());
        		// commit writes synchronously, so a getStatus call right after setStatus already
        		// sees the new value.
        		editor.commit();            	
        	}
        }
	}
	
	private void broadcastError( String filename, String playlistId ) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(Audioplayer_1607047090_db260a5714_PlaylistManager.BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which failure occurred; the filename and id are added
        // only when they are known.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
        	broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
        	broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(broadcastIntent);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * These checks read the committed preference, so they reflect the service's last status even
	 * when called from another component.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		return (getStatus(contextWrapper) == PlaylistStatus.EXPANDING);
	}

	static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.LOADING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return ((status == PlaylistStatus.SAVING)
				|| (status == PlaylistStatus.EXPANDING));
	}

	/*
	 * Run this method if the service has been created for the first time
	 * since it last stopped
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/*
	 * Run this method when stopService / stopSelf have been called, or 
	 * the system needs to reclaim resources.
	 */
	@Override
	public void onDestroy() {
		
		// A save in progress is left to finish, so only a pending or running load is marked
		// cancelled; an active expander is cancelled in every case.
		if (status != PlaylistStatus.SAVING) {
			if ((loader != null) 
					&& (loader.isPending() || loader.isRunning())) {
				// Cancel loading unless a save is in progress
				loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
			}
		}
		if ((expander != null) 
				&& (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent) {
	
		if (intent == null) {
			return;
		}
		String action = intent.getAction();
		
		if (ACTION_LOAD_PLAYLIST.equals(action)) {
			// LOADING is committed before the filename is validated, so isLoadingOrExpanding is
			// true for the whole job.
			setStatus(PlaylistStatus.LOADING);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// Defaults to one day
			long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
			if ((filename == null) || ("".equals(filename))) {
				setStatus(PlaylistStatus.ERROR_LOADING);
		    	broadcastError(filename, null);
		    	return;
			}

			Playlist playlist = loadPlaylist(filename, maxAgeMillis);
			// Cancellation is checked after the load, so a cancelled load reports
			// CANCELLED_LOADING even if a playlist was read and already handed to AudioService.
			if (cancelled
					|| ((loader != null) && (loader.isCancelled())
					|| (expander != null) && (expander.isCancelled()))
					) {
				setStatus(PlaylistStatus.CANCELLED_LOADING);
		    	broadcastError(filename, null);
				return;
			}
			if (playlist != null) {
		    	if (playlist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(Audioplayer_1607047090_db260a5714_PlaylistManager.BROADCAST_PLAYLIST_LOADED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // The loaded playlist becomes the static current playlist that later expand
			        // and save jobs use.
			        this.currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
		    	}
			} else {
		    	// The status set by loadPlaylist, such as STALE or NOT_FOUND, goes out with the
		    	// not-loaded broadcast.
		    	Intent broadcastIntent = new Intent();
		        broadcastIntent.setAction(Audioplayer_1607047090_db260a5714_PlaylistManager.BROADCAST_PLAYLIST_NOT_LOADED);
		        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
		        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		        broadcastManager.sendBroadcast(broadcastIntent);
			}
		}
		else if (ACTION_EXPAND_PLAYLIST.equals(action)) {
			setStatus(PlaylistStatus.EXPANDING);
			Playlist playlist = null;
			String playlistId = null;
			// Expansion builds on the current playlist; without one it fails at once with
			// ERROR_EXPANDING.
			Playlist currentPlaylist = getCurrentPlaylist();
			if (currentPlaylist != null) {
				playlistId = currentPlaylist.id;
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, null);
		    	return;
			}
			int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
			int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
			int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
			int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
			String filename = intent.getStringExtra(EXTRA_FILENAME);
			// A null filename passes this test, and savePlaylist then answers ERROR_SAVING.
			boolean saveAfterExpanding = ((! "".equals(filename)) 
					&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false));
			if (cancelled) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, currentPlaylist.id);
				return;
			}
			else if (currentPlaylist != null) {
				Resources res = getResources();
				if (res != null) {
			    	// The new playlist keeps the current id and title, and below also its shuffle,
			    	// continuous, repeat and startIndex settings; its tracks come from the four
			    	// resource arrays.
			    	expander = new Playlist.PlaylistExpander(currentPlaylist.id, currentPlaylist.title);
			    	if (expander != null) {
						// An id left at the default 0 makes getStringArray throw
						// Resources.NotFoundException.
						String[] files = res.getStringArray(filesResId);
						String[] titles = res.getStringArray(titlesResId);
						String[] descriptions = res.getStringArray(descriptionsResId);
						String[] trackTypes = res.getStringArray(trackTypesResId);
						expander.shuffle = currentPlaylist.shuffle;
						expander.continuous = currentPlaylist.continuous;
						expander.repeat = currentPlaylist.repeat;
						expander.startIndex = currentPlaylist.startIndex;
						playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
			    	}
				}
			}
			// A cancel during building is caught here and takes precedence over a built playlist.
			if ((expander != null) && (expander.isCancelled())) {
				setStatus(PlaylistStatus.CANCELLED_EXPANDING);
		    	broadcastError(null, playlistId);
				return;
			}
			if (playlist != null) {
				setStatus(PlaylistStatus.EXPANDED);
				
                // AudioService receives the expanded playlist before the broadcast and before any
                // save.
                AudioService.onPlaylistExpanded(playlist);

		    	if (playlist != null) {
			        Intent broadcastIntent = new Intent();
			        broadcastIntent.setAction(Audioplayer_1607047090_db260a5714_PlaylistManager.BROADCAST_PLAYLIST_EXPANDED);
			        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
			        // Replaces the static current playlist, so a following save writes the
			        // expanded version.
			        this.currentPlaylist = playlist;
			        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
			        broadcastManager.sendBroadcast(broadcastIntent);
		    	}
		    	if (saveAfterExpanding) {
		    		savePlaylist(playlist, filename);
		    	}
			} else {
				setStatus(PlaylistStatus.ERROR_EXPANDING);
		    	broadcastError(null, playlistId);
			}
		}
		else if (ACTION_SAVE_PLAYLIST.equals(action)) {
			// Set here and again inside savePlaylist; the static current playlist is saved, and a
			// missing one gives ERROR_SAVING.
			setStatus(PlaylistStatus.SAVING);
			savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));
		} else if (ACTION_CANCEL.equals(action)) {
			// Cancellation is handled in onStartCommand
		}
	}
	
    /**
     * Runs on the main thread as each intent arrives, before the intent waits in the worker queue,
     * so a cancel takes effect while a job is still running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
	        String action = intent.getAction();
	        if (ACTION_CANCEL.equals(action)) {
	        	cancelled = true;
	            if (loader != null) {
	            	loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
	            }
	            if (expander != null) {
	            	expander.cancel();
	            }
	        	// Stopping the service leads to onDestroy, which repeats the cancel marks on any
	        	// active loader or expander.
	        	this.stopSelf();
	        }
        }
        // The cancel intent is still passed on and queued, and onHandleIntent ignores it.
        return super.onStartCommand(intent, flags, startId);
    }

}
