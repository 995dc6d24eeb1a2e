/*
 * Drives the five player screens end to end under Robolectric. Each test writes a three-track
 * playlist to the screen's file, starts the activity and lets Host deliver the service intents it
 * sent, then lays out the track list so rows exist. It then clicks or long-presses rows and waits
 * through Host.settleUntil for playback, toasts or dialogs. Tracks point at a fresh TestServer for
 * each test, and ShadowMediaPlayer and ShadowMediaMetadataRetriever are primed per location so
 * playback and tag reading resolve.
 */
package com.renvolor.djharusnyaaku;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.media.MediaMetadataRetriever;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.util.Arrays;
import java.util.List;

/** The five player screens, as a user opens them, taps and long-presses their tracks. */
@RunWith(RobolectricTestRunner.class)
public class PlayerScreensTest {
    /**
     * The order matters: the track-info tests take subList(1, 5), which leaves out
     * Audioplayer_1607045932_77366af85c.
     */
    static final List<Class<? extends AudioplayerActivity>> SCREENS = Arrays.asList(
            Audioplayer_1607045932_77366af85c.class, Audioplayer_1607047090_db260a5714.class,
            Audioplayer_1607048001_5db8ccac5b.class, Audioplayer_1607049041_3559b68e5d.class,
            Audioplayer_1607049958_1da1e6e948.class);

    private final Application app = RuntimeEnvironment.getApplication();
    private Host host;
    private TestServer server;

    @Before
    public void setUp() throws Exception {
        // A new Host clears the app's static playlists and broadcast manager left over from the
        // previous test.
        host = new Host();
        server = new TestServer();
    }

    @After
    public void tearDown() {
        // Closing also releases any request held on a /slow/ path, so no handler stays blocked.
        server.close();
    }

    /**
     * The path prefix decides what TestServer answers: /audio/ gives 20000 bytes of audio/mpeg,
     * and /missing/ gives 404.
     */
    private AudioItem track(String title, String path, String type) {
        AudioItem item = new AudioItem();
        item.title = title;
        item.url = server.url(path);
        item.description = title + " notes";
        item.type = type;
        return item;
    }

    /** Saves the screen's playlist with served tracks, opens the screen and lets it load. */
    private AudioplayerActivity open(Class<? extends AudioplayerActivity> screen) throws Exception {
        // Positions are fixed for the tests: 0 is served audio, 1 answers 404 and 2 is a stream.
        Playlist playlist = new Playlist("served", "Served");
        playlist.tracks.add(track("Opening", "/audio/opening.mp3", "file"));
        playlist.tracks.add(track("Gone", "/missing/gone.mp3", "file"));
        playlist.tracks.add(track("Live", "/audio/live", AudioItem.TYPE_STREAM));
        // The file name comes from the class name, so Audioplayer_1607048001_5db8ccac5b reads
        // playlist_1607048001_5db8ccac5b.xspf, the file the screen itself writes when none exists.
        String id = screen.getSimpleName().substring("Audioplayer_".length());
        new Playlist.PlaylistLoader(playlist).save(app, "playlist_" + id + ".xspf");
        return start(screen);
    }

    private AudioplayerActivity start(Class<? extends AudioplayerActivity> screen) {
        // setup() runs create, start and resume. settle then delivers the playlist-service intents
        // the screen started, so the list is filled before it is measured.
        AudioplayerActivity activity = Robolectric.buildActivity(screen).setup().get();
        host.settle();
        RecyclerView list = activity.findViewById(R.id.track_list);
        // RecyclerView holds no view holders until it is measured and laid out, and row() depends
        // on them. A fixed 1080x1920 size leaves room for all three rows.
        list.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        list.layout(0, 0, 1080, 1920);
        return activity;
    }

    private static View row(AudioplayerActivity activity, int position) {
        RecyclerView list = activity.findViewById(R.id.track_list);
        return list.findViewHolderForAdapterPosition(position).itemView;
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    private String played() {
        AudioService service = host.service(AudioService.class);
        // Gives the URL or file path AudioService is playing, or null while nothing plays, so
        // waits can compare it with the tapped track's location.
        return service.player != null && service.player.isPlaying() ? service.currentUrl : null;
    }

    /** Long-presses the row and picks the action with the given label. */
    private void longPress(AudioplayerActivity activity, int position, int action) {
        row(activity, position).performLongClick();
        // The long click opens a list dialog, and the entry is picked by its label, so the test
        // does not depend on the menu's order.
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        CharSequence[] items = shadowOf(menu).getItems();
        shadowOf(menu).clickOnItem(Arrays.asList(items).indexOf(activity.getString(action)));
        // settle runs whatever service work the chosen action started, such as a download, before
        // the caller checks the row.
        host.settle();
    }

    @Test
    public void eachScreenShowsItsPlaylistAndPlaysATappedTrack() throws Exception {
        String url = server.url("/audio/opening.mp3");
        // MediaInfo takes a 60000 ms duration and zero preparation delay, so ShadowMediaPlayer can
        // prepare and play this URL at once.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(url), new ShadowMediaPlayer.MediaInfo(60000, 0));
        for (Class<? extends AudioplayerActivity> screen : SCREENS) {
            AudioplayerActivity activity = open(screen);
            assertEquals("Opening", text(row(activity, 0), R.id.track_title));
            assertEquals("Live", text(row(activity, 2), R.id.track_title));

            row(activity, 0).performClick();
            // Playback is set up off the main thread, so the test keeps delivering intents until
            // AudioService reports this URL playing.
            host.settleUntil(() -> url.equals(played()));

            row(activity, 1).performClick();
            // Row 1 points at a /missing/ path, which the server answers with 404, so the expected
            // toast carries both that code and the URL.
            host.settleUntil(() -> ShadowToast.showedToast(
                    activity.getString(R.string.track_server_error, 404, server.url("/missing/gone.mp3"))));
            // Host keeps a single AudioService for the whole loop, so it is torn down before the
            // next screen plays its own track.
            host.service(AudioService.class).onDestroy();
        }
    }

    @Test
    public void aScreenWithNoSavedPlaylistBuildsItFromTheArrays() {
        // No playlist file was written here, so the screen must build its tracks from the resource
        // arrays and save them under its own file name.
        AudioplayerActivity activity = start(Audioplayer_1607048001_5db8ccac5b.class);
        String[] titles = app.getResources().getStringArray(R.array.track_titles);
        assertEquals(titles[1], text(row(activity, 1), R.id.track_title));
        assertTrue(app.getFileStreamPath("playlist_1607048001_5db8ccac5b.xspf").exists());
        activity.finish();
    }

    private String info(AudioplayerActivity activity, int position) {
        longPress(activity, position, R.string.action_track_info);
        // Track info arrives on a worker thread. The wait ends only once the latest dialog carries
        // a message, which the item-list menu dialog does not.
        host.settleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
                && shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage() != null);
        return shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString();
    }

    @Test
    public void trackInfoShowsTheTagsOfTheTrack() throws Exception {
        // The tags are registered for the served URL of track 0 only, so track 1 stays untagged
        // for the next test.
        DataSource opening = DataSource.toDataSource(server.url("/audio/opening.mp3"));
        ShadowMediaMetadataRetriever.addMetadata(opening, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Harus");
        ShadowMediaMetadataRetriever.addMetadata(opening, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Nights");
        ShadowMediaMetadataRetriever.addMetadata(opening, MediaMetadataRetriever.METADATA_KEY_GENRE, "House");
        ShadowMediaMetadataRetriever.addMetadata(opening, MediaMetadataRetriever.METADATA_KEY_YEAR, "2020");
        for (Class<? extends AudioplayerActivity> screen : SCREENS.subList(1, 5)) {
            String text = info(open(screen), 0);
            // Title, artist and album must come first, one per line, in that order.
            assertTrue(text, text.startsWith("Title: Opening\nArtist: Harus\nAlbum: Nights\n"));
            assertTrue(text, text.contains("Genre: House") || text.contains("Year: 2020"));
        }
    }

    @Test
    public void trackInfoOfAnUntaggedTrackLeavesTheTagsBlank() throws Exception {
        for (Class<? extends AudioplayerActivity> screen : SCREENS.subList(1, 5)) {
            String text = info(open(screen), 1);
            // Track 1 has no registered metadata, so only its title is expected and no Artist line
            // appears.
            assertTrue(text, text.startsWith("Title: Gone"));
            assertFalse(text, text.contains("Artist"));
        }
    }

    @Test
    public void aStreamShowsTitleAndLocationOnly() throws Exception {
        AudioplayerActivity activity = open(Audioplayer_1607049041_3559b68e5d.class);
        // For a stream, the whole message is exactly a title line and a location line, with no
        // tags.
        assertEquals("Title: Live\nLocation: " + server.url("/audio/live"), info(activity, 2));
    }

    @Test
    public void anUnreadableTrackTellsTheUser() throws Exception {
        // Registering an exception for the 404 track makes the metadata retriever throw when the
        // screen reads that track.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(server.url("/missing/gone.mp3")),
                new IllegalArgumentException("unreadable"));
        for (Class<? extends AudioplayerActivity> screen : SCREENS.subList(1, 5)) {
            AudioplayerActivity activity = open(screen);
            // Clears the toasts shown while the screen opened, so showedToast sees only the info
            // attempt.
            ShadowToast.reset();
            longPress(activity, 1, R.string.action_track_info);
            host.settleUntil(() -> ShadowToast.showedToast(activity.getString(R.string.unable_to_get_track_info)));
        }
    }

    @Test
    public void aTrackDownloadedFromTheScreenPlaysFromItsFile() throws Exception {
        AudioplayerActivity activity = open(Audioplayer_1607047090_db260a5714.class);
        longPress(activity, 0, R.string.action_download);
        // The settle inside longPress has already run the download, so the row's state is checked
        // with no further wait.
        assertEquals(activity.getString(R.string.state_downloaded), text(row(activity, 0), R.id.track_state));
        String path = activity.tracks.get(0).path;
        // The saved file must hold all 20000 bytes that TestServer sends for /audio/ paths.
        assertEquals(TestServer.SIZE, new File(path).length());

        // Once downloaded, the track plays from its local path, so media info is registered for
        // the path rather than the URL.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(path), new ShadowMediaPlayer.MediaInfo(60000, 0));
        row(activity, 0).performClick();
        host.settleUntil(() -> path.equals(played()));
        assertTrue(info(activity, 0).contains("File: " + path));

        longPress(activity, 0, R.string.action_delete_download);
        // The file is deleted on a worker thread; once it is gone, one more settle lets the screen
        // refresh the row.
        host.settleUntil(() -> !new File(path).exists());
        host.settle();
        assertEquals("", text(row(activity, 0), R.id.track_state));
        // Deleting resets the track's path to the empty string rather than null.
        assertEquals("", activity.tracks.get(0).path);

        longPress(activity, 1, R.string.action_download);
        // Downloading the 404 track marks row 1 with the error state and toasts the status code
        // and the URL.
        assertEquals(activity.getString(R.string.state_error), text(row(activity, 1), R.id.track_state));
        assertEquals(activity.getString(R.string.download_failed_status, 404, server.url("/missing/gone.mp3")),
                ShadowToast.getTextOfLatestToast());
    }
}
