/*
 * Static logging front end that hands each call to one shared delegate. While delegate is null,
 * every call is silently ignored, so messages sent before it is set are lost rather than queued.
 */
package com.cydevia.reina.web.shared.util;

public class Logger {
    /**
     * Public and reassignable, so whichever delegate is stored last receives all later calls. A
     * setDebugMode call made before any delegate is set has no effect.
     */
    public static ILoggerDelegate delegate;

    public static void logStackTrace(String msg) {
        if (delegate != null) {
            delegate.logStackTrace(msg);
        }
    }

    public static void logStackTrace() {
        if (delegate != null) {
            delegate.logStackTrace();
        }
    }

    /**
     * The condition is passed through rather than checked here, so without a delegate a false
     * condition goes unreported.
     */
    public static void assertLog(boolean assertCondition, String message) {
        if (delegate != null) {
            delegate.assertLog(assertCondition, message);
        }
    }

    public static void error(String msg, Throwable th) {
        if (delegate != null) {
            delegate.error(msg, th);
        }
    }

    public static void error(String msg) {
        if (delegate != null) {
            delegate.error(msg);
        }
    }

    public static void info(String msg, Throwable th) {
        if (delegate != null) {
            delegate.info(msg, th);
        }
    }

    public static void info(String msg) {
        if (delegate != null) {
            delegate.info(msg);
        }
    }

    public static void debug(String msg, Throwable th) {
        if (delegate != null) {
            delegate.debug(msg, th);
        }
    }

    public static void debug(String msg) {
        if (delegate != null) {
            delegate.debug(msg);
        }
    }

    public static void setDebugMode(boolean debugMode) {
        if (delegate != null) {
            delegate.setDebugMode(debugMode);
        }
    }
}
