package com.miretia.api;

/**
 * Represents a Spotify playback device.
 */
public record SpotifyDevice(
        String id,
        String name,
        String type,
        boolean isActive,
        int volumePercent
) {
}
