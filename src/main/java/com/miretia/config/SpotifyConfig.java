/*
 * Holds the mod's persistent settings and stores them as pretty-printed JSON in config.json,
 * inside a miretia folder of the Fabric config directory or a temporary folder when the loader is
 * unavailable. load builds a default instance to fix the path, lets Gson fill a second instance
 * from the file, then copies the path across. When there is no file or it cannot be read, the
 * defaults are written out instead. Setters trim, default or clamp their input, and save writes
 * the whole object each time.
 */
package com.miretia.config;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

import net.fabricmc.loader.api.FabricLoader;

/**
 * Serializable persistent configuration containing user settings and the Spotify client ID.
 * Managed as config/miretia/config.json.
 */
public class SpotifyConfig {
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Order matters: the config screen cycles anchors by ordinal, wrapping from BOTTOM_RIGHT back
     * to TOP_LEFT.
     */
    public enum Anchor {
        TOP_LEFT, TOP_RIGHT, BOTTOM_LEFT, BOTTOM_RIGHT
    }

    // Fields
    private String clientId = "YOUR_SPOTIFY_CLIENT_ID";
    private boolean hudEnabled = true;
    private boolean showAlbumArt = true;
    private boolean autoHideWhenInactive = false;
    private Anchor anchor = Anchor.TOP_LEFT;
    private int offsetX = 10;
    private int offsetY = 10;
    private float hudScale = 1.0f;
    private float hudOpacity = 0.85f;
    private int pollingIntervalSec = 2;
    private int accentColor = 0xFF1DB954; // Spotify green (ARGB 32-bit)

    /**
     * transient keeps Gson from writing or reading the path, so load must set it on every
     * deserialized instance.
     */
    private transient Path configFile;

    public SpotifyConfig() {
        Path configDir;
        try {
            // Falls back to java.io.tmpdir/miretia-test when the loader or its config directory is
            // null, or when asking for either throws.
            if (FabricLoader.getInstance() != null && 
                FabricLoader.getInstance().getConfigDir() != null) {
                configDir = FabricLoader.getInstance().getConfigDir().resolve("miretia");
            } else {
                configDir = Path.of(System.getProperty("java.io.tmpdir"), "miretia-test");
            }
        } catch (Throwable t) {
            configDir = Path.of(System.getProperty("java.io.tmpdir"), "miretia-test");
        }
        try {
            // A failure to create the folder is ignored here; save then fails and only logs.
            Files.createDirectories(configDir);
        } catch (Exception ignored) {}
        this.configFile = configDir.resolve("config.json");
    }

    public static SpotifyConfig load() {
        SpotifyConfig config = new SpotifyConfig();
        File file = config.configFile.toFile();
        // A missing file, a read or parse error, or an empty file all reach the default save
        // below, which overwrites an unreadable config.json with default values.
        if (file.exists()) {
            try (FileReader reader = new FileReader(file, StandardCharsets.UTF_8)) {
                // Gson sets fields directly, so values from the file bypass the setter clamps, and
                // fields absent from the JSON keep their initializers; an empty file yields null.
                SpotifyConfig loaded = GSON.fromJson(reader, SpotifyConfig.class);
                if (loaded != null) {
                    loaded.configFile = config.configFile; // Restore transient path
                    return loaded;
                }
            } catch (Exception e) {
                System.err.println("[MireTia] Failed to load config.json: " + e.getMessage());
            }
        }
        // Save default configuration if it didn't exist or failed to load
        config.save();
        return config;
    }

    public synchronized void save() {
        // FileWriter truncates before writing, and errors are only printed, so callers cannot tell
        // a save failed; synchronized keeps concurrent saves from interleaving.
        try (FileWriter writer = new FileWriter(configFile.toFile(), StandardCharsets.UTF_8)) {
            GSON.toJson(this, writer);
        } catch (Exception e) {
            System.err.println("[MireTia] Failed to save config.json: " + e.getMessage());
        }
    }

    // Getters & Setters
    public String getClientId() { return clientId; }
    /**
     * Null becomes an empty string and surrounding whitespace is trimmed, so a pasted ID with a
     * trailing space is stored without it.
     */
    public void setClientId(String clientId) { this.clientId = clientId != null ? clientId.trim() : ""; }

    public boolean isHudEnabled() { return hudEnabled; }
    public void setHudEnabled(boolean hudEnabled) { this.hudEnabled = hudEnabled; }

    public boolean isShowAlbumArt() { return showAlbumArt; }
    public void setShowAlbumArt(boolean showAlbumArt) { this.showAlbumArt = showAlbumArt; }

    public boolean isAutoHideWhenInactive() { return autoHideWhenInactive; }
    public void setAutoHideWhenInactive(boolean autoHideWhenInactive) { this.autoHideWhenInactive = autoHideWhenInactive; }

    public Anchor getAnchor() { return anchor; }
    public void setAnchor(Anchor anchor) { this.anchor = anchor != null ? anchor : Anchor.TOP_LEFT; }

    public int getOffsetX() { return offsetX; }
    public void setOffsetX(int offsetX) { this.offsetX = offsetX; }

    public int getOffsetY() { return offsetY; }
    public void setOffsetY(int offsetY) { this.offsetY = offsetY; }

    public float getHudScale() { return hudScale; }
    /**
     * Clamped to 0.5–2.0, the same span the config screen's scale slider maps onto.
     */
    public void setHudScale(float hudScale) { this.hudScale = Math.clamp(hudScale, 0.5f, 2.0f); }

    public float getHudOpacity() { return hudOpacity; }
    public void setHudOpacity(float hudOpacity) { this.hudOpacity = Math.clamp(hudOpacity, 0.2f, 1.0f); }

    public int getPollingIntervalSec() { return pollingIntervalSec; }
    /**
     * Clamped to 1–10 seconds: 0 becomes 1 and 15 becomes 10.
     */
    public void setPollingIntervalSec(int pollingIntervalSec) { this.pollingIntervalSec = Math.clamp(pollingIntervalSec, 1, 10); }

    public int getAccentColor() { return accentColor; }
    public void setAccentColor(int accentColor) { this.accentColor = accentColor; }
}
