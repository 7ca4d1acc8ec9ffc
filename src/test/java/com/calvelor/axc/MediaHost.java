package com.calvelor.axc;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * The media host stand-in for tests: serves the files of stubs/media from a JDK HTTP server on an ephemeral port,
 * and makes it the JVM's HTTP proxy so that the screens' real http://localhost:8089/ URLs reach it.
 * Start it in @Before, stop it in @After (this clears the proxy properties).
 */
public final class MediaHost {
    private final HttpServer server;
    /**
     * Handlers run on executor threads while the test thread adds paths, hence the synchronized
     * sets.
     */
    private final Set<String> failing = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> held = Collections.synchronizedSet(new HashSet<String>());
    /**
     * One latch serves every held path; once counted down, nothing is held again.
     */
    private final CountDownLatch released = new CountDownLatch(1);
    private final ExecutorService executor = Executors.newCachedThreadPool();

    private MediaHost() throws IOException {
        // Port 0 picks a free port on loopback; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                String path = exchange.getRequestURI().getPath();
                if (held.contains(path)) {
                    try {
                        released.await();
                    } catch (InterruptedException e) {
                        // The interrupt flag is restored and the request is still answered, so
                        // stop() does not leave a client hanging.
                        Thread.currentThread().interrupt();
                    }
                }
                // The request path starts with "/" and is resolved under stubs/media in the
                // working directory.
                File file = new File("stubs/media", path);
                byte[] body = failing.contains(path) || !file.isFile() ? null : Files.readAllBytes(file.toPath());
                // A length of -1 sends a 404 with no body; for 200 the exact length is declared.
                exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                OutputStream out = exchange.getResponseBody();
                if (body != null) {
                    out.write(body);
                }
                exchange.close();
            }
        });
        // A cached pool gives each request its own thread, so a held request does not delay the
        // others.
        server.setExecutor(executor);
        server.start();
    }

    /** Starts serving stubs/media and routes plain HTTP (including localhost) through this server. */
    public static MediaHost start() throws IOException {
        MediaHost host = new MediaHost();
        proxy(host.server.getAddress().getPort());
        return host;
    }

    /** Makes a path, e.g. "/playlist.m3u", answer 404 from now on. */
    public void fail(String path) {
        failing.add(path);
    }

    /** Holds requests for a path before they are answered, until {@link #release()}. */
    public void hold(String path) {
        held.add(path);
    }

    /** Lets all held requests go on (for good). */
    public void release() {
        released.countDown();
    }

    /** Makes the host unreachable: HTTP now goes to a closed port (connection refused). */
    public void unreachable() throws IOException {
        // The port is taken and freed at once, so nothing listens on it and connections are
        // refused.
        ServerSocket socket = new ServerSocket(0);
        int closedPort = socket.getLocalPort();
        socket.close();
        proxy(closedPort);
    }

    /**
     * Lets the screens reach the real stand-in (python3 -m http.server 8089 --directory stubs/media) directly if one
     * is running on port 8089; else they keep reaching this server. Returns whether the real stand-in is used.
     */
    public boolean useStandInIfRunning() {
        try {
            new Socket("127.0.0.1", 8089).close();
        } catch (IOException notRunning) {
            return false;
        }
        // Requests then go straight to port 8089 instead of through this server.
        noProxy();
        return true;
    }

    /** Stops the server and clears the proxy properties. */
    public void stop() {
        // Held requests are released before the server stops, so their handler threads can finish.
        noProxy();
        release();
        server.stop(0);
        executor.shutdownNow();
    }

    private static void proxy(int port) {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(port));
        // An empty list overrides the JDK default that bypasses the proxy for localhost.
        System.setProperty("http.nonProxyHosts", "");
    }

    private static void noProxy() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        System.clearProperty("http.nonProxyHosts");
    }
}
