/*
 * Backend for the static Logger, whose methods each forward their arguments unchanged to the
 * matching method here.
 */
package com.cydevia.reina.web.shared.util;

public interface ILoggerDelegate {
    void logStackTrace(String msg);

    void logStackTrace();

    void assertLog(boolean assertCondition, String message);

    void error(String msg, Throwable th);

    void error(String msg);

    void info(String msg, Throwable th);

    void info(String msg);

    void debug(String msg, Throwable th);

    void debug(String msg);

    void setDebugMode(boolean debugMode);
}
