/*
 * Stopping the game must clear the cached album-art textures and end polling. With a one-second
 * interval, no new state poll may appear during the 2.5 s after a short settle.
 */
package com.miretia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class ShutdownTest extends GameTest {
    @Test
    void stoppingTheGameStopsPollingAndClearsAlbumArt() throws Exception {
        connect();
        mod().getConfig().setPollingIntervalSec(1);
        game.frame();
        until(() -> !game.client.method_1531().field_5286.isEmpty());

        game.stop();
        assertTrue(game.client.method_1531().field_5286.isEmpty());
        Thread.sleep(300);
        // The trailing space counts only the state poll, not requests to its sub-paths.
        long polls = spotify.requests.stream().filter(request -> request.startsWith("GET /v1/me/player ")).count();
        Thread.sleep(2500);
        assertEquals(polls, spotify.requests.stream().filter(request -> request.startsWith("GET /v1/me/player ")).count());
    }
}
