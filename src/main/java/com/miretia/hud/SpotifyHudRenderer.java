package com.miretia.hud;

import com.mojang.blaze3d.systems.RenderSystem;
import com.miretia.api.SpotifyPlaybackState;
import com.miretia.config.SpotifyConfig;
import com.miretia.playback.SpotifyPlaybackManager;

import net.fabricmc.fabric.api.client.rendering.v1.HudRenderCallback;
import net.fabricmc.fabric.api.client.screen.v1.ScreenEvents;
import net.minecraft.class_2960;
import net.minecraft.class_310;
import net.minecraft.class_327;
import net.minecraft.class_332;
import net.minecraft.class_408;
import net.minecraft.class_9779;

/**
 * Draws the now-playing card. The HUD callback draws it when no screen is open or the config
 * screen is open, and an after-render hook draws it over the chat screen.
 */
public class SpotifyHudRenderer implements HudRenderCallback {

    private static final int HUD_WIDTH = 210;
    private static final int HUD_HEIGHT = 50;
    private static final int ART_SIZE = 40;

    private final SpotifyConfig config;
    private final SpotifyPlaybackManager playbackManager;
    private final AlbumArtCache albumArtCache;

    public SpotifyHudRenderer(SpotifyConfig config, SpotifyPlaybackManager playbackManager, AlbumArtCache albumArtCache) {
        this.config = config;
        this.playbackManager = playbackManager;
        this.albumArtCache = albumArtCache;
    }

    /**
     * Registers the Fabric API HUD rendering hook and attaches it to the in-game Chat Screen.
     */
    public void register() {
        HudRenderCallback.EVENT.register(this);
        
        // Hook into ScreenEvents to render HUD overlay even when Minecraft's Chat Screen opens
        ScreenEvents.AFTER_INIT.register((client, screen, scaledWidth, scaledHeight) -> {
            // The HUD pass is skipped while chat is open, so this hook is what keeps the card
            // visible there.
            if (screen instanceof class_408) {
                ScreenEvents.afterRender(screen).register((chatScreen, drawContext, mouseX, mouseY, tickDelta) -> {
                    renderHudOverlay(drawContext);
                });
            }
        });
    }

    @Override
    public void onHudRender(class_332 drawContext, class_9779 tickCounter) {
        class_310 client = class_310.method_1551();
        
        // If the Chat Screen is open, we skip vanilla HUD rendering and rely on our custom AFTER_INIT ScreenEvents hook
        if (client.field_1755 instanceof class_408) {
            return;
        }

        // Prevent duplicate rendering on non-config game screens
        if (client.field_1755 != null && !isConfigScreen(client)) {
            return;
        }

        renderHudOverlay(drawContext);
    }

    public void renderHudOverlay(class_332 drawContext) {
        if (!config.isHudEnabled()) return;

        class_310 client = class_310.method_1551();

        // Never render custom overlay when F1 is pressed
        if (client.field_1690.field_1842) return;

        SpotifyPlaybackState state = playbackManager.getCurrentState();

        // Auto-hide logic: If enabled in config and not playing, skip rendering
        if (config.isAutoHideWhenInactive() && state.status() != SpotifyPlaybackState.Status.PLAYING) {
            return;
        }

        // Only show the unauthenticated state while the config screen is open
        if (state.status() == SpotifyPlaybackState.Status.NOT_AUTHENTICATED && !isConfigScreen(client)) {
            return;
        }

        int screenWidth = client.method_22683().method_4486();
        int screenHeight = client.method_22683().method_4502();

        float scale = config.getHudScale();
        int originX = computeOriginX(screenWidth, scale);
        int originY = computeOriginY(screenHeight, scale);

        // Scale and Translate Matrices
        drawContext.method_51448().method_22903(); // push
        // Everything up to the pop is scaled, so the card's own sizes stay in unscaled units.
        drawContext.method_51448().method_22905(scale, scale, 1.0f);
        
        // Calculate reverse coordinates relative to scale
        int renderX = (int) (originX / scale);
        // Dividing by scale makes the scaled card land on the screen-pixel origin. Origin 155 at
        // scale 1.5 gives 103, which is drawn at about 154.
        int renderY = (int) (originY / scale);

        renderHudCard(drawContext, client.field_1772, renderX, renderY, state);

        drawContext.method_51448().method_22909(); // pop
    }

    private boolean isConfigScreen(class_310 client) {
        // The match is by substring of the simple class name, so any screen class whose name
        // contains it counts.
        return client.field_1755 != null
                && client.field_1755.getClass().getSimpleName().contains("SpotifyConfigScreen");
    }

    private void renderHudCard(class_332 context, class_327 textRenderer, int x, int y, SpotifyPlaybackState state) {
        // Calculate colors
        int alpha = (int) (config.getHudOpacity() * 255);
        // Opacity 1.0 gives alpha 255 (0xFF121212) and 0.5 gives 127 (0x7F121212), because the
        // cast truncates.
        int bgCol = (alpha << 24) | 0x121212; // dark smooth background
        int accentCol = config.getAccentColor();
        
        // 1. Draw Elegant Frosted Dark Background
        context.method_25294(x, y, x + HUD_WIDTH, y + HUD_HEIGHT, bgCol);

        // 2. Draw Accent border on left edge / left slice to make it look cool and integrated
        context.method_25294(x, y, x + 3, y + HUD_HEIGHT, accentCol);

        // 3. Draw a light outline border to make the card look highly polished
        // Top
        context.method_25294(x + 3, y, x + HUD_WIDTH, y + 1, 0x2AFFFFFF);
        // Bottom
        context.method_25294(x + 3, y + HUD_HEIGHT - 1, x + HUD_WIDTH, y + HUD_HEIGHT, 0x1AFFFFFF);
        // Right
        context.method_25294(x + HUD_WIDTH - 1, y, x + HUD_WIDTH, y + HUD_HEIGHT, 0x1AFFFFFF);

        int contentX = x + 6;
        int contentY = y + 5;

        // 4. Draw Album Art if enabled
        if (config.isShowAlbumArt()) {
            // This returns null until the download finishes and always for a failed URL, so the
            // placeholder shows meanwhile. Calling it every frame also keeps the texture recently
            // used.
            class_2960 artId = albumArtCache.getOrFetchArtwork(state.albumArtUrl());
            
            // Draw black frame for album cover
            context.method_25294(contentX - 1, contentY - 1, contentX + ART_SIZE + 1, contentY + ART_SIZE + 1, 0xFF000000);
            
            if (artId != null) {
                RenderSystem.enableBlend();
                RenderSystem.defaultBlendFunc();
                RenderSystem.setShaderColor(1.0f, 1.0f, 1.0f, 1.0f);
                context.method_25290(artId, contentX, contentY, 0.0f, 0.0f, ART_SIZE, ART_SIZE, ART_SIZE, ART_SIZE);
            } else {
                // Draw a placeholder color/note if missing
                context.method_25294(contentX, contentY, contentX + ART_SIZE, contentY + ART_SIZE, 0xFF1C1C1C); // dark placeholder
                context.method_25300(textRenderer, "♫", contentX + 20, contentY + 16, 0xFF1DB954);
            }
            contentX += ART_SIZE + 6;
        }

        // With art shown this is 152 px (204 − 52); without art it is 198 px.
        int maxTextWidth = (x + HUD_WIDTH - 6) - contentX;

        // 5. Draw Text Elements
        String statusText;
        int statusColor;
        switch (state.status()) {
            case PLAYING -> {
                statusText = "▶ Playing";
                statusColor = accentCol;
            }
            case PAUSED -> {
                statusText = "⏸ Paused";
                statusColor = 0xFFAAAAAA; // Dim gray
            }
            case NO_ACTIVE_DEVICE -> {
                statusText = "⊘ No Player Active";
                statusColor = 0xFFFFB300; // Warning Orange
            }
            case NOT_AUTHENTICATED -> {
                statusText = "! Connect Spotify";
                statusColor = 0xFFFF5555; // Warning Red
            }
            default -> {
                statusText = "— Spotify Offline";
                statusColor = 0xFF888888;
            }
        }

        // Row 1: Play status header
        context.method_25303(textRenderer, statusText, contentX, contentY, statusColor);

        // Row 2: Track Title (with scrolling fallback if too long)
        String trackName = truncateOrScroll(state.trackName(), textRenderer, maxTextWidth);
        context.method_25303(textRenderer, trackName, contentX, contentY + 11, 0xFFFFFFFF);

        // Row 3: Artist and Album
        String artistAndAlbum = state.artistName();
        // The album is left out when it repeats the track name.
        if (state.albumName() != null && !state.albumName().isBlank() && !state.albumName().equals(state.trackName())) {
            artistAndAlbum += " • " + state.albumName();
        }
        String subText = truncateOrScroll(artistAndAlbum, textRenderer, maxTextWidth);
        context.method_25303(textRenderer, subText, contentX, contentY + 22, 0xFF9E9E9E);

        // 6. Draw elegant animated progress bar at the very bottom edge
        int barY = y + HUD_HEIGHT - 5;
        int barX = x + 6;
        int barWidth = HUD_WIDTH - 12;

        // With no known duration the bar is not drawn at all.
        if (state.durationMs() > 0) {
            float progressRatio = state.getProgressRatio();
            // With the 198 px bar, a ratio of 0.5 fills 99 px.
            int filledWidth = (int) (barWidth * progressRatio);

            // Background of progress bar
            context.method_25294(barX, barY, barX + barWidth, barY + 2, 0x33FFFFFF);
            // Filled progress in the accent color
            context.method_25294(barX, barY, barX + filledWidth, barY + 2, accentCol);
        }
    }

    /**
     * Truncates text if it doesn't fit, or scrolls it smoothly for long song names.
     */
    private String truncateOrScroll(String text, class_327 textRenderer, int maxWidth) {
        if (text == null || text.isBlank()) return "";

        int textWidth = textRenderer.method_1727(text);
        if (textWidth <= maxWidth) {
            return text;
        }

        // Smooth scrolling marquee approach for song titles
        long time = System.currentTimeMillis() / 250; // Scroll every 250ms
        // The index cycles through length + 8 steps, one every 250 ms, so a 20-char title repeats
        // every 28 steps, or 7 seconds. The four spaces in the doubled string separate the end of
        // the loop from its start.
        int scrollIndex = (int) (time % (text.length() + 8));
        String extended = text + "    " + text;
        // The index can pass the doubled string's end only for titles of three chars or fewer;
        // those fall back to the plain cropped text.
        if (scrollIndex < extended.length()) {
            String candidate = extended.substring(scrollIndex);
            // Crop string so it fits the width
            return textRenderer.method_27523(candidate, maxWidth);
        }
        return textRenderer.method_27523(text, maxWidth);
    }

    public static String formatDuration(long millis) {
        // Minutes are not wrapped into hours: 125,000 ms gives "2:05" and 3,725,000 ms gives
        // "62:05".
        long seconds = (millis / 1000) % 60;
        long minutes = (millis / (1000 * 60));
        return String.format("%d:%02d", minutes, seconds);
    }

    // --- Positioning Logic Helpers ---

    private int computeOriginX(int screenWidth, float scale) {
        int effectiveWidth = (int) (HUD_WIDTH * scale);
        return switch (config.getAnchor()) {
            case TOP_LEFT, BOTTOM_LEFT -> config.getOffsetX();
            // Right anchors are clamped at 0, so a card wider than the screen starts at the left
            // edge. Left anchors use the offset as it is.
            case TOP_RIGHT, BOTTOM_RIGHT -> Math.max(0, screenWidth - effectiveWidth - config.getOffsetX());
        };
    }

    private int computeOriginY(int screenHeight, float scale) {
        int effectiveHeight = (int) (HUD_HEIGHT * scale);
        return switch (config.getAnchor()) {
            case TOP_LEFT, TOP_RIGHT -> config.getOffsetY();
            // The bottom anchors get the same clamp, so a card taller than the screen starts at
            // the top edge.
            case BOTTOM_LEFT, BOTTOM_RIGHT -> Math.max(0, screenHeight - effectiveHeight - config.getOffsetY());
        };
    }
}
