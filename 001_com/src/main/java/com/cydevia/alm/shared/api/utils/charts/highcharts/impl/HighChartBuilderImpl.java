/*
 * Builds a Highcharts chart as HTML plus inline JavaScript. Callers configure the options tree
 * through child builders such as chart(), series() and the axes, or they supply raw options text.
 * render then emits a wrapper div, a target div with a fresh id and a script that defines options
 * and constructs the chart. Global defaults from DefaultOptionsBuilder and text passed to
 * defaultOptions() are written before the options. Relative width and horizontal alignment change
 * only the inline CSS of the divs, and a set error message adds a second script.
 */
package com.cydevia.alm.shared.api.utils.charts.highcharts.impl;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.BasicRenderer;
import com.cydevia.alm.shared.api.model.internal.RendererBase;
import com.cydevia.alm.shared.api.utils.charts.highcharts.CustomHighchartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcAxis;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcChart;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcCredits;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcExporting;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcHorizontalAlignmentSelector;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcLegend;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcPlotOptions;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSeries;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTitle;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcTooltip;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.apache.commons.lang.StringEscapeUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HighChartBuilderImpl extends HcObjectBuilderImpl implements HighchartBuilder, CustomHighchartBuilder {
    private static final String ID_PREFIX = "JsChartBuilder_";
    /**
     * Shared by all instances and incremented under the class lock in getId, so successive renders
     * get ids such as JsChartBuilder_1, then JsChartBuilder_2.
     */
    private static int id = 0;

    private static synchronized @NotNull String getId() {
        id++;
        return ID_PREFIX + id;
    }

    private final @NotNull UiContext uiContext;
    protected final @NotNull DefaultOptionsBuilder defaultOptionsBuilder;
    private @NotNull HcChartAlignmentSelectorImpl horizontalAlignmentSelector;
    private @Nullable Double relativeWidth;
    private @Nullable String customOptions;
    /**
     * Accumulates Highcharts.setOptions statements, one per non-blank defaultOptions call, emitted
     * in call order.
     */
    private final @NotNull StringBuilder defaultOptions = new StringBuilder();
    /**
     * While null, render emits no checker script.
     */
    private @Nullable String errorMessage;

    public HighChartBuilderImpl(@NotNull UiContext uiContext, @NotNull JavaScriptFactory factory) {
        super(factory);
        this.uiContext = uiContext;
        this.defaultOptionsBuilder = new DefaultOptionsBuilder(factory, uiContext);
        this.horizontalAlignmentSelector = new HcChartAlignmentSelectorImpl(this);
    }

    /**
     * Order matters: the global defaults and setOptions calls come first, so Highcharts applies
     * them before the chart is constructed from the options variable defined between them.
     */
    @NotNull
    protected String generateScript(@Nullable String targetId, @NotNull Integer height, @Nullable Integer width) {
        StringBuilder result = new StringBuilder();
        result.append(defaultOptionsBuilder.all());
        if (defaultOptions.length() > 0) {
            result.append(defaultOptions);
        }
        result.append("var options = ");
        appendChartOptions(result, targetId, height, width);
        result.append("new Highcharts.Chart( options );");
        return result.toString();
    }

    /**
     * Append chart options to string builder.
     *
     * If custom options are set then they are used as initial value of the options object.
     */
    protected void appendChartOptions(@NotNull StringBuilder builder, @Nullable String targetId, @NotNull Integer height, @Nullable Integer width){
        // The custom text becomes the right-hand side of the var options = assignment started in
        // generateScript, so it must be a single JavaScript expression; the chart sub-object is
        // created if missing, then renderTo, height and optional width are overwritten on it.
        String newLine = ";\n";
        if (customOptions != null) {
            builder.append(customOptions).append(newLine);
            builder.append("var chartOption = options.chart;\n")
                    .append("if ( !chartOption ) {chartOption=options.chart={};}\n");
            if (targetId != null) {
                builder.append("chartOption.renderTo='").append(targetId).append("'").append(newLine);
            }
            builder.append("chartOption.height=").append(height).append(newLine);
            if (width != null) {
                builder.append("chartOption.width=").append(width).append(newLine);
            }
        } else {
            // Without custom options, the tree configured through the child accessors is
            // serialized by build().
            builder.append(getOptionsObjectJsDefinition()).append(newLine);
        }
    }

    @NotNull
    protected String getOptionsObjectJsDefinition(){
        return build().toString();
    }

    @Override
    public void render(@NotNull HtmlContentBuilder builder, @NotNull Integer height, @Nullable Integer width) {
        // A new id is taken on every call, so rendering the same builder twice gives two distinct
        // targets; renderTo and height go into the options tree before the script is generated.
        String targetId = getId();
        chart().renderTo(targetId).height(height);

        // A pixel width goes into the chart options only when no relative width is set; otherwise
        // the chart width is left to the target div's CSS.
        if (width != null && relativeWidth == null) {
            chart().width(width);
        }

        HtmlTagBuilder parent = builder.tag().div();
        HtmlTagBuilder chartTag = parent.append().tag().div();
        chartTag.attributes().id(targetId);
        decorateForUsingRelativeWidth(parent, chartTag, height, width);
        // The script follows the target div inside the same wrapper, so the element with targetId
        // already exists when the script runs.
        HtmlTagBuilder scriptTag = parent.append().tag().script();
        scriptTag.attributes().javascript();
        scriptTag.append().javaScript(generateScript(targetId, height, width));
        if(errorMessage != null) {
            scriptTag = parent.append().tag().script();
            scriptTag.attributes().javascript();
            scriptTag.append().javaScript(generateCheckerScript(targetId, ObjectUtils.notNull(errorMessage)));
        }
        parent.finished();
    }

    private String generateCheckerScript(@Nullable String targetId, @NotNull String errorMessage){
        StringBuilder result = new StringBuilder();
        // The message is escaped because it is spliced into a single-quoted JavaScript string; the
        // script appends it in a div only when the target holds no svg element, that is, when no
        // chart was drawn there.
        errorMessage = StringEscapeUtils.escapeJavaScript(errorMessage);
        result.append("var targetId = $('#" + targetId + "');")
                .append("if (targetId.find('svg').length === 0){")
                .append("targetId.append('<div>"+errorMessage+"</div>');}");
        return result.toString();
    }

    private void decorateForUsingRelativeWidth(@NotNull HtmlTagBuilder parent, @NotNull HtmlTagBuilder chartTag, @NotNull Integer height,
            @Nullable Integer width) {
        // Applies only when some width is known, and relative width wins: relativeWidth 50.0 gives
        // width:50.0%, while width 400 alone gives width:400px. The wrapper gets the explicit
        // height, the target is absolutely positioned inside it, and the alignment selector's
        // style is added last.
        if (relativeWidth != null || width != null) {
            String widthUnit = relativeWidth != null ? relativeWidth + "%" : width + "px";
            parent.attributes().style("position:relative; height:" + height + "px;");
            chartTag.attributes().style("position:absolute; top:0; width:" + widthUnit + "; bottom:0;");
            chartTag.attributes().style(horizontalAlignmentSelector.getStyle());
        }
    }

    @Override
    public @NotNull BasicRenderer render(@NotNull final Integer height, @Nullable final Integer width) {
        // Defers rendering: each time the renderer's HTML is requested it calls render(builder,
        // height, width), so the builder's state at that moment is what gets emitted.
        return new RendererBase(uiContext) {

            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                HighChartBuilderImpl.this.render(builder, height, width);
            }
        };
    }

    @Override
    public @NotNull HcChart chart() {
        // Each accessor registers its sub-builder under the matching Highcharts key via addChild
        // and returns what addChild gives back.
        return addChild("chart", new HcChartImpl(factory));
    }

    @Override
    public @NotNull HcCredits credits() {
        return addChild("credits", new HcCreditsImpl(factory));
    }

    @Override
    public @NotNull HcExporting exporting() {
        return addChild("exporting", new HcExportingImpl(factory));
    }

    @Override
    public @NotNull HcSeries series() {
        return addChild("series", new HcSeriesImpl(factory));
    }

    @Override
    public @NotNull HcTooltip tooltip() {
        return addChild("tooltip", new HcTooltipImpl(factory));
    }

    @Override
    public @NotNull HcTitle title() {
        return addChild("title", new HcTitleImpl(factory));
    }

    @Override
    public @NotNull HcTitle subtitle() {
        return addChild("subtitle", new HcTitleImpl(factory));
    }

    @Override
    public @NotNull HcAxis xAxis() {
        return addChild("xAxis", new HcAxisImpl(factory));
    }

    @Override
    public @NotNull HcAxis yAxis() {
        return addChild("yAxis", new HcAxisImpl(factory));
    }

    @Override
    public @NotNull HcLegend legend() {
        return addChild("legend", new HcLegendImpl(factory));
    }

    @Override
    public @NotNull HcPlotOptions plotOptions() {
        return addChild("plotOptions", new HcPlotOptionsImpl(factory));
    }

    @Override
    public @NotNull SharedContext context() {
        return uiContext;
    }

    @Override
    public @NotNull HighChartBuilderImpl useRelativeWidth(@Nullable Double percentage) {
        this.relativeWidth = percentage;
        return this;
    }

    @Override
    public @NotNull HcHorizontalAlignmentSelector horizontalAlignment() {
        return horizontalAlignmentSelector;
    }

    @Override
    public @NotNull CustomHighchartBuilder options(@NotNull String options) {
        // Once set, the tree built through the child accessors is no longer serialized; only
        // renderTo, height and width are applied on top of this text.
        this.customOptions = options;
        return this;
    }

    @Override
    public @NotNull CustomHighchartBuilder defaultOptions(@NotNull String options) {
        // Blank text is ignored; otherwise each call adds one more setOptions statement rather
        // than replacing earlier ones.
        if(!options.trim().isEmpty()) {
            this.defaultOptions.append("Highcharts.setOptions(\n" + options + "\n);\n");
        }
        return this;
    }

    @Override
    public @NotNull CustomHighchartBuilder checkJavaScriptExceptions(@NotNull String errorMessage) {
        // Turns on the second script in render, which shows this message when no chart SVG was
        // drawn.
        this.errorMessage = errorMessage;
        return this;
    }
}
