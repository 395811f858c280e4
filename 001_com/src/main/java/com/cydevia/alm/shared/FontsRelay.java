/*
 * Answers font style queries by delegating to the FontsConfiguration of a UiContext's
 * configuration.
 */
package com.cydevia.alm.shared;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.core.util.xml.FontsConfigurationRelay;

import org.jetbrains.annotations.NotNull;

public class FontsRelay implements FontsConfigurationRelay {

    private UiContext context;

    public FontsRelay(UiContext context) {
        this.context = context;
    }

    /**
     * Leaves the context null, so each call falls back to ServerUiContext.getInstance() at the
     * time of the call.
     */
    public FontsRelay() {

    }

    public String getStyleValueFor(@NotNull String primaryName) {
        // Each method reads the fonts through config() on every call, so nothing is cached here.
        return getContext().config().getFonts().getStyleValueFor(primaryName);
    }

    public String normalizeStyleValue(@NotNull String value) {
        return getContext().config().getFonts().normalizeStyleValue(value);
    }

    public String getFirstStyleValue(@NotNull String value) {
        return getContext().config().getFonts().getFirstStyleValue(value);
    }

    private UiContext getContext() {
        if (context == null) {
            return ServerUiContext.getInstance();
        } else {
            return context;
        }
    }

}
