/*
 * Builds an options screen that edits the shared SpotifyConfig in place and saves after every
 * change, plus a connect control that drives SpotifyAuthManager. method_25426 lays out all widgets
 * around a centre column and ends by calling updateAuthButton, which, like the status line drawn
 * in method_25394, reads isAuthenticated and isAuthenticating afresh each time. The login flow
 * completes later, and its callback hands updateAuthButton back through field_22787.execute.
 * method_25419 saves once more before switching to the parent screen.
 */
package com.miretia.config;

import com.miretia.auth.SpotifyAuthManager;
import com.miretia.playback.SpotifyPlaybackManager;

import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_342;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;

/**
 * In-game configuration screen for hosting customizable HUD settings and Spotify connections.
 */
public class SpotifyConfigScreen extends class_437 {
    private final class_437 parent;
    private final SpotifyConfig config;
    private final SpotifyAuthManager authManager;
    private final SpotifyPlaybackManager playbackManager;

    /**
     * Kept as fields because the connect lambda reads clientIdField's text and updateAuthButton
     * changes connectButton after method_25426 has returned.
     */
    private class_342 clientIdField;
    private class_4185 connectButton;

    public SpotifyConfigScreen(class_437 parent, SpotifyConfig config, SpotifyAuthManager authManager, SpotifyPlaybackManager playbackManager) {
        super(class_2561.method_43471("miretia.config.title"));
        this.parent = parent;
        this.config = config;
        this.authManager = authManager;
        this.playbackManager = playbackManager;
    }

    @Override
    protected void method_25426() {
        // Every x position derives from centerX: the two 150-wide columns sit 5 pixels either side
        // of it, and the centred 200- and 300-wide widgets start 100 or 150 to its left.
        int centerX = this.field_22789 / 2;
        int startY = 36;
        int colWidth = 150;
        int rowHeight = 24;

        // 1. Text Input field for Client ID
        this.clientIdField = new class_342(this.field_22793, centerX - 150, startY + 14, 300, 20,
                class_2561.method_43471("miretia.config.client_id"));
        this.clientIdField.method_1880(64);
        this.clientIdField.method_1852(config.getClientId());
        // Each time this callback fires, the text is stored (trimmed by setClientId) and
        // config.json is rewritten.
        this.clientIdField.method_1863(text -> {
            config.setClientId(text);
            config.save();
        });
        this.method_37063(this.clientIdField);

        // 2. Login button
        int authBtnY = startY + 40;
        // The literal text given here is provisional; updateAuthButton at the end of method_25426
        // replaces it with the translated key for the current state.
        this.connectButton = class_4185.method_46430(
                class_2561.method_43470(authManager.isAuthenticated() ? "Disconnect" : "Connect Spotify"),
                btn -> {
                    if (authManager.isAuthenticated()) {
                        authManager.logout();
                        this.updateAuthButton();
                    } else {
                        // The field's text is copied again so config holds it when
                        // startPkceLoginFlow is called, independent of whether the field callback
                        // has fired.
                        config.setClientId(this.clientIdField.method_1882());
                        config.save();
                        btn.field_22763 = false; // Disabled until the login flow completes
                        btn.method_25355(class_2561.method_43470("Opening browser..."));
                        // whenComplete runs on success and failure alike, so the disabled button
                        // is re-evaluated either way; the update is queued through
                        // field_22787.execute rather than run on the future's completing thread,
                        // and is skipped if field_22787 is null.
                        authManager.startPkceLoginFlow().whenComplete((res, err) -> {
                            if (this.field_22787 != null) {
                                this.field_22787.execute(this::updateAuthButton);
                            }
                        });
                    }
                })
                .method_46434(centerX - 100, authBtnY, 200, 20)
                .method_46431();
        this.method_37063(this.connectButton);

        // 3. Toggles / Sliders
        int optionsY = authBtnY + 38;

        // Column 1
        this.method_37063(class_4185.method_46430(getHudEnabledText(), btn -> {
            config.setHudEnabled(!config.isHudEnabled());
            config.save();
            btn.method_25355(getHudEnabledText());
        }).method_46434(centerX - colWidth - 5, optionsY, colWidth, 20).method_46431());

        // Column 2
        this.method_37063(class_4185.method_46430(getAlbumArtText(), btn -> {
            config.setShowAlbumArt(!config.isShowAlbumArt());
            config.save();
            btn.method_25355(getAlbumArtText());
        }).method_46434(centerX + 5, optionsY, colWidth, 20).method_46431());

        // Row 2
        this.method_37063(class_4185.method_46430(getAutoHideText(), btn -> {
            config.setAutoHideWhenInactive(!config.isAutoHideWhenInactive());
            config.save();
            btn.method_25355(getAutoHideText());
        }).method_46434(centerX - colWidth - 5, optionsY + rowHeight, colWidth, 20).method_46431());

        this.method_37063(class_4185.method_46430(getAnchorText(), btn -> {
            SpotifyConfig.Anchor[] anchors = SpotifyConfig.Anchor.values();
            // Cycles by ordinal with wrap-around: BOTTOM_RIGHT has ordinal 3, and (3 + 1) % 4 = 0
            // gives TOP_LEFT.
            int nextIdx = (config.getAnchor().ordinal() + 1) % anchors.length;
            config.setAnchor(anchors[nextIdx]);
            config.save();
            btn.method_25355(getAnchorText());
        }).method_46434(centerX + 5, optionsY + rowHeight, colWidth, 20).method_46431());

        // Row 3
        int slidersY = optionsY + rowHeight * 2;
        
        // Inverse of the mapping in method_25344 below: a scale of 1.0 gives (1.0 - 0.5) / 1.5 ≈
        // 0.333, which maps back to 0.5 + 0.5 = 1.0.
        double initialScaleProgress = (config.getHudScale() - 0.5f) / 1.5f;
        this.method_37063(new class_357(centerX - colWidth - 5, slidersY, colWidth, 20, getScaleText(), initialScaleProgress) {
            @Override
            protected void method_25346() {
                // The text is read back from config, not from field_22753, so it reflects what
                // method_25344 last stored after rounding and clamping.
                this.method_25355(getScaleText());
            }
            @Override
            protected void method_25344() {
                // Maps field_22753 from 0–1 onto 0.5–2.0 and rounds to one decimal, e.g. 0.4 gives
                // 0.5 + 0.6 = 1.1; setHudScale clamps again.
                float val = 0.5f + (float) this.field_22753 * 1.5f;
                config.setHudScale(Math.round(val * 10f) / 10f);
                config.save();
            }
        });

        // Same inverse over 0.2–1.0: the default 0.85 starts at 0.65 / 0.8 = 0.8125.
        double initialOpacityProgress = (config.getHudOpacity() - 0.2f) / 0.8f;
        this.method_37063(new class_357(centerX + 5, slidersY, colWidth, 20, getOpacityText(), initialOpacityProgress) {
            @Override
            protected void method_25346() {
                this.method_25355(getOpacityText());
            }
            @Override
            protected void method_25344() {
                float val = 0.2f + (float) this.field_22753 * 0.8f;
                // Rounded to two decimals so the whole-percent text matches the stored value, e.g.
                // 0.5 gives 0.2 + 0.4 = 0.6, shown as 60%.
                config.setHudOpacity(Math.round(val * 100f) / 100f);
                config.save();
            }
        });

        // Row 4
        double initialPollProgress = (config.getPollingIntervalSec() - 1.0) / 9.0;
        // The 1–10 second range spans nine steps: the default 2 starts at 1 / 9 ≈ 0.111, and 0.5
        // gives 1 + Math.round(4.5) = 6 seconds.
        this.method_37063(new class_357(centerX - 100, slidersY + rowHeight, 200, 20, getPollRateText(), initialPollProgress) {
            @Override
            protected void method_25346() {
                this.method_25355(getPollRateText());
            }
            @Override
            protected void method_25344() {
                int sec = 1 + (int) Math.round(this.field_22753 * 9.0);
                config.setPollingIntervalSec(sec);
                config.save();
            }
        });

        // Bottom Done button
        this.method_37063(class_4185.method_46430(class_2561.method_43471("miretia.config.done"), btn -> this.method_25419())
                .method_46434(centerX - 100, this.field_22790 - 28, 200, 20)
                .method_46431());

        // Runs last so connectButton exists; if method_25426 runs again during a login, this keeps
        // the button disabled with the waiting key.
        this.updateAuthButton();
    }

    private void updateAuthButton() {
        if (this.connectButton == null) return;
        // Re-enabled first so that only the authenticating branch leaves it disabled, undoing the
        // disable set by the connect lambda once the flow has ended.
        this.connectButton.field_22763 = true;
        if (authManager.isAuthenticated()) {
            this.connectButton.method_25355(class_2561.method_43471("miretia.config.btn_disconnect"));
        } else if (authManager.isAuthenticating()) {
            this.connectButton.method_25355(class_2561.method_43471("miretia.config.auth_status.waiting"));
            this.connectButton.field_22763 = false;
        } else {
            this.connectButton.method_25355(class_2561.method_43471("miretia.config.btn_connect"));
        }
    }

    private class_2561 getHudEnabledText() {
        return class_2561.method_43470("HUD Overlay: " + (config.isHudEnabled() ? "§aON" : "§cOFF"));
    }

    private class_2561 getAlbumArtText() {
        return class_2561.method_43470("Album Art: " + (config.isShowAlbumArt() ? "§aON" : "§cOFF"));
    }

    private class_2561 getAutoHideText() {
        return class_2561.method_43470("Auto-Hide Paused: " + (config.isAutoHideWhenInactive() ? "§aON" : "§cOFF"));
    }

    private class_2561 getAnchorText() {
        return class_2561.method_43470("Anchor: §e" + config.getAnchor().name());
    }

    private class_2561 getScaleText() {
        return class_2561.method_43470(String.format("HUD Scale: %.1fx", config.getHudScale()));
    }

    private class_2561 getOpacityText() {
        return class_2561.method_43470(String.format("Opacity: %d%%", Math.round(config.getHudOpacity() * 100f)));
    }

    private class_2561 getPollRateText() {
        return class_2561.method_43470("Update Interval: " + config.getPollingIntervalSec() + "s");
    }

    @Override
    public void method_25394(class_332 context, int mouseX, int mouseY, float delta) {
        super.method_25394(context, mouseX, mouseY, delta);

        int centerX = this.field_22789 / 2;
        // The Client ID caption below is drawn at y 36, matching startY in method_25426; moving
        // one means moving the other.
        context.method_27534(this.field_22793, this.field_22785, centerX, 12, 0xFFFFFF);

        // Text description label for Client ID
        context.method_25303(this.field_22793, "Spotify Developer Client ID:", centerX - 150, 36, 0xAAAAAA);

        // Status indicator
        String statusText;
        int statusColor;
        // Recomputed on every call, so the status changes during login without waiting for
        // updateAuthButton; authenticated takes precedence when both checks report true.
        if (authManager.isAuthenticated()) {
            statusText = "● Connected";
            statusColor = 0x1DB954;
        } else if (authManager.isAuthenticating()) {
            statusText = "○ Waiting for authorization...";
            statusColor = 0xFFD700;
        } else {
            statusText = "○ Not Connected";
            statusColor = 0xFF5555;
        }
        context.method_25300(this.field_22793, statusText, centerX, 66, statusColor);
    }

    @Override
    public void method_25419() {
        // The bottom Done widget calls this method too, so leaving through it writes config.json
        // again even though each control already saved; the parent is shown only when field_22787
        // is non-null.
        config.save();
        if (this.field_22787 != null) {
            this.field_22787.method_1507(this.parent);
        }
    }
}
