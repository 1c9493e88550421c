/*
 * Immutable snapshot of player status as last read from the API, with three shared constants for
 * not logged in, no active device and unavailable. The progress methods advance the stored
 * progress by wall-clock time since the snapshot, so a display can move smoothly between polls.
 */
package com.miretia.api;

/**
 * Immutable representation of Spotify's current playback status.
 */
public record SpotifyPlaybackState(
        Status status,
        String trackName,
        String artistName,
        String albumName,
        String albumArtUrl,
        long progressMs,
        long durationMs,
        long timestampMs,
        SpotifyDevice device
) {
    public enum Status {
        PLAYING,
        PAUSED,
        NO_ACTIVE_DEVICE,
        NOT_AUTHENTICATED,
        UNAVAILABLE
    }

    /**
     * The constants' timestampMs is fixed when the class loads, which has no effect because only
     * PLAYING states extrapolate.
     */
    public static final SpotifyPlaybackState NOT_AUTHENTICATED = new SpotifyPlaybackState(
            Status.NOT_AUTHENTICATED, "Not Connected", "Connect in Mod Settings", "", null, 0, 0, System.currentTimeMillis(), null
    );

    public static final SpotifyPlaybackState NO_DEVICE = new SpotifyPlaybackState(
            Status.NO_ACTIVE_DEVICE, "No Active Player", "Open Spotify on any device", "", null, 0, 0, System.currentTimeMillis(), null
    );

    public static final SpotifyPlaybackState UNAVAILABLE = new SpotifyPlaybackState(
            Status.UNAVAILABLE, "Unavailable", "Offline or Rate Limited", "", null, 0, 0, System.currentTimeMillis(), null
    );

    /**
     * Calculates extrapolated local progress in milliseconds if playing.
     */
    public long getExtrapolatedProgressMs() {
        // Example: progress 30000 ms, a snapshot 2000 ms old and a duration of 31000 ms give
        // min(32000, 31000) = 31000, so the value stops at the track's end.
        if (status == Status.PLAYING && durationMs > 0) {
            long elapsed = System.currentTimeMillis() - timestampMs;
            return Math.min(progressMs + elapsed, durationMs);
        }
        return progressMs;
    }

    /**
     * Returns progress as a ratio from 0.0 to 1.0.
     */
    public float getProgressRatio() {
        // Avoids dividing by zero for placeholder states and items without a duration.
        if (durationMs <= 0) return 0.0f;
        return (float) getExtrapolatedProgressMs() / durationMs;
    }
}
