/*
 * Configures a color button for background color with a fixed icon, a localized tooltip and
 * localized remove-color text. It leaves the event context type open as T for subclasses such as
 * the parts-based button.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonEventContextBase;

import org.jetbrains.annotations.NotNull;

public abstract class BackgroundColorButtonBase<T extends CommonEventContextBase> extends ColorButtonBase<T> {

    public BackgroundColorButtonBase(@NotNull final UiContext uiContext) {
        super(
                "/cydevia/ria/images/dle/font_background_color_witharrow.png",
                uiContext.localization().getString("richtext.toolbar.backgroundColor.tooltip"),
                uiContext.localization().getString("richtext.toolbar.backgroundColor.removeColor")
        );
    }

}
