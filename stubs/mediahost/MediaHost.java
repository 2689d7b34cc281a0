// Stand-in for the podcast, file and radio servers the app's tracks live on, which this machine cannot reach.
package mediahost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;

/**
 * A small HTTP host on loopback that serves the files of one folder under /media/.
 * Start it with: java -cp target/classes mediahost.MediaHost [port] [folder]
 */
public class MediaHost {
    public static final int DEFAULT_PORT = 8616;

    private final HttpServer server;
    private final File folder;

    private MediaHost(int port, File folder) throws IOException {
        this.folder = folder;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/media/", this::serveFile);
    }

    public static MediaHost start(int port, File folder) throws IOException {
        MediaHost host = new MediaHost(port, folder);
        host.server.start();
        return host;
    }

    public void stop() {
        server.stop(0);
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
        System.out.println("Media host serving " + folder.getAbsolutePath() + " on http://localhost:" + port + "/media/");
    }
}
