/*
 * Build extender that, when the build artifact's "xUnit.import.enabled" property is true, imports
 * xUnit results through a single XUnitProcessor. processTestResults collects existing report
 * directories, resolved against each build artifact's local POM folder, from all artifacts.
 * createXUnitProcessor then configures the processor from the build's own artifact properties:
 * project, ID prefix, defect limits, templates, grouping, regexes and fields. The processor runs
 * with a progress monitor that does nothing, and its status is logged as an error or as info. The
 * project service must be injected first, because the default project ID is resolved every time a
 * processor is created.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.spi.BuildPropertiesHelper;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.alm.builder.spi.IContextualBuildArtifact;
import com.cydevia.alm.builder.spi.IContextualBuildArtifactRepository;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

public class XUnitBuildExtender implements IBuildExtender {

    /**
     * All settings share the "xUnit.import." prefix. Enabled defaults to false and singleTestRun
     * to true; the report path defaults to target/surefire-reports under the POM's folder.
     */
    private static final String PROP_PREFIX = "xUnit.import.";
    private static final String PROP_ENABLED = PROP_PREFIX + "enabled";
    private static final String PROP_SINGLE_TEST_RUN = PROP_PREFIX + "singleTestRun";
    private static final String DEFAULT_PATH = "target" + File.separator + "surefire-reports";

    /**
     * Set through the setter before execute. It is used on every run, because the default project
     * ID is evaluated before the project property is read.
     */
    private IProjectService projectService;

    public void setProjectService(IProjectService projectService) {
        this.projectService = projectService;
    }

    @Override
    public void execute(IExtenderContext context) {
        if (!isEnabled(context)) {
            context.getLogger().info("xUnit build extender is disabled");
            return;
        }
        context.getLogger().info("xUnit build extender is enabled");
        processTestResults(context);
    }

    @Override
    public void postExecute(IExtenderContext context) {
        // DO nothing
    }

    /**
     * The enabled flag is read only from the build's own artifact, not from each module artifact.
     */
    private boolean isEnabled(IExtenderContext context) {
        IContextualBuildArtifactRepository ctxRepo = context.getContextualBuildArtifactRepository();
        IBuildArtifact buildArtifact = context.getBuild().getBuildArtifact();
        IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(buildArtifact);

        // Boolean.valueOf is true only for "true" in any letter case; any other text, such as
        // "yes", disables the import.
        return Boolean.valueOf(getProperty(PROP_ENABLED, Boolean.toString(false), ctxArtifact));
    }

    private boolean isSingleTestRun(IExtenderContext context) {
        IContextualBuildArtifactRepository ctxRepo = context.getContextualBuildArtifactRepository();
        IBuildArtifact buildArtifact = context.getBuild().getBuildArtifact();
        IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(buildArtifact);

        return Boolean.valueOf(getProperty(PROP_SINGLE_TEST_RUN, Boolean.toString(true), ctxArtifact));
    }

    /**
     * Reloads the artifact's properties on every call, so each setting read below fetches them
     * again.
     */
    private String getProperty(String name, String defaultValue, IContextualBuildArtifact ctxArtifact) {
        Properties properties = BuildPropertiesHelper.getProperties(ctxArtifact);

        return BuildPropertiesHelper.getPropertyValue(properties, name, defaultValue);
    }

    /**
     * Checks the fully qualified property name, so a setter is called only when a property is
     * present and the processor keeps its own defaults otherwise.
     */
    private boolean existsProperty(String name, IContextualBuildArtifact ctxArtifact) {
        Properties properties = BuildPropertiesHelper.getProperties(ctxArtifact);
        String fullName = BuildPropertiesHelper.getFullPropertyName(name);

        return properties.containsKey(fullName);
    }

    private String getXUnitProcessorParam(String param, String defaultValue, IContextualBuildArtifact ctxArtifact) {
        return getProperty(getPropertyFromXUnitParam(param), defaultValue, ctxArtifact);
    }

    private String getPropertyFromXUnitParam(String xUnitParam) {
        return PROP_PREFIX + xUnitParam;
    }

    /**
     * Report paths come from every build artifact, while the processor options come only from the
     * build artifact itself.
     */
    private void processTestResults(IExtenderContext context) {
        IContextualBuildArtifactRepository ctxRepo = context.getContextualBuildArtifactRepository();
        Collection<IBuildArtifact> artifacts = context.getBuildArtifacts();
        List<String> xUnitPaths = new ArrayList<String>();

        for (IBuildArtifact artifact : artifacts) {
            IContextualBuildArtifact ctxArtifact = ctxRepo.getContextualBuildArtifact(artifact);

            collectXUnitPathsFromArtifact(xUnitPaths, ctxArtifact);
        }

        IBuildArtifact buildArtifact = context.getBuild().getBuildArtifact();

        processTestResultFromArtifact(xUnitPaths, ctxRepo.getContextualBuildArtifact(buildArtifact), context);
    }

    private void collectXUnitPathsFromArtifact(List<String> xUnitPaths, IContextualBuildArtifact ctxArtifact) {
        // Each artifact may override the path. Artifacts without a local POM, or whose directory
        // does not exist, add nothing, and an empty list is still passed to the processor.
        File xUnitPath = getXUnitPath(getXUnitProcessorParam("path", DEFAULT_PATH, ctxArtifact), ctxArtifact);

        if (xUnitPath != null && xUnitPath.exists()) {
            xUnitPaths.add(xUnitPath.getAbsolutePath());
        }
    }

    private void processTestResultFromArtifact(List<String> xUnitPaths, IContextualBuildArtifact ctxArtifact, IExtenderContext context) {
        XUnitProcessor xUnitProcessor = createXUnitProcessor(xUnitPaths, ctxArtifact, context);
        if (xUnitProcessor == null) {
            return;
        }

        // The no-op monitor never reports cancellation, so the processor cannot be stopped through
        // it.
        XUnitProcessor.Status status = xUnitProcessor.execute(progressMonitor);
        if (status.isFailed()) {
            context.getLogger().error(status.getMessage(), status.getThrowable());
        } else {
            context.getLogger().info(status.getMessage(), status.getThrowable());
        }
    }

    private XUnitProcessor createXUnitProcessor(List<String> xUnitPaths, IContextualBuildArtifact ctxArtifact, IExtenderContext context) {
        XUnitProcessor processor = new XUnitProcessor();
        processor.setLogger(context.getLogger());
        processor.setJobName(context.getBuildJob().getName());
        processor.setDeleteProcessedFiles(false); // never delete xUnit files
        processor.setSingleTestRun(isSingleTestRun(context));
        processor.setPaths(xUnitPaths);
        // Falls back to the project of the build's context, or null when no project matches that
        // context.
        processor.setProject(getXUnitProcessorParam("project", getProjectId(context), ctxArtifact));
        if (existsProperty(getPropertyFromXUnitParam("idPrefix"), ctxArtifact)) {
            processor.setIdPrefix(getXUnitProcessorParam("idPrefix", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("maxCreatedDefects"), ctxArtifact)) {
            // Integer.parseInt throws NumberFormatException on a non-numeric or empty value, which
            // ends processor creation.
            processor.setMaxCreatedDefects(toInteger(getXUnitProcessorParam("maxCreatedDefects", null, ctxArtifact)));
        }
        if (existsProperty(getPropertyFromXUnitParam("maxCreatedDefectsPercent"), ctxArtifact)) {
            processor.setMaxCreatedDefectsPercent(toInteger(getXUnitProcessorParam("maxCreatedDefectsPercent", null, ctxArtifact)));
        }
        if (existsProperty(getPropertyFromXUnitParam("userAccountVaultKey"), ctxArtifact)) {
            processor.setUserAccountVaultKey(getXUnitProcessorParam("userAccountVaultKey", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("templateTestRunId"), ctxArtifact)) {
            processor.setTemplateTestRunId(getXUnitProcessorParam("templateTestRunId", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("templateTestCaseId"), ctxArtifact)) {
            processor.setTemplateTestCaseId(getXUnitProcessorParam("templateTestCaseId", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("templateDefectId"), ctxArtifact)) {
            processor.setTemplateDefectId(getXUnitProcessorParam("templateDefectId", null, ctxArtifact));
        }
        // Grouping is either by the configured regex or by the fixed build tag, never both.
        if (existsProperty(getPropertyFromXUnitParam("groupIdRegex"), ctxArtifact)) {
            processor.setGroupIdRegex(getXUnitProcessorParam("groupIdRegex", null, ctxArtifact));
        } else {
            processor.setGroupId(context.getBuild().getBuildTag());
        }
        if (existsProperty(getPropertyFromXUnitParam("idRegex"), ctxArtifact)) {
            processor.setIdRegex(getXUnitProcessorParam("idRegex", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("typeRegex"), ctxArtifact)) {
            processor.setTypeRegex(getXUnitProcessorParam("typeRegex", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("field1"), ctxArtifact)) {
            processor.setField1(getXUnitProcessorParam("field1", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("field1Regex"), ctxArtifact)) {
            processor.setField1Regex(getXUnitProcessorParam("field1Regex", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("field2"), ctxArtifact)) {
            processor.setField2(getXUnitProcessorParam("field2", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("field2Regex"), ctxArtifact)) {
            processor.setField2Regex(getXUnitProcessorParam("field2Regex", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("field3"), ctxArtifact)) {
            processor.setField3(getXUnitProcessorParam("field3", null, ctxArtifact));
        }
        if (existsProperty(getPropertyFromXUnitParam("field3Regex"), ctxArtifact)) {
            processor.setField3Regex(getXUnitProcessorParam("field3Regex", null, ctxArtifact));
        }
        return processor;
    }

    /**
     * The path is resolved relative to the POM's folder; for example, a POM at /w/m/pom.xml with
     * the default path gives /w/m/target/surefire-reports.
     */
    private File getXUnitPath(String pathParam, IContextualBuildArtifact ctxArtifact) {
        File pomFile = (File) ctxArtifact.getAttachedValue("local.pom");
        if (pomFile == null) {
            return null;
        }

        return new File(pomFile.getParentFile(), pathParam);
    }

    private Integer toInteger(String param) {
        return Integer.parseInt(param);
    }

    private String getProjectId(IExtenderContext context) {
        IContextId contextId = context.getBuildJob().getBuild().getContextId();
        IProject project = projectService.getProjectForContextId(contextId);

        return project != null ? project.getId() : null;
    }

    /**
     * Ignores all progress callbacks and always reports not cancelled, so the processor runs to
     * completion.
     */
    private IProgressMonitor progressMonitor = new IProgressMonitor() {

        @Override
        public void worked(int work) {
            // do nothing
        }

        @Override
        public void subTask(String name) {
            // do nothing
        }

        @Override
        public void setTaskName(String name) {
            // do nothing
        }

        public void setCanceled(boolean value) {
            // do nothing
        }

        @Override
        public boolean isCanceled() {
            return false;
        }

        @Override
        public void done() {
            // do nothing
        }

        @Override
        public void beginTask(String name, int totalWork) {
            // do nothing
        }
    };
}
