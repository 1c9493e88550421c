/*
 * Downloads album artwork by URL, decodes it and registers it as a texture through the class_310
 * instance's executor, caching the resulting identifier per URL. getOrFetchArtwork can be called
 * repeatedly, for example once per frame: it returns null until the texture is registered, then
 * returns the cached identifier. pendingDownloads makes sure only one request is started per URL.
 * failedUrls suppresses retries until clear() resets all three collections.
 */
package com.miretia.hud;

import com.miretia.SpotifyMod;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.time.Duration;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import javax.imageio.ImageIO;

import net.minecraft.class_1011;
import net.minecraft.class_1043;
import net.minecraft.class_2960;
import net.minecraft.class_310;

public class AlbumArtCache {

    /**
     * After a put brings the map to 31 entries, the least recently accessed entry is evicted and
     * its texture released, so at most 30 stay cached.
     */
    private static final int MAX_CACHE_SIZE = 30;

    private final HttpClient httpClient;
    /**
     * The true flag selects access order, so each get() moves that URL to the end and eviction
     * picks the one read longest ago. The synchronized wrapper serializes the HTTP callback thread
     * and game-thread calls, but iteration still needs an explicit lock, as clear() takes.
     */
    private final Map<String, class_2960> textureCache = Collections.synchronizedMap(
            new LinkedHashMap<String, class_2960>(16, 0.75f, true) {
                @Override
                protected boolean removeEldestEntry(Map.Entry<String, class_2960> eldest) {
                    if (size() > MAX_CACHE_SIZE) {
                        // Eviction runs inside put, so the release is only queued here rather than
                        // performed during the map operation.
                        destroyTexture(eldest.getValue());
                        return true;
                    }
                    return false;
                }
            }
    );

    /**
     * Holds a URL from the moment its request starts until registration finishes or the request
     * fails.
     */
    private final Set<String> pendingDownloads = Collections.synchronizedSet(new HashSet<>());
    /**
     * A failed URL is never requested again until clear(), so a broken link costs one request
     * rather than one per frame.
     */
    private final Set<String> failedUrls = Collections.synchronizedSet(new HashSet<>());

    public AlbumArtCache() {
        this.httpClient = HttpClient.newBuilder()
                .followRedirects(HttpClient.Redirect.ALWAYS)
                .connectTimeout(Duration.ofSeconds(10))
                .build();
    }

    /**
     * Non-blocking fetcher. Returns the dynamic texture Identifier if cached,
     * or starts an async download and queues the OpenGL texture registration on the Render Thread.
     */
    public class_2960 getOrFetchArtwork(String url) {
        if (url == null || url.isBlank() || failedUrls.contains(url)) {
            return null;
        }

        class_2960 cachedId = textureCache.get(url);
        if (cachedId != null) {
            return cachedId;
        }

        // add returns false when the URL is already pending, so callers arriving while a download
        // runs start no second request.
        if (pendingDownloads.add(url)) {
            fetchArtworkAsync(url);
        }

        return null;
    }

    private void fetchArtworkAsync(String url) {
        SpotifyMod.LOGGER.info("[Spotify MC] Downloading album art: {}", url);

        HttpRequest request = HttpRequest.newBuilder()
                .uri(URI.create(url))
                .header("User-Agent", "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/128.0.0.0 Safari/537.36")
                .header("Accept", "image/webp,image/apng,image/*,*/*;q=0.8")
                .timeout(Duration.ofSeconds(12))
                .GET()
                .build();

        // These callbacks run on the HttpClient's threads, which is why texture work is handed to
        // method_1551().execute.
        httpClient.sendAsync(request, HttpResponse.BodyHandlers.ofByteArray())
                .thenAccept(response -> {
                    // Only 200 counts as success; redirects were already followed by the client,
                    // so a final 404 marks the URL failed.
                    if (response.statusCode() == 200) {
                        byte[] imageBytes = response.body();
                        SpotifyMod.LOGGER.info("[Spotify MC] Downloaded {} bytes of artwork.", imageBytes.length);

                        class_310.method_1551().execute(() -> {
                            try {
                                registerTextureOnRenderThread(url, imageBytes);
                            } finally {
                                // The finally block clears the pending flag even if registration
                                // throws; registration records its own failures in failedUrls.
                                pendingDownloads.remove(url);
                            }
                        });
                    } else {
                        SpotifyMod.LOGGER.warn("[Spotify MC] Artwork HTTP error status: {}", response.statusCode());
                        pendingDownloads.remove(url);
                        failedUrls.add(url);
                    }
                })
                .exceptionally(err -> {
                    SpotifyMod.LOGGER.error("[Spotify MC] Failed to download artwork from {}: {}", url, err.getMessage());
                    pendingDownloads.remove(url);
                    failedUrls.add(url);
                    return null;
                });
    }

    private void registerTextureOnRenderThread(String url, byte[] imageBytes) {
        class_1011 nativeImage = null;
        // Any Throwable from the first decoder falls through to the ImageIO path with a fresh
        // stream over the same bytes.
        try (InputStream in = new ByteArrayInputStream(imageBytes)) {
            nativeImage = class_1011.method_4309(in);
        } catch (Throwable t) {
            SpotifyMod.LOGGER.warn("[Spotify MC] NativeImage.read failed, falling back to Java ImageIO: {}", t.getMessage());
        }

        if (nativeImage == null) {
            try (InputStream in = new ByteArrayInputStream(imageBytes)) {
                BufferedImage bImg = ImageIO.read(in);
                // ImageIO.read returns null when no reader recognizes the format, leaving
                // nativeImage null for the check below.
                if (bImg != null) {
                    nativeImage = new class_1011(bImg.getWidth(), bImg.getHeight(), false);
                    // Copies pixel by pixel; for example 0xFF112233 becomes 0xFF332211, keeping
                    // alpha and green while swapping the low and high colour bytes.
                    for (int y = 0; y < bImg.getHeight(); y++) {
                        for (int x = 0; x < bImg.getWidth(); x++) {
                            int rgb = bImg.getRGB(x, y);
                            // NativeImage takes ABGR: swap ImageIO's red and blue
                            nativeImage.method_4305(x, y, (rgb & 0xFF00FF00) | ((rgb >> 16) & 0xFF) | ((rgb & 0xFF) << 16));
                        }
                    }
                }
            } catch (Throwable t) {
                SpotifyMod.LOGGER.error("[Spotify MC] ImageIO also failed to decode image: {}", t.getMessage());
            }
        }

        // Both decoders failed; the caller's finally still removes the URL from pendingDownloads.
        if (nativeImage == null) {
            SpotifyMod.LOGGER.error("[Spotify MC] Could not decode artwork image format.");
            failedUrls.add(url);
            return;
        }

        try {
            class_1043 texture = new class_1043(nativeImage);
            texture.method_4524();

            // The key depends only on the URL's hash, so the same URL always maps to the same key.
            String safeKey = "spotify_art_" + Math.abs(url.hashCode());
            class_2960 identifier = class_310.method_1551().method_1531()
                    .method_4617(safeKey, texture);

            // This put can evict the least recently used entry and queue its texture for release.
            textureCache.put(url, identifier);
            SpotifyMod.LOGGER.info("[Spotify MC] Registered dynamic texture: {}", identifier);
        } catch (Exception e) {
            SpotifyMod.LOGGER.error("[Spotify MC] Failed to register dynamic texture on GPU: {}", e.getMessage(), e);
            failedUrls.add(url);
        }
    }

    private void destroyTexture(class_2960 identifier) {
        if (identifier != null) {
            // Queued on the executor and errors swallowed, so this may be called from any thread,
            // including inside a map operation.
            class_310.method_1551().execute(() -> {
                try {
                    class_310.method_1551().method_1531().method_4615(identifier);
                } catch (Exception ignored) {}
            });
        }
    }

    public void clear() {
        // Holds the map's lock while iterating values, as the synchronized wrapper requires.
        synchronized (textureCache) {
            for (class_2960 id : textureCache.values()) {
                destroyTexture(id);
            }
            textureCache.clear();
        }
        pendingDownloads.clear();
        failedUrls.clear();
    }
}
