/*
 * Base for the player screens. It fills a two-column track grid from the playlist its subclass's
 * playlist service loads, binds AudioCacheService for per-track download state, and sends taps to
 * playing and long presses to the info and download actions. onCreate registers the receivers
 * before starting the LOAD intent, so the playlist result broadcast has a listener. Playlist
 * broadcasts copy the playlist's tracks into tracks, while cache and downloader broadcasts update
 * progress and redraw the grid. Subclasses supply the playlist service, the track load listener
 * and, where they have them, the info listeners.
 */
package com.renvolor.djharusnyaaku;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Future;

/**
 * What the five player screens share: the track grid, the playlist service's broadcasts, playing
 * and reading a track through TrackLoader, the info dialogs and the bound audio cache. Each
 * Audioplayer_<id> screen joins its own playlist service and listeners to it.
 */
public abstract class AudioplayerActivity extends Activity {
    /**
     * Prefix of the extras that the playlist service's EXPAND action reads.
     */
    private static final String PLAYLIST_EXTRA = "com.renvolor.djharusnyaaku.PlaylistManager.extra.";
    private static final String CACHE_BROADCAST = "com.renvolor.djharusnyaaku.AudioCache.broadcast.";
    private static final String DOWNLOADER_PROGRESS = "com.renvolor.djharusnyaaku.FileDownloader.broadcast.PROGRESS";
    private static final String EXTRA = "com.renvolor.djharusnyaaku.extra.";

    /**
     * Holds the same AudioItem objects as the current playlist, so the path values refresh writes
     * land on the playlist's items too.
     */
    final List<AudioItem> tracks = new ArrayList<>();
    TrackLoader trackLoader;
    /**
     * The pending info load, kept so that cancelling the progress dialog can stop it.
     */
    Future<?> infoRequest;
    /** The text of dialog 2, composed by the screen's composeInfoText. */
    String infoText = "";
    /**
     * Null until the cache service connects and after it disconnects; every use here checks for
     * null first.
     */
    AudioCacheManager cache;
    private TrackAdapter adapter;
    private LocalBroadcastManager broadcastManager;

    /** The screen's playlist service's LOAD intent for the screen's playlist file. */
    abstract Intent createLoadIntent();

    abstract String actionPrefix();

    abstract Playlist currentPlaylist();

    abstract void setCurrentPlaylist(Playlist playlist);

    abstract boolean isLoadingOrExpanding();

    abstract TrackLoader.TrackLoadListener trackLoadListener(AudioItem item);

    /** The message the screen's load listener kept, cleared as it is taken. */
    abstract String takeTrackError();

    /** The screen's track info listeners; null where the screen has none. */
    TrackInfoCallback trackInfoCallback(AudioItem item) {
        return null;
    }

    Runnable noTrackInfo(AudioItem item) {
        return null;
    }

    Runnable trackInfoError() {
        return null;
    }

    /**
     * The class name after the Audioplayer_ prefix, so Audioplayer_1607045932_77366af85c gives
     * 1607045932_77366af85c; every subclass name must carry that prefix.
     */
    final String screenId() {
        return getClass().getSimpleName().substring("Audioplayer_".length());
    }

    /**
     * For that screen this gives playlist_1607045932_77366af85c.xspf.
     */
    final String playlistFilename() {
        return "playlist_" + screenId() + ".xspf";
    }

    /** Plays a loaded track through AudioService, or tells why it can't be played. */
    static void playLoadedTrack(AudioplayerActivity activity, AudioItem item, TrackResult result) {
        // A null result means loading failed; the message the load listener kept is shown, or a
        // generic one when it kept none.
        if (result != null) {
            activity.startService(AudioService.createPlayIntent(activity, result.source, item.title));
        } else {
            String message = activity.takeTrackError();
            Toast.makeText(activity, message != null ? message : activity.getString(R.string.unable_to_play_track),
                    Toast.LENGTH_LONG).show();
        }
    }

    /** Ends the pending track info request. */
    static void cancelInfoRequest(AudioplayerActivity activity) {
        if (activity.infoRequest != null) {
            // Passing false lets a running load finish rather than interrupting it; clearing the
            // field lets a later request start fresh.
            activity.infoRequest.cancel(false);
            activity.infoRequest = null;
        }
    }

    /** Drops the cached info dialog, so that showDialog(2) builds it for the new item. */
    static void removeInfoDialog(AudioplayerActivity activity) {
        // showDialog caches dialogs by id, so without this the dialog would keep showing the first
        // item's text.
        activity.removeDialog(2);
    }

    /** Lines "label: value" for the label resources and values given in turn, skipping empty values. */
    final String composeInfo(Object... labelsAndValues) {
        StringBuilder text = new StringBuilder();
        // Steps through label and value pairs and ignores a trailing unpaired element. Example:
        // (R.string.a, "X", R.string.b, "") gives one line, from label a with X, because the empty
        // value is skipped. Each label must be an Integer id of a format string that takes one
        // argument.
        for (int i = 0; i + 1 < labelsAndValues.length; i += 2) {
            Object value = labelsAndValues[i + 1];
            if (value != null && value.toString().length() > 0) {
                text.append(getString((Integer) labelsAndValues[i], value)).append('\n');
            }
        }
        // The trim drops the final newline.
        return text.toString().trim();
    }

    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // No saved playlist exists, so an empty one named after the screen is set, and the
            // same playlist service is asked to build it from the track resource arrays and save
            // it to the screen's file.
            if (action.endsWith("broadcast.PLAYLIST_NOT_LOADED")) {
                setCurrentPlaylist(new Playlist(screenId(), getTitle().toString()));
                // setComponent reuses the load intent's component so the EXPAND reaches the
                // screen's own service.
                startService(new Intent(actionPrefix() + "action.EXPAND")
                        .setComponent(createLoadIntent().getComponent())
                        .putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.track_files)
                        .putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.track_titles)
                        .putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                        .putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                        .putExtra(PLAYLIST_EXTRA + "FILENAME", playlistFilename())
                        .putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true));
            } else if (currentPlaylist() != null) {
                // On a loaded or expanded playlist, the grid mirrors the service's playlist,
                // provided one is set.
                tracks.clear();
                tracks.addAll(currentPlaylist().tracks);
                refresh();
            }
        }
    };

    private final BroadcastReceiver cacheReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String uri = intent.getStringExtra(EXTRA + "FROM_URI");
            // Progress is applied only to URIs the cache already tracks.
            if (DOWNLOADER_PROGRESS.equals(intent.getAction()) && cache != null && cache.isTracked(uri)) {
                long total = intent.getLongExtra(EXTRA + "TOTAL_BYTES", 0);
                long done = intent.getLongExtra(EXTRA + "PROGRESS_BYTES", 0);
                // Gives the percentage done, so 30 of 120 bytes gives 25. Multiplying as long
                // avoids overflow, and an unknown total of 0 gives 0 rather than a division by
                // zero.
                cache.setItemProgress(uri, total > 0 ? (int) (done * 100 / total) : 0);
            }
            // An ERROR broadcast without ERROR_MESSAGE falls back to FILE, and a toast appears
            // only for ERROR actions that carry text.
            String message = intent.getStringExtra(EXTRA + "ERROR_MESSAGE");
            if (message == null) {
                message = intent.getStringExtra(EXTRA + "FILE");
            }
            if (intent.getAction().endsWith("ERROR") && message != null && message.length() > 0) {
                Toast.makeText(AudioplayerActivity.this, message, Toast.LENGTH_LONG).show();
            }
            // Every broadcast received here, plain status changes included, redraws the grid.
            refresh();
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            cache = ((LocalBinder<AudioCacheService>) binder).getService();
            // Each screen selects its own cache file, such as audio_cache_1607045932_77366af85c,
            // before the first redraw reads the cache.
            cache.selectFile("audio_cache_" + screenId());
            refresh();
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.audioplayer);
        trackLoader = new TrackLoader(this);
        RecyclerView list = findViewById(R.id.track_list);
        list.setLayoutManager(new ColumnGridLayoutManager(this, 2));
        adapter = new TrackAdapter();
        list.setAdapter(adapter);

        broadcastManager = LocalBroadcastManager.getInstance(this);
        IntentFilter playlistFilter = new IntentFilter();
        // Only the prefix of this screen's playlist service is listened to, so broadcasts carrying
        // other prefixes are not received.
        for (String broadcast : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED"}) {
            playlistFilter.addAction(actionPrefix() + "broadcast." + broadcast);
        }
        playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
        IntentFilter cacheFilter = new IntentFilter(DOWNLOADER_PROGRESS);
        for (String broadcast : new String[]{"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE",
                "DELETED", "LOADED", "ERROR"}) {
            cacheFilter.addAction(CACHE_BROADCAST + broadcast);
        }
        cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

        // Binding and loading run side by side, and refresh copes with either finishing first
        // because it treats an unbound cache as having no files.
        bindService(new Intent(this, AudioCacheService.class), cacheConnection, BIND_AUTO_CREATE);
        startService(createLoadIntent());
    }

    @Override
    protected void onDestroy() {
        broadcastManager.unregisterReceiver(playlistReceiver);
        broadcastManager.unregisterReceiver(cacheReceiver);
        unbindService(cacheConnection);
        trackLoader.shutdown();
        // CANCEL is sent only when the screen is really closing and its service is busy, so a
        // configuration change does not stop a load.
        if (isFinishing() && isLoadingOrExpanding()) {
            startService(new Intent(actionPrefix() + "action.CANCEL").setComponent(createLoadIntent().getComponent()));
        }
        super.onDestroy();
    }

    /** Takes each track's downloaded file from the cache and redraws the rows. */
    void refresh() {
        for (AudioItem item : tracks) {
            // An item gets a path only when the cache is bound and holds a file for it; otherwise
            // the path is reset to empty.
            item.path = cache != null && cache.hasCachedFile(item.url) ? cache.getCachePath(item.url) : "";
        }
        adapter.notifyDataSetChanged();
    }

    void play(AudioItem item) {
        trackLoader.load(item, trackLoadListener(item));
    }

    void showTrackInfo(AudioItem item) {
        // A stream track skips loading and runs the screen's noTrackInfo; any other track shows
        // progress dialog 3 while the loader reads its info.
        if (AudioItem.TYPE_STREAM.equals(item.type)) {
            noTrackInfo(item).run();
        } else {
            showDialog(3);
            infoRequest = trackLoader.loadInfo(item, trackInfoCallback(item), trackInfoError());
        }
    }

    /** The long-press actions: track info where the screen has it, and the download actions. */
    void showActions(final AudioItem item) {
        // Screens without info listeners get no track info entry, which moves the other entries up
        // by one.
        final boolean hasInfo = trackInfoCallback(item) != null;
        List<String> labels = new ArrayList<>();
        if (hasInfo) {
            labels.add(getString(R.string.action_track_info));
        }
        labels.add(getString(R.string.action_download));
        labels.add(getString(R.string.action_cancel_download));
        labels.add(getString(R.string.action_delete_download));
        new AlertDialog.Builder(this)
                .setTitle(item.title)
                .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                    // Maps the list position to a fixed action, so without info, which 0 means
                    // download (1) and which 2 means delete (3).
                    int action = hasInfo ? which : which + 1;
                    if (action == 0) {
                        showTrackInfo(item);
                    } else if (cache == null) {
                        // Track info works without the cache, but the download actions need it.
                        Toast.makeText(this, R.string.cache_unavailable, Toast.LENGTH_LONG).show();
                    } else if (action == 1) {
                        cache.download(item.url);
                    } else if (action == 2) {
                        cache.cancelDownload(item.url);
                    } else {
                        cache.deleteCache(item.url);
                    }
                    refresh();
                })
                .show();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        if (id == 3) {
            ProgressDialog progress = new ProgressDialog(this);
            progress.setMessage(getString(R.string.reading_track_info));
            progress.setIndeterminate(true);
            // Cancelling the progress dialog cancels the pending info request.
            progress.setOnCancelListener(dialog -> cancelInfoRequest(this));
            return progress;
        }
        if (id == 2) {
            // The message is fixed when the dialog is first built, which is why removeInfoDialog
            // must run before new text is shown.
            return new AlertDialog.Builder(this)
                    .setTitle(R.string.action_track_info)
                    .setMessage(infoText)
                    .setPositiveButton(android.R.string.ok, null)
                    .create();
        }
        return super.onCreateDialog(id);
    }

    /** The row's cache state: queued, downloading with progress, downloaded or failed. */
    String cacheState(AudioItem item) {
        if (cache == null) {
            return "";
        }
        CacheItem cached = cache.getCacheItem(item.url);
        // QUEUED, DOWNLOADING and ERROR are shown whether or not a file exists; any other status
        // shows downloaded only when a file is cached.
        switch (cached.status) {
            case QUEUED:
                return getString(R.string.state_queued);
            case DOWNLOADING:
                // Progress 25, for example, fills 25 into the downloading text.
                return getString(R.string.state_downloading, cached.progress);
            case ERROR:
                return getString(R.string.state_error);
            default:
                return cache.hasCachedFile(item.url) ? getString(R.string.state_downloaded) : "";
        }
    }

    final class TrackAdapter extends RecyclerView.Adapter<TrackHolder> {
        @Override
        public TrackHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            return new TrackHolder(LayoutInflater.from(parent.getContext()).inflate(R.layout.track_row, parent, false));
        }

        @Override
        public void onBindViewHolder(TrackHolder holder, int position) {
            final AudioItem item = tracks.get(position);
            holder.title.setText(item.title);
            holder.state.setText(cacheState(item));
            holder.itemView.setOnClickListener(view -> play(item));
            // Returning true consumes the long press, so the click listener does not also play the
            // track.
            holder.itemView.setOnLongClickListener(view -> {
                showActions(item);
                return true;
            });
        }

        @Override
        public int getItemCount() {
            return tracks.size();
        }
    }

    /**
     * Holds the row's two text views so that binding skips repeated lookups.
     */
    static final class TrackHolder extends RecyclerView.ViewHolder {
        final TextView title;
        final TextView state;

        TrackHolder(View view) {
            super(view);
            title = view.findViewById(R.id.track_title);
            state = view.findViewById(R.id.track_state);
        }
    }
}
