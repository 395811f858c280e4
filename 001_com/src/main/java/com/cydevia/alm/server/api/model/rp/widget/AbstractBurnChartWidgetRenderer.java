/*
 * Turns a plan's statistics into a Highcharts area chart. It has an ideal progress series, a real
 * progress series, a column series for changes in done work and, when enabled, a total work line.
 * The constructor reads the plan and time axis parameters and creates a PlanStatisticsCollector
 * only when a plan is present and the check allows it. buildChart then sets up the chart and
 * series, computes the changes, adds a point per past date to each series and a point per future
 * date to the ideal series. Subclasses choose series names and how ideal and real values are
 * derived.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.plan.PlanStatistics;
import com.cydevia.alm.shared.api.model.plan.internal.InternalPlan;
import com.cydevia.alm.shared.api.model.rp.parameter.CompositeParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.ObjectSelectorParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.StringParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisScaleParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetRenderingContext;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.alm.ui.server.wiki.plan.burn.PlanStatisticsCollector;

import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractBurnChartWidgetRenderer extends AbstractChartWidgetRenderer {

	/**
	 * Every data point carries its tooltip text under this custom attribute, and the tooltip
	 * formatter returns that attribute for the hovered point.
	 */
	private static final String hint = "hint";
	private static final String hintFormatterValue = "function(){return this.point.hint;}";
	private boolean withTotals;
	private InternalPlan plan;
	/**
	 * Null when no plan is selected or the constructor's check rejects the plan; buildChart then
	 * leaves every series empty.
	 */
	private PlanStatisticsCollector statisticsCollector;
	/**
	 * Planned work of the plan when statistics are collected, otherwise 0.
	 */
	private float currentTotalWork;
	private HcSerie realProgressSerie;
	private HcSerie idealProgressSerie;
	@Nullable
	private HcSerie totalWorkSerie;
	private HcSerie relativeProgressSerie;
	@NotNull
	private Map<Date, Float> deltas = new LinkedHashMap<>();
	@NotNull
	private String yAxisLabel;

	public AbstractBurnChartWidgetRenderer(@NotNull RichPageWidgetRenderingContext context) {
		super(context);
		withTotals = false;
		ObjectSelectorParameter planParameter = (ObjectSelectorParameter) context.parameter(AbstractBurnChartWidget.planParameter);
		// The plan must be assigned before getYAxisLabel runs, because the default label depends
		// on it.
		this.plan = getPlan(planParameter, true);

		yAxisLabel = getYAxisLabel();
		if (this.plan != null) {
			// statistics are collected only when the plan passes validation (or for a fake transaction)
			if (((InternalReadOnlyTransaction) transaction).isFake() || !validate(this.plan.getOldApi())) {
				this.currentTotalWork = this.plan.statistics().planned();

				TimeAxisScaleParameter tasp = (TimeAxisScaleParameter) context.parameter(AbstractBurnChartWidget.timeAxisScaleParameter);

				statisticsCollector = new PlanStatisticsCollector((InternalReadOnlyTransaction) context.transaction(), this.plan, tasp.scale(), tasp.baseDate());
			}
		} else {
			this.currentTotalWork = 0;
		}
	}

	private boolean validate(@NotNull IPlan plan) {
		HtmlFragmentBuilder builder = context.createHtmlFragmentBuilder();
		// The validator writes into a fresh fragment; when it returns true, that fragment is
		// reported as a warning and the constructor skips statistics.
		boolean result = new PlanBurnAdvancedValidator(context.transaction().context(), plan).validateForWidget(builder);

		if (result) {
			this.reportWarning(builder.toString());
		}

		return result;
	}

	public AbstractBurnChartWidgetRenderer(@NotNull RichPageWidgetRenderingContext context, boolean withTotals) {
		// Runs the main constructor with withTotals false and then overrides it; the series are
		// created later in buildChart, so the flag is in place by then.
		this(context);
		this.withTotals = withTotals;
	}

	@NotNull
	private String getYAxisLabel() {

		CompositeParameter advanced = (CompositeParameter) context.parameter("advanced");
		StringParameter yLabel = (StringParameter) advanced.get(AbstractBurnChartWidget.dateAxisNameParameter);

		String yAxisLabel = yLabel.value();
		// A non-empty user label wins; otherwise the label is story points for custom-field-based
		// plans and working hours for anything else, including no plan.
		if (yAxisLabel != null && !yAxisLabel.isEmpty()) {
			return yAxisLabel;
		}

		if (plan != null && plan.isCustomFieldBasedCalculation()) {
			return context.localization().getString("richpages.widget.burn.storyPoints");

		} else {
			return context.localization().getString("richpages.widget.burn.workingHours");
		}
	}

	/**
	 * future is false for entries of statisticsFromPast and true for entries of
	 * statisticsFromFuture.
	 */
	protected abstract float getIdealProgressValue(@NotNull PlanStatistics statistics, boolean future);

	protected abstract float getRealProgressValue(@NotNull PlanStatistics statistics, boolean future);

	@Override
	protected void buildChart(@NotNull HtmlFragmentBuilder builder, @NotNull CydeviaChartBuilder chartBuilder) {
		chartBuilder.xy().zoomX(true);
		HighchartBuilder highBuilder = chartBuilder.build();
		initializeChart(highBuilder);
		createSeries(highBuilder);
		// Without a collector the chart keeps its setup and empty series.
		if (statisticsCollector != null) {
			// Deltas must be computed first, because the past loop looks them up per date.
			calculateDeltas();

			for (Map.Entry<Date, PlanStatistics> entry : statisticsCollector.statisticsFromPast().entrySet()) {
				processFromPast(entry.getKey(), entry.getValue());
				Float delta = deltas.get(entry.getKey());
				if ( delta != null ) {
					// Past dates without an entry, such as the first one, get no change column.
					processDelta(entry.getKey(), delta, entry.getValue());
				}
			}

			for (Map.Entry<Date, PlanStatistics> entry : statisticsCollector.statisticsFromFuture().entrySet()) {
				processFromFuture(entry.getKey(), entry.getValue());
			}
		}
	}

	private void initializeChart(@NotNull HighchartBuilder builder) {
		builder.tooltip().backgroundColor("rgba(247, 247, 247, 0.9)");
		// The JavaScript formatter shows each point's hint attribute as its tooltip.
		builder.tooltip().formatter(hintFormatterValue);
		builder.chart().type().area();
		builder.xAxis().type().datetime();
		builder.yAxis().title().text(yAxisLabel);
	}


	private void createSeries(@NotNull HighchartBuilder builder) {
		idealProgressSerie = createIdealProgressSerie(builder);
		realProgressSerie = createRealProgressSerie(builder);
		relativeProgressSerie = createRelativeProgressSerie(builder);
		if (withTotals) {
			totalWorkSerie = createTotalWorkSerie(builder);
		}
	}

	@NotNull
	private HcSerie createIdealProgressSerie(@NotNull HighchartBuilder builder) {
		HcSerie serie =
				builder.series().add()
					.name(getIdealProgressSerieName())
					.color("#1d9bd6")
					.fillColor("rgba(225, 240, 255, 0.5)");
		serie.dashType().shortDot();
		serie.marker().enabled(false);
		return serie;
	}

	@NotNull
	protected abstract String getRealProgressSerieName();

	@NotNull
	protected abstract String getIdealProgressSerieName();

	@NotNull
	private HcSerie createRealProgressSerie(@NotNull HighchartBuilder builder) {
		HcSerie serie =
				builder.series().add()
					.name(getRealProgressSerieName())
					.color("#53ccb1")
					.fillOpacity(0.3);
		serie.marker()
				.radius(5).lineWidth(2).lineColor("white").fillColor("#53ccb1");
		return serie;
	}

	@NotNull
	private HcSerie createTotalWorkSerie(@NotNull HighchartBuilder builder) {
		HcSerie serie =
				builder.series().add()
					.name(localization.getString("macro.plan-burn.totalWork"))
					.color("#badce5");
		serie.type().line();
		serie.marker().enabled(false);
		return serie;
	}

	@NotNull
	private HcSerie createRelativeProgressSerie(@NotNull HighchartBuilder builder) {
		HcSerie serie =
				builder.series().add()
					.name(localization.getString("macro.plan-burn.relativeProgress"))
					.color("#aed77e")
					.negativeColor("#e77d72");
		serie.marker().enabled(false);
		serie.type().column();
		return serie;
	}

	private void calculateDeltas() {
		Float previousDone = null;
		for (Map.Entry<Date, PlanStatistics> entry : statisticsCollector.statisticsFromPast().entrySet()) {
			PlanStatistics statistics = entry.getValue();
			float done = statistics.done();
			if ( previousDone != null ) {
				// Example: done values 3, 5, 4 on three dates give no entry for the first date, 2
				// for the second and -1 for the third.
				float delta = done - previousDone;
				deltas.put(entry.getKey(), delta);
			}
			previousDone = done;
		}
	}

	private void processDelta(@NotNull Date date, @NotNull Float value, @NotNull PlanStatistics statistics) {
		// Columns are plotted as absolute values, and a red color marks a loss; a change of -1
		// becomes a red column of height 1.
		HcSerieDataObject data = relativeProgressSerie.data().add().x(date).y(Math.abs(value));
		String hintText = getFintForDelta(date, value, statistics );
		data.addCustomStringAttribute(hint, hintText);
		if (value < 0f) {
			data.color("#e77d72");
		}
	}

	@NotNull
	private String getFintForDelta(@NotNull Date date, @NotNull Float value, @NotNull PlanStatistics statistics) {
		String dateString = context.localization().formatDateOnly(date);
		if (value < 0f) {
			// A negative change uses the negative message with the absolute amount, so the message
			// receives a positive number.
			String delta = statistics.asString( Math.abs(value) );
			return context.localization().getString("macro.plan-burn.hint.delta.negative", new String[] {dateString, delta});
		}
		String delta = statistics.asString(value);
		return context.localization().getString("macro.plan-burn.hint.delta", new String[] {dateString, delta});


	}


	private void processFromPast(@NotNull Date date, @NotNull PlanStatistics statistics) {
		float realProgressValue = getRealProgressValue(statistics, false);
		float idealProgressValue = getIdealProgressValue(statistics, false);
		// Total work for a past date is the planned amount at that date.
		float totalWork = statistics.planned();

		String hintText = getHintForPast(date, statistics);

		realProgressSerie.data().add().x(date).y(realProgressValue).addCustomStringAttribute(hint, hintText);
		idealProgressSerie.data().add().x(date).y(idealProgressValue).addCustomStringAttribute(hint, hintText);
		if (totalWorkSerie != null) {
			totalWorkSerie.data().add().x(date).y(totalWork).addCustomStringAttribute(hint, hintText);
		}
	}


	@NotNull
	private String getHintForPast(@NotNull Date date, @NotNull PlanStatistics statistics) {
		String dateString = context.localization().formatDateOnly(date);
		String real = statistics.doneAsString();
		String ideal = statistics.asString(getIdealProgressValue(statistics, false));
		String remaining = statistics.todoAsString();
		String totalWork = statistics.plannedAsString();
		// Message arguments in order: date, remaining, done, ideal series name, ideal value, total
		// work.
		return context.localization().getString("macro.plan-burn.hint.past", new String[]{dateString, remaining,
				real, getIdealProgressSerieName(), ideal, totalWork});
	}

	private void processFromFuture(@NotNull Date date, @NotNull PlanStatistics statistics) {
		float idealProgressValue = getIdealProgressValue(statistics, true);
		String hintText = getHintForFuture(date, statistics);
		// Future dates extend only the ideal series; the real, change and total series stop at the
		// last past date.
		idealProgressSerie.data().add().x(date).y(idealProgressValue).addCustomStringAttribute(hint, hintText);
	}


	@NotNull
	private String getHintForFuture(@NotNull Date date, @NotNull PlanStatistics statistics) {
		String dateString = context.localization().formatDateOnly(date);
		String ideal = statistics.asString(getIdealProgressValue(statistics, true));
		return context.localization().getString("macro.plan-burn.hint.future", new String[]
				{dateString, getIdealProgressSerieName(), ideal});
	}

	/**
	 * Gives subclasses the planned work captured in the constructor, which is 0 when no statistics
	 * were collected.
	 */
	protected float getCurrentTotalWork() {
		return currentTotalWork;
	}

}
