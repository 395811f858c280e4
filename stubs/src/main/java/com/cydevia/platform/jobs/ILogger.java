// Stand-in for the host platform's job logger.
package com.cydevia.platform.jobs;

import java.io.File;
import java.util.Collection;
import java.util.List;

public interface ILogger {

    void debug(Object message);

    void debug(Object message, Throwable exception);

    void info(Object message);

    void info(Object message, Throwable exception);

    void warn(Object message);

    void warn(Object message, Throwable exception);

    void error(Object message);

    void error(Object message, Throwable exception);

    void fatal(Object message);

    void fatal(Object message, Throwable exception);

    boolean isDebugEnabled();

    boolean isInfoEnabled();

    boolean isWarnEnabled();

    boolean isErrorEnabled();

    boolean isFatalEnabled();

    List getLogEvents();

    File getLogFile();

    Collection getLogFiles();
}
