/*
 * Starts builds and reports, lists a project's build artifacts with their report calculations,
 * queries stored builds into table data, and reports build permissions for a scope. The three
 * services are looked up once into static fields, and every method shares them. A scope is
 * resolved in a fixed order: project id first, then project group path (given a leading "/"), then
 * the root group "/". Build queries for a project scope get an index filter added first, and the
 * results are then split into fully transformed rows and bare URIs.
 */
package com.cydevia.alm.builder.web.server;

import com.cydevia.alm.builder.GenericBuilderException;
import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.model.IBuildArtifact;
import com.cydevia.alm.builder.security.BuildsPolicy;
import com.cydevia.alm.builder.web.internal.shared.BuildsPolicyData;
import com.cydevia.alm.builder.web.internal.shared.JSBuildArtifact;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.internal.GroupEntityIndexFunction;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.qcentre.util.ProjectUtils;
import com.cydevia.alm.reports.server.ReportDefinition;
import com.cydevia.alm.reports.server.ReportsConfig;
import com.cydevia.core.util.collection.CollectionsUtil;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.PObjectDataProvider;
import com.cydevia.portal.server.TransactionalExecuter;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.portal.shared.navigation.IScope;
import com.cydevia.portal.shared.viewers.treetable.JSUIOTableData;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;

public class JSBuilderService {

	/**
	 * Looked up when the class loads, so the platform must already be running before any method of
	 * this class is first used.
	 */
	private static IBuilderService builderService = ((IBuilderService)PlatformContext.getPlatform().lookupService(IBuilderService.class));
	private static IProjectService prjService= (IProjectService)PlatformContext.getPlatform().lookupService(IProjectService.class);
    private static IDataService dataService=(IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);
    
	public static IBuild createBuild(String buildArtifactUri, String descriptor, String calculationDescriptor, boolean integration) {
		try {
			IBuildArtifact artifact = (IBuildArtifact)dataService.getInstance(SubterraURI.getSubterraURI(buildArtifactUri));
			String deploymentSpace=null;
			// The deployment space stays null unless an integration build is requested, in which
			// case "_default" is passed to runBuild.
			if(integration) {
				deploymentSpace="_default";
			}
			return builderService.runBuild(artifact, descriptor,calculationDescriptor,null, deploymentSpace,
					null);
		} catch(Exception e) {
			// Any failure is rethrown unchecked, including a URI that does not resolve to an
			// IBuildArtifact, which surfaces as a ClassCastException.
			throw new RuntimeException(e);
		}
	}	
	
	public static ArrayList<JSBuildArtifact> getBuildArtifacts(String projectId) {
		IProject project = prjService.getProject(projectId);
		ArrayList<JSBuildArtifact> artifacts = new ArrayList<JSBuildArtifact>();
		// Walks the artifacts contained in the project's own build artifact; the raw Iterator
		// requires each element to be cast.
		for (Iterator iter = builderService.getBuildArtifactForGroupEntity(project).getContainedArtifacts().iterator(); iter.hasNext();) {
			IBuildArtifact buildArtifact = (IBuildArtifact) iter.next();
			JSBuildArtifact jsArtifact=(JSBuildArtifact)PObjectDataProvider.transformInstance(buildArtifact,null,false,null,null,true,false,null);
			// LinkedHashSet drops duplicate calculation names while keeping the order of the
			// report definitions.
			LinkedHashSet<String> calculations=new LinkedHashSet<String>();
            // The report configuration is parsed again for every artifact, so every artifact ends
            // up with the same set of calculations.
            Map reportsDefinitions=ReportsConfig.parse(projectId).getReportDefinitions();
            for (Iterator citer = reportsDefinitions.values().iterator(); citer.hasNext();) {
                ReportDefinition definition= (ReportDefinition) citer.next();
                calculations.add(definition.getCalculation());
            }
            jsArtifact.calculationDescriptors=calculations;
            artifacts.add(jsArtifact);
		}
		// Sorted by label ignoring case, so "alpha" comes before "Beta".
		Collections.sort(artifacts, new Comparator<JSBuildArtifact>() {
			public int compare(JSBuildArtifact o1, JSBuildArtifact o2) {
				return o1.getLabel().compareToIgnoreCase(o2.getLabel());
			}
		});
		return artifacts;
	}
	 /**
	  * Returns only the URI string of the new build, and wraps the checked builder exception as
	  * unchecked.
	  */
	 public static String createReportForScope(IScope scope,String calculationDescriptor,boolean artifical)
	 {
	        try {
	    		IBuild build=createReport(scope, calculationDescriptor,artifical);
	    		return build.getUri().toString();
	        } catch (GenericBuilderException e) {
	            throw new RuntimeException(e);
	        }
	 }
	@SuppressWarnings("deprecation")
	public static IBuild createReport(IScope scope,String calculationDescriptor,boolean artifical) throws GenericBuilderException
	{
		IBuildArtifact artifact=getBuildArtifact(scope);	
		// When artifical is false, the build runs on the first artifact contained in the scope's
		// artifact rather than on the scope's artifact itself.
		if(!artifical)
		{
			artifact=(IBuildArtifact)CollectionsUtil.getFirst(artifact.getContainedArtifacts());	
		}
		// No build descriptor is passed, and the deployment space is always "_default".
		return builderService.runBuild(artifact, null, calculationDescriptor,null, "_default", null);
	}
	public static IBuildArtifact getBuildArtifact(IScope scope)
	{
		String projectId=scope.getProjectId();
		String groupId=scope.getProjectGroupPath();
		if (projectId != null)
		{
			IProject project=ProjectUtils.getProject(projectId);
			return builderService.getBuildArtifactForGroupEntity(project);
		}
		if (groupId != null)
		{
			// Group paths are normalized to an absolute form, so "A/B" becomes "/A/B" before
			// lookup.
			if (!groupId.startsWith("/")) {
				groupId="/"+groupId;
			}
			IProjectGroup group=ProjectUtils.getProjectGroup(groupId);
			return builderService.getBuildArtifactForGroupEntity(group);
		}
		{
			IProjectGroup group=ProjectUtils.getProjectGroup("/");
			return builderService.getBuildArtifactForGroupEntity(group);
		}	
	}
	/**
	 * Resolves the scope in the same order as getBuildArtifact, but returns the raw project id or
	 * the group's normalized object id.
	 */
	public static String getArtifactId(IScope scope)
	{
		String projectId=scope.getProjectId();
		String groupId=scope.getProjectGroupPath();
		if (projectId != null)
		{
			return projectId;
		}
		if (groupId != null)
		{
			if (!groupId.startsWith("/")) {
				groupId="/"+groupId;
			}
			IProjectGroup group=ProjectUtils.getProjectGroup(groupId);
			return group.getObjectId().toNormalizedString();
		}
		{
			IProjectGroup group=ProjectUtils.getProjectGroup("/");
			return group.getObjectId().toNormalizedString();
		}	
	}

	public static void queryBuilds(final IScope scope, final String query,final String sorting,final List fieldIds,final int fullLoadCount,final boolean readOnly,final IJSRPCCallback callback) {	
		// The query and the callback both run inside the transaction, so the callback is invoked
		// before the transaction ends.
		TransactionalExecuter.executeInTransaction(new Runnable() {
			public void run() {
				callback.callback(queryBuilds(addScopeToQuery(scope, query),sorting,fieldIds,fullLoadCount,readOnly,scope));
			}					
		});
	}
        
	public static JSUIOTableData queryBuilds(IScope scope, String query, String sorting, List fieldIds, int fullLoadCount, boolean readOnly) {
		return queryBuilds(addScopeToQuery(scope, query),sorting,fieldIds,fullLoadCount,readOnly,scope);
	}

	/**
	 * Only a project scope narrows the query: "status:ok" becomes
	 * buildArtifact.groupEntity.id:"<context value>" AND HAS_VALUE:buildDescriptorName AND
	 * (status:ok). The parentheses stop an OR in the caller's query from escaping the project
	 * filter. A null query leaves just the two filter clauses, and a group or global scope returns
	 * the query unchanged, possibly null.
	 */
	public static String addScopeToQuery(IScope scope, String query) {
		if(scope.getProjectId() != null) {
			IProject project=prjService.getProject(scope.getProjectId());
			return "buildArtifact.groupEntity.id:\"" + GroupEntityIndexFunction.getStringValue(project.getContextId())+"\" AND HAS_VALUE:"+"buildDescriptorName"+(query==null?"":(" AND ("+query+")"));
		} else {
			return query;
		}
	}

	public static JSUIOTableData queryBuilds(String query,String sorting,List fieldIds,int fullLoadCount,boolean readOnly,IScope scope) {			
		// An empty sorting string is treated as no sorting at all.
		if ("".equals(sorting)) {
			sorting=null;
		}
		IPObjectList instances =dataService.searchInstances("Build", query, sorting);
		JSUIOTableData result=new JSUIOTableData();
        // A negative count means load everything. The count is then clamped to the result size:
        // with 50 hits, 20 gives 20 rows plus 30 URIs, and 100 gives 50 rows and no URIs.
        if (fullLoadCount<0) {
			fullLoadCount=instances.size();
		}
		fullLoadCount=Math.min(fullLoadCount,instances.size());
		ArrayList<IJSUIObject> fullLoadedItems=new ArrayList<IJSUIObject>();
		for (int i = 0; i < fullLoadCount; i++) {
			fullLoadedItems.add(PObjectDataProvider.transformInstance((IPObject)instances.get(i),fieldIds,false,null,null,readOnly,false,null));
		}
		result.fullLoadedItems=fullLoadedItems;	
		ArrayList<String> remainingItemUris=new ArrayList<String>();
		// Items beyond the count are sent only as URI strings, so the client can fetch them later.
		for (int i = fullLoadCount; i < instances.size(); i++) {
			IPObject instance=(IPObject)instances.get(i);
			remainingItemUris.add(instance.getUri().toString());
		}		
		result.remainingItemUris=remainingItemUris;
		return result;
	}

         public static void checkPolicy(IScope scope,IJSRPCCallback callback)
         {
             // Only the project id is used, so a group scope is checked against the root group's
             // context.
             callback.callback(checkPolicy(scope.getProjectId()));
         }
	
	public static BuildsPolicyData checkPolicy(String project)
	{
            IContextId contextId;
            // A null project means the root group "/" supplies the context for the checks.
            if(project==null) {
                contextId=ProjectUtils.getProjectGroup("/").getContextId();
            } else {
                contextId=ProjectUtils.getProject(project).getContextId();
            }
            IDataService ds=(IDataService)PlatformContext.getPlatform().lookupService(IDataService.class);
            // The policy is given a data service before any check runs, and all four flags are
            // checked against the same context.
            BuildsPolicy buildsPolicy=new BuildsPolicy();
            buildsPolicy.setDataService(ds);
            BuildsPolicyData data = new BuildsPolicyData();
            data.canRead=buildsPolicy.canReadBuild(contextId);
            data.canModify=buildsPolicy.canModifyBuild(contextId);
            data.canCreate=buildsPolicy.canCreateBuild(contextId);
            data.canDownload=buildsPolicy.canDownloadFromBIR(contextId);

            return data;
	}

}
