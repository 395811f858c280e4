/*
 * Renders a test run overview: it counts the run's test records per result option and its waiting
 * tests, then shows those numbers as a pie chart, as count buttons, as both side by side, or as a
 * placeholder message. The constructor reads three boolean widget parameters once. render resolves
 * the project id and then runs calculateCounts, which fills statusCounts, waitingCount and
 * overallCount only for the parts that the flags turn on. renderChart and renderButtons read those
 * shared fields, so the counting must finish before either of them runs. Status buttons link to
 * the run's test records filtered by result.
 */
package com.cydevia.alm.server.api.model.rp.widget.tr;

import com.cydevia.alm.shared.api.ScopeWithTypeSelector;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.eo.EnumOptionFields;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.project.Project;
import com.cydevia.alm.shared.api.model.rp.parameter.BooleanParameter;
import com.cydevia.alm.shared.api.model.rp.widget.RichPageWidgetCommonContext;
import com.cydevia.alm.shared.api.utils.charts.PieChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.PieSerieDataObject;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.core.util.ObjectUtils;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TestRunOverviewWidgetRenderer extends AbstractTestRunWidgetRenderer {

    /**
     * The three flags are fixed in the constructor and decide both what calculateCounts computes
     * and which layout branch render takes.
     */
    @NotNull private final Boolean showChart;
    @NotNull private final Boolean showStatusButtons;
    @NotNull private final Boolean showOverallButtons;
    /**
     * Assigned at the start of render and used by calculateCounts to pick the project-specific
     * variant of the result enumeration.
     */
    private String projectId;
    /**
     * Holds one entry per result option of the project. Chart slices and status buttons are both
     * built by iterating this map, so they follow its iteration order.
     */
    private StrictMap<EnumOption, Integer> statusCounts = new StrictMapImpl<EnumOption, Integer>();
    /**
     * Filled only when the chart or the overall buttons are shown; otherwise it stays 0.
     */
    private int overallCount;
    private int waitingCount;

    public static final String DEFAULT_FONT_COLOR = "#5F5F5F";
    private static final String DEFAULT_WAIT_CHART_COLOR = "#CFCFCF";
    /**
     * Used as the chart's width and height, and as the fixed width of the chart cell in the
     * combined layout.
     */
    private static final int CHART_SIZE_PX = 180;

    public TestRunOverviewWidgetRenderer(@NotNull RichPageWidgetCommonContext context) {
        super(context);
        final BooleanParameter showChartParameter = context.parameter("showChart");
        showChart = showChartParameter.value();

        final BooleanParameter showStatusButtonsParameter = context.parameter("showStatusButtons");
        showStatusButtons = showStatusButtonsParameter.value();

        final BooleanParameter showOverallButtonsParameter = context.parameter("showOverallButtons");
        showOverallButtons = showOverallButtonsParameter.value();
    }

    @Override
    protected void render(@NotNull HtmlFragmentBuilder builder) {
        Project project = ObjectUtils.notNull(testRun.fields().project().get());
        // The project id must be set before calculateCounts, because the enumeration lookup needs
        // it.
        projectId = project.fields().id().get();
        // This must run before any rendering, because renderChart and renderButtons only read
        // counts that were computed here.
        calculateCounts();

        // Chart plus any buttons gives a two-cell table with the chart on the left; buttons alone
        // or the chart alone are rendered straight into the builder; with all flags off, a
        // localized placeholder text is shown.
        if (showChart && (showStatusButtons || showOverallButtons)) {
            final HtmlTagBuilder table = builder.tag().table();
            table.attributes().className("cydevia-TestRunOverviewWidget-table");
            final HtmlTagBuilder tr = table.append().tag().tbody().append().tag().tr();
            final HtmlTagBuilder td = tr.append().tag().td();
            // With CHART_SIZE_PX at 180, this produces "width: 180px;", so the cell matches the
            // chart size.
            td.attributes().style("width: " + Integer.toString(CHART_SIZE_PX) + "px;");
            renderChart(td.append());
            renderButtons(tr.append().tag().td().append());
        } else if (!showChart && (showStatusButtons || showOverallButtons)) {
            renderButtons(builder);
        } else if (showChart) {
            renderChart(builder);
        } else {
            renderEmpty(builder);
        }
    }

    private void calculateCounts() {
        // Per-result counts are needed only by the chart slices and the status buttons.
        if (showChart || showStatusButtons) {
            // get all EnumOption values specific for current project
            ScopeWithTypeSelector<Enumeration> enumeration = context.transaction().enumerations().
                    getEnumeration("testing/test-result");
            Enumeration forProject = enumeration.forProject(projectId);
            for (EnumOption option : forProject.options()) {
                // add option to the statusCounts with actual count value
                int count = testRun.fields().records().byResultId(option.id()).size();
                statusCounts.put(option, count);
            }
        }

        // The waiting count feeds both the chart's extra slice and the waiting button; the overall
        // count feeds only the executed button.
        if (showChart || showOverallButtons) {
            // waiting tests
            waitingCount = testRun.getWaitingTestsCount(null);
            // executed tests
            overallCount = testRun.getRecordsCount();
        }
    }

    private void renderEmpty(@NotNull HtmlContentBuilder builder) {
        final HtmlTagBuilder span = builder.tag().span();
        span.append().text(localization.getString("richpages.widget.testrun.overview.noParametersLabel"));
    }

    /**
     * Adds one slice per result option, sized by its count and named by the formatted tooltip
     * text. A slice takes the option's color when that color is non-blank and otherwise keeps the
     * chart default. A grey slice is added for waiting tests.
     */
    private void renderChart(@NotNull HtmlContentBuilder builder) {
        CydeviaChartBuilder chartBuilder = context.createChartBuilder();
        chartBuilder.title(null);
        PieChartBuilder pie = chartBuilder.pie();
        for (Map.Entry<EnumOption, Integer> entry : statusCounts.entrySet()) {
            PieSerieDataObject chartValue =
                    pie.addValue(formatChartTooltip(entry.getKey().label(), entry.getValue()), entry.getValue());
            String color = entry.getKey().fields().color().get();
            if (!StringUtils.isEmptyTrimmed(color)) {
                chartValue.color(color);
            }
        }

        // The waiting slice is added only for a positive count, so a run with nothing waiting gets
        // no empty slice.
        if (waitingCount > 0) {
            pie.addValue(formatChartTooltip(localization.getString("richpages.widget.testrun.overview.chart.waitingTooltip"),
                    waitingCount), waitingCount).color(DEFAULT_WAIT_CHART_COLOR);
        }
        // The empty point format and the disabled data labels leave the slice name from
        // formatChartTooltip as the only text shown for a slice.
        chartBuilder.build().plotOptions().pie().addRawAttribute("tooltip", "{pointFormat: ''}");
        chartBuilder.build().plotOptions().pie().dataLabels().enabled(false);
        chartBuilder.build().render(builder, CHART_SIZE_PX, CHART_SIZE_PX);
    }

    /**
     * Passes the title and the count as string arguments to the localized format; for example, a
     * title "Passed" with the count 12 supplies "Passed" and "12".
     */
    private String formatChartTooltip(String title, int count) {
        return localization.getString("richpages.widget.testrun.overview.chart.tooltipFormat",
                title,
                String.valueOf(count));
    }

    /**
     * Builds a table inside a container div. The status row has one button per result option, each
     * linking to all test records filtered by that option's id. The overall row has an executed
     * button and a waiting button. Each row ends with an extra empty cell.
     */
    private void renderButtons(@NotNull HtmlContentBuilder builder) {
        final HtmlTagBuilder div = builder.tag().div();
        div.attributes().className("cydevia-TestRunOverviewWidget-buttonsContainer");

        final HtmlTagBuilder table = div.append().tag().table();
        table.attributes().className("cydevia-TestRunOverviewWidget-table");
        table.attributes().cellpadding("10").border("0");
        final HtmlTagBuilder tbody = table.append().tag().tbody();

        if (showStatusButtons) {
            // test run status row
            final HtmlTagBuilder tr = tbody.append().tag().tr();
            for (Map.Entry<EnumOption, Integer> entry : statusCounts.entrySet()) {
                EnumOptionFields fields = entry.getKey().fields();
                // Each status button gets its own link, narrowed to the option's id.
                PortalLink link = constructAllTestRecordsURL().result(fields.id().get());
                generateButton(tr, entry.getValue(), fields.name().get(), fields.color().get(), link, false);
            }
            tr.append().tag().td();
        }

        if (showOverallButtons) {
            // overall button row
            final HtmlTagBuilder tr = tbody.append().tag().tr();
            generateButton(tr, overallCount, localization.getString("macro.testing.testrun-status-overview.button.executed"),
                    DEFAULT_FONT_COLOR, constructAllTestRecordsURL(), false);

            // For a history view, the waiting button gets no link and renders as plain content.
            // Otherwise it links to the waiting test cases and is the only button that asks for
            // the current-run update on click.
            PortalLink waitingLink = (isHistory(testRun)) ? null : testRun.links().waitingTestCases(null);
            generateButton(tr, waitingCount, localization.getString("macro.testing.testrun-status-overview.button.waiting"),
                    DEFAULT_FONT_COLOR, waitingLink, true);
            tr.append().tag().td();
        }
    }

    /**
     * Opens a new cell in the given row. When a link exists, the button body goes inside an
     * anchor; otherwise it goes directly into the cell. The cell is then closed with finished.
     */
    private void generateButton(@NotNull HtmlTagBuilder builder,
                                int count,
                                @Nullable String label,
                                @Nullable String color,
                                @Nullable PortalLink link,
                                boolean updateCurrentTestRun) {
        final HtmlTagBuilder td = builder.append().tag().td();
        HtmlContentBuilder contentBuilder = (link != null)
                ? generateButtonLink(td, link, updateCurrentTestRun)
                : td.append();
        generateButtonBody(contentBuilder, count, label, color);
        td.finished();
    }

    /**
     * Marks the cell as a link container and opens the anchor in the top-level window. Only when
     * both the caller's flag and isActionEnabled are true does it add an onclick that calls
     * top.updateTestRunUiData with the current run's path and the event.
     */
    @NotNull
    private HtmlContentBuilder generateButtonLink(@NotNull HtmlTagBuilder parentCell,
                                                  @NotNull PortalLink link,
                                                  boolean updateCurrentTestRun) {
        parentCell.attributes().className("cydevia-TestRunOverviewWidget-linkContainer");
        final HtmlTagBuilder anchor = parentCell.append().tag().a();
        anchor.attributes().href(link).target("_top");
        if (updateCurrentTestRun && isActionEnabled()) {
            anchor.attributes().onClickMethod().
                    call("top.updateTestRunUiData").
                    string(testRun.getReferenceToCurrent().toPath()).
                    js("event");

        }
        return anchor.append();
    }

    /**
     * Draws a 96 by 96 pixel box holding a count line and a label line. Both lines use the given
     * color, or DEFAULT_FONT_COLOR when that color is null or blank.
     */
    private void generateButtonBody(@NotNull HtmlContentBuilder contentBuilder,
                                    int count,
                                    @Nullable String label,
                                    @Nullable String color) {
        String textColor = StringUtils.isEmptyTrimmed(color) ? DEFAULT_FONT_COLOR : color;
        final int fontSize = getFontSize(count);
        // The font sizes range from 32 to 44, so half of them is at most 22, and the height comes
        // out as 24; for example, a count of 500 gives a font size of 44, then 22, then 24.
        final int divHeight = Math.max(24, fontSize / 2);
        final boolean isPdf = context.target().isPdf();
        // The top padding is 43 pixels on screen and drops to 21 for PDF, because integer division
        // gives 43 / 2 = 21.
        int paddingTop = 43;
        if (isPdf) {
            paddingTop = paddingTop / 2;
        }

        final HtmlTagBuilder parentDiv = contentBuilder.tag().div();
        parentDiv.attributes().className("cydevia-TestRunOverviewWidget-linkContent");
        parentDiv.attributes().style("width:96px;height:96px;");

        // count
        HtmlTagBuilder div = parentDiv.append().tag().div();
        div.attributes().className("cydevia-TestRunOverviewWidget-count");
        div.attributes().style("height:" + divHeight + "px;"
                        + "padding-top:" + paddingTop + "px;"
                        + "font-size:" + fontSize + "px;"
                        + "color:" + textColor + ";");
        if (isPdf) {
            // Only PDF output adds a 1em line height to the count line.
            div.attributes().style("line-height:1em;");
        }
        addShadow(div);

        div.append().text(Integer.toString(count));

        // label
        div = parentDiv.append().tag().div();
        div.attributes().className("cydevia-TestRunOverviewWidget-buttonName");
        div.attributes().style("color:" + textColor + ";");
        addShadow(div);
        div.append().text(label);
    }

    /**
     * Adds a white text shadow unless the shared context reports an IE browser.
     */
    private void addShadow(@NotNull HtmlTagBuilder tagBuilder) {
        if (!context.sharedContext().browserType().isIE()) {
            tagBuilder.attributes().style("text-shadow: 1px 1px 0 white;");
        }
    }

    /**
     * The thresholds are strict: 10000 gives 32, 9999 and 1000 give 36, and 999 or less gives 44,
     * so large counts still fit the fixed box.
     */
    private int getFontSize(int count) {
        if (count > 9999) {
            return 32;
        }
        if (count > 999) {
            return 36;
        }
        return 44;
    }
}
