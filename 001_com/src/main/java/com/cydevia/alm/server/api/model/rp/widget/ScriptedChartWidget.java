/*
 * Defines a rich-page chart widget whose chart is described entirely by a user-supplied script.
 * Besides fixed metadata (icon path, localized label, details, description and tags), it declares
 * a top-level script parameter. It also declares an advanced group, collapsed by default, that
 * holds free-text height and width entries. Rendering is handed to a new
 * ScriptedChartWidgetRenderer on each call, and that renderer reads these parameters by the same
 * ids declared here.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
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

public class ScriptedChartWidget extends RichPageWidget {

    public static final String ID = "com.cydevia.scriptedChart"; //$NON-NLS-1$

    /**
     * The ids are protected static so ScriptedChartWidgetRenderer, in the same package, reads
     * values under exactly the keys declared in getParametersDefinition; renaming one means
     * renaming both uses.
     */
    protected static final String scriptParameter = "script"; //$NON-NLS-1$

    protected static final String widthParameter = "width"; //$NON-NLS-1$

    protected static final String heightParameter = "height"; //$NON-NLS-1$

    @Override
    @NotNull
    public String getIcon(@NotNull RichPageWidgetContext widgetContext) {
        return "/cydevia/ria/images/widgets/scripted-chart.png"; //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getLabel(@NotNull SharedContext context) {
        return context.localization().getString("richpages.widget.scriptedChart.label"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDetailsHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.scriptedChart.detailsHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public String getDescriptionHtml(@NotNull RichPageWidgetContext context) {
        return context.localization().getString("richpages.widget.scriptedChart.descriptionHtml"); //$NON-NLS-1$
    }

    @Override
    @NotNull
    public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
        SharedLocalization localization = factory.context().localization();

        // Map keys become the parameter ids; 'script' sits at top level, while height and width
        // live inside the composite added under 'advanced'.
        StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();

        parameters.put(scriptParameter,
                factory.script(localization.getString("richpages.widget.scriptedChart.parameters.script.title")) //$NON-NLS-1$
                        .build());
        // The group starts collapsed, so height and width stay hidden until the user expands it;
        // both are plain string parameters, so no numeric check happens when they are defined.
        CompositeParameter advanced = factory.composite(factory.context().localization().getString("richpages.widget.advanced")) //$NON-NLS-1$
                .collapsedByDefault(true)
                .add(heightParameter,
                        factory
                                .string(localization.getString("richpages.widget.scriptedChart.parameters.height.title")) //$NON-NLS-1$
                                .build())
                .add(widthParameter,
                        factory
                                .string(localization.getString("richpages.widget.scriptedChart.parameters.width.title")) //$NON-NLS-1$
                                .build()).build();
        parameters.put("advanced", advanced); //$NON-NLS-1$
        return parameters;
    }

    @Override
    @NotNull
    public String renderHtml(@NotNull RichPageWidgetRenderingContext context) {
        // A new renderer is built for every render and reads the current parameter values from
        // this rendering context.
        return new ScriptedChartWidgetRenderer(context).render();
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        // Two localized tags are returned in this order: charts first, then scripting.
        return new ImmutableStrictList<>(
                context.localization().getString("richpages.widget.tag.charts"), //$NON-NLS-1$
                context.localization().getString("richpages.widget.tag.scripting")); //$NON-NLS-1$
    }

}
