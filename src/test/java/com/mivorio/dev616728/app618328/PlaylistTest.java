/*
 * Exercises Playlist on its own: building one from a screen's resource arrays, shuffle and repeat
 * when advancing, saving to a file and loading it back, and expanding a podcast feed entry into
 * episodes fetched over HTTP. screenBuilder derives the playlist name and the four array ids from
 * a screen name such as Audio151594, so the tests run on the app's real resources. The feed tests
 * either start the media host on its default port or rely on nothing listening there to make the
 * fetch fail.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class PlaylistTest {
    private final Context context = RuntimeEnvironment.getApplication();

    private Playlist.PlaylistBuilder screenBuilder(String screen) {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(context);
        // For Audio151594 the name becomes Audio151594/playlist_618328_616728_151594, because
        // substring(5) drops the leading "Audio".
        builder.name = screen + "/playlist_618328_616728_" + screen.substring(5);
        return builder.fromResources(context, array(screen, "files"), array(screen, "titles"),
                array(screen, "descriptions"), array(screen, "types"));
    }

    private int array(String screen, String kind) {
        // For example Audio151594 and files look up Audio151594_track_files; getIdentifier returns
        // 0 when no such array exists.
        return context.getResources().getIdentifier(screen + "_track_" + kind, "array", context.getPackageName());
    }

    @Test
    public void aScreensArraysBuildItsPlaylist() {
        Playlist playlist = screenBuilder("Audio151594").build();

        assertEquals(4, playlist.size());
        assertEquals("Audio151594", playlist.folder);
        assertEquals("Chime", playlist.getItem(0).title);
        assertEquals("Audio151594/chime.ogg", playlist.getItem(0).path);
        assertTrue(playlist.getItem(2).isDownloadable());
        assertTrue(playlist.getItem(3).type.isLiveStream());
        assertEquals(R.array.Audio151594_track_types, playlist.trackTypesSource);
        // isExpandable is given the types and files arrays; the podcast screen's arrays are
        // expected to qualify and Audio151594's are not.
        assertTrue(Playlist.isExpandable(context, R.array.Audio151626_track_types, R.array.Audio151626_track_files));
        assertTrue(!Playlist.isExpandable(context, R.array.Audio151594_track_types, R.array.Audio151594_track_files));
    }

    @Test
    public void shufflePlaysEveryTrackOnceAndRepeatDecidesWhatFollowsTheLast() {
        Playlist.PlaylistBuilder builder = screenBuilder("Audio151594");
        builder.shuffleMode = Playlist.ShuffleMode.SHUFFLE;
        Playlist playlist = builder.build();
        // The walk starts on track 2, which is counted as played up front because next only
        // returns the tracks that follow it.
        playlist.setCurrentIndex(2);
        playlist.shuffle();
        List<Integer> played = new ArrayList<>();
        played.add(2);

        // The loop ends when next returns -1, with the builder's default repeat mode left
        // unchanged.
        for (int index = playlist.next(Playlist.AdvanceReason.COMPLETED); index != -1; index = playlist.next(Playlist.AdvanceReason.COMPLETED)) {
            played.add(index);
        }

        // Sorted, the played indexes must be exactly 0 to 3, so every track came up once and none
        // twice.
        Collections.sort(played);
        assertEquals(List.of(0, 1, 2, 3), played);

        playlist.shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
        playlist.setCurrentIndex(3);
        playlist.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        // With ALL_TRACKS, completing the last track (3) wraps to 0, and previous from 0 wraps
        // back to 3.
        assertEquals(0, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(3, playlist.previous());
        playlist.repeatMode = Playlist.RepeatMode.ONE_TRACK;
        // ONE_TRACK replays track 3 when it completes, but a MANUAL advance from the last track
        // gives -1 instead.
        assertEquals(3, playlist.next(Playlist.AdvanceReason.COMPLETED));
        assertEquals(-1, playlist.next(Playlist.AdvanceReason.MANUAL));
    }

    @Test
    public void aSavedPlaylistLoadsBackEqual() throws Exception {
        Playlist.PlaylistBuilder builder = screenBuilder("Audio151628");
        builder.repeatMode = Playlist.RepeatMode.ALL_TRACKS;
        Playlist saved = builder.build();
        saved.setCurrentIndex(1);
        // The loader wraps the playlist to write it; a new, empty loader then reads the file and
        // builds a separate Playlist from it.
        new Playlist.PlaylistLoader(saved).save(context, "test_playlist.json");

        Playlist.PlaylistLoader loader = new Playlist.PlaylistLoader();
        loader.load(context, "test_playlist.json");
        Playlist loaded = loader.build(context);

        assertTrue(loaded.isSamePlaylist(saved));
        assertTrue(loaded.isSameOrder(saved));
        assertEquals(saved.size(), loaded.size());
        assertEquals(1, loaded.getCurrentIndex());
        assertEquals(Playlist.RepeatMode.ALL_TRACKS, loaded.repeatMode);
        assertEquals(saved.getItem(2).uri, loaded.getItem(2).uri);
        assertTrue(AudioItem.areSame(saved.getItem(0), loaded.getItem(0)));
        // The loader records the saved file's modification time when it loads.
        assertEquals(new File(context.getFilesDir(), "test_playlist.json").lastModified(), loader.lastModified);
    }

    @Test
    public void aPodcastFeedExpandsIntoItsEpisodesFromTheHost() throws Exception {
        MediaHost host = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));

        try {
            // create is the call that expands feed entries; as the next test shows, it returns
            // null when the expansion fails.
            Playlist playlist = screenBuilder("Audio151626").create();

            // Four tracks, Intro first and then the feed's episodes; index 2 is served from the
            // host's media folder and typed as a remote file.
            assertEquals(4, playlist.size());
            assertEquals("Intro", playlist.getItem(0).title);
            assertEquals("Episode One", playlist.getItem(1).title);
            assertEquals("http://localhost:8616/media/episode2.ogg", playlist.getItem(2).uri);
            assertEquals(AudioItem.TrackType.REMOTE_FILE, playlist.getItem(2).type);
        } finally {
            host.stop();
        }
    }

    @Test
    public void anUnreachableOrMalformedFeedFailsTheExpansion() throws Exception {
        // The same one-element array is passed as titles, descriptions and types, giving a single
        // PODCAST_FEED entry.
        String[] types = {"PODCAST_FEED"};
        // No host is listening on the port yet, so fetching the feed fails and create gives null.
        assertNull(new Playlist.PlaylistBuilder("id", "Feed")
                .withArrays(new String[]{"http://localhost:8616/media/podcast.xml"}, types, types, types).create());

        File folder = Files.createTempDirectory("media").toFile();
        // The feed stops after an opening item tag and never closes it, so parsing it fails.
        Files.writeString(new File(folder, "bad.xml").toPath(), "<rss><channel><item>");
        MediaHost host = MediaHost.start(MediaHost.DEFAULT_PORT, folder);

        try {
            assertNull(new Playlist.PlaylistBuilder("id", "Feed")
                    .withArrays(new String[]{"http://localhost:8616/media/bad.xml"}, types, types, types).create());
        } finally {
            host.stop();
        }
    }
}
