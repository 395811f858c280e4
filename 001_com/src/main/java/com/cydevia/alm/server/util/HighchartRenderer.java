/*
 * Turns Highcharts chart options into an HTML fragment holding a base64 PNG. It does this by
 * posting the options to the chart renderer at the host and port given by ChartExporterStartup.
 * Parameters collects the options, size and an optional PDF report, either directly or from a
 * Velocity context, and assembles the script that is sent: options, font setup, a cached localized
 * lang block, additional options and a size snippet, with newlines removed. Impl puts that script
 * in a JSON body, posts it, and wraps the reply in a sized img tag. Every failure returns the
 * error stub and, for PDF exports, marks the report failed.
 */
package com.cydevia.alm.server.util;

import com.cydevia.alm.tracker.web.internal.server.PdfExportChartReport;
import com.cydevia.core.util.StringUtils;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.ByteArrayOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.apache.velocity.VelocityContext;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class HighchartRenderer {

    private static final String tooBigStub = "<div><img src='/cydevia/ria/images/tooBig_chartRenderer.png'/></div>";
    /**
     * Localization.getString runs once, when the class loads. testConnection compares render
     * results against this same string to detect failure.
     */
    private static final String errorStub =
            "<div><img src='/cydevia/ria/images/unexportable_content_chartRenderer.png'/></div><div>" + Localization.getString("highchartExporter.errorStub") + "</div>";

    private static final Logger logger = Logger.getLogger(HighchartRenderer.class);
    /**
     * Used when a size is null or negative, and by sizeDefinition when given null.
     */
    private static int defaultHeight = 200;
    private static int defaultWidth = 200;

    @NotNull
    public String generateChart(@NotNull Parameters parameters, @Nullable HttpServletRequest request) {
        return generateChart(parameters, request, false);
    }

    @NotNull
    public String generateChart(@NotNull Parameters parameters, @Nullable HttpServletRequest request, boolean isEscaped) {
        // Escapes options for use inside a JSON string: backslashes are doubled first, then each
        // double quote gets a backslash, e.g. a"b\c becomes a\"b\\c. Doing quotes first would
        // double the backslashes just added. The field is changed in place, so a second unescaped
        // call on the same Parameters escapes again.
        if (!isEscaped) {
            parameters.options = parameters.options.replace("\\", "\\\\").replace("\"", "\\\"");
        }
        return generateChartFromVelocity(parameters, request);
    }

    @NotNull
    public String generateChartFromVelocity(@NotNull VelocityContext velocityContext, @Nullable HttpServletRequest request) {
        // On this path the template's options go into the JSON body without escaping.
        return generateChartFromVelocity(new Parameters(velocityContext), request);
    }

    @NotNull
    private String generateChartFromVelocity(@NotNull Parameters parameters, @Nullable HttpServletRequest request) {
        // Empty or whitespace-only options skip the HTTP call.
        if (!parameters.isValid()) {
            return parameters.errorStub();
        }
        long currentTime = System.currentTimeMillis();
        String result = new Impl(parameters).render();
        // PDF exports and calls without a request skip the user-agent size check.
        if (!parameters.isForPdf() && request != null) {
            result = verifySizeLimitation(request, result);
        }
        logger.debug("Time of rendering is " + (System.currentTimeMillis() - currentTime) + " ms.");
        return result;
    }

    public static class Parameters {

        @NotNull
        private String options;
        @NotNull
        private String additionalOptions;
        private final int height;
        private final int width;
        private final PdfExportChartReport report;

        /**
         * Reads the context keys highchartOptions, highchartHeight, highchartWidth, exportReport
         * and highchartAdditionalOptions. A missing key gives null, which becomes empty or the
         * default size; a value of another type fails the cast.
         */
        private Parameters(@NotNull VelocityContext context) {
            this((String) context.get("highchartOptions"),
                    (Integer) context.get("highchartHeight"),
                    (Integer) context.get("highchartWidth"),
                    (PdfExportChartReport) context.get("exportReport")
            );
            // Additional options are set only through this constructor; the public one leaves them
            // empty.
            additionalOptions = StringUtils.getEmptyIfNull((String) context.get("highchartAdditionalOptions"));
        }

        public Parameters(@Nullable String options, @Nullable Integer height, @Nullable Integer width, @Nullable PdfExportChartReport report) {
            this.report = report;
            this.options = StringUtils.getEmptyIfNull(options);
            this.additionalOptions = "";
            this.height = adjustSize(height, defaultHeight);
            this.width = adjustSize(width, defaultWidth);
        }

        private static int adjustSize(@Nullable Integer size, int defaultValue) {
            // Zero is kept as a size; only null or negative values fall back, e.g. -5 gives 200
            // and 0 stays 0.
            if (size == null || size < 0) {
                return defaultValue;
            }
            return size;
        }

        @NotNull
        public String getCompleteOptions() {
            // The lang block is escaped here for the JSON string, so its backslashes, already
            // doubled by HighchartLocalization.getString, are doubled again. Additional options
            // are inserted as they stand. The size snippet comes last so it overrides any chart
            // height or width set in the options. After newline removal the snippets stay
            // separated by their semicolons and braces.
            return (options
                    + defaultFontDefinition()
                    + getLocalization().replace("\\", "\\\\").replace("\"", "\\\"")
                    + additionalOptions
                    + sizeDefinition(height, width))
                    // remove new lines. it is not allowed in json and thus not allowed for phantom.
                    .replace("\n", "")
                    .replace("\r", "");
        }

        @NotNull
        public static String getLocalization() {
            return "Highcharts.setOptions({ lang:{" + HighchartLocalization.getLocalization() + "}});\n";
        }

        public boolean isValid() {
            // Whitespace alone counts as no options.
            if (options.trim().length() > 0) {
                return true;
            }
            return false;
        }

        public int getHeight() {
            return height;
        }

        public int getWidth() {
            return width;
        }

        /**
         * A report is present only for PDF export. It enables scale 3 in Impl and turns off the
         * IE8 size check.
         */
        public boolean isForPdf() {
            if (report != null) {
                return true;
            }
            return false;
        }

        @NotNull
        private String errorStub() {
            // Every failed render passes through here, both invalid options and rendering errors,
            // so the report is told about each failure.
            if (report != null) {
                report.reportFailed();
            }
            return errorStub;
        }
    }

    /**
     * Builds the lang block once per JVM and caches it. Localized strings are placed inside single
     * quotes, with their backslashes and apostrophes escaped. The lazy check is not synchronized, so
     * two threads may both build it, which gives the same result.
     */
    private static class HighchartLocalization {

        /**
         * Shared by all callers once built.
         */
        private static String localizationString;
        @NotNull
        private StringBuilder builder;

        {
            builder = new StringBuilder();
        }

        @NotNull
        public static String getLocalization() {
            if (localizationString == null) {
                localizationString = new HighchartLocalization().createLocalization();
            }
            return localizationString;
        }

        @NotNull
        private static String getString(@NotNull String key) {
            // Escapes for a single-quoted script string: backslashes first, then apostrophes, e.g.
            // l'an becomes l\'an.
            return Localization.getString(key).replace("\\", "\\\\").replace("'", "\\'");
        }

        @NotNull
        private String createLocalization() {
            // The order produces months:[...], shortMonths:[...], weekdays:[...], decimalPoint:
            // '...', and so on, which getLocalization wraps in lang:{...}.
            localizeMonths();
            localizeShortMonths();
            localizeWeekdays();
            localizeOthers();
            return builder.toString();
        }

        private void localizeMonths() {
            builder.append("months:['");
            builder.append(getString("highcharts.date.january")).append("','");
            builder.append(getString("highcharts.date.february")).append("','");
            builder.append(getString("highcharts.date.march")).append("','");
            builder.append(getString("highcharts.date.april")).append("','");
            builder.append(getString("highcharts.date.may")).append("','");
            builder.append(getString("highcharts.date.june")).append("','");
            builder.append(getString("highcharts.date.july")).append("','");
            builder.append(getString("highcharts.date.august")).append("','");
            builder.append(getString("highcharts.date.september")).append("','");
            builder.append(getString("highcharts.date.october")).append("','");
            builder.append(getString("highcharts.date.november")).append("','");
            builder.append(getString("highcharts.date.december")).append("']");
        }

        private void localizeShortMonths() {
            builder.append(", shortMonths:['");
            builder.append(getString("highcharts.date.januaryShort")).append("','");
            builder.append(getString("highcharts.date.februaryShort")).append("','");
            builder.append(getString("highcharts.date.marchShort")).append("','");
            builder.append(getString("highcharts.date.aprilShort")).append("','");
            builder.append(getString("highcharts.date.mayShort")).append("','");
            builder.append(getString("highcharts.date.juneShort")).append("','");
            builder.append(getString("highcharts.date.julyShort")).append("','");
            builder.append(getString("highcharts.date.augustShort")).append("','");
            builder.append(getString("highcharts.date.septemberShort")).append("','");
            builder.append(getString("highcharts.date.octoberShort")).append("','");
            builder.append(getString("highcharts.date.novemberShort")).append("','");
            builder.append(getString("highcharts.date.decemberShort")).append("']");
        }

        private void localizeWeekdays() {
            builder.append(", weekdays:['");
            // The weekday list starts with Sunday.
            builder.append(getString("highcharts.weekdays.sunday")).append("','");
            builder.append(getString("highcharts.weekdays.monday")).append("','");
            builder.append(getString("highcharts.weekdays.tuesday")).append("','");
            builder.append(getString("highcharts.weekdays.wednesday")).append("','");
            builder.append(getString("highcharts.weekdays.thursday")).append("','");
            builder.append(getString("highcharts.weekdays.friday")).append("','");
            builder.append(getString("highcharts.weekdays.saturday")).append("']");
        }

        private void localizeOthers() {
            builder.append(", decimalPoint: '").append(getString("highcharts.decimalpoint")).append("'");
            builder.append(", loading: '").append(getString("highcharts.loading")).append("'");
            builder.append(", resetZoom: '").append(getString("highcharts.resetZoom")).append("'");
            builder.append(", resetZoomTitle: '").append(getString("highcharts.resetZoomTitle")).append("'");
            builder.append(", thousandSep: '").append(getString("highcharts.thousandSep")).append("'");
            builder.append(", contextButtonTitle: '").append(getString("highcharts.contextButtonTitle")).append("'");
            builder.append(", printChart: '").append(getString("highcharts.printChart")).append("'");
            builder.append(", downloadJPEG: '").append(getString("highcharts.downloadJPEG")).append("'");
            builder.append(", downloadPDF: '").append(getString("highcharts.downloadPDF")).append("'");
            builder.append(", downloadPNG: '").append(getString("highcharts.downloadPNG")).append("'");
            builder.append(", downloadSVG: '").append(getString("highcharts.downloadSVG")).append("'");
        }
    }

    public boolean testConnection() {
        try {
            // The fixed options use only single quotes, so they need no JSON escaping.
            String options = "{chart: {type: 'line'}, title: {text: 'title'}, xAxis: {categories: ['1']}, yAxis :{title: {text: 'Values'}}, series: [{name: 'a', data: [10]}]};";
            options += sizeDefinition(100, 100);
            options += defaultFontDefinition();
            // No report is passed, so a failure returns the plain stub and no report is marked.
            String result = new Impl(new Parameters(options, 100, 100, null)).render();
            return !errorStub.equals(result);
        } catch (Exception e) {
            return false;
        }
    }

    private static class Impl {
        private final Parameters parameters;

        public Impl(@NotNull Parameters parameters) {
            this.parameters = parameters;
        }

        private int scale() {
            // Only PDF charts under 200000 square pixels get scale 3, e.g. 400x300 = 120000 gives
            // 3, while 500x500 = 250000 gives 1.
            if (parameters.isForPdf() && parameters.getHeight() * parameters.getWidth() < 200000) {
                return 3;
            } else {
                return 1;
            }
        }

        @NotNull
        private String getRenderServerUrl() {
            return "http://" + ChartExporterStartup.getHost() + ":" + ChartExporterStartup.getPort();
        }

        @NotNull
        public String render() {
            // A new client is made for each render, and its connection manager is shut down in the
            // finally block.
            HttpClient httpclient = new DefaultHttpClient();
            HttpPost httppost = new HttpPost(getRenderServerUrl());

            try {
                // Request parameters and other properties.
                StringEntity parameterEntity = new StringEntity(createParameter(), "UTF-8");
                httppost.setEntity(parameterEntity);

                // Execute and get the response.
                HttpResponse response = httpclient.execute(httppost);

                int statusCode = response.getStatusLine().getStatusCode();
                // A non-200 status is logged and falls through to the error stub at the end.
                if (statusCode != 200) {
                    String reasonPhrase = response.getStatusLine().getReasonPhrase();
                    logger.error("Error during chart image generation: " + reasonPhrase + ". Status code: " + statusCode);
                } else {
                    HttpEntity resultEntity = response.getEntity();

                    ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try {
                        resultEntity.writeTo(stream);
                        String base64Value = stream.toString("UTF-8");
                        // The renderer reports failure with a body starting "ERROR:". Any other
                        // body is taken as base64 PNG data and placed in a data URI.
                        return isErrorMessageFromServer(base64Value) ? parameters.errorStub() : wrapToImage("data:image/png;base64," + base64Value);
                    } catch (Exception e) {
                        stream.close();
                        // Errors while reading the body also fall through to the error stub.
                        logger.error("Error during chart image generation." + e);
                    }
                }
            } catch (Exception e) {
                logger.error("Error during chart image generation.", e);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            return parameters.errorStub();
        }

        private boolean isErrorMessageFromServer(@Nullable String valueFromServer) {
            return (valueFromServer == null)
                    // server respond error message in results
                    || (valueFromServer.startsWith("ERROR:"));
        }

        @NotNull
        private String createParameter() {
            int scale = scale();
            // The script is inserted raw, relying on the escaping done earlier. For example, a
            // 400x300 PDF chart gives {"infile":"<script>","constr":"Chart","scale": 3}. With
            // scale 1 the scale entry is left out.
            String result = "{\"infile\":\"" + parameters.getCompleteOptions() + "\""
                    + ",\"constr\":\"Chart\""
                    + ((scale != 1) ? ",\"scale\": " + scale : "")
                    + "}";
            return result;
        }

        @NotNull
        private String wrapToImage(@NotNull String source) {
            // The img is sized to the requested height and width in CSS pixels, whatever scale was
            // sent.
            String style = "style=\"" +
                    "height:" + parameters.getHeight() + "px; " +
                    "width:" + parameters.getWidth() + "px;\"";
            return "<div><img src='" + source + "' " + style + "/></div>";
        }
    }

    @NotNull
    private String verifySizeLimitation(@NotNull HttpServletRequest request, @NotNull String currentResult) {
        String userAgent = request.getHeader("user-agent");
        // IE8 gets a stub instead of results of 32k characters or more.
        if (userAgent != null && userAgent.contains("MSIE 8.0") && currentResult.length() >= 0x8000) {
            return errorTooBigStub();
        }
        return currentResult;
    }

    @NotNull
    public static String defaultFontDefinition() {
        // The Java literal gives \"sans-serif\" in the string, already escaped for the JSON string
        // in createParameter.
        String result = "Highcharts.setOptions({chart: {style: {fontFamily: 'Arial, Helvetica, \\\"sans-serif\\\"'}}});\n";
        return result;
    }

    @NotNull
    public static String sizeDefinition(@Nullable Integer height, @Nullable Integer width) {
        if (height == null) {
            height = defaultHeight;
        }
        if (width == null) {
            width = defaultWidth;
        }
        // For height 300 and width 400, the snippet creates options.chart as {height: 300, width:
        // 400} when absent, or else overwrites both properties on the existing chart.
        String result = "if (options.chart == null){\n"
                + " options.chart = {height: " + height + ", width: " + width + "};\n"
                + "} else {\n"
                + "options.chart.height = " + height + ";\n options.chart.width = " + width + ";\n"
                + "}\n";
        return result;
    }

    @NotNull
    private static String errorTooBigStub() {
        return tooBigStub;
    }
}
