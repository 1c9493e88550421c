/*
 * Drives playback through chat commands and key bindings, then checks both the requests that reach
 * Spotify and the playback state the mod polls back. It also covers the status line, the messages
 * for a free account, a missing device and a missing login, and the pause that follows a rate
 * limit. Track and play state are brought back within the tests because later tests share the
 * game.
 */
package com.miretia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretia.api.SpotifyPlaybackState.Status;

import java.nio.file.Files;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class PlaybackTest extends GameTest {
    @BeforeEach
    void connectAndPlay() throws Exception {
        connect();
    }

    @Test
    void statusShowsWhatPlays() throws Exception {
        game.line("/spotify status");
        // '§f' and '§7' are Minecraft colour codes; the position before " / 3:25]" changes while
        // music plays, so the line is checked in two parts.
        assertTrue(said("▶ §fSunrise Drive §7by §fAna Lux, Kite §7["));
        assertTrue(said(" / 3:25] (Living Room Speaker)"));

        spotify.noActiveDevice = true;
        // The fixture change reaches the mod only through a later poll, hence the wait.
        until(() -> state().status() == Status.NO_ACTIVE_DEVICE);
        game.line("/spotify status");
        assertTrue(said("No active Spotify player found."));

        game.line("/spotify logout");
        game.line("/spotify status");
        assertTrue(said("Not connected to Spotify."));
    }

    @Test
    void commandsChangeWhatPlays() throws Exception {
        game.line("/spotify play");
        // Answered from the known state.
        assertTrue(said("Already playing."));
        game.line("/spotify pause");
        until(() -> spotify.requests.contains("PUT /v1/me/player/pause 204") && state().status() == Status.PAUSED);
        game.line("/spotify pause");
        assertTrue(said("Already paused."));
        game.line("/spotify play");
        until(() -> spotify.requests.contains("PUT /v1/me/player/play 204") && state().status() == Status.PLAYING);

        game.line("/spotify next");
        until(() -> state().trackName().equals("Night Shift"));
        game.line("/spotify previous");
        until(() -> state().trackName().equals("Sunrise Drive"));
    }

    @Test
    void keyBindingsControlPlaybackVolumeAndHud() throws Exception {
        game.line("key play_pause");
        until(() -> state().status() == Status.PAUSED && spotify.requests.contains("PUT /v1/me/player/pause 204"));
        game.line("key play_pause");
        until(() -> state().status() == Status.PLAYING && spotify.requests.contains("PUT /v1/me/player/play 204"));
        game.line("key next");
        until(() -> state().trackName().equals("Night Shift"));
        game.line("key prev");
        until(() -> state().trackName().equals("Sunrise Drive"));

        // Several presses send one volume, the last, once the presses stop
        int volume = state().device().volumePercent() + 5;
        // Two steps up and one down leave one step above the start: from 50 the volume goes 55,
        // 60, then 55.
        game.line("key vol_up");
        game.line("key vol_up");
        game.line("key vol_down");
        // The message shows the pending value at once, before any request is sent.
        assertTrue(said("Volume: " + volume + "%"));
        until(() -> spotify.requests.contains("PUT /v1/me/player/volume?volume_percent=" + volume + " 204"));
        // Waits past any later send, to show that only one volume PUT went out.
        Thread.sleep(400);
        assertEquals(1, spotify.requests.stream().filter(request -> request.startsWith("PUT /v1/me/player/volume")).count());

        game.line("key toggle_hud");
        assertTrue(said("HUD disabled"));
        assertTrue(Files.readString(configDir.resolve("miretia/config.json")).contains("\"hudEnabled\": false"));
        game.line("key toggle_hud");
        assertTrue(mod().getConfig().isHudEnabled());
    }

    @Test
    void playbackErrorsAreExplained() throws Exception {
        // The fixture answers playback calls as it would for a free account.
        spotify.freeAccount = true;
        game.line("/spotify next");
        until(() -> said("Spotify Premium is required for playback controls."));

        spotify.freeAccount = false;
        spotify.noActiveDevice = true;
        game.line("/spotify next");
        until(() -> said("No active player device. Open Spotify on desktop/mobile first."));

        mod().getAuthManager().logout();
        game.line("/spotify next");
        // Asserted right after the command, with no wait.
        assertTrue(said("You must connect your Spotify account first."));
    }

    @Test
    void rateLimitBacksOffUntilRetryAfterHasPassed() throws Exception {
        // The fixture rate-limits the next request with a 3-second wait, and the next poll then
        // marks the state unavailable.
        spotify.rateLimitNextSec = 3;
        until(() -> state().status() == Status.UNAVAILABLE);
        int calls = spotify.requests.size();
        game.line("/spotify next");
        until(() -> said("Action failed: Spotify API is currently rate-limited."));
        Thread.sleep(500);
        // Half a second later there is still no new request: the command is refused while the
        // backoff lasts.
        assertEquals(calls, spotify.requests.size());

        // The 3-second backoff fits within until's 10-second limit.
        until(() -> !mod().getApiClient().isRateLimited());
        game.line("/spotify next");
        until(() -> spotify.requests.contains("POST /v1/me/player/next 204"));
        game.line("/spotify previous");
        // Brings back the first track for the tests that follow.
        until(() -> state().trackName().equals("Sunrise Drive"));
    }
}
