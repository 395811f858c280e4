/*
 * Supplies the font-color icon, the localized tooltip and the remove-color label to the color
 * picker, leaving action creation and execution to subclasses.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.rt.CommonEventContextBase;

import org.jetbrains.annotations.NotNull;

public abstract class RichTextFontColorButtonBase<T extends CommonEventContextBase>
        extends ColorButtonBase<T> {

    public RichTextFontColorButtonBase(@NotNull UiContext uiContext) {
        super("/cydevia/ria/images/dle/font_color_witharrow.png",
                uiContext.localization().getString("richtext.toolbar.textColor.tooltip"),
                uiContext.localization().getString("richtext.toolbar.textColor.removeColor"));
    }
}
