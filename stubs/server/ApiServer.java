// Stand-in for the app's API server (it can't be had here): a small HTTP server on this machine
// (127.0.0.1) that takes the app's POSTs, keeps and prints what it received, and answers each as
// its client checks for success, from what it received. A path may instead be given its answer
// in a JSON file named by the setting magic.server.answers ({"/path": {answer}}), which is how
// the update check's answers are given. The start runs it (README, magic.server.port).
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApiServer {
    public static final String ANSWERS = "magic.server.answers";

    /** One request as received. */
    public static final class Received {
        public final String method, path, query, body;

        Received(String method, String path, String query, String body) {
            this.method = method;
            this.path = path;
            this.query = query;
            this.body = body;
        }

        @Override
        public String toString() {
            return "server " + method + " " + path + (query != null ? "?" + query : "") + " " + body;
        }
    }

    private final HttpServer http;
    private final List<Received> received = new ArrayList<>();
    private long nextId = 1;

    public ApiServer(int port) throws IOException {
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        http.createContext("/", this::handle);
        http.start();
    }

    public int port() {
        return http.getAddress().getPort();
    }

    /** The base URL to write as Dart's magic_api_base. */
    public String url() {
        return "http://127.0.0.1:" + port();
    }

    public void stop() {
        http.stop(0);
    }

    /** What arrived at a path (all paths for null), in order. */
    public synchronized List<Received> received(String path) {
        List<Received> list = new ArrayList<>();
        for (Received r : received) if (path == null || path.equals(r.path)) list.add(r);
        return list;
    }

    private void handle(HttpExchange ex) throws IOException {
        String body;
        try (InputStream in = ex.getRequestBody()) {
            ByteArrayOutputStream buf = new ByteArrayOutputStream();
            in.transferTo(buf);
            body = buf.toString(StandardCharsets.UTF_8);
        }
        String path = ex.getRequestURI().getPath();
        Received r = new Received(ex.getRequestMethod(), path, ex.getRequestURI().getRawQuery(), body);
        String answer;
        synchronized (this) {
            received.add(r);
            answer = answer(r);
        }
        System.out.println(r);
        System.out.flush();
        byte[] out = answer.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(200, out.length);
        try (OutputStream os = ex.getResponseBody()) {
            os.write(out);
        }
    }

    private String answer(Received r) {
        JSONObject given = givenAnswers().optJSONObject(r.path);
        if (given != null) return given.toString();
        JSONObject a = new JSONObject();
        try {
            a.put("code", 0);
            a.put("msg", "");
            if (r.path.contains("source-event-log")) {
                // The batch's client counts an answer that accepted none as a failure.
                JSONArray events = new JSONObject(r.body).optJSONArray("events");
                a.put("data", events != null ? events.length() : 0);
            } else if (r.path.contains("ad-material")) {
                JSONObject data = new JSONObject();
                Object records = new JSONObject(r.body).opt("records");
                data.put("acceptedCount", records instanceof JSONArray ? ((JSONArray) records).length() : 1);
                a.put("data", data);
            } else {
                a.put("data", nextId++);
            }
        } catch (JSONException e) {
            return "{\"code\":400,\"msg\":\"body is not JSON\"}";
        }
        return a.toString();
    }

    private static JSONObject givenAnswers() {
        String path = System.getProperty(ANSWERS);
        if (path == null || path.isEmpty()) return new JSONObject();
        try {
            return new JSONObject(new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8));
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("server answers " + path + ": " + e.getMessage(), e);
        }
    }
}
