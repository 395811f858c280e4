/*
 * An enumerated item that draws itself by handing the HTML builder to a delegate Renderable, while
 * equality still follows the inherited id-only rule.
 */
package com.cydevia.alm.shared.tracker.query.impl.enumerated;

import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.render.Renderable;

import org.jetbrains.annotations.NotNull;

public class RenderableEnumeratedBubleItem extends EnumeratedBubleItem implements Renderable {
    private Renderable delegate;

    public RenderableEnumeratedBubleItem(@NotNull String label, @NotNull String value, @NotNull Renderable delegate) {
        super(label, value);
        this.delegate = delegate;
    }

    @SuppressWarnings("unused")
    private RenderableEnumeratedBubleItem() {};

    @Override
    public void render(@NotNull HtmlContentBuilder builder) {
        delegate.render(builder);
    }
}
