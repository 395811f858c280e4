/*
 * Serves a build's report as HTML from a Jetspeed pipeline valve. invoke reads the buildURI
 * request parameter, parses it and loads the build through the shared data service. A missing
 * parameter, a URI that cannot be parsed, or a URI that resolves to no build gets a failure
 * response through JobReportValve.responseFailure, and the request stops there. Otherwise the
 * valve's own BuildJobReporter writes the report into the response.
 */
package com.cydevia.alm.builder.web.server;

import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.subterra.base.SubterraURI;

import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.net.URISyntaxException;

import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.pipeline.valve.AbstractValve;
import org.apache.jetspeed.pipeline.valve.ValveContext;
import org.apache.jetspeed.request.RequestContext;
import org.apache.log4j.Logger;

public class BuildReportValve extends AbstractValve {

    private static Logger log = Logger.getLogger(BuildReportValve.class);
    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);
    private BuildJobReporter buildJobReporter = new BuildJobReporter();

    public BuildReportValve() {
    }

    public void invoke(RequestContext request, ValveContext context) throws PipelineException {
        HttpServletResponse response = request.getResponse();
        String uri = request.getRequest().getParameter("buildURI");

        if (uri == null) {
            JobReportValve.responseFailure(response, "Build uri not set");
            return;
        }
        SubterraURI buildURI;
        try {
            buildURI = SubterraURI.getSubterraURI(uri);
        } catch (URISyntaxException e) {
            JobReportValve.responseFailure(response, "Invalid build uri :" + uri
                    + " " + e.getLocalizedMessage());
            return;
        }
        IBuild build = (IBuild)dataService.getInstance(buildURI);
        if (build == null) {
            JobReportValve.responseFailure(response, "Build not found:" + buildURI);
            return;
        }
        responseBuildLog(response, build);
    }

    /**
     * The content type is set before the writer is opened, and the writer encodes in UTF-8 to
     * match the declared charset. Any rendering failure is logged and rethrown as
     * PipelineException. The writer is closed in the finally block on both the success and failure
     * paths.
     */
    private void responseBuildLog(HttpServletResponse response, IBuild build) throws PipelineException {
         response.setContentType("text/html;charset=utf-8");
         PrintWriter pwout = null;
         try {
             pwout = new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
             buildJobReporter.renderReport(build, pwout);
         } catch (Exception e) {
             log.error("Failed to render build report", e);
             throw new PipelineException(e);
         } finally {
             StreamUtils.safeClose(pwout);
         }        
    }
}
