/*
 * Adds work items to a build's linkedWorkItems list according to the reports configuration of the
 * build's context. For each report entry that matches the build, execute combines a project
 * filter, a resolution-date window and the entry's own query into one query joined with AND. It
 * runs that query through the tracker service and links each result with the entry's role. All
 * links from one run carry the repository revision read once at the start. The helper methods find
 * the last successful build or a build by stamp to set the window's start.
 */
package com.cydevia.alm.tracker.internal.buildreports;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.spi.IBuildExtender;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.IBuildLinkedWorkItemStruct;
import com.cydevia.alm.tracker.model.ILinkRoleOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.logging.Logger;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.IEnumeration;
import com.cydevia.platform.persistence.IQueryHelper;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.platform.persistence.model.IStructure;
import com.cydevia.platform.repository.config.IRepositoryConfigService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.Location;

import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;

/**
 * Adds related work items to the build.
 * 
 */
public class WorkItemReportsBuildExtender implements IBuildExtender {

	private IBuilderService builderService;
	private IRepositoryConfigService configService;
	private ITrackerService trackerService;
	private IDataService dataService;
	private IQueryHelper queryHelper;

	public WorkItemReportsBuildExtender(IRepositoryConfigService configService, ITrackerService trackerService, IBuilderService builderService) {
		super();
		this.configService = configService;
		this.trackerService = trackerService;
		// The query helper is taken from the data service once here and later formats dates into
		// the query syntax.
		this.dataService = trackerService.getDataService();
		this.queryHelper = dataService.getQueryHelper();
		this.builderService = builderService;
	}

	public void execute(IExtenderContext context) {
		IProjectService projectService = trackerService.getProjectsService();
		IBuild build = context.getBuild();
		IContextId contextId = build.getContextId();
		IProject project = projectService.getProjectForContextId(contextId);
		BuildWorkItemReportsConfig reportsCfg = BuildWorkItemReportsConfig.getConfiguration(contextId, configService);
		// Nothing is linked when the context has no configuration or the configuration lists no
		// reports.
		if (reportsCfg != null && !reportsCfg.getReportConfigurations().isEmpty()) {
			IRepositoryService repositoryService = (IRepositoryService) PlatformContext.getPlatform().lookupService(IRepositoryService.class);
			IRepositoryReadOnlyConnection connection = repositoryService.getReadOnlyConnection("default");
			// Read once before the loop, so every structure added in this run records the same
			// latest revision of the default repository root.
			String revision = connection.getLastRevision(Location.getLocation("default", "/", null));
			// The role enumeration of Build's linkedWorkItems list; each report's role ID is
			// wrapped against it further down.
			IEnumeration roleEnum = dataService.getEnumerationForKey("Build", "linkedWorkItems.LIST.role", build.getContextId());
			Logger log = Logger.getLogger(this);
			Iterator iter = reportsCfg.getReportConfigurations().iterator();
			while(iter.hasNext()) {
				BuildWorkItemReportsConfig.BuildWorkItemReportConfig cfg = (BuildWorkItemReportsConfig.BuildWorkItemReportConfig) iter.next();
				if (!cfg.matches(build)) {
					continue;
				}
				StringBuffer queryBuffer = new StringBuffer();
				String resolvedQuery = null;
				String projectQuery = null;
				String additionalQuery = null;
				if (cfg.isCurrentProjectOnly()) {
					projectQuery = "project.id:" + project.getId();
				}
				// Only one window start is used, picked in this order: explicit date, last N days,
				// last successful build, build stamp. Later options are ignored when an earlier
				// one is set.
				String fromStr = null;
				if (cfg.getResolvedSince() != null) {
					fromStr = queryHelper.formatDate(cfg.getResolvedSince());
				} else if (cfg.getResolvedInLastDays() > 0) {
					// The 24L promotes the product to long. For 30 days that is 2,592,000,000 ms,
					// which would overflow an int.
					long lastLong = cfg.getResolvedInLastDays() * 24L * 60L * 60L * 1000L;
					Date dateFrom = new Date(System.currentTimeMillis() - lastLong);
					fromStr = queryHelper.formatDateOnly(dateFrom);
				} else if (cfg.isResolvedSinceLastSuccessfulBuild()) {
					// With no successful build for this artifact, the report is skipped without a
					// log entry.
					IBuild lastSuccessfulBuild = getLastSuccessfulBuild(build.getBuildArtifact());
					if (lastSuccessfulBuild == null) {
						continue;
					}
					fromStr = queryHelper.formatDate(lastSuccessfulBuild.getStartTime());
				} else if (cfg.getResolvedSinceBuild() != null) {
					IBuild fromBuild = getBuildByStamp(project, cfg.getResolvedSinceBuild());
					if (fromBuild == null) {
						context.getLogger().error("Report configuration error - build not found with stamp: "+cfg.getResolvedSinceBuild());
						continue;
					}
					fromStr = queryHelper.formatDate(fromBuild.getStartTime());
				}
				// The window ends at the current build's start time, giving a part like
				// resolvedOn:[from TO to].
				if (fromStr != null) {
					Date dateTo = build.getStartTime();
					String toStr = queryHelper.formatDate(dateTo);
					resolvedQuery = "resolvedOn:["+fromStr+" TO "+toStr+"]";
				}
				if (cfg.getQuery() != null) {
					// Every ${build.stamp} placeholder in the configured query becomes this
					// build's stamp.
					additionalQuery = cfg.getQuery().replaceAll("\\$\\{build\\.stamp\\}", build.getBuildStamp());
				}
				if (resolvedQuery == null && additionalQuery == null) {
					context.getLogger().error("Report configuration error - At least one of resolved* attributes has to be set in query element if additional query is missing");
					// This return ends the whole run, so the reports after this one are not
					// processed either.
					return;
				}
				// Parts are added in a fixed order and each is wrapped in parentheses, e.g.
				// (project.id:P) AND (resolvedOn:[...]) AND (type:defect).
				appendQueryPart(projectQuery, queryBuffer);
				appendQueryPart(resolvedQuery, queryBuffer);
				appendQueryPart(additionalQuery, queryBuffer);
				String query = queryBuffer.toString();
				IPObjectList workItems = trackerService.queryWorkItems(query , cfg.getSort());
				if (log.isDebugEnabled())
					log.debug(workItems.size() + " workitems found matching query " + query);
				ILinkRoleOpt role = (ILinkRoleOpt) roleEnum.wrapOption(cfg.getLinkRole(), build);
				Iterator iterator = workItems.iterator();
				while (iterator.hasNext()) {
					IWorkItem workItem = (IWorkItem) iterator.next();
					addLinkedItem(build, workItem, role, revision);
				}
			}
		}
	}

	/**
	 * Null or blank parts are dropped, and the AND separator is written only between parts that
	 * are kept.
	 */
	private void appendQueryPart(String queryPart, StringBuffer buffer) {
		if (queryPart == null || queryPart.trim().length() == 0) {
			return;
		}
		if (buffer.length() > 0) {
			buffer.append(" AND ");
		}
		buffer.append("(" + queryPart + ")");
	}

	private IBuild getLastSuccessfulBuild(IBuildArtifact artifact) {
		// OK builds of the same artifact sorted by start time descending, so the first entry is
		// the most recent one.
		IPObjectList builds = builderService.queryBuilds(artifact, "buildStatus.type:OK", "~startTime");
		if (!builds.isEmpty()) {
			return (IBuild) builds.get(0);
		}
		return null;
	}

	private IBuild getBuildByStamp(IProject project, String stamp) {
		// Looks in the project for a build with the given stamp and returns the first match, or
		// null when none matches.
		IPObjectList builds = builderService.queryBuilds(project, "buildStamp:"+stamp, null);
		if (!builds.isEmpty()) {
			return (IBuild) builds.get(0);
		}
		return null;
	}

	private boolean addLinkedItem(IBuild build, IWorkItem item, ILinkRoleOpt role, String revision) {
		// A new element structure of the list is filled with the work item, the role and the
		// revision, then appended to the collection the build returns for linkedWorkItems.
		IBuildLinkedWorkItemStruct structure = (IBuildLinkedWorkItemStruct) createStructureForKey(build, "linkedWorkItems.LIST");
		structure.setValue("workItem", item);
		structure.setValue("role", role);
		structure.setRevision(revision);
		return ((Collection) build.getValue("linkedWorkItems")).add(structure);
	}

	private IStructure createStructureForKey(IBuild obj, String key) {
		return dataService.createStructureForKey(obj, key, new HashMap<String, Object>());
	}

	/**
	 * There is no follow-up work after execute.
	 */
	public void postExecute(IExtenderContext context) {
	}

}
