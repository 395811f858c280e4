/*
 * Serves baseline and comparison-report RPC calls by forwarding each one to the matching static
 * BaselinesDataProvider method. Every method builds an anonymous TransactionalExecuter whose
 * executeImpl makes one provider call, and execute() returns that value to the caller unchanged.
 * The class keeps no state of its own, so its calls do not depend on one another's order. The
 * site-scoped methods pass the PortalSiteContext straight through, while loadBaseline picks the
 * baseline by project id and revision instead.
 */
package com.cydevia.alm.ui.server.tracker;

import com.cydevia.alm.tracker.web.internal.server.BaselinesDataProvider;
import com.cydevia.alm.tracker.web.internal.shared.BaselinesData;
import com.cydevia.alm.tracker.web.internal.shared.JSBaseline;
import com.cydevia.alm.tracker.web.internal.shared.JSComparisonReport;
import com.cydevia.alm.ui.client.tracker.BaselinesDataService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.PortalSiteContext;

/**
 * Each interface method here only delegates, so changing what a call does means changing
 * BaselinesDataProvider rather than this servlet.
 */
public class BaselinesDataServiceImpl extends RPCServlet implements BaselinesDataService {

    @Override
    public String createBaseline(final PortalSiteContext context, final String name, final String description, final String revision) {
        // Parameters are final so the anonymous executer can capture them; name, description and
        // revision reach the provider exactly as the client sent them.
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                return BaselinesDataProvider.createBaseline(context, name, description, revision);
            }
        }.execute();
    }

    @Override
    public String updateBaseline(final PortalSiteContext context, final String name, final String description, final String baseRevision) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // The provider's result is cast to String, so a result of any other type would
                // surface as a ClassCastException from inside execute().
                return (String) BaselinesDataProvider.updateBaseline(context, name, description, baseRevision);
            }
        }.execute();
    }

    @Override
    public String removeBaseline(final PortalSiteContext context, final String revision) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                return BaselinesDataProvider.removeBaseline(context, revision);
            }
        }.execute();
    }

    @Override
    public JSComparisonReport getReportData(final PortalSiteContext context, final String id) {
        return new TransactionalExecuter<JSComparisonReport>() {

            @Override
            public JSComparisonReport executeImpl() {
                return BaselinesDataProvider.getReportData(context, id);
            }
        }.execute();
    }

    @Override
    public String removeReport(final PortalSiteContext context, final String id) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                return BaselinesDataProvider.removeReport(context, id);
            }
        }.execute();
    }

    @Override
    public String scheduleReport(final PortalSiteContext context, final String rev1, final String rev2) {
        return new TransactionalExecuter<String>() {

            @Override
            public String executeImpl() {
                // The two revisions are passed in the order they arrive; swapping rev1 and rev2
                // would change what the provider is asked to schedule.
                return BaselinesDataProvider.scheduleReport(context, rev1, rev2);
            }
        }.execute();
    }

    @Override
    public BaselinesData loadData(final PortalSiteContext context) {
        return new TransactionalExecuter<BaselinesData>() {

            @Override
            public BaselinesData executeImpl() {
                return BaselinesDataProvider.loadData(context);
            }
        }.execute();
    }

    @Override
    public JSBaseline loadBaseline(final String projectId, final String baselineRevision) {
        // Unlike the other calls, no PortalSiteContext is passed; the project id and baseline
        // revision alone select the baseline.
        return new TransactionalExecuter<JSBaseline>() {

            @Override
            public JSBaseline executeImpl() {
                return BaselinesDataProvider.loadBaseline(projectId, baselineRevision);
            }
        }.execute();
    }
    
}
