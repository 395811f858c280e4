/*
 * Groups work records by the URI of their work item, one group per work item. A group is labelled
 * "id - title", or with the id alone when the title is blank. Records without a work item share
 * one group whose key and label are both the empty string.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.subterra.base.SubterraURI;

import java.util.Set;

public class WorkItemGrouping extends AbstractGrouping {

    public static final String ID = "workItem";
    
    public static final String LABEL = Localization.getString("core.tracker.label.workItem");

    public String getId() {
        return ID;
    }

    public String getLabel() {
        return LABEL;
    }

    protected Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds) {
        IWorkItem workItem = workRecord.getWorkItem();
        if (workItem != null) {
            return new Object[] {workItem.getUri()};
        }
        return new Object[] {""};
    }

    protected GroupStub getGroupStub(Object groupId, IWorkRecord workRecord) {
        
        // The empty-string key from getGroupIds is not a SubterraURI, so it takes the else branch
        // and gets an empty label.
        if (groupId instanceof SubterraURI) {
            String title = workRecord.getWorkItem().getTitle();
            final String DIVIDER = " - ";
            // A title made only of whitespace counts as blank. For example, id WI-1 with title
            // "Fix" gives "WI-1 - Fix".
            if (title != null && !title.trim().isEmpty()) {
                return new GroupStub(groupId, workRecord.getWorkItem().getId() + DIVIDER + title, null);
            } else {
                return new GroupStub(groupId, workRecord.getWorkItem().getId(), null);
            }
        } else {
            return new GroupStub(groupId, "", null);
        }
    }
}
