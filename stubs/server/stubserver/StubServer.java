package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

/**
 * Stand-in for the vendor's HTTP servers, which cannot be had here. The app reaches it through the
 * JVM's proxy setting (http.proxyHost=localhost, http.proxyPort=its port), so every URL in the code
 * stays as it is; the URLs of the native stand-in (system property stub.server) point at it directly.
 * It answers a request from the rows of its data file (data.tsv): the first row whose path is the
 * request's path and whose fields all equal the request's form fields gives the answer. Every
 * request's fields are logged and kept.
 *
 * Alone: java stubs/server/stubserver/StubServer.java [port, default 8090] [data file]
 */
public class StubServer {

    private final HttpServer server;
    private final Path dataFile;
    private final List<String[]> rows = new CopyOnWriteArrayList<>();
    private final List<String[]> received = new CopyOnWriteArrayList<>();

    public StubServer(int port, Path dataFile) throws IOException {
        this.dataFile = dataFile;
        reset();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    public int port() {
        return server.getAddress().getPort();
    }

    public void stop() {
        server.stop(0);
    }

    /** Reloads the data file and forgets what was received. */
    public void reset() throws IOException {
        List<String[]> loaded = new ArrayList<>();
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (!line.isEmpty() && !line.startsWith("#")) {
                loaded.add(line.split("\t", 3));
            }
        }
        rows.clear();
        rows.addAll(loaded);
        received.clear();
    }

    /** Adds a row in front of the data file's rows, e.g. put("/a", "code=1", "{...}"). */
    public void put(String path, String fields, String answer) {
        rows.add(0, new String[]{path, fields, answer});
    }

    /** The form fields of each request received for the path, oldest first. */
    public List<Map<String, String>> received(String path) {
        List<Map<String, String>> result = new ArrayList<>();
        for (String[] request : received) {
            if (request[0].equals(path)) {
                result.add(parse(request[1]));
            }
        }
        return result;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String form = (query == null ? "" : query) + (query != null && !body.isEmpty() ? "&" : "") + body;
        received.add(new String[]{path, form});
        Map<String, String> fields = parse(form);
        System.out.println("stub server: " + exchange.getRequestMethod() + " " + path + " " + shorten(fields));
        String answer = answer(path, fields);
        byte[] bytes = (answer == null ? "not found" : answer).getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(answer == null ? 404 : 200, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, Map<String, String> fields) {
        for (String[] row : rows) {
            if (row[0].equals(path) && matches(row[1], fields)) {
                return row[2];
            }
        }
        return null;
    }

    private static boolean matches(String rowFields, Map<String, String> fields) {
        if (rowFields.equals("-")) {
            return true;
        }
        for (String field : rowFields.split(" ")) {
            int eq = field.indexOf('=');
            if (!field.substring(eq + 1).equals(fields.get(field.substring(0, eq)))) {
                return false;
            }
        }
        return true;
    }

    private static Map<String, String> parse(String form) {
        Map<String, String> fields = new LinkedHashMap<>();
        for (String pair : form.split("&")) {
            int eq = pair.indexOf('=');
            if (eq > 0) {
                fields.put(pair.substring(0, eq), URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return fields;
    }

    private static Map<String, String> shorten(Map<String, String> fields) {
        Map<String, String> shown = new LinkedHashMap<>(fields);
        shown.replaceAll((name, value) -> value.length() > 80 ? value.substring(0, 80) + "…" : value);
        return shown;
    }

    public static void main(String[] args) throws IOException {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8090;
        Path data = Paths.get(args.length > 1 ? args[1] : "stubs/server/data.tsv");
        StubServer server = new StubServer(port, data);
        System.out.println("stub server on localhost:" + server.port() + " with " + data);
    }
}
