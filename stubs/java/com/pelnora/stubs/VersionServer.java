/*
 * Stand-in for the app's version server (http://version.example/version/navigator.json, which
 * cannot be had): a small HTTP server on 127.0.0.1 that the app reaches as its HTTP proxy
 * (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<port>), so it receives absolute-URI requests.
 *
 *   GET http://version.example/version/navigator.json
 *       {"expirationDate": "<ddMMyyyy of the day it is asked>", "apiKey": "sample-key",
 *        "buildingId": 1001}
 *   anything else: 404
 *
 * The expiry date is always the day of the request, so the app's startup check always reports the
 * app as expired: this server lets no start pass the check.
 *
 * Run: java -cp target/classes com.pelnora.stubs.VersionServer <port>
 */
package com.pelnora.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CopyOnWriteArrayList;

public class VersionServer {

    static final String host = "version.example";
    static final String path = "/version/navigator.json";

    private final HttpServer server;
    private final List<String> answered = new CopyOnWriteArrayList<String>();

    /**
     * @param port the port on 127.0.0.1, 0 for a free one
     */
    public VersionServer(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 404, e.toString());
                } finally {
                    exchange.close();
                }
            }
        });
    }

    public void start() {
        server.start();
    }

    public void stop() {
        server.stop(0);
    }

    public int getPort() {
        return server.getAddress().getPort();
    }

    /**
     * @return "METHOD uri status" of every answer so far
     */
    public List<String> answered() {
        return answered;
    }

    private void answer(HttpExchange exchange) throws IOException {
        URI uri = exchange.getRequestURI();
        // a proxy request names the host in its URI; a direct one only in its Host header
        String requestHost = uri.getHost() != null ? uri.getHost() : exchange.getRequestHeaders().getFirst("Host");
        if (exchange.getRequestMethod().equals("GET") && host.equalsIgnoreCase(requestHost)
                && path.equals(uri.getPath())) {
            String today = new SimpleDateFormat("ddMMyyyy", Locale.US).format(new Date());
            send(exchange, 200, "{\"expirationDate\": \"" + today + "\", \"apiKey\": \"sample-key\", \"buildingId\": 1001}");
        } else {
            send(exchange, 404, "no " + exchange.getRequestMethod() + " " + uri);
        }
    }

    private void send(HttpExchange exchange, int status, String body) throws IOException {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", status == 200 ? "application/json" : "text/plain");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
        answered.add(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " " + status);
    }

    public static void main(String[] args) throws IOException {
        VersionServer server = new VersionServer(args.length > 0 ? Integer.parseInt(args[0]) : 0);
        server.start();
        System.out.println("version server on 127.0.0.1:" + server.getPort());
    }
}
