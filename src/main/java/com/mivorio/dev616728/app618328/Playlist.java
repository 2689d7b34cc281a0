/*
 * Keeps one screen's tracks, the index of the current one and a play order that next and previous
 * walk; that order is a fresh 0..n-1 sequence unless shuffle mode has a shuffled order matching
 * the track count. PlaylistBuilder makes playlists from string arrays, and its create also
 * downloads RSS feeds to turn podcast-feed entries into episode tracks. PlaylistLoader writes a
 * playlist as JSON into the app's files directory and reads it back, with a state that a cancel
 * from another thread freezes.
 */
package com.mivorio.dev616728.app618328;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Random;

/**
 * The tracks of one audio screen, with the current track and the order they play in.
 */
public class Playlist {

    public enum ShuffleMode { SEQUENTIAL, SHUFFLE }

    public enum RepeatMode { OFF, ONE_TRACK, ALL_TRACKS }

    /** How a playlist came to be: AUTOMATIC is built by the app from the screen's resources. */
    public enum LoadMode { AUTOMATIC }

    /** Why the playlist moves on: a user's Next, or the end of a track. */
    public enum AdvanceReason { MANUAL, COMPLETED }

    /**
     * One generator shared by every playlist's shuffle.
     */
    private static final Random random = new Random();

    /** Built from the name, so the same screen's playlist has the same id in every instance. */
    public String playlistId;
    public String title;
    /** The screen's storage name, "folder/name"; the folder holds the screen's asset files. */
    public String name;
    public String folder;
    public String description;
    public String ownerClass;
    public LoadMode loadMode = LoadMode.AUTOMATIC;
    public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
    public RepeatMode repeatMode = RepeatMode.OFF;
    /** The service's state while it plays this playlist, for the rows to show. */
    public AudioService.PlaybackState playerState = AudioService.PlaybackState.Stopped;
    /** The screen's four resource arrays this playlist was built from (0 when none). */
    public int filesSource;
    public int titlesSource;
    public int descriptionsSource;
    public int trackTypesSource;

    private final List<AudioItem> items = new ArrayList<>();
    /** The play order: positions in items, shuffled in SHUFFLE mode. */
    private List<Integer> order = new ArrayList<>();
    /**
     * -1 means no current track; setCurrentIndex keeps it either -1 or a valid position in items.
     */
    private int currentIndex = -1;

    /**
     * True when any track of the screen's arrays is a podcast feed, which must be fetched and
     * expanded into its episodes before the list is complete.
     */
    public static boolean isExpandable(Context context, int typesArrayId, int filesArrayId) {
        Resources resources = context.getResources();
        String[] types = resources.getStringArray(typesArrayId);
        // Only positions present in both arrays are checked: with five types and three files, a
        // feed type at position four is ignored.
        int count = Math.min(types.length, resources.getStringArray(filesArrayId).length);

        for (int i = 0; i < count; i++) {
            if (AudioItem.TrackType.parse(types[i]) == AudioItem.TrackType.PODCAST_FEED) {
                return true;
            }
        }

        return false;
    }

    public int size() {
        return items.size();
    }

    public AudioItem getItem(int index) {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public boolean isValidIndex(int index) {
        return (index >= 0) && (index < items.size());
    }

    public int getCurrentIndex() {
        return currentIndex;
    }

    public void setCurrentIndex(int index) {
        // An out-of-range index clears the current track instead of being kept: 5 on a three-track
        // playlist gives -1.
        currentIndex = isValidIndex(index) ? index : -1;
    }

    public boolean isCurrentIndex(int index) {
        // -1 is never current, so asking about -1 while nothing is current gives false.
        return (index != -1) && (index == currentIndex);
    }

    public int indexOfUri(String uri) {
        for (int i = 0; i < items.size(); i++) {
            // TextUtils.equals counts two nulls as equal, and the first match wins when a uri
            // appears twice.
            if (TextUtils.equals(items.get(i).uri, uri)) {
                return i;
            }
        }

        return -1;
    }

    /** The index of the same track (same uri and title), or -1. */
    public int indexOfItem(AudioItem item) {
        for (int i = 0; i < items.size(); i++) {
            if (AudioItem.areSame(items.get(i), item)) {
                return i;
            }
        }

        return -1;
    }

    public boolean isSamePlaylist(Playlist other) {
        return (other != null) && TextUtils.equals(playlistId, other.playlistId);
    }

    /** True when both play their tracks in the same order. */
    public boolean isSameOrder(Playlist other) {
        // Compares the stored order list even in sequential mode, where next and previous do not
        // use it.
        return (other != null) && (shuffleMode == other.shuffleMode) && order.equals(other.order);
    }

    /** Deals a new play order; the current track stays where it is and plays on from the top. */
    public void shuffle() {
        order = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            order.add(i);
        }

        Collections.shuffle(order, random);

        if (currentIndex != -1) {
            // remove(Integer) removes the value, not the position, and the current track is then
            // put first so the rest plays after it. With four tracks, current 2 and a shuffle of
            // [3,2,0,1], the order becomes [2,3,0,1].
            order.remove(Integer.valueOf(currentIndex));
            order.add(0, currentIndex);
        }
    }

    /**
     * Moves to the track that plays next and returns its index, or -1 when there is none. At the end
     * of a track repeat-one plays it again; past the last track only repeat-all starts over.
     */
    public int next(AdvanceReason reason) {
        if (items.isEmpty()) {
            return -1;
        }

        // Repeat-one replays only at a track's end; a manual Next still moves on to the following
        // track.
        if ((reason == AdvanceReason.COMPLETED) && (repeatMode == RepeatMode.ONE_TRACK) && (currentIndex != -1)) {
            return currentIndex;
        }

        List<Integer> playOrder = playOrder();
        // indexOf gives -1 for a track not in the order, including no current track, so the walk
        // starts at position 0. In sequence [0,1,2] with current 2, position 3 is past the end: -1
        // is returned and the current track is left as it was, unless repeat-all wraps to 0.
        int position = playOrder.indexOf(currentIndex) + 1;

        if (position >= playOrder.size()) {
            if (repeatMode != RepeatMode.ALL_TRACKS) {
                return -1;
            }

            position = 0;
        }

        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    /** Moves to the track played before the current one; the first wraps only with repeat-all. */
    public int previous() {
        if (items.isEmpty()) {
            return -1;
        }

        List<Integer> playOrder = playOrder();
        // With no current track the position is -2, and since currentIndex is -1 the branch below
        // goes to the last track. At the first track without repeat-all the current index comes
        // back unchanged, so Previous replays it rather than stopping.
        int position = playOrder.indexOf(currentIndex) - 1;

        if (position < 0) {
            if ((repeatMode != RepeatMode.ALL_TRACKS) && (currentIndex != -1)) {
                return currentIndex;
            }

            position = playOrder.size() - 1;
        }

        currentIndex = playOrder.get(position);
        return currentIndex;
    }

    private List<Integer> playOrder() {
        // The shuffled order is used only while it has one entry per track; when its size differs,
        // as with a never-shuffled list, the plain sequence is used.
        if ((shuffleMode == ShuffleMode.SHUFFLE) && (order.size() == items.size())) {
            return order;
        }

        List<Integer> sequence = new ArrayList<>();

        for (int i = 0; i < items.size(); i++) {
            sequence.add(i);
        }

        return sequence;
    }

    /**
     * Builds a playlist from a screen's resource arrays or from given arrays. create() also expands
     * every podcast-feed track into the feed's episodes, fetched over HTTP.
     */
    public static class PlaylistBuilder {
        public String playlistId;
        public String title;
        public String name;
        public String description;
        public String ownerClass;
        public LoadMode loadMode = LoadMode.AUTOMATIC;
        public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
        public RepeatMode repeatMode = RepeatMode.OFF;
        public int filesSource;
        public int titlesSource;
        public int descriptionsSource;
        public int trackTypesSource;

        private String[] files = new String[0];
        private String[] titles = new String[0];
        private String[] descriptions = new String[0];
        private String[] trackTypes = new String[0];
        /**
         * Volatile so that cancel() from another thread is seen by the loops in create and
         * fetchEpisodes, and so isRunning sees create start and end.
         */
        private volatile boolean cancelled;
        private volatile boolean running;

        /**
         * Keeps nothing from the context; the caller sets the public fields and supplies arrays
         * through fromResources or withArrays.
         */
        public PlaylistBuilder(Context context) {
        }

        public PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        public PlaylistBuilder fromResources(Context context, int filesId, int titlesId, int descriptionsId, int typesId) {
            Resources resources = context.getResources();
            // The ids are stored so the built playlist records which arrays it came from;
            // getStringArray throws Resources.NotFoundException for an id that names no array.
            filesSource = filesId;
            titlesSource = titlesId;
            descriptionsSource = descriptionsId;
            trackTypesSource = typesId;
            return withArrays(resources.getStringArray(filesId), resources.getStringArray(titlesId),
                    resources.getStringArray(descriptionsId), resources.getStringArray(typesId));
        }

        public PlaylistBuilder withArrays(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            this.files = files;
            this.titles = titles;
            this.descriptions = descriptions;
            this.trackTypes = trackTypes;
            return this;
        }

        /** The playlist as the arrays give it, podcast feeds unexpanded. */
        public Playlist build() {
            Playlist playlist = newPlaylist();

            // The files array sets the track count; a shorter titles, descriptions or types array
            // reads as "" for the missing places, so three files with two titles leave the third
            // untitled.
            for (int i = 0; i < files.length; i++) {
                playlist.items.add(item(i, playlist.folder));
            }

            return finish(playlist);
        }

        /**
         * The playlist with each podcast feed replaced by its episodes; null when a feed cannot be
         * fetched or read, or when cancelled.
         */
        public Playlist create() {
            running = true;

            try {
                Playlist playlist = newPlaylist();

                // Cancellation is checked before each track; a feed already being fetched stops at
                // the parser loop's own check.
                for (int i = 0; (i < files.length) && !cancelled; i++) {
                    AudioItem item = item(i, playlist.folder);

                    if (item.type == AudioItem.TrackType.PODCAST_FEED) {
                        // An exception from one feed abandons the episodes gathered so far from
                        // every track.
                        List<AudioItem> episodes = fetchEpisodes(item.uri);
                        playlist.items.addAll(episodes);

                        // A playlist without a title of its own takes its feed's.
                        if ((playlist.title == null) && !episodes.isEmpty()) {
                            playlist.title = episodes.get(0).album;
                        }
                    } else {
                        playlist.items.add(item);
                    }
                }

                // A cancel arriving at any point yields null, even when every track was already
                // collected; cancelled is never reset, so later calls to create also return null.
                return cancelled ? null : finish(playlist);
            } catch (IOException | XmlPullParserException e) {
                e.printStackTrace();
                return null;
            } finally {
                // Cleared in finally so isRunning reads false after a failure as well.
                running = false;
            }
        }

        public void cancel() {
            cancelled = true;
        }

        public boolean isCancelled() {
            return cancelled;
        }

        public boolean isRunning() {
            return running;
        }

        /** A builder never pauses; kept for the managers that ask. */
        public boolean isPaused() {
            return false;
        }

        private Playlist newPlaylist() {
            Playlist playlist = new Playlist();
            // Name and id fall back to each other: with name null and playlistId "jazz/live", both
            // become "jazz/live" and the folder is "jazz".
            playlist.name = (name != null) ? name : playlistId;
            playlist.playlistId = (playlistId != null) ? playlistId : name;
            playlist.title = title;
            playlist.folder = folderOf(playlist.name);
            playlist.description = description;
            playlist.ownerClass = ownerClass;
            playlist.loadMode = loadMode;
            playlist.shuffleMode = shuffleMode;
            playlist.repeatMode = repeatMode;
            playlist.filesSource = filesSource;
            playlist.titlesSource = titlesSource;
            playlist.descriptionsSource = descriptionsSource;
            playlist.trackTypesSource = trackTypesSource;
            return playlist;
        }

        private static Playlist finish(Playlist playlist) {
            // Shuffled here, after all items are in, so the order has exactly one entry per track
            // and playOrder uses it.
            if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }

            return playlist;
        }

        private AudioItem item(int i, String folder) {
            return new AudioItem(AudioItem.TrackType.parse(valueAt(trackTypes, i)), files[i],
                    valueAt(titles, i), valueAt(descriptions, i), folder);
        }

        private static String valueAt(String[] values, int i) {
            // A null array or a position past its end reads as "".
            return (values != null) && (i < values.length) ? values[i] : "";
        }

        /** Reads the RSS items of a feed whose enclosure is audio; each becomes a remote file track. */
        private List<AudioItem> fetchEpisodes(String feedUrl) throws IOException, XmlPullParserException {
            List<AudioItem> episodes = new ArrayList<>();
            HttpURLConnection connection = (HttpURLConnection) new URL(feedUrl).openConnection();

            try (InputStream in = connection.getInputStream()) {
                XmlPullParser parser = Xml.newPullParser();
                // A null encoding lets the parser take the charset from the XML declaration.
                parser.setInput(in, null);
                String channelTitle = null;
                String itemTitle = null;
                String itemDescription = null;
                String enclosure = null;
                boolean inItem = false;
                boolean complete = false;

                for (int event = parser.getEventType(); (event != XmlPullParser.END_DOCUMENT) && !cancelled; event = parser.next()) {
                    // getName is null for text and document events, which match none of the tag
                    // names below.
                    String tag = parser.getName();

                    if (event == XmlPullParser.START_TAG) {
                        // Each item starts with cleared fields, so a missing title or enclosure is
                        // never taken over from the item before.
                        if ("item".equals(tag)) {
                            inItem = true;
                            itemTitle = null;
                            itemDescription = null;
                            enclosure = null;
                        } else if ("enclosure".equals(tag) && inItem) {
                            enclosure = parser.getAttributeValue(null, "url");
                        } else if ("title".equals(tag)) {
                            if (inItem) {
                                itemTitle = parser.nextText();
                            } else if (channelTitle == null) {
                                channelTitle = parser.nextText();
                            }
                        } else if ("description".equals(tag) && inItem) {
                            itemDescription = parser.nextText();
                        }
                    } else if ((event == XmlPullParser.END_TAG) && "channel".equals(tag)) {
                        // Reaching </channel> marks the feed as read to its end; the check after
                        // the loop depends on it.
                        complete = true;
                    } else if ((event == XmlPullParser.END_TAG) && "item".equals(tag)) {
                        inItem = false;

                        // Items without an enclosure url are dropped; the rest become remote file
                        // tracks with no folder and the channel title as album.
                        if (enclosure != null) {
                            AudioItem episode = new AudioItem(AudioItem.TrackType.REMOTE_FILE, enclosure,
                                    itemTitle, itemDescription, null);
                            episode.album = channelTitle;
                            episodes.add(episode);
                        }
                    }
                }

                // A feed cut off before its channel closes is malformed.
                if (!complete && !cancelled) {
                    // A cancelled fetch skips this check and returns what it has; create discards
                    // that anyway.
                    throw new XmlPullParserException("Incomplete feed " + feedUrl);
                }
            } finally {
                // Disconnected whether parsing ends, fails or is cancelled.
                connection.disconnect();
            }

            return episodes;
        }
    }

    private static String folderOf(String name) {
        int slash = (name != null) ? name.indexOf('/') : -1;
        // Text before the first slash, or "" when there is none or it leads: "rock/main" gives
        // "rock", while "main" and "/main" give "".
        return (slash > 0) ? name.substring(0, slash) : "";
    }

    /**
     * Saves a playlist to a file of the app, or loads one back, as JSON. A cancel sets state to
     * CANCELLED from another thread; the loader then stops and counts as finished.
     */
    public static class PlaylistLoader {
        public enum LoaderState { IDLE, RUNNING, LOADED, SAVED, FAILED, CANCELLED }

        /**
         * Public so a canceller can set CANCELLED directly, and volatile so the working thread
         * sees it at its next check.
         */
        public volatile LoaderState state = LoaderState.IDLE;
        /** When the loaded file was saved, in milliseconds since the epoch. */
        public long lastModified;
        private Playlist playlist;

        public PlaylistLoader() {
        }

        public PlaylistLoader(Playlist playlist) {
            this.playlist = playlist;
        }

        /** Throws FileNotFoundException when the file was never saved. */
        public void load(Context context, String filename) throws IOException {
            // Files live in the app's private files directory; the existence check comes first, so
            // a missing file leaves the state untouched.
            File file = new File(context.getFilesDir(), filename);

            if (!file.exists()) {
                throw new FileNotFoundException(file.getPath());
            }

            setState(LoaderState.RUNNING);

            try {
                // The whole file is read into one array sized by its length; read may return fewer
                // bytes than asked, hence the loop, which stops early at end of stream.
                byte[] data = new byte[(int) file.length()];

                try (InputStream in = new java.io.FileInputStream(file)) {
                    int read = 0;

                    while (read < data.length) {
                        int count = in.read(data, read, data.length - read);

                        if (count < 0) {
                            break;
                        }

                        read += count;
                    }
                }

                Playlist loaded = fromJson(new JSONObject(new String(data, StandardCharsets.UTF_8)));
                lastModified = file.lastModified();

                // A cancel during the read keeps the earlier playlist and returns without an
                // exception, leaving the state CANCELLED.
                if (!isFinished()) {
                    playlist = loaded;
                    setState(LoaderState.LOADED);
                }
            } catch (JSONException | RuntimeException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unreadable playlist " + filename, e);
            }
        }

        public void save(Context context, String filename) throws IOException {
            setState(LoaderState.RUNNING);

            // FileOutputStream replaces any earlier contents; SAVED is set only after the whole
            // text is written.
            try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), filename))) {
                out.write(toJson(playlist).toString().getBytes(StandardCharsets.UTF_8));
                setState(LoaderState.SAVED);
            } catch (JSONException e) {
                setState(LoaderState.FAILED);
                throw new IOException("Unwritable playlist " + filename, e);
            }
        }

        /** The loaded playlist. */
        public Playlist build(Context context) {
            // null until a load succeeds, unless the constructor was given a playlist.
            return playlist;
        }

        /** Finished before it completed: a cancel stopped it. */
        public boolean isFinished() {
            return state == LoaderState.CANCELLED;
        }

        public boolean isFailed() {
            return state == LoaderState.FAILED;
        }

        public boolean isRunning() {
            return state == LoaderState.RUNNING;
        }

        /** A loader never pauses; kept for the managers that ask. */
        public boolean isPaused() {
            return false;
        }

        private synchronized void setState(LoaderState newState) {
            // A cancel that came in meanwhile stands.
            if (state != LoaderState.CANCELLED) {
                state = newState;
            }
        }

        private static JSONObject toJson(Playlist playlist) throws JSONException {
            JSONObject json = new JSONObject();
            // org.json's put drops a key whose value is null, so null fields are absent from the
            // file and fromJson's optString defaults bring them back as null.
            json.put("playlistId", playlist.playlistId);
            json.put("title", playlist.title);
            json.put("name", playlist.name);
            json.put("folder", playlist.folder);
            json.put("description", playlist.description);
            json.put("ownerClass", playlist.ownerClass);
            json.put("loadMode", playlist.loadMode.name());
            json.put("shuffleMode", playlist.shuffleMode.name());
            json.put("repeatMode", playlist.repeatMode.name());
            json.put("currentIndex", playlist.currentIndex);
            // Stored by position in the order files, titles, descriptions, types, and fromJson
            // reads them back by the same positions.
            json.put("sources", new JSONArray().put(playlist.filesSource).put(playlist.titlesSource)
                    .put(playlist.descriptionsSource).put(playlist.trackTypesSource));
            json.put("order", new JSONArray(playlist.order));
            JSONArray items = new JSONArray();

            for (AudioItem item : playlist.items) {
                items.put(new JSONObject().put("type", item.type.name()).put("uri", item.uri)
                        .put("title", item.title).put("description", item.description)
                        .put("path", item.path).put("album", item.album)
                        .put("artist", item.artist).put("year", item.year));
            }

            json.put("items", items);
            return json;
        }

        private static Playlist fromJson(JSONObject json) throws JSONException {
            Playlist playlist = new Playlist();
            playlist.playlistId = json.optString("playlistId", null);
            playlist.title = json.optString("title", null);
            playlist.name = json.optString("name", null);
            playlist.folder = json.optString("folder", "");
            playlist.description = json.optString("description", null);
            playlist.ownerClass = json.optString("ownerClass", null);
            // These three keys are required: getString throws JSONException when one is missing.
            playlist.loadMode = LoadMode.valueOf(json.getString("loadMode"));
            playlist.shuffleMode = ShuffleMode.valueOf(json.getString("shuffleMode"));
            playlist.repeatMode = RepeatMode.valueOf(json.getString("repeatMode"));
            JSONArray sources = json.getJSONArray("sources");
            playlist.filesSource = sources.getInt(0);
            playlist.titlesSource = sources.getInt(1);
            playlist.descriptionsSource = sources.getInt(2);
            playlist.trackTypesSource = sources.getInt(3);
            JSONArray items = json.getJSONArray("items");

            for (int i = 0; i < items.length(); i++) {
                JSONObject entry = items.getJSONObject(i);
                // Restored tracks get no folder; path, album, artist and year are copied back
                // separately.
                AudioItem item = new AudioItem(AudioItem.TrackType.valueOf(entry.getString("type")),
                        entry.optString("uri", null), entry.optString("title", null),
                        entry.optString("description", null), null);
                item.path = entry.optString("path", null);
                item.album = entry.optString("album", null);
                item.artist = entry.optString("artist", null);
                item.year = entry.optString("year", null);
                playlist.items.add(item);
            }

            JSONArray order = json.getJSONArray("order");

            for (int i = 0; i < order.length(); i++) {
                // The saved order comes back as stored; playOrder uses it only if its length still
                // equals the track count.
                playlist.order.add(order.getInt(i));
            }

            // Set after the items are added, since setCurrentIndex checks the index against them:
            // a saved 7 with three tracks comes back as -1.
            playlist.setCurrentIndex(json.optInt("currentIndex", -1));
            return playlist;
        }
    }
}
