/*
 * Server calls for baselines and comparison reports within a portal site context: creating,
 * updating and removing baselines, fetching, removing and scheduling reports, and loading the page
 * data. All calls but loadBaseline take the PortalSiteContext first; loadBaseline names only a
 * baseline and a revision. Every call that changes a baseline or a report returns a String.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.tracker.web.internal.shared.BaselinesData;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.tracker.web.internal.shared.JSComparisonReport;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

@RemoteServiceRelativePath("BaselinesDataService")
public interface BaselinesDataService extends RemoteService {

    String updateBaseline(PortalSiteContext context, String baseline, String name, String description);

    String createBaseline(PortalSiteContext context, String revision, String name, String description);

    String removeBaseline(PortalSiteContext context, String baseline);

    JSComparisonReport getReportData(PortalSiteContext context, String reportId);

    String removeReport(PortalSiteContext context, String reportId);

    String scheduleReport(PortalSiteContext context, String reportId, String scheduleString);

    BaselinesData loadData(PortalSiteContext context);

    JSBaseline loadBaseline(String baseline, String revision);

}
