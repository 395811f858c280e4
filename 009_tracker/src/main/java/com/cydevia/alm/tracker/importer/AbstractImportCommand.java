package com.cydevia.alm.tracker.importer;

import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;

/**
 * Base for import commands; the setters only store references, so callers must set them before
 * execute runs.
 */
public abstract class AbstractImportCommand implements IImportCommand {
    /**
     * All three fields stay null until their setters run; nothing in this class checks them.
     */
    protected ILogger log;

    protected IProgressMonitor progress;

    protected IImportConfiguration config;

    public void setLogger(ILogger log) {
        this.log = log;
    }

    public void setProgressMonitor(IProgressMonitor progress) {
        this.progress = progress;
    }

    public void setImportConfiguration(IImportConfiguration config) {
        this.config = config;
    }
}
