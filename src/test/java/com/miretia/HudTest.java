/*
 * Checks the now-playing card through the draw operations game.frame() records as text, such as
 * "fill x1,y1 to x2,y2 #AARRGGBB". It covers layout, anchor and scale, drawing while the chat is
 * open, each case that hides the card, album art download and the memory of a failed cover, and
 * the /spotify hud toggle saved to config.json. Each test connects first, which waits for a
 * playing or paused state.
 */
package com.miretia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.miretia.api.SpotifyPlaybackState.Status;
import com.miretia.config.SpotifyConfig;
import com.miretia.hud.AlbumArtCache;

import java.nio.file.Files;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class HudTest extends GameTest {
    @BeforeEach
    void connectAndPlay() throws Exception {
        connect();
    }

    @Test
    void cardShowsWhatPlaysAtTheAnchorAndScaleAndOverTheChat() throws Exception {
        List<String> frame = game.frame();
        // At TOP_LEFT and scale 1, the first operation is the card background, a 210 by 50 box at
        // 10,10.
        assertEquals("fill 10,10 to 220,60 #D8121212", frame.get(0));
        assertTrue(frame.contains("text \"▶ Playing\" at 62,15 #FF1DB954"));
        assertTrue(frame.contains("text \"Sunrise Drive\" at 62,26 #FFFFFFFF"));
        assertTrue(frame.contains("text \"Ana Lux, Kite • Open Sky\" at 62,37 #FF9E9E9E"));
        // The progress track spans 16 to 214; the filled part only has to start at 16, since its
        // end follows the playback position.
        assertTrue(frame.contains("fill 16,55 to 214,57 #33FFFFFF"));
        assertTrue(frame.stream().anyMatch(op -> op.matches("fill 16,55 to \\d+,57 #FF1DB954")));

        mod().getConfig().setAnchor(SpotifyConfig.Anchor.BOTTOM_RIGHT);
        mod().getConfig().setHudScale(1.5f);
        // The same 210 by 50 box in unscaled coordinates, moved to the bottom-right, with the
        // scale prefixed to the operation.
        assertEquals("[x1.5] fill 68,103 to 278,153 #D8121212", game.frame().get(0));
        // Restored because later tests share the game and its config.
        mod().getConfig().setAnchor(SpotifyConfig.Anchor.TOP_LEFT);
        mod().getConfig().setHudScale(1.0f);

        game.line("chat");
        // With the chat open, the card is still drawn, and only once.
        assertEquals(1, game.frame().stream().filter(op -> op.startsWith("text \"▶ Playing\"")).count());
        game.line("esc");
    }

    @Test
    void cardHidesWithF1WhenDisabledWhenNothingPlaysAndWhileNotConnected() throws Exception {
        game.client.field_1690.field_1842 = true;
        assertTrue(game.frame().isEmpty());
        game.client.field_1690.field_1842 = false;

        mod().getConfig().setHudEnabled(false);
        assertTrue(game.frame().isEmpty());
        mod().getConfig().setHudEnabled(true);

        // Auto-hide keeps the card while music plays and drops it once playback is paused.
        mod().getConfig().setAutoHideWhenInactive(true);
        assertFalse(game.frame().isEmpty());
        game.line("/spotify pause");
        until(() -> state().status() == Status.PAUSED);
        assertTrue(game.frame().isEmpty());
        mod().getConfig().setAutoHideWhenInactive(false);
        game.line("/spotify play");
        until(() -> state().status() == Status.PLAYING);

        game.line("/spotify logout");
        assertTrue(game.frame().isEmpty());
        game.line("menu");
        // Logged out, the in-game card is gone, but a frame taken with the menu open shows a red
        // connect prompt.
        assertTrue(game.frame().contains("text \"! Connect Spotify\" at 62,15 #FFFF5555"));
        game.line("esc");
    }

    @Test
    void albumArtIsDownloadedDecodedAndDrawnOnALaterFrame() throws Exception {
        game.frame();
        // The first frame starts the download; the test waits until a texture has been registered.
        until(() -> !game.client.method_1531().field_5286.isEmpty());
        assertTrue(game.frame().stream().anyMatch(op -> op.matches("texture minecraft:dynamic/spotify_art_\\d+_1 at 16,15 size 40x40")));
        // The JPEG cover (0x1DB954) goes through ImageIO into the game's ABGR pixels: red lowest, blue at bits 16-23
        int pixel = game.client.method_1531().field_5286.values().iterator().next().method_4525().method_4315(8, 8);
        // A tolerance of 8 absorbs the colour shift from JPEG compression.
        assertTrue(Math.abs((pixel & 0xFF) - 0x1D) < 8 && Math.abs((pixel >> 16 & 0xFF) - 0x54) < 8, Integer.toHexString(pixel));

        // A cover that fails is not asked for again
        AlbumArtCache cache = mod().getAlbumArtCache();
        String missing = spotify.url("/image/7.jpg");
        // Null while the fetch is still running.
        assertNull(cache.getOrFetchArtwork(missing));
        until(() -> spotify.requests.contains("GET /image/7.jpg 404"));
        Thread.sleep(200);
        // Still null after the 404, and no second request is sent.
        assertNull(cache.getOrFetchArtwork(missing));
        Thread.sleep(200);
        assertEquals(1, spotify.requests.stream().filter(request -> request.startsWith("GET /image/7.jpg")).count());
    }

    @Test
    void hudCommandTogglesAndSaves() throws Exception {
        game.line("/spotify hud");
        assertTrue(said("HUD disabled."));
        // The toggle writes config.json at once.
        assertTrue(Files.readString(configDir.resolve("miretia/config.json")).contains("\"hudEnabled\": false"));
        assertTrue(game.frame().isEmpty());
        game.line("/spotify hud");
        assertTrue(said("HUD enabled."));
        assertTrue(Files.readString(configDir.resolve("miretia/config.json")).contains("\"hudEnabled\": true"));
    }
}
