package backend;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the app's backend (its server can't be had): one HTTP server on 127.0.0.1 that
 * answers the JSON POSTs of AppHelper's URL getters on every path. It dispatches on the body's
 * "name", keeps in-memory tables loaded from backend/seed.json and answers in the envelope the
 * app's fetchers parse. Requests with a Bearer token it did not issue get "112"; tokens come from
 * generateTokenAndro. The system property {@value #PROPERTY} points the app's URL getters here.
 */
public class BackendServer {

    public static final String PROPERTY = "larissa.backend";

    public interface Function {
        JSONObject call(JSONObject param, BackendServer server) throws JSONException;
    }

    public final Map<String, List<JSONObject>> tables = new HashMap<>();
    public final Map<String, Function> functions = new HashMap<>();
    public final Set<String> tokens = ConcurrentHashMap.newKeySet();
    /** Files served to GETs whose path ends with "/" + key (e.g. "img_profile_new/x.webp"). */
    public final Map<String, byte[]> files = new ConcurrentHashMap<>();
    public HttpServer http;

    public BackendServer() {
        load();
        functions.put("generateTokenAndro", (param, server) -> {
            String token = UUID.randomUUID().toString();
            tokens.add(token);
            return result("2", new JSONObject().put("token", token));
        });
        CoreFunctions.register(this);
        MemberFunctions.register(this);
        AccountFunctions.register(this);
        AddressFunctions.register(this);
        HomeFunctions.register(this);
        ReservationFunctions.register(this);
        ShopFunctions.register(this);
        CheckoutFunctions.register(this);
        OrderFunctions.register(this);
        LorvelinFunctions.register(this);
        NotificationFunctions.register(this);
    }

    /** Starts a server on the given port (0: a free one) and sets {@value #PROPERTY} to its URL. */
    public static BackendServer start(int port) throws IOException {
        BackendServer server = new BackendServer();
        server.http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.http.createContext("/", server::handle);
        server.http.start();
        System.setProperty(PROPERTY, server.url());
        return server;
    }

    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public void stop() {
        http.stop(0);
        System.clearProperty(PROPERTY);
    }

    public void load() {
        try (InputStream in = BackendServer.class.getResourceAsStream("/backend/seed.json")) {
            JSONObject seed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
            for (java.util.Iterator<String> keys = seed.keys(); keys.hasNext(); ) {
                String table = keys.next();
                JSONArray rows = seed.getJSONArray(table);
                List<JSONObject> list = new ArrayList<>();
                for (int i = 0; i < rows.length(); i++) {
                    list.add(rows.getJSONObject(i));
                }
                tables.put(table, list);
            }
        } catch (IOException | JSONException e) {
            throw new IllegalStateException("backend/seed.json", e);
        }
    }

    public List<JSONObject> table(String name) {
        return tables.computeIfAbsent(name, k -> new ArrayList<>());
    }

    public void handle(HttpExchange exchange) throws IOException {
        if (exchange.getRequestMethod().equals("GET")) {
            serveFile(exchange);
            return;
        }
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        exchange.getRequestBody().transferTo(body);
        JSONObject response;
        try {
            response = answer(body.toString("UTF-8"), exchange.getRequestHeaders().getFirst("Authorization"));
        } catch (JSONException e) {
            response = new JSONObject(Map.of("status", "0"));
        }
        byte[] out = ("{\"response\":" + response + "}").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    public void serveFile(HttpExchange exchange) throws IOException {
        byte[] file = null;
        for (Map.Entry<String, byte[]> e : files.entrySet()) {
            if (exchange.getRequestURI().getPath().endsWith("/" + e.getKey())) {
                file = e.getValue();
            }
        }
        exchange.sendResponseHeaders(file == null ? 404 : 200, file == null ? -1 : file.length);
        try (OutputStream os = exchange.getResponseBody()) {
            if (file != null) {
                os.write(file);
            }
        }
    }

    /** The reply's "response" object for one request body and its Authorization header. */
    public synchronized JSONObject answer(String body, String authorization) throws JSONException {
        JSONObject request = new JSONObject(body);
        if (!request.has("name") && request.has("weight")) {
            // the courier's tariff query (TariffRequester) is sent bare, without class/name/param
            request = new JSONObject().put("name", CheckoutFunctions.TARIFF).put("param", request);
        }
        String name = request.optString("name");
        if (authorization != null && !name.equals("generateTokenAndro")
                && !tokens.contains(authorization.replaceFirst("^Bearer ", ""))) {
            return message("112", "Token expired");
        }
        Function function = functions.get(name);
        if (function == null) {
            return message("0", "Unknown function " + name);
        }
        JSONObject param = request.optJSONObject("param");
        return function.call(param == null ? new JSONObject() : param, this);
    }

    public static JSONObject result(String status, JSONObject result) throws JSONException {
        return new JSONObject().put("status", status).put("result", result);
    }

    /** Rows as {"status":"2","result":{"data":[..]}}, or emptyStatus when there are none. */
    public static JSONObject rows(List<JSONObject> rows, String emptyStatus) throws JSONException {
        if (rows.isEmpty()) {
            return message(emptyStatus, "Data tidak ditemukan");
        }
        return result("2", new JSONObject().put("data", new JSONArray(rows)));
    }

    /** A new row with those keys of the given row, as strings ("" where one is missing). */
    public static JSONObject strings(JSONObject row, String... keys) throws JSONException {
        JSONObject copy = new JSONObject();
        for (String key : keys) {
            copy.put(key, row.optString(key));
        }
        return copy;
    }

    public static JSONObject message(String status, String message) throws JSONException {
        return result(status, new JSONObject().put("message", message));
    }
}
