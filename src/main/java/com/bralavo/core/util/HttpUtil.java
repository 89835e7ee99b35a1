/*
 * Performs blocking GET requests and returns the status code with the whole body as bytes. server
 * supplies the base URL, which a JVM system property can override, and callers such as
 * StatsReporter append paths to it. Each call opens its own connection with 10-second connect and
 * read timeouts and disconnects when it is done.
 */
package com.bralavo.core.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Blocking HTTP GET against the ad server. Call it off the main thread.
 */
public final class HttpUtil {
    private static final String DEFAULT_SERVER = "http://127.0.0.1:8080/";
    private static final int TIMEOUT_MS = 10000;

    private HttpUtil() {
    }

    /**
     * The ad server's base URL, ending in "/", from the system property "bralavo.server".
     */
    public static String server() {
        return System.getProperty("bralavo.server", DEFAULT_SERVER);
    }

    /**
     * For a non-2xx status the body is read from the error stream.
     */
    public static Response get(String url) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        connection.setConnectTimeout(TIMEOUT_MS);
        connection.setReadTimeout(TIMEOUT_MS);
        try {
            // Sends the request; connection failures and timeouts propagate as IOException.
            int code = connection.getResponseCode();
            // The error stream can be null when there is no body, which becomes an empty array
            // rather than null.
            InputStream in = code >= 200 && code < 300 ? connection.getInputStream() : connection.getErrorStream();
            return new Response(code, in == null ? new byte[0] : readAll(in));
        } finally {
            // Runs only after the body is fully read into memory.
            connection.disconnect();
        }
    }

    /**
     * Reads until end of stream and closes the stream even if a read fails.
     */
    private static byte[] readAll(InputStream in) throws IOException {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            in.close();
        }
    }

    public static class Response {
        public final int code;
        public final byte[] body;

        Response(int code, byte[] body) {
            this.code = code;
            this.body = body;
        }

        public String text() {
            // Decodes as UTF-8 regardless of any charset the server declared.
            return new String(body, StandardCharsets.UTF_8);
        }
    }
}
