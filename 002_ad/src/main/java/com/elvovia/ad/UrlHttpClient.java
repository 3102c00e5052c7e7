package com.elvovia.ad;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashSet;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.InflaterInputStream;

final class UrlHttpClient implements AdProvider {
    private static final String TAG = AdProvider.class.getName();

    private final Context context;
    /**
     * URLs in the current redirect chain, one set per thread; the outermost readResponse creates
     * and removes it, and nested calls share it.
     */
    private final ThreadLocal<Set<String>> redirects = new ThreadLocal<Set<String>>();

    public UrlHttpClient(Context context) {
        this.context = context;
    }

    // HTTP GETリクエスト。失敗した場合はURLだけを持つレスポンスを返す。
    @Override
    public HttpResponse getAd(String url) {
        HttpURLConnection conn = null;
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")){
                return new HttpResponse(url);
            }
            URL aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();
            applyTimeouts(conn);
            conn.connect();
            return readResponse(url, conn);
        } catch (Throwable exc) {
            return new HttpResponse(url);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    // HTTP POSTリクエスト。失敗した場合はURLだけを持つレスポンスを返す。
    @Override
    public HttpResponse getAdForSlot(String url, String content) {
        HttpURLConnection conn = null;
        try {
            if (!url.startsWith("http://") && !url.startsWith("https://")){
                return new HttpResponse(url);
            }
            URL aURL = new URL(url);
            conn = (HttpURLConnection) aURL.openConnection();
            applyTimeouts(conn);
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            // The body is written as UTF-8 bytes; the request completes when readResponse asks for
            // the response code.
            conn.getOutputStream().write(content.getBytes(Utf8Constants.UTF_8));
            return readResponse(url, conn);
        } catch (Throwable exc) {
            return new HttpResponse(url);
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
    }

    private static void applyTimeouts(HttpURLConnection conn) {
        // 10,000 ms, so the connect and read timeouts are 10 seconds each.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setUseCaches(false);
        conn.setDoInput(true);
        // Compressed bodies are unwrapped in readResponse from the Content-Encoding header.
        conn.setRequestProperty("Accept-Encoding", "gzip, deflate");
    }

    private HttpResponse readResponse(String url, HttpURLConnection conn) throws IOException {
        final int statusCode = conn.getResponseCode();
        // For 2xx the body is read in full. Text-like content types become a String decoded with
        // Utf8Constants.UTF_8; all others stay as raw bytes.
        if (200 <= statusCode && statusCode < 300) {
            final String mimeType = conn.getContentType();
            final String contentEncoding = conn.getContentEncoding();
            // Only a Content-Encoding containing "gzip" or "deflate" is unwrapped. Any other encoding is
            // returned as the bytes received.
            boolean useGzip = contentEncoding != null && contentEncoding.contains("gzip");
            // gzip wins when both appear; for example, "gzip, deflate" uses only the GZIP stream.
            boolean useDeflate = !useGzip && contentEncoding != null && contentEncoding.contains("deflate");
            final byte[] bytes = useGzip ? readAll(new GZIPInputStream(conn.getInputStream()))
                    : useDeflate ? readAll(new InflaterInputStream(conn.getInputStream())) : readAll(conn.getInputStream());

            // content types typically look like "text/html;charset=XXX"
            if (mimeType != null && (mimeType.contains("text/")
                    || mimeType.contains("javascript")
                    || mimeType.contains("ecmascript")
                    || mimeType.contains("application/json"))) {
                // The charset parameter is ignored; for example, "text/html; charset=Shift_JIS" is
                // still decoded as UTF-8.
                return new HttpResponse(url, statusCode, mimeType, new String(bytes, Utf8Constants.UTF_8));
            }
            // Any other or missing content type, for example image/png, keeps the raw bytes.
            return new HttpResponse(url, statusCode, mimeType, bytes);

        } else if (300 <= statusCode && statusCode < 400) { // 300~399
            String location = conn.getHeaderField("Location");
            if (location != null) {
                // redirecting..
                URL baseURL = new URL(url);
                // location might be relative URL, so resolve it
                URL redirectedURL = new URL(baseURL, location);
                String target = redirectedURL.toString();
                Set<String> visited = redirects.get();
                boolean outer = visited == null;
                if (outer) {
                    visited = new HashSet<String>();
                    redirects.set(visited);
                }
                try {
                    // A redirect back to a URL already in this chain would recurse forever.
                    visited.add(url);
                    // Example: A redirects to B, so visited becomes {A} and B is fetched; B
                    // redirects to A, visited becomes {A, B}, A is found, and B's 3xx response is
                    // returned instead of a further fetch.
                    if (visited.contains(target)) {
                        return new HttpResponse(url, statusCode);
                    }
                    // The nested getAd opens and disconnects its own connection; this connection
                    // is disconnected later by the caller's finally.
                    return getAd(target);
                } finally {
                    // Only the outermost call clears the set, even when the nested fetch throws,
                    // so the next request on this thread starts a fresh chain.
                    if (outer) {
                        redirects.remove();
                    }
                }
            }
            // A 3xx without a Location header is returned with only its status code.
            return new HttpResponse(url, statusCode);

        } else {
            return new HttpResponse(url, statusCode);
        }
    }

    private static byte[] readAll(InputStream inputStream) throws IOException {
        final ByteArrayOutputStream os = new ByteArrayOutputStream();
        int readBytes;
        final byte[] buf = new byte[16384];
        // Reads 16 KiB at a time; the whole body is kept in memory before it is returned.
        while ((readBytes = inputStream.read(buf)) > 0) {
            os.write(buf, 0, readBytes);
        }
        inputStream.close();
        os.flush();
        return os.toByteArray();
    }
}
