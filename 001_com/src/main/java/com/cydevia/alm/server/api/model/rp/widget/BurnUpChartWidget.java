package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;

import org.jetbrains.annotations.NotNull;

/**
 * Chart of the work done in a plan over time, rising towards the total.
 */
public class BurnUpChartWidget extends AbstractBurnChartWidget {

    /**
     * The widget's registration id. Changing it detaches existing pages that use this widget.
     */
    public static final String ID = "com.cydevia.burnUpChart";

    @Override
    @NotNull
    protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context) {
        // A new renderer is made for each rendering context.
        return new BurnUpChartWidgetRenderer(context);
    }

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext context) {
        // Path of the icon, taken from the application's own root rather than from the page.
        return "/cydevia/ria/images/widgets/burnup.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        // The label and both HTML texts come from localization keys sharing the
        // "richpages.widget.burnUpChart." prefix.
        return context.localization().getString("richpages.widget.burnUpChart.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.burnUpChart.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.burnUpChart.descriptionHtml");
    }

}
