/*
 * Callback form of the builds RPC contract, implemented by proxies that GWT.create makes from
 * BuilderService. Each method takes the synchronous parameters in the same order, plus an
 * AsyncCallback that receives the result or the failure.
 */
package com.cydevia.alm.ui.client.builds;

import com.google.gwt.user.client.rpc.AsyncCallback;
import com.cydevia.alm.builder.web.internal.shared.BuildsPolicyData;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

public interface BuilderServiceAsync {

    /**
     * The Void callback only reports whether starting the build succeeded or failed, since
     * createBuild returns nothing.
     */
    void createBuild(String projectId, String label, String origami, boolean rebuild, AsyncCallback<Void> async);
    
    void getBuildArtifacts(String buildId, AsyncCallback<ArrayList<JSBuildArtifact>> async);

    void queryBuilds(IScope scope, String search, String field, ArrayList<String> filters, int limit,
            boolean ascending, AsyncCallback<JSUIOTableData> async);
    
    void checkPolicy(String projectId, AsyncCallback<BuildsPolicyData> async);
    
    void loadInstance(String projectId, String artifactId, AsyncCallback<JSBuild> async);

    void createReportForScope(IScope scope, String templateURI, boolean includeUserEnumerationItemNames, AsyncCallback<String> async);
}
