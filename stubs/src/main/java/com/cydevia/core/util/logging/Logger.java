// Stand-in for the host's logger, handing on to log4j.
package com.cydevia.core.util.logging;

public final class Logger {

    private final org.apache.log4j.Logger log;

    private Logger(org.apache.log4j.Logger log) {
        this.log = log;
    }

    /** The logger of the object's class (or of the class itself). */
    public static Logger getLogger(Object owner) {
        Class<?> c = owner instanceof Class ? (Class<?>) owner : owner.getClass();
        return new Logger(org.apache.log4j.Logger.getLogger(c));
    }

    public void error(Object message) {
        log.error(message);
    }

    public void error(Object message, Throwable t) {
        log.error(message, t);
    }

    public void warn(Object message) {
        log.warn(message);
    }

    public void info(Object message) {
        log.info(message);
    }

    public void debug(Object message) {
        log.debug(message);
    }

    public void warn(Object message, Throwable t) {
        log.warn(message, t);
    }

    public boolean isDebugEnabled() {
        return log.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return log.isInfoEnabled();
    }

    public void debug(Object message, Throwable t) {
        log.debug(message, t);
    }

    public boolean isWarnEnabled() {
        return log.isEnabledFor(org.apache.log4j.Level.WARN);
    }

    public boolean isErrorEnabled() {
        return log.isEnabledFor(org.apache.log4j.Level.ERROR);
    }
}
