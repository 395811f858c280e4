/*
 * Base class for chart widgets. renderHtml hands each render to a renderer that the subclass
 * builds for the given context. The protected helpers let a subclass put a localized "title"
 * string parameter and a collapsed "advanced" group with "height" and "width" string parameters
 * into its parameter map. The renderers read those same keys back in their constructors, so a
 * subclass whose renderer extends AbstractChartWidgetRenderer has to call both define helpers when
 * it builds its parameters. Every chart widget is given the same single localized charts tag.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidget;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract public class AbstractChartWidgetImpl extends RichPageWidget {

    /**
     * Key shared with AbstractChartWidgetRenderer, whose constructor reads the title back under
     * this name.
     */
    static final String titleParameter = "title";

    /**
     * Keys inside the "advanced" composite; they are passed to
     * AbstractChartWidgetWithDimensionRenderer so it can look up the user's sizing values.
     */
    static final String widthParameter = "width";
    static final String heightParameter = "height";

    @Override
    @NotNull
	public String renderHtml(@NotNull final RichPageWidgetRenderingContext context) {
		// A new renderer is created on each call, so the title, sizes and warning read from the
		// parameters never carry over from one render to the next.
		return createRenderer(context).render();
	}

    @NotNull
    abstract protected AbstractChartWidgetRenderer createRenderer(@NotNull RichPageWidgetRenderingContext context);

    @NotNull
    private String getTitleParameterTitle(@NotNull SharedLocalization localization) {
        return localization.getString("richpages.widget.chart.parameters.title.title");
    }

    @Nullable
    protected String getTitleParameterDefaultValue(@NotNull SharedLocalization localization) {
        return localization.getString("richpages.widget.chart.parameters.title.defaultValue");
    }

    /**
     * The label and the default value both come from localization, and a subclass can override
     * getTitleParameterDefaultValue to supply a different default or none.
     */
    protected void defineTitleParameter(@NotNull ParameterFactory parameterFactory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        SharedLocalization localization = parameterFactory.context().localization();
        parameters.put(titleParameter, parameterFactory.string(getTitleParameterTitle(localization)).value(getTitleParameterDefaultValue(localization)).build());
    }

    @NotNull
    protected StringParameter createWidthParameter(@NotNull ParameterFactory parameterFactory) {
        return parameterFactory.string(parameterFactory.context().localization().getString("richpages.widget.parameters.width.title")).build();
    }

    @NotNull
    protected StringParameter createHeightParameter(@NotNull ParameterFactory parameterFactory) {
        return parameterFactory.string(parameterFactory.context().localization().getString("richpages.widget.parameters.height.title")).build();
    }

    @NotNull
    protected CompositeParameter.Builder createAdvancedParameterBuilder(@NotNull ParameterFactory parameterFactory) {
        // The group starts collapsed, so the sizing fields stay hidden until the user opens them.
        return parameterFactory.composite(parameterFactory.context().localization().getString("richpages.widget.advanced")).collapsedByDefault(true);
    }

    /**
     * The group is stored under "advanced", the key AbstractWidgetRenderer.advancedParameter casts
     * to CompositeParameter when it looks up height and width.
     */
    protected void defineAdvancedSizingParameter(@NotNull ParameterFactory parameterFactory, @NotNull StrictMap<String, RichPageParameter> parameters) {
        CompositeParameter advancedParameter = createAdvancedParameterBuilder(parameterFactory)
                .add(heightParameter, createHeightParameter(parameterFactory))
                .add(widthParameter, createWidthParameter(parameterFactory))
                .build();
        parameters.put("advanced", advancedParameter);
    }

    @Override
    @NotNull
    public Iterable<String> getTags(@NotNull SharedContext context) {
        // A one-element list holding only the localized charts tag.
        return new ImmutableStrictList<String>(context.localization().getString("richpages.widget.tag.charts"));
    }
}
