// Stand-in for the host platform's job log event.
package com.cydevia.platform.jobs;

public interface ILogEvent {

    enum LogEventSeverity {
        SEVERITY_DEBUG, SEVERITY_INFO, SEVERITY_WARN, SEVERITY_ERROR, SEVERITY_FATAL
    }

    LogEventSeverity getSeverity();

    String getMessage();

    Throwable getException();

    long getTime();
}
