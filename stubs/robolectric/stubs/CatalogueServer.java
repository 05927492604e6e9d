// Stand-in for the catalogue server behind Config.DOMAIN_URL, which can't be had here. It listens
// on 127.0.0.1 only, serves stubs/catalogue/catalogue.json and the files under
// stubs/catalogue/files, computes every answer from that data and from what was posted, and keeps
// the posts in memory.
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public class CatalogueServer {
    public static final int PAGE = 10;
    public final List<JSONObject> rings = new ArrayList<>(), ads = new ArrayList<>(), reviews = new ArrayList<>();
    public final List<Map<String, String>> feedback = new ArrayList<>();
    public final Map<String, Integer> downloads = new HashMap<>();
    /** Every request's path and query, in order of arrival. */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
    /** While true, every request is answered with HTTP 500. */
    public volatile boolean failing;
    private final File root;
    private final HttpServer server;

    public CatalogueServer(File root) throws IOException, JSONException {
        this.root = root;
        JSONObject data = new JSONObject(new String(Files.readAllBytes(new File(root, "catalogue.json").toPath()), StandardCharsets.UTF_8));
        load(data.getJSONArray("ring"), rings);
        load(data.getJSONArray("ads"), ads);
        load(data.getJSONArray("reviews"), reviews);
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort() + "/";
    }

    public void stop() {
        server.stop(0);
    }

    private static void load(JSONArray array, List<JSONObject> into) throws JSONException {
        for (int i = 0; i < array.length(); i++) {
            into.add(array.getJSONObject(i));
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        requests.add(exchange.getRequestURI().toString());
        Map<String, String> form = parse(exchange.getRequestURI().getRawQuery());
        form.putAll(parse(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String path = exchange.getRequestURI().getPath().substring(1);
        int status = 200;
        byte[] body;
        try {
            synchronized (this) {
                if (failing) {
                    status = 500;
                    body = bytes("unavailable");
                } else if (path.equals("json/ring_list.php")) {
                    body = bytes(ringList(form));
                } else if (path.equals("json/reviews.php")) {
                    body = bytes(reviewList(form));
                } else if (path.equals("post/review.php")) {
                    body = bytes(postReview(form));
                } else if (path.equals("post/feedback.php")) {
                    body = bytes(postFeedback(form));
                } else if (path.equals("post/downloads.php")) {
                    body = bytes(postDownload(form));
                } else {
                    File file = new File(root, "files/" + path);
                    if (path.contains("..") || !file.isFile()) {
                        status = 404;
                        body = bytes("not found");
                    } else {
                        body = Files.readAllBytes(file.toPath());
                    }
                }
            }
        } catch (JSONException | NumberFormatException e) {
            status = 400;
            body = bytes(String.valueOf(e.getMessage()));
        }
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    private String ringList(Map<String, String> form) throws JSONException {
        String category = value(form, "cat");
        String[] words = value(form, "q").toLowerCase(Locale.ROOT).split("\\s+");
        List<JSONObject> matches = new ArrayList<>();
        for (JSONObject ring : rings) {
            String text = (ring.getString("title") + " " + ring.getString("description")).toLowerCase(Locale.ROOT);
            boolean match = category.isEmpty() || ring.getString("cat_id").equals(category);
            for (String word : words) {
                match &= text.contains(word);
            }
            if (match) {
                matches.add(ring);
            }
        }
        JSONArray page = new JSONArray();
        for (JSONObject ring : page(matches, form)) {
            List<JSONObject> rated = reviewsOf(ring.getString("id"));
            double sum = 0;
            for (JSONObject review : rated) {
                sum += review.getInt("stars");
            }
            page.put(new JSONObject(ring.toString())
                    .put("rate", String.format(Locale.US, "%.1f", rated.isEmpty() ? 0 : sum / rated.size()))
                    .put("total_rate", String.valueOf(rated.size())));
        }
        return new JSONObject().put("ring", page).put("ads", new JSONArray(ads)).toString();
    }

    private String reviewList(Map<String, String> form) throws JSONException {
        List<JSONObject> newestFirst = reviewsOf(value(form, "id"));
        Collections.reverse(newestFirst);
        return new JSONObject().put("reviews", new JSONArray(page(newestFirst, form))).toString();
    }

    private String postReview(Map<String, String> form) throws JSONException {
        String missing = missing(form, "rid", "stars", "name_");
        if (missing != null) {
            return missing;
        }
        if (ring(form.get("rid")) == null) {
            return "unknown ringtone";
        }
        reviews.add(new JSONObject().put("id", String.valueOf(reviews.size() + 1)).put("rid", form.get("rid"))
                .put("name", form.get("name_")).put("comment", value(form, "comment"))
                .put("stars", String.valueOf(Integer.parseInt(form.get("stars"))))
                .put("date", new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).format(new Date()))
                .put("email", value(form, "email")).put("country", value(form, "country")));
        return "ok";
    }

    private String postFeedback(Map<String, String> form) {
        String missing = missing(form, "feedback");
        if (missing != null) {
            return missing;
        }
        feedback.add(form);
        return "ok";
    }

    private String postDownload(Map<String, String> form) throws JSONException {
        String missing = missing(form, "id");
        if (missing != null) {
            return missing;
        }
        if (ring(form.get("id")) == null) {
            return "unknown ringtone";
        }
        downloads.merge(form.get("id"), 1, Integer::sum);
        return "ok";
    }

    private JSONObject ring(String id) throws JSONException {
        for (JSONObject ring : rings) {
            if (!id.equals("c") && ring.getString("id").equals(id)) {
                return ring;
            }
        }
        return null;
    }

    private List<JSONObject> reviewsOf(String ringId) throws JSONException {
        List<JSONObject> found = new ArrayList<>();
        for (JSONObject review : reviews) {
            if (review.getString("rid").equals(ringId)) {
                found.add(review);
            }
        }
        return found;
    }

    /** The PAGE rows that start at the offset given as "count". */
    private static List<JSONObject> page(List<JSONObject> rows, Map<String, String> form) {
        int from = Math.min(rows.size(), Integer.parseInt(form.getOrDefault("count", "0")));
        return rows.subList(from, Math.min(rows.size(), from + PAGE));
    }

    private static String missing(Map<String, String> form, String... keys) {
        for (String key : keys) {
            if (value(form, key).trim().isEmpty()) {
                return "missing " + key;
            }
        }
        return null;
    }

    private static String value(Map<String, String> form, String key) {
        return form.getOrDefault(key, "");
    }

    private static byte[] bytes(String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }

    private static Map<String, String> parse(String encoded) {
        Map<String, String> form = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                int equals = pair.indexOf('=');
                String key = equals < 0 ? pair : pair.substring(0, equals);
                String value = equals < 0 ? "" : pair.substring(equals + 1);
                form.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
            }
        }
        return form;
    }
}
