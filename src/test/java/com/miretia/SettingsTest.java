/*
 * Checks that the settings screen writes each of its values to config.json, and that SpotifyConfig
 * reads a saved file back and clamps out-of-range values. Widgets are addressed by index: the text
 * field takes the client id, indices 2 to 5 are clicked once each, 6 to 8 are sliders pushed to
 * one end, and 9 closes the screen.
 */
package com.miretia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.miretia.config.SpotifyConfig;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;

class SettingsTest extends GameTest {
    private final Path configFile = configDir.resolve("miretia/config.json");

    @Test
    void screenChangesAndSavesEverySetting() throws Exception {
        game.line("menu");
        game.line("type my-app-id");
        for (int toggle = 2; toggle <= 5; toggle++) {
            game.line("click " + toggle);
        }
        // Sliders at their ends give the limits checked below: scale 2.0, opacity 0.2 and polling
        // 10 s.
        game.line("slide 6 1");
        game.line("slide 7 0");
        game.line("slide 8 1");
        assertEquals("HUD Scale: 2.0x", game.client.field_1755.method_25396().get(6).method_25369().getString());
        game.line("click 9");
        // No open screen means the settings closed and were saved.
        assertNull(game.client.field_1755);

        JsonObject saved = JsonParser.parseString(Files.readString(configFile)).getAsJsonObject();
        assertEquals("my-app-id", saved.get("clientId").getAsString());
        assertFalse(saved.get("hudEnabled").getAsBoolean());
        assertFalse(saved.get("showAlbumArt").getAsBoolean());
        assertTrue(saved.get("autoHideWhenInactive").getAsBoolean());
        assertEquals("TOP_RIGHT", saved.get("anchor").getAsString());
        assertEquals(2.0f, saved.get("hudScale").getAsFloat());
        assertEquals(0.2f, saved.get("hudOpacity").getAsFloat());
        assertEquals(10, saved.get("pollingIntervalSec").getAsInt());
    }

    @Test
    void savedConfigIsReadBackAndSettersKeepValuesInRange() throws Exception {
        // Only three fields are written; the others are left out of the file.
        Files.writeString(configFile, "{\"clientId\": \"saved-id\", \"anchor\": \"BOTTOM_LEFT\", \"hudScale\": 1.5}");
        SpotifyConfig config = SpotifyConfig.load();
        assertEquals("saved-id", config.getClientId());
        assertEquals(SpotifyConfig.Anchor.BOTTOM_LEFT, config.getAnchor());
        assertEquals(1.5f, config.getHudScale());

        // Out of range on purpose: the setters clamp 9 down to 2.0, opacity 0 up to 0.2 and
        // polling 0 up to 1 s.
        config.setHudScale(9f);
        config.setHudOpacity(0f);
        config.setPollingIntervalSec(0);
        assertEquals(2.0f, config.getHudScale());
        assertEquals(0.2f, config.getHudOpacity());
        assertEquals(1, config.getPollingIntervalSec());
    }
}
