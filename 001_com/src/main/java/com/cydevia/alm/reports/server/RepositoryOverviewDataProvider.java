/*
 * Assembles the repository overview for a project from several sources. From the "repo-analysis"
 * fact base it takes the last update time, the total commit count (NOC) and the total file count
 * (NOF). It also reports whether a "repoanalysis" update job is running. The five newest revisions
 * that are not system commits are collected as the system user, paging backwards through the
 * project's repository history. Each figure that is unavailable is given a marker value instead of
 * failing the whole overview.
 */
package com.cydevia.alm.reports.server;

import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.web.server.JSBuilderService;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.reports.shared.RepositoryOverviewData;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.jobs.IJob;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.platform.service.repository.IRepositoryReadOnlyConnection;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.platform.service.repository.IRevisionMetaData;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.JSRevision;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.qcentre.factbase.FactBaseURI;
import com.cydevia.qcentre.factbase.IValueFactElement;
import com.cydevia.qcentre.factbase.serialization.CachedFactBaseRepository;
import com.cydevia.qcentre.factbase.serialization.FactBaseRepository;
import com.cydevia.reina.web.js.util.JSDate;
import com.cydevia.reina.web.shared.JSSharedUtil;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.location.ILocation;

import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class RepositoryOverviewDataProvider {

    private static Logger log = Logger.getLogger(RepositoryOverviewDataProvider.class);
    
    /**
     * Revision listing failures are logged, and the overview comes back with an empty revision
     * table. Failures in the fact base lookups propagate to the caller.
     */
    public static RepositoryOverviewData getReportData(IScope scope) throws Exception {
        IBuildArtifact buildArtifact = JSBuilderService.getBuildArtifact(scope);
        IJob job = ReportsProvider.isUpdateRunning(buildArtifact, "repoanalysis"); 
        final String projectId = scope.getProjectId();
        CachedFactBaseRepository cachedFactBaseRepository = new CachedFactBaseRepository(FactBaseRepository.getFactBaseRepository());
        long lastMod = ReportsProvider.getLastModTime("repo-analysis", projectId, cachedFactBaseRepository);
        RepositoryOverviewData data = new RepositoryOverviewData();
        data.exists = true;
        data.lastModified = lastMod;
        // A modification time of -1 means the fact base has not been computed, so a localized "not
        // available" label is shown instead of a date.
        if (lastMod == -1) {
            data.lastUpdatedLabel = Localization.getString("report.repository.notAvailable"); 
        } else {
            data.lastUpdatedLabel = JSSharedUtil.formatDateAndTime(new Date(lastMod));
        }
        String jobId = job != null ? job.getId() : null;
        // isUpdating and jobId both derive from the running job, so they are null or set together.
        data.isUpdating = jobId != null;
        data.jobId = jobId;
        
        ISecurityService securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        ArrayList<IJSUIObject> revisions = new ArrayList<IJSUIObject>();
        try {
            // Running as the system user makes repository reads independent of the caller's own
            // permissions.
            revisions = (ArrayList<IJSUIObject>) securityService.doAsSystemUser(new PrivilegedAction() {
                @Override
                public Object run() {
                    ILocation projectLocation = ProjectUtils.getProject(projectId).getLocation();
                    IRepositoryService repositoryService = PlatformContext.getPlatform().lookupService(IRepositoryService.class);
                    IRepositoryReadOnlyConnection readOnlyConnection = repositoryService.getReadOnlyConnection(projectLocation);
                    // A non-numeric last revision throws NumberFormatException, which the
                    // RuntimeException handler below logs.
                    int last = Integer.parseInt(readOnlyConnection.getLastRevision(projectLocation));
                    List revisions = new ArrayList();
                    // History is read in windows of 100 revisions going backwards. With last =
                    // 250, the windows are 150..250, then 50..150, then 0..50, and the loop stops
                    // when last reaches 0.
                    int page = 100;
                    int prevTen = last - page;
                    if (prevTen < 0) {
                        prevTen = 0;
                    }
                    // The loop ends when five revisions have been collected, at revision 0, or as
                    // soon as the project location does not exist at the current upper revision.
                    while (last > 0 && revisions.size() < 5) {
                        ILocation location = projectLocation.setRevision(String.valueOf(last));
                        if (!readOnlyConnection.exists(location)) {
                            break;
                        }
                        List list = readOnlyConnection.getRevisionsMetaData(projectLocation.setRevision(String.valueOf(prevTen)), String.valueOf(last), false);
                        // Reversed so that the entries of each window are taken from the end of
                        // the list the connection returned.
                        Collections.reverse(list);
                        for (Iterator iterator = list.iterator(); revisions.size() < 5 && iterator.hasNext();) {
                            IRevisionMetaData metaData = (IRevisionMetaData) iterator.next();
                            // skip revisions whose message starts with "Cydevia commit"
                            if (metaData.getDescription() != null && metaData.getDescription().startsWith("Cydevia commit")) {
                                continue;
                            }
                            JSRevision revision = new JSRevision();
                            revision.setName(metaData.getName());
                            String userId = metaData.getAuthor();
                            // Revisions without an author keep a null author. Authors that cannot
                            // be resolved to a user are shown by their raw id.
                            if (userId != null) {
                                IUser user = ProjectUtils.getUser(userId);
                                String userName;
                                if (user.isUnresolvable()) {
                                    userName = userId;
                                } else {
                                    userName = user.getName();
                                }
                                revision.setAuthor(userName);
                            }
                            revision.setCreated(new JSDate(metaData.getDate()));
                            revision.setMessage(metaData.getDescription());
                            revisions.add(revision);
                        }
                        // The lower bound of the window just read becomes the upper bound of the
                        // next one, clamped at 0.
                        last = prevTen;
                        prevTen = last - page;
                        if (prevTen < 0) {
                            prevTen = 0;
                        }
                    }
                    return revisions;
                }
            });
        } catch (RuntimeException e) {
            log.error("cannot list revisions for project:" + projectId + " cause:" + e.getLocalizedMessage(), e);
        }
        JSUIOTableData tableData = new JSUIOTableData();
        tableData.fullLoadedItems = revisions;
        data.revisions = tableData;
        // The NOC and NOF fact values are read as Number and truncated to int. A missing fact
        // yields -1, which marks the total as unknown.
        IValueFactElement noc = (IValueFactElement)new FactBaseURI("repo-analysis", null, projectId, "NOC").getElement(cachedFactBaseRepository);
        if (noc != null) {
            data.totalCommits = ((Number)noc.getValue()).intValue();
        } else {
            data.totalCommits = -1;
        }
        IValueFactElement nof = (IValueFactElement)new FactBaseURI("repo-analysis", null, projectId, "NOF").getElement(cachedFactBaseRepository);
        if (nof != null) {
            data.totalFiles = ((Number)nof.getValue()).intValue();
        } else {
            data.totalFiles = -1;
        }
        return data;
    }
    
}
