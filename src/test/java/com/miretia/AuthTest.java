/*
 * Checks the account connection end to end against the spotify fixture. Saved credentials outlive
 * the manager and logout removes them, a placeholder client id is refused without any request, and
 * expired or rejected tokens are renewed before the call goes through. The fixture's log holds
 * entries such as "POST /api/token 200", which the tests match and slice from a recorded mark. The
 * game is shared by the whole class, so most tests log out first to start disconnected.
 */
package com.miretia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretia.auth.SpotifyAuthManager;

import example.GameExample;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;

class AuthTest extends GameTest {
    /**
     * Where the manager saves tokens inside the temporary config folder.
     */
    private final Path credentials = configDir.resolve("miretia/credentials.json");

    @Test
    void connectSavesCredentialsForTheNextStartAndLogoutDeletesThem() throws Exception {
        mod().getAuthManager().logout();
        connect();
        assertTrue(spotify.requests.contains("POST /api/token 200")); // The code and its PKCE verifier were accepted
        assertTrue(Files.exists(credentials));
        // A new manager has only the file to read, so this shows the login survives a restart.
        assertTrue(new SpotifyAuthManager(mod().getConfig()).isAuthenticated());

        game.line("/spotify logout");
        game.line("/spotify status");
        assertFalse(Files.exists(credentials));
        assertFalse(new SpotifyAuthManager(mod().getConfig()).isAuthenticated());
        assertTrue(said("Not connected to Spotify"));
    }

    @Test
    void settingsScreenConnectsAndDisconnects() throws Exception {
        mod().getAuthManager().logout();
        game.line("menu");
        game.line("type " + GameExample.CLIENT_ID);
        // Child 1 of the settings screen is the connect button, whose label connectButton reads
        // back.
        game.line("click 1");
        until(() -> mod().getAuthManager().isAuthenticated() && connectButton().equals("Disconnect"));
        assertTrue(said("Connected to Spotify!"));

        game.line("click 1");
        assertFalse(mod().getAuthManager().isAuthenticated());
        assertFalse(Files.exists(credentials));
        assertEquals("Connect Spotify", connectButton());
        game.line("esc");
    }

    @Test
    void placeholderClientIdIsRefused() throws Exception {
        mod().getAuthManager().logout();
        mod().getConfig().setClientId("YOUR_SPOTIFY_CLIENT_ID");
        // Request count before the attempt; if it is unchanged afterwards, nothing reached
        // Spotify.
        int mark = spotify.requests.size();
        game.line("/spotify connect");
        assertTrue(said("Login failed: Set your Spotify app's Client ID in the mod settings first."));
        assertFalse(mod().getAuthManager().isAuthenticating());
        assertEquals(mark, spotify.requests.size());
    }

    @Test
    void expiredAccessTokenIsRefreshedBeforeTheCall() throws Exception {
        // Set before connecting, so the issued token has expires_in 1, which is already inside the
        // manager's one-minute margin; the next call must renew it first.
        spotify.tokenLifetimeSec = 1;
        mod().getAuthManager().logout();
        connect();
        // Lets the token lapse on the server as well, so skipping the renewal would show up as a
        // 401.
        Thread.sleep(1200);
        int mark = spotify.requests.size();
        game.line("/spotify next");
        until(() -> spotify.requests.subList(mark, spotify.requests.size()).contains("POST /v1/me/player/next 204"));

        List<String> calls = spotify.requests.subList(mark, spotify.requests.size());
        assertTrue(calls.indexOf("POST /api/token 200") < calls.indexOf("POST /v1/me/player/next 204"));
        assertTrue(calls.stream().noneMatch(call -> call.endsWith(" 401")));
    }

    @Test
    void rejectedAccessTokenIsRefreshedAndTheCallRetriedOnce() throws Exception {
        // No logout here: an existing connection is reused.
        connect();
        Thread.sleep(1200);
        spotify.tokenLifetimeSec = 1; // The token the mod holds is now expired on Spotify's side only
        int mark = spotify.requests.size();
        game.line("/spotify next");
        until(() -> spotify.requests.subList(mark, spotify.requests.size()).contains("POST /v1/me/player/next 204"));

        List<String> calls = spotify.requests.subList(mark, spotify.requests.size());
        String rejected = calls.get(0);
        assertTrue(rejected.endsWith(" 401"));
        int refreshed = calls.indexOf("POST /api/token 200");
        // The 2xx prefix matches the same request whether it answers 200 or 204.
        String retried = rejected.replace(" 401", " 20");
        // refreshed > 0 places the renewal after the rejected call at index 0, and the retry must
        // come after the renewal.
        assertTrue(refreshed > 0 && calls.subList(refreshed, calls.size()).stream().anyMatch(call -> call.startsWith(retried)));
        assertFalse(said("Action failed"));
    }

    private static String connectButton() {
        return game.client.field_1755.method_25396().get(1).method_25369().getString();
    }
}
