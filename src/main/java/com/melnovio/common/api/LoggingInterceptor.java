/*
 * Logs OkHttp requests and responses through a pluggable Logger, at a level read once per call.
 * BASIC prints start and end lines, HEADERS adds request headers, and BODY adds request and
 * response bodies. URLs matched by any registered filter pass through unlogged. A body is logged
 * only when it is unencoded or gzip (gzip is inflated for logging) and its first code points look
 * like text. The response body is buffered and read from a copy, so the caller can still consume
 * it.
 */
package com.melnovio.common.api;

import androidx.annotation.NonNull;

import io.reactivex.functions.BiPredicate;

import java.io.EOFException;
import java.io.IOException;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.net.URI;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import okhttp3.Connection;
import okhttp3.Headers;
import okhttp3.HttpUrl;
import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

import okio.Buffer;
import okio.BufferedSource;
import okio.GzipSource;

public final class LoggingInterceptor implements Interceptor {

    /**
     * Source-only annotation for the int levels. The shorter constructors use 0, so nothing is
     * logged until setLevel raises it.
     */
    @Retention(RetentionPolicy.SOURCE)
    public @interface Level {
        int NONE = 0;
        int BASIC = 1;
        int HEADERS = 2;
        int BODY = 3;
    }

    private static final Charset UTF8 = Charset.forName("UTF-8");

    /**
     * A URL matched by any of these filters is left out of logging; they are checked in the order
     * they were added.
     */
    private final List<BiPredicate<URI, String>> filters = new ArrayList<>();
    private final Logger logger;
    /**
     * Volatile, so a setLevel from another thread is seen by the next call. intercept copies it
     * once, so each exchange is logged at a single level.
     */
    private volatile int level;

    public interface Logger {
        void log(String message);

        Logger DEFAULT = new Logger() {
            @Override
            public void log(String message) {
                okhttp3.internal.platform.Platform.get().log(4, message, null);
            }
        };
    }

    public LoggingInterceptor() {
        this(Logger.DEFAULT);
    }

    public LoggingInterceptor(Logger logger) {
        this(0, logger);
    }

    public LoggingInterceptor(int level, Logger logger) {
        this.logger = logger;
        this.level = level;
    }

    /**
     * True for any Content-Encoding other than identity or gzip, e.g. "br". gzip gives false here
     * because the response path inflates it.
     */
    private boolean isEncoded(Headers headers) {
        String contentEncoding = headers.get("Content-Encoding");
        return contentEncoding != null
                && !contentEncoding.equalsIgnoreCase("identity")
                && !contentEncoding.equalsIgnoreCase("gzip");
    }

    /**
     * Checks at most 16 code points from a 64-byte copy, without consuming the buffer. An ISO
     * control character that is not whitespace marks the data as binary. A multibyte character cut
     * off at the 64-byte edge throws EOFException, which is also treated as binary.
     */
    static boolean isPlainText(Buffer buffer) {
        try {
            Buffer prefix = new Buffer();
            long byteCount = buffer.size() < 64 ? buffer.size() : 64;
            buffer.copyTo(prefix, 0, byteCount);
            for (int i = 0; i < 16; i++) {
                if (prefix.exhausted()) {
                    break;
                }
                int codePoint = prefix.readUtf8CodePoint();
                if (Character.isISOControl(codePoint) && !Character.isWhitespace(codePoint)) {
                    return false;
                }
            }
            return true;
        } catch (EOFException e) {
            return false;
        }
    }

    public LoggingInterceptor setLevel(int level) {
        this.level = level;
        return this;
    }

    public int getLevel() {
        return level;
    }

    /**
     * Returns true when a filter matches, meaning the URL is excluded; intercept negates the
     * result. A filter that throws counts as no match, and a null URL returns false.
     */
    private boolean shouldLog(HttpUrl url) {
        if (url == null) {
            return false;
        }

        java.net.URI javaUri = url.uri();
        String urlString = javaUri.toString();

        // True if the URL matches any of the filters; such URLs are not logged
        for (BiPredicate<URI, String> filter : filters) {
            try {
                if (filter.test(javaUri, urlString)) {
                    return true;
                }
            } catch (Exception e) {
                // Ignore exceptions in filter evaluation
            }
        }

        return false;
    }

    public void addFilter(BiPredicate<URI, String> filter) {
        this.filters.add(filter);
    }

    private static boolean matchUrlEquals(String match, URI uri, String urlString)
            throws Exception {
        // Exact comparison with the URI's toString, so scheme, port, path and query must all
        // match.
        return match.equals(urlString);
    }

    public void addUrlFilter(String url) {
        this.addFilter((uri, urlString) -> matchUrlEquals(url, uri, urlString));
        // The registration is logged whatever the current level is.
        logger.log("addFilterlog = " + url);
    }

    @Override
    @NonNull
    public Response intercept(Chain chain) throws IOException {
        int level = this.level;

        Request request = chain.request();
        
        // Check if we should log this URL
        boolean shouldLog = level != Level.NONE && !shouldLog(request.url());
        // Proceeds with no logging at all when the level is NONE or a filter matches.
        if (!shouldLog)  {
            return chain.proceed(request);
        }

        boolean logBody = (level == Level.BODY);
        boolean logHeaders = (level == Level.BODY || level == Level.HEADERS);

        RequestBody requestBody = request.body();
        boolean hasRequestBody = (requestBody != null);

        Connection connection = chain.connection();
        String requestStartMessage = "--> "
                + request.method()
                + ' ' + request.url()
                + (connection != null ? " " + connection.protocol() : "");
        // Below HEADERS the body size goes on the start line instead; contentLength can be -1 when
        // it is unknown.
        if (!logHeaders && hasRequestBody) {
            requestStartMessage += " (" + requestBody.contentLength() + "-byte body)";
        }
        logger.log(requestStartMessage);

        if (logHeaders) {
            Headers headers = request.headers();
            for (int i = 0, count = headers.size(); i < count; i++) {
                String name = headers.name(i);
                // Content-Type and Content-Length are left out of the header lines.
                if (!"Content-Type".equalsIgnoreCase(name) && !"Content-Length".equalsIgnoreCase(name)) {
                    logger.log(name + ": " + headers.value(i));
                }
            }

            if (!logBody || !hasRequestBody) {
                logger.log("--> END " + request.method());
            } else if (isEncoded(request.headers())) {
                logger.log("--> END " + request.method() + " (encoded body omitted)");
            } else {
                // writeTo fills a local buffer, so reading it as a string here does not consume
                // what OkHttp sends.
                Buffer buffer = new Buffer();
                requestBody.writeTo(buffer);

                Charset charset = UTF8;
                MediaType contentType = requestBody.contentType();
                if (contentType != null) {
                    // charset(UTF8) falls back to UTF-8 when the media type names no charset.
                    charset = contentType.charset(UTF8);
                }

                if (isPlainText(buffer)) {
                    logger.log(buffer.readString(charset));
                    logger.log("--> END " + request.method()
                            + " (" + requestBody.contentLength() + "-byte body)");
                } else {
                    logger.log("--> END " + request.method() + " (binary "
                            + requestBody.contentLength() + "-byte body omitted)");
                }
            }
        }

        long startNs = System.nanoTime();
        Response response;
        try {
            response = chain.proceed(request);
        } catch (Exception e) {
            // The failure is logged with the URL and rethrown unchanged, so upstream error
            // handling still sees it.
            logger.log("<-- HTTP FAILED: " + request.url() + " error : " + e.toString());
            throw e;
        }
        long tookMs = TimeUnit.NANOSECONDS.toMillis(System.nanoTime() - startNs);

        ResponseBody responseBody = response.body();
        // Nothing after the request is logged when the response has no body object.
        if (responseBody != null) {
            long contentLength = responseBody.contentLength();
            // -1 means unknown, as in "<-- 200 OK url (35ms, unknown-length body)".
            String bodySize = contentLength != -1L ? contentLength + "-byte" : "unknown-length";
            logger.log("<-- " + response.code() + (response.message().isEmpty() ? "" : ' ' + response.message()) + ' ' + response.request().url() + " (" + tookMs + "ms" + (!logHeaders ? ", " + bodySize + " body" : "") + ')');

            if (logHeaders) {
                Headers headers = response.headers();

                // Response headers are not printed. The end line is written directly when bodies
                // are off or HttpHeaders.hasBody reports no body.
                if (!logBody || !okhttp3.internal.http.HttpHeaders.hasBody(response)) {
                    logger.log("<-- END HTTP");
                } else if (isEncoded(response.headers())) {
                    logger.log("<-- END HTTP (encoded body omitted)");
                } else {
                    BufferedSource source = responseBody.source();
                    // Buffers the whole response in the source's own buffer. Logging reads a
                    // clone, so the response handed back still delivers every byte.
                    source.request(Long.MAX_VALUE); // Buffer the entire body.
                    Buffer buffer = source.buffer();

                    Long gzippedLength = null;
                    // For gzip, the compressed size is kept and a clone is inflated into a new
                    // buffer, leaving the compressed bytes for the caller. Example end line:
                    // "(512-byte, 128-gzipped-byte body)".
                    if ("gzip".equalsIgnoreCase(headers.get("Content-Encoding"))) {
                        gzippedLength = buffer.size();
                        try (GzipSource gzippedResponseBody = new GzipSource(buffer.clone())) {
                            buffer = new Buffer();
                            buffer.writeAll(gzippedResponseBody);
                        }
                    }

                    Charset charset = UTF8;
                    MediaType contentType = responseBody.contentType();
                    if (contentType != null) {
                        charset = contentType.charset(UTF8);
                    }

                    // The binary check runs on the inflated data; for binary data only the size is
                    // logged and the response is returned at once.
                    if (!isPlainText(buffer)) {
                        logger.log("<-- END HTTP (binary " + buffer.size() + "-byte body omitted)");
                        return response;
                    }

                    // A declared length of 0 skips the body text, while an unknown length (-1)
                    // still prints it.
                    if (contentLength != 0) {
                        logger.log(buffer.clone().readString(charset));
                    }

                    if (gzippedLength != null) {
                        logger.log("<-- END HTTP (" + buffer.size() + "-byte, " + gzippedLength + "-gzipped-byte body)");
                    } else {
                        logger.log("<-- END HTTP (" + buffer.size() + "-byte body)");
                    }
                }
            }
        }

        return response;
    }
}
