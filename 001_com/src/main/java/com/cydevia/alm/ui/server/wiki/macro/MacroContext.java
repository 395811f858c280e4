/*
 * A shared macro context extended with the server UI context, which the parameter classes use for
 * localization, and with an ObjectResolver for model lookups.
 */
package com.cydevia.alm.ui.server.wiki.macro;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.portal.shared.wiki.SharedMacroContext;

import org.jetbrains.annotations.NotNull;

public interface MacroContext extends SharedMacroContext {
    @NotNull
    UiContext getUiContext();

    ObjectResolver getObjectResolver();
}
