/*
 * Adds project-level administration checks to the base transformer's permission checks. An
 * instance check passes only when the base check passes and the object's project, read by
 * getProject from its "project" field, is absent or grants change access. Field checks also
 * require that instance check on the wrapped object. Subclasses can override getProject, which
 * changes the project every check looks at.
 */
package com.cydevia.portal.server.transformer;

import com.cydevia.alm.administration.web.internal.server.portlets.AdministrationPolicy;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.platform.persistence.model.IPObject;

import java.util.List;

public abstract class AdminObjectTransformer extends AbstractTransformer {

    public AdminObjectTransformer(IPObject object) {
        super(object);
    }

    /**
     * A null project skips the access check, so an object without a project is governed by the
     * base check alone.
     */
    protected boolean canCreateInstance(IPObject pObject) {
        IProject _project = getProject(pObject);
        if (super.canCreateInstance(pObject)
                && (_project == null || AdministrationPolicy.haveChangeAccess(_project))) {
            return true;
        }
        return false;
    }

    protected IProject getProject(IPObject pObject) {
        return (IProject) pObject.getValue("project");
    }
    
    protected boolean canDeleteInstance(IPObject pObject) {
        IProject project = getProject(pObject);
        if(super.canDeleteInstance(pObject) && (project==null || AdministrationPolicy.haveChangeAccess(project))) {
            return true;
        }
        return false;
    }
    
    protected boolean canModifyInstance(IPObject pObject) {
        IProject project = getProject(pObject);
        if(super.canModifyInstance(pObject) && (project==null || AdministrationPolicy.haveChangeAccess(project))) {
            return true;
        }
        return false;
    }
    
    /**
     * Field-level add, modify and remove all defer to canModifyInstance, so overriding that one
     * method changes all three.
     */
    protected boolean canAddElemToField(String fieldId) {
        if(super.canAddElemToField(fieldId) && canModifyInstance(object)) {
            return true;
        }
        return false;
    }
    
    protected boolean canModifyField(String fieldId) {
        if(super.canModifyField(fieldId) && canModifyInstance(object)) {
            return true;
        }
        return false;
    }
    
    protected boolean canRemoveElemFromField(String fieldId) {
        if(super.canRemoveElemFromField(fieldId) && canModifyInstance(object)) {
            return true;
        }
        return false;
    }
    
    @Override
    @SuppressWarnings("unchecked")
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
        result.remove("groupEntity");
        return result;
    }
}
