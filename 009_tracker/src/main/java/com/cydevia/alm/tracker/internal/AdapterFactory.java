/*
 * Adapts persistent objects into tracker wrappers for projects, users, revisions and builds, each
 * built on the adaptable's URI. The context, tracker and repository-config services must be
 * injected through the setters before adapt is called, since the wrappers take them at
 * construction. Returns null when the target class matches none of the four.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.internal.model.TrackerBuild;
import com.cydevia.alm.tracker.internal.model.TrackerProject;
import com.cydevia.alm.tracker.internal.model.TrackerRevision;
import com.cydevia.alm.tracker.internal.model.TrackerUser;
import com.cydevia.alm.tracker.model.ITrackerBuild;
import com.cydevia.alm.tracker.model.ITrackerProject;
import com.cydevia.alm.tracker.model.ITrackerRevision;
import com.cydevia.alm.tracker.model.ITrackerUser;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.model.IAdapterFactory;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.repository.config.IRepositoryConfigService;

@SuppressWarnings({"rawtypes","unchecked", "restriction"})
public class AdapterFactory implements IAdapterFactory {

    // Target classes advertised to the adaptation framework; adapt checks them in this order.
    private static final Class[] supported = new Class[] {
        ITrackerProject.class, ITrackerUser.class, ITrackerRevision.class, ITrackerBuild.class
    };

    private IContextService contextService;
    private ITrackerService trackerService;
    private IRepositoryConfigService repositoryConfigService;
    
    @Override
    public Object adapt(IPObject adaptable, Class targetClass) {
        // isAssignableFrom also matches a target that is a supertype of ITrackerProject, such as
        // Object, so such a request gets a TrackerProject. The order of these checks therefore
        // decides the result.
        if (targetClass.isAssignableFrom(ITrackerProject.class)) {
            TrackerProject trackerProject = new TrackerProject(contextService, trackerService, repositoryConfigService, adaptable.getUri());
            return trackerProject;
        }
        
        if (targetClass.isAssignableFrom(ITrackerUser.class)) {
            // Users and revisions also get the tracker service set after construction; builds need
            // only the data service.
            TrackerUser tu = new TrackerUser(trackerService.getDataService(), adaptable.getUri());
            tu.setTrackerService(trackerService);
            return tu;
        }        
       
        if (targetClass.isAssignableFrom(ITrackerRevision.class)) {
            TrackerRevision trackerRevision = new TrackerRevision(trackerService.getDataService(), adaptable.getUri());
            trackerRevision.setTrackerService(trackerService);
            return trackerRevision;
        }        
        
        if (targetClass.isAssignableFrom(ITrackerBuild.class)) {
            return new TrackerBuild(trackerService.getDataService(), adaptable.getUri());
        }
        return null;
    }

    public Class[] getSupportedTargetClasses() {
        return supported;
    }

    public void setTrackerService(ITrackerService trackerService) {
        this.trackerService = trackerService;
    }
    
    public void setContextService(IContextService contextService) {
        this.contextService = contextService;
    }
    
    public void setRepositoryConfigService(IRepositoryConfigService repositoryConfigService) {
        this.repositoryConfigService = repositoryConfigService;
    }
}
