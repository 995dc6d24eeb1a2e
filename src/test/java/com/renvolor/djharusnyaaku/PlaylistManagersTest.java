/*
 * Runs the same tests against each of the five playlist-manager services, whose static methods
 * carry differing names and whose actions use differing prefixes. Static methods are reached by
 * reflection, trying each alternative name. LOAD, EXPAND, SAVE and CANCEL intents are started
 * through the app, so Host.settle delivers them to the real service and idles its queue. A
 * receiver on LocalBroadcastManager collects the result broadcasts, and send hands back the last
 * one of each exchange.
 */
package com.renvolor.djharusnyaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

/** Each of the five playlist services, sent its intents as Android delivers them. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class PlaylistManagersTest {
    /**
     * Extra names share this one prefix for every service; only action and broadcast names use the
     * service's own prefix.
     */
    private static final String EXTRA = "com.renvolor.djharusnyaaku.PlaylistManager.extra.";

    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> services() {
        // The name pattern labels each run with its service class.
        return Arrays.asList(new Object[][]{
                {Audioplayer_1607045932_77366af85c_PlaylistManager.class},
                {Audioplayer_1607047090_db260a5714_PlaylistManager.class},
                {Audioplayer_1607048001_5db8ccac5b_PlaylistManager.class},
                {Audioplayer_1607049041_3559b68e5d_PlaylistManager.class},
                {Audioplayer_1607049958_1da1e6e948_PlaylistManager.class}});
    }

    private final Class<?> service;
    private final Application app = RuntimeEnvironment.getApplication();
    private final List<Intent> broadcasts = new ArrayList<>();
    private Host host;
    private String prefix;

    public PlaylistManagersTest(Class<?> service) {
        this.service = service;
    }

    /**
     * Invokes the first declared method whose name is in names, with a null receiver, so only
     * static methods work here. setAccessible reaches private ones, and when no name matches a
     * NoSuchMethodException lists the names tried.
     */
    private Object call(String[] names, Object... args) throws Exception {
        for (Method method : service.getDeclaredMethods()) {
            if (Arrays.asList(names).contains(method.getName())) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(Arrays.toString(names));
    }

    private Playlist current() throws Exception {
        return (Playlist) call(new String[]{"getLoadedPlaylist", "getCurrentPlaylist"});
    }

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Actions are sent as prefix + "action.X", and broadcasts arrive as prefix +
        // "broadcast.X".
        prefix = (String) call(new String[]{"getKeyPrefix", "getActionPrefix"});
        IntentFilter filter = new IntentFilter();
        for (String name : new String[]{"PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED", "ERROR"}) {
            filter.addAction(prefix + "broadcast." + name);
        }
        // A broadcast matches only if the filter lists every category it carries, so the default
        // category is added for broadcasts that include it.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, filter);
    }

    /**
     * Clearing first leaves only this exchange's broadcasts. If the service broadcasts nothing,
     * reading the last element throws.
     */
    private Intent send(String action, Intent extras) {
        broadcasts.clear();
        // setClass makes the intent explicit, so Host can resolve the service class from its
        // component.
        app.startService(new Intent(prefix + "action." + action).setClass(app, service).putExtras(extras));
        host.settle();
        return broadcasts.get(broadcasts.size() - 1);
    }

    private Intent load(String filename) {
        return send("LOAD", new Intent().putExtra(EXTRA + "FILENAME", filename));
    }

    /**
     * The action is matched by suffix because the prefix differs per service. A null status skips
     * the STATUS extra, which holds the enum constant's name.
     */
    private static void assertBroadcast(String name, PlaylistStatus status, Intent broadcast) {
        assertTrue(broadcast.getAction(), broadcast.getAction().endsWith("broadcast." + name));
        if (status != null) {
            assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
        }
    }

    private void saveSample(String filename) throws Exception {
        // Creator and description are set so that loadReadsASavedPlaylist can check they survive
        // the save and load.
        Playlist playlist = new Playlist("mix-1", "Friday Mix");
        playlist.creator = "DJ";
        playlist.description = "Friday night";
        AudioItem item = new AudioItem();
        item.title = "Opening";
        item.url = "http://127.0.0.1/opening.mp3";
        item.type = "file";
        playlist.tracks.add(item);
        new Playlist.PlaylistLoader(playlist).save(app, filename);
    }

    @Test
    public void loadReadsASavedPlaylist() throws Exception {
        saveSample("friday.xspf");
        Intent loaded = load("friday.xspf");
        assertBroadcast("PLAYLIST_LOADED", null, loaded);
        assertEquals("mix-1", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
        Playlist playlist = current();
        assertEquals("Friday Mix", playlist.title);
        assertEquals("DJ", playlist.creator);
        assertEquals("Friday night", playlist.description);
        assertEquals("http://127.0.0.1/opening.mp3", playlist.tracks.get(0).url);
        assertEquals("file", playlist.tracks.get(0).type);
        // A successful load leaves the stored status at FRESH.
        assertEquals(PlaylistStatus.FRESH, call(new String[]{"getStatus", "readStatus"}, new ContextWrapper(app)));
    }

    @Test
    public void loadRefusesStaleMissingAndUnnamedFiles() throws Exception {
        saveSample("old.xspf");
        // The file is backdated by a minute, so with MAX_AGE_MILLISECS at 1000 it is older than
        // allowed and must be refused as STALE.
        app.getFileStreamPath("old.xspf").setLastModified(System.currentTimeMillis() - 60000);
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.STALE, send("LOAD",
                new Intent().putExtra(EXTRA + "FILENAME", "old.xspf").putExtra(EXTRA + "MAX_AGE_MILLISECS", 1000L)));
        assertBroadcast("PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND, load("missing.xspf"));
        // An empty file name is reported as an ERROR broadcast rather than as NOT_FOUND.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_LOADING, load(""));
    }

    @Test
    public void expandBuildsTheTracksFromTheArraysAndSavesThem() throws Exception {
        // EXPAND works on the playlist held in memory, so an empty one is set first.
        call(new String[]{"setLoadedPlaylist", "setCurrentPlaylist"}, new Playlist("screen", "Screen"));
        send("EXPAND", new Intent()
                .putExtra(EXTRA + "FILES_RES_ID", R.array.track_files)
                .putExtra(EXTRA + "TITLES_RES_ID", R.array.track_titles)
                .putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.track_descriptions)
                .putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.track_types)
                .putExtra(EXTRA + "FILENAME", "screen.xspf")
                .putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true));
        // With SAVE_AFTER_EXPANDING there are two broadcasts, expanded then saved. send returns
        // only the last, so the list itself is read.
        assertEquals(2, broadcasts.size());
        assertBroadcast("PLAYLIST_EXPANDED", null, broadcasts.get(0));
        assertBroadcast("PLAYLIST_SAVED", null, broadcasts.get(1));
        // Expanding also hands the very same Playlist instance to AudioService's static field.
        assertSame(current(), ReflectionHelpers.getStaticField(AudioService.class, "playlist"));

        // The cast makes varargs pass one null argument instead of a null array. Clearing memory
        // means the next checks read back the saved file.
        call(new String[]{"setLoadedPlaylist", "setCurrentPlaylist"}, (Object) null);
        assertBroadcast("PLAYLIST_LOADED", null, load("screen.xspf"));
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        String[] types = app.getResources().getStringArray(R.array.track_types);
        Playlist playlist = current();
        assertEquals("Screen", playlist.title);
        // One track per title entry. Entry 3 checks that titles and types stay aligned by index.
        assertEquals(titles.length, playlist.tracks.size());
        assertEquals(titles[3], playlist.tracks.get(3).title);
        assertEquals(types[3], playlist.tracks.get(3).type);
    }

    @Test
    public void saveWithNothingLoadedFails() {
        // Host cleared the in-memory playlist, so there is nothing to save and the status is
        // ERROR_SAVING.
        assertBroadcast("ERROR", PlaylistStatus.ERROR_SAVING,
                send("SAVE", new Intent().putExtra(EXTRA + "FILENAME", "none.xspf")));
    }

    @Test
    public void loadAfterCancelIsCancelled() throws Exception {
        saveSample("friday.xspf");
        // The CANCEL intent is only recorded here. The load's settle then delivers both in the
        // order started, so the cancel comes first and the load reports CANCELLED_LOADING.
        app.startService(new Intent(prefix + "action.CANCEL").setClass(app, service));
        assertBroadcast("ERROR", PlaylistStatus.CANCELLED_LOADING, load("friday.xspf"));
    }

    @Test
    public void statusQueriesFollowTheStoredStatus() throws Exception {
        // The status lives in shared preferences named after the class with "_PlaylistManager"
        // turned into ".PlaylistManager", under the key STATUS.
        String prefs = service.getName().replace("_PlaylistManager", ".PlaylistManager");
        ContextWrapper context = new ContextWrapper(app);
        // With nothing stored yet, the status reads UNKNOWN.
        assertEquals(PlaylistStatus.UNKNOWN, call(new String[]{"getStatus", "readStatus"}, context));
        for (PlaylistStatus status : PlaylistStatus.values()) {
            // commit() writes synchronously, so the query right after sees the new value.
            app.getSharedPreferences(prefs, Context.MODE_PRIVATE).edit().putString("STATUS", status.name()).commit();
            assertEquals(status, call(new String[]{"getStatus", "readStatus"}, context));
            // EXPANDING counts as both loading and saving, LOADING only as loading, SAVING only as
            // saving, and every other status as neither.
            boolean expanding = status == PlaylistStatus.EXPANDING;
            assertEquals(expanding, call(new String[]{"isExpanding"}, context));
            assertEquals(expanding || status == PlaylistStatus.LOADING,
                    call(new String[]{"isLoading", "isLoadingOrExpanding"}, context));
            assertEquals(expanding || status == PlaylistStatus.SAVING,
                    call(new String[]{"isSaving", "isSavingOrExpanding"}, context));
        }
    }
}
