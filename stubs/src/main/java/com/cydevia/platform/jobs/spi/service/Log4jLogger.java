// Stand-in for the host's job logger that writes to a log4j logger (it keeps no events or files of its own).
package com.cydevia.platform.jobs.spi.service;

import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

public class Log4jLogger implements ILogger {

    private final Logger logger;

    public Log4jLogger(Logger logger) {
        this.logger = logger;
    }

    public void debug(Object message) {
        logger.debug(message);
    }

    public void debug(Object message, Throwable exception) {
        logger.debug(message, exception);
    }

    public void info(Object message) {
        logger.info(message);
    }

    public void info(Object message, Throwable exception) {
        logger.info(message, exception);
    }

    public void warn(Object message) {
        logger.warn(message);
    }

    public void warn(Object message, Throwable exception) {
        logger.warn(message, exception);
    }

    public void error(Object message) {
        logger.error(message);
    }

    public void error(Object message, Throwable exception) {
        logger.error(message, exception);
    }

    public void fatal(Object message) {
        logger.fatal(message);
    }

    public void fatal(Object message, Throwable exception) {
        logger.fatal(message, exception);
    }

    public boolean isDebugEnabled() {
        return logger.isDebugEnabled();
    }

    public boolean isInfoEnabled() {
        return logger.isInfoEnabled();
    }

    public boolean isWarnEnabled() {
        return logger.isEnabledFor(Level.WARN);
    }

    public boolean isErrorEnabled() {
        return logger.isEnabledFor(Level.ERROR);
    }

    public boolean isFatalEnabled() {
        return logger.isEnabledFor(Level.FATAL);
    }

    /** None: the events go to log4j. */
    public List getLogEvents() {
        return Collections.emptyList();
    }

    /** None: the events go to log4j. */
    public File getLogFile() {
        return null;
    }

    public Collection getLogFiles() {
        return Collections.emptyList();
    }
}
