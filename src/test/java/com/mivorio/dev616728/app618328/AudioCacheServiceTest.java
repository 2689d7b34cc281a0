/*
 * Tests the cache service that keeps tracks for offline use through FileDownloader, against the
 * local media host or a HeldHost that holds a response open. Setup builds the service, registers
 * it with AppHost so runServices can hand it the intents it starts, points it at
 * Audio151628_cache.dat and records both the cache's and the downloader's local broadcasts. Tests
 * cover a full download and delete with their broadcast order, a cancel in the middle of a
 * download, a missing file and a refused content type, and saving and loading the cache map.
 * tearDown drops the map for that file name so no state leaks between tests.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.app.Notification;
import android.content.Intent;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.TimeUnit;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Every action and extra name the service uses starts with this prefix.
     */
    private static final String PREFIX = "com.mivorio.dev616728.app618328.";
    private static final String RAIN = "http://localhost:8616/media/rain.ogg";
    private final Application application = RuntimeEnvironment.getApplication();
    private final AppHost host = new AppHost();
    private AudioCacheService cache;
    private Broadcasts broadcasts;

    @Before
    public void setUp() throws Exception {
        cache = Robolectric.buildService(AudioCacheService.class).create().get();
        host.services.put(AudioCacheService.class, cache);
        // The map is kept per file name; this is the one the tests read and clear.
        cache.setCurrentFile("Audio151628_cache.dat");
        // Delivers whatever the service started while being set up.
        host.runServices(application);
        // Both senders' actions go into one recorder, so names() shows how their broadcasts
        // interleave.
        broadcasts = new Broadcasts(application, PREFIX + "AudioCache.broadcast.DOWNLOADING", PREFIX + "AudioCache.broadcast.DOWNLOADED",
                PREFIX + "AudioCache.broadcast.ERROR", PREFIX + "AudioCache.broadcast.DELETED", PREFIX + "AudioCache.broadcast.SAVED",
                PREFIX + "AudioCache.broadcast.LOADED", PREFIX + "FileDownloader.broadcast.PROGRESS",
                PREFIX + "FileDownloader.broadcast.CANCELLED");
    }

    @After
    public void tearDown() {
        AudioCacheService.putCache("Audio151628_cache.dat", null);
    }

    @Test
    public void aDownloadStoresTheFileAndMarksTheTrackDownloaded() throws Exception {
        MediaHost media = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));

        try {
            // queueDownload returns true when it takes the address; runServices then runs the
            // downloader and passes its results back to the cache.
            assertTrue(cache.queueDownload(RAIN));
            host.runServices(application);
        } finally {
            // Stopped in finally so a failed step does not leave the port bound.
            media.stop();
        }

        // The cache's own DOWNLOADING follows the downloader's, so its PROGRESS comes first.
        assertEquals(List.of("PROGRESS", "DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.names());
        assertEquals(CacheItem.CacheState.DOWNLOADED, cache.getItem(RAIN).state);
        assertTrue(cache.isDownloaded(RAIN));
        // The kept file has the same length as the source in stubs/media.
        assertEquals(new File("stubs/media/rain.ogg").length(), new File(cache.getPath(RAIN)).length());
        // Asked again, the kept file serves and no download notification stays behind.
        assertTrue(cache.queueDownload(RAIN));
        // The second request finds the file kept, and the service has left the foreground, taking
        // its notification with it.
        assertTrue(org.robolectric.Shadows.shadowOf(cache).isForegroundStopped());

        assertTrue(cache.delete(RAIN));
        // Deletion runs on its own thread, so the test polls for its broadcast instead of running
        // services.
        waitForBackgroundWork();
        // Index 4: the four download broadcasts come first, then DELETED.
        assertEquals("DELETED", broadcasts.names().get(4));
        assertFalse(new File(cache.getPath(RAIN)).exists());
        assertFalse(cache.isDownloaded(RAIN));

        // The next download's notification starts without the last one's full bar.
        cache.queueDownload("http://localhost:8616/media/waves.ogg");
        Notification next = org.robolectric.Shadows.shadowOf(cache).getLastForegroundNotification();
        // A maximum of 0 shows the new bar was reset rather than left at the last download's size.
        assertEquals(0, next.extras.getInt(Notification.EXTRA_PROGRESS_MAX));
    }

    @Test
    public void aCancelMidwayLeavesNothingDownloaded() throws Exception {
        // HeldHost serves the rain file's bytes but signals asked when a request arrives and holds
        // the body until released is counted down, so the download is still under way when the
        // cancel comes.
        try (HeldHost held = new HeldHost(MediaHost.DEFAULT_PORT, "audio/ogg",
                Files.readAllBytes(new File("stubs/media/rain.ogg").toPath()))) {
            cache.queueDownload(RAIN);
            // The intent queueDownload started; the test builds the downloader itself so it can
            // feed it intents by hand.
            Intent download = org.robolectric.Shadows.shadowOf(application).getNextStartedService();
            // The download runs on the downloader's own worker while the cancel comes in.
            ServiceController<FileDownloader> downloader = Robolectric.buildService(FileDownloader.class, download).create();
            downloader.get().onStartCommand(download, 0, 1);
            // Waits at most five seconds for the request to reach the host; without it the cancel
            // could come before the download began.
            assertTrue(held.asked.await(5, TimeUnit.SECONDS));
            cache.cancelDownload(RAIN);
            // cancelDownload started the downloader again; this hands it that cancel intent as its
            // second start.
            downloader.get().onStartCommand(org.robolectric.Shadows.shadowOf(application).getNextStartedService(), 0, 2);
            // It stopped itself; on a device that ends it, and the cancel queued behind the download with it.
            assertTrue(org.robolectric.Shadows.shadowOf(downloader.get()).isStoppedBySelf());
            downloader.destroy();
            // Releasing the held body lets the downloader's worker finish and act on the cancel.
            held.released.countDown();
            // The cancel is told at once, and again when the download has stopped.
            host.waitFor(() -> java.util.Collections.frequency(broadcasts.names(), "CANCELLED") == 2);
        }

        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(RAIN).state);
        assertFalse(cache.isDownloaded(RAIN));
        assertFalse(new File(cache.getPath(RAIN)).exists());
        // Neither the file nor its .part sibling is left after the cancel.
        assertFalse(new File(cache.getPath(RAIN) + ".part").exists());

        // A cancel that finds no download of its own leaves no error behind.
        FileDownloader idle = Robolectric.buildService(FileDownloader.class).create().get();
        // A cancel for the same address and cache file, sent to a downloader with nothing running.
        idle.onStartCommand(new Intent(FileDownloader.ACTION_CANCEL).putExtra(PREFIX + "extra.FROM_URI", RAIN)
                .putExtra(PREFIX + "extra.AUDIO_CACHE_FILENAME", "Audio151628_cache.dat"), 0, 1);
        // The downloader's worker looper is read from its private mServiceLooper field by
        // reflection and drained, then the main looper, so whatever the cancel posts has run
        // before the check.
        org.robolectric.Shadows.shadowOf((android.os.Looper) org.robolectric.util.ReflectionHelpers.getField(idle, "mServiceLooper")).idle();
        ShadowLooper.idleMainLooper();
        // The item stays CANCELLED rather than turning to ERROR.
        assertEquals(CacheItem.CacheState.CANCELLED, cache.getItem(RAIN).state);
    }

    @Test
    public void aMissingFileOrAnUnacceptableTypeEndsInError() throws Exception {
        MediaHost media = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));

        try {
            // The file is not in stubs/media, so the host cannot serve it and the item ends in
            // ERROR.
            cache.queueDownload("http://localhost:8616/media/missing.ogg");
            host.runServices(application);
            assertEquals(CacheItem.CacheState.ERROR, cache.getItem("http://localhost:8616/media/missing.ogg").state);

            // The cache refuses HTML; the feed's own type is refused the same way when named.
            try {
                // With only application/rss+xml accepted, the download must throw an IOException
                // whose message contains Unacceptable; reaching the next line fails the test.
                Downloader.download("http://localhost:8616/media/podcast.xml", File.createTempFile("feed", ".xml"), null,
                        List.of("application/rss+xml"), null);
                throw new AssertionError("an unacceptable type was downloaded");
            } catch (java.io.IOException expected) {
                assertTrue(expected.getMessage().contains("Unacceptable"));
            }
        } finally {
            media.stop();
        }

        // The missing file's failure was broadcast as ERROR.
        assertTrue(broadcasts.names().contains("ERROR"));
    }

    @Test
    public void theSavedCacheMapLoadsBackEqual() throws Exception {
        // Sets the flag, state and a position of 1500 on the rain item so each field can be
        // compared after the round trip.
        cache.setDownloaded(RAIN, true);
        cache.setState(RAIN, CacheItem.CacheState.DOWNLOADED);
        cache.setPlaybackPosition(RAIN, 1500);
        // SAVE_CACHE goes straight to onStartCommand; runServices then runs what it started.
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.SAVE_CACHE"), 0, 3);
        host.runServices(application);
        assertTrue(broadcasts.names().contains("SAVED"));

        // Dropping the in-memory map makes LOAD_CACHE rebuild it from the saved file.
        AudioCacheService.putCache("Audio151628_cache.dat", null);
        cache.onStartCommand(new Intent(PREFIX + "AudioCache.action.LOAD_CACHE"), 0, 4);
        host.runServices(application);
        // Reads the rebuilt map through getCache by file name rather than through the cache field.
        CacheItem loaded = AudioCacheService.getCache("Audio151628_cache.dat").getItem(RAIN);

        assertTrue(broadcasts.names().contains("LOADED"));
        assertTrue(loaded.downloaded);
        assertEquals(CacheItem.CacheState.DOWNLOADED, loaded.state);
        assertEquals(1500, loaded.position);
        // The file name comes back too, so the loaded item points at the same kept file.
        assertEquals(cache.getItem(RAIN).fileName, loaded.fileName);
    }

    /** Lets the delete task run on its own thread, then delivers its result. */
    private void waitForBackgroundWork() throws InterruptedException {
        // Polls up to 50 times, 20 ms apart, about one second in all, until five broadcasts have
        // arrived; each pass idles the main looper so results posted from the delete thread are
        // delivered.
        for (int i = 0; (i < 50) && (broadcasts.received.size() < 5); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }
    }
}
