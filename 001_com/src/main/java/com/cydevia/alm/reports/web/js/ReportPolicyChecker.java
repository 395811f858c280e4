/*
 * Holds a user's read and update rights on a scope, as reported by the reports service's policy
 * check. runPolicyCheck sends the check for the scope held by the base class. checkReceived copies
 * the reply's two flags into fields that canRead and canUpdate return. Both flags start false and
 * init resets them, so every query answers false until a reply has been stored.
 */
package com.cydevia.alm.reports.web.js;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.reports.shared.ReportPolicyData;
import com.cydevia.alm.ui.client.reports.ReportsDataService;
import com.cydevia.alm.ui.client.reports.ReportsDataServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.shared.navigation.IScope;

public class ReportPolicyChecker extends AbstractPolicyChecker {

    private boolean read = false;
    private boolean update = false;

    private final ReportsDataServiceAsync service = (ReportsDataServiceAsync) CydeviaRPCRB.setTo(GWT.create(ReportsDataService.class));

    //
    // polices
    //
    @Override
    public void init(final IScope scope) {
        super.init(scope);
        update = false;
        read = false;
    }

    @Override
    protected void checkReceived(final IPolicyCheckerData data) {
        // The reply must be a ReportPolicyData; any other type makes this cast throw.
        final ReportPolicyData policyData = (ReportPolicyData) data;
        read = policyData.canRead;
        update = policyData.canUpdate;
    }

    @Override
    protected void runPolicyCheck(final RPCCallback callback) throws Exception {
        service.checkPolicy(getScope(), callback);
    }

    public boolean canRead() {
        return read;
    }

    public boolean canUpdate() {
        return update;
    }
}
