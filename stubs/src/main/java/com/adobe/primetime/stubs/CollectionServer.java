/*
 * Stand-in for the outside servers the library talks to: the heartbeat collection server and the
 * settings servers. A JDK HttpServer on 127.0.0.1 (any free port). Requests to "/" are kept with
 * their decoded query parameters; any other path is answered from what a test or the example set.
 */
package com.adobe.primetime.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * start must run before getAddress or stop, since both use the server it creates. handle logs
 * every path and each root query under the instance lock, then wakes awaitRequests, which returns
 * a copy once that many root requests have arrived or the timeout passes, even if fewer came. A
 * path with no response set gets an empty 404.
 */
public class CollectionServer {
    private final List<Map<String, String>> _requests = new ArrayList<>();
    private final List<String> _paths = new ArrayList<>();
    private final Map<String, String> _responses = new ConcurrentHashMap<>();
    private HttpServer _server;

    public void start() throws IOException {
        _server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        _server.createContext("/", this::handle);
        _server.start();
    }

    public void stop() {
        _server.stop(0);
    }

    public String getAddress() {
        return "127.0.0.1:" + _server.getAddress().getPort();
    }

    public void setResponse(String path, String body) {
        _responses.put(path, body);
    }

    public synchronized List<Map<String, String>> getRequests() {
        return new ArrayList<>(_requests);
    }

    public synchronized List<String> getPaths() {
        return new ArrayList<>(_paths);
    }

    public synchronized List<Map<String, String>> awaitRequests(int count, long timeoutMs) throws InterruptedException {
        long end = System.currentTimeMillis() + timeoutMs;
        while (_requests.size() < count && System.currentTimeMillis() < end) {
            wait(Math.max(1, end - System.currentTimeMillis()));
        }
        return getRequests();
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String body = null;
        synchronized (this) {
            _paths.add(path);
            if (path.equals("/")) {
                _requests.add(parse(exchange.getRequestURI().getRawQuery()));
                body = "";
            }
            notifyAll();
        }
        if (body == null) body = _responses.get(path);
        byte[] bytes = body == null ? new byte[0] : body.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(body == null ? 404 : 200, bytes.length == 0 ? -1 : bytes.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(bytes);
        }
    }

    private static Map<String, String> parse(String query) {
        Map<String, String> params = new LinkedHashMap<>();
        if (query == null) return params;
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
        return params;
    }
}
