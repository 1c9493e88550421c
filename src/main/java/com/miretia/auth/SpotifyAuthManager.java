/*
 * Connects a Spotify account through the PKCE authorization-code flow and serves access tokens to
 * callers, renewing them when needed. startPkceLoginFlow binds a loopback HttpServer and opens the
 * authorize page. handleCallback then checks the redirect, trades the code and verifier for tokens
 * through requestTokens, and saves them with storeTokens, while finishLogin stops the listener and
 * completes the caller's future. The volatile credentials field is shared by all threads: the
 * constructor loads it, storeTokens replaces and saves it, and logout clears it and deletes the
 * file. pendingLogin and callbackServer change only inside synchronized methods, so at most one
 * login listens at a time.
 */
package com.miretia.auth;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretia.SpotifyMod;
import com.miretia.config.SpotifyConfig;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.io.Reader;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Duration;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_156;

/**
 * Connects a Spotify account with the Authorization Code flow with PKCE, keeps the tokens fresh
 * and stores them in config/miretia/credentials.json beside config.json.
 */
public class SpotifyAuthManager {
    /**
     * Base URL for both /authorize and /api/token; the miretia.spotify.accounts system property
     * replaces it, otherwise the public accounts host is used.
     */
    private static final String ACCOUNTS_URL = System.getProperty("miretia.spotify.accounts", "https://accounts.spotify.com");
    // Players register this exact address as their Spotify app's redirect URI
    private static final int CALLBACK_PORT = 43827;
    /**
     * Sent in the authorize URL and again in the code exchange, so the port and path here must
     * stay in step with the listener bound below and its /callback context.
     */
    private static final String REDIRECT_URI = "http://127.0.0.1:" + CALLBACK_PORT + "/callback";
    /**
     * Space-separated; encode turns each space into '+'.
     */
    private static final String SCOPES = "user-read-playback-state user-modify-playback-state";
    /**
     * Treated like a blank client id, so a login with it is refused before anything starts.
     */
    private static final String PLACEHOLDER_CLIENT_ID = "YOUR_SPOTIFY_CLIENT_ID";
    private static final long LOGIN_TIMEOUT_MINUTES = 3;
    private static final long EXPIRY_MARGIN_MS = 60_000; // Refresh a minute before the token runs out
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();
    /**
     * Source of the PKCE verifier and the state value, which must not be guessable.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private final SpotifyConfig config;
    private final Path credentialsFile;
    private final HttpClient httpClient;
    /**
     * Told true after a successful login and false on logout; the copy-on-write list lets
     * listeners be added while a token thread iterates it.
     */
    private final List<Consumer<Boolean>> authListeners = new CopyOnWriteArrayList<>();

    /**
     * Null means not connected. Readers copy it to a local first, so a concurrent logout or
     * refresh cannot swap it between the check and the use.
     */
    private volatile Credentials credentials;

    // The login waiting for the browser, and the loopback listener that waits with it
    private CompletableFuture<Void> pendingLogin;
    /**
     * Bound and stopped together with pendingLogin, both under this object's lock.
     */
    private HttpServer callbackServer;

    /**
     * Written to credentials.json field by field by Gson; expiresAtMs is wall-clock epoch
     * milliseconds, so a saved expiry still compares correctly after a restart.
     */
    private static class Credentials {
        String accessToken;
        String refreshToken;
        long expiresAtMs;
    }

    /**
     * Reads saved credentials once. A file without a refresh token is ignored because nothing
     * could renew it, and an unreadable file is only logged, leaving the manager disconnected.
     */
    public SpotifyAuthManager(SpotifyConfig config) {
        this.config = config;
        this.credentialsFile = FabricLoader.getInstance().getConfigDir().resolve("miretia").resolve("credentials.json");
        this.httpClient = HttpClient.newBuilder()
                .connectTimeout(Duration.ofSeconds(6))
                .build();

        if (Files.exists(credentialsFile)) {
            try (Reader reader = Files.newBufferedReader(credentialsFile, StandardCharsets.UTF_8)) {
                Credentials saved = GSON.fromJson(reader, Credentials.class);
                if (saved != null && saved.refreshToken != null) {
                    this.credentials = saved;
                    SpotifyMod.LOGGER.info("[Spotify MC] Loaded saved Spotify credentials.");
                }
            } catch (Exception e) {
                SpotifyMod.LOGGER.warn("[Spotify MC] Failed to load credentials.json: {}", e.getMessage());
            }
        }
    }

    public boolean isAuthenticated() {
        return credentials != null;
    }

    /**
     * Synchronized because pendingLogin is only written under the lock.
     */
    public synchronized boolean isAuthenticating() {
        return pendingLogin != null;
    }

    public void addAuthListener(Consumer<Boolean> listener) {
        authListeners.add(listener);
    }

    /**
     * Returns the access token, refreshing it first when it is missing or about to expire.
     */
    public CompletableFuture<String> getValidAccessToken() {
        // If Spotify answered expires_in 3600, expiresAtMs is the issue time plus 3,600,000, so
        // the token is reused for 59 minutes and renewed after that; a lifetime of 60 s or less is
        // renewed on every call.
        Credentials current = credentials;
        if (current != null && current.accessToken != null
                && System.currentTimeMillis() < current.expiresAtMs - EXPIRY_MARGIN_MS) {
            return CompletableFuture.completedFuture(current.accessToken);
        }
        // Also taken when there are no credentials, in which case the returned future fails.
        return refreshAccessToken();
    }

    /**
     * Exchanges the refresh token for a new access token, keeping the old refresh token when Spotify sends none.
     */
    public CompletableFuture<String> refreshAccessToken() {
        // Captured once, so the request and the fallback refresh token below come from the same
        // credentials.
        Credentials current = credentials;
        if (current == null) {
            return CompletableFuture.failedFuture(new IllegalStateException("Not logged into Spotify."));
        }
        return requestTokens("grant_type=refresh_token"
                + "&refresh_token=" + encode(current.refreshToken)
                + "&client_id=" + encode(config.getClientId()))
                .thenApply(json -> storeTokens(json, current.refreshToken).accessToken);
    }

    /**
     * Opens Spotify's authorization page in the browser and waits on the loopback redirect URI for the answer.
     * Completes once the tokens are stored, or exceptionally with a message the player can read.
     */
    public synchronized CompletableFuture<Void> startPkceLoginFlow() {
        CompletableFuture<Void> login = new CompletableFuture<>();
        String clientId = config.getClientId();
        // Checked before any state changes, so a refused client id leaves isAuthenticating false
        // and sends no request.
        if (clientId == null || clientId.isBlank() || PLACEHOLDER_CLIENT_ID.equals(clientId)) {
            login.completeExceptionally(new IllegalStateException(
                    "Set your Spotify app's Client ID in the mod settings first."));
            return login;
        }
        // Only one listener can own the callback port, so the older login is failed and its server
        // stopped before the port is bound again.
        if (pendingLogin != null) {
            finishLogin(pendingLogin, new IllegalStateException("A new login was started."));
        }

        // 64 random bytes give an 86-character base64url verifier; 16 bytes give a 22-character
        // state.
        String verifier = randomToken(64);
        String state = randomToken(16);
        try {
            // A backlog of 0 lets the platform choose its default. A port already in use fails
            // here, and the login ends before pendingLogin is set.
            callbackServer = HttpServer.create(new InetSocketAddress("127.0.0.1", CALLBACK_PORT), 0);
        } catch (IOException e) {
            login.completeExceptionally(new IllegalStateException("Could not listen on " + REDIRECT_URI + ": " + e.getMessage()));
            return login;
        }
        // Set only after the port is bound, so finishLogin never sees a pending login without a
        // server.
        pendingLogin = login;
        // The handler holds this login's verifier and state, so the redirect is checked against
        // the values sent in this login's authorize URL.
        callbackServer.createContext("/callback", exchange -> handleCallback(exchange, login, clientId, verifier, state));
        callbackServer.start();
        // Also fires after success; finishLogin then finds the login no longer pending and does
        // nothing.
        CompletableFuture.delayedExecutor(LOGIN_TIMEOUT_MINUTES, TimeUnit.MINUTES).execute(() -> finishLogin(login,
                new IllegalStateException("No answer from Spotify within " + LOGIN_TIMEOUT_MINUTES + " minutes.")));

        // verifier, state and challenge are base64url text that needs no percent-encoding, so only
        // the other values go through encode.
        String authorizeUrl = ACCOUNTS_URL + "/authorize"
                + "?client_id=" + encode(clientId)
                + "&response_type=code"
                + "&redirect_uri=" + encode(REDIRECT_URI)
                + "&code_challenge_method=S256"
                + "&code_challenge=" + challengeFor(verifier)
                + "&state=" + state
                + "&scope=" + encode(SCOPES);
        SpotifyMod.LOGGER.info("[Spotify MC] Opening Spotify authorization page...");
        class_156.method_668().method_670(authorizeUrl);
        return login;
    }

    public void logout() {
        credentials = null;
        try {
            Files.deleteIfExists(credentialsFile);
        } catch (IOException e) {
            SpotifyMod.LOGGER.warn("[Spotify MC] Failed to delete credentials.json: {}", e.getMessage());
        }
        SpotifyMod.LOGGER.info("[Spotify MC] Logged out of Spotify.");
        authListeners.forEach(listener -> listener.accept(false));
    }

    /**
     * Runs on the listener's thread for each request whose path starts with /callback.
     */
    private void handleCallback(HttpExchange exchange, CompletableFuture<Void> login, String clientId,
                                String verifier, String state) throws IOException {
        Map<String, String> params = new HashMap<>();
        // The raw query is split before decoding, so an encoded '&' or '=' stays inside its value:
        // code=a%2Fb&state=xyz gives code a/b and state xyz. A key without '=' maps to an empty
        // string, and a repeated key keeps its last value.
        String query = exchange.getRequestURI().getRawQuery();
        for (String pair : query == null ? new String[0] : query.split("&")) {
            String[] kv = pair.split("=", 2);
            params.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), kv.length > 1 ? URLDecoder.decode(kv[1], StandardCharsets.UTF_8) : "");
        }

        String error;
        // Checked in this order: an error reported by Spotify wins, then a missing or different
        // state, then a missing code.
        if (params.containsKey("error")) {
            error = "Spotify authorization was denied (" + params.get("error") + ").";
        } else if (!state.equals(params.get("state"))) {
            error = "The authorization answer did not match this login (state mismatch).";
        } else if (params.get("code") == null) {
            error = "Spotify sent no authorization code.";
        } else {
            error = null;
        }

        // Answer the browser first, then finish the login in the background of this listener
        byte[] page = ("<html><body><h2>Spotify MC</h2><p>"
                + (error == null ? "Authorization received. You can close this tab and return to the game." : error)
                + "</p></body></html>").getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "text/html; charset=utf-8");
        // Status 200 is sent whether or not the login succeeded, and the declared length is the
        // UTF-8 byte count, not the character count.
        exchange.sendResponseHeaders(200, page.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(page);
        }

        // A failed callback ends the login at once, stopping the listener from inside its own
        // handler after the page is written.
        if (error != null) {
            finishLogin(login, new IllegalStateException(error));
            return;
        }
        // The verifier matches the challenge sent in the authorize URL, and redirect_uri must
        // equal the one sent there.
        requestTokens("grant_type=authorization_code"
                + "&code=" + encode(params.get("code"))
                + "&redirect_uri=" + encode(REDIRECT_URI)
                + "&client_id=" + encode(clientId)
                + "&code_verifier=" + verifier)
                .whenComplete((json, err) -> {
                    if (err != null) {
                        // Failures from the async chain arrive wrapped in a CompletionException;
                        // unwrapping passes on requestTokens' own message.
                        finishLogin(login, err.getCause() != null ? err.getCause() : err);
                        return;
                    }
                    // null as the fallback, so the saved refresh token is whatever this response
                    // carries.
                    storeTokens(json, null);
                    SpotifyMod.LOGGER.info("[Spotify MC] Spotify account connected.");
                    // Listeners hear true before the caller's future completes.
                    authListeners.forEach(listener -> listener.accept(true));
                    finishLogin(login, null);
                });
    }

    /**
     * Completes a login only once: the identity check turns any later call for it, whether from
     * the timeout, another callback or a replacing login, into a no-op.
     */
    private synchronized void finishLogin(CompletableFuture<Void> login, Throwable error) {
        if (login != pendingLogin) {
            return; // Already finished or replaced
        }
        // stop(0) does not wait for open exchanges, so the port is free for the next login.
        callbackServer.stop(0);
        callbackServer = null;
        pendingLogin = null;
        if (error != null) {
            SpotifyMod.LOGGER.warn("[Spotify MC] Spotify login failed: {}", error.getMessage());
            login.completeExceptionally(error);
        } else {
            login.complete(null);
        }
    }

    /**
     * POSTs a form body whose values the caller has already encoded. Any status other than 200
     * fails the future with the status and body; a 200 body is parsed as a JSON object.
     */
    private CompletableFuture<JsonObject> requestTokens(String form) {
        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(ACCOUNTS_URL + "/api/token"))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form))
                .timeout(Duration.ofSeconds(10))
                .build();
        return httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofString()).thenApply(response -> {
            if (response.statusCode() != 200) {
                throw new IllegalStateException("Spotify refused the token request (HTTP "
                        + response.statusCode() + "): " + response.body());
            }
            return JsonParser.parseString(response.body()).getAsJsonObject();
        });
    }

    /**
     * Builds credentials from a token response. For expires_in 3600 received at time t,
     * expiresAtMs is t + 3,600,000, computed in long arithmetic; a response without refresh_token
     * keeps previousRefreshToken.
     */
    private Credentials storeTokens(JsonObject json, String previousRefreshToken) {
        Credentials fresh = new Credentials();
        fresh.accessToken = json.get("access_token").getAsString();
        fresh.refreshToken = json.has("refresh_token") ? json.get("refresh_token").getAsString() : previousRefreshToken;
        fresh.expiresAtMs = System.currentTimeMillis() + json.get("expires_in").getAsLong() * 1000L;
        // Published before the write, so callers get the new token even when saving fails and is
        // only logged.
        credentials = fresh;
        try {
            // Creates the miretia folder on the first save.
            Files.createDirectories(credentialsFile.getParent());
            try (Writer writer = Files.newBufferedWriter(credentialsFile, StandardCharsets.UTF_8)) {
                GSON.toJson(fresh, writer);
            }
        } catch (IOException e) {
            SpotifyMod.LOGGER.warn("[Spotify MC] Failed to save credentials.json: {}", e.getMessage());
        }
        return fresh;
    }

    private static String randomToken(int bytes) {
        byte[] random = new byte[bytes];
        RANDOM.nextBytes(random);
        // URL-safe alphabet without padding, so the value goes into a query string unchanged.
        return Base64.getUrlEncoder().withoutPadding().encodeToString(random);
    }

    private static String challengeFor(String verifier) {
        try {
            // The challenge is the SHA-256 of the verifier's ASCII bytes in base64url without
            // padding: 32 bytes become 43 characters.
            byte[] hash = MessageDigest.getInstance("SHA-256").digest(verifier.getBytes(StandardCharsets.US_ASCII));
            return Base64.getUrlEncoder().withoutPadding().encodeToString(hash);
        } catch (NoSuchAlgorithmException e) {
            // Java platforms are required to provide SHA-256, so this only wraps the checked
            // exception.
            throw new IllegalStateException(e);
        }
    }

    private static String encode(String value) {
        // UTF-8 form encoding, used both for the authorize query and for the token form body.
        return URLEncoder.encode(value, StandardCharsets.UTF_8);
    }
}
