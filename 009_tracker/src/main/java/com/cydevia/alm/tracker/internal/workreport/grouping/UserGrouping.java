/*
 * Groups work records by the object name of the user who logged them. Each group is labelled with
 * the user's name, or with that object name when the user is unresolvable or has an empty name.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.i18n.Localization;

import java.util.Set;

public class UserGrouping extends AbstractGrouping {

    public static final String ID = "user";

    public static final String LABEL = Localization.getString("core.tracker.label.user");
    
    public String getId() {
        return ID;
    }

    public String getLabel() {
        return LABEL;
    }

    protected Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds) {
        return new String[] {getObjectName(workRecord.getUser())};
    }

    /**
     * Called only for the first record with a given user key, so the label comes from that
     * record's user.
     */
    protected GroupStub getGroupStub(Object groupId, IWorkRecord workRecord) {
        IUser user = workRecord.getUser();
        String label;
        if (user.isUnresolvable()) {
            label = getObjectName(user);
        } else {
            label = getLabel(user.getName(), getObjectName(user));
        }
        return new GroupStub(groupId, label, null);
    }

}
