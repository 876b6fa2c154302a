/*
 * Stand-in for the servers the code posts to, none of which can be reached here: the push statistics
 * report (report.example), the log-switch config (logswitch.example), the metric report
 * (metrics.example), the monitor report (monitor.example), the performance switches (perf.example,
 * https), the collector (collector.example), the uuid register (api.uuid-service.example) and the DP
 * push server (push.example). One small program on 127.0.0.1: HTTP on port 80, HTTPS on port 443 with
 * one certificate for perf.example, collector.example and api.uuid-service.example in
 * stubs/standin/perf.example.p12. The JVM finds it through -Djdk.net.hosts.file=stubs/hosts and trusts
 * it through stubs/truststore.jks. Every path is served on both ports, except that the collector and the
 * uuid register, like the servers they stand for, answer only over https.
 *
 * It keeps every body it receives (for a GET, the query string) so that a run or a test can read them
 * back. The switch answers come from stubs/standin/config.json, read on each request so that a run can
 * edit it. File paths are relative to the project directory, where the tests and the start run.
 */
package standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONException;
import org.json.JSONObject;

public final class StandInServer {

    private static final String CONFIG_FILE = "stubs/standin/config.json";
    private static final String KEYSTORE_FILE = "stubs/standin/perf.example.p12";
    private static final char[] KEYSTORE_PASSWORD = "changeit".toCharArray();
    private static final String OK = "{\"status\":200}";
    private static final Set<String> HTTPS_ONLY = Set.of("/api/collect", "/uuid/v2/register");

    private static StandInServer instance;
    private static boolean logRequests;

    /** path -> bodies received on it, in arrival order (the query string for a GET). */
    private final Map<String, List<String>> received;
    /** Paths that answer 500 while listed. */
    private final Set<String> failing;
    /** push token -> messages not yet delivered; a token is known once it is a key here. */
    private final Map<String, Queue<String>> pending;
    /** devid -> uuid given out for it. */
    private final Map<String, String> uuids = new ConcurrentHashMap<>();

    private StandInServer(Map<String, List<String>> received, Set<String> failing,
            Map<String, Queue<String>> pending) {
        this.received = received;
        this.failing = failing;
        this.pending = pending;
    }

    /** Runs the server until the process is stopped; run it from the project directory. */
    public static void main(String[] args) throws Exception {
        logRequests = true;
        start();
        System.out.println("StandInServer listening on 127.0.0.1:80 (http) and 127.0.0.1:443 (https)");
        Thread.currentThread().join();
    }

    /**
     * Starts the server once per JVM and returns it. Robolectric loads a copy of this class into each
     * of its sandboxes; the copy in the application class loader owns the ports, and a sandbox's copy
     * shares that copy's data, so every test sees the same server.
     */
    @SuppressWarnings("unchecked")
    public static synchronized StandInServer start() {
        if (instance == null) {
            try {
                Class<?> owner = Class.forName(StandInServer.class.getName(), true,
                        ClassLoader.getSystemClassLoader());
                if (owner == StandInServer.class) {
                    StandInServer server = new StandInServer(new ConcurrentHashMap<String, List<String>>(),
                            ConcurrentHashMap.<String>newKeySet(), new ConcurrentHashMap<String, Queue<String>>());
                    server.listen();
                    instance = server;
                } else {
                    Object running = owner.getMethod("start").invoke(null);
                    instance = new StandInServer((Map<String, List<String>>) shared(running, "received"),
                            (Set<String>) shared(running, "failing"),
                            (Map<String, Queue<String>>) shared(running, "pending"));
                }
            } catch (Exception e) {
                throw new IllegalStateException("stand-in server did not start", e);
            }
        }
        return instance;
    }

    public static synchronized StandInServer get() {
        return instance;
    }

    /** Bodies received so far on the path (for a GET, its query string); the query is never part of the path. */
    public List<String> received(String path) {
        List<String> bodies = received.get(path);
        return bodies == null ? new ArrayList<String>() : new ArrayList<String>(bodies);
    }

    public void clearReceived() {
        received.clear();
    }

    /** The operator's send: queues the message for the token, to be delivered by its next poll. */
    public void sendPush(String token, String messageJson) {
        Queue<String> queue = token == null ? null : pending.get(token);
        if (queue == null) {
            throw new IllegalArgumentException("unknown push token: " + token);
        }
        queue.add(messageJson);
    }

    /** While set, the path still keeps what it receives but answers 500. */
    public void setFailing(String path, boolean failing) {
        if (failing) {
            this.failing.add(path);
        } else {
            this.failing.remove(path);
        }
    }

    private static Object shared(Object running, String name) throws ReflectiveOperationException {
        Field field = running.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(running);
    }

    private void listen() throws Exception {
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(KEYSTORE_FILE)) {
            keys.load(in, KEYSTORE_PASSWORD);
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, KEYSTORE_PASSWORD);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(keyManagers.getKeyManagers(), null, null);

        HttpServer http = serve(HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0));
        try {
            HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
            https.setHttpsConfigurator(new HttpsConfigurator(ssl));
            serve(https);
        } catch (IOException e) {
            // frees port 80 again, so that a later start() can try once more
            http.stop(0);
            throw e;
        }
    }

    private HttpServer serve(HttpServer server) {
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
        return server;
    }

    /** An answer other than 200: its status code, and a message that goes into {"status","error"}. */
    private static final class Refusal extends Exception {
        final int code;

        Refusal(int code, String message) {
            super(message);
            this.code = code;
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String query = exchange.getRequestURI().getRawQuery();
        String body = "GET".equals(exchange.getRequestMethod())
                ? (query == null ? "" : query)
                : new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        boolean plainToHttpsOnly = HTTPS_ONLY.contains(path) && !(exchange instanceof HttpsExchange);
        if (!plainToHttpsOnly) {
            received.computeIfAbsent(path, p -> new CopyOnWriteArrayList<String>()).add(body);
        }

        int code = 200;
        String answer;
        try {
            if (plainToHttpsOnly) {
                throw new Refusal(403, "https only");
            }
            if (failing.contains(path)) {
                throw new Refusal(500, "failing");
            }
            answer = answer(path, query, body);
        } catch (Refusal e) {
            code = e.code;
            answer = error(code, e.getMessage());
        } catch (JSONException e) {
            code = 400;
            answer = error(code, "bad JSON: " + e.getMessage());
        } catch (Exception e) {
            code = 500;
            answer = error(code, e.toString());
        }
        if (logRequests) {
            System.out.println(exchange.getRequestMethod() + " " + exchange.getRequestURI() + " -> " + code);
        }
        byte[] bytes = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(code, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private String answer(String path, String query, String body) throws Exception {
        switch (path) {
            case "/sdklog/report":
            case "/broker-service/api/metric":
            case "/monitor/pv":
            case "/api/collect":
                return OK;
            case "/broker-service/api/config": {
                JSONObject switches = config("logSwitches");
                String appId = param(query, "appId");
                JSONObject forApp = switches.has(appId) ? switches.optJSONObject(appId) : switches.optJSONObject("*");
                if (forApp == null) {
                    throw new Refusal(404, "no log switches for appId " + appId);
                }
                return forApp.toString();
            }
            case "/api/mobile/switches/v2":
                return config("perfSwitches").toString();
            case "/uuid/v2/register": {
                String devid = param(body, "devid");
                if (devid.isEmpty()) {
                    throw new Refusal(400, "devid is empty");
                }
                return new JSONObject().put("uuid", uuids.computeIfAbsent(devid, d -> newId())).toString();
            }
            case "/push/register": {
                JSONObject request = new JSONObject(body);
                if (request.optString("appid").isEmpty() || request.optString("deviceid").isEmpty()) {
                    throw new Refusal(400, "appid or deviceid is empty");
                }
                String token = request.optString("token");
                if (!pending.containsKey(token)) {
                    token = newId();
                    pending.put(token, new ConcurrentLinkedQueue<String>());
                }
                return new JSONObject().put("token", token).toString();
            }
            case "/push/poll": {
                Queue<String> queue = pending.get(param(query, "token"));
                if (queue == null) {
                    throw new Refusal(404, "unknown token");
                }
                List<String> messages = new ArrayList<>();
                for (String message; (message = queue.poll()) != null; ) {
                    messages.add(message);
                }
                return "{\"messages\":[" + String.join(",", messages) + "]}";
            }
            case "/push/bind":
                if (!pending.containsKey(new JSONObject(body).optString("token"))) {
                    throw new Refusal(404, "unknown token");
                }
                return "{\"code\":200}";
            case "/push/send": {
                JSONObject request = new JSONObject(body);
                Queue<String> queue = pending.get(request.optString("token"));
                if (queue == null) {
                    throw new Refusal(404, "unknown token");
                }
                queue.add(request.getJSONObject("message").toString());
                return "{\"queued\":true}";
            }
            default:
                throw new Refusal(404, "no such endpoint");
        }
    }

    /** One section of the data file, read afresh. */
    private static JSONObject config(String section) throws IOException {
        String text = new String(Files.readAllBytes(Paths.get(CONFIG_FILE)), StandardCharsets.UTF_8);
        try {
            return new JSONObject(text).getJSONObject(section);
        } catch (JSONException e) {
            throw new IOException(CONFIG_FILE + ": " + e.getMessage());
        }
    }

    /** The decoded value of name in a query string or form body, "" when absent. */
    private static String param(String encoded, String name) {
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int eq = pair.indexOf('=');
                String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
                if (key.equals(name)) {
                    return eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
                }
            }
        }
        return "";
    }

    private static String error(int code, String message) {
        try {
            return new JSONObject().put("status", code).put("error", message).toString();
        } catch (JSONException e) {
            return "{\"status\":" + code + "}";
        }
    }

    private static String newId() {
        return UUID.randomUUID().toString();
    }
}
