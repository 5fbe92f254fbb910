// Stand-in for the promotion server that the BScanner SDK posts to; not the real server.
package promotionserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * Serves the three endpoints that Config names under /controllers/, from a data file of beacons
 * with promotions (see promotions.tsv). Every answer is computed from the form fields posted:
 * a known beacon gets its promotion, a new promo code is recorded, a notification id that a
 * promotion carries is accepted. Run: java stubs/promotionserver/PromotionServer.java PORT FILE
 */
public final class PromotionServer {
    private static final String[] PROMOTION_FIELDS = {"thirdPartyNotificationId", "promotionName", "messageTitle",
            "messageText", "equipmentNumber", "locationCode"};
    private final HttpServer mServer;
    private final Map<String, Map<String, String>> mPromotions = new HashMap<>();
    private final Set<String> mPromoCodes = new HashSet<>();
    private final List<Map<String, String>> mRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());

    private PromotionServer(HttpServer server, Path dataFile) throws IOException {
        mServer = server;
        for (String line : Files.readAllLines(dataFile, StandardCharsets.UTF_8)) {
            if (line.trim().isEmpty() || line.startsWith("#")) {
                continue;
            }
            String[] columns = line.split("\t");
            Map<String, String> promotion = new LinkedHashMap<>();
            for (int i = 0; i < PROMOTION_FIELDS.length; i++) {
                promotion.put(PROMOTION_FIELDS[i], columns[i + 2]);
            }
            mPromotions.put(columns[0] + ":" + columns[1].toLowerCase(Locale.US), promotion);
        }
        server.createContext("/controllers/consumerV2/", this::handle);
    }

    public static PromotionServer start(String host, int port, Path dataFile) throws IOException {
        PromotionServer promotionServer = new PromotionServer(HttpServer.create(new InetSocketAddress(host, port), 0), dataFile);
        promotionServer.mServer.start();
        return promotionServer;
    }

    public static void main(String[] args) throws IOException {
        PromotionServer server = start("127.0.0.1", Integer.parseInt(args[0]), Paths.get(args[1]));
        System.out.println("Promotion server on http://127.0.0.1:" + server.getPort() + "/controllers/");
    }

    public int getPort() {
        return mServer.getAddress().getPort();
    }

    /**
     * Each request's form fields, with its path under "path", in the order they came.
     */
    public List<Map<String, String>> getRequests() {
        synchronized (mRequests) {
            return new ArrayList<>(mRequests);
        }
    }

    public void stop() {
        mServer.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = parseForm(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8));
        Map<String, String> printed = new LinkedHashMap<>(params);
        printed.remove("authToken");
        System.out.println(exchange.getRequestMethod() + " " + path + " " + printed);
        params.put("path", path);
        mRequests.add(params);
        String answer;
        int status = 200;
        if (path.endsWith("/thirdPartyPromotion/GetPromotion")) {
            answer = getPromotion(params);
        } else if (path.endsWith("/promoCode/add")) {
            answer = addPromoCode(params);
        } else if (path.endsWith("/thirdPartyPromotion/UpdateNotification")) {
            answer = updateNotification(params);
        } else {
            status = 404;
            answer = json(false, "Unknown endpoint " + path);
        }
        byte[] body = answer.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String getPromotion(Map<String, String> params) {
        String key = params.containsKey("namespace")
                ? "eddystone:" + params.get("namespace") + "/" + params.get("instance")
                : "ibeacon:" + params.get("uuid") + "/" + params.get("major") + "/" + params.get("minor");
        Map<String, String> promotion = mPromotions.get(key.toLowerCase(Locale.US));
        if (promotion == null) {
            return "{\"success\":false}";
        }
        StringBuilder answer = new StringBuilder("{\"success\":true");
        for (Map.Entry<String, String> field : promotion.entrySet()) {
            answer.append(",\"").append(field.getKey()).append("\":").append(field.getKey().equals("thirdPartyNotificationId")
                    ? field.getValue() : quote(field.getValue()));
        }
        return answer.append('}').toString();
    }

    private synchronized String addPromoCode(Map<String, String> params) {
        String code = params.get("promoCode");
        if (code == null || code.isEmpty()) {
            return json(false, "Promo code missing");
        }
        if (!mPromoCodes.add(params.get("appuuid") + "/" + code)) {
            return json(false, "Promo code " + code + " already added");
        }
        return json(true, "Promo code " + code + " added");
    }

    private String updateNotification(Map<String, String> params) {
        String id = params.get("thirdPartyNotificationId");
        for (Map<String, String> promotion : mPromotions.values()) {
            if (promotion.get("thirdPartyNotificationId").equals(id)) {
                return json(true, "Notification " + id + " updated");
            }
        }
        return json(false, "Unknown notification " + id);
    }

    private static String json(boolean success, String message) {
        return "{\"success\":" + success + ",\"message\":" + quote(message) + "}";
    }

    private static String quote(String text) {
        return "\"" + text.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
    }

    private static Map<String, String> parseForm(String body) throws IOException {
        Map<String, String> params = new LinkedHashMap<>();
        for (String pair : body.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                params.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"), URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
        return params;
    }
}
