/*
 * Server-side loader that turns a build, addressed by project id and build id, into its
 * client-side JSBuild form. The callback form runs the synchronous loader inside
 * TransactionalExecuter.executeInTransaction and hands the JSBuild to the IJSRPCCallback. Services
 * are looked up from the platform once, when the class loads.
 */
package com.cydevia.portal.server;

import com.cydevia.alm.builder.IBuilderService;
import com.cydevia.alm.builder.model.IBuild;
import com.cydevia.alm.builder.web.internal.shared.JSBuild;
import com.cydevia.alm.builder.web.server.transformer.BuildTransformer;
import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.reina.web.shared.rpc.IJSRPCCallback;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.identification.ILocalId;
import com.cydevia.subterra.base.data.identification.IObjectId;
import com.cydevia.subterra.base.data.identification.LocalId;
import com.cydevia.subterra.base.data.identification.ObjectId;

import org.apache.log4j.Logger;

public class BuildDataProvider {

    private static final Logger logger = Logger.getLogger(PObjectDataProvider.class);

    private static IProjectService projectService = (IProjectService) PlatformContext.getPlatform().lookupService(IProjectService.class);

    private static IDataService dataService = (IDataService) PlatformContext.getPlatform().lookupService(IDataService.class);

    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    private static IBuilderService builderService = (IBuilderService) PlatformContext.getPlatform().lookupService(IBuilderService.class);

    /**
     * The callback gets its result from inside the Runnable, while executeInTransaction is still
     * running.
     */
    public static void loadInstance(final String projectId, final String id, final IJSRPCCallback callback) {
        TransactionalExecuter.executeInTransaction(new Runnable() {
            public void run() {
                callback.callback(loadInstance(projectId, id));
            }
        });
    }

    /**
     * Resolves the project to its context id and pairs it with a local id of prototype Build to
     * form a cross-context object id. It then loads that object from the data service as an IBuild
     * and converts it with BuildTransformer. For example, project P and id 7 give the Build local
     * id 7 inside P's context.
     */
    public static JSBuild loadInstance(String projectId, String id) {
        IProject project = projectService.getProject(projectId);
        IContextId contextId = project.getContextId();
        ILocalId localId = LocalId.getLocalId("Build", id);
        IObjectId objId = ObjectId.getCrossContextObjectId(contextId, localId);
        BuildTransformer bTr = new BuildTransformer((IBuild) dataService.getInstance(objId));
        return (JSBuild) bTr.transformToJS(null, false, null, null, false, true, null);
    }

}
