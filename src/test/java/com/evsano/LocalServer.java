/*
 * Local HTTP server for the cache tests. answer registers a handler for a path, hold can block
 * that handler on a latch, url builds the loopback address with the bound port, and hits reports
 * the request count. Use it in try-with-resources so close stops the server.
 */
package com.evsano;

import com.sun.net.httpserver.HttpServer;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

import javax.imageio.ImageIO;

/**
 * Test helper: a JDK HttpServer on 127.0.0.1 (port 0) answering each given path with a fixed
 * status and body, counting the requests per path.
 */
public final class LocalServer implements AutoCloseable {
    private final HttpServer m_server;
    private final Map<String, Integer> m_hits = new ConcurrentHashMap<>();
    private final Map<String, CountDownLatch> m_gates = new ConcurrentHashMap<>();

    public LocalServer() throws IOException {
        // Port 0 lets the system pick a free port, which url reads back; a backlog of 0 uses the
        // system default.
        m_server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        m_server.start();
    }

    public LocalServer answer(String path, int status, byte[] body) {
        m_server.createContext(path, exchange -> {
            // The hit is counted before any gate wait, so a request still being held already
            // counts.
            m_hits.merge(path, 1, Integer::sum);
            try {
                // A path with no gate gets an already-open latch, so await returns at once.
                m_gates.getOrDefault(path, new CountDownLatch(0)).await();
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.getRequestBody().readAllBytes();
            // A length of -1 means no response body; it is used for empty bodies such as a bare
            // error status.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        return this;
    }

    /** Requests for path are answered only once the gate is open. */
    LocalServer hold(String path, CountDownLatch gate) {
        m_gates.put(path, gate);
        return this;
    }

    public String url(String path) {
        return "http://127.0.0.1:" + m_server.getAddress().getPort() + path;
    }

    public int hits(String path) {
        return m_hits.getOrDefault(path, 0);
    }

    @Override
    public void close() {
        m_server.stop(0);
    }

    /** A small PNG image. */
    static byte[] png(int width, int height) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Encodes a blank, all-black RGB image of the given size as PNG.
        ImageIO.write(new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB), "png", out);
        return out.toByteArray();
    }
}
