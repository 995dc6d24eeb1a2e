/*
 * Starts a JDK HttpServer at construction, and one handler answers every path. Matching paths get
 * a 200 status with a SIZE-byte body of zeros, written in two halves. On /slow/ paths the handler
 * waits between the halves until release() or ten seconds, so tests can watch a transfer in
 * progress.
 */
package com.renvolor.djharusnyaaku;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * Serves audio on 127.0.0.1: /audio/* answers audio/mpeg, /slow/* the same in two halves with a
 * pause until release(), /page/* text/html, and anything else 404.
 */
final class TestServer implements AutoCloseable {
    static final int SIZE = 20000;
    private final HttpServer server;
    private final CountDownLatch release = new CountDownLatch(1);

    TestServer() throws IOException {
        // Port 0 lets the system pick a free port, which url() reads back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            boolean audio = path.startsWith("/audio/") || path.startsWith("/slow/");
            if (!audio && !path.startsWith("/page/")) {
                // A length of -1 sends the 404 with no body.
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
                return;
            }
            exchange.getResponseHeaders().set("Content-Type", audio ? "audio/mpeg" : "text/html");
            // The full length is announced up front, so clients know the total before the second
            // half arrives.
            exchange.sendResponseHeaders(200, SIZE);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(new byte[SIZE / 2]);
                out.flush();
                if (path.startsWith("/slow/")) {
                    release.await(10, TimeUnit.SECONDS);
                }
                // SIZE - SIZE / 2 covers the remainder even if SIZE were odd.
                out.write(new byte[SIZE - SIZE / 2]);
            } catch (InterruptedException | IOException ignore) {
            }
        });
        server.start();
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void release() {
        release.countDown();
    }

    @Override
    public void close() {
        // Releasing first frees any handler still waiting on a /slow/ path.
        release();
        server.stop(0);
    }
}
