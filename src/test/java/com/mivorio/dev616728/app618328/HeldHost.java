/*
 * Serves one fixed body from a loopback HTTP server on a chosen port and pauses halfway, so a test
 * can act between the two halves. The handler counts down asked once the first half is flushed,
 * then waits on released before writing the rest, and close releases any waiting handler before it
 * stops the server.
 */
package com.mivorio.dev616728.app618328;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * A host on the media host's port that sends the first half of a body, then holds the rest until
 * released, so a test can cancel work while it is under way.
 */
class HeldHost implements AutoCloseable {
    final CountDownLatch asked = new CountDownLatch(1);
    final CountDownLatch released = new CountDownLatch(1);
    private final HttpServer server;

    HeldHost(int port, String contentType, byte[] body) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // The full length is declared up front, so the client expects a fixed-length body and
            // keeps reading until the second half arrives.
            exchange.sendResponseHeaders(200, body.length);

            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body, 0, body.length / 2);
                out.flush();
                asked.countDown();
                // The result of await is not checked, so after five seconds the rest is sent even
                // if nothing released it.
                released.await(5, TimeUnit.SECONDS);
                out.write(body, body.length / 2, body.length - body.length / 2);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        });
        server.start();
    }

    @Override
    public void close() {
        // Releasing first lets a handler that is still waiting finish its write instead of sitting
        // out the five-second wait.
        released.countDown();
        server.stop(0);
    }
}
