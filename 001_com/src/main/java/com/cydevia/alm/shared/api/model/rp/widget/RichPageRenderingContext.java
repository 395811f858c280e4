package com.cydevia.alm.shared.api.model.rp.widget;

import com.cydevia.alm.shared.api.model.ModelObject;
import com.cydevia.alm.shared.api.model.plan.Plan;
import com.cydevia.alm.shared.api.model.rp.RichPage;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.CustomHighchartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.RichTextRenderTarget;
import com.cydevia.alm.shared.api.utils.js.JsActionsBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Full rendering context for a widget. page, plan, testRun and object are each nullable because
 * only one kind of container is displayed at a time, so check for null before use.
 */
public interface RichPageRenderingContext extends RichPageParametersContext {
    /**
     * Get the target for rendering operation - HTML view, HTML edit, PDF and so on.
     * @return the target for rendering operation
     */
    @NotNull RichTextRenderTarget target();

    /**
     * Creates new HTML fragment builder adapted to rendering target.
     * @return the HTML fragment builder
     */
    @NotNull HtmlFragmentBuilder createHtmlFragmentBuilder();

    /**
     * Get currently displayed Rich Page.
     * @return currently displayed Rich Page, may be absent
     */
    public @Nullable RichPage page();

    /**
     * Get currently displayed Plan.
     * @return the displayed Plan, may be absent
     */
    public @Nullable Plan plan();

    /**
     * Get currently displayed Test Run.
     * @return the displayed Test Run, may be absent
     */
    public @Nullable TestRun testRun();

    /**
     * Get the currently displayed page object.
     * Might raise an exception if not applicable.
     *
     * @return the currently displayed page object, may be absent
     */
    @Override
    public @Nullable ModelObject object();

    /**
     * Generates an unique ID string to be used as HTML element ID or similar.
     * @return the generated ID
     */
    public @NotNull String  generateUniqueElementId();

    /**
     * Renders an information message in markup used for rich text.
     * @param info the information to be rendered
     * @return the rendered markup
     */
    public @NotNull String renderInfo(@NotNull final String info);

    /**
     * Renders a warning message in markup used for rich text.
     * Please use warnings only for user mistakes. Use error for the problems.
     * @param warn the warning text to be rendered
     * @return the rendered markup
     */
    public @NotNull String renderWarning(@NotNull final String warn);

    /**
     * Renders an error message in markup used for rich text. The error shall be used for problems or unhappy cases.
     * @param error the error text to be rendered
     * @return the rendered markup
     */
    public @NotNull String renderError(@NotNull final String error);

    /**
     * Builder of simple Cydevia charts.
     * @return the chart builder
     */
    public @NotNull CydeviaChartBuilder createChartBuilder();
    /**
     * Builder of Highchart charts.
     * @return the Highchart builder
     */
    public @NotNull HighchartBuilder createHighchartBuilder();
    /**
     * Builder of Highchart charts that forwards raw data.
     * @return the Highchart builder
     */
    public @NotNull CustomHighchartBuilder createCustomHighchartBuilder();
    /**
     * Builder of JavaScript action groups.
     * @return the JS action group builder
     */
    public @NotNull JsActionsBuilder createJsActionsBuilder();
}
