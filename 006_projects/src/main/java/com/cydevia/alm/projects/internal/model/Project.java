/*
 * Wraps a persisted project record, reading and writing its fields as named values through the
 * inherited getValue and setValue, with each accessor casting the stored value to its declared
 * type. The location is not a stored field. It is found by asking the context service for the
 * context that matches the object's context id, which is why every constructor keeps that service.
 */
package com.cydevia.alm.projects.internal.model;

import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.core.util.types.DateOnly;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.context.IContext;
import com.cydevia.platform.context.IContextService;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.PObject;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.identification.IContextId;
import com.cydevia.subterra.base.data.object.IDataObject;
import com.cydevia.subterra.base.location.ILocation;

public class Project extends PObject implements IProject {
    
    /**
     * Used only by getLocation. Each constructor stores it beside the data service that it hands
     * to the superclass.
     */
    private IContextService contextService;
    
    public Project(IContextService contextService, IDataService dataSvc, IPrototype prototype) {
        super(dataSvc, prototype);
        this.contextService = contextService;    
    }
    
    public Project(IContextService contextService, IDataService dataSvc, SubterraURI uri, IDataObject dao) {
        super(dataSvc, uri, dao);
        this.contextService = contextService;            
    }
    
    public Project(IContextService contextService, IDataService dataSvc, SubterraURI uri) {
        super(dataSvc, uri);
        this.contextService = contextService;            
    }

    public Text getDescription() {
        return (Text) getValue("description");
    }
    
    public void setDescription(Text description) {
        this.setValue("description", description);
    }

    /**
     * Once the project is persisted, the id comes from the object name of its local id. The stored
     * "id" value is read only while the project has not been persisted.
     */
    public String getId() {
        if (isPersisted()) {
            return this.getLocalId().getObjectName();
        }
        return (String) this.getValue("id");
    }

    public IUser getLead() {
        return (IUser) this.getValue("lead");
    }
    
    public String getName() {
        return (String) this.getValue("name");
    }

    public IProjectGroup getProjectGroup() {
        return (IProjectGroup) this.getValue("projectGroup");
    }
    
    public ILocation getLocation() {
        // Resolves the location on each call rather than caching it, so it follows whatever
        // context the context service currently returns for this project's context id.
        IContextId contextId = getContextId();
        IContext context = contextService.getContextforId(contextId);
        return context.getLocation();
    }
    
    /**
     * A missing "active" value counts as inactive, so a project whose flag was never set reports
     * false.
     */
    public boolean isActive() {
        Boolean value = (Boolean) getValue("active");
        return value == null? false: value.booleanValue();
    }
    
    public void setActive(boolean active) {
        setValue("active", active);
    }

    public void setLead(IUser lead) {
        setValue("lead", lead);
    }

    public void setName(String name) {
        setValue("name", name);
    }
    
    public DateOnly getLockWorkRecordsDate() {
        return (DateOnly) this.getValue("lockWorkRecordsDate");
    }

    public void setLockWorkRecordsDate(DateOnly date) {
        this.setValue("lockWorkRecordsDate", date);
    }

}
