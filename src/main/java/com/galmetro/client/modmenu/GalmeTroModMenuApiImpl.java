/*
 * Hands the mod-menu API a config screen factory built from the GalmeTroConfigScreen constructor.
 */
package com.galmetro.client.modmenu;

import com.galmetro.client.screen.GalmeTroConfigScreen;
import com.terraformersmc.modmenu.api.ConfigScreenFactory;
import com.terraformersmc.modmenu.api.ModMenuApi;

public final class GalmeTroModMenuApiImpl implements ModMenuApi {
    @Override
    public ConfigScreenFactory<?> getModConfigScreenFactory() {
        return GalmeTroConfigScreen::new;
    }
}
