package com.cydevia.alm.shared.api.model.eo;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

/**
 * Options that choose the opposite label and/or add color when rendering an option.
 */
public interface EnumOptionRenderer extends Renderer<EnumOptionRenderer> {

    //TODO FIXME -> remove this 3 alternatives and leave options(boolean..) only - when opposite will be moved into EnumOptionReference
    @NotNull
    EnumOptionRenderer opposite(boolean withColor);

    @NotNull
    EnumOptionRenderer opposite();

    @NotNull
    EnumOptionRenderer withColor(boolean opposite);

    @NotNull
    EnumOptionRenderer withColor();
}
