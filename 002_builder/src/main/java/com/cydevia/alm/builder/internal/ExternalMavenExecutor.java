/*
 * Runs Maven as a separate Java process. execute finds the installation directory in the build
 * properties, builds a classworlds launcher command line from the request's flags, properties and
 * goals, and starts it through JavaRunner. When a local repository is requested, the user settings
 * file is copied to a temporary file with that repository set, and the copy is passed with
 * --settings. Standard output goes through the nested MavenWatcher, which groups lines into
 * messages by their bracketed level prefix, logs them, and keeps the text that follows a
 * build-failure header. After the process ends, execute flushes the watcher and uses that text as
 * the exception message when the exit code is nonzero.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.core.util.process.JavaRunner;
import com.cydevia.core.util.process.ProcessExecutor;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.jobs.ILogEvent;
import com.cydevia.platform.jobs.ILogger;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class ExternalMavenExecutor
    implements IMavenExecutor
{
    /**
     * Combined with the executor name to form the key that holds the Maven home; an executor named
     * "m3" reads "maven.location.m3".
     */
    private static final String BUILD_CONFIG_MAVEN_LOCATION_PREFIX = "maven.location.";
    /**
     * Space-separated options that go to the child JVM, not to Maven.
     */
    private static final String BUILD_CONFIG_MAVEN_EXTRA_JVM_OPTIONS = "maven.extra.jvm.options";
    /**
     * Space-separated arguments passed to Maven ahead of the flags derived from the request.
     */
    private static final String BUILD_CONFIG_MAVEN_EXTRA_OPTIONS = "maven.extra.options";
    
    /**
     * Selects which maven.location.* property gives the installation; it stays fixed for the life
     * of this executor.
     */
    private final String executorName;

    public ExternalMavenExecutor(String executorName)
    {
        this.executorName = executorName;
    }

    /**
     * Builds the command line in a fixed order: launcher system properties, extra JVM options and
     * arguments, the settings file, flags from the request, one -D argument per request property,
     * and the goals last. It then runs the process and turns a nonzero exit code into a
     * GenericBuilderException. It fails before launching if the home directory or its boot
     * subdirectory is missing.
     */
    public void execute(MavenExecutorRequest request)
        throws GenericBuilderException
    {
        ILogger log = request.getLogger();
        String mavenHomeStr = BuildPropertiesHelper.getPropertyValue(request.getProperties(), BUILD_CONFIG_MAVEN_LOCATION_PREFIX + executorName);
        if (mavenHomeStr == null)
        {
            // The message shows the full property name produced by BuildPropertiesHelper, not the
            // short key.
            throw new GenericBuilderException("Unknown external Maven location, property '" + BuildPropertiesHelper.getFullPropertyName(BUILD_CONFIG_MAVEN_LOCATION_PREFIX + executorName) + "' is not defined");
        }
        File mavenHome = new File(mavenHomeStr);
        if (!mavenHome.isDirectory())
        {
            throw new GenericBuilderException("Unable to found Maven installation in " + mavenHome.getAbsolutePath());
        }
        
        JavaRunner runner = new JavaRunner();
        // The boot directory supplies the launcher jars; if it is absent, the directory is treated
        // as a broken installation.
        File mavenBootDir = new File(mavenHome, "boot");
        if (!mavenBootDir.isDirectory())
        {
            throw new GenericBuilderException("Corrupted Maven installation in " + mavenHome.getAbsolutePath());
        }
        // Names are matched case-insensitively, so "classworlds-1.1.jar" and "Classworlds-1.1.JAR"
        // both match, and every match goes on the classpath.
        File[] jars = mavenBootDir.listFiles(new FileFilter() {
            public boolean accept(File pathname)
            {
                String lcName = pathname.getName().toLowerCase();
                if (lcName.startsWith("classworlds-") && lcName.endsWith(".jar"))
                {
                    return true;
                }
                return false;
            }});
        for (File classworldJar : jars)
        {
            runner.addClassPathEntry(classworldJar);
        }
        // The launcher is pointed at bin/m2.conf through classworlds.conf, and maven.home is set
        // alongside it to the same installation root.
        File m2Conf = new File(new File(mavenHome, "bin"), "m2.conf");
        runner.setProperty("classworlds.conf", m2Conf.getAbsolutePath());
        runner.setProperty("maven.home", mavenHome.getAbsolutePath());
        
        runner.setClassName("org.codehaus.classworlds.Launcher");
        
        String addJVMopts = BuildPropertiesHelper.getPropertyValue(request.getProperties(), BUILD_CONFIG_MAVEN_EXTRA_JVM_OPTIONS);
        if (addJVMopts != null)
        {
            // Splits on runs of spaces, so "-Xmx512m  -Xss1m" yields two options. No quoting is
            // honoured, so a single option cannot contain a space.
            for (String opt : addJVMopts.split(" +"))
            {
                runner.addJVMOption(opt, new String[0]);
            }
        }

        String addOpts = BuildPropertiesHelper.getPropertyValue(request.getProperties(), BUILD_CONFIG_MAVEN_EXTRA_OPTIONS);
        if (addOpts != null)
        {
            for (String opt : addOpts.split(" +"))
            {
                runner.addArgument(opt);
            }
        }
        
        if (request.getPluginRegistryPath() != null)
        {
            runner.setProperty("org.apache.maven.user-plugin-registry", request.getPluginRegistryPath().getAbsolutePath());
        }
        // tools.jar is appended to the boot classpath of the child JVM. If it is not found, the
        // build still runs and only a warning is logged.
        if (request.isToolsJarInclusion())
        {
            File toolsJar = MavenRunner.findToolsJar(request.getProperties());
            if (toolsJar == null)
            {
                if (log.isWarnEnabled())
                {
                    log.warn("Unable to find tools.jar - some kinds of compilation may fail");
                }
            }
            else
            {
                if (log.isDebugEnabled())
                {
                    log.debug("Found " + toolsJar);
                }
                runner.addJVMOption("Xbootclasspath/a:" + toolsJar.getAbsolutePath(), new String[0]);
            }
        }
        
        // Returns the user settings path unchanged when no local repository is set, and a
        // temporary copy otherwise. A null result adds no --settings argument.
        File settingsFile = cloneSettingsFileIfNeeded(log, request.getUserSettingsPath(), request.getLocalRepositoryPath());
        if (settingsFile != null)
        {
            runner.addArgument("--settings");
            runner.addArgument(settingsFile.getAbsolutePath());

            if (log.isInfoEnabled())
            {
                log.info("Used settings file: " + settingsFile.getAbsolutePath());
            }
        }
        
        // The same interactive flag later decides whether the runner needs a console.
        if (!request.isInteractive())
        {
            runner.addArgument("--batch-mode");
        }
        if (request.isOffline())
        {
            runner.addArgument("--offline");
        }
        if (!request.isUsePluginRegistry())
        {
            runner.addArgument("--no-plugin-registry");
        }
        
        // Tri-state value: TRUE forces plugin update checks, FALSE suppresses them, and null adds
        // neither flag.
        if (Boolean.TRUE.equals(request.getPluginUpdateOverride()))
        {
            runner.addArgument("--check-plugin-updates");
        }
        else if (Boolean.FALSE.equals(request.getPluginUpdateOverride()))
        {
            runner.addArgument("--no-plugin-updates");
        }
        
        runner.setWorkingDirectory(request.getBaseDir());
        if (!request.isRecursive())
        {
            runner.addArgument("--non-recursive");
        }
        if (request.isReactorActive())
        {
            runner.addArgument("--reactor");
        }
        if (request.getPomFile() != null)
        {
            runner.addArgument("--file");
            try
            {
                runner.addArgument(request.getPomFile().getCanonicalPath());
            }
            catch (IOException e)
            {
                throw new GenericBuilderException("Failed to canonicalize " + request.getPomFile() + ": " + e.getLocalizedMessage(), e);
            }
        }
        if (request.isShowErrors())
        {
            runner.addArgument("--errors");
        }
        // Level 0 maps to --debug and level 3 or above to --quiet; levels 1 and 2 add no flag.
        if (request.getLoggingLevel() == 0)
        {
            runner.addArgument("--debug");
        }
        else if (request.getLoggingLevel() >= 3)
        {
            runner.addArgument("--quiet");
        }
        if (request.isUpdateSnapshots())
        {
            runner.addArgument("--update-snapshots");
        }
        // Unrecognised or null values add no flag, both here and for the checksum policy below.
        if ("fail-at-end".equals(request.getReactorFailureBehaviour()))
        {
            runner.addArgument("--fail-at-end");
        }
        else if ("fail-fast".equals(request.getReactorFailureBehaviour()))
        {
            runner.addArgument("--fail-fast");
        }
        else if ("fail-never".equals(request.getReactorFailureBehaviour()))
        {
            runner.addArgument("--fail-never");
        }
        if ("fail".equals(request.getGlobalChecksumPolicy()))
        {
            runner.addArgument("--strict-checksums");
        }
        else if ("warn".equals(request.getGlobalChecksumPolicy()))
        {
            runner.addArgument("--lax-checksums");
        }
        // Profiles are joined with commas into one argument, so [a, b] becomes "a,b".
        if (!request.getActiveProfiles().isEmpty())
        {
            runner.addArgument("--activate-profiles");
            StringBuilder buf = new StringBuilder();
            for (String profile : request.getActiveProfiles())
            {
                if (buf.length() > 0)
                {
                    buf.append(',');
                }
                buf.append(profile);
            }
            runner.addArgument(buf.toString());
        }
        // Inactive profiles are only reported as a warning; nothing is added to the command line.
        if (!request.getInactiveProfiles().isEmpty())
        {
            if (log.isWarnEnabled())
            {
                log.warn("Profile inactivation is not supported for external Maven execution");
            }
        }
        
        // propertyNames also yields keys from the Properties defaults, so those are passed too;
        // each key becomes one -D argument.
        Properties props = request.getProperties();
        for (Enumeration<String> propertyNames = (Enumeration<String>)props.propertyNames(); propertyNames.hasMoreElements(); )
        {
            String propertyName = propertyNames.nextElement();
            setMavenProperty(runner, propertyName, props.getProperty(propertyName));
        }
        
        // Goals are appended after all options.
        for (String goal : request.getGoals())
        {
            runner.addArgument(goal);
        }

        MavenWatcher watcher = new MavenWatcher(log);
        runner.setWatcher(watcher);
        runner.setConsoleNeeded(request.isInteractive());

        // An IOException from running the process becomes a GenericBuilderException.
        // GenericBuilderExceptions thrown inside this block are not caught here and propagate
        // unchanged.
        try
        {
            int exitCode;
            try
            {
                exitCode = runner.run();
            }
            finally
            {
                // Doing this in finally logs the last buffered output. Because the diagnosis is
                // saved only at flush time, it also makes getDiagnosis include the final failure
                // block before the exit code is checked.
                watcher.flushMessage();
            }
            if (log.isInfoEnabled())
            {
                log.info("Maven returned exit code " + exitCode);
            }
            if (exitCode != 0)
            {
                // When failure text was captured from the output, it replaces the generic
                // exit-code message.
                String diagnosis = watcher.getDiagnosis();
                if (diagnosis != null)
                {
                    throw new GenericBuilderException(diagnosis);
                }
                throw new GenericBuilderException("Maven execution failed with exit code " + exitCode);
            }
        }
        catch (IOException e)
        {
            throw new GenericBuilderException("Failed to run external Maven: " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * When localRepositoryPath is set, parses the user settings file if it exists, or starts from
     * an empty settings root, then sets or replaces its localRepository element with the absolute
     * repository path. The result is written to a new temporary file that is deleted on JVM exit,
     * so the user's own file is left as it was. Any failure while parsing, creating the temporary
     * file or writing becomes a GenericBuilderException.
     */
    private static File cloneSettingsFileIfNeeded(
        ILogger log, 
        File userSettingsPath, 
        File localRepositoryPath)
        throws GenericBuilderException
    {
        if (localRepositoryPath == null)
        {
            return userSettingsPath;
        }

        if (log.isDebugEnabled())
        {
            log.debug("Local repository path: " + localRepositoryPath);
        }

        try
        {
            Document doc;
            Element settingsElem;
            if (userSettingsPath.isFile())
            {
                doc = DOMHelper.parseDocument(userSettingsPath);
                settingsElem = doc.getDocumentElement();
            }
            else
            {
                doc = DOMHelper.createDocument();
                settingsElem = doc.createElement("settings");
                doc.appendChild(settingsElem);
            }
            Element localRepoElem = DOMHelper.getOrCreateChildElement(settingsElem, "localRepository");
            localRepoElem.setTextContent(localRepositoryPath.getAbsolutePath());
            
            File tempFile = File.createTempFile("settings_clone", ".xml");
            tempFile.deleteOnExit();
            
            DOMHelper.writeDocument(doc, tempFile);
            
            return tempFile;
        }
        catch (Exception e)
        {
            throw new GenericBuilderException("Failed to clone " + userSettingsPath.getAbsolutePath() + ": " + e.getLocalizedMessage(), e);
        }
    }

    /**
     * Builds an unquoted "-Dname=value" argument; name "skipTests" with value "true" gives
     * "-DskipTests=true".
     */
    private static void setMavenProperty(JavaRunner runner, String name, String value)
    {
        runner.addArgument("-D" + name + "=" + value);
    }
    
    /**
     * Holds state across lines, so one instance serves one run and must receive lines in output
     * order.
     */
    private static final class MavenWatcher
        implements ProcessExecutor.IProcessWatcher
    {
        private final ILogger log;
        
        public MavenWatcher(ILogger log)
        {
            this.log = log;
        }

        /**
         * Logs the full command, arguments, environment and working directory at info level.
         */
        public void arguments(String cmd, String[] args, String[] envp, File dir)
        {
            if (this.log.isInfoEnabled())
            {
                this.log.info("Executing " + cmd + "\n  -- args " + Arrays.toString(args) + "\n  -- env " + Arrays.toString(envp) + "\n  -- dir " + dir);
            }
        }

        /**
         * Error-stream lines are logged one at a time at error level and bypass the message
         * grouping used for standard output.
         */
        public void error(String line)
        {
            if (log.isErrorEnabled())
            {
                log.error(line);
            }
        }
        
        /**
         * Level of the message currently held in msg; it is reset to INFO after each flush.
         */
        private ILogEvent.LogEventSeverity severity = ILogEvent.LogEventSeverity.SEVERITY_INFO;
        private StringBuilder msg = new StringBuilder();
        /**
         * True only for the single line after a failure header. During that line a new bracketed
         * prefix neither flushes nor changes the level, so the line joins the header's message.
         */
        private boolean waitingForDiagnosis = false;
        /**
         * Makes the first "[INFO] -----" separator after a failure header become an empty line
         * inside the message.
         */
        private boolean ignoreDashLine = false;
        /**
         * Marks the buffered message as failure text to save on its next flush.
         */
        private boolean willBeDiagnosis = false;
        /**
         * While set, each line is flushed as its own message. It is set after an "Executing tasks"
         * line and cleared by download or upload lines and by failure headers.
         */
        private boolean flushSeparateLines = false;
        private String diagnosis = null;

        /**
         * A line with a recognised "[LEVEL]" prefix ends the previous message and starts a new one
         * at that level, with the prefix stripped; other lines are appended to the current
         * message. Trace: "[ERROR] BUILD FAILURE", then "[INFO] ------", then "[INFO] Compilation
         * failure" buffer "BUILD FAILURE\n\nCompilation failure" at ERROR. The next prefixed line
         * flushes that text and saves it as the diagnosis.
         */
        public void output(String line)
        {
            if (this.ignoreDashLine && line.startsWith("[INFO] -----"))
            {
                this.msg.append('\n');
                this.ignoreDashLine = false;
                return;
            }
            // For an unknown level, fromString throws. The line then keeps its prefix and is
            // appended to the current message without a flush.
            if (line.startsWith("["))
            {
                int i = line.indexOf(']');
                if (i > 0)
                {
                    String severityStr = line.substring(1, i).trim();
                    try
                    {
                        if (!this.waitingForDiagnosis)
                        {
                            ILogEvent.LogEventSeverity newSeverity = ILogEvent.LogEventSeverity.fromString(severityStr);
                            flushMessage();
                            this.severity = newSeverity;
                        }
                        
                        // The prefix is stripped even while waiting for the diagnosis, so the
                        // second line of a failure block also loses its prefix.
                        line = line.substring(i + 1).trim();
                        this.flushSeparateLines = "Executing tasks".equals(line);
                    }
                    catch (IllegalArgumentException e)
                    {
                        // bad severity, ignore
                    }
                }
            }
            else
            {
                // Transfer lines start a message of their own, so they are not merged into the
                // preceding output.
                if (line.startsWith("Downloading:") || line.startsWith("Uploading:"))
                {
                    flushMessage();
                    this.flushSeparateLines = false;
                }
            }
            if (this.waitingForDiagnosis)
            {
                this.waitingForDiagnosis = false;
            }
            // The check uses the stripped text, so these headers match whatever level prefix they
            // carried.
            if (line.equals("FATAL ERROR") || line.equals("BUILD ERROR") || line.equals("BUILD FAILURE"))
            {
                this.waitingForDiagnosis = true;
                this.willBeDiagnosis = true;
                this.ignoreDashLine = true;
                this.flushSeparateLines = false;
            }
            if (this.msg.length() > 0)
            {
                this.msg.append('\n');
            }
            this.msg.append(line);
            // In separate-lines mode every line is logged at once, including the "Executing tasks"
            // line itself.
            if (this.flushSeparateLines)
            {
                flushMessage();
            }
        }

        /**
         * Logs the buffered text at its level if that level is enabled, saving it first as the
         * diagnosis when flagged. An empty buffer does nothing, so a second call in a row logs
         * nothing.
         */
        public void flushMessage()
        {
            if (this.msg.length() > 0)
            {
                if (this.willBeDiagnosis)
                {
                    this.willBeDiagnosis = false;
                    this.diagnosis = this.msg.toString();
                }
                if (this.severity == ILogEvent.LogEventSeverity.SEVERITY_DEBUG)
                {
                    if (log.isDebugEnabled())
                    {
                        log.debug(msg);
                    }
                }
                else if (this.severity == ILogEvent.LogEventSeverity.SEVERITY_INFO)
                {
                    if (log.isInfoEnabled())
                    {
                        log.info(msg);
                    }
                }
                else if (this.severity == ILogEvent.LogEventSeverity.SEVERITY_WARN)
                {
                    if (log.isWarnEnabled())
                    {
                        log.warn(msg);
                    }
                }
                else if (this.severity == ILogEvent.LogEventSeverity.SEVERITY_ERROR)
                {
                    if (log.isErrorEnabled())
                    {
                        log.error(msg);
                    }
                }
                else if (this.severity == ILogEvent.LogEventSeverity.SEVERITY_FATAL)
                {
                    if (log.isFatalEnabled())
                    {
                        log.fatal(msg);
                    }
                }
                this.severity = ILogEvent.LogEventSeverity.SEVERITY_INFO;
                this.msg = new StringBuilder();
            }
        }
        
        /**
         * Returns the most recently saved failure text, or null if no failure header appeared in
         * the output.
         */
        public String getDiagnosis()
        {
            return diagnosis;
        }
    }
}
