/*
 * Callback twin of BaselinesDataService for GWT client code. Each method takes the service
 * method's arguments in the same order plus an AsyncCallback typed to that method's return value,
 * and returns immediately. The result or error arrives later through the callback, so any step
 * that needs it must run from there.
 */
package com.cydevia.alm.ui.client.tracker;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.tracker.web.internal.shared.BaselinesData;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.tracker.web.internal.shared.JSComparisonReport;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

public interface BaselinesDataServiceAsync {

    void updateBaseline(PortalSiteContext context, String baseline, String name, String description, AsyncCallback<String> callback);

    void createBaseline(PortalSiteContext context, String revision, String name, String description, AsyncCallback<String> callback);

    void removeBaseline(PortalSiteContext context, String baseline, AsyncCallback<String> callback);

    void getReportData(PortalSiteContext context, String reportId, AsyncCallback<JSComparisonReport> callback);

    void removeReport(PortalSiteContext context, String reportId, AsyncCallback<String> callback);

    void scheduleReport(PortalSiteContext context, String reportId, String scheduleString, AsyncCallback<String> callback);

    void loadData(PortalSiteContext context, AsyncCallback<BaselinesData> callback);

    /**
     * The only call without a site context; the callback gets the JSBaseline found from the
     * baseline and revision strings alone.
     */
    void loadBaseline(String baseline, String revision, AsyncCallback<JSBaseline> callback);

}
