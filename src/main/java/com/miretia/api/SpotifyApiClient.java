/*
 * Sends requests to Spotify's player endpoints without blocking the caller and returns
 * CompletableFutures. Each public method first checks login and the local back-off window, and
 * answers at once without network traffic if either blocks it. Otherwise executeWithRetry fetches
 * an access token and sends the request asynchronously. It records a back-off time on HTTP 429,
 * and on HTTP 401 it refreshes the token and resends once. getPlaybackState turns the status code
 * and JSON body into a SpotifyPlaybackState, while the playback commands complete normally on
 * success and exceptionally with a marker message otherwise.
 */
package com.miretia.api;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretia.SpotifyMod;
import com.miretia.auth.SpotifyAuthManager;

import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.StringJoiner;
import java.util.concurrent.CompletableFuture;
import java.util.function.Function;

/**
 * Client for interacting with Spotify's Web Playback endpoints.
 * Guarantees all external REST communication is completely asynchronous,
 * using java.net.http.HttpClient to protect the game thread from lag.
 */
public class SpotifyApiClient {
    /**
     * The host can be replaced through the miretia.spotify.api system property. The path is
     * appended directly, so the value should hold scheme and host with no trailing slash.
     */
    private static final String BASE_URL = System.getProperty("miretia.spotify.api", "https://api.spotify.com") + "/v1/me/player";

    private final SpotifyAuthManager authManager;
    private final HttpClient httpClient;

    // If we are rate limited (429), we back off until this system time
    private volatile long rateLimitUntilMs = 0;

    public SpotifyApiClient(SpotifyAuthManager authManager) {
        this.authManager = authManager;
        // Six-second connect timeout; each request also sets its own six-second overall timeout,
        // and a timeout surfaces as a failed future.
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .build();
    }

    /**
     * True while the back-off time stored from the last 429 still lies in the future. The field is
     * volatile because HttpClient callback threads write it and caller threads read it here.
     */
    public boolean isRateLimited() {
        return System.currentTimeMillis() < rateLimitUntilMs;
    }

    /**
     * Retrieves current playback state from Spotify.
     */
    public CompletableFuture<SpotifyPlaybackState> getPlaybackState() {
        if (!authManager.isAuthenticated()) {
            return CompletableFuture.completedFuture(SpotifyPlaybackState.NOT_AUTHENTICATED);
        }

        if (isRateLimited()) {
            return CompletableFuture.completedFuture(SpotifyPlaybackState.UNAVAILABLE);
        }

        return executeWithRetry(token -> HttpRequest.newBuilder()
                .uri(URI.create(BASE_URL))
                .header("Authorization", "Bearer " + token)
                .GET()
                .timeout(Duration.ofSeconds(6))
                .build())
                .thenApply(response -> {
                    // A 429 arrives here as an ordinary response because executeWithRetry passes
                    // it through, so it maps to UNAVAILABLE, and the stored back-off makes the
                    // following calls return UNAVAILABLE without a request. A 404 is treated like
                    // 204.
                    int code = response.statusCode();
                    if (code == 204) {
                        // 204 No Content means there is no active Spotify device playing
                        return SpotifyPlaybackState.NO_DEVICE;
                    } else if (code == 200) {
                        return parsePlaybackJson(response.body());
                    } else if (code == 404) {
                        return SpotifyPlaybackState.NO_DEVICE;
                    } else {
                        return SpotifyPlaybackState.UNAVAILABLE;
                    }
                })
                .exceptionally(err -> {
                    // Token, connection, timeout or refresh failures all end here as UNAVAILABLE,
                    // so callers receive a state instead of an exception.
                    System.err.println("[MireTia] Failed to get playback state: " + err.getMessage());
                    return SpotifyPlaybackState.UNAVAILABLE;
                });
    }

    public CompletableFuture<Void> play() {
        return sendPlaybackCommand("PUT", BASE_URL + "/play");
    }

    public CompletableFuture<Void> pause() {
        return sendPlaybackCommand("PUT", BASE_URL + "/pause");
    }

    public CompletableFuture<Void> next() {
        return sendPlaybackCommand("POST", BASE_URL + "/next");
    }

    public CompletableFuture<Void> previous() {
        return sendPlaybackCommand("POST", BASE_URL + "/previous");
    }

    public CompletableFuture<Void> setVolume(int volumePercent) {
        // Out-of-range input is clamped rather than rejected: 150 becomes 100 and -5 becomes 0
        // before going into the query string.
        int clamped = Math.clamp(volumePercent, 0, 100);
        return sendPlaybackCommand("PUT", BASE_URL + "/volume?volume_percent=" + clamped);
    }

    /**
     * Unlike getPlaybackState, the early checks here yield failed futures, so callers must handle
     * an IllegalStateException for no login or an active back-off.
     */
    private CompletableFuture<Void> sendPlaybackCommand(String method, String url) {
        if (!authManager.isAuthenticated()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Not logged into Spotify."));
        }

        if (isRateLimited()) {
            return CompletableFuture.failedFuture(new IllegalStateException("Spotify API is currently rate-limited."));
        }

        return executeWithRetry(token -> {
            HttpRequest.Builder builder = HttpRequest.newBuilder()
                    .uri(URI.create(url))
                    .header("Authorization", "Bearer " + token)
                    .timeout(Duration.ofSeconds(6));

            // Any method other than PUT, compared case-insensitively, is sent as POST; both carry
            // an empty body.
            if ("PUT".equalsIgnoreCase(method)) {
                builder.PUT(HttpRequest.BodyPublishers.noBody());
            } else {
                builder.POST(HttpRequest.BodyPublishers.noBody());
            }

            return builder.build();
        }).thenAccept(response -> {
            // Exceptions thrown in this callback complete the returned future exceptionally,
            // wrapping a RuntimeException whose message is PREMIUM_REQUIRED for 403 or
            // NO_ACTIVE_DEVICE for 404, which callers can match. A 429 falls to the generic
            // branch, giving a message ending in HTTP 429.
            int code = response.statusCode();
            if (code == 204 || code == 200) {
                // Success
            } else if (code == 403) {
                throw new RuntimeException("PREMIUM_REQUIRED");
            } else if (code == 404) {
                throw new RuntimeException("NO_ACTIVE_DEVICE");
            } else {
                throw new RuntimeException("Spotify API returned error code HTTP " + code);
            }
        });
    }

    /**
     * Executes an HTTP request async, checks rate limits, and refreshes
     * access tokens automatically on 401 Unauthorized.
     */
    private CompletableFuture<HttpResponse<String>> executeWithRetry(
            Function<String, HttpRequest> requestFactory) {
        return authManager.getValidAccessToken()
                .thenCompose(token -> {
                    // Requests come from a factory that takes the token, so the same request can
                    // be rebuilt with a refreshed token when a 401 forces a retry.
                    HttpRequest req = requestFactory.apply(token);
                    return httpClient.sendAsync(req, HttpResponse.BodyHandlers.ofString())
                            .thenCompose(response -> {
                                if (response.statusCode() == 429) {
                                    // Rate limited
                                    int retryAfterSec = response.headers()
                                            .firstValue("Retry-After")
                                            .map(Integer::parseInt)
                                            .orElse(5);
                                    // Example: a Retry-After of 3 sets the window to now plus 3000
                                    // ms; without the header the default is 5 s. The 429 response
                                    // itself still goes back to the caller's status mapping.
                                    rateLimitUntilMs = System.currentTimeMillis() + (retryAfterSec * 1000L);
                                    System.out.println("[MireTia] Rate limited by Spotify. Retrying after " + retryAfterSec + " seconds.");
                                    return CompletableFuture.completedFuture(response);
                                } else if (response.statusCode() == 401) {
                                    // Access token expired mid-flight, refresh and try one more time
                                    return authManager.refreshAccessToken().thenCompose(newToken -> {
                                        // Only one retry is made: the resent request's response is
                                        // returned as it is, whatever its status, to the caller's
                                        // mapping.
                                        HttpRequest retryReq = requestFactory.apply(newToken);
                                        return httpClient.sendAsync(retryReq, HttpResponse.BodyHandlers.ofString());
                                    });
                                } else {
                                    return CompletableFuture.completedFuture(response);
                                }
                            });
                });
    }

    /**
     * Turns a 200 body into a state; any exception while reading fields, such as malformed JSON or
     * an unexpected type, is caught below and yields UNAVAILABLE.
     */
    private SpotifyPlaybackState parsePlaybackJson(String jsonStr) {
        try {
            JsonObject root = JsonParser.parseString(jsonStr).getAsJsonObject();
            // A missing is_playing counts as false, so the state becomes PAUSED.
            boolean isPlaying = root.has("is_playing") && root.get("is_playing").getAsBoolean();
            long progressMs = root.has("progress_ms") && !root.get("progress_ms").isJsonNull()
                    ? root.get("progress_ms").getAsLong()
                    : 0L;

            SpotifyDevice device = null;
            if (root.has("device") && !root.get("device").isJsonNull()) {
                JsonObject devObj = root.getAsJsonObject("device");
                // Missing device fields fall back to an empty id, Unknown Device, Speaker,
                // inactive, and volume 100.
                device = new SpotifyDevice(
                        devObj.has("id") && !devObj.get("id").isJsonNull() ? devObj.get("id").getAsString() : "",
                        devObj.has("name") ? devObj.get("name").getAsString() : "Unknown Device",
                        devObj.has("type") ? devObj.get("type").getAsString() : "Speaker",
                        devObj.has("is_active") && devObj.get("is_active").getAsBoolean(),
                        devObj.has("volume_percent") && !devObj.get("volume_percent").isJsonNull()
                                ? devObj.get("volume_percent").getAsInt()
                                : 100
                );
            }

            // Item represents the track/episode playing
            if (!root.has("item") || root.get("item").isJsonNull()) {
                // With no item the state keeps the play flag and progress but uses placeholder
                // text and a duration of 0, which turns off extrapolation and makes the progress
                // ratio 0.
                return new SpotifyPlaybackState(
                        isPlaying ? SpotifyPlaybackState.Status.PLAYING : SpotifyPlaybackState.Status.PAUSED,
                        "Advertisement / Podcast",
                        "Spotify",
                        "",
                        null,
                        progressMs,
                        0,
                        System.currentTimeMillis(),
                        device
                );
            }

            JsonObject item = root.getAsJsonObject("item");
            String trackName = item.has("name") ? item.get("name").getAsString() : "Unknown Track";
            long durationMs = item.has("duration_ms") ? item.get("duration_ms").getAsLong() : 0;

            // Collect all artist names
            StringJoiner artistsJoiner = new StringJoiner(", ");
            if (item.has("artists") && item.get("artists").isJsonArray()) {
                JsonArray artists = item.getAsJsonArray("artists");
                for (JsonElement artist : artists) {
                    if (artist.isJsonObject() && artist.getAsJsonObject().has("name")) {
                        artistsJoiner.add(artist.getAsJsonObject().get("name").getAsString());
                    }
                }
            }
            // Artists are joined in array order, so two names give "A, B"; entries without a name
            // are skipped, and none at all yields Unknown Artist.
            String artistName = artistsJoiner.length() > 0 ? artistsJoiner.toString() : "Unknown Artist";

            String albumName = "";
            String albumArtUrl = null;
            if (item.has("album") && !item.get("album").isJsonNull()) {
                JsonObject album = item.getAsJsonObject("album");
                if (album.has("name")) {
                    albumName = album.get("name").getAsString();
                }
                // Prefer image index 1, fall back to index 0
                if (album.has("images") && album.get("images").isJsonArray()) {
                    JsonArray images = album.getAsJsonArray("images");
                    // With three images the second is chosen, and with one image the first. An
                    // image object without a url throws here and ends as UNAVAILABLE through the
                    // catch.
                    if (images.size() > 1 && images.get(1).isJsonObject()) {
                        albumArtUrl = images.get(1).getAsJsonObject().get("url").getAsString();
                    } else if (images.size() > 0 && images.get(0).isJsonObject()) {
                        albumArtUrl = images.get(0).getAsJsonObject().get("url").getAsString();
                    }
                }
            } else if (item.has("images") && item.get("images").isJsonArray()) {
                // Podcast / Episode could have images directly on item
                JsonArray images = item.getAsJsonArray("images");
                // Item-level images are read only when the item has no album, and only the first
                // one is used.
                if (images.size() > 0 && images.get(0).isJsonObject()) {
                    albumArtUrl = images.get(0).getAsJsonObject().get("url").getAsString();
                }
            }

            SpotifyMod.LOGGER.info("[Spotify MC] Playback: '{}' by '{}' | Art URL: {}", trackName, artistName, albumArtUrl);

            // timestampMs is taken at parse time and is the point from which
            // getExtrapolatedProgressMs measures elapsed time.
            return new SpotifyPlaybackState(
                    isPlaying ? SpotifyPlaybackState.Status.PLAYING : SpotifyPlaybackState.Status.PAUSED,
                    trackName,
                    artistName,
                    albumName,
                    albumArtUrl,
                    progressMs,
                    durationMs,
                    System.currentTimeMillis(),
                    device
            );
        } catch (Exception e) {
            System.err.println("[MireTia] Failed to parse Spotify playback response: " + e.getMessage());
            return SpotifyPlaybackState.UNAVAILABLE;
        }
    }
}
