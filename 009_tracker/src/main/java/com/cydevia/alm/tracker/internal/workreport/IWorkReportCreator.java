package com.cydevia.alm.tracker.internal.workreport;

import com.cydevia.alm.tracker.workreport.IWorkReportConfiguration;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;

import java.io.OutputStream;

/**
 * Writes a work report for the given configuration to the supplied output stream.
 */
public interface IWorkReportCreator {

    /**
     * @param progressMonitor A progress monitor to report to for long running tasks
     * @return True if the report was created, false otherwise.
     */
    public boolean createReport(IWorkReportConfiguration reportConfiguration, OutputStream outputStream, ILogger logger, IProgressMonitor progressMonitor);

}
