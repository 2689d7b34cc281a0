// Stand-in for the podcast, file and radio servers the app's tracks live on, which this machine cannot reach.
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * A small HTTP host on loopback that serves the files of one folder under /media/, and plays the
 * folder's radio.ogg over and over as a live stream at /stream, with Shoutcast's statistics page
 * /7.html for it.
 * Start it with: java -cp target/classes mediahost.MediaHost [port] [folder]
 */
public class MediaHost {
    public static final int DEFAULT_PORT = 8616;
    static final String STREAM_FILE = "radio.ogg";
    static final int MAX_LISTENERS = 32;
    static final int BITRATE = 64;

    private final HttpServer server;
    private final ExecutorService workers = Executors.newCachedThreadPool();
    private final File folder;
    /** The stream connections held now, by client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int peakListeners;

    private MediaHost(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setExecutor(workers);
        server.createContext("/media/", this::serveFile);
        server.createContext("/stream", this::serveStream);
        server.createContext("/7.html", this::serveStatistics);
    }

    public static MediaHost start(int port, File folder) throws IOException {
        MediaHost host = new MediaHost(port, folder);
        host.server.start();
        return host;
    }

    public void stop() {
        server.stop(0);
        workers.shutdownNow();
    }

    private void serveStream(HttpExchange exchange) throws IOException {
        String client = exchange.getRemoteAddress().getAddress().getHostAddress();
        // The same file is sent again every second whatever its length, so the pace does not
        // follow the audio's bitrate as a real live stream's would.
        byte[] sound = Files.readAllBytes(new File(folder, STREAM_FILE).toPath());
        exchange.getResponseHeaders().set("Content-Type", "audio/ogg");
        exchange.sendResponseHeaders(200, 0);
        changeListeners(client, 1);

        try (OutputStream out = exchange.getResponseBody()) {
            // On air until the listener hangs up or the host stops.
            while (!Thread.currentThread().isInterrupted()) {
                out.write(sound);
                out.flush();
                Thread.sleep(1000);
            }
        } catch (IOException | InterruptedException e) {
            // The listener went away.
        } finally {
            changeListeners(client, -1);
        }
    }

    private synchronized void changeListeners(String client, int change) {
        int count = listeners.getOrDefault(client, 0) + change;

        if (count > 0) {
            listeners.put(client, count);
        } else {
            listeners.remove(client);
        }

        peakListeners = Math.max(peakListeners, currentListeners());
    }

    private int currentListeners() {
        int count = 0;

        for (int connections : listeners.values()) {
            count += connections;
        }

        return count;
    }

    /** currentlisteners,streamstatus,peaklisteners,maxlisteners,uniquelisteners,bitrate,songtitle */
    private void serveStatistics(HttpExchange exchange) throws IOException {
        String title = STREAM_FILE.substring(0, STREAM_FILE.lastIndexOf('.'));
        String statistics;

        synchronized (this) {
            // In this stub the stream status is always 1 and the maximum and bitrate are fixed,
            // whereas a Shoutcast server reports its live source and configured limits; the title
            // is always the stream file's name without its extension, radio.
            statistics = currentListeners() + ",1," + peakListeners + "," + MAX_LISTENERS + "," + listeners.size()
                    + "," + BITRATE + "," + title;
        }

        byte[] page = ("<html><body>" + statistics + "</body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html");
        exchange.sendResponseHeaders(200, page.length);

        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }
    }

    private void serveFile(HttpExchange exchange) throws IOException {
        String name = exchange.getRequestURI().getPath().substring("/media/".length());
        File file = new File(folder, name);

        if (name.contains("..") || !file.isFile()) {
            exchange.sendResponseHeaders(404, -1);
            exchange.close();
            return;
        }

        exchange.getResponseHeaders().set("Content-Type", contentType(name));
        exchange.sendResponseHeaders(200, file.length());

        try (OutputStream out = exchange.getResponseBody()) {
            Files.copy(file.toPath(), out);
        }
    }

    private static String contentType(String name) {
        if (name.endsWith(".ogg")) {
            return "audio/ogg";
        }

        return name.endsWith(".xml") ? "application/rss+xml" : "application/octet-stream";
    }

    public static void main(String[] args) throws IOException {
        int port = (args.length > 0) ? Integer.parseInt(args[0]) : DEFAULT_PORT;
        File folder = new File((args.length > 1) ? args[1] : "stubs/media");
        start(port, folder);
        System.out.println("Media host serving " + folder.getAbsolutePath() + " on http://localhost:" + port
                + "/media/, its live stream at /stream");
    }
}
