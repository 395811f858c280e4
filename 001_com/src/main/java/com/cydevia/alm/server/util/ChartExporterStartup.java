package com.cydevia.alm.server.util;

import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.eclipse.BundleHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.shutdown.IShutdownService;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.log4j.Logger;
import org.apache.log4j.Priority;
import org.jetbrains.annotations.NotNull;

public final class ChartExporterStartup {
    private static final String defaultHostName = "127.0.0.1";
    private static final String defaultPort = "34567";
    static final Logger log = Logger.getLogger(ChartExporterStartup.class);

    public ChartExporterStartup() {
        // Any value other than "true" leaves the renderer unstarted and registers no shutdown
        // hook.
        if ("true".equals(System.getProperty("com.cydevia.highchartExportServer.autoStart", "true"))) {
            // Runs on its own thread because createSubProcess sleeps 30 seconds before its
            // connection test, so the constructor returns at once.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    createSubProcess();
                }
            }).start();
            addShutdownHook();
        }
    }

    private void addShutdownHook() {
        Runnable shutDownHook = new Runnable() {
            @Override
            public void run() {
                // Clearing currentProcess before destroy tells the watcher thread in
                // createSubProcess that this exit was requested, so it neither logs an error nor
                // restarts.
                if (currentProcess != null) {
                    Process process = currentProcess;
                    currentProcess = null;
                    log.debug("Shutdown hook: chart renderer will be stopped.");
                    process.destroy();
                    log.debug("Shutdown hook: chart renderer was stopped.");
                }
            }
        };
        IShutdownService shutdownService = (IShutdownService) PlatformContext.getPlatform().lookupService(IShutdownService.class);
        shutdownService.registerShutdownHook(shutDownHook);
    }

    @NotNull
    public static String getPort() {
        // Kept as a string because it is only joined into the command line and the render URL.
        return System.getProperty("com.cydevia.highchartExportServer.port", defaultPort);
    }

    @NotNull
    public static String getHost() {
        return System.getProperty("com.cydevia.highchartExportServer.host", defaultHostName);
    }

    /**
     * Instance initializers run before the constructor body, so these are set before the starting
     * thread reads them; they stay fixed for this instance.
     */
    private final String hostName = getHost();
    private final String port = getPort();

    private Process currentProcess;
    private String chartExporterHome;
    private boolean isRestartRequired;

    private void createSubProcess() {
        try {
            // Reset so that each new process must pass its own connection test before another
            // automatic restart is allowed.
            isRestartRequired = false;
            final Process process = startNewProcess();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        process.waitFor();
                        // Null here means the shutdown hook stopped the process on purpose.
                        if (currentProcess != null) {
                            log.error("Chart renderer was stoped by some reason. Exit code=" + process.exitValue());
                            // A process that dies before its 30-second test has passed is logged
                            // but not restarted.
                            if (isRestartRequired) {
                                Thread.sleep(1000);
                                createSubProcess();
                            }
                        }
                    } catch (InterruptedException e) {
                    }
                }
            }).start();
            // Each stream is drained on its own thread, so the subprocess does not block on a full
            // output pipe.
            logOutput(process.getErrorStream(), Priority.ERROR);
            logOutput(process.getInputStream(), Priority.INFO);
            Thread.sleep(30000);
            // Test server availability; automatic restarts are enabled only after a successful test.
            HighchartRenderer testerRenderer = new HighchartRenderer();
            // testConnection renders a small fixed chart and is true unless the result is the
            // error stub.
            if (!testerRenderer.testConnection()) {
                log.error("Chart renderer was started, but it is not accesible.");
            } else {
                isRestartRequired = true;
            }
        } catch (Exception e) {
            log.error("Chart renderer was not able to start", e);
        }
    }

    private void logOutput(@NotNull final InputStream stream, @NotNull final Priority level) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String line = null;
                    BufferedReader input = new BufferedReader(new InputStreamReader(stream));
                    try {
                        // The loop ends when the stream closes, which happens when the process
                        // exits.
                        while ((line = input.readLine()) != null) {
                            log.log(level, "Subprocesses stream says: " + line);
                        }
                    } finally {
                        input.close();
                    }
                } catch (IOException e) {
                    // ignore
                }
            }
        }).start();
    }

    /**
     * Starts the renderer subprocess in its own temporary working directory,
     * since the subprocess can generate temporary files during its work.
     */
    @NotNull
    private synchronized Process startNewProcess() throws IOException {
        File tmpDirectory = FileHelper.createTempDir("cydeviaPhantomJsSubprocess", null, null);
        // The command is <home>phantomjs[.exe] <home>highcharts-convert.js -host <host> -port
        // <port>. A null environment means the subprocess inherits this JVM's environment. Storing
        // the process in currentProcess makes it the one the shutdown hook destroys.
        currentProcess = Runtime.getRuntime().exec(new String[] { getConverterFileName(), getConverterScriptName(), "-host", hostName, "-port", port },
                null, tmpDirectory);
        log.debug("Chart renderer subprocess was started.");
        return currentProcess;
    }

    @NotNull
    private String getBinaryFileName() {
        // Matches any OS name containing "win" in lower case, e.g. "Windows 10" gives
        // "phantomjs.exe".
        return System.getProperty("os.name").toLowerCase().indexOf("win") > -1 ? "phantomjs.exe" : "phantomjs";
    }

    @NotNull
    private String getConverterFileName() throws IOException {
        return getChartExporterHome() + getBinaryFileName();
    }

    @NotNull
    private String getConverterScriptName() throws IOException {
        return getChartExporterHome() + "highcharts-convert.js";
    }

    /**
     * Resolved once and cached: the system property first, then the phantomjs folder of the
     * com.cydevia.alm.ui bundle. The result always ends in a separator so file names can be
     * appended directly.
     */
    @NotNull
    private String getChartExporterHome() throws IOException {
        if (chartExporterHome == null) {
            chartExporterHome = System.getProperty("com.cydevia.highchartExportServer.home", null);
            if (chartExporterHome == null) {
                chartExporterHome = new File(BundleHelper.getPath("com.cydevia.alm.ui", "phantomjs")).getCanonicalPath();
            }
            // For example, "/opt/renderer" becomes "/opt/renderer/", so getConverterScriptName
            // yields "/opt/renderer/highcharts-convert.js".
            if (!chartExporterHome.endsWith(File.separator)) {
                chartExporterHome += File.separator;
            }
        }
        return chartExporterHome;
    }
}
