/*
 * Declares the synchronous GWT RPC contract for builds, served at the relative path
 * BuilderService. Its calls start a build for a project, list a build's artifacts, query builds in
 * a scope as table data, check a project's build policy, load one build, and create a report for a
 * scope that returns a string.
 */
package com.cydevia.alm.ui.client.builds;

import com.google.gwt.user.client.rpc.RemoteService;
import com.google.gwt.user.client.rpc.RemoteServiceRelativePath;
import com.cydevia.alm.builder.web.internal.shared.BuildsPolicyData;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;

import java.util.ArrayList;

@RemoteServiceRelativePath("BuilderService")
public interface BuilderService extends RemoteService {

    void createBuild(String projectId, String label, String origami, boolean rebuild);
    
    ArrayList<JSBuildArtifact> getBuildArtifacts(String buildId);

    JSUIOTableData queryBuilds(IScope scope, String search, String field, ArrayList<String> filters, int limit, boolean ascending);
    
    BuildsPolicyData checkPolicy(String projectId);
    
    JSBuild loadInstance(String projectId, String artifactId);
    
    String createReportForScope(IScope scope, String searchValue, boolean includeUserEnumerationItemNames);
}
