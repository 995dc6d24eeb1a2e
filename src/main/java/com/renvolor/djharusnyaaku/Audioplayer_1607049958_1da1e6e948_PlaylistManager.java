/*
 * Runs playlist work on a background worker: loading a playlist file, expanding the loaded
 * playlist with tracks from string-array resources, and saving a playlist to a file, each chosen
 * by the intent action. Every step records a PlaylistStatus in a field and in shared preferences,
 * so other components can poll it through the static helpers without binding to the service.
 * Results go out as local broadcasts (loaded, not loaded, expanded, saved, error), and the current
 * playlist lives in a static field shared by all instances and the static accessors. A CANCEL
 * intent is acted on at once from onStartCommand, and the worker checks the shared cancel flags
 * after each long step. EXPAND needs a playlist already stored by a LOAD or by setLoadedPlaylist.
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

public class Audioplayer_1607049958_1da1e6e948_PlaylistManager extends IntentService {

    public Audioplayer_1607049958_1da1e6e948_PlaylistManager() {
        super(Audioplayer_1607049958_1da1e6e948_PlaylistManager.class.getSimpleName());
    }

    private LocalBroadcastManager broadcaster;
    /**
     * Static, so it outlives each service instance and is what getLoadedPlaylist, EXPAND and SAVE
     * read; it is replaced on a successful load or expansion.
     */
    private static Playlist loadedPlaylist;

    /**
     * Volatile because the main thread writes cancel state into these from onStartCommand and
     * onDestroy while the worker thread uses them.
     */
    private volatile Playlist.PlaylistExpander playlistExpander;
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile        PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set only by a CANCEL intent and never reset in this class, so it stays set for the rest of
     * this instance's life.
     */
    private volatile boolean                                               cancelled;

    /**
     * Matches the prefix of the action and broadcast names used here, but not of the extra keys,
     * which use a shorter prefix.
     */
    public static String getKeyPrefix() {
        return "com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.";
    }

    static Intent createLoadIntent( Context context, String filename) {
        Intent intent = new Intent("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.action.LOAD", null, context, Audioplayer_1607049958_1da1e6e948_PlaylistManager.class);
        intent.putExtra("com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME", filename);
        // A max age of 0 turns off the staleness check in loadPlaylist; without this extra,
        // onHandleIntent would use its 24-hour default.
        intent.putExtra("com.renvolor.djharusnyaaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
        return intent;
    }

    /**
     * Returns null when the file is stale, missing, unreadable or cancelled; status says which. If
     * the loader cancels without an exception, status stays LOADING for the caller to set.
     */
    private Playlist loadPlaylist(final String filename, final long maxAgeMilliSeconds) {

        Playlist playlist = null;

        if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {

            try {
                // The time is taken before opening, so a slow open makes the file look slightly
                // younger, not older.
                long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
                    long fileAgeMilliSeconds            = currentTime - playlistLoader.timestamp;
                    // Stale when the check is on and the age is negative or above the limit; e.g.
                    // a limit of 86,400,000 ms with a file written 25 hours ago gives 90,000,000 >
                    // 86,400,000, so STALE and null. A timestamp in the future gives a negative
                    // age and is also stale.
                    if (maxAgeMilliSeconds > 0L && (fileAgeMilliSeconds < 0L || fileAgeMilliSeconds > maxAgeMilliSeconds)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService is told before the playlist is returned; onHandleIntent
                        // stores it and broadcasts afterwards.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                } else if (playlistLoader.hasFailed()) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                }
            } catch (FileNotFoundException fnfe) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return playlist;
    }

    /**
     * Reads what setStatus last committed; gives UNKNOWN when nothing has been stored yet.
     */
    static PlaylistStatus readStatus( ContextWrapper wrapper) {

        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences pref = wrapper.getSharedPreferences("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null && pref.contains(APP_PREFS_KEY_STATUS)) {
            status       = PlaylistStatus.valueOf(pref.getString(APP_PREFS_KEY_STATUS, PlaylistStatus.UNKNOWN.name()));
        }

        return status;
    }

    static boolean isExpanding( ContextWrapper wrapper) {
        return readStatus(wrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding( ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding( ContextWrapper wrapper) {
        PlaylistStatus status = readStatus(wrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getLoadedPlaylist() {
        return loadedPlaylist;
    }

    /**
     * Lets other code supply the base playlist for a later EXPAND or SAVE without a LOAD.
     */
    static void setLoadedPlaylist(Playlist loaded) {
        loadedPlaylist  = loaded;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // Must be set before any intent is handled, because every broadcast goes through it.
        broadcaster     = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand( Intent intent, int flags, int startId) {
        // Cancel the running work right away instead of waiting for onHandleIntent().
        if (intent != null) {
            String action   = intent.getAction();
            // onStartCommand runs on the main thread while onHandleIntent runs queued intents one
            // at a time on the worker, so only here can CANCEL reach the running job. Flagging the
            // loader, the expander and the shared flag lets the worker notice at its next check.
            if ("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.action.CANCEL".equals(action)) {
                cancelled       = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
                }
                if (playlistExpander != null) {
                    playlistExpander.cancel();
                }

                stopSelf();
            }
        }

        // The CANCEL intent is still queued to the worker, where it reaches the empty CANCEL
        // branch.
        return super.onStartCommand( intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // A write in progress is left to finish so the file is not cut short; an expansion is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) { // Don't cancel the saving process.
            if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
                playlistLoader.state = Playlist.PlaylistLoader.LoadState.CANCELLED;
            }
        }
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }

        super.onDestroy();
    }

    @Override
    protected void onHandleIntent( Intent intent) {

        if (intent != null) {
            final String action = intent.getAction( );
            if ("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.action.LOAD".equals(action)) {
                // Recorded before any check, so pollers see LOADING for the whole job, including
                // the case where loadPlaylist leaves it unchanged.
                setStatus( PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME");
                final long   maxAgeMilliSeconds = intent.getLongExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.MAX_AGE_MILLISECS", 24 * 60 * 60 * 1000L);
                // Both null and empty names are refused; the error broadcast then has no FILENAME
                // extra when the name was null.
                if (filename == null || "".equals( filename)) {
                    setStatus( PlaylistStatus.ERROR_LOADING);
                    broadcastError( filename, null);
                } else {
                    Playlist playlist = this.loadPlaylist( filename, maxAgeMilliSeconds);

                    // Cancellation is checked before the null result is read, so a cancelled load
                    // is reported as CANCELLED_LOADING even if a playlist was read.
                    if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (playlistExpander != null && playlistExpander.isCancelled())) {
                        setStatus( PlaylistStatus.CANCELLED_LOADING);
                        broadcastError( filename, null);
                    } else {
                        if ( playlist == null) {
                            // The STATUS extra carries the reason: STALE, NOT_FOUND,
                            // or ERROR_LOADING.
                            Intent notLoadedIntent = new Intent();
                            notLoadedIntent.setAction( "com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
                            notLoadedIntent.addCategory( Intent.CATEGORY_DEFAULT);
                            notLoadedIntent.putExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.STATUS", status.name());
                            notLoadedIntent.putExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME", filename);

                            broadcaster.sendBroadcast(notLoadedIntent);
                        } else {
                            if ( playlist != null) {
                                Intent loadedIntent = new Intent();
                                loadedIntent.setAction( "com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.broadcast.PLAYLIST_LOADED");
                                loadedIntent.addCategory( Intent.CATEGORY_DEFAULT);

                                // Stored before the broadcast so receivers that call
                                // getLoadedPlaylist get the new playlist.
                                loadedPlaylist  = playlist;

                                loadedIntent.putExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME", filename);
                                loadedIntent.putExtra("com.renvolor.djharusnyaaku.PlaylistManager.extra.PLAYLIST_ID", playlist.id);

                                broadcaster.sendBroadcast(loadedIntent);
                            }
                        }
                    }
                }
            } else if ("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.action.EXPAND".equals(action)) {
                setStatus( PlaylistStatus.EXPANDING);
                // Taken once into a local, so a setLoadedPlaylist from another thread during
                // expansion doesn't change the base used here.
                Playlist basePlaylist  = loadedPlaylist;
                if (basePlaylist == null) {
                    setStatus( PlaylistStatus.ERROR_EXPANDING);
                    broadcastError( null, null);
                } else {

                    Playlist expandedPlaylist  = null;
                    // Kept apart so error broadcasts can carry the base ID even when expansion
                    // yields no playlist.
                    final String expandedPlaylistID = basePlaylist.id;
                    // Each resource ID defaults to 0 when its extra is missing.
                    int filesId  = intent.getIntExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILES_RES_ID", 0);
                    int titlesId = intent.getIntExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.TITLES_RES_ID", 0);
                    int descriptionsId = intent.getIntExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
                    int trackTypesId = intent.getIntExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
                    final String filename = intent.getStringExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME");
                    // Only an empty name turns saving off; a null name passes this test, and
                    // savePlaylist then reports ERROR_SAVING.
                    boolean saveAfterExpanding = (!"".equals(filename)) && intent.getBooleanExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false);

                    Resources resources;
                    // A cancel that came before the expansion started ends the job here with no
                    // expander created.
                    if (cancelled) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, basePlaylist.id);
                        return;
                    } else if ((resources = getResources()) != null
                            && (playlistExpander = new Playlist.PlaylistExpander(basePlaylist.id, basePlaylist.title)) != null) {
                        String[] files  = resources.getStringArray( filesId);
                        String[] titles = resources.getStringArray( titlesId);
                        String[] descriptions = resources.getStringArray( descriptionsId);
                        String[] trackTypes = resources.getStringArray( trackTypesId);
                        // The expanded playlist keeps the base playlist's ID, title and metadata;
                        // only tracks are added.
                        playlistExpander.description = basePlaylist.description;
                        playlistExpander.creator     = basePlaylist.creator;
                        playlistExpander.category    = basePlaylist.category;
                        playlistExpander.language    = basePlaylist.language;
                        expandedPlaylist    = playlistExpander.addTracks( files, titles, descriptions, trackTypes).build();
                    }

                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                        setStatus( PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError( null, expandedPlaylistID);
                    } else {
                        if (expandedPlaylist != null) {
                            setStatus( PlaylistStatus.EXPANDED);

                            AudioService.onPlaylistExpanded(expandedPlaylist);

                            if ( expandedPlaylist != null) {
                                Intent expandedIntent = new Intent();
                                expandedIntent.setAction( "com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
                                expandedIntent.addCategory( Intent.CATEGORY_DEFAULT);

                                // Replacing the static playlist means a later SAVE writes the
                                // expanded version, and receivers of the broadcast below already
                                // see it.
                                loadedPlaylist      = expandedPlaylist;

                                expandedIntent.putExtra("com.renvolor.djharusnyaaku.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
                                broadcaster.sendBroadcast(expandedIntent);
                            }

                            if (saveAfterExpanding) {
                                // Runs on the same worker after the expanded broadcast, so
                                // receivers get PLAYLIST_EXPANDED before PLAYLIST_SAVED or an
                                // error.
                                savePlaylist( expandedPlaylist, filename);
                            }
                        } else {
                            setStatus( PlaylistStatus.ERROR_EXPANDING);
                            broadcastError( null, expandedPlaylistID);
                        }
                    }
                }
            } else if ("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.action.SAVE".equals(action)) {
                setStatus( PlaylistStatus.SAVING);
                // Saves whatever the static field holds at this point, which may be null and so
                // end in ERROR_SAVING.
                savePlaylist( loadedPlaylist, intent.getStringExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME"));
            } else if ("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.action.CANCEL".equals(action)) {
                // Handled by onStartCommand().
            }
        }
    }

    /**
     * Synchronous on the worker thread; ends in SAVED with a saved broadcast, or ERROR_SAVING with
     * an error broadcast.
     */
    private void savePlaylist( Playlist savedPlaylist, String filename) {

        if (savedPlaylist == null || filename == null || "".equals(filename)) {
            setStatus( PlaylistStatus.ERROR_SAVING);
            broadcastError( filename, null);
        } else {
            setStatus( PlaylistStatus.SAVING);
            // Reuses the playlistLoader field for writing. onDestroy relies on status SAVING to
            // avoid cancelling it.
            if ((playlistLoader = new Playlist.PlaylistLoader( savedPlaylist)) != null) {
                try {
                    playlistLoader.save(this, filename);
                    setStatus( PlaylistStatus.SAVED);
                    broadcastPlaylistSaved( filename);
                } catch (IOException ioe) {
                    ioe.printStackTrace();
                    setStatus( PlaylistStatus.ERROR_SAVING);
                    broadcastError( filename, null);
                }
            }
        }
    }

    /**
     * Key shared by saveStatus and readStatus in the same preferences file.
     */
    private static final String APP_PREFS_KEY_STATUS = "STATUS";

    /**
     * Must run before broadcastError, which copies the status field into the error intent.
     */
    private void setStatus( PlaylistStatus status) {
        this.status = status;
        saveStatus(APP_PREFS_KEY_STATUS, status);
    }

    private void broadcastPlaylistSaved( String filename) {
        Intent savedIntent = new Intent("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.broadcast.PLAYLIST_SAVED");
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);

        savedIntent.putExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME", filename);
        broadcaster.sendBroadcast(savedIntent);
    }

    private void saveStatus( String key, PlaylistStatus value) {

        SharedPreferences pref          = getSharedPreferences("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager", Context.MODE_PRIVATE);
        if (pref != null) {
            SharedPreferences.Editor ed = pref.edit();
            if (ed != null) {
                ed.putString(key, value.name());
                // commit() writes at once, so a readStatus right after this sees the new value.
                ed.commit();
            }
        }
    }

    /**
     * The STATUS extra holds the status current at the time of the call, so the caller sets the
     * status first; filename and ID are added only when given.
     */
    private void broadcastError( String filename, String playlistID) {
        Intent errorIntent = new Intent("com.renvolor.djharusnyaaku.Audioplayer_1607049958_1da1e6e948.PlaylistManager.broadcast.ERROR");
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.STATUS", status.name());

        if (filename != null) {
            errorIntent.putExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.FILENAME", filename);
        }

        if (playlistID != null) {
            errorIntent.putExtra( "com.renvolor.djharusnyaaku.PlaylistManager.extra.PLAYLIST_ID", playlistID);
        }

        broadcaster.sendBroadcast(errorIntent);
    }
}
