package com.cydevia.alm.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cydevia.alm.server.util.HighchartRenderer;
import com.cydevia.alm.ui.server.GWTServlet;
import com.cydevia.reina.web.shared.localization.Localization;
import com.google.gson.JsonParser;

import java.io.File;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * Part 001's server side at the start: its plug-in, Guice module, page layouters and rendering provider, the chart export
 * server (the stand-in program, blank images) and the SCSS compiler of its style sheets.
 */
public class Part001Test {

    private static final List<String> logged = new ArrayList<>();

    @BeforeClass
    public static void start() throws Exception {
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("com.cydevia.highchartExportServer.port", String.valueOf(socket.getLocalPort()));
        }
        System.setProperty(Part001.CHART_EXPORTER_HOME, "../stubs/phantomjs");
        Logger.getLogger(Part001.class).addAppender(new AppenderSkeleton() {
            @Override
            protected void append(LoggingEvent event) {
                logged.add(event.getRenderedMessage());
            }

            @Override
            public void close() {
            }

            @Override
            public boolean requiresLayout() {
                return false;
            }
        });
        TrackerServerFixture.start("alm-part001");
    }

    @Test
    public void logListsWhatPart001Registers() {
        String log = String.join("\n", logged);
        for (String line : new String[] { "started plug-in com.cydevia.alm.ui", "registered Guice module UIModule",
                "registered persistence listener WorkItemActivityCreator", "registered persistence listener RevisionActivityCreator",
                "registered job state listener JobActivityCreator", "started ServerStartup", "started ChartExporterStartup" }) {
            assertTrue(log, log.contains(line));
        }
    }

    @Test
    public void chartExportServerAnswersWithBlankImages() throws Exception {
        HighchartRenderer renderer = new HighchartRenderer();
        for (int i = 0; i < 60 && !renderer.testConnection(); i++) {
            Thread.sleep(500);
        }
        String chart = renderer.generateChart(new HighchartRenderer.Parameters("{series: [{data: [1, 2]}]}", 50, 80, null), null);
        assertTrue(chart, chart.startsWith("<div><img src='data:image/png;base64,iVBORw0KGgo"));
    }

    /**
     * The charts' texts (here the messages for keys the server has no text for, which quote the key) stay whole strings
     * in the lang script, and that script stays whole in the JSON request to the export server.
     */
    @Test
    public void chartTextsWithQuotesStayStrings() {
        String script = HighchartRenderer.Parameters.getLocalization();
        String lang = script.substring(script.indexOf("lang:") + "lang:".length(), script.lastIndexOf("});"));
        assertEquals(Localization.getString("highcharts.loading"), JsonParser.parseString(lang).getAsJsonObject().get("loading").getAsString());
        String options = new HighchartRenderer.Parameters("{}", 50, 80, null).getCompleteOptions();
        assertTrue(options, JsonParser.parseString("\"" + options + "\"").getAsString().contains(script.trim()));
    }

    @Test
    public void compilesAStyleSheetForItsPermutation() throws Exception {
        File styleSheets = new File(System.getProperty("alm.data"), "bundles/com.cydevia.alm.ui/war/gwt/cydevia");
        styleSheets.mkdirs();
        Files.write(new File(styleSheets, "portal.scss").toPath(),
                "$base: 4px;\n.box { margin: $base * 2; @if $isChrome { color: red; } @else { color: blue; } }\n".getBytes(StandardCharsets.UTF_8));
        String css = GWTServlet.getCssFileContent("war/gwt/cydevia/portal.css").replaceAll("\\s+", " ");
        assertTrue(css, css.contains(".box { margin: 8px; color: blue; }"));
    }
}
