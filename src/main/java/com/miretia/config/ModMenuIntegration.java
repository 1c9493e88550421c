/*
 * Supplies Mod Menu with a factory that opens SpotifyConfigScreen over the given parent, wired to
 * the config, auth manager and playback manager held by SpotifyMod.getInstance().
 */
package com.miretia.config;

import com.miretia.SpotifyMod;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public class ModMenuIntegration implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return parent -> new SpotifyConfigScreen(
            parent,
            SpotifyMod.getInstance().getConfig(),
            SpotifyMod.getInstance().getAuthManager(),
            SpotifyMod.getInstance().getPlaybackManager()
        );
    }
}
