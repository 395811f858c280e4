/*
 * Groups work records by the type set on the record itself rather than on its work item. Untyped
 * records share the empty-string key and are labelled NONE_LABEL.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.alm.tracker.model.IWorkRecordTypeOpt;
import com.cydevia.platform.i18n.Localization;

import java.util.Set;

public class WorkRecordTypeGrouping extends AbstractGrouping {

    public static final String ID = "workRecordType";
    
    public static final String LABEL = Localization.getString("core.tracker.label.workRecordType");

    public String getId() {
        return ID;
    }

    public String getLabel() {
        return LABEL;
    }

    protected Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds) {
        String typeId = null;
        IWorkRecordTypeOpt type = workRecord.getType();
        if (type != null) {
            typeId = type.getId();
        }
        // A null type id becomes "", giving one shared group for all untyped records.
        return new String[] {getString(typeId)};
    }

    protected GroupStub getGroupStub(Object groupId, IWorkRecord workRecord) {
        String groupName;
        IWorkRecordTypeOpt type = workRecord.getType();
        if (type != null) {
            groupName = getLabel(type.getName(), type.getId());
        } else {
            groupName = IGroup.NONE_LABEL;
        }
        return new GroupStub(groupId, groupName, null);
    }
}
