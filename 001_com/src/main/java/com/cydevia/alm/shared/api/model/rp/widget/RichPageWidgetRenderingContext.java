package com.cydevia.alm.shared.api.model.rp.widget;

import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Only the rendering context can switch to inline style. The pageContext map filled here is the
 * one handed to later action callbacks.
 */
public interface RichPageWidgetRenderingContext extends RichPageWidgetCommonContext {
    /**
     * Set the widget to be an inline HTML element.
     * Default is block element.
     * Call this method to make the widget inline.
     */
    public void setInlineBlockStyle();
    /**
     * Get the context map to be passed to the callback action.
     *
     * @return the mutable map for the context passing
     */
    public @NotNull Map<Object, Object> pageContext();
}
