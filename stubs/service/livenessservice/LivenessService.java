/*
 * Every context passes through answer(), which replies 200 with the handler's JSON, or 400 with
 * the exception's message. Sessions are kept in memory by id, so /liveness can check the key and
 * sectors that /session issued. The port is chosen at bind time, so url() gives the address to
 * use.
 */
package livenessservice;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * STAND-IN for the liveness service, an HTTP server on 127.0.0.1. POST /session starts a session
 * with two sectors to visit; POST /liveness decides from the processing log the SDK sends: passed
 * when the log holds each of the session's sectors in order, each with the face turned toward it;
 * POST /video stores an uploaded video under its session id.
 */
public final class LivenessService implements AutoCloseable {
    private static final int NUM_SECTORS = 4;
    private final HttpServer server;
    private final Random random = new Random();
    private final Map<String, JSONObject> sessions = new ConcurrentHashMap<>();
    public final Map<String, byte[]> videos = new ConcurrentHashMap<>();

    public LivenessService() throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/session", exchange -> answer(exchange, this::startSession));
        server.createContext("/liveness", exchange -> answer(exchange, this::decide));
        server.createContext("/video", exchange -> answer(exchange, body -> {
            String sessionId = exchange.getRequestURI().getQuery().replaceAll(".*sessionId=([^&]*).*", "$1");
            videos.put(sessionId, body);
            return new JSONObject().put("stored", body.length);
        }));
        server.start();
    }

    public String url() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    private JSONObject startSession(byte[] body) throws JSONException {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        String id = UUID.randomUUID().toString();
        int first = random.nextInt(NUM_SECTORS);
        JSONObject session = new JSONObject().put("sessionId", id).put("key", UUID.randomUUID().toString())
                .put("videoFileName", request.optString("videoFileName", id + ".nv21")).put("numSectors", NUM_SECTORS)
                .put("sectors", new JSONArray().put(first).put((first + 1 + random.nextInt(NUM_SECTORS - 1)) % NUM_SECTORS));
        sessions.put(id, session);
        return session;
    }

    private JSONObject decide(byte[] body) throws JSONException {
        JSONObject request = new JSONObject(new String(body, StandardCharsets.UTF_8));
        JSONObject session = sessions.get(request.getString("sessionId"));
        boolean passed = session != null && session.getString("key").equals(request.optString("key"));
        JSONArray wanted = passed ? session.getJSONArray("sectors") : new JSONArray();
        JSONArray logged = request.getJSONObject("log").optJSONArray("sectors");
        passed &= logged != null && logged.length() == wanted.length();
        for (int i = 0; passed && i < wanted.length(); i++) {
            JSONObject entry = logged.getJSONObject(i);
            double dx = entry.getDouble("offsetX"), dy = entry.getDouble("offsetY");
            double turn = Math.toDegrees(Math.atan2(dy, dx)) - wanted.getInt(i) * 360.0 / NUM_SECTORS;
            double off = Math.abs(((turn % 360) + 540) % 360 - 180);
            passed = entry.getInt("sector") == wanted.getInt(i) && Math.hypot(dx, dy) >= 0.2 && off <= 180.0 / NUM_SECTORS;
        }
        return new JSONObject().put("passed", passed).put("final", passed);
    }

    private interface Handler {
        JSONObject handle(byte[] body) throws JSONException;
    }

    private static void answer(HttpExchange exchange, Handler handler) throws IOException {
        byte[] reply;
        int code = 200;
        try {
            reply = handler.handle(exchange.getRequestBody().readAllBytes()).toString().getBytes(StandardCharsets.UTF_8);
        } catch (JSONException | RuntimeException e) {
            code = 400;
            reply = String.valueOf(e.getMessage()).getBytes(StandardCharsets.UTF_8);
        }
        exchange.sendResponseHeaders(code, reply.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(reply);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
