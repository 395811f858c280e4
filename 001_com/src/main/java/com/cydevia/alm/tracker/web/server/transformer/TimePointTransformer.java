/*
 * Converts a time point into a client JSTimePoint, extending the generic admin object conversion.
 * When no explicit field list is given, a computed "scope" field is added. transformFieldToJS
 * fills scope with the owning project's or group's name and does not pass it to the base class.
 * Editable output also gets a cannot-delete message built from the work items attached to the time
 * point. Unsaved time points get the ids of existing time points in their context passed to
 * addIdConstraints on the id field.
 */
package com.cydevia.alm.tracker.web.server.transformer;

import com.cydevia.alm.projects.model.IGroupEntity;
import com.cydevia.alm.projects.model.IProject;
import com.cydevia.alm.projects.model.IProjectGroup;
import com.cydevia.alm.tracker.ITrackerService;
import com.cydevia.alm.tracker.model.ITimePoint;
import com.cydevia.alm.tracker.web.internal.shared.JSTimePoint;
import com.cydevia.alm.ui.shared.JSEditorEnum;
import com.cydevia.platform.core.PlatformContext;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.model.IPObjectList;
import com.cydevia.portal.server.IJSObjectTransformer;
import com.cydevia.portal.server.transformer.AdminObjectTransformer;
import com.cydevia.portal.shared.IJSUIObject;
import com.cydevia.reina.web.shared.localization.Localization;
import com.cydevia.subterra.base.data.model.IPrimitiveType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class TimePointTransformer extends AdminObjectTransformer implements IJSObjectTransformer {

    /**
     * Looked up once when the class is loaded and shared by every instance.
     */
    private static ITrackerService trackerService = (ITrackerService) PlatformContext.getPlatform().lookupService(ITrackerService.class);

    public TimePointTransformer(ITimePoint object) {
        super(object);
    }

    @Override
    protected IJSUIObject createJSInstance() {
        return new JSTimePoint();
    }

    @Override
    public List getAvailableTableColumns() {
        return null;
    }

    @Override
    protected List getActualFieldIds(List fieldIds, boolean onlyFieldsForRendering, boolean readOnly) {
        List result = super.getActualFieldIds(fieldIds, onlyFieldsForRendering, readOnly);
        // A null fieldIds asks for the default fields; only then is scope appended to the list
        // returned by the base class.
        if(fieldIds == null) {
            result.add("scope");
        }
        return result;
    }
    
    @Override
    protected void transformPrimitiveToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, IPrimitiveType primitiveType, Object value) {
        super.transformPrimitiveToJS(jsObject, fieldId, addEditorInfo, primitiveType, value);
        // Description gets a text area editor, and only when editor info is requested.
        if(addEditorInfo) {
            if( "description".equals(fieldId)) {
                jsObject.setEditorEnum(fieldId, JSEditorEnum.JSTextAreaEditor);
            }
        }
    }
    
    @Override
    public IJSUIObject transformToJS(List fieldIds, boolean onlyFieldsForRendering, List notFieldIds, List noValueFieldIds, boolean readOnly, boolean addLabels, String uiRole) {
        IJSUIObject result = super.transformToJS(fieldIds, onlyFieldsForRendering, notFieldIds, noValueFieldIds, readOnly, addLabels, uiRole);
        // Read-only output skips loading the time point's work items, since the cannot-delete
        // message is attached only to editable output.
        if(!readOnly) {
            ITimePoint tp = (ITimePoint)object;
            IPObjectList wis = tp.getWorkItemsFromTimepoint();
            createCannotDeleteMessage(result, wis, "TimePoint", Localization.getString("administration.message.becauseThereAreSomeWorkItemsAssigned")); 
        }
        return result;
    }
    
    @Override
    protected boolean addIdConstraints() {
        return false;
    }
    
    @Override
    protected void transformFieldToJS(IJSUIObject jsObject, String fieldId, boolean addEditorInfo, boolean addAllowedValues, boolean addLabels, boolean addValue, String uiRole) {
        // Scope is produced entirely here and returns early, so the base class never sees this id.
        if("scope".equals(fieldId)) {
            ITimePoint tp = (ITimePoint)object;
            IGroupEntity entity = tp.getGroupEntity();
            if (entity instanceof IProject){
                IProject project = (IProject) entity;
                // An unresolvable project has no usable name, so the object name from its local id
                // is shown instead.
                if (project.isUnresolvable()) {
                    jsObject.setValue("scope", project.getLocalId().getObjectName());
                } else {
                    jsObject.setValue("scope", project.getName());
                }
            } else {
                // Any group entity that is not a project is treated as a project group by this
                // cast.
                IProjectGroup group = (IProjectGroup) entity;
                if (group.isUnresolvable()) {
                    jsObject.setValue("scope", group.getLocalId().getObjectName());
                } else {
                    int count = group.getLocation().getComponentCount();
                    // A group whose location has no path components is shown with the localized
                    // repository label instead of its own name.
                    if (count == 0) {
                        jsObject.setValue("scope", Localization.getString("definition.repository"));
                    } else {
                        jsObject.setValue("scope", group.getName());
                    }
                }
            }
            return;
        }
        super.transformFieldToJS(jsObject, fieldId, addEditorInfo, addAllowedValues, addLabels, addValue, uiRole);
        if(addEditorInfo) {
            if("id".equals(fieldId)) {
                // Only unsaved time points collect the local ids of all time points already
                // defined in the same context and pass them to addIdConstraints for the id editor.
                if(!object.isPersisted()) {
                    IPObjectList defined = trackerService.getTimePointsManager().getTimePoints(object.getContextId(), "", null, false, false, false);
                    ArrayList<String> ids = new ArrayList<String>();
                    Iterator iter = defined.iterator();
                    while(iter.hasNext()) {
                        IPObject element = (IPObject) iter.next();
                        ids.add(element.getLocalId().getObjectName());
                    }
                    addIdConstraints(jsObject, ids);
                }
            }
        }
    }
}
