/*
 * Fetches or posts over HttpURLConnection and wraps the outcome in a Payload. fetch and post share
 * configureConnection for timeouts and compression, then readResponse. It decodes 2xx bodies,
 * follows 3xx redirects by calling fetch again and turns other statuses into a status-only
 * Payload. Non-HTTP URLs and every exception yield a Payload holding only the URL, so callers
 * never see an exception.
 */
package com.elvovia.ad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class HttpUrlClient implements HttpClient {
    private static final String TAG = HttpClient.class.getName();
    private final Context context;
    /**
     * Holds the URLs already visited in one redirect chain, kept per thread so that chains running
     * on different threads don't mix.
     */
    private final ThreadLocal<Set<String>> redirects = new ThreadLocal<Set<String>>();

    HttpUrlClient(Context context) {
        this.context = context;
    }

    @Override
    public Payload fetch(String src) {
        HttpURLConnection connection = null;
        try {
            // Anything that isn't an http or https URL is returned as a bare Payload without any
            // network access.
            if (src.startsWith("http://") || src.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(src).openConnection();
                configureConnection(connection);
                connection.connect();

                return readResponse(src, connection);
            } else {
                return new Payload(src);
            }
        } catch (Throwable throwable) {
            new StringBuilder().append("get ").append(src).append(" failed");
            return new Payload(src);
        } finally {
            // The connection is released on every path, including the catch path that turns a
            // failure into a bare Payload.
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    public Payload post(String dst, String data) {
        new StringBuilder().append("send: ").append(dst).append(" with body ").append(data);

        HttpURLConnection connection = null;
        try {
            if (dst.startsWith("http://") || dst.startsWith("https://")) {
                connection = (HttpURLConnection) new URL(dst).openConnection();
                configureConnection(connection);
                connection.setRequestMethod("POST");
                connection.setDoOutput(true);

                OutputStream outputStream = connection.getOutputStream();
                // The body is sent as UTF-8. A redirect response is then re-requested through
                // fetch, so the follow-up is a GET without this body.
                outputStream.write(data.getBytes(Charsets.UTF8));

                return readResponse(dst, connection);
            } else {
                return new Payload(dst);
            }
        } catch (Throwable throwable) {
            new StringBuilder().append("post ").append(dst).append(" failed");
            return new Payload(dst);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private static void configureConnection(HttpURLConnection connection) {
        // Both the connect and read timeouts are 10 seconds; no cached response is used.
        connection.setConnectTimeout(10 * 1000);
        connection.setReadTimeout(10 * 1000);
        connection.setUseCaches(false);
        connection.setDoInput(true);

        // Because compression is advertised here, readResponse has to inflate gzip or deflate
        // bodies itself.
        connection.setRequestProperty("Accept-Encoding", "gzip, deflate");
    }

    private Payload readResponse(String src, HttpURLConnection connection) throws IOException {
        int status = connection.getResponseCode();
        if (200 <= status && status < 300) {
            String contentType = connection.getContentType();
            String encoding = connection.getContentEncoding();
            boolean isGzipped = encoding != null && encoding.contains("gzip");
            // If the encoding names gzip, gzip wins even when deflate also appears.
            boolean isDeflated = !isGzipped && encoding != null && encoding.contains("deflate");
            byte[] bytes = isGzipped
                    ? readFully(new GZIPInputStream(connection.getInputStream()))
                    : isDeflated ? readFully(new InflaterInputStream(connection.getInputStream()))
                    : readFully(connection.getInputStream());

            // Text, JavaScript, ECMAScript and JSON bodies become a UTF-8 String; any other type,
            // or a missing type, stays raw bytes.
            if (contentType != null && (
                    contentType.contains("text/") ||
                            contentType.contains("javascript") ||
                            contentType.contains("ecmascript") ||
                            contentType.contains("application/json")
            )) {
                String content = new String(bytes, Charsets.UTF8);
                return new Payload(src, status, contentType, content);
            }
            return new Payload(src, status, contentType, bytes); // don't assume it uses UTF8 charset.
        } else if (300 <= status && status < 400) {
            String location = connection.getHeaderField("Location");
            if (location == null) {
                return new Payload(src, status);
            } else {
                String target = new URL(new URL(src), location).toString();
                Set<String> visited = redirects.get();
                // Only the first call in a chain creates the visited set, and only that call
                // removes it in the finally block, so nested fetches share one set.
                boolean outer = visited == null;
                if (outer) {
                    visited = new HashSet<String>();
                    redirects.set(visited);
                }
                try {
                    visited.add(src);
                    // A loop ends here. For A→B→A, A is recorded, B is fetched and recorded, and
                    // B's redirect back to A returns B's 3xx status instead of fetching again.
                    if (visited.contains(target)) {
                        return new Payload(src, status);
                    }
                    return fetch(target);
                } finally {
                    if (outer) {
                        redirects.remove();
                    }
                }
            }
        } else {
            return new Payload(src, status);
        }
    }

    /**
     * Copies the stream into memory in 16 KB reads and closes the stream before returning the
     * collected bytes.
     */
    private static byte[] readFully(InputStream in) throws IOException {
        ByteArrayOutputStream tmp = new ByteArrayOutputStream();

        byte[] buffer = new byte[16 * 1024];
        int nread;
        while ((nread = in.read(buffer)) > 0) {
            tmp.write(buffer, 0, nread);
        }
        in.close();
        tmp.flush();

        return tmp.toByteArray();
    }

}
