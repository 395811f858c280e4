/*
 * Imports test result files into test runs of one project. execute checks the import permission,
 * builds a list of reader sources from the configured paths (one file, or the .xml files inside
 * folders), and can switch to a user account loaded from the vault. runImpl then sends either all
 * sources or one source at a time into procesFiles. procesFiles creates a test run with an ID
 * taken from a regex or a timestamp, passes the sources to an ITestsFileProcessor and sets the
 * run's status from the result summary. The sources and testRun fields carry state between these
 * steps, so every setter must be called before execute.
 */
package com.cydevia.alm.tracker.internal.testing;

import com.cydevia.alm.tracker.ITestManagementService;
import com.cydevia.alm.tracker.ITestsFileProcessor;
import com.cydevia.alm.tracker.ITestsFileProcessor.FileReaderSource;
import com.cydevia.alm.tracker.ITestsFileProcessor.ReaderSource;
import com.cydevia.alm.tracker.ITestsFileProcessor.ResultsSummary;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.TestsConfiguration;
import com.cydevia.alm.tracker.model.IStatusOpt;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkflowAction;
import com.cydevia.core.util.MeasureTime;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.core.util.exceptions.IUserFriendlyException;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.platform.TransactionExecuter;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.guice.internal.GuicePlatform;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.ILogger;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.security.AuthenticationFailedException;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.model.IEnumType;
import com.cydevia.subterra.base.data.model.IPrimitiveType;
import com.cydevia.subterra.base.data.model.IType;

import java.io.File;
import java.io.FileFilter;
import java.security.PrivilegedAction;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.inject.Inject;
import javax.security.auth.Subject;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An instance is set up through its setters and then run with execute. execute appends to the
 * sources field and never clears it, so calling it a second time would import the same path files
 * again.
 */
public class XUnitProcessor
{
    /**
     * Class-level log4j logger, used next to the job logger only for the files-processed message.
     */
    private static final Logger log = Logger.getLogger(XUnitProcessor.class);

    /**
     * Result of execute: a failed flag, a message for the user and an optional cause. A fully
     * successful run returns (false, null, null).
     */
    public static class Status
    {
        private boolean failed;
        private String message;
        private Throwable throwable;

        public Status(boolean failed, String message, Throwable throwable)
        {
            this.failed = failed;
            this.message = message;
            this.throwable = throwable;
        }

        public boolean isFailed()
        {
            return failed;
        }

        public String getMessage()
        {
            return message;
        }

        public Throwable getThrowable()
        {
            return throwable;
        }
    }

    // parameter names
    public static final String PARAM_PATH = "path";
    public static final String PARAM_PROJECT = "project";
    public static final String PARAM_ID_PREFIX = "idPrefix";
    public static final String PARAM_MAX_CREATED_DEFECTS = "maxCreatedDefects";
    public static final String PARAM_MAX_CREATED_DEFECTS_PERCENT = "maxCreatedDefectsPercent";
    public static final String PARAM_USER_ACCOUNT_VAULT_KEY = "userAccountVaultKey";
    public static final String PARAM_TEMPLATE_TEST_RUN_ID = "templateTestRunId";
    public static final String PARAM_TEMPLATE_TEST_CASE_ID = "templateTestCaseId";
    public static final String PARAM_TEMPLATE_DEFECT_ID = "templateDefectId";
    public static final String PARAM_REGEX_ID = "idRegex";
    public static final String PARAM_REGEX_GROUP_ID = "groupIdRegex";
    public static final String PARAM_REGEX_TYPE = "typeRegex";
    public static final String PARAM_FIELD1 = "field1";
    public static final String PARAM_FIELD1_REGEX = "field1Regex";
    public static final String PARAM_FIELD2 = "field2";
    public static final String PARAM_FIELD2_REGEX = "field2Regex";
    public static final String PARAM_FIELD3 = "field3";
    public static final String PARAM_FIELD3_REGEX = "field3Regex";
    public static final String PARAM_PROCESSOR = "processor";
    public static final String PARAM_PROPERTIES = "properties";

    /**
     * Static, so every instance hands its import work to this one TaskExecutor, along with the
     * project id.
     */
    private static TaskExecutor executor = new TaskExecutor();

    private ITestManagementInternalService testService;
    private ILogger logger;
    private String jobName;
    private List<String> paths;
    private String project;
    private String idPrefix;
    private Integer maxCreatedDefects;
    private Integer maxCreatedDefectsPercent;
    private String userAccountVaultKey;
    private String templateTestRunId;
    private String templateTestCaseId;
    private String templateDefectId;
    /**
     * Defaults to true, so files read from disk are deleted once their import succeeds.
     */
    private boolean deleteProcessedFiles = true;
    private String groupId;
    /**
     * False by default, which gives each source its own test run. True puts all sources into one
     * run.
     */
    private boolean singleTestRun;
    private String idRegex;
    private String groupIdRegex;
    private String typeRegex;
    private String field1;
    private String field1Regex;
    private String field2;
    private String field2Regex;
    private String field3;
    private String field3Regex;
    /**
     * Name of the file format handler that testService.createTestsFileProcessor is asked for.
     * setProcessor turns an empty value back into "xunit".
     */
    private String processor = "xunit";
    private Map<String, String> properties;
    /**
     * Null until setInput or execute sets it. execute then adds the files found under paths to
     * this list.
     */
    private List<ReaderSource> sources;
    /**
     * The run that procesFiles fills. When it is null, the next procesFiles creates a new run and
     * also sets that run's status afterwards.
     */
    private ITestRun testRun;

    public XUnitProcessor()
    {
        GuicePlatform.getGlobalInjector().injectMembers(this);
    }

    @Inject
    public void setTestCaseService(ITestManagementService testService)
    {
        // The injected service must also implement ITestManagementInternalService, or this cast
        // throws ClassCastException.
        this.testService = (ITestManagementInternalService) testService;
    }

    public void setLogger(ILogger logger)
    {
        this.logger = logger;
    }

    public void setJobName(String jobName)
    {
        this.jobName = jobName;
    }

    public void setPaths(List<String> paths)
    {
        this.paths = paths;
    }

    public void setProject(String project)
    {
        this.project = project;
    }

    public void setIdPrefix(String idPrefix)
    {
        this.idPrefix = idPrefix;
    }

    public void setMaxCreatedDefects(Integer maxCreatedDefects)
    {
        this.maxCreatedDefects = maxCreatedDefects;
    }

    public void setMaxCreatedDefectsPercent(Integer maxCreatedDefectsPercent)
    {
        this.maxCreatedDefectsPercent = maxCreatedDefectsPercent;
    }

    public void setUserAccountVaultKey(String userAccountVaultKey)
    {
        this.userAccountVaultKey = userAccountVaultKey;
    }

    public void setTemplateTestRunId(String templateTestRunId)
    {
        this.templateTestRunId = templateTestRunId;
    }

    public void setTemplateTestCaseId(String templateTestCaseId)
    {
        this.templateTestCaseId = templateTestCaseId;
    }

    public void setTemplateDefectId(String templateDefectId)
    {
        this.templateDefectId = templateDefectId;
    }

    public void setDeleteProcessedFiles(boolean deleteProcessedFiles)
    {
        this.deleteProcessedFiles = deleteProcessedFiles;
    }

    public void setGroupId(String groupId)
    {
        this.groupId = groupId;
    }

    public void setIdRegex(String idRegex)
    {
        this.idRegex = idRegex;
    }

    public void setGroupIdRegex(String groupIdRegex)
    {
        this.groupIdRegex = groupIdRegex;
    }

    public void setTypeRegex(String typeRegex)
    {
        this.typeRegex = typeRegex;
    }

    public void setField1(String field1)
    {
        this.field1 = field1;
    }

    public void setField1Regex(String field1Regex)
    {
        this.field1Regex = field1Regex;
    }

    public void setField2(String field2)
    {
        this.field2 = field2;
    }

    public void setField2Regex(String field2Regex)
    {
        this.field2Regex = field2Regex;
    }

    public void setField3(String field3)
    {
        this.field3 = field3;
    }

    public void setField3Regex(String field3Regex)
    {
        this.field3Regex = field3Regex;
    }

    public void setProcessor(String processor)
    {
        // An empty or null name falls back to the default xunit handler.
        if (ObjectUtils.emptyString(processor))
        {
            this.processor = "xunit";
        }
        else
        {
            this.processor = processor;
        }
    }

    public void setProperties(Map<String, String> properties)
    {
        this.properties = properties;
    }

    public void setSingleTestRun(boolean singleTestRun)
    {
        this.singleTestRun = singleTestRun;
    }

    /**
     * Writes every setting to the job logger. setLogger must have been called before execute,
     * because this is the first thing execute does.
     */
    private void logParameters()
    {
        logger.info("Processor: " + processor);
        logger.info("Paths: " + paths);
        logger.info("Project: " + project);
        logger.info("idPrefix: " + idPrefix);
        logger.info("maxCreatedDefects: " + maxCreatedDefects);
        logger.info("maxCreatedDefectsPercent: " + maxCreatedDefectsPercent);
        logger.info("userAccountVaultKey: " + userAccountVaultKey);
        logger.info("templateTestRunId: " + templateTestRunId);
        logger.info("templateTestCaseId: " + templateTestCaseId);
        logger.info("templateDefectId: " + templateDefectId);
        logger.info("idRegex: " + idRegex);
        logger.info("groupIdRegex: " + groupIdRegex);
        logger.info("typeRegex: " + typeRegex);
        logger.info("field1: " + field1);
        logger.info("field1Regex: " + field1Regex);
        logger.info("field2: " + field2);
        logger.info("field2Regex: " + field2Regex);
        logger.info("field3: " + field3);
        logger.info("field3Regex: " + field3Regex);
        logger.info("properties: " + properties);
    }

    /**
     * Checks the permission first, so a user without the xUnit import right gets an exception
     * before any file is touched. Missing paths, a failed vault login, or an error on a lone or
     * final source come back as a failed Status instead.
     */
    public Status execute(final IProgressMonitor progressMonitor)
    {
        logParameters();
        if (!testService.getPolicy().canImportTestResultsFromXUnit())
        {
            throw new UserFriendlyRuntimeException(Localization.getString("permission.denied.executeTestRun.importXUnit"));
        }

        if (sources == null)
        { // not set by setter. Create default source with files found in paths
            // A list passed to setInput is appended to in place below, so it must be modifiable.
            sources = new ArrayList<ReaderSource>();
        }

        // read source files
        if (paths != null)
        {
            File[] dirs;
            StringBuilder sb = new StringBuilder();
            File file;

            // A single path that is a regular file is used as is, whatever its extension.
            // Otherwise every path must be a folder.
            if (paths.size() == 1 && (file = new File(paths.get(0))).isFile())
            {
                sources.add(new FileReaderSource(file));
            }
            else if ((dirs = toFileArray(paths, sb)) == null || sb.length() != 0)
            {
                // If any path is not a folder, the whole import stops before anything is
                // processed. For example, paths ["a.xml", "b.xml"] give two non-folders and a
                // failure listing both absolute paths, even though both are files.
                return new Status(true, Localization.getString("core.testing.pathsAreNotFolders") + Localization.getString("definition.colon") + " "
                        + sb.toString(), null);
            }
            else
            {
                // Only .xml files lying directly in each folder are taken. Subfolders are not
                // searched.
                for (File fileFromDir : listFiles(dirs))
                {
                    sources.add(new FileReaderSource(fileFromDir));
                }
            }
        }

        if (ObjectUtils.emptyString(userAccountVaultKey))
        {
            // With no vault key, the import runs as whoever called execute.
            return runImpl(progressMonitor);
        }
        else
        {
            ISecurityService securityService = (ISecurityService) PlatformContext.getPlatform().lookupService(ISecurityService.class);
            try
            {
                // Logs in the vault account and runs runImpl as that subject. A failed login is
                // turned into a failed Status that names the key and the reason.
                Subject subject = securityService.loginUserFromVault(userAccountVaultKey, "xUnitFileImport job");
                return (Status) securityService.doAsUser(subject, new PrivilegedAction<Status>()
                {
                    public Status run()
                    {
                        return runImpl(progressMonitor);
                    }
                });
            }
            catch (AuthenticationFailedException e)
            {
                return new Status(true, Localization.getString("core.userAccountVault.loginFailed", new String[] { userAccountVaultKey, e.getMessage() }),
                        null);
            }
        }
    }

    /**
     * Fills an array with one File per path when every path is a folder. If any path is not a
     * folder, it writes their absolute paths, comma-separated, into sb and returns null. An empty
     * path list gives an empty array, which leads to zero files.
     */
    private File[] toFileArray(List<String> paths, StringBuilder sb)
    {
        File[] dirs = new File[paths.size()];
        List<File> noDirs = new ArrayList<File>();

        for (int i = 0, length = paths.size(); i < length; i++)
        {
            File dir = new File(paths.get(i));
            if (dir.isDirectory())
            {
                dirs[i] = dir;
            }
            else
            {
                noDirs.add(dir);
            }
        }

        if (!noDirs.isEmpty())
        {
            sb.append(getFilePaths(noDirs));
            dirs = null;
        }
        return dirs;
    }

    private Status runImpl(IProgressMonitor progressMonitor)
    {
        // One progress unit per source. A null source list counts as zero work.
        int count = sources != null ? sources.size() : 0;
        StringBuilder errors = new StringBuilder();
        progressMonitor.beginTask(jobName, count);
        logger.info(Localization.getString("core.testing.filesFound", new String[] { "" + count }));
        try
        {
            if (singleTestRun)
            {
                // In single-run mode there is no catch here: any exception from procesFiles leaves
                // execute after progressMonitor.done has run.
                procesFiles(sources, progressMonitor);
                progressMonitor.worked(sources.size());
            }
            else
            {
                // In per-file mode a failing source is logged and the loop moves on, so one bad
                // file does not stop the others.
                for (int i = 0; i < count; i++)
                {
                    ReaderSource source = sources.get(i);
                    String path = source.getPath();
                    try
                    {
                        procesFiles(Collections.singletonList(source), progressMonitor);
                        // Clearing the run makes the next source create its own test run. This
                        // also means a run preset with setTestRun only takes the first source.
                        testRun = null;
                        progressMonitor.worked(1);
                        // Waits before the next file so that timestamp-based IDs cannot collide.
                        sleep();
                    }
                    catch (RuntimeException e)
                    {
                        testRun = null;
                        RuntimeException failure = e;
                        String msg = Localization.getString("core.testing.errorProcesingXUnitFile") + " " + path + ": " + failure.getMessage();
                        // User-facing exceptions are logged without a stack trace unless debug
                        // logging is on.
                        if (failure instanceof IUserFriendlyException && !logger.isDebugEnabled())
                        {
                            failure = null;
                        }
                        logger.error(msg, failure);
                        // Errors are collected unless this is the last source and nothing failed
                        // before it. In that case its message and cause are returned directly.
                        // With 3 sources where only the third fails, the result is Status(true,
                        // msg, cause). If the second and third fail, both messages are joined and
                        // no cause is kept.
                        if (i + 1 != count || !errors.toString().isEmpty())
                        {
                            errors.append(msg);
                            errors.append(" \n");
                        }
                        else
                        {
                            return new Status(true, msg, failure);
                        }
                    }
                }
            }
        }
        finally
        {
            // Runs even on the early return above, so the monitor is always closed.
            progressMonitor.done();
        }
        if (errors.toString().isEmpty())
        {
            return new Status(false, null, null);
        }
        else
        {
            return new Status(true, errors.toString(), null);
        }
    }

    /**
     * Gathers the regular files ending in .xml (in any letter case) from each folder into one
     * array, in folder order.
     */
    private File[] listFiles(File[] dirs)
    {
        List<File> files = new ArrayList<File>();
        for (File dir : dirs)
        {
            File[] xmlFiles = dir.listFiles(new FileFilter()
            {
                public boolean accept(File pathname)
                {
                    if (pathname.isFile() && pathname.getName().toLowerCase().endsWith(".xml"))
                    {
                        return true;
                    }
                    return false;
                }
            });
            Collections.addAll(files, xmlFiles);
        }
        return files.toArray(new File[0]);
    }

    /**
     * Pauses 1.1 seconds. An interruption only shortens the pause.
     */
    private void sleep()
    {
        try
        {
            // generated test run IDs have a resolution of one second, so keep them apart
            Thread.sleep(1100);
        }
        catch (InterruptedException e)
        {
        }
    }

    private void procesFiles(final List<ReaderSource> sources, IProgressMonitor progressMonitor)
    {
        // An empty list does nothing: no test run, no log line and no deletion.
        if (sources.isEmpty())
        {
            return;
        }
        String filePaths = getSourcePaths(sources);
        String msg = Localization.getString("core.testing.procesingXUnitFiles") + Localization.getString("definition.colon") + " " + filePaths;
        progressMonitor.subTask(msg);
        logger.info(msg);

        MeasureTime time = new MeasureTime();

        final ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

        // Templates are looked up once, outside the transaction. An empty template id gives null.
        final IWorkItem testCaseTemplate = getTemplateWI(trackerService, templateTestCaseId);
        final IWorkItem defetctTemplate = getTemplateWI(trackerService, templateDefectId);

        // The first source's name alone drives the run ID and the regex-filled fields, even when
        // many sources share one run.
        final String fileName = sources.get(0).getName();
        executor.execute(project, new RunnableWEx<ITestRun>()
        {
            @Override
            public ITestRun runWEx() throws Exception
            {
                return (ITestRun) TransactionExecuter.execute(new RunnableWEx<ITestRun>()
                {
                    @Override
                    public ITestRun runWEx() throws Exception
                    {
                        // Captured before testRun is assigned, so the status update below only
                        // happens for runs created in this call, not for a run preset with
                        // setTestRun.
                        boolean newTestRun = testRun == null;
                        if (newTestRun)
                        {
                            String id = createId(fileName);
                            ITestRun existingTestRun = testService.getTestRun(project, id);
                            // Refuses to overwrite an existing run. Two timestamp IDs made within
                            // the same second would be equal and hit this error.
                            if (!existingTestRun.isUnresolvable())
                            {
                                throw new RuntimeException(Localization.getString("core.testing.testRunExists", new String[] { id }));
                            }
                            if (ObjectUtils.emptyString(templateTestRunId))
                            {
                                // The project's default template is stored back into the field, so
                                // later files in the same job reuse it without a second lookup.
                                templateTestRunId = testService.getConfiguration(project).getTestRunTemplate();
                            }
                            testRun = testService.createTestRun(project, id, templateTestRunId);
                            fillTestRunFieldsByRegex(testRun, fileName);
                            // The local variable shadows the field. Because it is set after
                            // fillTestRunFieldsByRegex, an explicit groupId overrides a value
                            // taken from groupIdRegex.
                            String groupId = XUnitProcessor.this.groupId;
                            if (groupId != null)
                            {
                                testRun.setGroupId(groupId);
                            }
                            testRun.save();
                        }
                        // A fresh file processor is made for every call and given the run, the
                        // defect limits, the sources, the templates and the extra properties.
                        ITestsFileProcessor processor = testService.createTestsFileProcessor(project, XUnitProcessor.this.processor);
                        processor.setTestRun(testRun);
                        processor.setMaxCreatedDefects(maxCreatedDefects);
                        processor.setMaxCreatedDefectsPercent(maxCreatedDefectsPercent);
                        processor.addSources(sources);
                        processor.setTestCaseTemplate(testCaseTemplate);
                        processor.setDefectTemplate(defetctTemplate);
                        processor.setProperties(properties);
                        ResultsSummary summary = processor.process();
                        if (newTestRun)
                        {
                            updateTestRunStatus(summary);
                        }
                        return testRun;
                    }
                });
            }
        });

        // Reads the testRun field that the transaction set. The count is the number of records the
        // run holds after processing.
        int count = testRun.getRecords().size();
        String filesProcessedMsg = Localization.getString("core.testing.filesProcessed", new String[] { filePaths, testRun.getId(), "" + count,
                time.toString() });
        logger.info(filesProcessedMsg);
        log.info(filesProcessedMsg);

        // Only reached when processing did not throw. Only file-backed sources are deleted, and
        // the result of delete is not checked.
        if (deleteProcessedFiles)
        {
            for (ReaderSource source : sources)
            {
                if (source instanceof FileReaderSource)
                {
                    File file = ((FileReaderSource) source).getFile();
                    if (file != null)
                    {
                        file.delete();
                    }
                }
            }
        }
    }

    /**
     * With the workflow enabled, the status changes only through a workflow action whose target is
     * the new status. Otherwise the status and finish time are set directly. The run is saved in
     * both cases.
     */
    protected void updateTestRunStatus(@NotNull ResultsSummary summary)
    {
        IStatusOpt newStatus = getNewTestRunStatus(summary);
        logger.info("Target test run status: " + (newStatus != null ? newStatus.getId() : null));
        if (testService.getWorkflowConfigurator(testRun.getProject()).isWorkflowEnabled())
        {
            if (newStatus != null)
            {
                IWorkflowAction action = null;
                // Picks the first available action whose target status id equals the new status
                // id.
                for (IWorkflowAction workflowAction : testRun.getAvailableActions())
                {
                    if (workflowAction.getTargetStatus().getId().equals(newStatus.getId()))
                    {
                        action = workflowAction;
                        break;
                    }
                }
                if (action == null)
                {
                    // Uses the status name in messages, or its id if the name is empty.
                    String newStatusLabel = !ObjectUtils.emptyString(newStatus.getName()) ? newStatus.getName() : newStatus.getId();

                    // An action that leads to the wanted status but is not available right now
                    // produces an error that names the action and the reason it is blocked.
                    for (Map.Entry<IWorkflowAction, String> entry : testRun.getUnavailableActions().entrySet())
                    {
                        IWorkflowAction unavailableAction = entry.getKey();
                        if (unavailableAction.getTargetStatus().getId().equals(newStatus.getId()))
                        {
                            String actionLabel = unavailableAction.getActionName();
                            if (ObjectUtils.emptyString(actionLabel))
                            {
                                actionLabel = unavailableAction.getNativeActionId();
                            }
                            String notAvailableReason = entry.getValue();
                            throw new UserFriendlyRuntimeException(Localization.getString("core.testing.errorWorkflowActionNotAvailable", new String[] {
                                    newStatusLabel, actionLabel, notAvailableReason }));

                        }
                    }
                    // No action at all leads to the wanted status, so the import run fails with a
                    // not-found error.
                    throw new UserFriendlyRuntimeException(Localization.getString("core.testing.errorWorkflowActionNotFound", new String[] { newStatusLabel }));
                }
                logger.info("Invoking workflow action: " + action.getNativeActionId());
                testRun.performAction(action.getActionId());
            }
        }
        else
        {
            // Without a workflow, a null status is still written here, along with the current time
            // as finish date.
            testRun.setStatus(newStatus);
            testRun.setFinishedOn(new Date());
        }

        testRun.save();
    }

    /**
     * Errors take priority over failures. For example, totalErrors=1 and totalFailures=5 pick the
     * error status id, and only zero errors and zero failures pick the ok id. A null id from the
     * configuration yields null.
     */
    @Nullable
    private IStatusOpt getNewTestRunStatus(@NotNull ResultsSummary summary)
    {
        TestsConfiguration configuration = testService.getConfiguration(project);
        String newStatusId;
        if (summary.totalErrors > 0)
        {
            newStatusId = configuration.getStatusErrorEnumId();
        }
        else if (summary.totalFailures > 0)
        {
            newStatusId = configuration.getStatusFailedEnumId();
        }
        else
        {
            newStatusId = configuration.getStatusOkEnumId();
        }
        IStatusOpt newStatus = null;
        if (newStatusId != null)
        {
            newStatus = (IStatusOpt) testRun.getEnumerationOptionForField("status", newStatusId);
        }
        return newStatus;
    }

    /**
     * Turns an idPrefix of " nightly " into "nightly-". An empty or null prefix gives null, which
     * means no prefix.
     */
    private String createFullIdPrefix()
    {
        if (ObjectUtils.emptyString(idPrefix))
        {
            return null;
        }
        return idPrefix.trim() + "-";
    }

    /**
     * groupId and type are fixed field names. The other three fields are named by configuration
     * and are skipped when that name is empty.
     */
    protected void fillTestRunFieldsByRegex(ITestRun testRun, String fileName)
    {
        fillTestRunFieldByRegex(testRun, fileName, "groupId", groupIdRegex, null);
        fillTestRunFieldByRegex(testRun, fileName, "type", typeRegex, null);
        fillTestRunFieldByRegex(testRun, fileName, field1, field1Regex, null);
        fillTestRunFieldByRegex(testRun, fileName, field2, field2Regex, null);
        fillTestRunFieldByRegex(testRun, fileName, field3, field3Regex, null);
    }

    /**
     * Leaves the field unchanged when the name is empty, the regex is empty, or the regex finds no
     * non-empty value.
     */
    public static void fillTestRunFieldByRegex(ITestRun testRun, String fileName, String field, String regex, String prefix)
    {
        if (ObjectUtils.emptyString(field))
        {
            return;
        }
        String value = getValueByRegex(fileName, regex, prefix);
        if (value != null)
        {
            setTestRunFieldValue(testRun, field, value);
        }
    }

    /**
     * Uses the first match anywhere in the file name, and its first capture group, so the regex
     * must contain a group or Matcher.group(1) throws. For example, file "TEST-smoke-42.xml" with
     * regex "TEST-(\w+)-" gives "smoke", and with prefix "CI-" gives "CI-smoke".
     */
    public static String getValueByRegex(String fileName, String regex, String prefix)
    {
        if (ObjectUtils.emptyString(regex))
        {
            return null;
        }
        Pattern pattern = Pattern.compile(regex);
        Matcher matcher = pattern.matcher(fileName);
        if (matcher.find())
        {
            String value = matcher.group(1);
            if (!ObjectUtils.emptyString(value))
            {
                if (!ObjectUtils.emptyString(prefix))
                {
                    value = prefix + value.trim();
                }
                return value.trim();
            }
        }
        return null;
    }

    /**
     * Enum fields take the value as an option id and string fields take it as text. Any other
     * type, or a field without a type, raises a user-facing error naming the field.
     */
    private static void setTestRunFieldValue(ITestRun testRun, String field, String value)
    {
        IType type = testRun.getFieldType(field);
        if (type instanceof IEnumType)
        {
            testRun.setEnumerationValue(field, value);
            return;
        }
        else if (type instanceof IPrimitiveType)
        {
            IPrimitiveType primitiveType = (IPrimitiveType) type;
            String typeName = primitiveType.getTypeName();
            if (String.class.getName().equals(typeName))
            {
                testRun.setValue(field, value);
                return;
            }
        }
        throw new UserFriendlyRuntimeException(Localization.getString("core.testing.unsupportedTypeOfFieldForRegex", new String[] { field }));
    }

    /**
     * Joins absolute file paths with ", " for user messages.
     */
    private static String getFilePaths(List<File> files)
    {
        StringBuilder builder = new StringBuilder();
        for (File file : files)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(file.getAbsolutePath());
        }
        return builder.toString();
    }

    /**
     * Joins the source paths with ", " for progress and log messages.
     */
    private static String getSourcePaths(List<ReaderSource> sources)
    {
        StringBuilder builder = new StringBuilder();
        for (ReaderSource source : sources)
        {
            if (builder.length() > 0)
            {
                builder.append(", ");
            }
            builder.append(source.getPath());
        }
        return builder.toString();
    }

    /**
     * An id such as "PRJ/WI-1" loads WI-1 from project PRJ. An id without a slash is looked up in
     * the configured project.
     */
    public IWorkItem getTemplateWI(final ITrackerService trackerService, String id)
    {
        if (ObjectUtils.emptyString(id))
        {
            return null;
        }
        if (id.contains("/"))
        { // expecting ProjectId/WorkItemId
            int slashIndex = id.indexOf("/");
            if ((id.length()) > slashIndex)
            {
                return trackerService.getWorkItem(id.substring(0, slashIndex), id.substring(slashIndex + 1));
            }
        }
        return trackerService.getWorkItem(project, id);
    }

    /**
     * Pattern of four-digit year, month, day, a dash and then hour, minute and second. This gives
     * IDs with one-second resolution.
     */
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyyMMdd-HHmmss"));

    /**
     * Prefers an ID found in the file name by idRegex, prefixed with the full idPrefix. Otherwise
     * it uses the prefix plus the current timestamp: idPrefix "CI" with no idRegex gives "CI-"
     * followed by the formatted time.
     */
    private String createId(String fileName)
    {
        String fullIdPrefix = createFullIdPrefix();
        String id = getValueByRegex(fileName, idRegex, fullIdPrefix);
        if (id != null)
        {
            return id;
        }
        // else generate default ID
        return (fullIdPrefix != null ? fullIdPrefix : "") + DATE_FORMAT.format(new Date());
    }

    /**
     * Sets the sources to import. execute adds any files found under paths to this same list.
     */
    public void setInput(List<ReaderSource> sources)
    {
        this.sources = sources;
    }

    /**
     * Presets the run to add results to. Such a run gets no ID check and no status update.
     */
    public void setTestRun(ITestRun testRun)
    {
        this.testRun = testRun;
    }
}
