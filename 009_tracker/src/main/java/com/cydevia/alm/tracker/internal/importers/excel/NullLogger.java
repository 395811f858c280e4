/*
 * Provides an ILogger that discards every message. All logging methods do nothing, every level
 * check reports disabled, and the log event and file collections are empty. This lets code that
 * requires a logger run without producing output.
 */
package com.cydevia.alm.tracker.internal.importers.excel;

import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

public class NullLogger implements ILogger {

    public void debug(Object message) { }

    public void debug(Object message, Throwable exception) { }

    public void error(Object message) { }

    public void error(Object message, Throwable exception) { }

    public void fatal(Object message) { }

    public void fatal(Object message, Throwable exception) { }

    /**
     * Returns an immutable empty list, so callers cannot add events to it.
     */
    public List getLogEvents() {
        return Collections.emptyList();
    }

    /**
     * Callers get null here because there is no log file.
     */
    public File getLogFile() {
        return null;
    }

    public Collection getLogFiles() {
        return Collections.emptyList();
    }

    public void info(Object message) { }

    public void info(Object message, Throwable exception) { }

    public boolean isDebugEnabled() {
        return false;
    }

    public boolean isErrorEnabled() {
        return false;
    }

    public boolean isFatalEnabled() {
        return false;
    }

    public boolean isInfoEnabled() {
        return false;
    }

    public boolean isWarnEnabled() {
        return false;
    }

    public void warn(Object message) { }

    public void warn(Object message, Throwable exception) { }

}
