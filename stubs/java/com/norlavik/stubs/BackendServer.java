/*
 * Stand-in for the positioning backend (the vendor's licence, map and calibration server, which
 * cannot be had): a small HTTP server on 127.0.0.1 that answers the requests of
 * com.norlavik.service.rest under their default base path /api/v1. Everything it answers is
 * computed from the request and its data folder:
 *
 *   GET  /api/v1/license               always 404: this server grants no licence to any key
 *   GET  /api/v1/buildings             [{"id": <id>, "name": <name>}] for every map file <id>.idp
 *                                      in the data folder and the further map files/folders given;
 *                                      names from <dataDir>/buildings.properties (id=name)
 *   GET  /api/v1/buildings/<id>/map    the map file with its Last-Modified time; 304 when the
 *                                      request's If-Modified-Since is not older than the file
 *   GET  /api/v1/calibrations?calibrationDevice=<name>&scanningDevice=<name>
 *                                      the entries of <dataDir>/calibrations.json whose fromDevice
 *                                      and device match the given names; 404 when none match
 *   POST /api/v1/batch                 a JSON object body is stored as <dataDir>/batches/<n>.json
 *
 * Run: mvn -q compile exec:java -Dexec.mainClass=com.norlavik.stubs.BackendServer -Dexec.args="<port> <dataDir> [<map file or folder>...]"
 * and point the library at it with rest.urlprefix=http://127.0.0.1:<port> in
 * <external storage>/Android/data/com.norlavik.library/settings.properties.
 */
package com.norlavik.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.codehaus.jackson.map.ObjectMapper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TimeZone;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class BackendServer {

    static final String basePath = "/api/v1";

    private static final ObjectMapper json = new ObjectMapper();

    private static final Pattern mapPath = Pattern.compile("/buildings/(\\d+)/map");
    private static final Pattern mapName = Pattern.compile("(\\d+)\\.idp");

    private final File dataDir;
    private final List<File> mapSources = new ArrayList<File>();
    private final HttpServer server;
    private final List<String> answered = new CopyOnWriteArrayList<String>();
    private final AtomicInteger batchCount = new AtomicInteger();

    /**
     * @param port       the port on 127.0.0.1, 0 for a free one
     * @param dataDir    the data folder: map files, buildings.properties, calibrations.json, batches/
     * @param mapSources further map files or folders of map files
     */
    public BackendServer(int port, File dataDir, File... mapSources) throws IOException {
        this.dataDir = dataDir;
        this.mapSources.add(dataDir);
        this.mapSources.addAll(Arrays.asList(mapSources));
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext(basePath + "/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                try {
                    answer(exchange);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                    send(exchange, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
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
     * @return "METHOD path status" of every answer so far
     */
    public List<String> answered() {
        return answered;
    }

    private void answer(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath().substring(basePath.length());
        Matcher map = mapPath.matcher(path);
        if (path.equals("/license")) {
            // no key is known here: every key is refused as not existing
            send(exchange, 404, "text/plain", "no licence for this key".getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/buildings") && method.equals("GET")) {
            sendJson(exchange, 200, buildings());
        } else if (map.matches() && method.equals("GET")) {
            sendMap(exchange, maps().get(Long.valueOf(map.group(1))));
        } else if (path.equals("/calibrations") && method.equals("GET")) {
            Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
            List<Object> found = calibrations(query.get("calibrationDevice"), query.get("scanningDevice"));
            if (found.isEmpty()) {
                send(exchange, 404, "text/plain", "no calibrations".getBytes(StandardCharsets.UTF_8));
            } else {
                sendJson(exchange, 200, found);
            }
        } else if (path.equals("/batch") && method.equals("POST")) {
            storeBatch(exchange);
        } else {
            send(exchange, 404, "text/plain", ("no " + method + " " + path).getBytes(StandardCharsets.UTF_8));
        }
    }

    /**
     * @return the map files by building id, the first one found for an id
     */
    private Map<Long, File> maps() {
        Map<Long, File> maps = new TreeMap<Long, File>();
        for (File source : mapSources) {
            File[] files = source.isDirectory() ? source.listFiles() : new File[] {source};
            if (files == null) {
                continue;
            }
            Arrays.sort(files);
            for (File file : files) {
                Matcher name = mapName.matcher(file.getName());
                if (file.isFile() && name.matches() && !maps.containsKey(Long.valueOf(name.group(1)))) {
                    maps.put(Long.valueOf(name.group(1)), file);
                }
            }
        }
        return maps;
    }

    private List<Object> buildings() throws IOException {
        Properties names = new Properties();
        File namesFile = new File(dataDir, "buildings.properties");
        if (namesFile.exists()) {
            Reader in = new InputStreamReader(new FileInputStream(namesFile), StandardCharsets.UTF_8);
            try {
                names.load(in);
            } finally {
                in.close();
            }
        }
        List<Object> buildings = new ArrayList<Object>();
        for (Long id : maps().keySet()) {
            Map<String, Object> building = new LinkedHashMap<String, Object>();
            building.put("id", id);
            String name = names.getProperty(id.toString());
            if (name != null) {
                building.put("name", name);
            }
            buildings.add(building);
        }
        return buildings;
    }

    private void sendMap(HttpExchange exchange, File file) throws IOException {
        if (file == null) {
            send(exchange, 404, "text/plain", "no such building".getBytes(StandardCharsets.UTF_8));
            return;
        }
        long modified = file.lastModified() / 1000 * 1000;
        exchange.getResponseHeaders().set("Last-Modified", httpDate().format(new Date(modified)));
        String since = exchange.getRequestHeaders().getFirst("If-Modified-Since");
        if (since != null) {
            try {
                if (modified <= httpDate().parse(since).getTime()) {
                    log(exchange, 304);
                    exchange.sendResponseHeaders(304, -1);
                    return;
                }
            } catch (ParseException e) {
                // an unreadable date asks for the file
            }
        }
        exchange.getResponseHeaders().set("Content-Type", "application/octet-stream");
        log(exchange, 200);
        exchange.sendResponseHeaders(200, file.length());
        InputStream in = new FileInputStream(file);
        OutputStream out = exchange.getResponseBody();
        try {
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1) {
                out.write(buf, 0, count);
            }
        } finally {
            in.close();
            out.close();
        }
    }

    @SuppressWarnings("unchecked")
    private List<Object> calibrations(String calibrationDevice, String scanningDevice) throws IOException {
        List<Object> found = new ArrayList<Object>();
        File file = new File(dataDir, "calibrations.json");
        if (!file.exists()) {
            return found;
        }
        Map<String, Object> content = (Map<String, Object>) json.readValue(file, Map.class);
        for (Object entry : (List<Object>) content.get("calibrations")) {
            Map<String, Object> calibration = (Map<String, Object>) entry;
            String from = (String) ((Map<String, Object>) calibration.get("fromDevice")).get("name");
            String to = (String) ((Map<String, Object>) calibration.get("device")).get("name");
            if ((calibrationDevice == null || calibrationDevice.equals(from))
                    && (scanningDevice == null || scanningDevice.equals(to))) {
                found.add(calibration);
            }
        }
        return found;
    }

    private void storeBatch(HttpExchange exchange) throws IOException {
        String body = read(exchange.getRequestBody());
        Object batch;
        try {
            batch = json.readValue(body, Object.class);
        } catch (IOException e) {
            batch = null;
        }
        if (!(batch instanceof Map)) {
            send(exchange, 400, "text/plain", "the batch is not a JSON object".getBytes(StandardCharsets.UTF_8));
            return;
        }
        File dir = new File(dataDir, "batches");
        dir.mkdirs();
        File file = new File(dir, System.currentTimeMillis() + "-" + batchCount.incrementAndGet() + ".json");
        OutputStream out = new FileOutputStream(file);
        try {
            out.write(body.getBytes(StandardCharsets.UTF_8));
        } finally {
            out.close();
        }
        log(exchange, 204);
        exchange.sendResponseHeaders(204, -1);
    }

    private static Map<String, String> query(String rawQuery) throws IOException {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int eq = pair.indexOf('=');
                if (eq > 0) {
                    query.put(URLDecoder.decode(pair.substring(0, eq), "UTF-8"),
                            URLDecoder.decode(pair.substring(eq + 1), "UTF-8"));
                }
            }
        }
        return query;
    }

    private static SimpleDateFormat httpDate() {
        SimpleDateFormat format = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US);
        format.setTimeZone(TimeZone.getTimeZone("GMT"));
        return format;
    }

    private static String read(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buf = new byte[8192];
            int count;
            while ((count = in.read(buf)) != -1) {
                bytes.write(buf, 0, count);
            }
            return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
        } finally {
            in.close();
        }
    }

    private void sendJson(HttpExchange exchange, int status, Object value) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", json.writeValueAsBytes(value));
    }

    private void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        log(exchange, status);
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        OutputStream out = exchange.getResponseBody();
        out.write(body);
        out.close();
    }

    private void log(HttpExchange exchange, int status) {
        String line = exchange.getRequestMethod() + " " + exchange.getRequestURI().getPath() + " " + status;
        answered.add(line);
        System.out.println("BackendServer: " + line);
    }

    public static void main(String[] args) throws IOException {
        if (args.length < 2) {
            System.err.println("usage: BackendServer <port> <dataDir> [<map file or folder>...]");
            System.exit(2);
        }
        File[] maps = new File[args.length - 2];
        for (int i = 2; i < args.length; i++) {
            maps[i - 2] = new File(args[i]);
        }
        BackendServer server = new BackendServer(Integer.parseInt(args[0]), new File(args[1]), maps);
        server.start();
        System.out.println("BackendServer: serving http://127.0.0.1:" + server.getPort() + basePath);
    }
}
