/*
 * Covers two background jobs: looking up a live stream's statistics page, and making an asset the
 * device's alarm sound. The lookup tests run a Listeners task against the media host's stream
 * address and collect whatever its listener reports into results, whether an entry, an error code
 * or a cancelled marker, and lookUp takes these out one at a time. The ringtone test drives
 * SetRingtoneService directly and checks the broadcasts it sends and the default alarm it leaves.
 */
package com.mivorio.dev616728.app618328;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.media.RingtoneManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import mediahost.MediaHost;

@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private static final String STREAM = "http://localhost:8616/stream";
    private final Application application = RuntimeEnvironment.getApplication();
    private final List<Object> results = new ArrayList<>();

    /**
     * Each callback appends one value, so the type of the value shows which callback ran.
     */
    private final GetRemoteMetadataTaskListener listener = new GetRemoteMetadataTaskListener() {
        @Override
        public void getEntry_Complete(Entry entry) {
            results.add(entry);
        }

        @Override
        public void getEntry_Failed(String url, int code) {
            results.add(code);
        }

        @Override
        public void onTrackInfoCancelled() {
            results.add("cancelled");
        }
    };

    /** Runs a lookup on its own thread and delivers its answer, if any, on the main thread. */
    private Object lookUp(boolean cancel) throws InterruptedException {
        Listeners task = new Listeners(listener);
        task.execute(STREAM);

        if (cancel) {
            // Cancels right after starting, with interruption allowed, so the listener is expected
            // to report onTrackInfoCancelled.
            task.cancel(true);
        }

        // Polls for up to about five seconds, 250 rounds of 20 ms, draining the main looper each
        // round because callbacks are posted there.
        for (int i = 0; (i < 250) && results.isEmpty(); i++) {
            Thread.sleep(20);
            ShadowLooper.idleMainLooper();
        }

        // null means no callback arrived in time; otherwise the oldest result is removed, so the
        // next lookup starts from an empty list.
        return results.isEmpty() ? null : results.remove(0);
    }

    @Test
    public void aStreamsStatisticsComeFromItsServersPage() throws Exception {
        MediaHost host = MediaHost.start(MediaHost.DEFAULT_PORT, new File("stubs/media"));

        // Holding the stream open makes this loopback client a listener; reading a chunk waits for
        // body data, which the host only writes after it has counted the connection.
        try (InputStream listening = new URL(STREAM).openStream()) {
            listening.read(new byte[1024]);
            Entry entry = (Entry) lookUp(false);
            String page = new String(new URL("http://localhost:8616/7.html").openStream().readAllBytes());

            // With its tags stripped, the page must equal the entry's fields joined by commas in
            // the page's own order.
            assertEquals(page.replaceAll("<[^>]*>", ""), entry.currentListeners + "," + entry.streamStatus + ","
                    + entry.peakListeners + "," + entry.maxListeners + "," + entry.uniqueListeners + ","
                    + entry.bitrate + "," + entry.getSongTitle());
        } finally {
            host.stop();
        }
    }

    @Test
    public void aMissingMalformedOrUnreachablePageReportsItsCode() throws Exception {
        // Nothing listens on the port yet, so the lookup reports UNREACHABLE.
        assertEquals(Listeners.UNREACHABLE, lookUp(false));

        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), MediaHost.DEFAULT_PORT), 0);
        server.start();

        try {
            // The server answers but has no /7.html context, so HttpServer replies 404 and the
            // page is reported missing.
            assertEquals(Listeners.NO_PAGE, lookUp(false));
            server.createContext("/7.html", exchange -> {
                byte[] page = "<html><body>not statistics</body></html>".getBytes();
                exchange.sendResponseHeaders(200, page.length);
                exchange.getResponseBody().write(page);
                exchange.close();
            });
            // A page without the comma-separated statistics gives MALFORMED.
            assertEquals(Listeners.MALFORMED, lookUp(false));
            // Against the same reachable server, an immediate cancel is expected to come back as
            // the cancelled callback rather than an answer.
            assertEquals("cancelled", lookUp(true));
        } finally {
            server.stop(0);
        }
    }

    @Test
    public void anAssetBecomesTheAlarmSoundAndAMissingOneFails() {
        AppHost.resetBroadcasts();
        SetRingtoneService service = Robolectric.buildService(SetRingtoneService.class).create().get();
        Broadcasts broadcasts = new Broadcasts(application, "com.mivorio.dev616728.app618328.SetRingtoneService.RINGTONE_SET",
                "com.mivorio.dev616728.app618328.SetRingtoneService.ERROR");
        AudioItem chime = new AudioItem(AudioItem.TrackType.ASSET, "chime.ogg", "Chime", "", "Audio151594");

        service.onHandleIntent(ringtone(chime, RingtoneManager.TYPE_ALARM));
        // Pointing the item at a file that does not exist makes the second request fail with
        // ERROR.
        chime.uri = "missing.ogg";
        service.onHandleIntent(ringtone(chime, RingtoneManager.TYPE_ALARM));
        ShadowLooper.idleMainLooper();

        assertEquals(List.of("RINGTONE_SET", "ERROR"), broadcasts.names());
        // The new default alarm URI lies under the external audio content URI, not at the asset
        // itself.
        assertTrue(RingtoneManager.getActualDefaultRingtoneUri(application, RingtoneManager.TYPE_ALARM).toString()
                .startsWith(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI.toString()));
    }

    private static Intent ringtone(AudioItem item, int type) {
        // The item carries the track, the folder names where its asset lives, and the type chooses
        // which default sound is changed.
        String prefix = "com.mivorio.dev616728.app618328.SetRingtoneService.";
        return new Intent().putExtra(prefix + "AUDIO_ITEM", item).putExtra(prefix + "AUDIO_FOLDER", "Audio151594")
                .putExtra(prefix + "RINGTONE_TYPE", type);
    }
}
