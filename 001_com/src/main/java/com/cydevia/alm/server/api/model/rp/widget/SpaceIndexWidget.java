/*
 * Defines a rich-page widget that lists the pages of one named space, most recently updated first.
 * It supplies its icon, its localized label and help texts, and the parameters an editor fills in:
 * a scope, a space name, and an "advanced" group that holds the number of rows to show. Rendering
 * goes to SpaceIndexWidgetRenderer, which reads these parameters back under the same keys. A key
 * renamed here must also be renamed in the renderer.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.IntegerParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetContext;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;

public class SpaceIndexWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.spaceIndexWidget";

    /**
     * Row limit used as the preset value of the top parameter. The renderer also falls back to it
     * when the stored value is null.
     */
    public static final int defaultTopValue = 20;

    /*package*/ static final String scopeParameter = "scope";

    /*package*/ static final String spaceParameter = "space";

    /*package*/ static final String topParameter = "top";

    /**
     * Public no-argument constructor. No shown code calls it.
     */
    @SuppressWarnings("unused")
    public SpaceIndexWidget() {
    }

    @Override
    @NotNull
    public String getIcon(@NotNull final RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/recentlyUpdatedPages.png"; //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getLabel(@NotNull final SharedContext context) {
        return context.localization().getString("richpages.widget.spaceIndex.label"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.spaceIndex.detailsHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull final RichPageWidgetContext widgetContext) {
        return widgetContext.localization().getString("richpages.widget.spaceIndex.descriptionHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull final ParameterFactory factory) {
        final SharedLocalization localization = factory.context().localization();

        final StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<String, RichPageParameter>();
        parameters.put(scopeParameter, factory.scope(localization.getString("richpages.widget.spaceIndex.scope")).build());
        parameters.put(spaceParameter, factory.string(localization.getString("richpages.widget.spaceIndex.space")).build());

        // The top count sits inside a collapsed composite rather than in the top-level map. The
        // renderer therefore has to fetch "advanced" first and then "top" from it.
        final IntegerParameter top = factory.integer(localization.getString("richpages.widget.spaceIndex.top")) //
                .value(defaultTopValue).build();
        final CompositeParameter advanced = factory.composite(localization.getString("richpages.widget.advanced")) //
                .collapsedByDefault(true) //
                .add(topParameter, top) //
                .build();
        // This key is a literal that is also written out in the renderer's constructor, so the two
        // must stay equal.
        parameters.put("advanced", advanced); //$NON-NLS-1$

        return parameters;
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
        // A new renderer is built on every call, so each render reads the parameters again and
        // runs the searches again.
        return new SpaceIndexWidgetRenderer(context).render();
    }
}
