/*
 * Loads, expands and saves a playlist on the IntentService worker thread, one queued intent at a
 * time, and reports each outcome through local broadcasts. onHandleIntent dispatches on the
 * action: LOAD reads a file through loadPlaylist with an age check, EXPAND builds a new playlist
 * from the current one plus tracks from string-array resources, and SAVE writes the current
 * playlist. Every status change goes through setStatus, which also stores it in SharedPreferences
 * so the static getStatus helpers can read it without a service instance. A CANCEL intent is
 * caught in onStartCommand on the calling thread and flags the running loader or expander while
 * queued work is still in progress.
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

public class Audioplayer_1607048001_5db8ccac5b_PlaylistManager extends IntentService {
	/**
	 * Static, so it outlives any one service instance. It is replaced only after a successful load
	 * or expand, or through setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;
	/**
	 * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	/**
	 * Set by onStartCommand when a CANCEL intent arrives and read by the worker; nothing shown
	 * here sets it back to false.
	 */
	private volatile boolean cancelled;
	/**
	 * Holds the most recent loader, whether made for a load or a save, so cancel and onDestroy can
	 * reach it from the main thread.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	private LocalBroadcastManager broadcastManager;

	public Audioplayer_1607048001_5db8ccac5b_PlaylistManager() {
	    super("Audioplayer_1607048001_5db8ccac5b_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, which needs maxAge > 0, so a
	 * file of any age is read. Without this extra, onHandleIntent would fall back to 86400000 ms.
	 */
	static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audioplayer_1607048001_5db8ccac5b_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }
    
    /**
     * Returns null when the file is stale, not found, unreadable, cancelled or failed. On cancel
     * the status is left as the caller set it; a failure sets ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAge) {
        Playlist playlist = null;
        long now;

        loader = new Playlist.PlaylistLoader();
        if (loader != null) {
            try {
                // The time is taken before open, so the age is measured from the start of the read
                // and not from its end.
                now = System.currentTimeMillis();
                loader.open(this, filename);

                // If the loader was cancelled but did not fail, the status is left unchanged and
                // null is returned; onHandleIntent then reports CANCELLED_LOADING.
                if (!loader.isCancelled() && !loader.hasFailed()) {
                    long age = now - loader.timestamp;

                    // Example: with maxAge 86400000 and a timestamp two days old, age is
                    // 172800000, which is greater than maxAge, so the status becomes STALE and
                    // null is returned. A timestamp in the future gives a negative age and counts
                    // as stale too.
                    if ((maxAge > 0) && (age < 0 || age > maxAge)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent stores
                        // it as current and broadcasts PLAYLIST_LOADED.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (loader.hasFailed()) {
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
     * Reads the persisted status, so any component with a Context can query it. valueOf expects a
     * PlaylistStatus name, which is what saveStatusPref writes.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null && prefs.contains("STATUS")) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }
    
    public static String getActionPrefix() {
        return PACKAGE_ACTION_PREFIX + "PlaylistManager.";
    }
    
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }
    
    /**
     * The early return after a successful save skips the error path. A null playlist, a null or
     * empty filename, or an IOException all fall through to ERROR_SAVING and an error broadcast
     * that may carry a null filename.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            loader = new Playlist.PlaylistLoader(playlist);

            if (loader != null) {
                try {
                    loader.save(this, filename);
                    setStatus(PlaylistStatus.SAVED);
                    broadcastPlaylistSaved(filename);
                    return;

                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }
    
    /**
     * The field is updated before the preference, and commit writes synchronously, so getStatus
     * sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        saveStatusPref("STATUS", status);
    }
    
    private void broadcastPlaylistSaved(String filename) {
        Intent intent = new Intent();
        intent.setAction(ACTION_PLAYLIST_SAVED);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(intent);
    }
    
    private void saveStatusPref(String name, PlaylistStatus value) {
        SharedPreferences prefs = getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);

        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();

            if (editor != null) {
                editor.putString(name, value.name());
                editor.commit();
            }
        }
    }
    
    /**
     * The broadcast reports the current status field as the reason, so each caller sets the status
     * first.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());

        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }

        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }
    
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }
    
    static boolean isExpanding(ContextWrapper context) {
        return (getStatus(context) == PlaylistStatus.EXPANDING);
    }
    
    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING);
    }
    
    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = getStatus(context);
        return (status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING);
    }
    
    @Override
    public void onCreate() {
        super.onCreate();
        // onHandleIntent runs only after onCreate, so every broadcast sees this manager set.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // Cancel loading of playlist, but not while saving.
        if (status != PlaylistStatus.SAVING) {
            // savePlaylist stores its own loader in the same field. The status check keeps that
            // save's loader from being marked cancelled.
            if (loader != null && (loader.isRunning() || loader.isPending())) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }

        if (expander != null && (expander.isRunning() || expander.isPending())) {
            expander.cancel();
        }

        super.onDestroy();
    }
    
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day only when the intent lacks the extra; intents from
                // createLoadIntent always carry 0.
                long maxAge = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                
                Playlist playlist = loadPlaylist(filename, maxAge);

                // Cancellation is checked before the null result, because loadPlaylist also
                // returns null when cancelled. An expander left cancelled by an earlier request
                // also sends this branch.
                if (cancelled
                        || (loader != null && loader.isCancelled())
                        || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);

                } else if (playlist == null) {
                    Intent localIntent = new Intent();
                    localIntent.setAction(PLAYLIST_NOT_LOADED);
                    localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    localIntent.putExtra(EXTRA_STATUS, status.name());
                    localIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(localIntent);

                } else {
                    if (playlist != null) {
                        Intent localIntent = new Intent();
                        localIntent.setAction(PLAYLIST_LOADED);
                        localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The current playlist is stored before the broadcast, so receivers that
                        // call getCurrentPlaylist get the new one.
                        setCurrentPlaylist(playlist);
                        localIntent.putExtra(EXTRA_FILENAME, filename);
                        localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                        broadcastManager.sendBroadcast(localIntent);
                    }
                }

            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Expansion starts from the playlist left by an earlier load or expand; without
                // one it ends with ERROR_EXPANDING.
                Playlist basePlaylist = getCurrentPlaylist();

                if (basePlaylist == null) {
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                    return;
                }

                String id = basePlaylist.id;
                // The four resource ids default to 0, and each is passed to getStringArray, so
                // callers are expected to supply real array ids.
                int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                int descResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                boolean saveFlag = false;
                Playlist playlist = null;

                // The save flag is read whenever the filename is not the empty string, including
                // when it is null; savePlaylist then ends in ERROR_SAVING.
                if (!"".equals(filename)) {
                    saveFlag = intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                }

                if (cancelled) {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, basePlaylist.id);
                    return;

                } else {
                    Resources res;

                    if (basePlaylist != null && (res = getResources()) != null) {
                        String[] files = null;
                        String[] titles = null;
                        String[] descs = null;
                        String[] trackTypes = null;
                        // The expander takes the base playlist's id, title, creator, info,
                        // description and image, so the built playlist keeps its metadata and adds
                        // the resource tracks.
                        this.expander = new Playlist.PlaylistExpander(basePlaylist.id,
                                basePlaylist.title);

                        if (this.expander != null) {
                            files = res.getStringArray(filesResId);
                            titles = res.getStringArray(titlesResId);
                            descs = res.getStringArray(descResId);
                            trackTypes = res.getStringArray(trackTypesResId);
                            this.expander.creator = basePlaylist.creator;
                            this.expander.info = basePlaylist.info;
                            this.expander.description = basePlaylist.description;
                            this.expander.image = basePlaylist.image;
                            playlist = expander.addTracks(files, titles, descs, trackTypes).build();
                        }
                    }
                }

                // This is the success path only if no expander was made or it was not cancelled
                // while addTracks and build ran.
                if (this.expander == null || !this.expander.isCancelled()) {
                    if (playlist != null) {
                        setStatus(PlaylistStatus.EXPANDED);
                        AudioService.onPlaylistExpanded(playlist);
                        if (playlist != null) {
                            Intent localIntent = new Intent();
                            localIntent.setAction(ACTION_PLAYLIST_EXPANDED);
                            localIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(playlist);
                            localIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(localIntent);
                        }
                        // The save runs after the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED before PLAYLIST_SAVED or a save error.
                        if (saveFlag) {
                            savePlaylist(playlist, filename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, id);
                    }

                } else {
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, id);
                    return;
                }

            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // Saves the static current playlist. If none was loaded or expanded, savePlaylist
                // reports ERROR_SAVING.
                savePlaylist(getCurrentPlaylist(), intent.getStringExtra(EXTRA_FILENAME));

            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand.
            }
        }
    }
    
    /**
     * Runs on the main thread as soon as an intent arrives, so a CANCEL reaches the loader or
     * expander while an earlier intent is still in onHandleIntent. The intent is still handed to
     * super and queued, where onHandleIntent does nothing with it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            // Cancelling...
            cancelled = true;

            if (loader != null) {
                loader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }

            if (expander != null) {
                expander.cancel();
            }

            // Stopping the service leads to onDestroy, which cancels the loader and expander again
            // if they are still running or pending.
            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }
    
    /**
     * Action names and the preference file name share this prefix. The extras use PARAM_BASE_NAME
     * instead, so the two sets of keys do not share a prefix.
     */
    private static final String PACKAGE_ACTION_PREFIX = "com.renvolor.djharusnyaaku.Audioplayer_1607048001_5db8ccac5b.";
    private static final String PARAM_BASE_NAME = "com.renvolor.djharusnyaaku.";

    private static final String PREF_NAME = PACKAGE_ACTION_PREFIX + "PlaylistManager";

    private static final String ACTION_LOAD = PACKAGE_ACTION_PREFIX + "PlaylistManager.action.LOAD";
    private static final String ACTION_SAVE = PACKAGE_ACTION_PREFIX + "PlaylistManager.action.SAVE";
    private static final String ACTION_EXPAND = PACKAGE_ACTION_PREFIX + "PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = PACKAGE_ACTION_PREFIX + "PlaylistManager.action.CANCEL";

    public static final String EXTRA_STATUS = PARAM_BASE_NAME + "PlaylistManager.extra.STATUS";
    private static final String EXTRA_FILENAME = PARAM_BASE_NAME + "PlaylistManager.extra.FILENAME";
    private static final String EXTRA_MAX_AGE_MILLISECS = PARAM_BASE_NAME + "PlaylistManager.extra.MAX_AGE_MILLISECS";
    private static final String EXTRA_SAVE_AFTER_EXPANDING = PARAM_BASE_NAME + "PlaylistManager.extra.SAVE_AFTER_EXPANDING";
    public static final String EXTRA_PLAYLIST_ID = PARAM_BASE_NAME + "PlaylistManager.extra.PLAYLIST_ID";
    public static final String EXTRA_FILES_RES_ID = PARAM_BASE_NAME + "PlaylistManager.extra.FILES_RES_ID";
    public static final String EXTRA_TITLES_RES_ID = PARAM_BASE_NAME + "PlaylistManager.extra.TITLES_RES_ID";
    public static final String EXTRA_DESCRIPTIONS_RES_ID = PARAM_BASE_NAME + "PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    public static final String EXTRA_TRACK_TYPES_RES_ID = PARAM_BASE_NAME + "PlaylistManager.extra.TRACK_TYPES_RES_ID";

    /**
     * Broadcast actions sent through LocalBroadcastManager, so receivers must register with that
     * same manager to get them.
     */
    private static final String ACTION_PLAYLIST_SAVED = PACKAGE_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_SAVED";
    public static final String ACTION_ERROR = PACKAGE_ACTION_PREFIX + "PlaylistManager.broadcast.ERROR";
    public static final String PLAYLIST_LOADED = PACKAGE_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_LOADED";
    public static final String PLAYLIST_NOT_LOADED = PACKAGE_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    public static final String ACTION_PLAYLIST_EXPANDED = PACKAGE_ACTION_PREFIX + "PlaylistManager.broadcast.PLAYLIST_EXPANDED";

}
