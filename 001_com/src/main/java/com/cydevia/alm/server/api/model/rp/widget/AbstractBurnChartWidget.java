/*
 * Defines the parameters and tags shared by burn chart widgets; the renderer reads the same keys
 * back through its rendering context. The title, plan selector and time axis scale sit at the top
 * level. The y axis name, height and width are nested in an advanced composite parameter.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.server.api.model.rp.widget.plan.AbstractPlanWidgetImpl;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ParameterFactory;
import com.cydevia.alm.shared.api.model.rp.parameter.RichPageParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractBurnChartWidget extends AbstractChartWidgetImpl {

	/**
	 * Keys shared with AbstractBurnChartWidgetRenderer, which reads these values and casts them to
	 * the matching parameter types; renaming one here without the renderer breaks that lookup.
	 */
	protected static final String planParameter = "plan";
	protected static final String timeAxisScaleParameter = "timeAxis";
	protected static final String dateAxisNameParameter = "yAxisName";

	@Override
	@Nullable
	protected String getTitleParameterDefaultValue(@NotNull SharedLocalization localization) {
		// Burn charts have no default title: null is returned whatever the localization.
		return null;
	}

	@Override
	@NotNull
	public Iterable<String> getTags(@NotNull SharedContext context) {
		return new ImmutableStrictList<>(new String[] {
				context.localization().getString("richpages.widget.tag.planning"),
				context.localization().getString("richpages.widget.tag.charts")
		});
	}

	@Override
	@NotNull
	public ReadOnlyStrictMap<String, RichPageParameter> getParametersDefinition(@NotNull ParameterFactory factory) {
		SharedLocalization localization = factory.context().localization();

		String plan = localization.getString("richpages.widget.burn.parameters.plan.title");
		String timeAxsiScale = localization.getString("richpages.widget.burn.parameters.timeAxisScale.title");
		String dateAxisName = localization.getString("richpages.widget.burn.parameters.dataAxisName.title");

		StrictMap<String, RichPageParameter> parameters = new StrictMapImpl<>();

		defineTitleParameter(factory, parameters);
		// The plan parameter is built by the plan widget helper, so burn charts offer the same
		// plan selector as plan widgets.
		parameters.put(planParameter, AbstractPlanWidgetImpl.createPlanParameter(factory, plan));
		parameters.put(timeAxisScaleParameter, factory.timeAxisScale(timeAxsiScale).build());

		StringParameter yAxisName = factory.string(dateAxisName).build();

		CompositeParameter advanced = createAdvancedParameterBuilder(factory)
				.add(dateAxisNameParameter, yAxisName)
				.add("height", createHeightParameter(factory))
				.add("width", createWidthParameter(factory))
				.build();


		// The renderer reads yAxisName back from this composite under the key advanced.
		parameters.put("advanced", advanced);

		return parameters;
	}

}
