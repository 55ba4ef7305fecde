/*
 * Blocking client for the Facebook Graph HTTP service, plus interfaces of shared constants for
 * intents, permissions, the account type and token types. Each public method first refuses to run
 * on the thread named "main" and checks its arguments. It then adds the access token to the
 * parameter map, builds a URL on GRAPH_BASE_URI and opens an HttpURLConnection. A package-level
 * worker takes it from there: request for GETs with ETag support, sendPost for form-encoded posts,
 * sendMultipartPost for uploads and getBitmap for pictures. Each worker reads the status and body,
 * wraps them in a GraphResponse and disconnects in a finally block.
 */
package com.velnenor.facebook.proxy.api;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Class used to request data from Facebook.
 * This call is blocking, so it needs to be
 * performed on another thread than main.
 */
public class FacebookProxy {

    /**
     * Graph's own address, unless the system property facebook.graph.uri names another one; it is
     * read for each new instance.
     */
    private final String GRAPH_BASE_URI =
            System.getProperty("facebook.graph.uri", "https://graph.facebook.com/");

    private static final String GRAPH_PICTURE_URI = "/picture";

    private static final String SMALL_STRING = "small";

    private static final String NORMAL_STRING = "normal";

    private static final String LARGE_STRING = "large";

    private static final String SQUARE_STRING = "square";

    /**
     * This starts the query string of a picture URL. Picture requests carry no access token, only
     * the size.
     */
    private static final String TYPE_EQUALS_STRING = "?type=";

    /**
     * This is the query or form key under which every Graph call adds the caller's token. It
     * replaces any entry the caller already put under the same key.
     */
    private static final String TOKEN = "access_token";

    /**
     * The same charset is used to URL-encode parameters and to decode response bodies in
     * readInputStream.
     */
    private static final String ENCODING = "utf-8";

    /**
     * This is applied only as a read timeout, and only in request and sendPost. Picture downloads
     * and multipart posts set no timeout, and connecting is never given one.
     */
    private static final int TIMEOUT = 10000; // 10 seconds

    /**
     * This size is used for the buffered reader and the bitmap input buffer, and as the copy chunk
     * for multipart uploads.
     */
    private static final int BUFFER_SIZE = 1024;

    /**
     * Multipart headers and boundaries are separated with CRLF pairs. The same pairs are also
     * written as the blank line between a part's headers and its data.
     */
    private static final String CRLF = "\r\n";

    /**
     * Holds a picture size.
     */
    public interface Datatype {
        /**
         * Each constant maps to the lowercase word sent as the "type" query value in
         * getProfilePicture. For example, SQUARE is sent as "square".
         */
        enum PictureType {
            SMALL,
            NORMAL,
            LARGE,
            SQUARE
        }
    }

    /**
     * Holds a response from the Facebook server.
     */
    public static class GraphResponse {
        /**
         * Is true if the request was successful.
         * This includes HTTP status codes 200 and 304 responses.
         */
        public final boolean success;
        /**
         * A String containing the JSON response from the Facebook server.
         * The content might not be present depending on the success variable
         * and the HTTP status code returned.
         */
        public final String content;
        /**
         * A String was received with the ETag value, is present on HTTP status code 200
         */
        public final String etag;
        /**
         * The HTTP return code received from the server.
         */
        public final int responseCode;

        /**
         * Constructs an immutable GraphResponse.
         *
         * @param success if the request was successful.
         * @param content The JSON response from the server.
         * @param etag the ETag received from the server.
         * @param responseCode the HTTP response code received from the server
         */
        public GraphResponse(boolean success, String content, String etag, int responseCode) {
            // Only request fills etag. sendPost and sendMultipartPost always pass null for it.
            this.success = success;
            this.content = content;
            this.etag = etag;
            this.responseCode = responseCode;
        }
    }

    /**
     * Holds Facebook Settings that can be used to send to the Facebook settings
     * activity.
     */
    public interface Settings {
        /**
         * Action to use to start the settings activity for the Facebook
         * application.
         */
        String ACTION_SHOW_APP_SETTINGS =
                "com.sonyericsson.facebook.intent.action.SHOW_APP_SETTINGS";

        /**
         * Add this extra EXTRA_SUPPRESS_SIGNOUT_OPTION to the action
         * {@link #ACTION_SHOW_APP_SETTINGS} in order to suppress
         * the signout option.
         */
        String EXTRA_SUPPRESS_SIGNOUT_OPTION =
                "com.sonyericsson.facebook.intent.extra.SUPPRESS_SIGNOUT_OPTION";

        /**
         * Add this extra EXTRA_DISPLAY_FINISH_OPTION to the action
         * {@link #ACTION_SHOW_APP_SETTINGS} in order to display
         * the finish with results option.
         */
        String EXTRA_DISPLAY_FINISH_OPTION =
                "com.sonyericsson.facebook.intent.extra.DISPLAY_FINISH_OPTION";
    }

    /**
     * Holds the permission to the Facebook proxy service.
     */
    public interface Permission {
        /**
         * The permission that needs to be declared in order to use the proxy.
         */
        String PROXY_PERMISSION =
                "com.sonyericsson.permission.FACEBOOK";
    }

    /**
     * Holds information about the Facebook account.
     */
    public interface AccountInfo {
        /**
         * Account type used when asking for the Facebook account.
         */
        String ACCOUNT_TYPE = "com.sonyericsson.facebook.account";
    }

    /**
     * Holds the types of the tokens that can be requested from the proxy. Used
     * when asking for authtokens.
     */
    public interface TokenType {
        /**
         * Token type for Open Graph permissions
         */
        String OPEN_GRAPH = "open_graph";
        /**
         * Token type for ordinary permissions
         */
        String ORDINARY = "ordinary";
    }

    /**
     * Holds types of broadcast intents.
     */
    public interface BroadcastIntent {
        /**
         * Send this intent as a broadcast to have the Facebook proxy clear all
         * data and to log out. This is normally used when resetting the device.
         */
        String ACTION_CLEAR_FBI_DATA = "com.velnenor.facebook.intent.action.CLEAR_DATA";
        /**
         * Send this intent as a broadcast to invalidate the application auth
         * token. If the extra {@link #EXTRA_SUPPRESS_LOGIN_COMPLETE_DIALOG} is
         * set the authentication dialog will not be displayed.
         */
        String ACTION_INVALIDATE_TOKEN = "com.sonyericsson.facebook.intent.action.INVALID_TOKEN";
        /**
         * Set this extra along with
         * {@link #ACTION_INVALIDATE_TOKEN} in order to not display
         * the "You have been logged in" dialog.
         */
        String EXTRA_SUPPRESS_LOGIN_COMPLETE_DIALOG =
                "com.sonyericsson.facebook.intent.extra.SUPPRESS_LOGIN_COMPLETE";
    }

    /**
     * Gets a profile picture of the requested size.
     *
     * @param id User id.
     * @param type picture size to fetch.
     * @return Bitmap holding the requested picture
     * @throws IOException If an exception occurs when connecting
     * @throws IllegalArgumentException if the id is null or empty, or the type is null
     */
    public Bitmap getProfilePicture(String id, Datatype.PictureType type) throws IOException {
        // The check is only by thread name, so a worker thread that is itself named "main" would
        // pass it.
        if ("main".equals(Thread.currentThread().getName())) {
            throw new IllegalStateException("Cannot call this from main thread!");
        }
        // The id is not trimmed or encoded, so a blank-but-non-empty id still passes and ends up
        // in the URL.
        if (id == null || id.isEmpty()) {
            throw new IllegalArgumentException("No user ID supplied");
        }
        if (type == null) {
            throw new IllegalArgumentException("No picture size supplied");
        }
        String typeSize;
        // Every current enum value has a case, so the default branch can only be hit if a constant
        // is added without a matching size string.
        switch (type) {
            case SMALL:
                typeSize = SMALL_STRING;
                break;

            case NORMAL:
                typeSize = NORMAL_STRING;
                break;

            case LARGE:
                typeSize = LARGE_STRING;
                break;

            case SQUARE:
                typeSize = SQUARE_STRING;
                break;

            default:
                throw new IllegalArgumentException("Wrong profile picture type");
        }
        final URL url = new URL(GRAPH_BASE_URI + id + GRAPH_PICTURE_URI + TYPE_EQUALS_STRING
                + typeSize);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // getBitmap owns the connection from here on and always disconnects it.
        return getBitmap(urlConnection);
    }

    /**
     * Sends a request for the entity specified by the path parameter, using
     * the parameters and token provided. The response will be returned in a GraphResponse
     * object.
     *
     * @param path What path to request, like "me/friends".
     * @param params A Map with key and parameter values of the request. The
     *            values will be encoded with UTF-8 as parameters in the request.
     * @param etag a String previously received from a request to the provided path
     * @param token authtoken
     * @return A GraphResponse object, containing a boolean set to true if the
     *         request was successful.
     * @throws MalformedURLException when trying to construct a malformed
     *             URL.
     * @throws IOException If an exception occurs when connecting.
     * @throws IllegalArgumentException If no path is specified, or the token is
     *             null or empty.
     */
    public GraphResponse getGraphRequest(String path, Map<String, String> params,
            String etag, String token)
            throws MalformedURLException, IOException {
        if ("main".equals(Thread.currentThread().getName())) {
            throw new IllegalStateException("Cannot call this from main thread!");
        }
        if (path == null) {
            throw new IllegalArgumentException("No path supplied!");
        }
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Token is null or empty!");
        }
        Map<String, String> parameters;
        // A non-null map from the caller is changed in place and keeps the added access_token and
        // format entries afterwards. An unmodifiable map would make put throw
        // UnsupportedOperationException.
        if (params == null) {
            parameters = new HashMap<String, String>();
        } else {
            parameters = params;
        }
        // Set default behaviour
        parameters.put(TOKEN, token);
        // This makes the server return JSON. It overrides any "format" value the caller supplied.
        parameters.put("format", "json");
        // The map now has at least two entries, so encodeParameters always has a trailing '&' to
        // trim. The key order follows the map's iteration order, which a HashMap does not fix.
        final String paramString = "?" + encodeParameters(parameters);
        // The path is inserted unencoded. For example, path "me/events" with token "t" gives
        // ".../me/events?access_token=t&format=json", in whatever order the map yields.
        URL url = new URL(GRAPH_BASE_URI + path + paramString);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The caller's etag, if any, is sent as If-None-Match so the server can answer 304.
        return request(urlConnection, etag);
    }

    /**
     * Like {@link #getGraphRequest(String, Map, String, String)}, but uses
     * HTTP POST method.
     * A HTTP POST will be done using the specified path, parameters and token
     * and the response will be returned in a GraphResponse object.
     *
     * @param path What path to request, like "me/friends".
     * @param params a Map with key and parameter values of the request. The
     *               values will be encoded with UTF-8 as parameters in the request.
     * @param token authtoken
     * @return A GraphResponse object, containing a boolean set to true if the
     *         request was successful and the response.
     * @throws IllegalArgumentException if no path is given or the token does not exist.
     * @throws IOException if the connection failed.
     */
    public GraphResponse post(String path, Map<String, String> params, String token)
            throws IOException {
        if ("main".equals(Thread.currentThread().getName())) {
            throw new IllegalStateException("Cannot call this from main thread!");
        }
        if (path == null) {
            throw new IllegalArgumentException("No path supplied!");
        }
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Token does not exist!");
        }
        Map<String, String> parameters;
        if (params == null) {
            parameters = new HashMap<String, String>();
        } else {
            parameters = params;
        }
        // Unlike getGraphRequest, no format entry is added, and the parameters travel in the
        // request body rather than the URL.
        parameters.put(TOKEN, token);

        URL url = new URL(GRAPH_BASE_URI + path);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // sendPost writes the form body and always disconnects the connection.
        return sendPost(urlConnection, parameters);
    }

    /**
     * Like {@link #getGraphRequest(String, Map, String, String)}, but uses
     * HTTP POST method and a stream to write the post body.
     * A HTTP mulitpart/form-data POST will be done using the specified path,
     * parameters, stream and token.
     * The response will be returned in a GraphResponse object.
     *
     * @param path What path to request, like "me/friends".
     * @param params a Map with key and parameter values of the request. The
     *               values will be encoded with UTF-8 as parameters in the request.
     * @param streamName name of stream parameter
     * @param stream picture stream
     * @param token authtoken
     * @return A GraphResponse object, containing a boolean set to true if the
     *         request was successful and the response.
     * @throws IllegalArgumentException if no path is given or the token does not exist.
     * @throws IOException if the connection failed.
     */
    public GraphResponse postMultipart(String path, Map<String, String> params, String streamName,
            InputStream stream, String token)
            throws IOException {
        if ("main".equals(Thread.currentThread().getName())) {
            throw new IllegalStateException("Cannot call this from main thread!");
        }
        if (path == null) {
            throw new IllegalArgumentException("No path supplied!");
        }
        if (token == null || token.isEmpty()) {
            throw new IllegalArgumentException("Token does not exist!");
        }
        Map<String, String> parameters;
        if (params == null) {
            parameters = new HashMap<String, String>();
        } else {
            parameters = params;
        }
        // Only the token is added. The other parameters become text parts of the multipart body.
        parameters.put(TOKEN, token);

        URL url = new URL(GRAPH_BASE_URI + path);
        HttpURLConnection urlConnection = (HttpURLConnection) url.openConnection();
        // The caller keeps ownership of the stream. It is read to its end but never closed here.
        return sendMultipartPost(urlConnection, parameters, streamName, stream);
    }

    /**
     * Writes the URL-encoded parameters as the request body and returns the status and body. The
     * request becomes a POST because output is enabled and the body is written through
     * getOutputStream. Any IOException is logged and rethrown wrapped in a new IOException.
     */
    GraphResponse sendPost(HttpURLConnection urlConnection, Map<String, String> params) throws
            IOException {
        // The url connection will be disconnected before we leave this function.

        InputStream inputStream = null;
        OutputStream os = null;
        OutputStreamWriter osw = null;
        try {
            try {
                String encodedParameters = encodeParameters(params);
                urlConnection.setDoInput(true);
                urlConnection.setDoOutput(true);
                // URL-encoded text is pure ASCII, so its byte count under the default charset
                // matches what the writer sends, and the fixed length stays exact. A mismatch
                // would make the connection fail the write.
                urlConnection.setFixedLengthStreamingMode(encodedParameters.getBytes().length);

                // The streaming mode and I/O flags must be set before connect, because they cannot
                // be changed once the connection is open.
                urlConnection.connect();

                // Writing to stream
                os = urlConnection.getOutputStream();
                osw = new OutputStreamWriter(os);
                osw.write(encodedParameters);
                // The flush pushes the buffered characters into the fixed-length stream before it
                // is closed. The closes in the finally block below run even when the write fails.
                osw.flush();
            } finally {
                if (os != null) {
                    os.close();
                }
                if (osw != null) {
                    osw.close();
                }
            }
            // This is set before getResponseCode, which is the first call that blocks on reading
            // the reply.
            urlConnection.setReadTimeout(TIMEOUT);

            String content = null;
            boolean success = false;
            // A 200 gives success with the body. A status of 400 or more gives failure with the
            // error body. Any other status, such as 201 or 302, gives success false with content
            // null.
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                success = true;
                inputStream = urlConnection.getInputStream();
                content = readInputStream(inputStream);
            } else if (status >= 400) {
                // 4xx status code or 5xx means the server is not able to handle the request
                content = readInputStream(urlConnection.getErrorStream());
            }
            return new GraphResponse(success, content, null, status);
        } catch (IOException e) {
            Log.e("ProxyApi", "Exception message: " + e.getMessage());
            // The original exception becomes the cause, so callers see a fresh IOException whose
            // cause holds the real failure.
            throw new IOException(e);
        } finally { // And the cleanup
            if (inputStream != null) {
                inputStream.close();
            }
            if (urlConnection != null) {
                // Disconnect then we are done
                urlConnection.disconnect();
            }
        }
    }

    /**
     * @param conn connection
     * @param params parameters
     * @param streamName name of stream parameter
     * @param stream stream
     * @throws IOException thrown if an IO error occurs
     */
    GraphResponse sendMultipartPost(HttpURLConnection conn, Map<String, String> params,
            String streamName, InputStream stream)
            throws IOException {
        // This fixed boundary separates all parts. Part values and the uploaded bytes must never
        // contain "--sonymobile.facebook" or the server would split the body there.
        String boundary = "sonymobile.facebook";

        OutputStream out = null;
        try {

            // Method and headers must be set before connect, because they cannot be changed once
            // the request has started.
            conn.setRequestMethod("POST");
            conn.setRequestProperty("Content-Type", "multipart/form-data;boundary=" + boundary);
            conn.setDoOutput(true);
            conn.setDoInput(true);
            conn.connect();

            out = new BufferedOutputStream(conn.getOutputStream());
            // The body starts with an opening boundary line. Each part written after it is
            // followed by another boundary, and the last one by "--", which closes the body.
            out.write(("--" + boundary + CRLF).getBytes());
            // Parameter values go into the body as raw text with no URL encoding, and they are
            // written with the platform default charset.
            String body = encodePostBody(params, boundary);

            // The CRLF after the text parts' last boundary is left to the file part, if any.
            out.write(body.substring(0, body.length() - CRLF.length()).getBytes());

            // The file part is written only when both a name and a stream are given. Otherwise
            // only the text parts are sent.
            if (streamName != null && stream != null) {
                byte[] bitmapBuf = new byte[BUFFER_SIZE];
                int len = 0;
                out.write((CRLF + "Content-Disposition: form-data; filename=\"" + streamName
                        + "\"" + CRLF).getBytes());
                out.write(("Content-Type: content/unknown" + CRLF + CRLF).getBytes());
                // The loop copies in chunks of BUFFER_SIZE until read returns -1. A zero-length
                // read simply loops again.
                while ((len = stream.read(bitmapBuf, 0, bitmapBuf.length)) > -1) {
                    out.write(bitmapBuf, 0, len);
                }
                out.write((CRLF + "--" + boundary).getBytes());
            }
            out.write(("--" + CRLF).getBytes());
            // The flush pushes buffered bytes to the server before getResponseCode waits for the
            // reply.
            out.flush();
            String content = null;
            boolean success = false;
            // The status handling matches sendPost, and the returned etag is always null.
            // IOExceptions here are not logged or wrapped, they pass straight to the caller.
            int status = conn.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                success = true;
                content = readInputStream(conn.getInputStream());
            } else if (status >= 400) {
                // 4xx status code or 5xx means the server is not able to handle the request
                content = readInputStream(conn.getErrorStream());
            }
            return new GraphResponse(success, content, null, status);
        } finally {
            // A failure while closing is swallowed, so it cannot replace a result already returned
            // or an exception already thrown.
            if (out != null) {
                try {
                    out.close();
                } catch (Exception e) {
                    // Ignore exception
                }
            }
            conn.disconnect();
        }
    }

    /**
     * Builds the text parts for the multipart body. Each part is a Content-Disposition header, a
     * blank line, the value, then a boundary line. A null map gives an empty string, and so does
     * an empty map.
     */
    String encodePostBody(Map<String, String> parameters, String boundary) {
        if (parameters == null) {
            return "";
        }
        StringBuilder body = new StringBuilder();
        Object key;
        for (Map.Entry<String, String> entry : parameters.entrySet()) {
            key = entry.getKey();
            // A null key fails instanceof and is skipped, so a HashMap entry with a null key adds
            // no part.
            if (!(key instanceof String)) {
                continue;
            }
            // A null value is appended by StringBuilder as the text "null". For example,
            // {"message":"hi"} gives a header naming "message", a blank line, "hi", then CRLF,
            // "--" plus the boundary and CRLF.
            body.append("Content-Disposition: form-data; name=\"" + key + "\"" + CRLF + CRLF)
                    .append(entry.getValue());
            body.append(CRLF + "--" + boundary + CRLF);

        }
        return body.toString();
    }

    /**
     * Error statuses make getInputStream throw, and that exception is logged and rethrown wrapped.
     * The connection is disconnected in every case.
     */
    Bitmap getBitmap(HttpURLConnection urlConnection) throws IOException {
        // The url connection will be disconnected before we leave this function.
        InputStream inputStream = null;
        // Open a stream and read content
        try {
            inputStream = urlConnection.getInputStream();
            // BitmapFactory.decodeStream returns null when the bytes cannot be decoded, so callers
            // can receive a null Bitmap without any exception.
            return readBitmapFromStream(inputStream);
        } catch (IOException e) {
            Log.w("ProxyApi", "IOException while getting bitmap", e);
            throw new IOException(e);
        } finally { // And the cleanup
            if (inputStream != null) {
                inputStream.close();
            }
            if (urlConnection != null) {
                // Disconnect then we are done
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Reads from the inputStream and returns the Bitmap.
     *
     * @param inputStream stream to read from
     * @return The bitmap
     * @throws IOException if the stream could not be closed
     */
    Bitmap readBitmapFromStream(InputStream inputStream) throws IOException {
        // Closing the buffered stream also closes the stream it wraps, so getBitmap's own close
        // afterwards acts on a stream that is already closed.
        BufferedInputStream bis = null;
        try {
            bis = new BufferedInputStream(inputStream, BUFFER_SIZE);
            return BitmapFactory.decodeStream(bis);
        } finally { // And the cleanup
            if (bis != null) {
                bis.close();
            }
        }
    }

    /**
     * Sends a GET and reads the result, using the ETag for conditional requests. A 200 gives
     * success with the body and the new ETag. A 304 gives success with no body unless the returned
     * ETag differs from the one sent.
     */
    GraphResponse request(HttpURLConnection urlConnection, String etag)
            throws IOException {

        InputStream inputStream = null;
        try {
            urlConnection.setReadTimeout(TIMEOUT);

            String content = null;
            //Is set to true for 200 and 304 return values
            boolean success = false;

            // If we want to use If-None-Match
            if (etag != null) {
                // This must be added before connect, because request headers cannot change once
                // the connection is open.
                urlConnection.addRequestProperty("If-None-Match", etag);
            }

            String etagOut = null;
            urlConnection.connect();
            // The ETag is read right after connecting. It is null when the response has no such
            // header.
            etagOut = urlConnection.getHeaderField("ETag");
            int status = urlConnection.getResponseCode();
            if (status == HttpURLConnection.HTTP_OK) {
                inputStream = urlConnection.getInputStream();
                content = readInputStream(inputStream);
                success = true;
            } else if (status == HttpURLConnection.HTTP_NOT_MODIFIED) {
                success = true;
                // Replace the etag with the current one, if they are different,
                // set success to false
                if (etag != null) {
                    // For example, sending "A" and getting 304 with no ETag header returns etag
                    // "A" and success true. Getting 304 with ETag "B" returns etag "B" and success
                    // false. Getting 304 with "A" returns success true.
                    if (etagOut == null) {
                        etagOut = etag;
                    } else {
                        if (!etag.equals(etagOut)) {
                            success = false;
                        }
                    }
                }
            } else if (status >= 400) {
                // 4xx status code or 5xx means the server is not able to handle the request
                content = readInputStream(urlConnection.getErrorStream());
            }

            // A status below 400 other than 200 or 304 comes back with success false and content
            // null.
            return new GraphResponse(success, content, etagOut, status);
        } catch (IOException e) {
            Log.w("ProxyApi", "IOException while sending a request", e);
            throw new IOException(e);
        } finally { // And the cleanup
            if (inputStream != null) {
                inputStream.close();
            }
            if (urlConnection != null) {
                // Disconnect then we are done
                urlConnection.disconnect();
            }
        }
    }

    /**
     * Reads from the inputStream and returns the response.
     *
     * @param inputStream stream to read from
     * @return The response
     * @throws IOException if reading fails or the reader could not be closed
     */
    String readInputStream(InputStream inputStream) throws IOException {
        // Lines are joined with no separator, so a body of "a\nb" becomes "ab". A null stream, as
        // getErrorStream gives for an error reply without a body, gives null content.
        if (inputStream == null) {
            return null;
        }
        InputStreamReader isr;
        BufferedReader bufReader = null;
        try {
            // Set up a reader with encoding
            isr = new InputStreamReader(inputStream, ENCODING);
            bufReader = new BufferedReader(isr, BUFFER_SIZE);
            StringBuilder strResponse = new StringBuilder();
            String line = bufReader.readLine();
            while (line != null) {
                strResponse.append(line);
                line = bufReader.readLine();
            }
            return strResponse.toString();
        } finally { // And the cleanup
            // Closing the BufferedReader also closes the InputStreamReader and the stream
            // underneath it.
            if (bufReader != null) {
                bufReader.close();
            }
        }
    }

    /**
     * Encodes the parameters using UTF-8.
     *
     * @param parameters The parameters
     * @return The encoded parameters
     */
    static String encodeParameters(Map<String, String> parameters) {
        // A null map gives "". Callers here always pass at least the access_token entry, so the
        // trailing '&' removal always has a character to cut.
        if (parameters == null) {
            return "";
        }
        StringBuilder encodedParameters = new StringBuilder();
        for (Map.Entry<String, String> e : parameters.entrySet()) {
            try {
                // URLEncoder turns spaces into '+' and escapes reserved characters. For example,
                // {"q":"a b&c"} gives "q=a+b%26c&" before the final trim.
                String ekey = URLEncoder.encode(e.getKey(), ENCODING);
                String eval = URLEncoder.encode(e.getValue(), ENCODING);
                encodedParameters.append(ekey);
                encodedParameters.append("=");
                encodedParameters.append(eval);
                encodedParameters.append("&");

            } catch (UnsupportedEncodingException ex) {
                // This is fatal, as we should have encoding on the device.
                Log.wtf("ProxyApi", "Failed to encode the key using utf-8", ex);
            }
        }
        // Cut the last '&'
        encodedParameters.setLength(encodedParameters.length() - 1);
        // For example, {access_token=t, format=json} gives "access_token=t&format=json", though
        // the pair order depends on the map's iteration order.
        return encodedParameters.toString();
    }

}
