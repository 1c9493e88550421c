/*
 * Registers six key bindings under one controls category through Fabric's KeyBindingHelper and
 * adds an end-of-client-tick listener that turns their activations into playback commands or a HUD
 * toggle. register() must be called before anything is handled, because it both fills the key
 * fields and adds the listener that reads them. The listener passes each playback press to the
 * shared SpotifyPlaybackManager. It writes the HUD flag to SpotifyConfig itself and saves it.
 */
package com.miretia.keybinds;

import com.miretia.config.SpotifyConfig;
import com.miretia.playback.SpotifyPlaybackManager;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.minecraft.class_304;
import net.minecraft.class_3675;

public class SpotifyKeybindHandler {
    /**
     * Category string passed to every binding, so all six appear under one heading in the controls
     * menu.
     */
    private static final String CATEGORY = "category.miretia.keys";

    private final SpotifyConfig config;
    private final SpotifyPlaybackManager playbackManager;

    /**
     * Null until register() assigns them; the tick listener is added only after all six are set,
     * so it never reads a null key.
     */
    private class_304 playPauseKey;
    private class_304 nextTrackKey;
    private class_304 previousTrackKey;
    private class_304 toggleHudKey;
    private class_304 volumeUpKey;
    private class_304 volumeDownKey;

    public SpotifyKeybindHandler(SpotifyConfig config, SpotifyPlaybackManager playbackManager) {
        this.config = config;
        this.playbackManager = playbackManager;
    }

    public void register() {
        // All keys are registered unbound (-1); the user assigns them in the controls menu
        playPauseKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.miretia.play_pause", class_3675.class_307.field_1668, -1, CATEGORY
        ));
        nextTrackKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.miretia.next", class_3675.class_307.field_1668, -1, CATEGORY
        ));
        previousTrackKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.miretia.prev", class_3675.class_307.field_1668, -1, CATEGORY
        ));
        toggleHudKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.miretia.toggle_hud", class_3675.class_307.field_1668, -1, CATEGORY
        ));
        volumeUpKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.miretia.vol_up", class_3675.class_307.field_1668, -1, CATEGORY
        ));
        volumeDownKey = KeyBindingHelper.registerKeyBinding(new class_304(
                "key.miretia.vol_down", class_3675.class_307.field_1668, -1, CATEGORY
        ));

        ClientTickEvents.END_CLIENT_TICK.register(client -> {
            // No key is read or acted on while field_1724 is null.
            if (client.field_1724 == null) return;

            // Each loop repeats its action as long as method_1436 returns true, so a key reported
            // several times in one tick acts that many times rather than once.
            while (playPauseKey.method_1436()) {
                playbackManager.togglePlayPause();
            }
            while (nextTrackKey.method_1436()) {
                playbackManager.nextTrack();
            }
            while (previousTrackKey.method_1436()) {
                playbackManager.previousTrack();
            }
            while (volumeUpKey.method_1436()) {
                // Steps of 5 points; the manager clamps the result to 0–100 and batches rapid
                // presses into one request.
                playbackManager.adjustVolume(5);
            }
            while (volumeDownKey.method_1436()) {
                playbackManager.adjustVolume(-5);
            }
            while (toggleHudKey.method_1436()) {
                // Flips the stored flag, persists it at once with save(), then reports it in chat;
                // two presses handled in the same tick flip it twice and end where they started.
                boolean newState = !config.isHudEnabled();
                config.setHudEnabled(newState);
                config.save();
                SpotifyPlaybackManager.sendInGameMessage(
                        newState ? "§a[Spotify MC] HUD enabled" : "§e[Spotify MC] HUD disabled"
                );
            }
        });
    }
}
