package com.cydevia.alm.shared.rt.actions.links.parser;

import org.jetbrains.annotations.NotNull;

/**
 * Option set with a single built-in rendering and a custom label choice.
 */
public enum OnlyOneDefaultOption implements SmartHyperlinkWithOptions.Option {
    
    DEFAULT,
    CUSTOM;

    @Override
    @NotNull
    public String getDebugId() {
        // Gives "DEFAULTDebugId" or "CUSTOMDebugId". CydeviaLink uses these as debug ids on its
        // radio buttons.
        return name() + "DebugId";
    }

    @Override
    public boolean isCustom() {
        if(this == CUSTOM) {
            return true;
        } else {
            return false;
        }
    }

    @Override
    public boolean isDefault() {
        if(this == DEFAULT) {
            return true;
        } else {
            return false;
        }
    }
    
}
