/*
 * Contract for a link that the rich-text editor offers in a dialog, inserts into a selection and
 * renders to HTML. Implementations are serializable through both GWT RPC and Java serialization.
 * Listeners added with addRenderOptionChangedHandler hear whether a custom option was chosen. That
 * method returns the link itself, so calls can be chained.
 */
package com.cydevia.alm.shared.rt.actions.links.parser;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRange;
import com.cydevia.alm.shared.rt.RichTextRenderingContext;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.button.SharedButton;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SmartHyperlink extends IsSerializable, Serializable {
    @NotNull
    LinkTypeEnum type();

    @NotNull
    SharedWidget<?> getUiProxy(@NotNull UiContext uiContext, @NotNull SharedButton insertButton);

    @NotNull
    SharedWidget<?> getPopupUiProxy(@NotNull UiContext uiContext);

    @Nullable
    HtmlRange insert(@NotNull HtmlRange range, @NotNull UiContext uiContext);

    void render(@NotNull RichTextRenderingContext renderingContext, @Nullable HtmlElement input, @NotNull HtmlTagBuilder target);

    public static interface RenderOptionChangedEventHandler {
        /**
         * Receives true when the newly chosen render option takes a user-entered label.
         */
        void handle(boolean isCustomRenderOption);
    }

    @NotNull
    public SmartHyperlink addRenderOptionChangedHandler(@NotNull RenderOptionChangedEventHandler handler);
}
