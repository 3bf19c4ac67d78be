/*
 * Serves canned responses over HTTP on localhost:8377 using the JDK's built-in server, with one
 * handler for every path. The handler records each request's Accept header, waits delayMillis,
 * then answers from pages by path or with 404. Pages and the delay may be changed while the server
 * runs, and the fixed port means each server must be stopped before the next is made.
 */
package com.mivorio.dev679314.app844633;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Serves what a test puts on it at the address the sample playlist names, localhost:8377, and
 * records the Accept header of each request.
 */
class TestServer {
    static final String BASE = "http://localhost:8377";
    /**
     * Path to a pair of content type and body bytes.
     */
    final Map<String, Object[]> pages = new ConcurrentHashMap<>();
    final List<String> acceptHeaders = new CopyOnWriteArrayList<>();
    /**
     * Volatile because the test thread sets it and the server thread reads it.
     */
    volatile long delayMillis;
    private final HttpServer server;

    TestServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress("localhost", 8377), 0);
        server.createContext("/", exchange -> {
            // String.valueOf records the text null when a request has no Accept header.
            acceptHeaders.add(String.valueOf(exchange.getRequestHeaders().getFirst("Accept")));
            try {
                // The delay comes before the lookup, so it applies to unknown paths too.
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            Object[] page = pages.get(exchange.getRequestURI().getPath());
            byte[] body = page != null ? (byte[]) page[1] : new byte[0];
            if (page != null)
                exchange.getResponseHeaders().set("Content-Type", (String) page[0]);
            // A length of -1 tells HttpExchange there is no body, as for a 404 or a page with an
            // empty body.
            exchange.sendResponseHeaders(page != null ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /**
     * A later put for the same path replaces the earlier page.
     */
    TestServer put(String path, String type, byte[] body) {
        pages.put(path, new Object[] {type, body});
        return this;
    }

    TestServer put(String path, String type, String body) {
        return put(path, type, body.getBytes(StandardCharsets.UTF_8));
    }

    void stop() {
        server.stop(0);
    }
}
