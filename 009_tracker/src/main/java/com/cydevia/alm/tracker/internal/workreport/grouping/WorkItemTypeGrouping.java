/*
 * Groups work records by the type id of their work item. Records whose work item or type is
 * missing share the empty-string key and are labelled NONE_LABEL, which Group.compareTo sorts
 * last.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.ITypeOpt;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.i18n.Localization;

import java.util.Set;

public class WorkItemTypeGrouping extends AbstractGrouping {

    public static final String ID = "type";
    
    public static final String LABEL = Localization.getString("core.tracker.label.workItemType");

    public String getId() {
        return ID;
    }

    public String getLabel() {
        return LABEL;
    }

    protected Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds) {
        String typeId = null;
        ITypeOpt type = getType(workRecord);
        if (type != null) {
            typeId = type.getId();
        }
        // getString maps a missing type id to "", so all untyped records fall into one group.
        return new String[] {getString(typeId)};
    }

    /**
     * The label uses the type's name, falling back to its id when the name is empty, and uses
     * NONE_LABEL when there is no type.
     */
    protected GroupStub getGroupStub(Object groupId, IWorkRecord workRecord) {
        String groupName;
        ITypeOpt type = getType(workRecord);
        if (type != null) {
            groupName = getLabel(type.getName(), type.getId());
        } else {
            groupName = IGroup.NONE_LABEL;
        }
        return new GroupStub(groupId, groupName, null);
    }

    private ITypeOpt getType(IWorkRecord workRecord) {
        IWorkItem workitem = workRecord.getWorkItem();
        if (workitem != null) {
            return workitem.getType();
        }
        return null;
    }
}
