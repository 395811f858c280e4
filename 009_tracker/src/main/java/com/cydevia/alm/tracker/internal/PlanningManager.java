/*
 * Serves working calendars, live plan update jobs, per-user percentual project assignments and
 * Plan objects for the tracker. Calendars come from the repository "calendars.config"
 * configuration, or from a built-in XML definition parsed on each request when the tracker policy
 * forbids repository calendars. The global default calendar is the one with id "1". Percentual
 * assignments are stored as a map from project id to Integer in a per-user configuration under
 * CONFIG_ID, and both write paths first run a persistence-policy check for that user. Plan lookups
 * and searches go through the tracker data service, while job queries and job starts run as the
 * system user.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.calendar.IWorkingCalendar;
import com.cydevia.alm.tracker.internal.calendar.WorkingCalendar;
import com.cydevia.alm.tracker.internal.calendar.WorkingCalendars;
import com.cydevia.alm.tracker.internal.planning.IUpdatePlanJobUnit;
import com.cydevia.alm.tracker.internal.planning.PlanningConfig;
import com.cydevia.alm.tracker.model.IPlan;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.jobs.IJobService;
import com.cydevia.platform.jobs.IJobUnit;
import com.cydevia.platform.jobs.JobState;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.repository.config.IConfig;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import java.io.ByteArrayInputStream;
import java.security.PrivilegedAction;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.w3c.dom.Element;

/**
 * Its fields are only service references and constants, so every call reads configuration and job
 * state afresh instead of caching results.
 */
public class PlanningManager implements IPlanningManager {

    /**
     * Configuration id under which each user's project-to-percent map is read and saved.
     */
    private static final String CONFIG_ID = "com.cydevia.projectAssignments";
    private static final Logger log = Logger.getLogger(PlanningManager.class);

    /**
     * Marker user name that getWorkingCalendarForUser answers with the global default calendar, or
     * null, without consulting the tracker policy or any per-user calendar.
     */
    public static final String FAKE_PROJECT_USER_FROM_PLANNING = "#FAKE_PROJECT_USER_FROM_PLANNING#";

    /**
     * Instance fields are looked up when each PlanningManager is constructed, so the platform must
     * already provide these services at that point.
     */
    private IProjectService prjService = (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);
    private IRepositoryConfigService cfgService = (IRepositoryConfigService)PlatformContext.getPlatform().lookupService(IRepositoryConfigService.class);
    private ITrackerService trackerService = (ITrackerService)PlatformContext.getPlatform().lookupService(ITrackerService.class);

    /**
     * Static, so it is looked up once when the class is initialized, and the platform must be
     * available before the class is first used.
     */
    private static ISecurityService securityService = (ISecurityService)PlatformContext.getPlatform().lookupService(ISecurityService.class);
    /**
     * Package-private and read by the anonymous PrivilegedAction classes below.
     */
    IJobService jobService = (IJobService)PlatformContext.getPlatform().lookupService(IJobService.class);

    /**
     * Built-in calendar used when the policy forbids repository calendars. It holds a single base
     * calendar with UID 1 in which Sunday (DayType 1) and Saturday (DayType 7) are non-working and
     * Monday to Friday each have one working block from 09:00 to 17:00.
     */
    private static final String DEFAULT_CALENDAR_XML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\r\n<Calendars>\r\n"
        + "\t\t<Calendar>\r\n\t\t\t<!-- \r\n\t\t\t\tuid 1 is default calendar \r\n"
        + "\t\t\t\tdefault calendar is used when there is no user's calendar\r\n"
        + "\t\t\t-->\r\n\t\t\t<UID>1</UID>\r\n\t\t\t<Name>Standard</Name>\r\n"
        + "\t\t\t<IsBaseCalendar>1</IsBaseCalendar>\r\n\t\t\t<BaseCalendarUID>-1</BaseCalendarUID>\r\n"
        + "\t\t\t<WeekDays>\r\n\t\t\t\t<WeekDay>\r\n\t\t\t\t\t<!-- sunday -->\r\n\t\t\t\t\t"
        + "<DayType>1</DayType>\r\n\t\t\t\t\t<!-- is non working day -->\r\n\t\t\t\t\t"
        + "<DayWorking>0</DayWorking>\r\n\t\t\t\t</WeekDay>\r\n\t\t\t\t<WeekDay>\r\n\t\t\t\t\t"
        + "<!-- monday -->\r\n\t\t\t\t\t<DayType>2</DayType>\r\n\t\t\t\t\t<!-- is working -->\r\n"
        + "\t\t\t\t\t<DayWorking>1</DayWorking>\r\n\t\t\t\t\t<WorkingTimes>\r\n\t\t\t\t\t\t"
        + "<!-- and working hours are from 09:00 to 17:00 -->\r\n\t\t\t\t\t\t<!-- there may be "
        + "multiple WorkingTime elements -->\r\n\t\t\t\t\t\t<WorkingTime>\r\n\t\t\t\t\t\t\t"
        + "<FromTime>09:00:00</FromTime>\r\n\t\t\t\t\t\t\t<ToTime>17:00:00</ToTime>\r\n"
        + "\t\t\t\t\t\t</WorkingTime>\r\n\t\t\t\t\t</WorkingTimes>\r\n\t\t\t\t</WeekDay>\r\n"
        + "\t\t\t\t<WeekDay>\r\n\t\t\t\t\t<!-- tuesday -->\r\n\t\t\t\t\t<DayType>3</DayType>\r\n"
        + "\t\t\t\t\t<!-- is working -->\r\n\t\t\t\t\t<DayWorking>1</DayWorking>\r\n\t\t\t\t\t"
        + "<WorkingTimes>\r\n\t\t\t\t\t\t<!-- and working hours are from 09:00 to 17:00 -->\r\n"
        + "\t\t\t\t\t\t<!-- there may be multiple WorkingTime elements -->\r\n\t\t\t\t\t\t<WorkingTime>\r\n"
        + "\t\t\t\t\t\t\t<FromTime>09:00:00</FromTime>\r\n\t\t\t\t\t\t\t<ToTime>17:00:00</ToTime>\r\n"
        + "\t\t\t\t\t\t</WorkingTime>\r\n\t\t\t\t\t</WorkingTimes>\r\n\t\t\t\t</WeekDay>\r\n"
        + "\t\t\t\t<WeekDay>\r\n\t\t\t\t\t<!-- wensday -->\r\n\t\t\t\t\t<DayType>4</DayType>\r\n"
        + "\t\t\t\t\t<!-- is working -->\r\n\t\t\t\t\t<DayWorking>1</DayWorking>\r\n"
        + "\t\t\t\t\t<WorkingTimes>\r\n\t\t\t\t\t\t<!-- and working hours are from 09:00 to 17:00 -->\r\n"
        + "\t\t\t\t\t\t<!-- there may be multiple WorkingTime elements -->\r\n\t\t\t\t\t\t<WorkingTime>\r\n"
        + "\t\t\t\t\t\t\t<FromTime>09:00:00</FromTime>\r\n\t\t\t\t\t\t\t<ToTime>17:00:00</ToTime>\r\n"
        + "\t\t\t\t\t\t</WorkingTime>\r\n\t\t\t\t\t</WorkingTimes>\r\n\t\t\t\t</WeekDay>\r\n"
        + "\t\t\t\t<WeekDay>\r\n\t\t\t\t\t<!-- thuersday -->\r\n\t\t\t\t\t<DayType>5</DayType>\r\n"
        + "\t\t\t\t\t<!-- is working -->\r\n\t\t\t\t\t<DayWorking>1</DayWorking>\r\n"
        + "\t\t\t\t\t<WorkingTimes>\r\n\t\t\t\t\t\t<!-- and working hours are from 09:00 to 17:00 -->\r\n"
        + "\t\t\t\t\t\t<!-- there may be multiple WorkingTime elements -->\r\n"
        + "\t\t\t\t\t\t<WorkingTime>\r\n\t\t\t\t\t\t\t<FromTime>09:00:00</FromTime>\r\n"
        + "\t\t\t\t\t\t\t<ToTime>17:00:00</ToTime>\r\n\t\t\t\t\t\t</WorkingTime>\r\n"
        + "\t\t\t\t\t</WorkingTimes>\r\n\t\t\t\t</WeekDay>\r\n\t\t\t\t<WeekDay>\r\n"
        + "\t\t\t\t\t<!-- friday -->\r\n\t\t\t\t\t<DayType>6</DayType>\r\n"
        + "\t\t\t\t\t<!-- is working -->\r\n\t\t\t\t\t<DayWorking>1</DayWorking>\r\n"
        + "\t\t\t\t\t<WorkingTimes>\r\n\t\t\t\t\t\t<!-- and working hours are from 09:00 to 17:00 -->\r\n"
        + "\t\t\t\t\t\t<!-- there may be multiple WorkingTime elements -->\r\n"
        + "\t\t\t\t\t\t<WorkingTime>\r\n\t\t\t\t\t\t\t<FromTime>09:00:00</FromTime>\r\n"
        + "\t\t\t\t\t\t\t<ToTime>17:00:00</ToTime>\r\n\t\t\t\t\t\t</WorkingTime>\r\n"
        + "\t\t\t\t\t</WorkingTimes>\r\n\t\t\t\t</WeekDay>\r\n\t\t\t\t<WeekDay>\r\n"
        + "\t\t\t\t\t<!-- saturday -->\r\n\t\t\t\t\t<DayType>7</DayType>\r\n"
        + "\t\t\t\t\t<!-- is non working day -->\r\n\t\t\t\t\t<DayWorking>0</DayWorking>\r\n"
        + "\t\t\t\t</WeekDay>\r\n\t\t\t</WeekDays>\r\n\t\t</Calendar>\r\n</Calendars>";

    /**
     * Permission key passed to the persistence policy before any assignment write; it is distinct
     * from CONFIG_ID, which names where the data is stored.
     */
    private static final String KEY_PERCENTUAL_ASSIGNMENTS = "percentualAssignments";

    @Override
    public IWorkingCalendar getDefaultWorkingCalendar() {
        // Policy check made without a user; when it fails, the built-in calendar is returned
        // instead of the repository one.
        if (!trackerService.getTrackerPolicy().canUseCalendarFromSVN()) {
            return getPredefinedWorkingCalendar();
        }
        return getDefaultWorkingCalendarNoPolicy();
    }

    private IWorkingCalendar getDefaultWorkingCalendarNoPolicy() {
        // The global default carries id "1", matching UID 1 in the built-in XML.
        return getGlobalCalendarForId("1");
    }

    private IWorkingCalendar getGlobalCalendarForId(String id) {
        if (id == null) {
            throw new IllegalArgumentException("id is null");
        } else {
            WorkingCalendars calendars;
            // Read with a null user, whereas getWorkingCalendarForUser passes the user name; the
            // debug message below calls this the global calendars configuration.
            IConfig cfg = this.cfgService.getReadUserConfiguration("calendars.config", (String)null);
            calendars = (WorkingCalendars)cfg.getData();
            // When the configuration holds no data, null is returned and only logged at debug
            // level, so callers must handle a null calendar.
            if (calendars != null) {
                return calendars.getWorkingCalendarById(id);
            } else {
                if (PlanningManager.log.isDebugEnabled()) {
                    PlanningManager.log.debug(" -- global calendars configuration not found");
                }
                return null;
            }
        }
    }

    @Override
    public IWorkingCalendar getWorkingCalendarForUser(String userName, boolean considerBase) {
        if (userName == null) {
            throw new IllegalArgumentException("userName is null");
        }
        // Checked before the policy so the marker name never reaches the policy check or the
        // per-user configuration.
        if (FAKE_PROJECT_USER_FROM_PLANNING.equals(userName)) {
            return considerBase ? getDefaultWorkingCalendarNoPolicy() : null;
        }
        // Per-user policy check: users who are not allowed repository calendars get the built-in
        // calendar whatever considerBase says.
        if (!trackerService.getTrackerPolicy().canUseCalendarFromSVN(userName)) {
            return getPredefinedWorkingCalendar();
        }

        WorkingCalendars calendars;
        IWorkingCalendar workingCalendar;
        IConfig config = cfgService.getReadUserConfiguration("calendars.config", userName);
        calendars = (WorkingCalendars)config.getData();
        if (calendars != null) {
            // Calendars are looked up by the user name. For a user with no own entry,
            // considerBase=true yields the global calendar "1" and considerBase=false yields null.
            workingCalendar = calendars.getWorkingCalendarByName(userName);
            if (workingCalendar == null) {
                if (PlanningManager.log.isDebugEnabled()) {
                    PlanningManager.log.debug(new StringBuilder(" -- no user calendar found with name: ").append(userName).toString());
                }
                if (!considerBase) {
                    return null;
                }
                // This fallback skips a second policy check, because the check for this user has
                // already passed above.
                workingCalendar = getDefaultWorkingCalendarNoPolicy();
            }
            return workingCalendar;
        }
        // When no calendars configuration exists at all, null is returned even if considerBase is
        // true.
        return null;
    }

    @Override
    public void saveWorkingCalendar(String userName, IWorkingCalendar calendar) throws Exception {
        // The stored data is a fresh WorkingCalendars built from this one calendar, written under
        // the same "calendars.config" id that the read methods use.
        cfgService.saveUserConfiguration("calendars.config", userName, new WorkingCalendars(calendar));
    }

    @Override
    public boolean isUpdateRunning() {
        // True while at least one plan-update job is activating, running or waiting; jobs in any
        // other state do not count.
        if (getCurrentUpdateJob() != null) {
            return true;
        }
        return false;
    }

    @Override
    public IJob getCurrentUpdateJob() {
        // The job listing runs with system-user rights rather than the caller's, and the matching
        // job, or null, is handed back through the PrivilegedAction result.
        IJob result = (IJob)securityService.doAsSystemUser(new PrivilegedAction<IJob>() {
            @Override
            public IJob run() {
                Iterator jobs = jobService.getJobManager().getJobs().iterator();

                while (true) {
                    // Returns the first matching job in the order getJobs iterates. The outer loop
                    // body runs only once, because the inner loop is always followed by a return.
                    while (jobs.hasNext()) {
                        IJob job = (IJob) jobs.next();
                        JobState jobState = job.getState();
                        // Jobs are matched by the type of their job unit, not by job name.
                        if (job.getJobUnit() instanceof IUpdatePlanJobUnit) {
                            if (jobState.equals(JobState.STATE_ACTIVATING) ||
                                jobState.equals(JobState.STATE_RUNNING) ||
                                jobState.equals(JobState.STATE_WAITING)) {
                                return job;
                            }
                        }
                    }
                    return null;
                }
            }
        });
        return result;
    }

    @Override
    public void startUpdate() {
        securityService.doAsSystemUser(new PrivilegedAction<Object>() {
            @Override
            public Object run() {
                try {
                    // Creates a unit named "Live Plan Update" from the "update.plan" factory, then
                    // spawns and schedules it. Any failure is rethrown unchecked, and no check for
                    // an already active update job is made here.
                    IJobUnit updateJobUnit = jobService.getJobUnitRepository().getJobUnitFactory("update.plan").createJobUnit("Live Plan Update");
                    IJob updateJob = jobService.getJobManager().spawnJob(updateJobUnit, null);
                    updateJob.schedule();
                }
                catch (Exception e) {
                    throw new RuntimeException(e);
                }
                return null;
            }
        });
    }

    @Override
    public long getOneDayLength() {
        // Delegates to the default PlanningConfig, which defines the unit of the returned length.
        return PlanningConfig.getDefault().getOneDayLength();
    }
    
    private IWorkingCalendar getPredefinedWorkingCalendar() {
        org.w3c.dom.Document doc = null;
        try {
            // The XML is parsed anew on every call, so each caller receives a new WorkingCalendar
            // instance.
            doc = DOMHelper.parseDocument(new ByteArrayInputStream(DEFAULT_CALENDAR_XML.getBytes()), "UTF-8");
        } catch (Exception ex) {
            log.error("Can't parse default calendar definition!");
        }
        List calendarEls = DOMHelper.getContainedElements(doc.getDocumentElement(), "Calendar");
        
        // Only the first Calendar element is used; the built-in XML contains exactly one.
        Element calendarEl = (Element)calendarEls.get(0);
        return new WorkingCalendar(calendarEl, null);
    }

    @Override
    public Integer getPercentualProjectAssignment(String userId, String projectId) {
        // Returns the stored Integer for the project, or null when the user has no map or no entry
        // for it. For example, a stored {P1=50} gives 50 for P1 and null for P2.
        IConfig config = cfgService.getReadUserConfiguration(CONFIG_ID, userId);
        Map data = (Map)config.getData();
        return data != null ? (Integer) data.get(projectId) : null;
    }
    
    @Override
    public Map getPercentualProjectAssignments(String userId) {
        IConfig config = cfgService.getReadUserConfiguration(CONFIG_ID, userId);
        Map data = (Map)config.getData();
        // An empty map stands in when nothing is stored, so callers never get null. The result is
        // a read-only view, so changes must go through the save or set methods.
        if (data == null) {
            data = new HashMap();
        }
        return Collections.unmodifiableMap(data);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void savePercentualProjectAssignments(String userId, Map assignments) {
        // The permission check on the user object runs before the write. The save then stores the
        // given map as the user's whole assignment configuration.
        trackerService.getDataService().getPersistencePolicy().checkCanModifyKey(prjService.getUser(userId), KEY_PERCENTUAL_ASSIGNMENTS);
        cfgService.saveUserConfiguration(CONFIG_ID, userId, assignments);
    }

    @SuppressWarnings("unchecked")
    @Override
    public void setPercentualProjectAssignment(String userId, String projectId, Integer percent) {
        trackerService.getDataService().getPersistencePolicy().checkCanModifyKey(prjService.getUser(userId), KEY_PERCENTUAL_ASSIGNMENTS);
        // Read-modify-write on the for-update copy, starting from an empty map when none exists.
        // For example, stored {P1=50} with P2 set to 30 is saved as {P1=50, P2=30}.
        Map config = (Map)cfgService.getUserConfigurationForUpdate(CONFIG_ID, userId);
        if (config == null) {
            config = new HashMap();
        }
        config.put(projectId, percent);
        cfgService.saveUserConfiguration(CONFIG_ID, userId, config);
    }

    @Override
    @NotNull
    public IPlan getPlan(@NotNull final String projectId, @NotNull final String id, @Nullable final String revision) {
        // The project supplies the context in which the plan id is resolved.
        final IProject project = prjService.getProject(projectId);
        final IContextId contextId = project.getContextId();

        final ILocalId localId;
        // Without a revision the plain local id is used; with one, the id is bound to that
        // revision.
        if (null == revision) {
            localId = LocalId.getLocalId("Plan", id);
        } else {
            localId = LocalId.getLocalIdWithRevision("Plan", id, revision);
        }

        // Combines the project's context with the Plan local id, so the same plan id in two
        // projects resolves to different objects.
        final IObjectId objectId = ObjectId.getCrossContextObjectId(contextId, localId);

        // The data service instance is cast to IPlan without a type check.
        return (IPlan) (trackerService.getDataService().getInstance(objectId));
    }

    @Override
    @NotNull
    public IPlan createPlan(@NotNull final String projectId, @NotNull final String id) {
        // Creation is delegated to a new PlansPersistence on each call.
        return new PlansPersistence().createPlan(projectId, id);
    }

    @Override
    @NotNull
    public List<IPlan> searchPlans(@Nullable final String query, @Nullable final String sort, final int resultsLimit) {
        return searchPlansOrTemplates(query, sort, resultsLimit, false);
    }

    @Override
    @NotNull
    public List<IPlan> searchPlanTemplates(@Nullable final String query, @Nullable final String sort, final int resultsLimit) {
        return searchPlansOrTemplates(query, sort, resultsLimit, true);
    }

    @NotNull
    private List<IPlan> searchPlansOrTemplates(@Nullable String query, @Nullable final String sort, final int resultsLimit,
                                               final boolean templates) {
        final IDataService dataService = trackerService.getDataService();
        // different queries to (correctly) handle the case of old Plans that do not have isTemplate field value
        final String templatesQuery = templates ? "isTemplate:true" : "(*:* AND NOT HAS_VALUE:isTemplate)";
        // The caller's query is ANDed with the template filter. For example, with templates=false,
        // a query for open items matches only those that also lack an isTemplate value.
        query = dataService.getQueryHelper().andQuery(query, templatesQuery);
        // The search is restricted to the "Plan" type, and sort and resultsLimit are passed
        // through unchanged.
        return dataService.searchInstances("Plan", query, sort, resultsLimit);
    }

    @Override
    @NotNull
    public List<String> enableEasyPlanningInProject(@NotNull final String projectId) {
        // A new EasyPlanningEnabler is built for each call, and its list of strings is returned as
        // is.
        return new EasyPlanningEnabler(projectId).execute();
    }
}
