/*
 * Registers the burn-down chart widget with its ID, icon path and localized label, details and
 * description. Each render gets a new BurnDownChartWidgetRenderer, which renderHtml in
 * AbstractChartWidgetImpl calls.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;

import org.jetbrains.annotations.NotNull;

public class BurnDownChartWidget extends AbstractBurnChartWidget {
 
    /**
     * Identifier under which this widget type is registered.
     */
    public static final String ID = "com.cydevia.burnDownChart";

    @Override
    @NotNull
    protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context) {
        // A new burn-down renderer for each rendering context.
        return new BurnDownChartWidgetRenderer(context);
    }

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext context) {
        // Path to the icon image for this widget.
        return "/cydevia/ria/images/widgets/burndown.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.burnDownChart.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.burnDownChart.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.burnDownChart.descriptionHtml");
    }

}
