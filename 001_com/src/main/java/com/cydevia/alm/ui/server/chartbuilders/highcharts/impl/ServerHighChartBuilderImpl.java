/*
 * Renders a Highcharts chart on the server as a PNG embedded in HTML. render fixes the chart size,
 * generates the chart script and hands both to Impl. Impl POSTs a JSON request to the export
 * server found through ChartExporterStartup. On success it writes an img tag with a base64 data
 * URI into the parent builder; otherwise it writes an error stub. When a report has been set
 * through setReport, each error stub also calls reportFailed on it.
 */
package com.cydevia.alm.ui.server.chartbuilders.highcharts.impl;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.cydevia.alm.server.util.ChartExporterStartup;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.HighChartBuilderImpl;
import com.cydevia.alm.shared.api.utils.charts.highcharts.impl.serialization.JavaScriptFactory;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.shared.api.utils.html.HtmlTagBuilder;
import com.cydevia.alm.shared.api.utils.links.HtmlLinkFactory;
import com.cydevia.alm.tracker.web.internal.server.PdfExportChartReport;
import com.cydevia.reina.web.shared.localization.Localization;

import java.io.ByteArrayOutputStream;
import java.util.LinkedHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ServerHighChartBuilderImpl extends HighChartBuilderImpl implements PdfExportChartReport.Provider {

    private static final Logger logger = Logger.getLogger(ServerHighChartBuilderImpl.class);

    /**
     * May stay null; it is read only when an error stub is rendered.
     */
    private PdfExportChartReport report;

    public ServerHighChartBuilderImpl(@NotNull UiContext uiCtx, @NotNull JavaScriptFactory script) {
        super(uiCtx, script);
    }

    @Override
    public void render(@NotNull HtmlContentBuilder parentBuilder, @NotNull Integer height, @Nullable Integer width) {
        // Server rendering produces an image of fixed pixel size, so a missing width is rejected
        // before any request is made.
        if (width == null) {
            throw new IllegalArgumentException("Width is required parameter for server side generation");
        }
        // The size is applied to the chart options before the script is generated from them.
        chart().height(height).width(width);
        new Impl(parentBuilder, height, width, generateScript(null, height, width)).render();
    }

    @Override
    public void setReport(@Nullable PdfExportChartReport report) {
        this.report = report;
    }

    private class Impl {

        @NotNull
        private final HtmlContentBuilder builder;
        private final int height;
        private final int width;
        @NotNull
        private final String javascript;

        public Impl(@NotNull HtmlContentBuilder builder, int height, int width, @NotNull String javascript) {
            super();
            this.builder = builder;
            this.height = height;
            this.width = width;
            this.javascript = javascript;
        }

        /**
         * Small charts are requested at triple resolution. For example, 600x400 = 240000 pixels,
         * which is below 400000, so the scale is 3; 800x600 = 480000 pixels, so the scale is 1.
         */
        private int scale() {
            if (height * width < 400 * 1000) {
                return 3;
            }
            return 1;
        }

        @NotNull
        private String getRenderServerUrl() {
            // The export server is addressed by plain http, host and port only, with no path.
            return new StringBuilder().append("http://").append(ChartExporterStartup.getHost()).append(":").append(ChartExporterStartup.getPort()).toString();
        }

        public void render() {
            // A new client is created for each render, and its connection manager is shut down in
            // the finally block below.
            HttpClient httpclient = new DefaultHttpClient();
            final HttpPost httppost = new HttpPost(getRenderServerUrl());
            try {
                final StringEntity parameterEntity = new StringEntity(createParameter(), "UTF-8");
                httppost.setEntity(parameterEntity);
                final HttpResponse execute = httpclient.execute(httppost);
                final int statusCode = execute.getStatusLine().getStatusCode();
                // A non-200 status is only logged, and control falls through to the error stub at
                // the end.
                if (statusCode != 200) {
                    final String reasonPhrase = execute.getStatusLine().getReasonPhrase();
                    logger.error(new StringBuilder().append("Error during chart image generation: ").append(reasonPhrase).append(". Status code: ").append(statusCode).toString());
                } else {
                    final HttpEntity resultEntity = execute.getEntity();
                    final ByteArrayOutputStream stream = new ByteArrayOutputStream();
                    try {
                        resultEntity.writeTo(stream);
                        final String base64Value = stream.toString("UTF-8");
                        // A body starting with "ERROR:" is the export server's failure text rather
                        // than base64 image data.
                        if (isErrorMessageFromServer(base64Value)) {
                            renderErrorStub();
                        } else {
                            wrapToImage(base64Value);
                        }
                        // Returning here skips the trailing renderErrorStub, so the stub appears
                        // only on failure paths; the finally block still runs.
                        return;
                    } catch (Exception error) {
                        stream.close();
                        logger.error(new StringBuilder().append("Error during chart image generation.").append(error).toString());
                    }
                }
            } catch (Exception error) {
                logger.error("Error during chart image generation.", error);
            } finally {
                httpclient.getConnectionManager().shutdown();
            }
            // Reached after a non-200 status, after a read failure, or after any exception from
            // the request.
            renderErrorStub();
        }

        private boolean isErrorMessageFromServer(@Nullable String valueFromServer) {
            if (valueFromServer == null || valueFromServer.startsWith("ERROR:")) {
                return true;
            }
            return false;
        }

        @NotNull
        private String createParameter() {
            final int scale = scale();
            // LinkedHashMap keeps infile, constr and scale in insertion order in the JSON.
            final LinkedHashMap<String, Object> content = new LinkedHashMap<String, Object>();
            content.put("infile", javascript);
            content.put("constr", "Chart");
            if (scale != 1) {
                // The scale key is sent only for values other than 1, and it is sent as a string.
                content.put("scale", Integer.toString(scale));
            }
            final Gson gson = new GsonBuilder().disableHtmlEscaping().setPrettyPrinting().create();
            return gson.toJson(content);
        }

        private void wrapToImage(@NotNull String value) {
            value = new StringBuilder().append("data:image/png;base64,").append(value).toString();
            // The displayed size is pinned to the requested height and width, so an image rendered
            // at scale 3 still shows at chart size.
            final String style = new StringBuilder().append("style=\"height:").append(height).append("px; width:").append(width).append("px;\"").toString();
            builder.html(new StringBuilder().append("<div style=\"text-align: center;\"><img src='").append(value).append("' ").append(style).append("/></div>").toString());

        }

        private void renderErrorStub() {
            // The report is told about the failure before the placeholder markup is written.
            if (report != null) {
                report.reportFailed();
            }
            // The stub is two divs: a placeholder image, then the localized error message.
            HtmlTagBuilder div = builder.tag().div();
            div.append().tag().img().attributes().src(HtmlLinkFactory.fromEncodedUrl("/cydevia/ria/images/unexportable_content_chartRenderer.png"));
            div.finished();
            div = builder.tag().div();
            div.append().text(Localization.getString("highchartExporter.errorStub"));
            div.finished();
        }
    }

}
