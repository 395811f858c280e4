/*
 * Runs a Maven build inside the current JVM through the Maven Embedder, changing thread and system
 * state for the duration of one request. execute sets system properties, builds a class loader
 * (optionally with tools.jar), publishes it through MavenPlatform, the thread context class loader
 * and the embedder, and redirects thread output into two line-buffered logging streams. It then
 * starts the embedder, reads the POM and runs the goals. The nested classes adapt Maven's logger,
 * event monitor and transfer listener callbacks onto the request's ILogger. The finally blocks
 * stop the embedder only if it started, then undo the thread-level changes and the user-settings
 * property.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.core.util.IDisposable;
import com.cydevia.core.util.ThreadOutputRedirector;
import com.cydevia.core.util.classloading.BundleActivatorClassLoader;
import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.HashMap;

import org.apache.maven.embedder.MavenEmbedder;
import org.apache.maven.embedder.MavenEmbedderException;
import org.apache.maven.embedder.MavenEmbedderLogger;
import org.apache.maven.monitor.event.EventMonitor;
import org.apache.maven.project.MavenProject;
import org.apache.maven.wagon.events.TransferEvent;
import org.apache.maven.wagon.events.TransferListener;
import org.apache.maven.wagon.resource.Resource;

/**
 * {@link EmbeddedMavenExecutor} executes Maven requests by calling the Maven Embedder API.
 * <p>
 * This class is intended for internal use for the builder.
 */
public class EmbeddedMavenExecutor implements IMavenExecutor {

    /**
     * The executor name
     */
    public static final String EXECUTOR_NAME = "embedded";

    /**
     * {@inheritDoc}
     */
    @Override
    public void execute(MavenExecutorRequest request) throws GenericBuilderException {
        ILogger log = request.getLogger();
        // The context class loader and the user-settings property are captured before anything
        // changes, so the finally block can put them back; a null original means the property is
        // cleared afterwards.
        ClassLoader origClassLoader = Thread.currentThread().getContextClassLoader();
        String origUserSettings = System.getProperty("org.apache.maven.user-settings");

        if (request.getPluginRegistryPath() != null) {
            System.setProperty("org.apache.maven.user-plugin-registry", request.getPluginRegistryPath().getAbsolutePath());
        }

        // Standard output lines are logged at info level and error output lines at error level;
        // both streams are flushed by dispose in the finally block.
        LoggingOutputStream outStream = new LoggingOutputStream(log, false);
        LoggingOutputStream errStream = new LoggingOutputStream(log, true);

        MavenEmbedder embedder = new MavenEmbedder();
        // Guards stop(), so a failure before or inside start() never calls stop on an embedder
        // that did not start.
        boolean embedderStarted = false;
        try {
            // A stray "version" system property interferes with the build, so it is removed
            if (System.getProperty("version") != null) {
                if (log.isDebugEnabled()) {
                    log.debug("INTERNAL BUG: system property \"version\" is set to " + System.getProperty("version"));
                }
                System.getProperties().remove("version");
            }

            // The parent starts as this class's loader; when tools.jar is wanted and javac's Main
            // class cannot be loaded from that loader, a URLClassLoader over the found tools.jar
            // is layered on top.
            ClassLoader parent = getClass().getClassLoader();

            if (request.isToolsJarInclusion() && !isToolsJarInClassloader(parent)) {
                File toolsJar = MavenRunner.findToolsJar(request.getProperties());

                // A missing tools.jar only produces a warning; the build still runs.
                if (toolsJar == null) {
                    if (log.isWarnEnabled()) {
                        log.warn("Unable to find tools.jar - some kinds of compilation may fail");
                    }
                }
                else {
                    if (log.isDebugEnabled()) {
                        log.debug("Found " + toolsJar);
                    }
                    parent = new URLClassLoader(new URL[] { toolsJar.toURL() }, parent);
                }
            }

            // The same loader is handed to MavenPlatform, the thread and the embedder, and every
            // requested bundle is activated on it before the embedder starts.
            BundleActivatorClassLoader classLoader = new BundleActivatorClassLoader(parent);
            MavenPlatform.setThreadBundleActivator(classLoader);
            // The context data is copied into a new map, so later changes to the request's map are
            // not seen during the build; null stays null.
            MavenPlatform.setContextData(request.getContextData() != null ? new HashMap<String, Object>(request.getContextData()) : null);
            Thread.currentThread().setContextClassLoader(classLoader);

            embedder.setClassLoader(classLoader);
            for (String activeBundle : request.getActiveBundles()) {
                classLoader.activateBundle(activeBundle);
            }

            DelegatingMavenEmbeddedLogger logger = new DelegatingMavenEmbeddedLogger(log);
            embedder.setLogger(logger);

            // Redirection is installed before start(), so output written while the embedder starts
            // and builds reaches the logger.
            ThreadOutputRedirector.getInstance().install(outStream, errStream);
            // Maven 2.0.4's embedder reads its settings when started: the user settings file is
            // named by this system property, the local repository comes from the settings.
            if (request.getUserSettingsPath() != null) {
                // This must be set before start(), because the embedder reads the settings then.
                System.setProperty("org.apache.maven.user-settings", request.getUserSettingsPath().getAbsolutePath());
            }
            embedder.setInteractiveMode(request.isInteractive());
            embedder.setOffline(request.isOffline());
            embedder.setGlobalChecksumPolicy(request.getGlobalChecksumPolicy());
            embedder.start();
            // Set only after start() returns normally.
            embedderStarted = true;

            EventMonitor eventMonitor = new DelegatingEventMonitor(log);
            TransferListener transferListener = new DelegatingTransferMonitor(log);

            MavenProject project = embedder.readProject(request.getPomFile().getCanonicalFile());
            embedder.execute(project, request.getGoals(), eventMonitor, transferListener, request.getProperties(), request.getBaseDir());

        }
        catch (Throwable e) {
            // Any Throwable, Errors included, is wrapped with its localized message and kept as
            // the cause.
            throw new GenericBuilderException(e.getLocalizedMessage(), e);
        }
        finally {
            try {
                if (embedderStarted) {
                    embedder.stop();
                }
            }
            catch (MavenEmbedderException e) {
                // Because this is thrown from a finally block, a failure to stop replaces any
                // exception from the build; the inner finally still runs.
                throw new GenericBuilderException(e.getLocalizedMessage(), e);
            }
            finally {
                // dispose logs any trailing partial line that had no newline.
                outStream.dispose();
                errStream.dispose();
                MavenPlatform.setThreadBundleActivator(null);
                MavenPlatform.setContextData(null);
                ThreadOutputRedirector.getInstance().uninstall();
                Thread.currentThread().setContextClassLoader(origClassLoader);
                if (origUserSettings != null) {
                    System.setProperty("org.apache.maven.user-settings", origUserSettings);
                }
                else {
                    System.clearProperty("org.apache.maven.user-settings");
                }
            }
        }
    }

    /**
     * Forwards Maven's log calls to the ILogger, except that the "FATAL ERROR", "BUILD ERROR" and
     * "BUILD FAILURE" headlines are held back and merged with the diagnosis that follows them.
     */
    private static class DelegatingMavenEmbeddedLogger implements MavenEmbedderLogger {
        ILogger logger;

        public DelegatingMavenEmbeddedLogger(ILogger logger) {
            this.logger = logger;
        }

        @Override
        public void debug(String msg) {
            logger.debug(msg);
        }

        @Override
        public void debug(String msg, Throwable t) {
            logger.debug(msg, t);
        }

        @Override
        public void info(String msg) {
            // Example: error("BUILD FAILURE") sets the flag; following info lines starting with
            // "-----" are dropped, and the first other line, say "Compilation failure", is logged
            // at error level as "BUILD FAILURE", a blank line, then "Compilation failure". A FATAL
            // ERROR headline goes to fatal instead. A null message also ends the wait.
            if (waitingForDiagnosis) {
                if (msg == null || !msg.startsWith("-----")) {
                    msg = errorMessage + "\n\n" + msg;
                    waitingForDiagnosis = false;
                    if (isFatalError) {
                        logger.fatal(msg);
                    }
                    else {
                        logger.error(msg);
                    }
                }
            }
            else {
                logger.info(msg);
            }
        }

        @Override
        public void info(String msg, Throwable t) {
            logger.info(msg, t);
        }

        @Override
        public void warn(String msg) {
            logger.warn(msg);
        }

        @Override
        public void warn(String msg, Throwable t) {
            logger.warn(msg, t);
        }

        @Override
        public void fatalError(String msg) {
            logger.fatal(msg);
        }

        @Override
        public void fatalError(String msg, Throwable t) {
            logger.fatal(msg, t);
        }

        /**
         * State shared between error(String) and info(String): whether a headline is pending,
         * whether it was the fatal one, and its text.
         */
        boolean       waitingForDiagnosis = false;
        boolean       isFatalError        = false;
        String        errorMessage        = null;

        @Override
        public void error(String msg) {
            // Only these exact three strings are held back; any other message, null included, goes
            // straight to error.
            if ((msg != null) && (msg.equals("FATAL ERROR") || msg.equals("BUILD ERROR") || msg.equals("BUILD FAILURE"))) {
                waitingForDiagnosis = true;
                errorMessage = msg;
                isFatalError = msg.equals("FATAL ERROR");

            }
            else {
                logger.error(msg);
            }
        }

        @Override
        public void error(String msg, Throwable t) {
            logger.error(msg, t);
        }

        @Override
        public boolean isDebugEnabled() {
            return logger.isDebugEnabled();
        }

        @Override
        public boolean isInfoEnabled() {
            return logger.isInfoEnabled();
        }

        @Override
        public boolean isWarnEnabled() {
            return logger.isWarnEnabled();
        }

        @Override
        public boolean isErrorEnabled() {
            return logger.isErrorEnabled();
        }

        @Override
        public boolean isFatalErrorEnabled() {
            return logger.isFatalEnabled();
        }

        /**
         * The threshold is only stored and returned; the level checks above ask the ILogger and do
         * not use it.
         */
        private int threshold = 0;

        @Override
        public void setThreshold(int threshold) {
            this.threshold = threshold;
        }

        @Override
        public int getThreshold() {
            return threshold;
        }
    }

    /**
     * Logs the target of each "mojo-execute" start event at info level, giving one line per mojo
     * run; all other events are ignored.
     */
    private static class DelegatingEventMonitor implements EventMonitor {
        private ILogger logger;

        public DelegatingEventMonitor(ILogger logger) {
            this.logger = logger;
        }

        @Override
        public void startEvent(String eventName, String target, long timestamp) {
            if ("mojo-execute".equals(eventName)) {
                logger.info(target);
            }
        }

        @Override
        public void endEvent(String eventName, String target, long timestamp) {
            // No-op
        }

        @Override
        public void errorEvent(String eventName, String target, long timestamp, Throwable cause) {
            // No-op
        }
    }

    /**
     * Turns Wagon transfer events into log lines, with upload or download wording chosen by
     * request type.
     */
    private static class DelegatingTransferMonitor implements TransferListener {
        private ILogger logger;

        public DelegatingTransferMonitor(ILogger logger) {
            this.logger = logger;
        }

        private String getTransferMessage(TransferEvent e, String dlMsg, String ulMsg) {
            // PUT requests use the upload text; any other request type uses the download text.
            String message = e.getRequestType() == TransferEvent.REQUEST_PUT ? ulMsg : dlMsg;
            String url = e.getWagon().getRepository().getUrl();
            String len = "";
            Resource res = e.getResource();
            if (res != null) {
                long contentLength = res.getContentLength();
                if (contentLength != -1) {
                    // Sizes from 1024 bytes up are shown in whole kilobytes by integer division:
                    // 2500 bytes gives 2500 / 1024 = 2, so " (2K)", while 512 gives " (512b)". A
                    // length of -1 adds no suffix.
                    len = contentLength >= 1024 ? (contentLength / 1024) + "K" : contentLength + "b";
                    len = " (" + len + ")";
                }
            }

            // For example "Downloading <repository url>/<resource name> (2K)".
            return message + " " + url + "/" + e.getResource().getName() + len;
        }

        private void logTransferEvent(TransferEvent e, String dlMsg, String ulMsg, boolean isError) {

            String msg = getTransferMessage(e, dlMsg, ulMsg);

            if (isError) {
                if (logger.isErrorEnabled()) {
                    // The event's exception, if any, is passed along with the message.
                    logger.error(msg, e.getException());
                }
            }
            else {
                if (logger.isInfoEnabled()) {
                    logger.info(msg, e.getException());
                }
            }
        }

        @Override
        public void transferInitiated(TransferEvent e) {
            logTransferEvent(e, "Trying to download", "Trying to upload", false);
        }

        @Override
        public void transferStarted(TransferEvent e) {
            logTransferEvent(e, "Downloading", "Uploading", false);
        }

        /**
         * Progress callbacks are ignored, so individual chunks produce no log lines.
         */
        @Override
        public void transferProgress(TransferEvent e, byte[] data, int length) {

        }

        @Override
        public void transferCompleted(TransferEvent e) {
            logTransferEvent(e, "Finished downloading", "Finished uploading", false);
        }

        @Override
        public void transferError(TransferEvent e) {
            logTransferEvent(e, "Failed downloading", "Failed uploading", true);
        }

        @Override
        public void debug(String msg) {
            if (logger.isDebugEnabled()) {
                logger.debug(msg);
            }
        }
    }

    /**
     * Loading javac's Main class through the given loader tells whether tools.jar is already
     * reachable; only ClassNotFoundException counts as absent.
     */
    private boolean isToolsJarInClassloader(ClassLoader cl) {
        try {
            Class.forName("com.sun.tools.javac.Main", true, cl);
        }
        catch (ClassNotFoundException e) {
            return false;
        }
        return true;
    }

    /**
     * Collects written bytes into lines and logs each completed line. The buffer is not
     * synchronized for concurrent writers beyond StringBuffer's own per-call locking.
     */
    private final static class LoggingOutputStream extends OutputStream implements IDisposable {
        private final ILogger logger;
        private final boolean errorStream;

        public LoggingOutputStream(ILogger logger, boolean errorStream) {
            this.logger = logger;
            this.errorStream = errorStream;
        }

        private StringBuffer buf = new StringBuffer();

        @Override
        public void write(int b) throws IOException {
            // A newline ends a line and carriage returns are dropped, so "a\r\nb\n" logs "a" and
            // then "b"; an empty line logs an empty string.
            if (b == '\n') {
                logBuffer();
            }
            else if (b != '\r') {
                buf.append((char) b);
            }
        }

        @Override
        public void dispose() {
            // Only a non-empty buffer is logged, so a stream that ended with a newline logs
            // nothing more.
            if (buf.length() > 0) {
                logBuffer();
            }
        }

        private void logBuffer() {
            if (errorStream) {
                if (logger.isErrorEnabled()) {
                    logger.error(buf.toString());
                }
            }
            else {
                if (logger.isInfoEnabled()) {
                    logger.info(buf.toString());
                }
            }
            // The buffer is cleared even when the level is disabled, so suppressed lines are
            // discarded rather than carried into the next line.
            buf.setLength(0);
        }
    }

}
