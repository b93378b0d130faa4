package com.norlavik.service.rest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.norlavik.library.WorkerHarness;
import com.norlavik.service.ClientSession;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.http.client.HttpResponseException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The REST client against a server on 127.0.0.1 that the debug settings point at.
 */
@RunWith(RobolectricTestRunner.class)
public class RestClientTest {

    private static final byte[] map = {1, 2, 3, 4, 5};
    private static final long mapTime = 1700000000000L;

    private HttpServer server;
    private final List<String> ifModifiedSince = new CopyOnWriteArrayList<String>();

    @Before
    public void setUp() throws Exception {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/api/v1/buildings/1001/map", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
                ifModifiedSince.add(String.valueOf(since));
                if (since != null) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    exchange.getResponseHeaders().add("Last-Modified", "Tue, 14 Nov 2023 22:13:20 GMT");
                    exchange.sendResponseHeaders(200, map.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(map);
                    out.close();
                }
                exchange.close();
            }
        });
        server.createContext("/", new HttpHandler() {
            public void handle(HttpExchange exchange) throws IOException {
                exchange.sendResponseHeaders(404, -1);
                exchange.close();
            }
        });
        server.start();
        WorkerHarness.pointAt(server.getAddress().getPort());
    }

    @After
    public void tearDown() {
        server.stop(0);
    }

    private static MapFileResult download(File target) throws Exception {
        final List<Object> result = new CopyOnWriteArrayList<Object>();
        new RestClient().request(new ClientSession(null, "sample-key"), new DownloadRequest(1001, target, null,
                new RestClient.Request.ResultListener<MapFileResult>() {
                    public void onError(Exception ex) {
                        result.add(ex);
                    }

                    public void onResult(MapFileResult r) {
                        result.add(r);
                    }
                }));
        WorkerHarness.await("download result", new Callable<Boolean>() {
            public Boolean call() {
                return !result.isEmpty();
            }
        });
        if (result.get(0) instanceof Exception) {
            throw (Exception) result.get(0);
        }
        return (MapFileResult) result.get(0);
    }

    /**
     * A map is downloaded once; asked again, the server learns the file's time and the file stays.
     */
    @Test
    public void downloadIsConditionalOnTheTargetFile() throws Exception {
        File target = new File(RuntimeEnvironment.getApplication().getCacheDir(), "1001.idp");
        target.delete();

        MapFileResult first = download(target);
        assertTrue(first.updated);
        assertArrayEquals(map, Files.readAllBytes(target.toPath()));
        assertEquals(mapTime, target.lastModified());

        MapFileResult second = download(target);
        assertFalse(second.updated);
        assertEquals(target, second.file);
        assertEquals("null", ifModifiedSince.get(0));
        assertEquals("Tue, 14 Nov 2023 22:13:20 GMT", ifModifiedSince.get(1));
    }

    /**
     * An answer outside 2xx is an HttpResponseException with its status, as the calibration
     * fetcher expects for "no calibrations".
     */
    @Test
    public void missingResourceIsHttpResponseExceptionWithStatus() throws Exception {
        try {
            new RestClient().send(new ClientSession(null, "sample-key"), new CalibrationRequest("a", "b", null));
            fail("no exception");
        } catch (HttpResponseException e) {
            assertEquals(404, e.getStatusCode());
        }
    }
}
