// Stand-in for the host platform's job log: keeps the events, writes them to the job's log file and to log4j; a child job's events go to its parent's log too.
package com.cydevia.platform.jobs.internal;

import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class JobLogger implements ILogger {

    private final Logger log4j;
    private final File logFile;
    private final List<ILogEvent> events = new ArrayList<>();

    /** The log of the parent job, which also gets this log's events (null for a root job). */
    private final JobLogger parent;

    /** logFile may be null: then events are only kept and passed to log4j. */
    public JobLogger(String category, File logFile) {
        this(category, logFile, null);
    }

    /** The log of a child job: its events also go to the parent job's log. */
    public JobLogger(String category, File logFile, JobLogger parent) {
        this.log4j = Logger.getLogger(category);
        this.logFile = logFile;
        this.parent = parent;
        if (logFile != null) {
            logFile.getParentFile().mkdirs();
        }
    }

    private void add(final ILogEvent.LogEventSeverity severity, Level level, Object message, final Throwable exception) {
        final String text = String.valueOf(message);
        final long time = System.currentTimeMillis();
        ILogEvent event = new ILogEvent() {
            @Override
            public LogEventSeverity getSeverity() {
                return severity;
            }

            @Override
            public Object getMessage() {
                return message;
            }

            @Override
            public Throwable getException() {
                return exception;
            }

            @Override
            public long getTime() {
                return time;
            }
        };
        record(event, level);
        log4j.log(level, text, exception);
    }

    /** Keeps the event and writes it to the log file, and so does the parent job's log. */
    private void record(ILogEvent event, Level level) {
        synchronized (events) {
            events.add(event);
            if (logFile != null) {
                try (PrintWriter out = new PrintWriter(new FileWriter(logFile, true))) {
                    out.println(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS").format(new Date(event.getTime())) + " " + level + " " + event.getMessage());
                    if (event.getException() != null) {
                        event.getException().printStackTrace(out);
                    }
                } catch (IOException e) {
                    log4j.warn("Cannot write job log " + logFile, e);
                }
            }
        }
        if (parent != null) {
            parent.record(event, level);
        }
    }

    @Override
    public void debug(Object message) {
        add(ILogEvent.LogEventSeverity.SEVERITY_DEBUG, Level.DEBUG, message, null);
    }

    @Override
    public void debug(Object message, Throwable exception) {
        add(ILogEvent.LogEventSeverity.SEVERITY_DEBUG, Level.DEBUG, message, exception);
    }

    @Override
    public void info(Object message) {
        add(ILogEvent.LogEventSeverity.SEVERITY_INFO, Level.INFO, message, null);
    }

    @Override
    public void info(Object message, Throwable exception) {
        add(ILogEvent.LogEventSeverity.SEVERITY_INFO, Level.INFO, message, exception);
    }

    @Override
    public void warn(Object message) {
        add(ILogEvent.LogEventSeverity.SEVERITY_WARN, Level.WARN, message, null);
    }

    @Override
    public void warn(Object message, Throwable exception) {
        add(ILogEvent.LogEventSeverity.SEVERITY_WARN, Level.WARN, message, exception);
    }

    @Override
    public void error(Object message) {
        add(ILogEvent.LogEventSeverity.SEVERITY_ERROR, Level.ERROR, message, null);
    }

    @Override
    public void error(Object message, Throwable exception) {
        add(ILogEvent.LogEventSeverity.SEVERITY_ERROR, Level.ERROR, message, exception);
    }

    @Override
    public void fatal(Object message) {
        add(ILogEvent.LogEventSeverity.SEVERITY_FATAL, Level.FATAL, message, null);
    }

    @Override
    public void fatal(Object message, Throwable exception) {
        add(ILogEvent.LogEventSeverity.SEVERITY_FATAL, Level.FATAL, message, exception);
    }

    @Override
    public boolean isDebugEnabled() {
        return true;
    }

    @Override
    public boolean isInfoEnabled() {
        return true;
    }

    @Override
    public boolean isWarnEnabled() {
        return true;
    }

    @Override
    public boolean isErrorEnabled() {
        return true;
    }

    @Override
    public boolean isFatalEnabled() {
        return true;
    }

    @Override
    public List getLogEvents() {
        synchronized (events) {
            return new ArrayList<>(events);
        }
    }

    @Override
    public File getLogFile() {
        return logFile;
    }

    @Override
    public Collection getLogFiles() {
        return logFile != null ? Collections.singletonList(logFile) : Collections.emptyList();
    }
}
