/*
 * Client-side entry point that builds the Spotify integration once at startup and wires its
 * services together. The config is loaded first, and each later service is built from the ones
 * before it. The HUD renderer and keybind handler then register themselves, and chat commands are
 * registered. A client-stopping hook shuts down the playback manager and clears the album art
 * cache. The single instance sits in a static field, so other code reaches every service through
 * its getters.
 */
package com.miretia;

import com.miretia.api.SpotifyApiClient;
import com.miretia.auth.SpotifyAuthManager;
import com.miretia.commands.SpotifyCommands;
import com.miretia.config.SpotifyConfig;
import com.miretia.hud.AlbumArtCache;
import com.miretia.hud.SpotifyHudRenderer;
import com.miretia.keybinds.SpotifyKeybindHandler;
import com.miretia.playback.SpotifyPlaybackManager;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class SpotifyMod implements ClientModInitializer {
    public static final String MOD_ID = "miretia";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    private static SpotifyMod instance;
    private SpotifyConfig config;
    private SpotifyAuthManager authManager;
    private SpotifyApiClient apiClient;
    private SpotifyPlaybackManager playbackManager;
    private AlbumArtCache albumArtCache;
    private SpotifyHudRenderer hudRenderer;
    private SpotifyKeybindHandler keybindHandler;

    @Override
    public void onInitializeClient() {
        // Assigned before any service is built, so code that runs during the steps below and calls
        // getInstance gets this object rather than null.
        instance = this;
        LOGGER.info("[Spotify MC] Initializing client-side Spotify integration...");

        // Construction order matters: each constructor receives objects created on earlier lines,
        // so moving one above its dependencies would hand it a null field.
        this.config = SpotifyConfig.load();
        this.authManager = new SpotifyAuthManager(config);
        this.apiClient = new SpotifyApiClient(authManager);
        this.playbackManager = new SpotifyPlaybackManager(config, authManager, apiClient);
        this.albumArtCache = new AlbumArtCache();
        this.hudRenderer = new SpotifyHudRenderer(config, playbackManager, albumArtCache);
        this.hudRenderer.register();
        this.keybindHandler = new SpotifyKeybindHandler(config, playbackManager);
        this.keybindHandler.register();

        SpotifyCommands.register(config, authManager, playbackManager);

        // Runs when the client begins stopping, so the playback manager's background work ends and
        // cached art is released before exit.
        ClientLifecycleEvents.CLIENT_STOPPING.register(client -> {
            LOGGER.info("[Spotify MC] Shutting down Spotify background services...");
            if (playbackManager != null) {
                playbackManager.shutdown();
            }
            if (albumArtCache != null) {
                albumArtCache.clear();
            }
        });

        LOGGER.info("[Spotify MC] Successfully initialized.");
    }

    /**
     * Returns null until onInitializeClient has run.
     */
    public static SpotifyMod getInstance() {
        return instance;
    }

    public SpotifyConfig getConfig() {
        return config;
    }

    public SpotifyAuthManager getAuthManager() {
        return authManager;
    }

    public SpotifyApiClient getApiClient() {
        return apiClient;
    }

    public SpotifyPlaybackManager getPlaybackManager() {
        return playbackManager;
    }

    public AlbumArtCache getAlbumArtCache() {
        return albumArtCache;
    }

    public SpotifyHudRenderer getHudRenderer() {
        return hudRenderer;
    }
}
