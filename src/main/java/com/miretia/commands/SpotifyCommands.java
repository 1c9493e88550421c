/*
 * Registers a client-side /spotify command tree whose subcommands report playback state, drive
 * SpotifyPlaybackManager, flip the persisted HUD setting in SpotifyConfig, and start or end
 * authorization through SpotifyAuthManager. register only hooks ClientCommandRegistrationCallback,
 * so the tree is rebuilt each time that event fires. Every handler captures the three objects
 * passed in, so they must be the long-lived instances. Each handler sends one feedback line and
 * returns 1; results of manager calls are not checked, so replies describe the request rather than
 * its outcome.
 */
package com.miretia.commands;

import com.miretia.api.SpotifyPlaybackState;
import com.miretia.auth.SpotifyAuthManager;
import com.miretia.config.SpotifyConfig;
import com.miretia.hud.SpotifyHudRenderer;
import com.miretia.playback.SpotifyPlaybackManager;

import net.fabricmc.fabric.api.client.command.v2.ClientCommandManager;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.minecraft.class_2561;

/**
 * Client-side slash commands for direct playback control (/spotify play, pause, next, status).
 */
public class SpotifyCommands {

    public static void register(SpotifyConfig config, SpotifyAuthManager authManager, SpotifyPlaybackManager playbackManager) {
        ClientCommandRegistrationCallback.EVENT.register((dispatcher, registryAccess) ->
            dispatcher.register(ClientCommandManager.literal("spotify")
                .then(ClientCommandManager.literal("status")
                    .executes(ctx -> {
                        // The state is read once and checked in order: NOT_AUTHENTICATED and
                        // NO_ACTIVE_DEVICE each stop with a one-line notice, and any other status
                        // falls through to the track line.
                        SpotifyPlaybackState state = playbackManager.getCurrentState();
                        if (state.status() == SpotifyPlaybackState.Status.NOT_AUTHENTICATED) {
                            ctx.getSource().sendFeedback(class_2561.method_43470("§e[Spotify MC] Not connected to Spotify. Run /spotify connect or check config screen."));
                            return 1;
                        }
                        if (state.status() == SpotifyPlaybackState.Status.NO_ACTIVE_DEVICE) {
                            ctx.getSource().sendFeedback(class_2561.method_43470("§6[Spotify MC] No active Spotify player found."));
                            return 1;
                        }
                        // Only PLAYING shows the play icon; PAUSED and any other remaining status
                        // show the pause icon.
                        String playIcon = state.status() == SpotifyPlaybackState.Status.PLAYING ? "▶" : "⏸";
                        // The device suffix is optional; a null device leaves it empty instead of
                        // failing on name().
                        String device = state.device() != null ? " (" + state.device().name() + ")" : "";
                        // Both times go through SpotifyHudRenderer.formatDuration, so chat and HUD
                        // share one format, and progress uses getExtrapolatedProgressMs rather
                        // than a raw stored position.
                        String progress = SpotifyHudRenderer.formatDuration(state.getExtrapolatedProgressMs()) + " / " + 
                                          SpotifyHudRenderer.formatDuration(state.durationMs());
                        ctx.getSource().sendFeedback(class_2561.method_43470(
                            String.format("§a[Spotify MC] %s §f%s §7by §f%s §7[%s]%s", 
                                playIcon, state.trackName(), state.artistName(), progress, device)
                        ));
                        // Returning 1 reports success to Brigadier; every branch here does so,
                        // including the notices.
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("play")
                    .executes(ctx -> {
                        // play and pause share togglePlayPause, so each guards against the state
                        // it would produce: only an exact PLAYING match skips the call, and any
                        // other status, such as NO_ACTIVE_DEVICE, still toggles.
                        if (playbackManager.getCurrentState().status() == SpotifyPlaybackState.Status.PLAYING) {
                            ctx.getSource().sendFeedback(class_2561.method_43470("§7[Spotify MC] Already playing."));
                        } else {
                            playbackManager.togglePlayPause();
                            ctx.getSource().sendFeedback(class_2561.method_43470("§a[Spotify MC] Resuming playback..."));
                        }
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("pause")
                    .executes(ctx -> {
                        // Mirror of play: only PAUSED skips the call, while PLAYING or any other
                        // status reaches togglePlayPause.
                        if (playbackManager.getCurrentState().status() == SpotifyPlaybackState.Status.PAUSED) {
                            ctx.getSource().sendFeedback(class_2561.method_43470("§7[Spotify MC] Already paused."));
                        } else {
                            playbackManager.togglePlayPause();
                            ctx.getSource().sendFeedback(class_2561.method_43470("§e[Spotify MC] Pausing playback..."));
                        }
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("next")
                    .executes(ctx -> {
                        // nextTrack and previousTrack run with no state check, and the reply is
                        // sent at once whatever they do.
                        playbackManager.nextTrack();
                        ctx.getSource().sendFeedback(class_2561.method_43470("§a[Spotify MC] Skipping to next track..."));
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("previous")
                    .executes(ctx -> {
                        playbackManager.previousTrack();
                        ctx.getSource().sendFeedback(class_2561.method_43470("§a[Spotify MC] Skipping to previous track..."));
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("hud")
                    .executes(ctx -> {
                        // Flips and saves at once so the setting persists across restarts; the
                        // reply reports the new value.
                        boolean newState = !config.isHudEnabled();
                        config.setHudEnabled(newState);
                        config.save();
                        ctx.getSource().sendFeedback(class_2561.method_43470(newState ? "§a[Spotify MC] HUD enabled." : "§e[Spotify MC] HUD disabled."));
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("connect")
                    .executes(ctx -> {
                        // The notice goes out before the flow starts; the handler returns without
                        // waiting on the future from startPkceLoginFlow.
                        ctx.getSource().sendFeedback(class_2561.method_43470("§a[Spotify MC] Opening browser for Spotify authorization..."));
                        // Only a failure produces a second message; returning null completes the
                        // recovered future, and success sends nothing from here.
                        authManager.startPkceLoginFlow().exceptionally(err -> {
                            ctx.getSource().sendFeedback(class_2561.method_43470("§c[Spotify MC] Login failed: " + err.getMessage()));
                            return null;
                        });
                        return 1;
                    })
                )
                .then(ClientCommandManager.literal("logout")
                    .executes(ctx -> {
                        // logout runs before the reply and its result is not checked, so the
                        // message appears regardless.
                        authManager.logout();
                        ctx.getSource().sendFeedback(class_2561.method_43470("§e[Spotify MC] Successfully logged out and deleted credentials."));
                        return 1;
                    })
                )
            )
        );
    }
}
