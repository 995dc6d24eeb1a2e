/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome as a local broadcast. onHandleIntent dispatches on the action:
 * LOAD reads a file through Playlist.PlaylistLoader into the static loadedPlaylist, EXPAND builds
 * a larger playlist from four string-array resources on top of that loaded playlist and may save
 * it, and SAVE writes the loaded playlist to a file. Every status change goes through setStatus,
 * which also commits it to shared preferences so the static isLoading, isExpanding and isSaving
 * checks can read it from elsewhere. CANCEL is acted on in onStartCommand, on the main thread, by
 * setting flags that the worker checks between steps.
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

public class Audioplayer_1607045932_77366af85c_PlaylistManager extends IntentService {

	/**
	 * Built by a method call rather than a literal, so this and every action and broadcast name
	 * built from it are set at class initialization instead of being inlined as constants; the
	 * trailing dot lets suffixes such as action.LOAD be appended directly.
	 */
	private static final String KEY_PREFIX = getKeyPrefix();

	// Extras use a shorter prefix than actions and broadcasts
	private static final String EXTRA_PREFIX = "com.renvolor.djharusnyaaku.PlaylistManager.extra.";

	// Shared preferences file name
	private static final String PREFS_NAME = "com.renvolor.djharusnyaaku.Audioplayer_1607045932_77366af85c.PlaylistManager";

	// Intent actions
	private static final String ACTION_LOAD = KEY_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = KEY_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE = KEY_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = KEY_PREFIX + "action.CANCEL";

	// Intent extras
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	/**
	 * A value of 0 or less turns off the age check in loadPlaylist; a LOAD intent without this
	 * extra gets DEFAULT_MAX_AGE_MILLISECS.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";

	// Default values
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000; // 24 hours

	// Broadcast intent actions
	private static final String BROADCAST_PLAYLIST_EXPANDED = KEY_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = KEY_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_SAVED = KEY_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = KEY_PREFIX + "broadcast.ERROR";

	// Broadcast intent extras
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";

	// Shared preferences keys
	private static final String STATUS = "STATUS";

	private LocalBroadcastManager broadcastManager ;
	/**
	 * Set by a CANCEL intent in onStartCommand and not cleared anywhere in this class, so later
	 * LOAD and EXPAND intents on the same instance report cancellation.
	 */
	private volatile boolean cancelled ;
	/**
	 * Volatile because the worker thread assigns these in onHandleIntent while onStartCommand and
	 * onDestroy read them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander playlistExpander ;
	private volatile Playlist.PlaylistLoader playlistLoader ;
	/**
	 * The latest status on this instance; broadcastError and the PLAYLIST_NOT_LOADED broadcast
	 * send its name.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN ;
	/**
	 * Static, so it outlives a single service instance; EXPAND and SAVE act on it, so a successful
	 * LOAD or a setLoadedPlaylist call must come first.
	 */
	private static Playlist loadedPlaylist ;

	/**
	 * The name is passed to IntentService, which uses it for its worker thread.
	 */
	public Audioplayer_1607045932_77366af85c_PlaylistManager() {
		super ( "Audioplayer_1607045932_77366af85c_PlaylistManager" ) ;
	}

	/**
	 * Creates an intent that loads the given playlist file regardless of its age.
	 *
	 * @param ctx
	 * @param filename
	 * @return Intent
	 */
	static Intent createLoadIntent ( Context ctx , final String filename )
	{
		// The explicit component class makes the intent start this service; because 0L switches
		// off the staleness check, callers that want the 24-hour default must build the intent
		// without this extra.
		final Intent intent = new Intent ( ACTION_LOAD , null , ctx , Audioplayer_1607045932_77366af85c_PlaylistManager.class ) ; intent.putExtra ( EXTRA_FILENAME , filename ) ; intent.putExtra( EXTRA_MAX_AGE_MILLISECS , 0L ) ; return intent ;
	}

	/**
	 * Loads a playlist file and returns it.
	 *
	 * @return loaded playlist, or null
	 */
	private Playlist loadPlaylist ( final String filename , final long maxAge )
	{
		Playlist p = null ;
		// Stored in the field so that a CANCEL or onDestroy on the main thread can mark it
		// cancelled while open or read is running.
		playlistLoader = new Playlist.PlaylistLoader () ;
		if ( playlistLoader != null )
		{
			try
			{
				// Taken before open, so the time spent opening does not add to the file's age.
				final long now = System.currentTimeMillis () ;
				playlistLoader.open ( this , filename ) ;
				// A cancelled open returns null and leaves the status to the caller; a failed one is
				// an ERROR_LOADING.
				if ( playlistLoader.isCancelled() || playlistLoader.hasFailed() )
				{
					if ( playlistLoader.hasFailed() )
					{
						setStatus ( PlaylistStatus.ERROR_LOADING ) ;
					}
					return p ;
				}
				else
				{
					// Example: with maxAge 86400000 and a timestamp 90000000 ms before now, age is
					// 90000000 > maxAge, so STALE is set and null is returned without reading; a
					// timestamp in the future gives a negative age and is STALE too.
					final long age = now - playlistLoader.timestamp ;
					if ( maxAge > 0 && ( age < 0 || age > maxAge ) )
					{
						setStatus ( PlaylistStatus.STALE ) ;
						return p ;
					}
				}
				// FRESH is recorded and AudioService notified only after read returns; if read
				// throws, p stays null and a catch below sets the status.
				p = playlistLoader.read ( this ) ;
				setStatus ( PlaylistStatus.FRESH ) ;
				AudioService.onPlaylistLoaded ( p ) ;
			}
			catch ( final FileNotFoundException e )
			{
				// FileNotFoundException is a subclass of IOException, so this catch must come
				// first for a missing file to be recorded as NOT_FOUND rather than ERROR_LOADING.
				setStatus ( PlaylistStatus.NOT_FOUND ) ;
			}
			catch ( final IOException e )
			{
				e.printStackTrace () ;
				setStatus ( PlaylistStatus.ERROR_LOADING ) ;
			}
		}
		return p ;
	}

	/**
	 * Reads the last saved status.
	 *
	 * @return status
	 */
	static PlaylistStatus getStatus ( final ContextWrapper context )
	{
		PlaylistStatus status = PlaylistStatus.UNKNOWN ;
		final SharedPreferences preferences = context.getSharedPreferences ( PREFS_NAME , MODE_PRIVATE ) ;
		// Falls back to UNKNOWN when nothing has been saved; the stored string is turned back into
		// the enum with valueOf, so it must be a PlaylistStatus name as saveStatus writes it.
		if ( preferences != null && preferences.contains ( STATUS ) )
		{
			final String statusString = preferences.getString ( STATUS , PlaylistStatus.UNKNOWN.name () ) ;
			status = PlaylistStatus.valueOf ( statusString ) ;
		}
		return status ;
	}

	public static String getKeyPrefix ()
	{
		return "com.renvolor.djharusnyaaku.Audioplayer_1607045932_77366af85c.PlaylistManager." ;
	}

	/**
	 * Lets other code replace the playlist that EXPAND and SAVE use without going through LOAD.
	 */
	static void setLoadedPlaylist ( final Playlist p )
	{
		loadedPlaylist = p ;
	}

	private void savePlaylist ( final Playlist p , final String filename )
	{
		if ( p == null || filename == null || "".equals ( filename ) )
		{
			setStatus ( PlaylistStatus.ERROR_SAVING ) ;
			broadcastError ( filename , null ) ;
			return ;
		}
		// SAVING is recorded before the loader is created, so onDestroy, which skips the loader
		// while the status is SAVING, leaves the write to finish.
		setStatus ( PlaylistStatus.SAVING ) ;
		playlistLoader = new Playlist.PlaylistLoader ( p ) ;
		if ( playlistLoader != null )
		{
			try
			{
				playlistLoader.save ( this , filename ) ;
				setStatus ( PlaylistStatus.SAVED ) ;
				broadcastPlaylistSaved ( filename ) ;
			}
			catch ( final IOException e )
			{
				e.printStackTrace () ;
				setStatus ( PlaylistStatus.ERROR_SAVING ) ;
				broadcastError ( filename , null ) ;
			}
		}
	}

	private void setStatus ( final PlaylistStatus status )
	{
		this.status = status ;
		// The value goes to shared preferences as well as the field so that the static status
		// checks in other components see it.
		saveStatus ( STATUS , status ) ;
	}

	private void broadcastPlaylistSaved ( final String filename )
	{
		final Intent intent = new Intent () ;
		intent.setAction ( BROADCAST_PLAYLIST_SAVED ) ;
		intent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
		intent.putExtra ( EXTRA_FILENAME , filename ) ;
		broadcastManager.sendBroadcast ( intent ) ;
	}

	private void saveStatus ( final String key , final PlaylistStatus value )
	{
		final SharedPreferences sharedPreferences = getSharedPreferences ( PREFS_NAME , MODE_PRIVATE ) ;
		if ( sharedPreferences != null )
		{
			final SharedPreferences.Editor editor = sharedPreferences.edit () ;
			if ( editor != null )
			{
				editor.putString ( key , value.name () ) ;
				// commit writes synchronously on the worker thread, so the new status is stored
				// before the next step runs.
				editor.commit () ;
			}
		}
	}

	private void broadcastError ( final String filename , final String playlistId )
	{
		final Intent intent = new Intent () ;
		intent.setAction ( BROADCAST_ERROR ) ;
		intent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
		// Receivers tell failures apart by this status name; filename and playlist id are added
		// only when they are non-null.
		intent.putExtra ( EXTRA_STATUS , status.name () ) ;
		if ( filename != null )
		{
			intent.putExtra ( EXTRA_FILENAME , filename ) ;
		}
		if ( playlistId != null )
		{
			intent.putExtra ( EXTRA_PLAYLIST_ID , playlistId ) ;
		}
		broadcastManager.sendBroadcast ( intent ) ;
	}

	static Playlist getLoadedPlaylist ()
	{
		return loadedPlaylist ;
	}

	static boolean isExpanding ( final ContextWrapper context )
	{
		return getStatus ( context ) == PlaylistStatus.EXPANDING ;
	}

	static boolean isLoading ( final ContextWrapper context )
	{
		final PlaylistStatus s = getStatus ( context ) ;
		// EXPANDING counts as loading here and as saving in isSaving, so during an expansion
		// isLoading, isExpanding and isSaving all return true, while during LOADING only isLoading
		// does.
		return s == PlaylistStatus.LOADING || s == PlaylistStatus.EXPANDING ;
	}

	static boolean isSaving ( final ContextWrapper context )
	{
		final PlaylistStatus s = getStatus ( context ) ;
		return s == PlaylistStatus.SAVING || s == PlaylistStatus.EXPANDING ;
	}

	@Override
	public void onCreate ()
	{
		super.onCreate () ;
		// Created here so it exists before onHandleIntent sends any broadcast.
		broadcastManager = LocalBroadcastManager.getInstance ( this ) ;
	}

	@Override
	public void onDestroy ()
	{
		// A loader that is writing a save is left alone; only a running or pending load is forced
		// to CANCELLED.
		if ( status != PlaylistStatus.SAVING && playlistLoader != null && ( playlistLoader.isRunning() || playlistLoader.isPending() ))
		{
			playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
		}

		if ( playlistExpander != null && ( playlistExpander.isRunning() || playlistExpander.isPending() ))
		{
			playlistExpander.cancel() ;
		}
		super.onDestroy () ;
	}

	@Override
	protected void onHandleIntent ( final Intent intent )
	{
		if ( intent != null )
		{
			final String action = intent.getAction () ;
			if ( ACTION_LOAD.equals ( action ) )
			{
				setStatus ( PlaylistStatus.LOADING ) ;
				String filename = intent.getStringExtra ( EXTRA_FILENAME ) ;
				final long maxAge = intent.getLongExtra ( EXTRA_MAX_AGE_MILLISECS , DEFAULT_MAX_AGE_MILLISECS ) ;
				Playlist p = null ;
				if( filename!= null && ! filename.equals ( "" )) {
					p = loadPlaylist ( filename, maxAge ) ;
				} else {
					setStatus( PlaylistStatus.ERROR_LOADING );
					broadcastError ( filename , null );
					return;
				}
				// Checked after loading, so a CANCEL that lands during open or read replaces
				// whatever status loadPlaylist set with CANCELLED_LOADING; && binds tighter than
				// ||, so each object test sits behind its own null check.
				if( cancelled || playlistLoader != null && playlistLoader.isCancelled() || playlistExpander != null && playlistExpander.isCancelled())
				{
					setStatus ( PlaylistStatus.CANCELLED_LOADING ) ;
					broadcastError ( filename , null ) ;
				}
				else if ( p != null )
				{
					if ( p != null )
					{
						final Intent broadcastIntent = new Intent () ;
						broadcastIntent.setAction ( BROADCAST_PLAYLIST_LOADED ) ;
						broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
						// Replaced only on success, so a failed LOAD keeps the previous playlist
						// for EXPAND and SAVE.
						loadedPlaylist = p ;
						broadcastIntent.putExtra ( EXTRA_FILENAME , filename ) ;
						broadcastIntent.putExtra ( EXTRA_PLAYLIST_ID , p.id ) ;
						broadcastManager.sendBroadcast ( broadcastIntent ) ;
					}
				}
				else
				{
					// Reached when p is null without a cancel; the status sent is the one
					// loadPlaylist left, such as STALE, NOT_FOUND or ERROR_LOADING.
					final Intent broadcastIntent = new Intent () ;
					broadcastIntent.setAction ( BROADCAST_PLAYLIST_NOT_LOADED ) ;
					broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
					broadcastIntent.putExtra ( EXTRA_STATUS , status.name () ) ;
					broadcastIntent.putExtra ( EXTRA_FILENAME , filename ) ;
					broadcastManager.sendBroadcast ( broadcastIntent ) ;
				}
			}
			else if ( ACTION_EXPAND.equals ( action ) )
			{
				setStatus ( PlaylistStatus.EXPANDING ) ;
				// Read once into a local so the whole expansion uses one playlist even if the
				// static field is replaced meanwhile.
				final Playlist p = loadedPlaylist ;
				if ( p == null )
				{
					setStatus ( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError ( null , null ) ;
					return ;
				}
				final String playlistId = p.id ;
				Playlist expandedPlaylist = null ;
				// The caller must supply all four array resource ids; a missing extra reads as 0,
				// which is not a valid resource id, so getStringArray would throw.
				final int filesResId = intent.getIntExtra ( EXTRA_FILES_RES_ID , 0 ) ;
				final int titlesResId = intent.getIntExtra ( EXTRA_TITLES_RES_ID , 0 ) ;
				final int descriptionsResId = intent.getIntExtra ( EXTRA_DESCRIPTIONS_RES_ID , 0 ) ;
				final int trackTypesResId = intent.getIntExtra ( EXTRA_TRACK_TYPES_RES_ID , 0 ) ;
				final String filename = intent.getStringExtra ( EXTRA_FILENAME ) ;
				// Saving needs the flag and a filename other than the empty string; a null
				// filename passes this test and is then rejected by savePlaylist with
				// ERROR_SAVING.
				final boolean saveAfterExpanding = !"".equals ( filename ) && intent.getBooleanExtra ( EXTRA_SAVE_AFTER_EXPANDING , false ) ;
				if ( cancelled )
				{
					setStatus ( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError ( null , p.id ) ;
					return ;
				}
				else if ( p != null )
				{
					final Resources r = getResources () ;
					if ( r != null )
					{
						playlistExpander = new Playlist.PlaylistExpander ( p.id, p.title ) ;
						if ( playlistExpander != null )
						{
							final String[] files = r.getStringArray ( filesResId ) ;
							final String[] titles = r.getStringArray ( titlesResId ) ;
							final String[] descriptions = r.getStringArray ( descriptionsResId ) ;
							final String[] trackTypes = r.getStringArray ( trackTypesResId ) ;
							playlistExpander.creator = p.creator ;
							playlistExpander.creationDate = p.creationDate ;
							playlistExpander.description = p.description ;
							playlistExpander.link = p.link ;
							expandedPlaylist = playlistExpander.addTracks ( files , titles , descriptions , trackTypes ).build() ;
						}
					}
				}
				// A cancel that reached the expander during addTracks or build takes precedence
				// over a built result.
				if ( playlistExpander != null && playlistExpander.isCancelled() )
				{
					setStatus ( PlaylistStatus.CANCELLED_EXPANDING ) ;
					broadcastError ( null , playlistId ) ;
				}
				else if ( expandedPlaylist != null )
				{
					setStatus ( PlaylistStatus.EXPANDED ) ;
					AudioService.onPlaylistExpanded ( expandedPlaylist ) ;
					if ( expandedPlaylist != null )
					{
						final Intent broadcastIntent = new Intent () ;
						broadcastIntent.setAction ( BROADCAST_PLAYLIST_EXPANDED ) ;
						broadcastIntent.addCategory ( Intent.CATEGORY_DEFAULT ) ;
						// From here on SAVE writes the expanded playlist, not the one originally
						// loaded.
						loadedPlaylist = expandedPlaylist ;
						broadcastIntent.putExtra ( EXTRA_PLAYLIST_ID , expandedPlaylist.id ) ;
						broadcastManager.sendBroadcast ( broadcastIntent ) ;
					}
					if ( saveAfterExpanding )
					{
						// savePlaylist moves the status on to SAVING and then SAVED or
						// ERROR_SAVING, and sends its own broadcast after the EXPANDED one.
						savePlaylist ( expandedPlaylist , filename ) ;
					}
				}
				else
				{
					setStatus ( PlaylistStatus.ERROR_EXPANDING ) ;
					broadcastError ( null , playlistId ) ;
				}
			}
			else if ( ACTION_SAVE.equals ( action ) )
			{
				// A null loadedPlaylist or a missing filename ends in ERROR_SAVING inside
				// savePlaylist.
				setStatus ( PlaylistStatus.SAVING ) ;
				final Playlist p = loadedPlaylist ;
				final String filename = intent.getStringExtra ( EXTRA_FILENAME ) ;
				savePlaylist ( p , filename ) ;
			}
			else if ( ACTION_CANCEL.equals ( action ) ){
				// cancelling is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand ( final Intent intent , final int flags , final int startId )
	{
		// Runs on the main thread before IntentService queues the intent, so CANCEL can reach work
		// already running on the worker thread; the CANCEL intent is still handed to super and
		// queued.
		if ( intent != null )
		{
			final String action = intent.getAction () ;
			if ( ACTION_CANCEL.equals ( action ) )
			{
				cancelled = true ;
				if ( playlistLoader != null )
				{
					// Set directly, so the loader reports isCancelled when loadPlaylist and the
					// LOAD branch check it.
					playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED ;
				}
				if ( playlistExpander != null )
				{
					playlistExpander.cancel() ;
				}
				stopSelf () ;
			}
		}
		return super.onStartCommand ( intent , flags , startId ) ;
	}
}
