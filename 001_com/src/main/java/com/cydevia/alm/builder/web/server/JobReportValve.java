/*
 * Pipeline valve that streams the log file of the job named by the "jobId" request parameter to
 * the response as UTF-8 plain text. A missing parameter or an unknown job produces an HTML-escaped
 * message instead. invoke never hands the request on to the valve context, so this valve always
 * finishes the response itself.
 */
package com.cydevia.alm.builder.web.server;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.StreamUtils;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.reina.web.js.html.HTMLBuilder;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Reader;

import javax.servlet.http.HttpServletResponse;

import org.apache.jetspeed.pipeline.PipelineException;
import org.apache.jetspeed.pipeline.valve.AbstractValve;
import org.apache.jetspeed.pipeline.valve.ValveContext;
import org.apache.jetspeed.request.RequestContext;

public class JobReportValve extends AbstractValve {

    /**
     * Shared by all requests, and looked up when the class loads.
     */
    private static IJobService jobService=(IJobService)PlatformContext.getPlatform().lookupService(IJobService.class);

    @Override
    public void invoke(RequestContext request, ValveContext context) throws PipelineException {
        HttpServletResponse response=request.getResponse();
        String jobid=request.getRequest().getParameter("jobId");
        if(jobid==null) {
            responseFailure(response, "Job ID was not set");
            return;
        }
        IJob job=jobService.getJobManager().getJob(jobid);
        if(job==null) {
            responseFailure(response, new StringBuilder("Job with ID '").append(jobid).append("' was not found").toString());
            return;
        }
        responseJobLog(response, job);
    }

    /**
     * Writes the reason HTML-escaped and UTF-8 encoded, and wraps any failure in
     * PipelineException. The close inside try plus safeClose in finally makes sure the writer is
     * closed even if printing fails.
     */
    static void responseFailure(HttpServletResponse response, String reason) throws PipelineException {
        response.setContentType("text/html;charset=utf-8");
        PrintWriter out=null;
        try {
            out=new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
            out.print(HTMLBuilder.escape2(reason));
            out.close();
        } catch(Exception e) {
            throw new PipelineException(e);
        } finally {
            StreamUtils.safeClose(out);
        }
    }

    private void responseJobLog(HttpServletResponse response, IJob job) throws PipelineException {
        response.setContentType("text/plain;charset=utf-8");
        PrintWriter out;
        try {
            out=new PrintWriter(new OutputStreamWriter(response.getOutputStream(), "UTF-8"));
        } catch(IOException e) {
            throw new PipelineException(e);
        }
        try {
            // False only when the job has no job unit, and then the failure message is written
            // through a second writer on the same output stream.
            if(!renderReport(job, out)) {
                responseFailure(response, new StringBuilder("Job log not accessible:").append(job.getId()).toString());
            }
        } catch(Exception e) {
            e.printStackTrace();
            throw new PipelineException(e);
        } finally {
            // Closing the writer flushes the copied log and closes the response output stream.
            out.close();
        }
    }
    private boolean renderReport(IJob job, PrintWriter out) throws IOException {
        if(job==null||job.getJobUnit()==null) {
            return false;
        }
        File logFile=job.getJobUnit().getLogger().getLogFile();
        // When there is no log file, nothing is written but true is still returned, so the client
        // gets an empty plain-text response.
        if(logFile!=null&&logFile.isFile()) {
            Reader logReader=new InputStreamReader(new FileInputStream(logFile), "UTF-8");
            try {
                FileHelper.copyReaderToWriter(logReader, out);
                out.flush();
            } finally {
                // Errors while closing are swallowed so they cannot replace an exception raised
                // during the copy.
                try {
                    logReader.close();
                } catch(Exception e) {
                    // close failure is ignored
                }

            }
        }
        return true;
    }
}
