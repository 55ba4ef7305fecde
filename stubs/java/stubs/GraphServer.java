/*
 * Stand-in for Facebook's Graph HTTP service, for runs and tests on this machine: an HTTP server
 * on 127.0.0.1, on a port chosen when it starts. Its state comes from a JSON file such as
 * stubs/graph-sample.json: {"token": the access token it accepts, "paths": {path: [objects]}}.
 * GET path answers {"data": [...]} of that path's objects, kept to the asked fields and the id,
 * latest start_time first, before "until" and cut to "limit", with an ETag (304 on a match).
 * POST path, form-encoded or multipart, adds an object of the posted fields with a fresh id; a
 * multipart file part becomes that object's picture, served by GET ID/picture. A missing or other
 * token gets Graph's OAuthException error body. FacebookProxy reaches it through the system
 * property facebook.graph.uri.
 */
package stubs;

import com.sonyericsson.androidapp.fbcalendarsync.util.CalendarSyncUtil;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Serves a Graph-like HTTP API from one JSON tree held in memory. Each request runs in the
 * synchronized handle, which checks the token and then either appends a posted object with the
 * next id, counting up from the construction time in milliseconds, or filters, sorts, trims and
 * SHA-1 fingerprints a path's list for the ETag. load swaps the token and tree and drops the
 * stored pictures under the same lock, so a reload and a request never interleave.
 */
public class GraphServer implements AutoCloseable {

    private final HttpServer mServer;
    private final Map<String, byte[]> mPictures = new HashMap<String, byte[]>();
    private long mNextId = System.currentTimeMillis();
    private String mToken;
    private JSONObject mPaths;

    public GraphServer(File data) throws IOException, JSONException {
        load(data);
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", this::handle);
        mServer.start();
    }

    /** The base address to give FacebookProxy. */
    public String baseUri() {
        return "http://127.0.0.1:" + mServer.getAddress().getPort() + "/";
    }

    /** The token it accepts. */
    public synchronized String token() {
        return mToken;
    }

    /** Replaces the token and all objects with those of another data file. */
    public synchronized void load(File data) throws IOException, JSONException {
        JSONObject root = new JSONObject(new String(Files.readAllBytes(data.toPath()),
                StandardCharsets.UTF_8));
        mToken = root.getString("token");
        mPaths = root.getJSONObject("paths");
        mPictures.clear();
    }

    @Override
    public void close() {
        mServer.stop(0);
    }

    private synchronized void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath().substring(1);
            Map<String, String> params = parseForm(exchange.getRequestURI().getRawQuery());
            if ("GET".equals(exchange.getRequestMethod()) && path.endsWith("/picture")) {
                byte[] picture = mPictures.get(path.substring(0, path.length() - 8));
                // The picture bytes are sent here with status 200, whereas Graph's picture edge
                // answers with a redirect to the image.
                send(exchange, picture == null ? 404 : 200, picture == null ? new byte[0] : picture);
                return;
            }
            byte[] picture = null;
            if ("POST".equals(exchange.getRequestMethod())) {
                byte[] body = exchange.getRequestBody().readAllBytes();
                String type = exchange.getRequestHeaders().getFirst("Content-Type");
                if (type != null && type.startsWith("multipart/form-data")) {
                    picture = parseMultipart(body, type.substring(type.indexOf("boundary=") + 9),
                            params);
                } else {
                    params.putAll(parseForm(new String(body, StandardCharsets.UTF_8)));
                }
            }
            if (!mToken.equals(params.get("access_token"))) {
                send(exchange, 400, ("{\"error\":{\"message\":\"Error validating access token:"
                        + " the session is invalid.\",\"type\":\"OAuthException\",\"code\":190}}")
                        .getBytes(StandardCharsets.UTF_8));
            } else if ("POST".equals(exchange.getRequestMethod())) {
                send(exchange, 200, post(path, params, picture).getBytes(StandardCharsets.UTF_8));
            } else {
                byte[] body = get(path, params).getBytes(StandardCharsets.UTF_8);
                String etag = "\"" + sha1(body) + "\"";
                exchange.getResponseHeaders().set("ETag", etag);
                if (etag.equals(exchange.getRequestHeaders().getFirst("If-None-Match"))) {
                    exchange.sendResponseHeaders(304, -1);
                } else {
                    send(exchange, 200, body);
                }
            }
        } catch (JSONException | RuntimeException e) {
            // Unlike Graph, which answers failures with a JSON error object, this sends status 500
            // with the exception's text as a plain body.
            send(exchange, 500, e.toString().getBytes(StandardCharsets.UTF_8));
        } finally {
            exchange.close();
        }
    }

    private String get(String path, Map<String, String> params) throws JSONException {
        JSONArray all = mPaths.optJSONArray(path);
        List<JSONObject> objects = new ArrayList<JSONObject>();
        String until = params.get("until");
        for (int i = 0; all != null && i < all.length(); i++) {
            JSONObject object = all.getJSONObject(i);
            if (until == null || (object.has("start_time")
                    && time(object.getString("start_time")) < time(until))) {
                objects.add(object);
            }
        }
        objects.sort(Comparator.comparingLong((JSONObject object) -> object.has("start_time")
                ? time(object.optString("start_time")) : Long.MIN_VALUE).reversed());
        if (params.containsKey("limit")) {
            int limit = Integer.parseInt(params.get("limit"));
            objects = objects.subList(0, Math.min(limit, objects.size()));
        }
        JSONArray data = new JSONArray();
        for (JSONObject object : objects) {
            if (params.containsKey("fields")) {
                JSONObject kept = new JSONObject();
                for (String field : (params.get("fields") + ",id").split(",")) {
                    if (object.has(field.trim())) {
                        kept.put(field.trim(), object.get(field.trim()));
                    }
                }
                object = kept;
            }
            data.put(object);
        }
        // Unlike Graph, the answer holds only data and no paging object, even when limit has cut
        // the list short.
        return new JSONObject().put("data", data).toString();
    }

    private String post(String path, Map<String, String> params, byte[] picture)
            throws JSONException {
        String id = Long.toString(++mNextId);
        JSONObject object = new JSONObject().put("id", id);
        for (Map.Entry<String, String> param : params.entrySet()) {
            if (!param.getKey().equals("access_token")) {
                object.put(param.getKey(), param.getValue());
            }
        }
        if (!mPaths.has(path)) {
            mPaths.put(path, new JSONArray());
        }
        mPaths.getJSONArray(path).put(object);
        if (picture != null) {
            mPictures.put(id, picture);
        }
        return new JSONObject().put("id", id).toString();
    }

    /** Event times as Graph gives them, with or without a numeric zone offset, or a date alone. */
    private static long time(String time) {
        try {
            return CalendarSyncUtil.convertIsoTimeToLong(time, Calendar.getInstance());
        } catch (ParseException e) {
            try {
                return new SimpleDateFormat("yyyy-MM-dd").parse(time).getTime();
            } catch (ParseException notADate) {
                throw new IllegalArgumentException("Not a time: " + time, notADate);
            }
        }
    }

    private static Map<String, String> parseForm(String form) {
        Map<String, String> params = new LinkedHashMap<String, String>();
        for (String pair : form == null || form.isEmpty() ? new String[0] : form.split("&")) {
            int equals = pair.indexOf('=');
            params.put(URLDecoder.decode(pair.substring(0, equals), StandardCharsets.UTF_8),
                    URLDecoder.decode(pair.substring(equals + 1), StandardCharsets.UTF_8));
        }
        return params;
    }

    /**
     * Reads the text parts into params and returns the bytes of the file part, if any. Parts are
     * separated by CRLF "--" boundary; each has headers, a blank line and its content. The body
     * ends with CRLF "--" boundary "--"; a body without that end, or a part without headers, is
     * refused.
     */
    private static byte[] parseMultipart(byte[] body, String boundary, Map<String, String> params) {
        byte[] delimiter = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        byte[] blankLine = "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1);
        byte[] all = new byte[body.length + 2];
        all[0] = '\r';
        all[1] = '\n';
        System.arraycopy(body, 0, all, 2, body.length);
        int close = indexOf(all, ("\r\n--" + boundary + "--").getBytes(StandardCharsets.ISO_8859_1),
                0);
        if (close < 0) {
            throw new IllegalArgumentException("Multipart body without its closing boundary");
        }
        byte[] file = null;
        int start = indexOf(all, delimiter, 0);
        while (start < close) {
            start += delimiter.length + 2;
            int end = indexOf(all, delimiter, start);
            int headersEnd = indexOf(all, blankLine, start);
            if (end < 0 || headersEnd < 0 || headersEnd > end) {
                throw new IllegalArgumentException("Multipart part without headers");
            }
            String headers = new String(all, start, headersEnd - start, StandardCharsets.UTF_8);
            byte[] content = Arrays.copyOfRange(all, headersEnd + blankLine.length, end);
            if (headers.contains("filename=")) {
                file = content;
            } else if (headers.contains("name=\"")) {
                int nameStart = headers.indexOf("name=\"") + 6;
                params.put(headers.substring(nameStart, headers.indexOf('"', nameStart)),
                        new String(content, StandardCharsets.UTF_8));
            }
            start = end;
        }
        return file;
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        for (int i = Math.max(from, 0); i <= data.length - part.length; i++) {
            if (Arrays.equals(data, i, i + part.length, part, 0, part.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String sha1(byte[] data) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-1").digest(data)) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static void send(HttpExchange exchange, int status, byte[] body) throws IOException {
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }
}
