// Stand-in for the host platform's job log event.
package com.cydevia.platform.jobs;

public interface ILogEvent {

    enum LogEventSeverity {
        SEVERITY_DEBUG, SEVERITY_INFO, SEVERITY_WARN, SEVERITY_ERROR, SEVERITY_FATAL;

        /** The name the severity is stored under (its constant's name). */
        public String getName() {
            return name();
        }

        /** The severity of the stored name (any case); fails for an unknown one. */
        public static LogEventSeverity fromString(String s) {
            for (LogEventSeverity severity : values()) {
                if (severity.name().equalsIgnoreCase(s)) {
                    return severity;
                }
            }
            throw new IllegalArgumentException("Unknown severity " + s);
        }
    }

    LogEventSeverity getSeverity();

    /** The object logged (a text, or e.g. a status event of a build). */
    Object getMessage();

    Throwable getException();

    long getTime();
}
