/*
 * Gathers the data a live plan view needs: the ids of work items in scope that have a planned
 * start and whose relevant fields the current user may read, the stored live-plan report together
 * with the current planning update job, and the ids of time points in scope. Work items are
 * queried through the tracker service, filtered by the persistence policy and by per-field read
 * rights, and flattened into semicolon-separated strings on a LivePlanFlashData. The callback
 * variants hand the same results to an RPC callback. updateLivePlan only asks the planning manager
 * to start an update.
 */
package com.cydevia.alm.tracker.web.internal.server.liveplan;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.IReportsRepository;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.reports.server.ReportsProvider;
import com.cydevia.alm.reports.shared.ReportData;
import com.cydevia.alm.tracker.IPlanningManager;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.web.internal.shared.LivePlanFlashData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.persistence.IPersistencePolicy;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.PObjectTableDataProvider;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class LivePlanDataProvider {

    /**
     * Services are looked up once, when the class is initialised, and every call shares them, so
     * the platform must be available before this class is first used.
     */
    private static IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);
    private static IProjectService prjService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    private static IPlanningManager planningManager = (IPlanningManager) PlatformContext.getPlatform().lookupService(IPlanningManager.class);
    @NotNull
    private static final Set<String> LIVE_PLAN_RELEVANT_FIELDS;
    static {
        // A work item is listed only if every one of these keys is readable for it. The set is
        // unmodifiable, so the check cannot change at runtime.
        LIVE_PLAN_RELEVANT_FIELDS = Collections.unmodifiableSet(new HashSet( Arrays.asList(new String[]{"severity", "priority", "status", "remainingEstimate", "plannedStart", "plannedEnd", "planningConstraints"})));
    }


    public static void getLivePlanFlashData(IScope scope, String query, boolean inline, IJSRPCCallback callback) {
        try {
            // Any exception from building the data or from the callback itself is rethrown wrapped
            // in a RuntimeException.
            callback.callback(getLivePlanFlashData(scope, query, inline));
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    public static LivePlanFlashData getLivePlanFlashData(IScope scope, String query, boolean inline) {
        
        LivePlanFlashData result = new LivePlanFlashData();
        
        String queryWithScope = PObjectTableDataProvider.handleScopeToQuery(scope, query);
        // The query itself excludes items without a planned start, so only schedulable items reach
        // the loop below.
        queryWithScope = trackerService.getDataService().getQueryHelper().andQuery(queryWithScope, "HAS_VALUE:plannedStart");
        
        IPObjectList wis = trackerService.queryWorkItems(queryWithScope, null);
        StringBuffer buf = new StringBuffer();

        IPersistencePolicy persistencePolicy = trackerService.getDataService().getPersistencePolicy();
        for (Iterator iter = wis.iterator(); iter.hasNext();) {
            IWorkItem wi = (IWorkItem) iter.next();
            
            // An item must pass both the instance read check and the field check; an item that
            // fails either is left out of the list without any notice.
            if (persistencePolicy.canReadInstance(wi) && canReadRelevantFields(wi)) {
                // Each listed item adds two semicolon-terminated parts: context proj and id WI-7
                // give "proj;WI-7;", so the client reads the string in pairs.
                buf.append(wi.getContextId().getContextName());
                buf.append(';');
                buf.append(wi.getLocalId().getObjectName());
                buf.append(';');
            }
           
            // Runs for every item, whether it was listed or not.
            wi.forget();
        }
        result.wiIds = buf.toString();

        IReportsRepository reportsRepository = builderService.getReportsRepository();
        // The report file lives in the reports folder of the group at the root of the default
        // repository.
        IProjectGroup defaultRepoRootGroup = prjService.getProjectGroupAtLocation(Location.getLocation("default", "/", null));        
        ILocation groupReportsLocation = reportsRepository.getFolderReportsLocation(reportsRepository.getGroupEntityReportsLocation(defaultRepoRootGroup));
        ILocation livePlanXMLLocation = groupReportsLocation.append("xml/live-plan.xml");
        
        // Report Data 
        IJob updateJob = planningManager.getCurrentUpdateJob();
        // When no update job is running, null is passed on as the job id.
        String updateJobId = updateJob != null ? updateJob.getId() : null;
        ReportData reportData = ReportsProvider.getReportData(livePlanXMLLocation, ReportsProvider.getReportLastModTime(livePlanXMLLocation), updateJobId);
        reportData.copyTo(result);
         
        // TimePoints       
        IPObjectList timePoints = trackerService.getTimePointsManager().getTimePoints(PObjectDataProvider.scopeToContextId(scope), null, true);
        buf = new StringBuffer();
        for (Iterator iter = timePoints.iterator(); iter.hasNext();) {
            ITimePoint timePoint = (ITimePoint) iter.next();
            // Each time point gives "context-timepoint-name;". A null context name becomes empty,
            // so that entry starts with "-timepoint-".
            buf.append(getTimePointsGroupEntityId(timePoint));
            buf.append("-timepoint-");
            buf.append(timePoint.getLocalId().getObjectName());
            buf.append(';');
        }
        result.timePointIds = buf.toString();      
        
        return result;
    }

    private static boolean canReadRelevantFields( @NotNull IWorkItem wi )
    {
        // Stops at the first unreadable key, so a single hidden field hides the whole item from
        // the plan.
        for( String key : LIVE_PLAN_RELEVANT_FIELDS ) {
            if ( !wi.can().readKey( key ) )
                return false;
        }
     
     return true;
    }

    private static String getTimePointsGroupEntityId(ITimePoint timePoint) {
        String contextName = timePoint.getContextId().getContextName();
        return contextName != null ? contextName : "";
    }

    public static void updateLivePlan(IJSRPCCallback callback) {
        callback.callback(updateLivePlan());
    }

    public static ReportData updateLivePlan() {
        // Only starts the update and returns no report data, so the callback variant above passes
        // null to its callback.
        trackerService.getPlanningManager().startUpdate();
        return null;
    }
    

    private static IBuildArtifact getSystemBuildArtifact() {
        IProjectGroup repoG = prjService.getProjectGroupAtLocation(Location.getLocation("default", "/", null));
        IBuildArtifact buildArtifact = builderService.getBuildArtifactForGroupEntity(repoG);
        return buildArtifact;
    }

}
