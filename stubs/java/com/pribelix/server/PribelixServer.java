/*
 * Stand-in for the PribeLix server (the push, analytics, rich inbox, interstitial and geo service
 * the PribeLix SDK talks to), which can't be had. Written from the SDK's requests (PayloadBuilder,
 * PribelixEndpoints) and from the way the SDK parses the answers. It listens on this machine at the
 * address of the manifest setting com.pribelix.server (http://localhost:18080).
 *
 * What a marketer would set up in the real service comes from a JSON setup given at start:
 *   "config"        the app config served as is ("services" and "configs", e.g. geo_regions, rich_inbox)
 *   "inbox"         rich inbox messages: id, sline, content (plain html), blbl, burl, created, end and
 *                   optionally phash, card_url, bg_color, fg_color, meta_data
 *   "geo_regions"   regions: id, name, segment_id, latitude, longitude, radius, and the messages
 *                   "enter" / "exit" ({"text": ..., "content": {...}}, optional "phash")
 *   "interstitials" placement enum name -> {"html": ..., optional "phash"}
 *   "split_tests"   campaign token -> array of message texts (one is picked per tracking id)
 *
 * Start it from a test with PribelixServer.start(port, setup) and stop().
 */
package com.pribelix.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class PribelixServer {

    // Keys of a geo region in the setup, as served to and read by the SDK (SimpleGeofence)
    static final String REGION_SEGMENT_ID = "segment_id";
    static final String REGION_LATITUDE = "latitude";
    static final String REGION_LONGITUDE = "longitude";

    private static final int STATUS_OK = 200;
    private static final int STATUS_NOT_MODIFIED = 304;
    private static final int STATUS_BAD_REQUEST = 400;
    private static final int STATUS_NOT_FOUND = 404;

    private final JSONObject setup;
    private final HttpServer httpServer;

    /** Bodies that clients POSTed or PUT, with the path they went to, oldest first. */
    private final List<String> receivedPaths = new ArrayList<String>();
    private final List<JSONObject> receivedBodies = new ArrayList<JSONObject>();

    /** Tag values per "appKey/trackingId", by tag name. */
    private final Map<String, Map<String, Object>> tags = new HashMap<String, Map<String, Object>>();

    /** Inbox state per "appKey/trackingId": ids of read messages and of deleted messages. */
    private final Map<String, Set<Long>> readMessages = new HashMap<String, Set<Long>>();
    private final Map<String, Set<Long>> deletedMessages = new HashMap<String, Set<Long>>();

    /** Time the server started, in seconds: the default creation time of inbox messages. */
    private final long startSeconds = System.currentTimeMillis() / 1000L;

    private PribelixServer(HttpServer httpServer, JSONObject setup) {
        this.httpServer = httpServer;
        this.setup = setup;
    }

    /**
     * Starts the server on localhost at the given port with the marketer's setup.
     *
     * @throws IOException when the port can't be bound (e.g. java.net.BindException)
     */
    public static PribelixServer start(int port, JSONObject setup) throws IOException {
        HttpServer httpServer = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        final PribelixServer server = new PribelixServer(httpServer, setup);
        httpServer.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                server.handleExchange(exchange);
            }
        });
        httpServer.start();
        return server;
    }

    public void stop() {
        httpServer.stop(0);
    }

    /**
     * The JSON bodies that clients POSTed or PUT to endpoints whose path starts with path, oldest
     * first.
     */
    public synchronized List<JSONObject> received(String path) {
        List<JSONObject> result = new ArrayList<JSONObject>();
        for (int i = 0; i < receivedPaths.size(); i++) {
            if (receivedPaths.get(i).startsWith(path)) {
                result.add(receivedBodies.get(i));
            }
        }
        return result;
    }

    /** An answer: status and JSON body (null for none). */
    private static class Answer {
        final int status;
        final String body;

        Answer(int status, String body) {
            this.status = status;
            this.body = body;
        }
    }

    private void handleExchange(HttpExchange exchange) throws IOException {
        String method = exchange.getRequestMethod();
        String path = exchange.getRequestURI().getRawPath();
        Map<String, String> query = parseQuery(exchange.getRequestURI().getRawQuery());
        String bodyText = readAll(exchange.getRequestBody());

        Answer answer;
        try {
            answer = answer(method, path, query, bodyText);
        } catch (JSONException e) {
            answer = error(STATUS_BAD_REQUEST, "Bad JSON: " + e.getMessage());
        } catch (RuntimeException e) {
            answer = error(STATUS_BAD_REQUEST, e.toString());
        }
        System.out.println("PribelixServer: " + method + " " + exchange.getRequestURI() + " -> " + answer.status);

        exchange.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        if (answer.body == null) {
            exchange.sendResponseHeaders(answer.status, -1);
        } else {
            byte[] bytes = answer.body.getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(answer.status, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
        }
        exchange.close();
    }

    private synchronized Answer answer(String method, String rawPath, Map<String, String> query, String bodyText)
            throws JSONException {
        List<String> segments = new ArrayList<String>();
        for (String segment : rawPath.split("/")) {
            if (segment.length() > 0) {
                segments.add(decode(segment));
            }
        }
        if (segments.isEmpty()) {
            return error(STATUS_NOT_FOUND, "No endpoint");
        }

        JSONObject body = null;
        if ("POST".equals(method) || "PUT".equals(method)) {
            body = new JSONObject(bodyText);
            receivedPaths.add(rawPath);
            receivedBodies.add(body);
        }

        String endpoint = segments.get(0);
        int count = segments.size();

        if ("GET".equals(method)) {
            if ("config".equals(endpoint) && count == 4) {
                return config();
            } else if ("tag".equals(endpoint) && count == 4) {
                return getTag(segments.get(1), segments.get(2), segments.get(3));
            } else if ("inbox".equals(endpoint) && count == 3) {
                return inboxState(segments.get(1), segments.get(2), query.get("stateHash"));
            } else if ("inbox".equals(endpoint) && count == 4) {
                return inboxMessage(segments.get(1), segments.get(2), Long.parseLong(segments.get(3)));
            } else if ("geo".equals(endpoint) && count == 4 && "fences".equals(segments.get(1))) {
                return geoFences(query);
            }
        } else if ("POST".equals(method)) {
            if (count == 1 && ("push".equals(endpoint) || "event".equals(endpoint) || "tracking".equals(endpoint))) {
                if ("push".equals(endpoint)) {
                    storeTags(body.optString("appkey"), body.optString("trackingid"), body.optJSONArray("tags"));
                }
                return ok(new JSONObject());
            } else if ("session".equals(endpoint) && count == 2
                    && ("start".equals(segments.get(1)) || "end".equals(segments.get(1)))) {
                return ok(new JSONObject());
            } else if ("tag".equals(endpoint) && count == 1) {
                storeTags(body.optString("app_key"), body.optString("tracking_id"), body.optJSONArray("tags"));
                return ok(new JSONObject());
            } else if ("splittest".equals(endpoint) && count == 1) {
                return splitTest(body);
            } else if ("geo".equals(endpoint) && count == 2 && "feed".equals(segments.get(1))) {
                return ok(new JSONObject());
            } else if ("geo".equals(endpoint) && count == 4 && "content".equals(segments.get(1))) {
                return geoContent(body);
            } else if ("interstitial".equals(endpoint) && count == 3) {
                return interstitial(segments.get(2));
            }
        } else if ("PUT".equals(method)) {
            if ("inbox".equals(endpoint) && count == 4) {
                return updateInboxMessage(segments.get(1), segments.get(2), Long.parseLong(segments.get(3)), body);
            }
        }
        return error(STATUS_NOT_FOUND, "No endpoint " + method + " " + rawPath);
    }

    // ---- Config

    private Answer config() {
        JSONObject config = setup.optJSONObject("config");
        if (config == null) {
            return error(STATUS_NOT_FOUND, "No config set up");
        }
        return ok(config);
    }

    // ---- Tags

    private void storeTags(String appKey, String trackingId, JSONArray tagArray) throws JSONException {
        if (tagArray == null) {
            return;
        }
        String user = appKey + "/" + trackingId;
        Map<String, Object> values = tags.get(user);
        if (values == null) {
            values = new HashMap<String, Object>();
            tags.put(user, values);
        }
        for (int i = 0; i < tagArray.length(); i++) {
            JSONObject tag = tagArray.getJSONObject(i);
            values.put(tag.getString("name"), tag.get("value"));
        }
    }

    private Answer getTag(String appKey, String trackingId, String name) throws JSONException {
        Map<String, Object> values = tags.get(appKey + "/" + trackingId);
        if (values == null || !values.containsKey(name)) {
            return error(STATUS_NOT_FOUND, "No tag " + name + " for " + trackingId);
        }
        JSONObject answer = new JSONObject();
        answer.put("name", name);
        answer.put("value", values.get(name));
        return ok(answer);
    }

    // ---- Rich inbox

    private Set<Long> stateSet(Map<String, Set<Long>> states, String user) {
        Set<Long> set = states.get(user);
        if (set == null) {
            set = new HashSet<Long>();
            states.put(user, set);
        }
        return set;
    }

    /** The messages of the setup this user has not deleted, highest id first. */
    private List<JSONObject> inboxMessages(String user) throws JSONException {
        List<JSONObject> messages = new ArrayList<JSONObject>();
        JSONArray inbox = setup.optJSONArray("inbox");
        Set<Long> deleted = stateSet(deletedMessages, user);
        for (int i = 0; inbox != null && i < inbox.length(); i++) {
            JSONObject message = inbox.getJSONObject(i);
            if (!deleted.contains(message.getLong("id"))) {
                messages.add(message);
            }
        }
        Collections.sort(messages, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Long.compare(b.optLong("id"), a.optLong("id"));
            }
        });
        return messages;
    }

    /**
     * The state of the inbox, built and hashed the way the client hashes its local database
     * (DatabaseHandler.getAllForHash, RichMessageUtility.getTableHash): md5 of
     * {"notification":[{"id":..,"read":0|1},..]}, highest id first.
     */
    private String inboxHash(String user) throws JSONException {
        Set<Long> read = stateSet(readMessages, user);
        JSONArray array = new JSONArray();
        for (JSONObject message : inboxMessages(user)) {
            JSONObject item = new JSONObject();
            item.put("id", message.getLong("id"));
            item.put("read", read.contains(message.getLong("id")) ? 1 : 0);
            array.put(item);
        }
        JSONObject state = new JSONObject();
        state.put("notification", array);
        return md5(state.toString());
    }

    private Answer inboxState(String appKey, String trackingId, String clientHash) throws JSONException {
        String user = appKey + "/" + trackingId;
        String hash = inboxHash(user);
        if (hash.equals(clientHash)) {
            return new Answer(STATUS_NOT_MODIFIED, null);
        }
        Set<Long> read = stateSet(readMessages, user);
        JSONArray notifications = new JSONArray();
        for (JSONObject message : inboxMessages(user)) {
            JSONObject item = new JSONObject();
            item.put("id", message.getLong("id"));
            item.put("read", read.contains(message.getLong("id")) ? 1 : 0);
            item.put("delivered_at", message.optLong("created", startSeconds));
            notifications.put(item);
        }
        JSONObject answer = new JSONObject();
        answer.put("notification", notifications);
        answer.put("state_hash", hash);
        answer.put("synchronisation_complete", true);
        return ok(answer);
    }

    private JSONObject findInboxMessage(String user, long id) throws JSONException {
        for (JSONObject message : inboxMessages(user)) {
            if (message.getLong("id") == id) {
                return message;
            }
        }
        return null;
    }

    private Answer inboxMessage(String appKey, String trackingId, long id) throws JSONException {
        String user = appKey + "/" + trackingId;
        JSONObject message = findInboxMessage(user, id);
        if (message == null) {
            return error(STATUS_NOT_FOUND, "No message " + id);
        }
        // The content goes percent-encoded; the client decodes it with Uri.decode
        JSONObject answer = new JSONObject(message.toString());
        answer.put("content", percentEncode(message.getString("content")));
        answer.put("read", stateSet(readMessages, user).contains(id) ? 1 : 0);
        answer.put("created", message.optLong("created", startSeconds));
        answer.put("end", message.optLong("end", startSeconds + 30L * 24 * 60 * 60));
        answer.put("phash", message.optString("phash", md5("inbox/" + id)));
        return ok(answer);
    }

    private Answer updateInboxMessage(String appKey, String trackingId, long id, JSONObject body)
            throws JSONException {
        String user = appKey + "/" + trackingId;
        if (findInboxMessage(user, id) == null) {
            return error(STATUS_NOT_FOUND, "No message " + id);
        }
        if (body.optBoolean("read")) {
            stateSet(readMessages, user).add(id);
        }
        if (body.optBoolean("deleted")) {
            stateSet(deletedMessages, user).add(id);
        }
        return ok(new JSONObject());
    }

    // ---- Split test

    /**
     * Picks the campaign's message for this tracking id (the same one each time); without a set-up
     * campaign the client's own text is kept. The phash names the campaign and the text.
     */
    private Answer splitTest(JSONObject body) throws JSONException {
        String campaign = body.optString("campaigntoken");
        // pushtext arrives URL-encoded and goes back the same way
        String messageText = body.getString("pushtext");
        JSONObject splitTests = setup.optJSONObject("split_tests");
        JSONArray texts = splitTests != null ? splitTests.optJSONArray(campaign) : null;
        if (texts != null && texts.length() > 0) {
            int index = Math.abs(body.optString("trackingid").hashCode() % texts.length());
            messageText = percentEncode(texts.getString(index));
        }
        JSONObject answer = new JSONObject();
        answer.put("phash", md5("splittest/" + campaign + "/" + decode(messageText)));
        answer.put("messagetext", messageText);
        answer.put("messagecontent", "");
        return ok(answer);
    }

    // ---- Geo

    /**
     * The set-up regions nearest to the location in the query (lat, lng), at most count of them,
     * nearest first, without their messages.
     */
    private Answer geoFences(Map<String, String> query) throws JSONException {
        final double latitude = Double.parseDouble(query.get("lat"));
        final double longitude = Double.parseDouble(query.get("lng"));
        int count = Integer.parseInt(query.get("count"));

        List<JSONObject> regions = new ArrayList<JSONObject>();
        JSONArray setupRegions = setup.optJSONArray("geo_regions");
        for (int i = 0; setupRegions != null && i < setupRegions.length(); i++) {
            regions.add(setupRegions.getJSONObject(i));
        }
        Collections.sort(regions, new Comparator<JSONObject>() {
            @Override
            public int compare(JSONObject a, JSONObject b) {
                return Double.compare(distanceTo(a, latitude, longitude), distanceTo(b, latitude, longitude));
            }
        });

        JSONArray served = new JSONArray();
        for (int i = 0; i < regions.size() && i < count; i++) {
            JSONObject region = new JSONObject(regions.get(i).toString());
            region.remove("enter");
            region.remove("exit");
            served.put(region);
        }
        JSONObject answer = new JSONObject();
        answer.put("geo_regions", served);
        return ok(answer);
    }

    /** Great-circle distance in metres from the region's centre to the location. */
    static double distanceTo(JSONObject region, double latitude, double longitude) {
        double lat1 = Math.toRadians(region.optDouble(REGION_LATITUDE));
        double lat2 = Math.toRadians(latitude);
        double dLat = lat2 - lat1;
        double dLng = Math.toRadians(longitude - region.optDouble(REGION_LONGITUDE));
        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2)
                + Math.cos(lat1) * Math.cos(lat2) * Math.sin(dLng / 2) * Math.sin(dLng / 2);
        return 2 * 6371008.8 * Math.asin(Math.min(1, Math.sqrt(a)));
    }

    /**
     * The message of the region for the transition (geoRegion.status "enter" or "exit"), or an
     * empty message when the region has none for it.
     */
    private Answer geoContent(JSONObject body) throws JSONException {
        JSONObject geoRegion = body.getJSONObject("geoRegion");
        String segmentId = geoRegion.getString("segmentId");
        String status = geoRegion.getString("status");

        JSONObject regionMessage = null;
        JSONArray regions = setup.optJSONArray("geo_regions");
        for (int i = 0; regions != null && i < regions.length(); i++) {
            JSONObject region = regions.getJSONObject(i);
            if (segmentId.equals(region.optString(REGION_SEGMENT_ID))) {
                regionMessage = region.optJSONObject(status);
            }
        }

        JSONObject answer = new JSONObject();
        if (regionMessage == null) {
            answer.put("message", "");
        } else {
            String text = regionMessage.getString("text");
            JSONObject message = new JSONObject();
            message.put("pushtext", text);
            message.put("phash", regionMessage.optString("phash", md5("geo/" + segmentId + "/" + status + "/" + text)));
            JSONObject content = regionMessage.optJSONObject("content");
            if (content != null) {
                message.put("messagecontent", percentEncode(content.toString()));
            }
            answer.put("message", message);
        }
        return ok(answer);
    }

    // ---- Interstitials

    private Answer interstitial(String placement) throws JSONException {
        JSONObject interstitials = setup.optJSONObject("interstitials");
        JSONObject content = interstitials != null ? interstitials.optJSONObject(placement) : null;
        if (content == null) {
            return error(STATUS_NOT_FOUND, "No interstitial for " + placement);
        }
        String html = content.getString("html");
        JSONObject answer = new JSONObject();
        answer.put("html", html);
        answer.put("phash", content.optString("phash", md5("interstitial/" + placement + "/" + html)));
        return ok(answer);
    }

    // ---- Helpers

    private static Answer ok(JSONObject body) {
        return new Answer(STATUS_OK, body.toString());
    }

    private static Answer error(int status, String message) {
        JSONObject body = new JSONObject();
        try {
            body.put("error", message);
        } catch (JSONException e) {
            // a string value can always be put
        }
        return new Answer(status, body.toString());
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
        }
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    private static Map<String, String> parseQuery(String rawQuery) {
        Map<String, String> query = new HashMap<String, String>();
        if (rawQuery != null) {
            for (String pair : rawQuery.split("&")) {
                int equals = pair.indexOf('=');
                if (equals > 0) {
                    query.put(decode(pair.substring(0, equals)), decode(pair.substring(equals + 1)));
                }
            }
        }
        return query;
    }

    private static String decode(String text) {
        try {
            return URLDecoder.decode(text, "UTF-8");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Percent-encodes like the client's encoders expect: spaces as %20, not +. */
    private static String percentEncode(String text) {
        try {
            return URLEncoder.encode(text, "UTF-8").replace("+", "%20");
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** MD5 as 32 lower-case hex digits, as the client's RichMessageUtility.md5 writes it. */
    static String md5(String text) {
        try {
            MessageDigest digest = MessageDigest.getInstance("MD5");
            byte[] bytes = digest.digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(bytes.length * 2);
            for (byte b : bytes) {
                hex.append(Character.forDigit((b & 0xf0) >> 4, 16));
                hex.append(Character.forDigit(b & 0x0f, 16));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
