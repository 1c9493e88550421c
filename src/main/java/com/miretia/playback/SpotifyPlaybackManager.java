/*
 * Keeps a cached Spotify playback state that a background poller refreshes, and turns key actions
 * into API control calls with in-game feedback. One daemon scheduler thread runs the polls, the
 * short post-action refreshes and the debounced volume send, while API callbacks replace
 * currentState, which is volatile so other threads read the latest snapshot. Polling starts in the
 * constructor and reschedules itself with a delay chosen from the last status; an auth listener
 * triggers an extra refresh on connect. Control methods check auth first, then update currentState
 * optimistically or after success and route failures to handleControlError.
 */
package com.miretia.playback;

import com.miretia.api.SpotifyApiClient;
import com.miretia.api.SpotifyDevice;
import com.miretia.api.SpotifyPlaybackState;
import com.miretia.auth.SpotifyAuthManager;
import com.miretia.config.SpotifyConfig;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2561;
import net.minecraft.class_310;

public class SpotifyPlaybackManager {
    private final SpotifyConfig config;
    private final SpotifyAuthManager authManager;
    private final SpotifyApiClient apiClient;

    /**
     * Daemon, so it does not keep the JVM alive; scheduled tasks run one at a time, but
     * continuations on API futures run on whichever thread completes them.
     */
    private final ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "Spotify-Playback-Poller");
        t.setDaemon(true);
        return t;
    });

    /**
     * Changed only by assigning a new object, so readers see one consistent state rather than a
     * half-updated one.
     */
    private volatile SpotifyPlaybackState currentState = SpotifyPlaybackState.NOT_AUTHENTICATED;
    private ScheduledFuture<?> currentPollTask;
    private boolean isPolling = false;

    public SpotifyPlaybackManager(SpotifyConfig config, SpotifyAuthManager authManager, SpotifyApiClient apiClient) {
        this.config = config;
        this.authManager = authManager;
        this.apiClient = apiClient;

        // Listen to auth changes
        this.authManager.addAuthListener(authenticated -> {
            if (authenticated) {
                sendInGameMessage("§a[Spotify MC] Connected to Spotify!");
                pollOnce();
            } else {
                currentState = SpotifyPlaybackState.NOT_AUTHENTICATED;
            }
        });

        // Polling begins even before authentication; unauthenticated polls just mark the state and
        // retry every 6 seconds.
        startPolling();
    }

    public SpotifyPlaybackState getCurrentState() {
        return currentState;
    }

    public synchronized void startPolling() {
        // Returns when a live poll task exists, so repeated calls do not start a second poll
        // chain.
        if (isPolling && currentPollTask != null && !currentPollTask.isCancelled()) {
            return;
        }
        isPolling = true;
        scheduleNextPoll(1); // First poll after one second
    }

    private synchronized void scheduleNextPoll(long delaySeconds) {
        // Once shutdown clears isPolling, this returns early and the poll chain is not continued.
        if (!isPolling) return;
        // Keeps at most one pending poll; cancel(false) lets a poll that is already running
        // finish.
        if (currentPollTask != null && !currentPollTask.isDone()) {
            currentPollTask.cancel(false);
        }

        currentPollTask = scheduler.schedule(this::pollAndReschedule, delaySeconds, TimeUnit.SECONDS);
    }

    private void pollAndReschedule() {
        try {
            if (!authManager.isAuthenticated()) {
                currentState = SpotifyPlaybackState.NOT_AUTHENTICATED;
                scheduleNextPoll(6);
                return;
            }

            // The request is asynchronous, so this method returns at once and the next poll is
            // scheduled from the callback.
            apiClient.getPlaybackState().thenAccept(state -> {
                currentState = state;
                int baseInterval = config.getPollingIntervalSec();
                long nextDelay;

                // Example: interval 3 gives 3 s while playing and max(6, 4) = 6 s while paused;
                // interval 1 gives max(2, 4) = 4 s paused; any other status waits 8 s.
                if (state.status() == SpotifyPlaybackState.Status.PLAYING) {
                    nextDelay = baseInterval;
                } else if (state.status() == SpotifyPlaybackState.Status.PAUSED) {
                    nextDelay = Math.max(baseInterval * 2L, 4L);
                } else {
                    nextDelay = 8L; // Backoff for idle/unavailable
                }
                scheduleNextPoll(nextDelay);
            }).exceptionally(err -> {
                currentState = SpotifyPlaybackState.UNAVAILABLE;
                scheduleNextPoll(8);
                return null;
            });
        } catch (Exception e) {
            // Catches synchronous failures so the chain still reschedules; currentState is left as
            // it was.
            scheduleNextPoll(6);
        }
    }

    public void pollOnce() {
        // A one-off read outside the poll chain: it does not move the regular poll, and a failed
        // request leaves currentState unchanged.
        scheduler.schedule(() -> {
            if (authManager.isAuthenticated()) {
                apiClient.getPlaybackState().thenAccept(state -> currentState = state);
            }
        }, 300, TimeUnit.MILLISECONDS); // Short delay before refreshing the state
    }

    // --- Playback Actions ---
    public void togglePlayPause() {
        // The branch follows the cached status, which may lag the player by up to one poll
        // interval; any status other than PLAYING sends play.
        if (!checkAuthenticated()) return;

        // Update the local state once the request succeeded, then refresh
        if (currentState.status() == SpotifyPlaybackState.Status.PLAYING) {
            // Pausing stores getExtrapolatedProgressMs() as the progress, while resuming reuses
            // progressMs(); both stamp the current time.
            apiClient.pause().thenRun(() -> {
                currentState = new SpotifyPlaybackState(SpotifyPlaybackState.Status.PAUSED,
                        currentState.trackName(), currentState.artistName(), currentState.albumName(), currentState.albumArtUrl(),
                        currentState.getExtrapolatedProgressMs(), currentState.durationMs(), System.currentTimeMillis(), currentState.device());
                pollOnce();
            }).exceptionally(this::handleControlError);
        } else {
            apiClient.play().thenRun(() -> {
                currentState = new SpotifyPlaybackState(SpotifyPlaybackState.Status.PLAYING,
                        currentState.trackName(), currentState.artistName(), currentState.albumName(), currentState.albumArtUrl(),
                        currentState.progressMs(), currentState.durationMs(), System.currentTimeMillis(), currentState.device());
                pollOnce();
            }).exceptionally(this::handleControlError);
        }
    }

    public void nextTrack() {
        if (!checkAuthenticated()) return;
        // The state is refreshed only on success, through pollOnce's delayed read.
        apiClient.next().thenRun(this::pollOnce).exceptionally(this::handleControlError);
    }

    public void previousTrack() {
        if (!checkAuthenticated()) return;
        apiClient.previous().thenRun(this::pollOnce).exceptionally(this::handleControlError);
    }

    private final Object volumeLock = new Object();
    /**
     * -1 means nothing is waiting to be sent; otherwise it is the latest target for the debounce
     * task.
     */
    private volatile int pendingTargetVolume = -1;
    private ScheduledFuture<?> volumeDebounceTask;

    public void adjustVolume(int delta) {
        if (!checkAuthenticated()) return;

        synchronized (volumeLock) {
            int baseVol;
            // Rapid presses build on the pending target rather than on a cached volume that may
            // not be updated yet; with no device the base is 50.
            if (pendingTargetVolume >= 0) {
                baseVol = pendingTargetVolume;
            } else {
                baseVol = (currentState.device() != null) ? currentState.device().volumePercent() : 50;
            }

            // Example: 98 + 5 gives 100; 3 - 5 gives 0.
            int newVol = Math.clamp(baseVol + delta, 0, 100);
            pendingTargetVolume = newVol;

            // Optimistic update: reflect the new volume in the local state right away
            if (currentState.device() != null) {
                SpotifyDevice dev = currentState.device();
                SpotifyDevice updatedDev = new SpotifyDevice(dev.id(), dev.name(), dev.type(), dev.isActive(), newVol);
                currentState = new SpotifyPlaybackState(
                        currentState.status(), currentState.trackName(), currentState.artistName(), currentState.albumName(), currentState.albumArtUrl(),
                        currentState.getExtrapolatedProgressMs(), currentState.durationMs(), System.currentTimeMillis(), updatedDev
                );
            }

            // Show feedback in the action bar above the hotbar instead of chat
            sendFeedback("§a♫ Volume: " + newVol + "%", true);

            // Debounce: only the last volume within 350 ms is sent
            if (volumeDebounceTask != null && !volumeDebounceTask.isDone()) {
                volumeDebounceTask.cancel(false);
            }
            // Example: three presses within 350 ms from 50 set 55, 60, 65; each cancels the
            // previous task, so only setVolume(65) is sent, and resetting pending to -1 makes the
            // next press start from the cached device volume.
            volumeDebounceTask = scheduler.schedule(() -> {
                int volumeToSend;
                synchronized (volumeLock) {
                    volumeToSend = pendingTargetVolume;
                    pendingTargetVolume = -1;
                }
                // A task can find -1 when an earlier task that was already running took the value,
                // so it sends nothing.
                if (volumeToSend >= 0) {
                    apiClient.setVolume(volumeToSend).exceptionally(this::handleControlError);
                }
            }, 350, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Returns Void so it can be passed to exceptionally(); the null result completes the stage
     * normally after the user is told.
     */
    private Void handleControlError(Throwable err) {
        // Prefers the cause's message because failures from a CompletableFuture stage usually
        // arrive wrapped; only exact matches get a specific message, and a null message shows as a
        // network error.
        String msg = err.getCause() != null ? err.getCause().getMessage() : err.getMessage();
        if ("PREMIUM_REQUIRED".equals(msg)) {
            sendInGameMessage("§c[Spotify MC] Spotify Premium is required for playback controls.");
        } else if ("NO_ACTIVE_DEVICE".equals(msg)) {
            sendInGameMessage("§6[Spotify MC] No active player device. Open Spotify on desktop/mobile first.");
        } else {
            sendInGameMessage("§c[Spotify MC] Action failed: " + (msg != null ? msg : "Network error"));
        }
        return null;
    }

    /**
     * Shows a chat hint and returns false when not connected, so each control method stops before
     * any API call.
     */
    private boolean checkAuthenticated() {
        if (!authManager.isAuthenticated()) {
            sendInGameMessage("§e[Spotify MC] You must connect your Spotify account first. Open Mod Settings.");
            return false;
        }
        return true;
    }

    public static void sendInGameMessage(String message) {
        sendFeedback(message, false);
    }

    public static void sendFeedback(String message, boolean actionBar) {
        // Safe to call from any thread; the work is handed to client.execute rather than done on
        // the calling thread.
        class_310 client = class_310.method_1551();
        if (client != null) {
            client.execute(() -> {
                // Action-bar messages fall back to chat when field_1724 is null; if field_1705 or
                // its method_1743 result is also null, the message is dropped.
                if (actionBar && client.field_1724 != null) {
                    client.field_1724.method_7353(class_2561.method_43470(message), true); // overlay=true
                } else if (client.field_1705 != null && client.field_1705.method_1743() != null) {
                    client.field_1705.method_1743().method_1812(class_2561.method_43470(message));
                }
            });
        }
    }

    /**
     * cancel(true) interrupts a poll in progress, and shutdownNow drops queued refreshes and
     * debounced volume sends.
     */
    public void shutdown() {
        isPolling = false;
        if (currentPollTask != null) {
            currentPollTask.cancel(true);
        }
        scheduler.shutdownNow();
    }
}
