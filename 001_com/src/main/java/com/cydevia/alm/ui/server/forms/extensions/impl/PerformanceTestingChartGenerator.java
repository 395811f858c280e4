/*
 * Builds a line chart of test run durations for one test case, either as a full HTML page written
 * to a servlet response or as a fragment inside another builder. computeValues runs an SQL query
 * and fills the shared values list, sorted by label. Categories, the main series and the baseline
 * series are all derived from that same list, so their point indexes line up. renderChart builds
 * the chart in a sub-builder and turns any exception into a localized error text instead of
 * partial markup.
 */
package com.cydevia.alm.ui.server.forms.extensions.impl;

import com.cydevia.alm.server.ServerUiContext;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.charts.CydeviaChartBuilder;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerie;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HcSerieData;
import com.cydevia.alm.shared.api.utils.charts.highcharts.HighchartBuilder;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.html.HtmlFragmentBuilder;
import com.cydevia.alm.ui.client.forms.extensions.PerformanceTestsExtensionData;
import com.cydevia.core.boot.BootPlugin;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.StringUtils;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.index.IDb;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.sql.ResultSet;
import java.util.Collections;

import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PerformanceTestingChartGenerator {
    /**
     * One chart point: x is the category label, y the duration, and url the test run link opened
     * on click.
     */
    private static class Value implements Comparable<Value> {
        public final String x;
        public final double y;
        public final String url;

        public Value(String x, double y, String url) {
            this.x = x;
            this.y = y;
            this.url = url;
        }

        /**
         * Compares labels as strings only, so they sort lexicographically: "R10" comes before
         * "R9".
         */
        @Override
        public int compareTo(Value o) {
            return this.x.compareTo(o.x);
        }
    }

    private static final Logger log = Logger.getLogger(PerformanceTestingChartGenerator.class);

    @NotNull
    private final IDb dbService;
    @NotNull
    private final PerformanceTestsExtensionData data;
    /**
     * Filled by computeValues and read by categories, createMainSerie and createBaselineSerie; its
     * order after sorting fixes each point's x position.
     */
    @NotNull
    protected final StrictList<Value> values = new StrictListImpl<>();

    public PerformanceTestingChartGenerator(@NotNull final IDb dbService, 
                                            @NotNull final PerformanceTestsExtensionData data) {
        this.dbService = dbService;
        this.data = data;

        // Gives testcaseLabel a value when it is null; this changes the passed data object itself.
        if (data.testcaseLabel == null) {
            data.testcaseLabel = "1";
        }
    }

    /**
     * Writes a complete XHTML document: a head with the chart script tags, a body with the chart
     * or an error text, and the closing tags, all sent as UTF-8 bytes.
     */
    public void generatePage(@NotNull final HttpServletResponse response) throws IOException {
        response.setContentType("text/html");

        HtmlFragmentBuilder builder = ServerUiContext.getInstance().createHtmlFragmentBuilderFor().forFrame();
        String header = 
                "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
                + "<!DOCTYPE html PUBLIC \"-//W3C//DTD XHTML 1.0 Strict//EN\" \"http://www.w3.org/TR/xhtml1/DTD/xhtml1-strict.dtd\">\n"
                + "<html xmlns=\"http://www.w3.org/1999/xhtml\" xml:lang=\"en\" lang=\"en\" >\n"
                + "  <head>\n"
                + generateHighchartsScriptLinks()
                + "  </head>\n"
                + "  <body>\n";
        builder.html(header);
        renderChart(builder);

        String footer = 
                "  </body>\n"
                + "</html>";
        builder.html(footer);

        builder.finished();

        writeToOutput(response, builder);
    }

    /**
     * Returns script tags for jQuery and the Highcharts modules; the build number is added as a
     * query parameter, so the chart script URLs differ between builds.
     */
    public static String generateHighchartsScriptLinks() {
        String buildId = BootPlugin.getCydeviaBuildNumber();
        return "    <script src=\"/cydevia/ria/javascript/jquery-3.0.0.min.js\" type=\"text/javascript\"></script>\n"
                + "    <script src=\"/cydevia/ria/javascript/highcharts.js?buildId=" + buildId + "\" type=\"text/javascript\"></script>\n"
                + "    <script src=\"/cydevia/ria/javascript/highcharts-more.js?buildId=" + buildId + "\" type=\"text/javascript\"></script>\n"
                + "    <script src=\"/cydevia/ria/javascript/highcharts-3d.js?buildId=" + buildId + "\" type=\"text/javascript\"></script>\n";
    }

    private void writeToOutput(@NotNull final HttpServletResponse response, @NotNull final HtmlFragmentBuilder builder) throws IOException {
        OutputStream os = response.getOutputStream();
        // Closing the writer flushes it and also closes the response output stream.
        try (OutputStreamWriter writer = new OutputStreamWriter(os, "UTF-8")) {
            writer.write(builder.toString());
        }
    }

    /**
     * Writes the missing-parameter message and returns false when testcase is null or height is
     * zero or negative; width is not checked.
     */
    private boolean validate(@NotNull final HtmlFragmentBuilder builder) {
        if (data.testcase == null) {
            writeMissingParamError(builder, "testcase");
            return false;
        }
        if (data.height <= 0) {
            writeMissingParamError(builder, "height");
            return false;
        }
        return true;
    }

    private void writeMissingParamError(@NotNull final HtmlFragmentBuilder builder, @NotNull final String parameterName) {
        builder.text(builder.context().localization().getString("form.workitem.extensions.performance.testing.servlet.parameterIsRequired", new String[] { parameterName }));
    }

    /**
     * Renders into a separate fragment builder and copies it into builder only on success, so an
     * exception midway leaves only the localized error text. Returns false only on an exception;
     * failed validation still returns true, with the message rendered.
     */
    public boolean renderChart(@NotNull final HtmlFragmentBuilder builder) {
        try {
            HtmlFragmentBuilder subBuilder = builder.createNewFragmentBuilder();
            renderChartImpl(subBuilder);
            subBuilder.finished();

            builder.html(subBuilder.toString());

            return true;
        } catch (Exception e) {
            log.error("Exception during generating the chart.", e);
            builder.text(builder.context().localization().getString("form.workitem.extensions.performance.testing.servlet.chartGenerationError"));
            return false;
        }
    }

    private void renderChartImpl(@NotNull final HtmlFragmentBuilder builder) {
        // On failed validation only the message is rendered and no query runs.
        if (!validate(builder)) {
            return;
        }

        // Must come before categories() and the series methods, which all read values.
        computeValues();

        CydeviaChartBuilder chartBuilder = builder.context().createChartBuilderFor().clientChart().title(null);

        chartBuilder.categories(categories());

        HighchartBuilder hcBuilder = chartBuilder.build();

        SharedLocalization localization = builder.context().localization();

        createMainSerie(hcBuilder, localization);
        createBaselineSeries(hcBuilder, localization);

        configureXAxis(hcBuilder, localization);
        configureYAxis(hcBuilder, localization);

        hcBuilder.render(builder, data.height, data.width);
    }

    private void createMainSerie(@NotNull final HighchartBuilder hcBuilder, @NotNull final SharedLocalization localization) {
        final String color = "blue";

        HcSerie mainSerie = hcBuilder.series().add().color(color)
            .name(localization.getString("form.workitem.extensions.performance.testing.servlet.valueAxisLabel"));
        // Hover effects on the markers are turned off.
        mainSerie.marker().addRawAttribute("states", "{hover:{enabled:false}}");

        HcSerieData data = mainSerie.data();

        // One point per value, in the same sorted order as categories(); each point carries its
        // run URL as a custom attribute for the click handler.
        for (Value value : values) {
            data.add().y(value.y).addCustomStringAttribute("url", value.url);
        }

        mainSerie.addCustomStringAttribute("cursor", "pointer");

        // Clicking a point opens that point's url attribute in a new browser window or tab.
        String pointJs = "{events:{click:function(){"
            + "window.open(this.options.url,'_blank');"
            + "}}}";

        mainSerie.addRawAttribute("point", pointJs);

        // The tooltip shows only for the series whose color matches the main series, so baseline
        // points return false and show none. Durations get three decimals and an " s" suffix:
        // 1.23456 is shown as 1.235 s.
        String tooltipJs = "function(){return this.series.color == '"
            + color + "' ? "
            + "this.point.category + ': <b>' + Highcharts.numberFormat(this.point.y, 3) + ' s</b>' : false;}";

        hcBuilder.tooltip().formatter(tooltipJs);
    }

    private void createBaselineSeries(@NotNull final HighchartBuilder hcBuilder, @NotNull final SharedLocalization localization) {
        // Red line for the baseline field and green for the adjusted one; each name is built from
        // the field label and the duration value.
        createBaselineSerie(hcBuilder, data.baselineDuration, "red",
            localization.getString("form.workitem.extensions.performance.testing.servlet.baselineSerieLabel", new String[] { data.baselineDurationLabel, String.valueOf(data.baselineDuration) }));

        createBaselineSerie(hcBuilder, data.adjustedBaselineDuration, "green", 
            localization.getString("form.workitem.extensions.performance.testing.servlet.baselineSerieLabel", new String[] { data.adjustedBaselineDurationLabel, String.valueOf(data.adjustedBaselineDuration) }));
    }

    private void createBaselineSerie(@NotNull final HighchartBuilder hcBuilder,
                                     @Nullable final Double baselineValue,
                                     @NotNull final String color,
                                     @NotNull final String name) {
        // No line without a baseline value, and none when there are no run points to span.
        if (baselineValue == null || values.isEmpty()) {
            return;
        }

        HcSerie serie = hcBuilder.series().add().color(color).name(name);
        serie.marker().enabled(false).addRawAttribute("states", "{hover:{enabled:false}}");

        HcSerieData data = serie.data();

        // Repeats the same y once per value, so the flat line spans exactly the category count: 3
        // runs with baseline 2.5 give points 2.5, 2.5, 2.5.
        for (int i = 0; i < values.size(); ++i) {
            data.add().y(baselineValue);
        }
    }

    private void configureXAxis(@NotNull final HighchartBuilder hcBuilder, @NotNull final SharedLocalization localization) {
        hcBuilder.xAxis().title().text(localization.getString("form.workitem.extensions.performance.testing.servlet.categoryAxisLabel"));
        // Category labels are hidden; run labels appear only in the tooltip.
        hcBuilder.xAxis().addRawAttribute("labels", "{enabled:false}");
    }

    private void configureYAxis(@NotNull final HighchartBuilder hcBuilder, @NotNull final SharedLocalization localization) {
        // Zoom is enabled on both axes, and the y axis always starts at 0.
        hcBuilder.chart().zoomType().x(true).y(true);
        hcBuilder.yAxis().addRawAttribute("min", "0");
        hcBuilder.yAxis().title().text(localization.getString("form.workitem.extensions.performance.testing.servlet.valueAxisLabel"));
    }

    @NotNull
    private StrictList<String> categories() {
        StrictList<String> categories = new StrictListImpl<>();

        for (final Value value : values) {
            categories.add(value.x);
        }

        return categories;
    }

    /**
     * Resolves the test case URI to its database key, puts it in place of every :testcase
     * placeholder, then reads each row as group (1), duration (2), project id (3) and run id (4).
     * A configured query must return its columns in that order.
     */
    protected final void computeValues() {
        // The 500-row cap applies only to the built-in query; a configured query reads every row.
        final boolean isDefault = data.query == null;
        String query = getQuery();

        Object testcaseIID = ObjectUtils.notNull(this.dbService.uriToValue(SubterraURI.fromString(data.testcase)));
        String testcaseIdentifier = testcaseIID.toString();

        query = query.replace(":testcase", testcaseIdentifier);

        dbService.executeQuery(query, new IDb.DbWorker<Object>() {
            @NotNull
            @Override
            public Object run(@NotNull final ResultSet rs) throws Exception {
                // the default query is limited to 500 rows
                while (rs.next() && (!isDefault || PerformanceTestingChartGenerator.this.values.size() < 500)) {
                    // A blank group counts as no group.
                    String group = StringUtils.getNullIfEmptyTrimmed(rs.getString(1));
                    String projectID = rs.getString(3);
                    String runID = rs.getString(4);
                    String runURL = ServerUiContext.getInstance().createPortalLink().project(projectID).testRun(runID).toEncodedAbsoluteUrl();

                    // Prefixing the group makes runs of one group sort together: group G1 and run
                    // R7 give the label G1_R7.
                    if (group != null) {
                        runID = group + "_" + runID;
                    }

                    Value value = new Value(runID, rs.getDouble(2), runURL);

                    PerformanceTestingChartGenerator.this.values.add(value);
                }

                // Sorting after the loop replaces the query's own ordering, so points end up in
                // lexicographic label order.
                Collections.sort(PerformanceTestingChartGenerator.this.values.asList());

                // computeValues ignores this result; a new object only satisfies the non-null
                // return.
                return new Object();
            }
        }, null, false);
    }

    /**
     * data.query names a system property whose value is the SQL to run; when that property is
     * unset, or no name is given, the built-in query is used.
     */
    @NotNull
    private String getQuery() {
        if (data.query == null) {
            return getDefaultQuery();
        }

        return System.getProperty(data.query, getDefaultQuery());
    }

    /**
     * Selects group, duration, project id and run id for records of the :testcase placeholder, in
     * the column order computeValues reads.
     */
    private String getDefaultQuery() {
        return "select testruns.C_GROUPID, testrecords.c_duration, projects.C_ID, testruns.C_ID "
                + "from STRUCT_TESTRUN_RECORDS testrecords, TESTRUN testruns, PROJECT projects "
                + "where testrecords.FK_TESTCASE = ':testcase' "
                + "AND testruns.C_PK = testrecords.FK_P_TESTRUN "
                + "AND testruns.FK_PROJECT = projects.C_PK "
                + "order by testruns.C_GROUPID desc";
    }
}
