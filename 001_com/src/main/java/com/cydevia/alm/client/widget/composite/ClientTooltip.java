/*
 * Adapts the gwteyecandy Tooltip to SharedTooltip. The setters forward to it and return this for
 * chaining, and attachTo binds the tooltip to another client widget.
 */
package com.cydevia.alm.client.widget.composite;

import com.google.code.gwteyecandy.Tooltip;
import com.google.gwt.safehtml.shared.SafeHtmlBuilder;
import com.google.gwt.user.client.ui.IsWidget;
import com.google.gwt.user.client.ui.Widget;
import com.cydevia.alm.client.widget.AbstractClientWidget;
import com.cydevia.alm.client.widget.ClientWidget;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.shared.widget.composite.SharedTooltip;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ClientTooltip extends AbstractClientWidget<SharedTooltip> implements SharedTooltip, ClientWidget<SharedTooltip> {

    private final Tooltip tooltip = new Tooltip();

    @Override
    @NotNull
    public SharedTooltip setText(@NotNull String text) {
        this.tooltip.setText(text);
        return this;
    }

    @Override
    @NotNull
    public SharedTooltip setHtml(@NotNull String html) {
        // appendHtmlConstant takes the string as markup without escaping, so it renders as HTML,
        // unlike setText.
        this.tooltip.setHtml(new SafeHtmlBuilder().appendHtmlConstant(html).toSafeHtml());
        return this;
    }

    @Override
    @NotNull
    public SharedTooltip setPosition(@NotNull Position position) {
        // Maps by constant name: a shared Position whose name has no matching TooltipPosition
        // makes valueOf throw IllegalArgumentException.
        this.tooltip.setPosition(Tooltip.TooltipPosition.valueOf(position.name()));
        return this;
    }

    @Override
    public void attachTo(@NotNull SharedWidget widget) {
        // The target must be a ClientWidget; its GWT widget is the one the tooltip is attached to.
        this.tooltip.attachTo(((ClientWidget<?>) widget).getGwtWidget());
    }

    @Override
    @NotNull
    public SharedTooltip setContent(@Nullable SharedWidget<?> content) {
        // Null content is passed through as null. Otherwise the converted GWT widget is cast to
        // IsWidget for the tooltip API.
        this.tooltip.setContent((IsWidget) (content != null ? getGwtWidget(content) : null));
        return this;
    }

    @Override
    public void hide() {
        tooltip.hide();
    }

    @NotNull
    @Override
    public Widget getGwtWidget() {
        return tooltip;
    }
}
