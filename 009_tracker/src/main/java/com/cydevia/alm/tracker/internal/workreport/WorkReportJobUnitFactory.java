/*
 * Builds and runs background jobs that write a work report file into the reports repository of a
 * project or project group. The factory creates WorkReportJobUnit instances and describes their
 * optional string and boolean parameters. The unit collects settings through setters. In activate
 * it checks them and builds an IWorkReportConfiguration. runInternal then renders the report to a
 * local work file and copies that file to the repository location for the configuration's context
 * id. A shared listener, added to the job during activate, drops the unit's configuration once the
 * job finishes or aborts. Setters must run before activate, and activate before the run.
 */
package com.cydevia.alm.tracker.internal.workreport;

import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.workreport.IWorkReportConfiguration;
import com.cydevia.alm.tracker.workreport.WorkReportConfiguration;
import com.cydevia.core.util.FileHelper;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.types.ThreadSafeDateFormatWrapper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.internal.security.FieldReadDeniedContext;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobDescriptor;
import com.cydevia.platform.jobs.IJobStateListener;
import com.cydevia.platform.jobs.IJobStatus;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.IJobUnitFactory;
import com.cydevia.platform.jobs.IProgressMonitor;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.jobs.spi.AbstractJobUnit;
import com.cydevia.platform.jobs.spi.BasicJobDescriptor;
import com.cydevia.platform.jobs.spi.JobParameterPrimitiveType;
import com.cydevia.platform.jobs.spi.SimpleJobParameter;
import com.cydevia.platform.jobs.spi.service.JobStatus;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.subterra.base.location.ILocation;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Registered under FACTORY_NAME; WorkReportManager looks the factory up by that name and casts the
 * unit it creates to WorkReportJobUnit.
 */
public class WorkReportJobUnitFactory implements IJobUnitFactory {

    public static final String FACTORY_NAME = "tracker.workreport";
    private static final String JOB_LABEL = Localization.getString("cydevia.jobs.tracker.workreport");

    /**
     * A plain SimpleDateFormat is not thread-safe, so this static instance, shared by all units,
     * is wrapped. It only parses the text after the date: prefix.
     */
    private static final DateFormat DATE_FORMAT = new ThreadSafeDateFormatWrapper(new SimpleDateFormat("yyyy-MM-dd"));

    /**
     * Keywords accepted by readDate for periodStart and periodFinish. The two prefixes are
     * followed by a value; the other four must match the whole trimmed text.
     */
    private static final String PERIOD_DATE_PREFIX = "date:";
    private static final String PERIOD_TIMEPOINT_PREFIX = "timePoint:";
    private static final String PERIOD_FIRST_TIME_POINT = "firstTimePoint";
    private static final String PERIOD_LAST_TIME_POINT = "lastTimePoint";
    private static final String PERIOD_PROJECT_START = "projectStart";
    private static final String PERIOD_PROJECT_FINISH = "projectFinish";

    /**
     * Injected service shared with every unit created later. createJobUnit passes it on, and units
     * also read it through the outer instance in activate and createConfig.
     */
    private ITrackerService trackerService;

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }

    /**
     * setTrackerService must have run first, because the unit derives its project service from the
     * tracker service right away.
     */
    @Override
    public IJobUnit createJobUnit(String name) throws GenericJobException {
        WorkReportJobUnit jobUnit = new WorkReportJobUnit(name, this);
        jobUnit.setTrackerService(trackerService);
        return jobUnit;
    }

    /**
     * Declares ten parameters, all optional, so activate does the real validation. Parameter names
     * match the unit's setters. The fileName parameter matches setFileName, which stores a
     * pattern; setFileNameNoPattern has no parameter.
     */
    public IJobDescriptor getJobDescriptor(IJobUnit jobUnit) {
        BasicJobDescriptor desc = new BasicJobDescriptor(JOB_LABEL, jobUnit);
        JobParameterPrimitiveType stringType = new JobParameterPrimitiveType("String of characters", String.class);
        JobParameterPrimitiveType booleanType = new JobParameterPrimitiveType("True/False", Boolean.class);
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "fileName", "File name", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "overwrite", "Overwrite", booleanType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "title", "Title", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "scale", "Scale", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "grouping", "Grouping", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "query", "Query", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "periodStart", "Period Start", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "periodFinish", "Period Finish", stringType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "includeWorkRecordList", "Include Work Record List", booleanType).setRequired(false));
        desc.addParameter(new SimpleJobParameter(desc.getRootParameterGroup(), "includeTimeline", "Include Timeline", booleanType).setRequired(false));
        return desc;
    }

    @Override
    public String getName() {
        return FACTORY_NAME;
    }

    /**
     * Holds one job's settings. A literal file name or a file name pattern must be set. The
     * configuration is either given directly or built in activate from the title, scale, grouping,
     * query and period fields.
     */
    public class WorkReportJobUnit extends AbstractJobUnit {

        private IProjectService projectService;

        // explicit file name, or a pattern used when no explicit file name is set
        private String fileNamePattern;
        private String fileName;
        private boolean overwrite;
        private IWorkReportConfiguration config;

        private String title;
        private String scale;
        private String grouping;
        private String query;
        private String periodStart;
        private String periodFinish;
        /**
         * These defaults apply only when the setter is never called; a setter given null stores
         * false.
         */
        private boolean includeTimeline = true;
        private boolean includeWorkRecordList = false;

        public WorkReportJobUnit(String name, IJobUnitFactory jobUnitFactory) {
            super(name, jobUnitFactory);
        }

        /**
         * Only the project service is kept; the tracker service itself is read from the enclosing
         * factory.
         */
        public void setTrackerService(ITrackerService trackerService) {
            this.projectService = trackerService.getProjectsService();
        }

        /**
         * Stores a pattern whose {...} part is later replaced by the run date; see getFileName.
         */
        public void setFileName(String fileName) {
            this.fileNamePattern = normalize(fileName);
        }

        /**
         * Used by WorkReportManager; a non-empty value here makes getFileName ignore the pattern.
         */
        public void setFileNameNoPattern(String fileName) {
            this.fileName = normalize(fileName);
        }

        /**
         * Null counts as false, so an existing report is kept unless overwrite is explicitly true.
         */
        public void setOverwrite(Boolean overwrite) {
            this.overwrite = overwrite != null && overwrite;
        }

        /**
         * A configuration set here makes activate skip createConfig, so the title, scale,
         * grouping, query and period settings are then ignored.
         */
        public void setWorkReportConfiguration(IWorkReportConfiguration config) {
            this.config = config;
        }

        public void setTitle(String title) {
            this.title = normalize(title);
        }

        public void setScale(String scale) {
            this.scale = normalize(scale);
        }

        /**
         * Unlike the other string setters, this value is stored without trimming.
         */
        public void setGrouping(String grouping) {
            this.grouping = grouping;
        }

        public void setQuery(String query) {
            this.query = normalize(query);
        }

        public void setPeriodStart(String periodStart) {
            this.periodStart = normalize(periodStart);
        }

        public void setPeriodFinish(String periodFinish) {
            this.periodFinish = normalize(periodFinish);
        }

        public void setIncludeTimeline(Boolean include) {
            this.includeTimeline = include != null && include;
        }

        public void setIncludeWorkRecordList(Boolean include) {
            this.includeWorkRecordList = include != null && include;
        }

        /**
         * Checks run in this order: feature availability from the tracker policy, then presence of
         * a file name or pattern. Next it builds the configuration when none was given, which can
         * throw on bad period text, and requires that configuration's context id. Only after all
         * checks pass is the cleanup listener added to the job.
         */
        @Override
        public void activate() throws GenericJobException {
            if (!trackerService.getTrackerPolicy().canUseWorkReport()) {
                throw new GenericJobException(Localization.getString("license.featureNotAvailable"));
            }
            if (this.fileName == null && this.fileNamePattern == null) {
                throw new GenericJobException("File name was not set");
            }

            if (this.config == null) {
                this.config = createConfig();
            }
            // createConfig leaves the context id null when the unit has no scope, so such a unit
            // fails here.
            if (this.config.getContextId() == null) {
                throw new GenericJobException("Context id has to be set in the configuration");
            }

            getJob().addJobStateListener(jobStateListener);
        }

        /**
         * The try-with-resources closes the FieldReadDeniedContext on every return path, including
         * cancel and failure statuses.
         */
        protected IJobStatus runInternal(IProgressMonitor progress) {
            try (FieldReadDeniedContext fieldReadDeniedContext = new FieldReadDeniedContext()) {
                return doRunInternal(progress);
            }
        }

        /**
         * Resolves the final file name and refuses to replace an existing report unless overwrite
         * is set. It renders into a local work file, then copies that file into the repository.
         * Failures return a FAILED status instead of throwing, and cancellation returns the
         * cancelled status.
         */
        @NotNull
        private IJobStatus doRunInternal(@NotNull IProgressMonitor progress) {
            IReportsLocationHandler locHandler = (IReportsLocationHandler) PlatformContext.getPlatform().lookupService(IReportsLocationHandler.class);
            // The resolved name replaces fileName, so the repository location, the local file and
            // the status messages all use the same dated name.
            this.fileName = getFileName(this.fileName, this.fileNamePattern, new Date());
            ILocation location = locHandler.getReportLocation(this.config.getContextId(), this.fileName);
            IReportsRepository rr = locHandler.getReportsRepository();
            // Checked before rendering, so a refused run does no report work.
            if (rr.exists(location) && !this.overwrite) {
                return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), "Work report already exists: " + this.fileName, null);
            }

            if (progress.isCanceled()) {
                return getStatusCancelled(null);
            }

            // Written under result/ in the job's work dir. The repository copy happens only after
            // the finally block has closed the stream, so the copied file is complete.
            File result = new File(getWorkDir(), "result" + File.separator + this.fileName);
            OutputStream out = null;
            try {
                FileHelper.mkdirs(result.getParentFile());
                out = new FileOutputStream(result);

                IWorkReportCreator creator = (IWorkReportCreator) PlatformContext.getPlatform().lookupService(IWorkReportCreator.class);
                // A true result means the creator saw a cancel request; nothing is copied to the
                // repository in that case.
                boolean canceled = creator.createReport(this.config, out, getLogger(), progress);
                if (canceled) {
                    return getStatusCancelled(null);
                }
            } catch (Exception e) {
                return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), e.getMessage(), e);
            } finally {
                if (out != null) {
                    try {
                        out.close();
                    } catch (Exception e) {
                        // A close failure is only logged, and the run goes on to copy the file.
                        Logger.getLogger(this).warn("Failed to close file output stream: " + result.getAbsolutePath(), e);
                    }
                }
            }

            try {
                rr.copyFromLocalFile(result, location);
            } catch (IOException e) {
                return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_FAILED, getJob(), "Failed to store the work report", e);
            }
            return new JobStatus(IJobStatus.JobStatusType.STATUS_TYPE_OK, getJob(), null, null);
        }

        /**
         * Builds the configuration from the unit's fields. The context id and the project used for
         * keyword periods both come from the job scope. With no scope, or a scope that is not a
         * project, every period keyword except date: fails in readDate.
         */
        public IWorkReportConfiguration createConfig() throws GenericJobException {
            WorkReportConfiguration cfg = new WorkReportConfiguration(this.title, null);
            cfg.setGroupings(CollectionsUtil.fromString(this.grouping));
            cfg.setTimeScale(this.scale);
            cfg.setContextId(getScope() != null ? getScope().getId() : null);
            // A null query leaves the configuration's query unset here.
            if (this.query != null) {
                cfg.setWorkItemsQuery(this.query);
            }

            ITrackerProject trackerProject = null;
            if (getScope() != null) {
                IProject project = projectService.getProjectForContextId(getScope().getId());
                if (project != null) {
                    trackerProject = trackerService.getTrackerProject(project);
                }
            }
            cfg.setPeriodStart(readDate(this.periodStart, trackerProject));
            cfg.setPeriodEnd(readDate(this.periodFinish, trackerProject));
            cfg.setIncludeTimeline(this.includeTimeline);
            cfg.setIncludeWorkRecordList(this.includeWorkRecordList);

            return cfg;
        }

        /**
         * Turns period text into a date, or null when the text is null or blank. Accepted forms
         * are date: followed by yyyy-MM-dd, projectStart, projectFinish, firstTimePoint,
         * lastTimePoint, and timePoint: followed by a time point id. Every form except date: needs
         * a project. It throws GenericJobException when that project, its start or finish, or the
         * chosen time point's time is missing. Any other text also throws.
         */
        private Date readDate(String dateParam, ITrackerProject project) throws GenericJobException {
            dateParam = dateParam != null ? dateParam.trim() : null;
            if (dateParam == null || dateParam.length() == 0) {
                return null;
            }
            // The text after the prefix is parsed as yyyy-MM-dd and yields midnight of that day in
            // the default time zone; a parse failure is rethrown as GenericJobException.
            if (dateParam.startsWith(PERIOD_DATE_PREFIX)) {
                try {
                    return DATE_FORMAT.parse(dateParam.substring(PERIOD_DATE_PREFIX.length()));
                } catch (Exception e) {
                    throw new GenericJobException("Illegal date specification: " + dateParam, e);
                }
            }
            if (PERIOD_PROJECT_START.equals(dateParam)) {
                if (project == null) {
                    throw new GenericJobException("Illegal date specification - project context required: " + dateParam);
                }
                if (project.getStart() == null) {
                    throw new GenericJobException("Illegal date specification - project has no start date: " + dateParam);
                }
                return project.getStart().getDate();
            }
            if (PERIOD_PROJECT_FINISH.equals(dateParam)) {
                if (project == null) {
                    throw new GenericJobException("Illegal date specification - project context required: " + dateParam);
                }
                if (project.getFinish() == null) {
                    throw new GenericJobException("Illegal date specification - project has no finish date: " + dateParam);
                }
                return project.getFinish().getDate();
            }
            // firstTimePoint and lastTimePoint take the first and last entries in the order
            // getTimePoints returns them; with three time points they pick indexes 0 and 2.
            if (PERIOD_FIRST_TIME_POINT.equals(dateParam) || PERIOD_LAST_TIME_POINT.equals(dateParam) || dateParam.startsWith(PERIOD_TIMEPOINT_PREFIX)) {
                if (project == null) {
                    throw new GenericJobException("Illegal date specification - project context required: " + dateParam);
                }
                ITimePoint timePoint;
                if (dateParam.startsWith(PERIOD_TIMEPOINT_PREFIX)) {
                    String timePointId = dateParam.substring(PERIOD_TIMEPOINT_PREFIX.length());
                    timePoint = project.getTimePoint(timePointId);
                    // An unknown id is detected through isUnresolvable on the returned time point,
                    // not through a null check.
                    if (timePoint.isUnresolvable()) {
                        throw new GenericJobException("Illegal date specification - unknown time point id: " + dateParam);
                    }
                } else {
                    IPObjectList timePoints = project.getTimePoints();
                    if (timePoints.isEmpty()) {
                        throw new GenericJobException("Illegal date specification - project has no time points: " + dateParam);
                    }
                    if (PERIOD_FIRST_TIME_POINT.equals(dateParam)) {
                        timePoint = (ITimePoint) timePoints.get(0);
                    } else {
                        timePoint = (ITimePoint) timePoints.get(timePoints.size() - 1);
                    }
                }
                if (timePoint.getTime() == null) {
                    throw new GenericJobException("Illegal date specification - time point has no time: " + dateParam);
                }
                return timePoint.getTime().getDate();
            }
            throw new GenericJobException("Illegal date specification: " + dateParam);
        }

        /**
         * Returns fileName when it is non-empty. Otherwise it starts from the pattern and replaces
         * the braced part with the date, formatted by the text between the braces. The match is
         * greedy, spanning from the first { to the last }, so report-{yyyy}.html gives report-
         * plus the four-digit year plus .html. A format SimpleDateFormat rejects is logged, and
         * the pattern is returned unchanged, braces included. A pattern without braces is returned
         * as is.
         */
        public String getFileName(String fileName, String fileNamePattern, Date date) {
            if (ObjectUtils.emptyString(fileName)) {
                fileName = fileNamePattern;
                Pattern pattern = Pattern.compile("\\{.*\\}");
                Matcher matcher = pattern.matcher(fileNamePattern);
                if (matcher.find()) {
                    String match = matcher.group();
                    String format = match.substring(1, match.length() - 1);
                    try {
                        DateFormat dateFormat = new SimpleDateFormat(format);
                        fileName = matcher.replaceFirst(dateFormat.format(date));
                    } catch (Exception e) {
                        Logger.getLogger(this).warn("Invalid date format in work report job file name: " + fileNamePattern, e);
                    }
                }
            }
            return fileName;
        }

        /**
         * Trims while keeping null; an all-blank value becomes an empty string rather than null.
         */
        private String normalize(String s) {
            return s != null ? s.trim() : null;
        }

        /**
         * Called by the job state listener when the job ends, so the unit no longer holds the
         * configuration.
         */
        public void finalizeJob() {
            this.config = null;
        }
    }

    /**
     * One listener instance for the factory, added to each unit's job in activate; it ignores jobs
     * whose unit is not a WorkReportJobUnit.
     */
    private IJobStateListener jobStateListener = new IJobStateListener() {

        public void stateChanged(IJob job, JobState state) {
            if (!(job.getJobUnit() instanceof WorkReportJobUnit)) {
                return;
            }
            WorkReportJobUnit unit = (WorkReportJobUnit) job.getJobUnit();
            // Only the finished and aborted states release the configuration; other state changes
            // leave it in place.
            if (state == JobState.STATE_FINISHED || (state == JobState.STATE_ABORTED)) {
                unit.finalizeJob();
            }
        }
    };
}
