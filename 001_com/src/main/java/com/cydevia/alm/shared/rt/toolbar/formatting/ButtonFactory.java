/*
 * Static factory for the formatting toolbar's buttons. Three methods group buttons into a popup
 * made by the given subtoolbar factory and return the arrow button that opens it. The remaining
 * methods each return a single button.
 */
package com.cydevia.alm.shared.rt.toolbar.formatting;

import com.cydevia.alm.shared.dle.toolbar.FormattingToolbarButton;
import com.cydevia.alm.shared.rt.parts.CommonModel;
import com.cydevia.alm.shared.rt.toolbar.BackgroundColorButton;
import com.cydevia.alm.shared.rt.toolbar.FontColorButton;
import com.cydevia.alm.shared.rt.toolbar.RichTextSubtoolbarFactory;
import com.cydevia.alm.shared.rt.toolbar.RichTextToolbarButton;

import org.jetbrains.annotations.NotNull;

public class ButtonFactory {
    /**
     * The popup holds, in this order, underline, strikethrough, superscript, subscript, font
     * colour and background colour. The arrow has a small down-arrow icon, a null tooltip and a
     * fixed debug id.
     */
    public static @NotNull ToolbarArrowButton moreFormatting(@NotNull CommonModel model, @NotNull RichTextSubtoolbarFactory panelCreator) {
        return new ToolbarArrowButton(model, panelCreator.popup(
                new UnderlineButton(model),
                new StrikeButton(model),
                new SuperscriptButton(model),
                new SubscriptButton(model),
                new FontColorButton(model),
                new BackgroundColorButton(model)
                ), "/cydevia/ria/images/dle/arrow_down_small.png", null, "cydevia-DLE-toolbar-more-formatting-arrow-debug-id");
    }

    /**
     * A popup with just the convert-to-plain-text button, opened by its own arrow with a separate
     * debug id.
     */
    public static @NotNull ToolbarArrowButton moreRemoveFormatting(@NotNull CommonModel model, @NotNull RichTextSubtoolbarFactory panelCreator) {
        return new ToolbarArrowButton(model, panelCreator.popup(
                new ConvertToPlainTextButton(model)
                ), "/cydevia/ria/images/dle/arrow_down_small.png", null, "cydevia-DLE-toolbar-more-remove-formatting-arrow-debug-id");
    }

    /**
     * Uses AlignmentArrowButton rather than a plain arrow, so the icon follows the current
     * alignment.
     */
    public static @NotNull ToolbarArrowButton alignment(@NotNull CommonModel model, @NotNull RichTextSubtoolbarFactory panelCreator) {
        return new AlignmentArrowButton(model, panelCreator.popup(
                new AlignLeftButton(model),
                new AlignCenterButton(model),
                new AlignRightButton(model)
                ));
    }

    public static @NotNull FormattingToolbarButton bold(@NotNull CommonModel model) {
        return new BoldButton(model);
    }

    public static @NotNull FormattingToolbarButton italic(@NotNull CommonModel model) {
        return new ItalicButton(model);
    }

    public static @NotNull RichTextToolbarButton removeFormatting(@NotNull CommonModel model) {
        return new RemoveFormattingButton(model);
    }
}
