/*
 * Base class for export commands that keeps the logger, configuration and output stream handed in
 * through the setters and leaves execute and getResult to subclasses. These protected fields stay
 * null until their setters are called.
 */
package com.cydevia.alm.tracker.exporter;

import com.cydevia.platform.jobs.ILogger;

import java.io.OutputStream;

public abstract class AbstractExportCommand implements IExportCommand {
    protected ILogger log;

    protected IExportConfiguration config;

    protected OutputStream out;

    public void setLogger(ILogger log) {
        this.log = log;
    }

    public void setConfiguration(IExportConfiguration config) {
        this.config = config;
    }

    public void setOutputStream(OutputStream out) {
        this.out = out;
    }
}
