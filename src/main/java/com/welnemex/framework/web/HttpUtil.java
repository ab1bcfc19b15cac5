/*
 * Opens HttpURLConnection requests with 15-second connect and read timeouts, sends GETs or
 * form-encoded POSTs, and reads the reply as UTF-8 text. Every input or output failure is logged
 * and turned into null, so callers only check for null. Each call opens and disconnects its own
 * connection, and nothing is shared between calls.
 */
package com.welnemex.framework.web;

import android.util.Log;

import org.apache.http.NameValuePair;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Plain HTTP calls to the cloud. Every cloud URL is built from one setting, the system property
 * named by CLOUD_URL_PROPERTY.
 */
public class HttpUtil {

    public static final String CLOUD_URL_PROPERTY = "com.welnemex.cloud.url";
    private static final String DEFAULT_CLOUD_URL = "https://service.example";
    private static final int TIMEOUT_MILLIS = 15000;

    private HttpUtil() {
    }

    @NotNull
    public static String cloudUrl(@NotNull String path) {
        // The property is read on every call, so setting it redirects later requests. path is
        // appended as is and needs its leading slash, as in
        // cloudUrl("/ext_api/firmware_releases/current").
        return System.getProperty(CLOUD_URL_PROPERTY, DEFAULT_CLOUD_URL) + path;
    }

    /**
     * The body of a successful GET, or null when the cloud cannot be reached or has no such
     * resource.
     */
    @Nullable
    public static String sendGet(@NotNull String url) {
        try {
            HttpURLConnection connection = open(url);
            try {
                // Any status other than 200, including 204 or 404, gives null, just as a failed
                // connection does.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                return read(connection.getInputStream());
            } finally {
                // Runs on every path, including the null return above.
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("Node.Android.Framework", "GET " + url + " failed", e);
            return null;
        }
    }

    /**
     * Posts the parameters form-encoded. Gives the reply's body whatever its status, since a
     * refusal explains itself there, or null when the cloud cannot be reached.
     */
    @Nullable
    public static String sendPost(@NotNull String url, @NotNull List<NameValuePair> params) {
        try {
            // Joins name=value pairs with '&', each part encoded by URLEncoder: a name "a b" with
            // value "x&y" becomes a+b=x%26y.
            StringBuilder form = new StringBuilder();
            for (NameValuePair pair : params) {
                if (form.length() > 0) {
                    form.append('&');
                }
                form.append(URLEncoder.encode(pair.getName(), "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(pair.getValue(), "UTF-8"));
            }
            HttpURLConnection connection = open(url);
            try {
                // Method, output mode and headers must be set before getOutputStream, which starts
                // the request.
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);
                connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
                try (OutputStream out = connection.getOutputStream()) {
                    out.write(form.toString().getBytes(StandardCharsets.UTF_8));
                }
                // Statuses of 400 and up keep their body in the error stream. That stream may be
                // null, and the reply then reads as an empty string, unlike the null returned when
                // there is no connection.
                InputStream body = connection.getResponseCode() < HttpURLConnection.HTTP_BAD_REQUEST
                        ? connection.getInputStream() : connection.getErrorStream();
                return body == null ? "" : read(body);
            } finally {
                connection.disconnect();
            }
        } catch (IOException e) {
            Log.e("Node.Android.Framework", "POST " + url + " failed", e);
            return null;
        }
    }

    @NotNull
    private static HttpURLConnection open(@NotNull String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // The timeouts apply to connecting and to each read, not to the whole request.
        connection.setConnectTimeout(TIMEOUT_MILLIS);
        connection.setReadTimeout(TIMEOUT_MILLIS);
        return connection;
    }

    @NotNull
    private static String read(@NotNull InputStream in) throws IOException {
        // Closes the stream whether reading ends normally or throws.
        try (InputStream stream = in) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = stream.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            // Decodes the whole body at once, so a multibyte character split across two reads
            // stays intact.
            return out.toString(StandardCharsets.UTF_8.name());
        }
    }
}
