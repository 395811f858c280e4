package com.cydevia.alm.checker;

import com.cydevia.platform.context.IContext;
import com.cydevia.platform.jobs.ILogger;

import java.util.List;

/**
 * Interface to be implemented by classes which should check some conditions somewhere. A typical application of that
 * view is that for example check whether document contains spelling error or whether some fields are not empty.
 */
public interface IChecker {

    /**
     * Returns true if the checker needs to run in the given scope.
     * @param scope scope in which the checker should run
     */
    public boolean isApplicable(IContext scope);

    /**
     * This method is called to execute a checker in the given scope.
     * @param scope scope in which the action should be applied
     * @param logger the logger to which the execution should be logged
     * @return the list of messages created in result of check, empty list if no messages were created
     */
    public List check(IContext scope, ILogger logger);

    /**
     * This is immutable message created by checker in case something is found.
     */
    public static class Message {
        /**
         * Information message is created by checker typically to if something is OK.
         */
        public static final int SEVERITY_INFO = 0;
        /**
         * Warning message is created by checkers to notify user about something which is not OK and should be changed
         * but which is not so bad to fail.
         */
        public static final int SEVERITY_WARN = 1;
        /**
         * Error message is created by checkers to notify user that something is not OK and must be fixed.
         */
        public static final int SEVERITY_ERROR = 2;

        /**
         * Fields have no setters, so a message never changes after construction; subject and hint
         * may be null.
         */
        private int severity;
        private String subject;
        private String hint;

        /**
         * Constructs checker message with given severity, subject and optionally hint.
         * @param severity severity as one of <code>SEVERITY_...</code> constants
         * @param subject short description of the problem or information
         * @param hint optionally additional information explaining and/or fixing the problem
         */
        public Message(int severity, String subject, String hint) {
            // Only 0 to 2 are accepted, so getSeverityName never reaches its null branch for a
            // constructed message.
            if (severity < SEVERITY_INFO || severity > SEVERITY_ERROR) {
                throw new IllegalArgumentException("illegal severity: " + severity);
            }
            this.severity = severity;
            this.subject = subject;
            this.hint = hint;
        }

        /**
         * @return severity of the message as one of <code>SEVERITY_...</code> constants
         */
        public int getSeverity() {
            return severity;
        }

        /**
         * @return true if message severity is {@link #SEVERITY_INFO}
         */
        public boolean isInfo() {
            return severity == SEVERITY_INFO;
        }

        /**
         * @return true if message severity is {@link #SEVERITY_WARN}
         */
        public boolean isWarn() {
            return severity == SEVERITY_WARN;
        }

        /**
         * @return true if message severity is {@link #SEVERITY_ERROR}
         */
        public boolean isError() {
            return severity == SEVERITY_ERROR;
        }

        /**
         * @return short description of the problem
         */
        public String getSubject() {
            return subject;
        }

        /**
         * @return optional additional information which explains and/or fixes the problem
         */
        public String getHint() {
            return hint;
        }

        /**
         * @return same as <code>isInfo() ? "INFO" : isWarn() ? "WARN" : isError() ? "ERROR" : null</code>
         */
        public String getSeverityName() {
            // Exactly one of isInfo, isWarn and isError is true for any constructed message,
            // because the constructor range-checks severity.
            switch (severity) {
            case SEVERITY_INFO:
                return "INFO";
            case SEVERITY_WARN:
                return "WARN";
            case SEVERITY_ERROR:
                return "ERROR";
            default:
                return null;
            }
        }
    }
}
