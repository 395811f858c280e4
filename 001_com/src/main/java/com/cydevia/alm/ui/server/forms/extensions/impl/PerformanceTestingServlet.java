/*
 * Serves a performance-testing chart page over HTTP. Each GET or POST request has its width,
 * height, test case, query and the two baseline-duration parameters read into a
 * PerformanceTestsExtensionData. That data and the injected database service go to a new
 * PerformanceTestingChartGenerator, which writes the page to the response. The database service is
 * filled in by Guice member injection inside the constructor, so it is set before any request
 * reaches doGet.
 */
package com.cydevia.alm.ui.server.forms.extensions.impl;

import com.google.inject.Inject;
import com.cydevia.alm.ui.client.forms.extensions.PerformanceTestsExtensionData;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.subterra.index.IDb;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class PerformanceTestingServlet extends HttpServlet {
    public static final String WIDTH = "width";
    public static final String HEIGHT = "height";
    public static final String TESTCASE = "testcase";
    public static final String TESTRUN = "testrun";
    public static final String QUERY = "query";
    public static final String CATEGOTY_TESTRUN_LABEL = "testcaseLabel";
    public static final String CATEGORY_REFERENCE_TESTRUN = "testrunLabel";
    public static final String BASELINE_DURATION_FIELD = "baselineDurationFieldId";
    public static final String ADJUSTED_BASELINE_DURATION_FIELD = "adjustedBaselineDurationFieldId";
    private static final long serialVersionUID = 1L;
    /**
     * Set through setDB when the constructor runs member injection, and then passed to every chart
     * generator this servlet creates.
     */
    private IDb dbService;

    public PerformanceTestingServlet() {
        // The servlet container builds this object through the no-argument constructor, so Guice
        // cannot inject through a constructor here; injectMembers calls the @Inject setter
        // instead.
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setDB(IDb dbService) {
        this.dbService = dbService;
    }

    protected void doGet(final HttpServletRequest req, final HttpServletResponse resp) throws IOException {
        PerformanceTestsExtensionData data = createData(req);
        PerformanceTestingChartGenerator generator = new PerformanceTestingChartGenerator(dbService, data);
        generator.generatePage(resp);
    }

    private PerformanceTestsExtensionData createData(HttpServletRequest req) {
        PerformanceTestsExtensionData data = new PerformanceTestsExtensionData();
        // No check is made here, so a missing parameter leaves testcase null.
        data.testcase = req.getParameter(TESTCASE);
        try {
            // Integer.parseInt throws NumberFormatException for null as well as for bad text, so
            // an absent or non-numeric height such as "abc" falls back to 200.
            data.height = Integer.parseInt(req.getParameter(HEIGHT));
        } catch (NumberFormatException e) {
            data.height = 200; // default height
        }
        try {
            // A missing or unparsable width leaves the field at whatever value a new data object
            // starts with.
            data.width = Integer.parseInt(req.getParameter(WIDTH));
        } catch (NumberFormatException e) {
            // width stays unset
        }
        data.query = req.getParameter(QUERY);
        try {
            // Double.parseDouble(null) throws NullPointerException rather than
            // NumberFormatException, hence the broad catch. Both values share one try, so if the
            // baseline parses but the adjusted value fails, the baseline is kept and the adjusted
            // value stays unset.
            data.baselineDuration = Double.parseDouble(req.getParameter(BASELINE_DURATION_FIELD));
            data.adjustedBaselineDuration = Double.parseDouble(req.getParameter(ADJUSTED_BASELINE_DURATION_FIELD));
        } catch (Exception e) {
            // baseline values are optional
        }
        return data;
    }

    @Override
    protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // POST is routed to the same handler, so a form submission produces the same chart as a
        // GET with those parameters.
        doGet(req, resp);
    }

}
