/*
 * Progress monitor that only logs: the start of a task, each subtask name and completion go to the
 * log at info level. Work amounts and task renames are ignored, isCanceled always returns false,
 * and setCanceled has no effect.
 */
package com.cydevia.alm.tracker.internal.baseline;

import com.cydevia.platform.jobs.IProgressMonitor;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;

public class LoggingProgressMonitor implements IProgressMonitor {

    @NotNull
    private static final Logger log = Logger.getLogger(LoggingProgressMonitor.class);

    @Override
    public void beginTask(String name, int totalWork) {
        log.info("Begin task: " + name);
    }

    @Override
    public void done() {
        log.info("Done task");
    }

    @Override
    public boolean isCanceled() {
        return false;
    }

    public void setCanceled(boolean value) {
    }

    @Override
    public void setTaskName(String name) {
    }

    @Override
    public void subTask(String name) {
        log.info("Subtask: " + name);
    }

    @Override
    public void worked(int work) {
    }
}
