/*
 * Sends requests to the liveness service over HttpURLConnection. post is the blocking call that
 * the detectors also use: it writes the body, reads the reply as text, reports the request and the
 * answer to the optional listeners, and throws for status 400 and above. Clients come only from
 * Builder, and uploadVideo reads a recorded file into memory and posts it from a new thread, with
 * the session details in the query string.
 */
package ec;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import ac.Logger;

import mc.EventListener;
import mc.SecondaryListener;

/** Talks to the liveness service; the listeners hear each request and answer. */
public class ApiClient {
    private final String url;
    private EventListener eventListener;
    private SecondaryListener secondaryListener;

    private ApiClient(String url) {
        this.url = url;
    }

    /** Sends a recorded video to the service on a background thread. */
    public void uploadVideo(File file, int width, int height, String sessionId, String fileName, int sector) {
        // Each upload gets its own thread, and failures are only logged; the caller never learns
        // of them.
        new Thread(() -> {
            try {
                // Strings are URL-encoded, while the numbers go in as they are.
                post(url + "/video?sessionId=" + encode(sessionId) + "&name=" + encode(fileName) + "&width=" + width
                                + "&height=" + height + "&sector=" + sector,
                        "application/octet-stream", Files.readAllBytes(file.toPath()), eventListener, secondaryListener);
            } catch (IOException e) {
                Logger.error(e);
            }
        }).start();
    }

    private static String encode(String value) {
        // A null value becomes an empty parameter instead of failing.
        return value == null ? "" : URLEncoder.encode(value, StandardCharsets.UTF_8);
    }

    /**
     * Blocks the calling thread, which on Android must not be the main thread, and calls both
     * listeners on that thread.
     */
    static String post(String url, String contentType, byte[] body, EventListener events, SecondaryListener secondary) throws IOException {
        if (events != null) events.onEvent("request", url);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Waits up to 10 s to connect and 20 s for each read.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(20000);
        // Enabling output makes HttpURLConnection send the request as a POST.
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", contentType);
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        int code = connection.getResponseCode();
        String answer;
        // For errors the body comes from getErrorStream, which can be null; the answer is then an
        // empty string.
        try (InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream()) {
            answer = in == null ? "" : new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (events != null) events.onEvent("response", answer);
        // Listeners hear error responses too, before the exception below is thrown.
        if (secondary != null) secondary.onResponse(url, code, answer);
        if (code >= 400) throw new IOException("HTTP " + code + " from " + url);
        return answer;
    }

    public static class Builder {
        private final ApiClient client;

        public Builder(String url) {
            client = new ApiClient(url);
        }

        public Builder setEventListener(EventListener listener) {
            client.eventListener = listener;
            return this;
        }

        public Builder setSecondaryListener(SecondaryListener listener) {
            client.secondaryListener = listener;
            return this;
        }

        /**
         * Returns the same instance the builder changes, so setter calls made after build still
         * affect it.
         */
        public ApiClient build() {
            return client;
        }
    }
}
