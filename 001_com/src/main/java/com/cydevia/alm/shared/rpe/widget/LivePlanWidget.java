/*
 * Defines the live plan rich page widget: its static metadata (icon, localized label, details,
 * description, planning tag), the parameter set a user can edit, and HTML rendering handed to
 * LivePlanWidgetRenderer. The parameter keys declared here are the contract with
 * LivePlanWidgetBuilder and LivePlanWidgetRenderer, which look parameters up by these same
 * strings. That includes the literal advanced key for the composite holding height and width.
 */
package com.cydevia.alm.shared.rpe.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class LivePlanWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.livePlan";

    /**
     * Parameter keys; the builder and renderer read values through these constants, so a rename
     * here changes both lookups together.
     */
    static final String scope = "scope";
    static final String scale = "scale";
    static final String width = "width";
    static final String height = "height";

    /**
     * Stored values of the scale enum; LivePlanWidgetBuilder maps 1day to 1, 7days to 7 and
     * anything else to 2 days.
     */
    static final String scale1day = "1day";
    static final String scale2days = "2days";
    static final String scale7days = "7days";

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/LivePlan.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.livePlan.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.livePlan.detailsHtml");
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.livePlan.descriptionHtml");
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        return new ImmutableStrictList<String>(context.localization().getString("richpages.widget.tag.planning"));
    }

    @Override
    @NotNull
    public final ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        // The map is rebuilt on every call, and the method is final, so subclasses cannot change
        // the keys the builder and renderer rely on.
        StrictMap<String, RichPageParameter> result = new StrictMapImpl<>();

        SharedLocalization localization = factory.context().localization();
        result.put(
                scope,
                factory
                        .scope(localization.getString("richpages.widget.livePlan.parameters.scope"))
                        .build()
        );
        // Scale is a single-choice enum preset to 2days; the 7days item is labelled with the
        // one-week string.
        result.put(
                scale,
                factory
                        .customEnum(localization.getString("richpages.widget.livePlan.parameters.scale"))
                        .addEnumItem(scale1day, localization.getString("form.liveplan.scale1day"))
                        .addEnumItem(scale2days, localization.getString("form.liveplan.scale2days"))
                        .addEnumItem(scale7days, localization.getString("form.liveplan.scale1week"))
                        .singleValue(scale2days)
                        .build()
        );
        // Height and width sit in a composite collapsed by default and are free text. They are
        // only validated later in LivePlanWidgetDimensionsParser, which rejects zero, negative or
        // wrongly unitted values.
        result.put(
                "advanced",
                factory
                        .composite(factory.context().localization().getString("richpages.widget.advanced"))
                        .collapsedByDefault(true)
                        .add(
                                height,
                                factory
                                        .string(localization.getString("richpages.widget.livePlan.parameters.height")).build()
                        )
                        .add(
                                width,
                                factory
                                        .string(localization.getString("richpages.widget.livePlan.parameters.width")).build()
                        )
                        .build()
        );
        return result;
    }

    @Override
    @NotNull
    public final String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // A new renderer is created per call and validates the dimension parameters in its
        // constructor. The returned HTML is a warning, either about a bad dimension or about edit
        // mode.
        return new LivePlanWidgetRenderer(context).render();
    }

}
