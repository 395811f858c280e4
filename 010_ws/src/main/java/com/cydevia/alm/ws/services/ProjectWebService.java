/*
 * Exposes project, project group and user lookups, plus user creation and saving, as web service
 * calls by delegating to the platform's IProjectService. URI lookups load the object through the
 * service's data service and check its runtime type, throwing WrongURIException with the expected
 * class, actual class and URI when the type does not match. Location lookups return null instead
 * of throwing. The group listing calls treat a null group URI as the root project group and copy
 * the group's collection into an array.
 */
package com.cydevia.alm.ws.services;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.ws.WrongURIException;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.location.ILocation;

import java.rmi.RemoteException;
import java.util.Collection;

public class ProjectWebService {

    /**
     * Looked up once from the platform in the constructor and shared by every call, so the
     * platform context has to be available when this class is instantiated.
     */
    private IProjectService projectService;
    
    public ProjectWebService() {
        projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
    }
    
    public IProjectGroup getRootProjectGroup() {
        return projectService.getRootProjectGroup();
    }
    
    public IProjectGroup getProjectGroup(SubterraURI projectGroupURI) throws RemoteException {
        IPObject object = (IPObject) projectService.getDataService().getInstance( projectGroupURI );
        if (object instanceof IProjectGroup) {
            return (IProjectGroup)object;
        }
        // Reached when the loaded object is not a project group, for example a URI naming a
        // project; the exception records the expected type, the actual class and the URI.
        throw new WrongURIException(IProjectGroup.class, object.getClass(), projectGroupURI);
    }
    
    public IProject getProject(String projectId) {
        return projectService.getProject( projectId );
    }
    
    public IProject getProjectByURI(SubterraURI projectURI) throws RemoteException {
        IPObject object = (IPObject) projectService.getDataService().getInstance( projectURI );
        if (object instanceof IProject) {
            return (IProject)object;
        }
        
        throw new WrongURIException(IProject.class, object.getClass(), projectURI);
    }

    public IProject[] getDeepContainedProjects(SubterraURI projectGroupURI) throws RemoteException {
    	// A null URI selects the root group; a non-null one goes through getProjectGroup, so a URI
    	// of another type fails there before any projects are collected.
    	IProjectGroup projectGroup =  (projectGroupURI != null) ? getProjectGroup(projectGroupURI) : projectService.getRootProjectGroup();
        Collection<IProject> result = projectGroup.getDeepContainedProjects();
        return result.toArray(new IProject[result.size()]);        
    }
    
    public IProject[] getContainedProjects(SubterraURI projectGroupURI) throws RemoteException {
    	IProjectGroup projectGroup = (projectGroupURI != null) ? getProjectGroup(projectGroupURI) : projectService.getRootProjectGroup();
        Collection<IProject> result = projectGroup.getContainedProjects();        
        return result.toArray(new IProject[result.size()]);
    }

    public IProjectGroup[] getContainedGroups(SubterraURI projectGroupURI) throws RemoteException {
    	IProjectGroup projectGroup = (projectGroupURI != null) ? getProjectGroup(projectGroupURI) : projectService.getRootProjectGroup();
        Collection<IProjectGroup> result = projectGroup.getContainedGroups();        
        return result.toArray(new IProjectGroup[result.size()]);
    }
    
    public IUser[] getProjectUsers(String projectId) {
        // Resolves the id to a project through getProject first, then asks the service for that
        // project's users; the collection is copied into an array sized to match it.
        Collection<IUser> users = projectService.getProjectUsers(getProject(projectId));
        
        IUser [] usersArray =  new IUser[users.size()];
        return users.toArray(usersArray);
    }
    
    public IUser getUser(String userId) throws RemoteException {
        return projectService.getUser(userId);
    }

    public String getUserAvatarURL(String userId) {
        return projectService.getUserAvatarURL(userId);
    }    
    
    public IUser getUserByUri(SubterraURI userURI) throws RemoteException {
        IPObject object = (IPObject) projectService.getDataService().getInstance( userURI );
        if (object instanceof IUser) {
            return (IUser)object;
        }
        
        throw new WrongURIException(IUser.class, object.getClass(), userURI);
    }

    public IUser createUser(String loginName) throws RemoteException {
        // The new user is saved right away, so callers receive a persisted user that they can
        // later change through updateUser.
        IUser newUser = projectService.createUser(loginName);
        newUser.save();
        return newUser;
    }
    
    public void updateUser(IUser user) throws RemoteException {
        // Only users that are already persisted may be saved here, so this call cannot create a
        // user; createUser does that.
        if (!user.isPersisted()) {
            throw new RemoteException("Can't update non existing user.");
        }
        user.save();
    }

	public IProject getProjectAtLocation(ILocation location) throws RemoteException {
    	IGroupEntity object = projectService.getGroupEntityAtLocation( location );
        // A group entity that is not a project, such as a project group, yields null rather than
        // an exception, unlike getProjectByURI.
        return (object instanceof IProject ) ? (IProject) object : null;
    }

	
	public IProjectGroup getProjectGroupAtLocation(ILocation location) throws RemoteException {
    	IGroupEntity object = projectService.getGroupEntityAtLocation( location );
        return (object instanceof IProjectGroup ) ? (IProjectGroup) object : null;
    }
	
	
	public IUser[] getUsers() throws RemoteException {
        Collection<IUser> users = projectService.getUsers();
        
        // Copies the service's full user collection into an array, in the same way as
        // getProjectUsers.
        IUser [] usersArray =  new IUser[users.size()];
        return users.toArray(usersArray);
    }

}
