/*
 * Sends the library's HTTP requests and hands their results to response handlers. Every public
 * request method leads into request, which notes the caller's looper. It then queues the work on
 * the single request thread, where open sets up the connection, any JSON body is written and the
 * answer is read. The outcome becomes a Runnable that deliver passes to the handler. Only
 * loadBitMap skips the queue and works on the calling thread.
 */
package com.pribelix.android.sdk.internal.network;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;

import com.pribelix.android.sdk.internal.log.Logger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Talks to the Pribelix server. Requests are sent one after another on a background thread, in
 * the order they were made, so callers on the main thread never wait for the network. A caller
 * with a looper (such as the main thread) gets its handler called on that looper; any other
 * caller gets it on a worker thread, which may itself wait for later requests.
 */
public class HttpClient {
    /**
     * Used as both the connect and the read timeout. A stalled request can hold the one request
     * thread for this long per phase, and everything queued behind it waits too.
     */
    private static final int TIMEOUT_MILLIS = 30000;

    /**
     * Created lazily under the class lock, so all callers share one queue and one ordering.
     */
    private static HttpClient instance;

    /**
     * A single thread keeps requests strictly in the order they were made; a larger pool would let
     * them overlap.
     */
    private final ExecutorService requestExecutor = Executors.newSingleThreadExecutor();
    /**
     * Runs callbacks for callers without a looper. Each callback can get its own thread, so a slow
     * callback does not block the request thread.
     */
    private final ExecutorService callbackExecutor = Executors.newCachedThreadPool();

    public static synchronized HttpClient getInstance(Context context) {
        // The first call creates the client; every later call returns that same instance, whatever
        // context it passes.
        if (instance == null) {
            instance = new HttpClient();
        }
        return instance;
    }

    public void httpGet(String url, HttpResponseHandler handler) {
        request("GET", url, null, handler);
    }

    /**
     * The params are sent as the query string, each key and value URL-encoded.
     */
    public void httpGet(String url, Map<Object, Object> params, HttpResponseHandler handler) {
        // For example {a=1, b="x y"} becomes "a=1&b=x+y", because URLEncoder writes a space as
        // "+", which a query string accepts.
        StringBuilder query = new StringBuilder();
        try {
            for (Map.Entry<Object, Object> param : params.entrySet()) {
                // The "&" goes only between pairs, so nothing is added before the first one.
                query.append(query.length() == 0 ? "" : "&")
                        .append(URLEncoder.encode(String.valueOf(param.getKey()), "UTF-8"))
                        .append("=")
                        .append(URLEncoder.encode(String.valueOf(param.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // Java requires every platform to support UTF-8, and whatever was appended so far is
            // still sent.
            Logger.e("Could not encode request parameters", e);
        }
        if (query.length() > 0) {
            url += (url.contains("?") ? "&" : "?") + query;
        }
        request("GET", url, null, handler);
    }

    public void httpGet(String url, final HttpJSONResponseHandler handler) {
        request("GET", url, null, new HttpResponseHandler() {
            @Override
            public void onResponse(String response) {
                JSONObject json;
                try {
                    // Parsing happens when the result is delivered, on the caller's looper or a
                    // callback thread, not on the request thread.
                    json = new JSONObject(response);
                } catch (JSONException e) {
                    // Returning here keeps onResponse from being called after a parse failure.
                    // Non-2xx answers reach onError unparsed.
                    handler.onJsonException(e);
                    return;
                }
                handler.onResponse(json);
            }

            @Override
            public void onError(String response, int statusCode) {
                handler.onError(response, statusCode);
            }

            @Override
            public void onFailure(IOException e) {
                handler.onFailure(e);
            }
        });
    }

    public void httpPost(String url, JSONObject body) {
        // With no handler the answer is still read in full, then discarded; failures only reach
        // the log.
        request("POST", url, body, null);
    }

    public void httpPost(String url, JSONObject body, HttpResponseHandler handler) {
        request("POST", url, body, handler);
    }

    public void httpPostWithPayload(String url, JSONObject payload) {
        request("POST", url, payload, null);
    }

    public void httpPut(String url, JSONObject body) {
        request("PUT", url, body, null);
    }

    /**
     * Loads an image on the calling thread, so it must not be called on the main thread.
     */
    public Bitmap loadBitMap(String url) throws IOException {
        HttpURLConnection connection = open("GET", url);
        try {
            int status = connection.getResponseCode();
            if (status < 200 || status > 299) {
                throw new IOException("HTTP " + status + " loading image " + url);
            }
            InputStream in = connection.getInputStream();
            try {
                Bitmap bitmap = BitmapFactory.decodeStream(in);
                if (bitmap == null) {
                    throw new IOException("Could not decode image " + url);
                }
                return bitmap;
            } finally {
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private void request(final String method, final String url, final JSONObject body, final HttpResponseHandler handler) {
        // This must be read here on the calling thread. Inside the queued Runnable, myLooper would
        // return the request thread's looper, which is null.
        final Looper callerLooper = Looper.myLooper();
        Logger.v("HTTP " + method + " " + url + (body != null ? " " + body : ""));

        requestExecutor.execute(new Runnable() {
            @Override
            public void run() {
                Runnable result;
                try {
                    HttpURLConnection connection = open(method, url);
                    try {
                        if (body != null) {
                            // The body has to be written before getResponseCode, because that call
                            // sends the request.
                            connection.setDoOutput(true);
                            connection.setRequestProperty("Content-Type", "application/json; charset=utf-8");
                            OutputStream out = connection.getOutputStream();
                            try {
                                // Encoded as UTF-8 to match the charset named in the Content-Type
                                // header.
                                out.write(body.toString().getBytes("UTF-8"));
                            } finally {
                                out.close();
                            }
                        }
                        final int status = connection.getResponseCode();
                        // HttpURLConnection throws from getInputStream when the status is 400 or
                        // above, so those answers are read from the error stream, which may be
                        // null. A 404 with body "x" becomes onError("x", 404), and a 304 is read
                        // from the input stream but still goes to onError.
                        final String content = readBody(status < 400 ? connection.getInputStream() : connection.getErrorStream());
                        Logger.v("HTTP " + status + " from " + url);
                        // Only the status and body are captured, so the connection can be closed
                        // before the handler runs.
                        result = new Runnable() {
                            @Override
                            public void run() {
                                if (status >= 200 && status <= 299) {
                                    handler.onResponse(content);
                                } else {
                                    handler.onError(content, status);
                                }
                            }
                        };
                    } finally {
                        connection.disconnect();
                    }
                } catch (final IOException e) {
                    Logger.w("HTTP " + method + " " + url + " failed: " + e);
                    result = new Runnable() {
                        @Override
                        public void run() {
                            handler.onFailure(e);
                        }
                    };
                }
                // With no handler, the request is still sent and read but nothing is delivered.
                if (handler != null) {
                    deliver(callerLooper, result);
                }
            }
        });
    }

    private void deliver(Looper callerLooper, Runnable result) {
        if (callerLooper != null) {
            // Posting to the caller's looper queue means callbacks arrive there in request order.
            new Handler(callerLooper).post(result);
        } else {
            // Here callbacks can overlap and arrive in any order.
            callbackExecutor.execute(result);
        }
    }

    private HttpURLConnection open(String method, String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setRequestMethod(method);
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        // No cached answers, so each call reaches the server.
        connection.setUseCaches(false);
        connection.setRequestProperty("Accept", "application/json");
        return connection;
    }

    private static String readBody(InputStream in) throws IOException {
        if (in == null) {
            // A missing error stream is treated as an empty body, so onError gets "" rather than
            // null.
            return "";
        }
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, read);
            }
            // The bytes are decoded as UTF-8 whatever charset the server declares.
            return bytes.toString("UTF-8");
        } finally {
            in.close();
        }
    }
}
