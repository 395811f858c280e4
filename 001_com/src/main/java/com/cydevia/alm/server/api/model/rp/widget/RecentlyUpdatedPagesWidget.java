/*
 * Declares a rich page widget that lists recently updated pages and defines its parameters.
 * Rendering is handed to RecentlyUpdatedPagesWidgetRenderer, which is created anew for each
 * renderHtml call. The parameter keys are package-visible so the renderer reads values under the
 * same names that are defined here.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ScopeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class RecentlyUpdatedPagesWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.recentlyUpdatedPages";

    /**
     * These are the keys under which getParametersDefinition stores parameters and the renderer
     * reads them back. topParameter lives inside the "advanced" composite rather than at the top
     * level.
     */
    final static String scopeParameter = "scope";
    final static String spaceParameter = "space";
    final static String topParameter = "top";

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/recentlyUpdatedPages.png";
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.recentlyUpdatedPages.label");
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.recentlyUpdatedPages.detailsHtml");
    }

    /**
     * Builds three top-level entries: a scope, a free-text space name and a collapsed "advanced"
     * group. The group holds the top count, with a default of 20. The renderer looks the group up
     * by the literal "advanced", so both strings must change together. All labels come from
     * localization keys.
     */
    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();

        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();

        ScopeParameter scope = factory.scope(localization.getString("richpages.widget.recentlyUpdatedPages.scope")).build();
        parameters.put(scopeParameter, scope);

        StringParameter space = factory.string(localization.getString("richpages.widget.recentlyUpdatedPages.space")).build();
        parameters.put(spaceParameter, space);

        IntegerParameter top = factory.integer(localization.getString("richpages.widget.recentlyUpdatedPages.top")).value(20).build();
        CompositeParameter advanced = factory.composite(localization.getString("richpages.widget.advanced")).collapsedByDefault(true).add(topParameter, top).build();

        parameters.put("advanced", advanced);

        return parameters;
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        return new RecentlyUpdatedPagesWidgetRenderer(context).render();
    }
}
