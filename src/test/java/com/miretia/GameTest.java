package com.miretia;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretia.api.SpotifyPlaybackState;

import example.GameExample;
import spotify.SpotifyStandIn;

import java.nio.file.Path;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.io.TempDir;

/**
 * One game per test class, started as the example starts it, with the mod's config in a temporary folder.
 */
abstract class GameTest {
    @TempDir
    static Path configDir;
    static GameExample game;
    static SpotifyStandIn spotify;

    @BeforeAll
    static void startGame() throws Exception {
        // Set before the game starts so that the mod resolves its config in the temporary folder.
        System.setProperty("fabric.configDir", configDir.toString());
        game = new GameExample();
        spotify = game.spotify;
    }

    @BeforeEach
    void resetSpotifyAndChat() {
        // The game lives for the whole class, so Spotify's behaviour is reset before each test.
        spotify.tokenLifetimeSec = 3600;
        spotify.freeAccount = false;
        spotify.noActiveDevice = false;
        // Clears chat so that said() only sees messages from this test.
        game.client.field_1705.method_1743().field_2061.clear();
    }

    static SpotifyMod mod() {
        return SpotifyMod.getInstance();
    }

    static SpotifyPlaybackState state() {
        return mod().getPlaybackManager().getCurrentState();
    }

    /** Runs game ticks until the condition holds, for ten seconds at most. */
    static void until(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue(System.currentTimeMillis() < end, "timed out");
            Thread.sleep(20);
            // Each wait ticks the game so that work scheduled on the game thread runs.
            game.tick();
        }
    }

    /** Whether the chat or the action bar showed a message holding the text. */
    static boolean said(String text) {
        var hud = game.client.field_1705;
        return hud.method_1743().field_2061.stream().anyMatch(message -> message.getString().contains(text))
                || (hud.field_2018 != null && hud.field_2018.getString().contains(text));
    }

    /** Connects with the example's app Client ID, as a player does, and waits for the first playback state. */
    static void connect() throws InterruptedException {
        // Skips the login when an earlier test in the class is still connected.
        if (!mod().getAuthManager().isAuthenticated()) {
            mod().getConfig().setClientId(GameExample.CLIENT_ID);
            game.line("/spotify connect");
            until(() -> said("Connected to Spotify!"));
        }
        // Waits for a poll to deliver a real state.
        until(() -> state().status() == SpotifyPlaybackState.Status.PLAYING || state().status() == SpotifyPlaybackState.Status.PAUSED);
    }
}
