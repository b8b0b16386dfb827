/* Stand-in for the app's cloud server: a small HTTP server on this machine (JDK com.sun.net.httpserver). */
package com.soldazo.nitelog.host;

import com.google.gson.Gson;
import com.soldazo.nitelog.model.DataSyncModel;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Serves the paths the app calls, against its base URL (RetrofitService.BASE_URL_KEY):
 * POST syncCloudData (form fields data = JSON array of DataSyncModel, username) keeps the records
 * for that user; GET getDataFromServer?username[&amp;device_id] answers them; GET
 * getRecentDateRecords?username answers the newest record of each of the user's devices; GET of
 * the base URL itself (SignUpConfirm's request) answers 200. Records live in memory, per user.
 * Each request answered is logged as "METHOD /path".
 */
public class CloudServer {

    private final HttpServer server;
    private final Gson gson = new Gson();
    private final Map<String, List<DataSyncModel>> records = new HashMap<>();
    private final List<String> requests = Collections.synchronizedList(new ArrayList<String>());

    private CloudServer() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** Starts a server on a free port of 127.0.0.1. */
    public static CloudServer start() throws IOException {
        return new CloudServer();
    }

    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** The requests served so far, in order. */
    public List<String> requests() {
        return new ArrayList<>(requests);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = form(exchange.getRequestURI().getRawQuery());
        String answer;
        int status = 200;
        synchronized (records) {
            try {
                answer = answer(method, path, query, exchange);
            } catch (RuntimeException malformed) {
                status = 400;
                answer = "";
            }
        }
        if (answer == null) {
            status = 404;
            answer = "";
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        requests.add(method + " " + path);
    }

    /** The answer to one request, or null for a path the server does not serve. */
    private String answer(String method, String path, Map<String, String> query, HttpExchange exchange) throws IOException {
        if ("POST".equals(method) && path.equals("/syncCloudData")) {
            Map<String, String> fields = form(read(exchange.getRequestBody()));
            List<DataSyncModel> uploaded = Arrays.asList(gson.fromJson(fields.get("data"), DataSyncModel[].class));
            recordsOf(fields.get("username")).addAll(uploaded);
            return "{\"stored\":" + uploaded.size() + "}";
        } else if ("GET".equals(method) && path.equals("/getDataFromServer")) {
            List<DataSyncModel> found = new ArrayList<>();
            for (DataSyncModel record : recordsOf(query.get("username"))) {
                if (!query.containsKey("device_id") || query.get("device_id").equals(record.getDeviceId())) {
                    found.add(record);
                }
            }
            return gson.toJson(found);
        } else if ("GET".equals(method) && path.equals("/getRecentDateRecords")) {
            Map<String, DataSyncModel> newest = new LinkedHashMap<>();
            for (DataSyncModel record : recordsOf(query.get("username"))) {
                DataSyncModel known = newest.get(record.getDeviceId());
                if (known == null || Long.parseLong(record.getDateTime()) > Long.parseLong(known.getDateTime())) {
                    newest.put(record.getDeviceId(), record);
                }
            }
            return gson.toJson(newest.values());
        } else if ("GET".equals(method) && path.equals("/")) {
            return "";
        }
        return null;
    }

    private List<DataSyncModel> recordsOf(String username) {
        List<DataSyncModel> list = records.get(username);
        if (list == null) {
            list = new ArrayList<>();
            records.put(username, list);
        }
        return list;
    }

    private static String read(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        for (int n; (n = in.read(buffer)) != -1; ) {
            bytes.write(buffer, 0, n);
        }
        return new String(bytes.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> form(String encoded) throws IOException {
        Map<String, String> fields = new HashMap<>();
        if (encoded != null) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    fields.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
                }
            }
        }
        return fields;
    }
}
