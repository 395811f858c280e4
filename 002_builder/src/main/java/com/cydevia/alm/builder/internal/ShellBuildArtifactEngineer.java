/*
 * Turns a "shell" build artifact into an exec task for the Maven Ant plugin. During amendment, the
 * executable, arguments and working folder are read from the artifact's XML configuration and
 * stored as type-specific values, and the executable is registered as an aggregation resource.
 * fillAntPluginConfiguration later reads those values back. It writes an exec element whose
 * program path is resolved against the local checkout and whose output goes to a temporary file in
 * a target folder beside the executable. Every build property becomes an environment variable, and
 * Windows batch files are run through cmd /c.
 */
package com.cydevia.alm.builder.internal;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.spi.AbstractNonMavenBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.alm.builder.spi.IBuildArtifactEngineer;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IPreparedBuildArtifact;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;
import java.util.Properties;

import org.codehaus.plexus.util.xml.Xpp3Dom;
import org.w3c.dom.Element;

public class ShellBuildArtifactEngineer extends AbstractNonMavenBuildArtifactEngineer {

    public static final String BUILD_ARTIFACT_TYPE = "shell";

    /**
     * Build property whose value, when set, is appended to the command line after the configured
     * arguments.
     */
    private static final String BUILD_CONFIG_EXEC_ARGS = "exec.args";

    /**
     * Keys under which configuration values are stored during amendment and read back when the Ant
     * task is built; both sides must use the same names.
     */
    private static final String DATA_KEY_EXECUTABLE = "executable";
    private static final String DATA_KEY_ARGUMENTS = "arguments";
    private static final String DATA_KEY_WORKDIR = "workdir";

    private static final String ELEM_EXECUTABLE = "executable";
    private static final String ELEM_ARGUMENTS = "arguments";
    private static final String ELEM_WORKDIR = "workdir";

    private final static String WINDOWS_BATCH_FILE_SUFFIX = ".bat";
    private final static String WINDOWS_CMD_PROG = "cmd";
    private final static String WINDOWS_CMD_ARGS = "/c";

    @Override
    protected void amendBuildArtifactInternal(final IBuildArtifactEngineer.IEngineeringContext context)
            throws GenericBuilderException {
        IPreparedBuildArtifact artifact = context.getPreparedBuildArtifact();

        String executable = null;
        String arguments = null;
        String workdir = null;
        Element config = artifact.getConfiguration();
        if (config != null) {
            // Only executable is mandatory; arguments and workdir may stay null and are stored as
            // such.
            executable = DOMHelper.getElementValue(config, ELEM_EXECUTABLE, executable);
            arguments = DOMHelper.getElementValue(config, ELEM_ARGUMENTS, arguments);
            workdir = DOMHelper.getElementValue(config, ELEM_WORKDIR, workdir);
        }
        if (executable == null) {
            throw new GenericBuilderException("Required build artifact configuration 'executable' is missing");
        }

        // The configured path is relative to the sources, for example "scripts/build.sh", and is
        // turned into a location for a single-file aggregation resource.
        ILocation relExecutableLocation = Location.getLocation(executable);
        artifact.addAggregationResource(createSingleFileDeploymentDefinitionForAggregation(relExecutableLocation));

        artifact.setTypeSpecificValue(DATA_KEY_EXECUTABLE, executable);
        artifact.setTypeSpecificValue(DATA_KEY_ARGUMENTS, arguments);
        artifact.setTypeSpecificValue(DATA_KEY_WORKDIR, workdir);
    }

    /**
     * Detects Windows by a case-insensitive substring match on os.name; an unset property counts
     * as not Windows.
     */
    private boolean isOnWindows() {
    	if (System.getProperty("os.name","").toLowerCase().indexOf("windows")>-1) {
    		return true;
    	} else {
    		return false;
    	}
    }

    @Override
    protected void fillAntPluginConfiguration(
            final IBuildArtifactEngineer.IEngineeringContext context,
            String buildDescriptorName, String calculationDescriptorName, File localDir, Xpp3Dom antPluginConfig)
                    throws GenericBuilderException {
        IContextualBuildArtifact artifact = context.getContextualBuildArtifact();
        String executableStr = artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_EXECUTABLE);
        // Stored paths use '/' and are converted to the platform separator before being resolved
        // against the checkout folder, so "bin/run.bat" becomes bin\run.bat on Windows.
        File executable = new File(localDir, executableStr.replace('/', File.separatorChar));

        final Xpp3Dom antPluginConfig_tasks = new Xpp3Dom("tasks");
        antPluginConfig.addChild(antPluginConfig_tasks);
        final Xpp3Dom antPluginConfig_tasks_exec = new Xpp3Dom("exec");
        antPluginConfig_tasks.addChild(antPluginConfig_tasks_exec);
        // Under Win if it's a batch file (*.bat) use "cmd" as "executable" and the batch in args
    	boolean isWinBatch = isOnWindows() && executableStr.toLowerCase().endsWith(WINDOWS_BATCH_FILE_SUFFIX);
        // For a Windows batch file the program is cmd, and the script path is supplied later as an
        // argument after /c. Otherwise the absolute executable path is run directly.
        antPluginConfig_tasks_exec.setAttribute("executable", isWinBatch ? WINDOWS_CMD_PROG : executable.getAbsolutePath());
        // Ant's exec fails the build both on a non-zero exit code and when the program cannot be
        // started, and it inherits the current environment instead of starting from an empty one.
        antPluginConfig_tasks_exec.setAttribute("failonerror", "true");
        antPluginConfig_tasks_exec.setAttribute("failifexecutionfails", "true");
        antPluginConfig_tasks_exec.setAttribute("newenvironment", "false");
        // Lets Ant resolve the program name, including along the PATH, which the bare cmd name
        // relies on.
        antPluginConfig_tasks_exec.setAttribute("resolveexecutable","true");
        antPluginConfig_tasks_exec.setAttribute("searchpath","true");

        String workdirStr = artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_WORKDIR);
        if (workdirStr != null) {
            // The working folder is taken relative to the checkout folder. When it is unset, no
            // dir attribute is written and Ant uses its default.
            File workdir = new File(localDir, workdirStr);
            antPluginConfig_tasks_exec.setAttribute("dir", workdir.getAbsolutePath());
        }

        File outputFile;
        try {
            // The target folder sits beside the executable because getPOMFileFolder returns the
            // executable's parent. createTempFile gives each run a unique name such as
            // exec_output123.tmp.
            File targetDir = new File(
                    getPOMFileFolder(context, buildDescriptorName,
                            calculationDescriptorName, localDir),
                            "target");
            targetDir.mkdirs();
            // create the output file inside "target"
            outputFile = File.createTempFile("exec_output", null, targetDir);
        } catch (IOException e) {
            throw new GenericBuilderException(e);
        }

        antPluginConfig_tasks_exec.setAttribute("output", outputFile.getAbsolutePath());
        // Registered with the context so the captured output can be picked up after the build.
        context.registerOutputFile(outputFile);

        // Argument order matters: /c and the script come first, then the configured arguments,
        // then the exec.args property value.
        if (isWinBatch) {
            appendArgLine(antPluginConfig_tasks_exec,WINDOWS_CMD_ARGS);
            appendArgValue(antPluginConfig_tasks_exec, executable.getAbsolutePath());
        }
        
        String arguments = artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_ARGUMENTS);
        if (arguments != null) {
            // Ant splits a line argument on whitespace, whereas the script path above is passed as
            // a single value so a path with spaces stays intact.
            appendArgLine(antPluginConfig_tasks_exec,arguments);
        }

        String propsArguments = getPropertyValue(BuildPropertiesHelper.getFullPropertyName(BUILD_CONFIG_EXEC_ARGS), null, artifact);
        if (propsArguments != null) {
            appendArgLine(antPluginConfig_tasks_exec,propsArguments);
        }
        // Each build property is exported as an environment variable of the same name.
        Properties props = BuildPropertiesHelper.getProperties(artifact);

        for (final Iterator iter = props.entrySet().iterator(); iter.hasNext();) {
            final Map.Entry entry = (Map.Entry) iter.next();
            final String propName = (String) entry.getKey();
            final String propValue = (String) entry.getValue();
            final Xpp3Dom antPluginConfig_tasks_env = new Xpp3Dom("env");
            antPluginConfig_tasks_exec.addChild(antPluginConfig_tasks_env);
            antPluginConfig_tasks_env.setAttribute("key", propName);
            antPluginConfig_tasks_env.setAttribute("value", propValue);
        }
    }

    private void appendArgLine(Xpp3Dom elem,String arg) {
        Xpp3Dom argElem = new Xpp3Dom("arg");
        elem.addChild(argElem);
        argElem.setAttribute("line",arg);
    }
    
    private void appendArgValue(Xpp3Dom elem,String arg) {
        Xpp3Dom argElem = new Xpp3Dom("arg");
        elem.addChild(argElem);
        argElem.setAttribute("value",arg);
    }

    @Override
    protected String getBuildArtifactType() {
        return BUILD_ARTIFACT_TYPE;
    }

    @Override
    protected File getPOMFileFolder(final IBuildArtifactEngineer.IEngineeringContext context,String buildDescriptorName,String calculationDescriptorName,File localDir) throws GenericBuilderException {
        IContextualBuildArtifact artifact = context.getContextualBuildArtifact();
        // Returns the folder containing the executable, which serves as the base for the target
        // output folder.
        String antFile = artifact.getBuildArtifact().getTypeSpecificValue(DATA_KEY_EXECUTABLE);
        antFile = antFile.replace('/', File.separatorChar);
        return (new File(localDir, antFile)).getParentFile();
    }

    @Override
    protected boolean requiresAntPlugin() {
        return true;
    }
}
