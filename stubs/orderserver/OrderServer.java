package orderserver;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stand-in for the shop's order server, which can't be had here. It listens on 127.0.0.1 at a port
 * chosen at start, holds orders in memory and answers what HttpUtil asks, for the device tokens it
 * was given:
 * GET order/new (orders this token has not yet tried to take), POST order/take?id=N (1 for the
 * first device, 2 after), GET order/detail?id=N (a dine-in order). Unknown tokens get code 401,
 * unknown ids code 404.
 */
public class OrderServer {

    private final HttpServer server;
    private final List<String> tokens;
    private final Map<Long, JSONObject> orders = new LinkedHashMap<>();
    private final Map<Long, JSONObject> dineInOrders = new HashMap<>();
    private final Map<Long, String> takenBy = new HashMap<>();
    private final Map<String, Set<Long>> tried = new HashMap<>();

    public OrderServer(String... tokens) throws IOException {
        this.tokens = Arrays.asList(tokens);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The address HttpUtil.baseUrl points at. */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    /** Puts in a delivery order (JSON as HttpUtil's Order reads it), or a dine-in order when dineIn. */
    public synchronized void addOrder(String json, boolean dineIn) {
        JSONObject order = JSONObject.parseObject(json);
        (dineIn ? dineInOrders : orders).put(order.getLong("id"), order);
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String token = exchange.getRequestHeaders().getFirst("X-Access-Token");
        String query = exchange.getRequestURI().getQuery();
        Long id = query != null && query.startsWith("id=") ? Long.valueOf(query.substring(3)) : null;
        JSONObject reply;
        synchronized (this) {
            reply = answer(exchange.getRequestURI().getPath(), token, id);
        }
        byte[] body = reply.toJSONString().getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private JSONObject answer(String path, String token, Long id) {
        if (!tokens.contains(token)) {
            return code(401);
        }
        Set<Long> triedByToken = tried.computeIfAbsent(token, t -> new HashSet<>());
        switch (path) {
            case "/order/new":
                JSONArray result = new JSONArray();
                for (JSONObject order : orders.values()) {
                    if (!triedByToken.contains(order.getLong("id"))) {
                        result.add(order);
                    }
                }
                return code(200).fluentPut("result", result);
            case "/order/take":
                if (!orders.containsKey(id)) {
                    return code(404);
                }
                triedByToken.add(id);
                return code(200).fluentPut("result", takenBy.putIfAbsent(id, token) == null ? 1 : 2);
            case "/order/detail":
                return dineInOrders.containsKey(id) ? code(200).fluentPut("result", dineInOrders.get(id)) : code(404);
            default:
                return code(404);
        }
    }

    private static JSONObject code(int code) {
        return new JSONObject().fluentPut("code", code);
    }
}
