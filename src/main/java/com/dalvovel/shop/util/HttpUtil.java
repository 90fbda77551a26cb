/*
 * Sends blocking HTTP requests with HttpURLConnection to baseUrl plus a path, with X-Access-Token
 * set from xAccessToken, and parses each JSON reply with fastjson. getNewOrders and takeOrder both
 * check the reply's code field and then read its result field. request reads the whole body as
 * UTF-8 and disconnects afterwards, so it must not run on the main thread.
 */
package com.dalvovel.shop.util;

import com.alibaba.fastjson.JSONObject;
import com.dalvovel.shop.bean.Order;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * 与店铺订单服务器通信
 */
public class HttpUtil {

    /**
     * Set by MainActivity from the "xAccessToken" setting and sent as the X-Access-Token header on
     * both order calls.
     */
    public static String xAccessToken;

    // 启动时从 "baseUrl" 设置读取
    public static String baseUrl = "https://shop.example/api/";

    public static String get(String url, Map<String, String> headers) throws IOException {
        return request("GET", url, headers);
    }

    /**
     * 取新订单，code 不是 200 时返回 null
     */
    public static List<Order> getNewOrders() throws IOException {
        JSONObject json = JSONObject.parseObject(request("GET", baseUrl + "order/new", tokenHeader()));
        // The code is compared as text, so both a number 200 and a string "200" pass; a missing
        // code becomes "null" and fails.
        if (!"200".equals(String.valueOf(json.get("code")))) {
            return null;
        }
        // result must be a JSON array of order objects, each mapped onto Order by field name.
        return json.getJSONArray("result").toJavaList(Order.class);
    }

    /**
     * 接单：1 本设备接单成功，2 已被其他设备接单，其他 code 返回 0
     */
    public static int takeOrder(String id) throws IOException {
        JSONObject json = JSONObject.parseObject(request("POST", baseUrl + "order/take?id=" + id, tokenHeader()));
        if (!"200".equals(String.valueOf(json.get("code")))) {
            return 0;
        }
        // getIntValue gives 0 when result is missing or null, the same value as a failed code.
        return json.getIntValue("result");
    }

    private static Map<String, String> tokenHeader() {
        Map<String, String> headers = new HashMap<>();
        headers.put("X-Access-Token", xAccessToken);
        return headers;
    }

    private static String request(String method, String url, Map<String, String> headers) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setRequestMethod(method);
            for (Map.Entry<String, String> header : headers.entrySet()) {
                connection.setRequestProperty(header.getKey(), header.getValue());
            }
            // getInputStream throws IOException for error statuses such as 404 or 500, so those
            // replies propagate out of the caller instead of being parsed.
            InputStream in = connection.getInputStream();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            // Reads in 4096-byte chunks until read returns -1 at the end of the body.
            for (int n; (n = in.read(buffer)) != -1; ) {
                body.write(buffer, 0, n);
            }
            in.close();
            return body.toString("UTF-8");
        } finally {
            // Runs whether the read succeeded or threw, so the connection is released either way.
            connection.disconnect();
        }
    }
}
