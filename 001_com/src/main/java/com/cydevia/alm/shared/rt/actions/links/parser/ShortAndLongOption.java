/*
 * Render options for links: LONG is the default, CUSTOM is the option that uses a typed label, and
 * SHORT is neither; debug ids are the name plus DebugId.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import org.jetbrains.annotations.NotNull;

public enum ShortAndLongOption implements SmartHyperlinkWithOptions.Option {
    LONG,
    SHORT,
    CUSTOM;

    @Override
    @NotNull
    public String getDebugId() {
        return name() + "DebugId";
    }

    @Override
    public boolean isCustom() {
        return this == CUSTOM;
    }

    @Override
    public boolean isDefault() {
        return this == LONG;
    }

}
