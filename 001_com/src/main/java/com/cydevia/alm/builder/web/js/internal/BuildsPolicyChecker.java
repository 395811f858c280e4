/*
 * Holds four permission flags for builds and fills them from a server policy check for the scope's
 * project. init clears all flags, runPolicyCheck sends the project id to the builder service, and
 * checkReceived copies the reply into the flags. Other widgets read them through the fields or the
 * getters.
 */
package com.cydevia.alm.builder.web.js.internal;

import com.google.gwt.core.client.GWT;
import com.cydevia.alm.builder.web.internal.shared.BuildsPolicyData;
import com.cydevia.alm.reports.web.js.AbstractPolicyChecker;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.client.builds.BuilderServiceAsync;
import com.cydevia.alm.ui.client.rpc.CydeviaRPCRB;
import com.cydevia.alm.ui.client.rpc.RPCCallback;
import com.cydevia.portal.shared.navigation.IScope;

public class BuildsPolicyChecker extends AbstractPolicyChecker {

    /**
     * Public so widgets such as BuildsPanel can read them directly; all start false.
     */
    public boolean read = false;
    public boolean modify = false;
    public boolean create = false;
    public boolean download = false;

    private final BuilderServiceAsync service = GWT.create(BuilderService.class);

    {
        // Sets the service up for Cydevia RPC before any call goes out.
        CydeviaRPCRB.setTo(service);
    }

    @Override
    public void init(IScope scope) {
        super.init(scope);
        // Cleared after the base init so no permission from a previous scope survives into the new
        // one.
        download = false;
        create = false;
        modify = false;
        read = false;
    }

    @Override
    protected void checkReceived(IPolicyCheckerData data) {
        // The reply is cast to BuildsPolicyData, so the service must return that type.
        BuildsPolicyData policyData = (BuildsPolicyData) data;
        read = policyData.canRead;
        modify = policyData.canModify;
        create = policyData.canCreate;
        download = policyData.canDownload;
    }

    @Override
    protected void runPolicyCheck(RPCCallback callback) throws Exception {
        service.checkPolicy(getScope().getProjectId(), callback);
    }

    public boolean canRead() {
        return read;
    }

    public boolean canModify() {
        return modify;
    }

    public boolean canCreate() {
        return create;
    }

    public boolean canDownload() {
        return download;
    }

}
