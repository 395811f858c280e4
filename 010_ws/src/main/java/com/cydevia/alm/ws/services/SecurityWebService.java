package com.cydevia.alm.ws.services;

import com.cydevia.alm.projects.IProjectService;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.ws.WebserviceException;
import com.cydevia.alm.ws.encoding.license.ProductLicenseWrapper;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.security.ISecurityService;
import com.cydevia.portal.tomcat.internal.auth.Tokenizer;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.ContextId;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.location.ILocation;
import com.cydevia.subterra.base.location.Location;

import java.rmi.RemoteException;
import java.util.Collection;

/**
 * Web-service facade for roles, permissions, persistence-policy checks, license and token lookup.
 */
public class SecurityWebService {

    private ISecurityService securityService;
    
    private IContextService contextService;
    
    private IDataService dataService;
    
    private IProjectService projectService;
    
    public SecurityWebService() {
        securityService = PlatformContext.getPlatform().lookupService(ISecurityService.class);
        contextService = PlatformContext.getPlatform().lookupService(IContextService.class);
        dataService = PlatformContext.getPlatform().lookupService(IDataService.class);
        projectService = PlatformContext.getPlatform().lookupService(IProjectService.class);
    }
    
    /**
     * Get the roles effective for a user in the context at the given location
     * @param userName The user name
     * @param location The serialized location of the context (project or project group)
     * @return the role names
     * @throws RemoteException
     */
    @SuppressWarnings("rawtypes")
    public String [] getRolesForUser(String userName, String location) throws RemoteException {
        // The location must deserialize to a project or project group context, otherwise
        // getContextId throws WebserviceException.
        return toStringArray( securityService.getRolesForUser(userName, getContextId(location)) ); 
    }
    
    /**
     * Gets the roles an user has in context of an object. 
     * @param userName The name of the user.
     * @param location The location of object.
     * @return The role names.
     * @throws RemoteException
     */
    @SuppressWarnings("rawtypes")
    public String [] getContextRolesForUser(String userName, String location) throws RemoteException {
        return toStringArray( securityService.getContextRolesForUser(userName, getContextId(location)) ); 
    }
    
    public String [] getGlobalRoles() {
        return toStringArray( securityService.getGlobalRoles() );
    }
    
    public String [] getContextRoles(String location) throws RemoteException {
        return toStringArray( securityService.getContextRoles(getContextId(location)) );
    }
    
    public String getLocationForURI(SubterraURI uri) {
        // Resolves the object behind the URI and returns the serialized location of its context,
        // which is the form getRolesForUser and getContextRoles accept.
        IPObject instance = (IPObject) dataService.getInstance( uri );
        IContextId contextId = instance.getContextId();
        return contextService.getContextforId(contextId).getLocation().serialize();
    }
    
    /**
     * Checks if the user has the permission with the parameters
     * in the given context
     * @param userId the user name
     * @param permission the permission name
     * @param projectId the project ID
     * @return true if permission is granted
     */
    public boolean hasPermission(String userId, String permission,String projectId) {
        // A null project id selects the global "default" context instead of a project context.
        IContextId contextId = getContextIdForProjectId(projectId);
        return securityService.hasPermission(userId, securityService.constructPermission(permission), contextId);
    }
    
    /**
     * Checks if the current user has the permission with the parameters
     * in the given context
     * @param permission the permission name
     * @param projectId the project ID
     * @return true if permission is granted
     */
    public boolean hasCurrentUserPermission(String permission,String projectId) {
        IContextId contextId = getContextIdForProjectId(projectId);
        // Same check as hasPermission, but for the user bound to the current call.
        return securityService.hasPermission(securityService.constructPermission(permission), contextId);
    }
    
    public boolean canAddElementToKey(SubterraURI uri, String key) {
        // The can... checks below resolve the URI and ask the persistence policy; a URI that
        // resolves to another kind of object fails in the IPObject cast.
        IPObject instance = (IPObject) dataService.getInstance(uri);
        return dataService.getPersistencePolicy().canAddElementToKey(instance, key);
    }
    
    public boolean canCreateInstances(String prototy, String projectId) {
        IContextId contextId = getContextIdForProjectId(projectId);
        return dataService.getPersistencePolicy().canCreateInstances(prototy, contextId);
    }
    
    public boolean canModifyInstance(SubterraURI uri) {
        IPObject instance = (IPObject) dataService.getInstance(uri);
        return dataService.getPersistencePolicy().canModifyInstance(instance);
    }
    
    public boolean canModifyKey(SubterraURI uri, String key) {
        IPObject instance = (IPObject) dataService.getInstance(uri);
        return dataService.getPersistencePolicy().canModifyKey(instance, key);
    }
    
    public boolean canReadInstance(SubterraURI uri) {
        IPObject instance = (IPObject) dataService.getInstance(uri);
        return dataService.getPersistencePolicy().canReadInstance(instance);
    }
    
    public boolean canReadKey(SubterraURI uri, String key) {
        IPObject instance = (IPObject) dataService.getInstance(uri);
        return dataService.getPersistencePolicy().canReadKey(instance, key);
    }
    
    public boolean canRemoveElementFromKey(SubterraURI uri, String key) {
        IPObject instance = (IPObject) dataService.getInstance(uri);
        return dataService.getPersistencePolicy().canRemoveElementFromKey(instance, key);
    }
    
    public boolean canDeleteInstance(SubterraURI uri) {
        IPObject instance = (IPObject) dataService.getInstance(uri);
        return dataService.getPersistencePolicy().canDeleteInstance(instance);
    }
    
    private IContextId getContextIdForProjectId(String projectId) {
        IContextId contextId;
        if (projectId == null) {
            contextId = ContextId.getGlobalContextId("default");
        } else {
            IProject project = projectService.getProject(projectId);
            // An unknown project id leads to whatever getProject returns, which is dereferenced
            // here without a check.
            contextId = project.getContextId();
        }
        return contextId;
    }
    
    private IContextId getContextId(String strLocation) throws WebserviceException {
        ILocation location = Location.deserializeLocation( strLocation );
        // Passing false to getLocationForContext is followed by a null check, so a location that
        // is not a context is reported as an error instead of being passed on.
        IContext context = contextService.getLocationContext(location, false);
        if (context == null) {
            throw new WebserviceException("Location is not a valid conext (project or project group).");
        }
        return context.getId();
    }
    
    private String [] toStringArray(Collection roles) {
        // The raw collection is copied into a String array, so any element that is not a String
        // raises ArrayStoreException.
        Object [] array = (Object[]) roles.toArray(new String[roles.size()]);
        return (String[]) array;
    }
    
    /**
     * Gets the current product license.
     * 
     * @return The current product license wrapper.
     */
    public ProductLicenseWrapper getProductLicense() {
        return new ProductLicenseWrapper(LicenseSecurityManager.getLicenseManager().getProductLicense());
    }
    
    /**
     * Get the user name from token
     * @param token the token value
     * @return the user name
     */
    public String getUserFromToken(String token) {
        return Tokenizer.getInstance().getTokenUser(token);
    }
    
}
