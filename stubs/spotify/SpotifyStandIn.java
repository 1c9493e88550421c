// Stand-in for Spotify's accounts service (sign-in) and Web API (the player on the user's devices), which can't be
// reached here: one plain HTTP server on 127.0.0.1 that keeps a little state and computes every answer from it.
// It approves at once for the one app Client ID it was made with, checks the PKCE verifier, plays a short list of
// tracks on one speaker, and serves each album's cover as a small JPEG in one colour.
package spotify;

import com.google.gson.Gson;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.imageio.ImageIO;

public final class SpotifyStandIn {
    private record Track(String name, List<String> artists, int album, long durationMs) {
    }

    private static final String[] ALBUMS = {"Open Sky", "Paper Moons"};
    private static final Color[] ALBUM_COLOURS = {new Color(0x1DB954), new Color(0xE0662B)};
    private static final List<Track> TRACKS = List.of(
            new Track("Sunrise Drive", List.of("Ana Lux", "Kite"), 0, 205_000),
            new Track("Night Shift", List.of("Ana Lux"), 0, 187_000),
            new Track("Paper Moons", List.of("Orbit Lane"), 1, 232_000));
    private static final Gson GSON = new Gson();

    // What only a test or the example sets
    public volatile int tokenLifetimeSec = 3600;
    public volatile boolean freeAccount;
    public volatile boolean noActiveDevice;
    public volatile int rateLimitNextSec; // above 0: the next Web API call answers 429 with this Retry-After

    // Every request answered, as "METHOD path?query status"
    public final List<String> requests = new CopyOnWriteArrayList<>();

    private final HttpServer server;
    private final String clientId;
    private final Map<String, String[]> codes = new ConcurrentHashMap<>(); // code -> {challenge, redirect_uri}
    private final Map<String, Long> accessTokens = new ConcurrentHashMap<>(); // token -> issued at
    private final Set<String> refreshTokens = ConcurrentHashMap.newKeySet();

    private int track;
    private boolean playing = true;
    private long positionMs;
    private long positionSince = System.currentTimeMillis();
    private int volume = 50;

    public SpotifyStandIn(int port, String clientId) throws IOException {
        this.clientId = clientId;
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    public String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    private void handle(HttpExchange exchange) throws IOException {
        String query = exchange.getRequestURI().getRawQuery();
        String path = exchange.getRequestURI().getPath();
        Map<String, String> params = form(query);
        params.putAll(form(new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8)));
        String request = exchange.getRequestMethod() + " " + path;
        int status;
        synchronized (this) {
            // Each request's whole answer is computed under the lock, so player state never
            // changes halfway through an answer.
            if (path.equals("/authorize")) {
                status = authorize(exchange, params);
            } else if (path.equals("/api/token")) {
                status = token(exchange, params);
            } else if (path.startsWith("/v1/me/player")) {
                status = player(exchange, request, params);
            } else if (path.matches("/image/\\d+\\.jpg") && Integer.parseInt(path.replaceAll("\\D", "")) < ALBUMS.length) {
                status = send(exchange, 200, "image/jpeg", cover(Integer.parseInt(path.replaceAll("\\D", ""))));
            } else {
                status = send(exchange, 404, "text/plain", "Not found");
            }
        }
        requests.add(request + (query != null ? "?" + query : "") + " " + status);
    }

    /**
     * Sign-in is approved at once with a redirect, with no consent page and no check of scope or
     * response_type, unlike Spotify's accounts service.
     */
    private int authorize(HttpExchange exchange, Map<String, String> params) throws IOException {
        if (!clientId.equals(params.get("client_id"))) {
            return send(exchange, 400, "text/html", "<h1>INVALID_CLIENT: Invalid client</h1>");
        }
        String code = UUID.randomUUID().toString();
        codes.put(code, new String[] {params.get("code_challenge"), params.get("redirect_uri")});
        exchange.getResponseHeaders().set("Location", params.get("redirect_uri") + "?code=" + code
                + "&state=" + URLEncoder.encode(params.getOrDefault("state", ""), StandardCharsets.UTF_8));
        return send(exchange, 302, "text/plain", "");
    }

    private int token(HttpExchange exchange, Map<String, String> params) throws IOException {
        boolean granted = switch (params.getOrDefault("grant_type", "")) {
            case "authorization_code" -> {
                String[] issued = codes.remove(params.getOrDefault("code", ""));
                yield issued != null && clientId.equals(params.get("client_id"))
                        && issued[1].equals(params.get("redirect_uri"))
                        && issued[0].equals(s256(params.getOrDefault("code_verifier", "")));
            }
            // The refresh grant only checks that the token was once issued, without client_id, and
            // old refresh tokens stay valid after use.
            case "refresh_token" -> refreshTokens.contains(params.getOrDefault("refresh_token", ""));
            default -> false;
        };
        if (!granted) {
            return send(exchange, 400, "application/json", "{\"error\":\"invalid_grant\"}");
        }
        String accessToken = UUID.randomUUID().toString();
        String refreshToken = UUID.randomUUID().toString();
        accessTokens.put(accessToken, System.currentTimeMillis());
        refreshTokens.add(refreshToken);
        return send(exchange, 200, "application/json", GSON.toJson(Map.of(
                "access_token", accessToken,
                "token_type", "Bearer",
                "scope", "user-read-playback-state user-modify-playback-state",
                "expires_in", tokenLifetimeSec,
                "refresh_token", refreshToken)));
    }

    private int player(HttpExchange exchange, String request, Map<String, String> params) throws IOException {
        String authorization = exchange.getRequestHeaders().getFirst("Authorization");
        Long issuedAt = authorization == null ? null : accessTokens.get(authorization.replaceFirst("^Bearer ", ""));
        // Expiry uses the current tokenLifetimeSec, so changing it also shortens or lengthens
        // tokens already issued.
        if (issuedAt == null || System.currentTimeMillis() >= issuedAt + tokenLifetimeSec * 1000L) {
            return send(exchange, 401, "application/json", error(401, "The access token expired"));
        }
        if (rateLimitNextSec > 0) {
            exchange.getResponseHeaders().set("Retry-After", String.valueOf(rateLimitNextSec));
            rateLimitNextSec = 0;
            return send(exchange, 429, "application/json", error(429, "API rate limit exceeded"));
        }
        if (request.equals("GET /v1/me/player")) {
            return noActiveDevice ? send(exchange, 204, "application/json", "") : send(exchange, 200, "application/json", playerJson());
        }
        if (freeAccount) {
            return send(exchange, 403, "application/json", error(403, "Player command failed: Premium required"));
        }
        if (noActiveDevice) {
            return send(exchange, 404, "application/json", error(404, "Player command failed: No active device found"));
        }
        positionMs = progressMs();
        positionSince = System.currentTimeMillis();
        switch (request) {
            case "PUT /v1/me/player/play" -> playing = true;
            case "PUT /v1/me/player/pause" -> playing = false;
            case "POST /v1/me/player/next" -> changeTrack(1);
            case "POST /v1/me/player/previous" -> changeTrack(TRACKS.size() - 1);
            // A missing volume_percent becomes -1 and is clamped to 0 here, where Spotify answers
            // a request without it with an error.
            case "PUT /v1/me/player/volume" -> volume = Math.clamp(Integer.parseInt(params.getOrDefault("volume_percent", "-1")), 0, 100);
            default -> {
                return send(exchange, 404, "application/json", error(404, "Service not found"));
            }
        }
        return send(exchange, 204, "application/json", "");
    }

    private void changeTrack(int step) {
        track = (track + step) % TRACKS.size();
        positionMs = 0;
    }

    private long progressMs() {
        long elapsed = playing ? System.currentTimeMillis() - positionSince : 0;
        // Progress stops at the track's length and nothing moves playback on, unlike Spotify,
        // which goes to the next track or stops.
        return Math.min(positionMs + elapsed, TRACKS.get(track).durationMs());
    }

    private String playerJson() {
        Track current = TRACKS.get(track);
        // Only these fields are sent, with a fixed device and one 64 by 64 cover, where Spotify's
        // answer has more fields and several image sizes.
        return GSON.toJson(Map.of(
                "is_playing", playing,
                "progress_ms", progressMs(),
                "device", Map.of("id", "standin-speaker", "name", "Living Room Speaker", "type", "Speaker",
                        "is_active", true, "volume_percent", volume),
                "item", Map.of(
                        "name", current.name(),
                        "duration_ms", current.durationMs(),
                        "artists", current.artists().stream().map(name -> Map.of("name", name)).toList(),
                        "album", Map.of("name", ALBUMS[current.album()], "images",
                                List.of(Map.of("url", url("/image/" + current.album() + ".jpg"), "height", 64, "width", 64))))));
    }

    private static byte[] cover(int album) throws IOException {
        BufferedImage image = new BufferedImage(64, 64, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = image.createGraphics();
        graphics.setColor(ALBUM_COLOURS[album]);
        graphics.fillRect(0, 0, 64, 64);
        graphics.dispose();
        ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
        ImageIO.write(image, "jpg", jpeg);
        return jpeg.toByteArray();
    }

    private static String error(int status, String message) {
        return GSON.toJson(Map.of("error", Map.of("status", status, "message", message)));
    }

    private static String s256(String verifier) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static Map<String, String> form(String encoded) {
        Map<String, String> values = new HashMap<>();
        if (encoded != null && !encoded.isEmpty()) {
            for (String pair : encoded.split("&")) {
                String[] kv = pair.split("=", 2);
                values.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8),
                        kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
            }
        }
        return values;
    }

    private static int send(HttpExchange exchange, int status, String contentType, String body) throws IOException {
        return send(exchange, status, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    private static int send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
        return status;
    }
}
