package com.calvelor.axc;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.AsyncTask;
import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

/**
 * The track info loaders' error paths: a SHOUTcast 7.html status that fails, and a track with no readable tags.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest {
    private HttpServer server;
    private String base;
    /** The 7.html body served; null serves 404. */
    private volatile String page;

    private int loadedCalls;
    private StreamMetadata metadata;
    private String errorUrl;
    private int errorCode;
    private TrackInfo info;

    /**
     * onError does not count as a call, so loadedCalls shows how many times onLoaded ran, even
     * after an error.
     */
    private final LoadListener.Callback streamCallback = new LoadListener.Callback() {
        @Override
        public void onLoaded(StreamMetadata m) {
            loadedCalls++;
            metadata = m;
        }

        @Override
        public void onError(String url, int code) {
            errorUrl = url;
            errorCode = code;
        }
    };

    private final MetadataCallback tagCallback = new MetadataCallback() {
        @Override
        public void onMetadata(TrackInfo i) {
            loadedCalls++;
            info = i;
        }
    };

    @Before
    public void startServer() throws IOException {
        // Port 0 lets the system pick a free port, so tests never clash on one; base is built from
        // the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                // Like SHOUTcast v1: the page only at /7.html and only for browsers.
                boolean found = page != null && "/7.html".equals(exchange.getRequestURI().getPath())
                        && exchange.getRequestHeaders().getFirst("User-Agent").startsWith("Mozilla");
                byte[] body = (found ? page : "not found").getBytes("UTF-8");
                exchange.sendResponseHeaders(found ? 200 : 404, body.length);
                OutputStream out = exchange.getResponseBody();
                out.write(body);
                out.close();
            }
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /**
     * get() waits, up to 20 seconds, for the background work; onPostExecute is posted to the main
     * looper, so the callbacks only run once it idles.
     */
    private void finish(AsyncTask<?, ?, ?> task) throws Exception {
        task.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void failedStatusReportsTheUrlAndItsCodeAndStillEndsTheWait() throws Exception {
        // Binding port 0 and closing the socket leaves a local port that nothing listens on, so
        // connecting to it is refused.
        ServerSocket closed = new ServerSocket(0);
        String unreachable = "http://127.0.0.1:" + closed.getLocalPort() + "/stream";
        closed.close();
        String stream = base + "/stream";
        // Three fields, or a non-number among the fields, gives -3; a 404 and a refused connection
        // both give -1.
        Object[][] cases = {
                // page, stream URL, expected code
                {"<html><body>12,1,40</body></html>", stream, -3},
                {"<html><body>12,1,x,100,9,128,Song</body></html>", stream, -3},
                {null, stream, -1},
                {null, unreachable, -1},
        };
        for (Object[] c : cases) {
            page = (String) c[0];
            loadedCalls = 0;
            // Starts non-null, so the null asserted below can only come from onLoaded.
            metadata = StreamMetadata.empty();
            errorUrl = null;
            finish(new StreamMetadataTask(streamCallback).execute((String) c[1]));

            assertEquals(c[1], errorUrl);
            assertEquals(c[2], errorCode);
            // One call after the error: the loader still calls onLoaded, with null, and that call
            // ends the wait.
            assertEquals(1, loadedCalls);
            assertNull(metadata);
        }
    }

    @Test
    public void unreadableTrackGivesNoTags() throws Exception {
        String url = base + "/broken.mp3";
        // The failure is keyed by the URL with an empty header map, which is the source the
        // retriever must be given for the exception to fire.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(url, new HashMap<String, String>()),
                new IllegalArgumentException("not audio"));
        finish(new UrlInfoTask(tagCallback).execute(url));

        assertEquals(1, loadedCalls);
        assertNull(info);
    }
}
