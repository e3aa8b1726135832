// Stand-in for the MRGS service's server (a server that can't be had here), on the JDK's HTTP
// server. It takes the transfer manager's requests (the action in the query, the fields in a form
// body) and answers each action the app sends, as JSON with the action and the echoed sq:
// - BankCheckReceipt: the stores' check, seen through the server; as a billing stand-in it answers
//   unpaid and refuses every receipt with errorText (only a test's own receiptCheck accepts one);
// - iuas_check_campaign, iuas_test_campaign: the campaign of the data file given to start;
// - any other action (statistics, payment logs): "ok".
// It also takes file uploads at /upload and answers {"file":[{"md5name":<md5 of the file>}]}, and
// serves the campaigns' creatives, the placeholder files of creatives/ beside the data file, at
// /creatives/<name>.
package mrgsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;

public class MRGSServer {
    /** Every request taken, as "action field=value&..." lines, oldest first. */
    public static final List<String> received = new CopyOnWriteArrayList<>();

    private static String campaigns = "{}";

    /** The answer to a receipt (the fields of a BankCheckReceipt) that was paid, or null: refused. */
    public static Function<Map<String, String>, JSONObject> receiptCheck = receipt -> null;

    /** Serves at the address of url (http://host:port/); a port already served is left as it is. */
    public static void start(String url, String campaignFile) throws IOException {
        campaigns = new String(Files.readAllBytes(Paths.get(campaignFile)), StandardCharsets.UTF_8);
        URI address = URI.create(url);
        HttpServer server;
        try {
            server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        } catch (BindException alreadyServed) {
            return;
        }
        server.createContext("/upload", exchange -> reply(exchange, upload(read(exchange))));
        Path creatives = Paths.get(campaignFile).toAbsolutePath().getParent().resolve("creatives");
        server.createContext("/creatives/", exchange -> {
            byte[] body = Files.readAllBytes(creatives.resolve(exchange.getRequestURI().getPath().substring("/creatives/".length())));
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.createContext("/", exchange -> {
            Map<String, String> get = form(exchange.getRequestURI().getRawQuery());
            String post = new String(read(exchange), StandardCharsets.UTF_8);
            received.add(get.get("action") + " " + post);
            reply(exchange, answer(get.get("action"), get.get("sq"), form(post)));
        });
        server.start();
    }

    private static String answer(String action, String sq, Map<String, String> post) {
        try {
            JSONObject answer = new JSONObject().put("action", action).put("sq", sq == null ? "" : sq);
            if ("BankCheckReceipt".equals(action)) {
                JSONObject paid = receiptCheck.apply(post);
                return paid == null ? answer.put("errorText", "receipt not paid").toString()
                        : answer.put("response", paid).toString();
            }
            if ("iuas_check_campaign".equals(action) || "iuas_test_campaign".equals(action)) {
                JSONObject campaign = new JSONObject(campaigns);
                answer.put("response", campaign.get("response"));
                return campaign.has("response_type") ? answer.put("response_type", campaign.get("response_type")).toString()
                        : answer.toString();
            }
            return answer.put("response", "ok").toString();
        } catch (JSONException e) {
            return "{\"errorText\":\"" + e.getMessage().replace('"', '\'') + "\"}";
        }
    }

    private static String upload(byte[] body) {
        try {
            String md5 = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(body)));
            received.add("upload " + body.length);
            return new JSONObject().put("file", new JSONArray().put(new JSONObject().put("md5name", md5))).toString();
        } catch (Exception e) {
            return "{\"file\":[{\"error\":\"" + e.getMessage() + "\"}]}";
        }
    }

    private static byte[] read(HttpExchange exchange) throws IOException {
        try (InputStream in = exchange.getRequestBody()) {
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            return body.toByteArray();
        }
    }

    private static Map<String, String> form(String text) {
        Map<String, String> values = new HashMap<>();
        if (text != null && !text.isEmpty()) {
            for (String pair : text.split("&")) {
                int eq = pair.indexOf('=');
                values.put(URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8),
                        eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8));
            }
        }
        return values;
    }

    private static void reply(HttpExchange exchange, String text) throws IOException {
        byte[] body = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json");
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
