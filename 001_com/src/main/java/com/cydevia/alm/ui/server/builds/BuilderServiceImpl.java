/*
 * RPC servlet that serves the client's build requests by passing each call straight to
 * JSBuilderService, or to BuildDataProvider for loading a single build. Every method except
 * checkPolicy wraps its delegate call in an anonymous TransactionalExecuter subclass. That
 * subclass puts the work in executeImpl, and the method returns whatever execute() yields.
 */
package com.cydevia.alm.ui.server.builds;

import com.cydevia.alm.builder.web.internal.shared.BuildsPolicyData;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.builder.web.server.JSBuilderService;
import com.cydevia.alm.ui.client.builds.BuilderService;
import com.cydevia.alm.ui.server.rpc.RPCServlet;
import com.cydevia.portal.server.BuildDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

public class BuilderServiceImpl extends RPCServlet implements BuilderService {

    @Override
    public BuildsPolicyData checkPolicy(final String projectId) {
        // The policy check is the one call made directly, without a TransactionalExecuter around
        // it.
        return JSBuilderService.checkPolicy(projectId);
    }

    @Override
    public void createBuild(final String buildArtifactUri, final String descriptor, final String calculationDescriptor, final boolean integration) {
        // The executor is typed Void because createBuild has no result.
        new TransactionalExecuter<Void>() {
            @Override
            public Void executeImpl() {
                // All four arguments, including the integration flag, are passed through
                // unchanged.
                JSBuilderService.createBuild(buildArtifactUri, descriptor, calculationDescriptor, integration);
                // Null is the only value a Void executeImpl can return.
                return null;
            }
        }.execute();
    }

    @Override
    public ArrayList<JSBuildArtifact> getBuildArtifacts(final String projectId) {
        return new TransactionalExecuter<ArrayList<JSBuildArtifact>>() {
            @Override
            public ArrayList<JSBuildArtifact> executeImpl() {
                return JSBuilderService.getBuildArtifacts(projectId);
            }
        }.execute();
    }

    @Override
    public JSUIOTableData queryBuilds(final IScope scope, final String query, final String sorting, final ArrayList<String> fieldIds, final int fullLoadCount, final boolean readOnly) {
        return new TransactionalExecuter<JSUIOTableData>() {
            @Override
            public JSUIOTableData executeImpl() {
                // Paging and sorting are left to JSBuilderService; fullLoadCount and readOnly are
                // forwarded as given.
                return JSBuilderService.queryBuilds(scope, query, sorting, fieldIds, fullLoadCount, readOnly);
            }
        }.execute();
    }

    @Override
    public JSBuild loadInstance(final String projectId, final String id) {
        return new TransactionalExecuter<JSBuild>() {
            @Override
            public JSBuild executeImpl() {
                // Single builds are loaded through BuildDataProvider rather than JSBuilderService.
                return BuildDataProvider.loadInstance(projectId, id);
            }
        }.execute();
    }

    @Override
    public String createReportForScope(final IScope scope, final String calculation, final boolean calculateOnArtifical) {
        return new TransactionalExecuter<String>() {
            @Override
            public String executeImpl() {
                // Returns the string result of the report call as is; the parameter name
                // calculateOnArtifical is kept as it stands in the interface.
                return JSBuilderService.createReportForScope(scope, calculation, calculateOnArtifical);
            }
        }.execute();
    }

}
