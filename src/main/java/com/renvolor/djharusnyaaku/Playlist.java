/*
 * Stores a playlist's details and tracks and converts them to and from XSPF XML. write emits the
 * core details as elements and the rest as meta elements keyed by rel, and parse maps the same
 * names back onto fields. PlaylistLoader copies a file from the app's files folder into memory in
 * open, parses it in read and writes its playlist with save. It reports progress through a
 * volatile state that another thread may set to CANCELLED. PlaylistExpander is itself a playlist,
 * filled from parallel arrays under its own cancellable state.
 */
package com.renvolor.djharusnyaaku;

import android.content.Context;
import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlSerializer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist, kept as an XSPF file in the app's files folder.
 */
public class Playlist {
    /**
     * parse checks this namespace only on the root element; child elements are matched by local
     * name alone.
     */
    private static final String NS = "http://xspf.org/ns/0/";

    /**
     * Fields default to empty strings, and parse overwrites only those whose elements it finds, so
     * a missing element keeps the default.
     */
    public String id = "";
    public String title = "";
    public List<AudioItem> tracks = new ArrayList<>();
    public String creator = "";
    public String description = "";
    public String creationDate = "";
    public String link = "";
    public String info = "";
    public String image = "";
    public String version = "";
    public String category = "";
    public String language = "";
    /**
     * The flags and startIndex travel as meta text, for example true as "true" and 3 as "3", and
     * are read back by Boolean.parseBoolean and Integer.parseInt.
     */
    public boolean shuffle;
    public boolean continuous;
    public boolean repeat;
    public int startIndex;

    public Playlist(String id, String title) {
        this.id = id;
        this.title = title;
    }

    /**
     * Opens a saved playlist file, then reads it, or writes a playlist to one.
     */
    public static class PlaylistLoader {
        /**
         * This class never sets CANCELLED itself; another thread assigns it through the public
         * state field.
         */
        public enum LoadState { PENDING, RUNNING, DONE, FAILED, CANCELLED }

        public volatile LoadState state = LoadState.PENDING;
        /** The file's last-modified time, known after open. */
        public long timestamp;
        /**
         * Set by the second constructor or replaced by what read parses; save writes whichever is
         * held.
         */
        private Playlist playlist;
        private byte[] content;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * A name that is not an existing regular file sets FAILED and throws; on success state
         * stays RUNNING until read finishes it.
         */
        public void open(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            File file = context.getFileStreamPath(filename);
            if (!file.isFile()) {
                state = LoadState.FAILED;
                throw new FileNotFoundException(file.getPath());
            }
            timestamp = file.lastModified();
            try (InputStream in = new FileInputStream(file)) {
                content = new byte[(int) file.length()];
                int read = 0;
                // One read call may return fewer bytes than asked for, so the loop fills the
                // buffer in chunks and stops at end of stream or once state turns CANCELLED.
                while (read < content.length && state != LoadState.CANCELLED) {
                    int n = in.read(content, read, content.length - read);
                    if (n < 0) {
                        break;
                    }
                    read += n;
                }
            }
        }

        /** Parses what open read; null when cancelled. */
        public Playlist read(Context context) throws IOException {
            // Null when cancelled or when open never allocated content, and state is left as it
            // is.
            if (isCancelled() || content == null) {
                return null;
            }
            try {
                playlist = parse(new ByteArrayInputStream(content));
            } catch (XmlPullParserException | RuntimeException e) {
                state = LoadState.FAILED;
                throw new IOException("Not a playlist file", e);
            }
            // A cancel that arrives during parsing keeps CANCELLED, yet the parsed playlist is
            // still returned.
            if (!isCancelled()) {
                state = LoadState.DONE;
            }
            return playlist;
        }

        public void save(Context context, String filename) throws IOException {
            state = LoadState.RUNNING;
            try (OutputStream out = new FileOutputStream(context.getFileStreamPath(filename))) {
                write(playlist, out);
                state = LoadState.DONE;
            } catch (IOException | RuntimeException e) {
                state = LoadState.FAILED;
                // Failures of any kind, including a null playlist on a loader built with no
                // argument and never read, reach the caller as IOException.
                throw e instanceof IOException ? (IOException) e : new IOException(e);
            }
        }

        public boolean isPending() {
            return state == LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == LoadState.RUNNING;
        }

        public boolean isCancelled() {
            return state == LoadState.CANCELLED;
        }

        public boolean hasFailed() {
            return state == LoadState.FAILED;
        }
    }

    /**
     * Builds a playlist from the app's string arrays: one track per entry of the files array.
     */
    public static class PlaylistExpander extends Playlist {
        /**
         * Once this is CANCELLED, addTracks no longer sets RUNNING and build returns null, so the
         * cancellation sticks.
         */
        private volatile Playlist.PlaylistLoader.LoadState state = PlaylistLoader.LoadState.PENDING;

        public PlaylistExpander(String id, String title) {
            super(id, title);
        }

        /**
         * Takes the i-th title, description and type only when those arrays reach that far,
         * otherwise an empty string: three files with two titles give the third track an empty
         * title. The loop checks for a cancel before each track, so the list can end partly
         * filled. Returns this for chaining into build.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions,
                                          String[] trackTypes) {
            if (!isCancelled()) {
                state = PlaylistLoader.LoadState.RUNNING;
            }
            for (int i = 0; i < files.length && !isCancelled(); i++) {
                AudioItem item = new AudioItem();
                item.url = files[i];
                item.title = entry(titles, i);
                item.description = entry(descriptions, i);
                item.type = entry(trackTypes, i);
                tracks.add(item);
            }
            return this;
        }

        /** The expanded playlist, or null once cancelled. */
        public Playlist build() {
            if (isCancelled()) {
                return null;
            }
            state = PlaylistLoader.LoadState.DONE;
            return this;
        }

        public void cancel() {
            state = PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistLoader.LoadState.CANCELLED;
        }

        public boolean isPending() {
            return state == PlaylistLoader.LoadState.PENDING;
        }

        public boolean isRunning() {
            return state == PlaylistLoader.LoadState.RUNNING;
        }

        private static String entry(String[] values, int i) {
            return values != null && i < values.length ? values[i] : "";
        }
    }

    static void write(Playlist p, OutputStream out) throws IOException {
        XmlSerializer xml = Xml.newSerializer();
        xml.setOutput(out, "UTF-8");
        xml.startDocument("UTF-8", null);
        xml.setPrefix("", NS);
        xml.startTag(NS, "playlist").attribute(null, "version", "1");
        text(xml, "identifier", p.id);
        text(xml, "title", p.title);
        text(xml, "creator", p.creator);
        text(xml, "annotation", p.description);
        text(xml, "date", p.creationDate);
        text(xml, "location", p.link);
        text(xml, "info", p.info);
        text(xml, "image", p.image);
        meta(xml, "version", p.version);
        meta(xml, "category", p.category);
        meta(xml, "language", p.language);
        meta(xml, "shuffle", String.valueOf(p.shuffle));
        meta(xml, "continuous", String.valueOf(p.continuous));
        meta(xml, "repeat", String.valueOf(p.repeat));
        meta(xml, "startIndex", String.valueOf(p.startIndex));
        xml.startTag(NS, "trackList");
        // Track children reuse the playlist's element names; parse tells them apart only by
        // whether a track element is open.
        for (AudioItem item : p.tracks) {
            xml.startTag(NS, "track");
            text(xml, "location", item.url);
            text(xml, "title", item.title);
            text(xml, "annotation", item.description);
            meta(xml, "type", item.type);
            meta(xml, "path", item.path);
            xml.endTag(NS, "track");
        }
        xml.endTag(NS, "trackList");
        xml.endTag(NS, "playlist");
        xml.endDocument();
    }

    private static void text(XmlSerializer xml, String tag, String value) throws IOException {
        xml.startTag(NS, tag).text(value == null ? "" : value).endTag(NS, tag);
    }

    private static void meta(XmlSerializer xml, String rel, String value) throws IOException {
        xml.startTag(NS, "meta").attribute(null, "rel", rel).text(value == null ? "" : value).endTag(NS, "meta");
    }

    /**
     * Walks the events flat. A track start tag opens an AudioItem and its end tag adds that item
     * to tracks. Any other start tag is read as a leaf, whose text goes to the open item or,
     * outside a track, to the playlist.
     */
    static Playlist parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        parser.setInput(in, null);
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, NS, "playlist");
        Playlist p = new Playlist("", "");
        AudioItem item = null;
        while (parser.next() != XmlPullParser.END_DOCUMENT) {
            // Tested before the start-tag check because nextText leaves the parser on each leaf's
            // end tag, so the end tags reached here belong to track, trackList or playlist.
            if (parser.getEventType() == XmlPullParser.END_TAG && "track".equals(parser.getName())) {
                p.tracks.add(item);
                item = null;
            }
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            String tag = parser.getName();
            if ("track".equals(tag)) {
                item = new AudioItem();
                continue;
            }
            if ("trackList".equals(tag)) {
                continue;
            }
            // A meta element is keyed by its rel attribute, and any other element by its name.
            String key = "meta".equals(tag) ? parser.getAttributeValue(null, "rel") : tag;
            // An empty element gives empty text; an element that holds child elements makes
            // nextText throw, which read reports as not a playlist.
            String value = parser.nextText();
            if (item != null) {
                switch (key) {
                    case "location": item.url = value; break;
                    case "title": item.title = value; break;
                    case "annotation": item.description = value; break;
                    case "type": item.type = value; break;
                    case "path": item.path = value; break;
                    default: break;
                }
                continue;
            }
            switch (key) {
                case "identifier": p.id = value; break;
                case "title": p.title = value; break;
                case "creator": p.creator = value; break;
                case "annotation": p.description = value; break;
                case "date": p.creationDate = value; break;
                case "location": p.link = value; break;
                case "info": p.info = value; break;
                case "image": p.image = value; break;
                case "version": p.version = value; break;
                case "category": p.category = value; break;
                case "language": p.language = value; break;
                // Only "true" in any letter case gives true; any other text reads as false.
                case "shuffle": p.shuffle = Boolean.parseBoolean(value); break;
                case "continuous": p.continuous = Boolean.parseBoolean(value); break;
                case "repeat": p.repeat = Boolean.parseBoolean(value); break;
                case "startIndex": p.startIndex = Integer.parseInt(value); break;
                default: break;
            }
        }
        return p;
    }
}
