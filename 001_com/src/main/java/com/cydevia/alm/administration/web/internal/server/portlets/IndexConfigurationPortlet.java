/*
 * Renders and handles the index and cache administration page, for one project or globally when
 * the context has no project. doView fills the Velocity context with permission flags and, on a
 * cluster, the active node ids. processAction runs any of three actions (cache clearing, index
 * refresh and index check) in that fixed order when several submit parameters arrive together.
 * Each action repeats the security check, reads an optional target node where "allNodes" means
 * every node, and writes a success or failure message to the portlet session. The three platform
 * services are looked up once for the class and shared by all instances.
 */
package com.cydevia.alm.administration.web.internal.server.portlets;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.reindexer.IIndexRefreshService;
import com.cydevia.alm.shared.api.utils.SharedLocalization;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.cluster.ClusterService;
import com.cydevia.cluster.info.ClusterNode;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.jobs.GenericJobException;
import com.cydevia.platform.jobs.scheduler.IJobSchedulerService;
import com.cydevia.platform.jobs.scheduler.JobExecutionRequest;
import com.cydevia.platform.jobs.scheduler.NodeSelector;
import com.cydevia.portal.jetspeed.context.CydeviaContext;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletSession;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import org.apache.portals.bridges.velocity.GenericVelocityPortlet;
import org.apache.velocity.context.Context;
import org.jetbrains.annotations.NotNull;

/**
 * Index configuration portlet.
 */
public class IndexConfigurationPortlet extends GenericVelocityPortlet {

    /**
     * Names of request parameters the form submits; the do* parameters are tested only for
     * presence, never for their value.
     */
    private static String PARAM_INDEX = "index";
    private static String PARAM_CLEAR_CACHES = "doClearCaches";
    private static String PARAM_REFRESH_INDEX = "doRefreshIndex";
    private static String PARAM_CHECK_INDEX = "doCheckIndex";

    /**
     * Sentinel node value meaning every cluster node; each action turns it into a null node id or
     * into the no-argument call.
     */
    private static String PARAM_ALL_NODES = "allNodes";

    /**
     * One node-selector parameter for each of the three actions, so each action can target a
     * different node.
     */
    private static String PARAM_CACHE_NODE = "ccNode";
    private static String PARAM_REFRESH_INDEX_NODE = "riNode";
    private static String PARAM_CHECK_INDEX_NODE = "ciNode";

    /**
     * Job factory name and display label used when the checker job is scheduled.
     */
    private static final String CHECKER_JOB_FACTORY_NAME = "checker";
    private static final String CHECKER_JOB_FACTORY_LABEL = "Index Checker";

    /**
     * Resolved once when the class initializes; every instance shares them, and
     * setJobSchedulerService swaps the scheduler for all of them.
     */
    private static IIndexRefreshService indexRefreshService = (IIndexRefreshService) PlatformContext.getPlatform()
            .lookupService(IIndexRefreshService.class);
    private static ClusterService clusterService = (ClusterService) PlatformContext.getPlatform()
            .lookupService(ClusterService.class);
    private static IJobSchedulerService jobSchedulerService = (IJobSchedulerService) PlatformContext.getPlatform()
            .lookupService(IJobSchedulerService.class);

    /**
     * Concrete indexes that the single "Attachments" choice expands into before a refresh starts.
     */
    private static final String[] ATTACHMENT_INDICES = { "Attachment", "WikiPageAttachment", "ModuleAttachment",
            "RichPageAttachment", "TestRunAttachment" };

    @Override
    public void doView(RenderRequest request, RenderResponse response) throws PortletException, IOException {

        Context context = getContext(request);
        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        ITrackerProject project = getProject(cydeviaContext);

        // When the check fails the page is still rendered, but none of the flags below are set, so
        // the template gets no canRead.
        if (!AdministrationPolicy.checkSecurity("show this preference page", context, project, true)) {
            super.doView(request, response);
            return;
        }

        context.put("localization", new Localization());
        context.put("canRead", Boolean.TRUE);
        context.put("canUseRichPages", getTrackerService().getTrackerPolicy().canUseRichPages());

        // canChange is only put when true, and global only when there is no project, so the
        // template has to treat a missing key as false.
        boolean change = AdministrationPolicy.haveChangeAccess(project);
        if (change) {
            context.put("canChange", Boolean.TRUE);
        }

        if (project == null) {
            context.put("global", true);
        }

        context.put("isCluster", clusterService.isCluster());
        // Node ids come from the active nodes only; currentNode gives the template this server's
        // own id.
        if (clusterService.isCluster()) {
            List<ClusterNode> activeNodes = clusterService.info().getActiveNodes();
            List<String> nodes = new ArrayList<String>();
            for (ClusterNode node : activeNodes) {
                nodes.add(node.getNodeId());
            }
            context.put("nodeList", nodes);
            context.put("currentNode", clusterService.info().getThisNode().getNodeId());
        }

        AdministrationPolicy.forwardMessage(session, context);
        super.doView(request, response);
    }

    @Override
    public void processAction(ActionRequest request, ActionResponse actionResponse) throws PortletException, IOException {

        // Each action fires on the mere presence of its parameter; if a request carries several,
        // caches are cleared first, then the refresh is started, then the check.
        boolean clearCaches = request.getParameter(PARAM_CLEAR_CACHES) != null;
        boolean refreshIndex = request.getParameter(PARAM_REFRESH_INDEX) != null;
        boolean checkIndex = request.getParameter(PARAM_CHECK_INDEX) != null;

        if (clearCaches) {
            doClearCaches(request);
        }
        if (refreshIndex) {
            doRefreshIndex(request);
        }
        if (checkIndex) {
            doCheckIndex(request);
        }

        super.processAction(request, actionResponse);
    }

    public void doClearCaches(ActionRequest request) {

        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        IProject project = getProject(cydeviaContext);

        // Security is checked again here, independently of doView; on failure the method returns
        // without clearing anything.
        if (!AdministrationPolicy.checkSecurity("clear caches", session, project, true)) {
            return;
        }

        // The node parameter is read only on a cluster; on a single server null is passed so the
        // no-argument clearCaches runs.
        if (clusterService.isCluster()) {
            String node = request.getParameter(PARAM_CACHE_NODE);
            doClearCaches(session, node);
        } else {
            doClearCaches(session, null);
        }
    }

    private void doClearCaches(PortletSession session, String nodeId) {
        {
            try {
                // A null node id or the "allNodes" sentinel clears caches everywhere through the
                // no-argument call; any other value is passed on as the node to clear.
                if (nodeId != null && !nodeId.equals(PARAM_ALL_NODES)) {
                    getTrackerService().getDataService().clearCaches(nodeId);
                } else {
                    getTrackerService().getDataService().clearCaches();
                }
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                builder.text(builder.context().localization().getString("administration.indexAndCache.cachesWereCleared"));
                AdministrationPolicy.writeMessage(builder, false, session);
            } catch (Exception e) {
                Logger.getLogger(this).error("Failed to clear caches.", e);
                HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                builder.text(builder.context().localization().getString("administration.indexAndCache.failedToClearCaches"));
                AdministrationPolicy.writeMessage(builder, true, session);
            }
        }
    }

    public void doRefreshIndex(ActionRequest request) {

        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        IProject project = getProject(cydeviaContext);

        if (!AdministrationPolicy.checkSecurity("refresh index", session, project, true)) {
            return;
        }

        // A missing parameter and the "allNodes" sentinel both end up as null, which the refresh
        // service receives as the node id; any other value targets that node.
        String nodeId = request.getParameter(PARAM_REFRESH_INDEX_NODE);
        if (nodeId != null) {
            if (nodeId.equals(PARAM_ALL_NODES)) {
                nodeId = null;
            }
        }

        String[] indexesWithOutAttachments = request.getParameterValues(PARAM_INDEX);
        // The expansion returns an empty array rather than null, so an absent selection reaches
        // the "please select" branch below.
        String[] indexes = addAttachmentIndicesToIndexes(indexesWithOutAttachments);
        if (indexes != null && indexes.length > 0) {
            boolean global = project == null;
            // In a project each index is started separately, so one failing start does not stop
            // the others; failures are collected by name. Example: selecting A and B where only B
            // fails logs one error, and the message is the localized prefix, a colon, then "B".
            if (!global) { // schedule jobs individually for each selected index
                List<String> failedIndexes = new ArrayList<String>();
                for (String index : indexes) {
                    try {
                        indexRefreshService.startIndexRefresh(index, null, getContextId(cydeviaContext), nodeId);
                    } catch (Exception e) {
                        Logger.getLogger(this).error("Failed to start index refresh job.", e);
                        failedIndexes.add(index);
                    }
                }
                if (failedIndexes.isEmpty()) {
                    HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                    builder.text(builder.context().localization().getString("administration.indexAndCache.indexRefreshWasStarted"));
                    AdministrationPolicy.writeMessage(builder, false, session);
                } else {
                    HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                    SharedLocalization localization = builder.context().localization();
                    builder.text(localization.getString("administration.indexAndCache.failedToStartIndexRefreshJobFor"));
                    builder.text(localization.getString("definition.colon") + " ");
                    builder.text(concatenateWithComma(failedIndexes));
                    AdministrationPolicy.writeMessage(builder, true, session);
                }
            } else {
                // Globally all indexes go to the service in one call, so a single exception
                // reports the whole refresh as not started, without naming indexes.
                try {
                    indexRefreshService.startIndexRefresh(Arrays.asList(indexes), getContextId(cydeviaContext), nodeId);
                    HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                    builder.text(builder.context().localization().getString("administration.indexAndCache.indexRefreshWasStarted"));
                    AdministrationPolicy.writeMessage(builder, false, session);
                } catch (Exception e) {
                    Logger.getLogger(this).error("Failed to start index refresh job.", e);
                    HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
                    builder.text(builder.context().localization().getString("administration.indexAndCache.failedToStartIndexRefreshJob"));
                    AdministrationPolicy.writeMessage(builder, true, session);
                }
            }
        } else {
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.indexAndCache.pleaseSelectOneOrMoreIndexes"));
            AdministrationPolicy.writeMessage(builder, true, session);
        }
    }

    /**
     * Copies the selected names, replacing each "Attachments" entry in place with the five entries
     * of ATTACHMENT_INDICES; order is kept and duplicates are not removed. Null input yields an
     * empty array. Example: {"A", "Attachments", "B"} becomes seven entries: "A", the five
     * attachment indexes, then "B".
     */
    private String[] addAttachmentIndicesToIndexes(String[] indexesWithOutAttachments) {
        if (indexesWithOutAttachments == null) {
            return new String[0];
        }
        List<String> indices = new ArrayList<String>();
        for (String index : indexesWithOutAttachments) {
            if (!index.equals("Attachments")) {
                indices.add(index);
            } else {
                indices.addAll(Arrays.asList(ATTACHMENT_INDICES));
            }
        }
        return indices.toArray(new String[indices.size()]);
    }

    /**
     * Starts an index check by scheduling the checker job for the current scope, reading the node
     * parameter the same way doRefreshIndex does.
     */
    public void doCheckIndex(ActionRequest request) {
        PortletSession session = request.getPortletSession();
        CydeviaContext cydeviaContext = CydeviaContext.getCydeviaContext(request);
        IProject project = getProject(cydeviaContext);

        if (!AdministrationPolicy.checkSecurity("check index", session, project, true)) {
            return;
        }

        String nodeId = request.getParameter(PARAM_CHECK_INDEX_NODE);
        if (nodeId != null) {
            if (nodeId.equals(PARAM_ALL_NODES)) {
                nodeId = null;
            }
        }

        // Scheduling failures of any kind are logged and reported as an error message instead of
        // being thrown.
        try {
            startIndexCheckerJob(getContextId(cydeviaContext), nodeId);
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.indexAndCache.indexCheckWasStarted"));
            AdministrationPolicy.writeMessage(builder, false, session);
        } catch (Exception e) {
            Logger.getLogger(this).error("Failed to start index check job.", e);
            HtmlContentBuilder builder = AdministrationPolicy.createHtmlBuilder();
            builder.text(builder.context().localization().getString("administration.indexAndCache.failedToStartIndexCheckJob"));
            AdministrationPolicy.writeMessage(builder, true, session);
        }
    }

    /**
     * Schedules the checker job to run immediately with the scope context id as its only
     * parameter, "scope". On a cluster a null node id selects all nodes and any other value
     * selects just that node; on a single server the request is built without a node selector.
     */
    private void startIndexCheckerJob(IContextId contextId, String nodeId) throws GenericJobException {
        NodeSelector nodeSelector = null;
        if (clusterService.isCluster()) {
            if (nodeId == null) {
                nodeSelector = NodeSelector.ALL_NODES;
            } else {
                nodeSelector = NodeSelector.forNode(nodeId);
            }
        }

        Map<String, Object> params = new HashMap<String, Object>();
        params.put("scope", contextId);

        JobExecutionRequest request;
        if (clusterService.isCluster()) {
            if (nodeSelector == null) {
                nodeSelector = NodeSelector.ALL_NODES;
            }
            request = new JobExecutionRequest(CHECKER_JOB_FACTORY_NAME, CHECKER_JOB_FACTORY_LABEL, params, nodeSelector);
        } else {
            request = new JobExecutionRequest(CHECKER_JOB_FACTORY_NAME, CHECKER_JOB_FACTORY_LABEL, params);
        }
        jobSchedulerService.scheduleImmediately(request);
    }

    /**
     * Joins names with ", " and no trailing separator, e.g. [A, B, C] gives "A, B, C"; an empty
     * list gives "".
     */
    private String concatenateWithComma(List<String> indexes) {
        StringBuilder s = new StringBuilder();
        for (String index : indexes) {
            if (s.length() > 0) {
                s.append(", ");
            }
            s.append(index);
        }
        return s.toString();
    }

    /**
     * Looked up on every call, unlike the static services above.
     */
    private ITrackerService getTrackerService() {
        return (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);
    }

    /**
     * Null when the context carries no project id, which the rest of the class treats as the
     * global scope.
     */
    private ITrackerProject getProject(CydeviaContext cydeviaContext) {
        return cydeviaContext.getProjectId() != null ? ProjectUtils.getProject(cydeviaContext.getProjectId())
                : null;
    }

    /**
     * Picks the narrowest scope available: the project if the context has a project id, else its
     * project group, else the group at path "/". Returns null when the chosen lookup yields
     * nothing.
     */
    private IContextId getContextId(CydeviaContext cydeviaContext) {
        IGroupEntity groupEntity = null;
        if (cydeviaContext.getProjectId() != null) {
            groupEntity = ProjectUtils.getProject(cydeviaContext.getProjectId());
        } else if (cydeviaContext.getProjectGroupId() != null) {
            groupEntity = ProjectUtils.getProjectGroup(cydeviaContext.getProjectGroupId());
        } else {
            groupEntity = ProjectUtils.getProjectGroup("/");
        }
        return groupEntity != null ? groupEntity.getContextId() : null;
    }

    /**
     * Replaces the static scheduler field, so the change affects every instance of the portlet,
     * not just this one.
     */
    public void setJobSchedulerService(@NotNull IJobSchedulerService service) {
        IndexConfigurationPortlet.jobSchedulerService = service;
    }
}
