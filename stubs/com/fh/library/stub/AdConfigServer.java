/*
 * A plain stand-in for com.fh.library's remote ad/config service, an ad service that can't be had
 * here. A small HTTP server (the JDK's com.sun.net.httpserver) on 127.0.0.1 at a free port; its
 * url() is the base URL to hand to FhLibInit. It answers the endpoints FhNetLoader calls with
 * BaseModel JSON ({"code":200,"info":...,"data":...}) built from the data it is given, only for
 * requests that name the package it serves, and keeps the records that pushRecord posts.
 */
package com.fh.library.stub;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

public class AdConfigServer {
    private final Gson gson = new Gson();
    private final String pkg;
    private final Object appSet;
    private final Map<String, ? extends List<?>> adsByItemCode;
    private final String adListNo;
    private final List<?> urlRules;
    private final List<JsonObject> records = new CopyOnWriteArrayList<>();
    private HttpServer server;

    /**
     * Serves package pkg: its app set (GetAppSet_v3), its ads by itemCode with the list's timestamp
     * number (GetAllAdList_v3) and its URL intercept rules (GetWebViewH5). A null part is answered
     * with a business error.
     */
    public AdConfigServer(String pkg, Object appSet, Map<String, ? extends List<?>> adsByItemCode,
                          String adListNo, List<?> urlRules) {
        this.pkg = pkg;
        this.appSet = appSet;
        this.adsByItemCode = adsByItemCode;
        this.adListNo = adListNo;
        this.urlRules = urlRules;
    }

    public String start() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", this::handle);
        server.start();
        return url();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    /** The bodies posted to InfoView_v2, in order. */
    public List<JsonObject> records() {
        return records;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = query(exchange.getRequestURI().getRawQuery());
        String text = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        JsonObject body;
        try {
            body = text.isEmpty() ? new JsonObject() : gson.fromJson(text, JsonObject.class);
        } catch (JsonParseException e) {
            // A body that is not a JSON object (a plain-text post) is taken as empty.
            body = new JsonObject();
        }
        // The package is named by the signing interceptors' F_Package (query or body) or by the
        // "package" header.
        String named = query.get("F_Package");
        if (named == null && body.has("F_Package")) named = body.get("F_Package").getAsString();
        if (named == null) named = exchange.getRequestHeaders().getFirst("package");

        JsonObject answer;
        if (!path.equals("/Api/Appcomm/GetAppSet_v3") && !path.equals("/Api/Appcomm/GetAllAdList_v3")
                && !path.equals("/Browser/AppApi/GetWebViewH5") && !path.equals("/Api/Appcomm/InfoView_v2")) {
            send(exchange, 404, "not found: " + path);
            return;
        } else if (!pkg.equals(named)) {
            answer = answer(400, "unknown package: " + named, null);
        } else if (path.equals("/Api/Appcomm/GetAppSet_v3")) {
            answer = appSet == null ? answer(400, "no app set", null) : answer(200, "ok", appSet);
        } else if (path.equals("/Api/Appcomm/GetAllAdList_v3")) {
            String itemCode = query.get("itemCode");
            List<Object> ads = new ArrayList<>();
            if (itemCode == null && adsByItemCode != null) {
                adsByItemCode.values().forEach(ads::addAll);
            } else if (adsByItemCode != null && adsByItemCode.containsKey(itemCode)) {
                ads.addAll(adsByItemCode.get(itemCode));
            } else {
                ads = null;
            }
            answer = ads == null ? answer(400, "no ads for itemCode " + itemCode, null) : answer(200, "ok", ads);
            if (ads != null && adListNo != null) answer.addProperty("F_NO", adListNo);
        } else if (path.equals("/Browser/AppApi/GetWebViewH5")) {
            answer = urlRules == null ? answer(400, "no rules", null) : answer(200, "ok", urlRules);
        } else {
            records.add(body);
            answer = answer(200, "ok", null);
        }
        send(exchange, 200, answer.toString());
    }

    private JsonObject answer(int code, String info, Object data) {
        JsonObject answer = new JsonObject();
        answer.addProperty("code", code);
        answer.addProperty("info", info);
        answer.add("data", gson.toJsonTree(data));
        return answer;
    }

    private static Map<String, String> query(String raw) {
        Map<String, String> params = new HashMap<>();
        if (raw == null) return params;
        for (String pair : raw.split("&")) {
            int eq = pair.indexOf('=');
            String key = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
            params.putIfAbsent(key, eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    private static void send(HttpExchange exchange, int status, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }
}
