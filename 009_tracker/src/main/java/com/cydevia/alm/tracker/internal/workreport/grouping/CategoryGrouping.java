/*
 * Groups work records by the categories of their work item. A record whose work item has several
 * categories is counted in one group per category. A record with no categories goes to a single
 * group keyed by the empty string and labelled as none.
 */
package com.cydevia.alm.tracker.internal.workreport.grouping;

import com.cydevia.alm.tracker.model.ICategory;
import com.cydevia.alm.tracker.model.IWorkRecord;
import com.cydevia.platform.i18n.Localization;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

public class CategoryGrouping extends AbstractGrouping {

    public static final String ID = "category";
    
    public static final String LABEL = Localization.getString("core.tracker.label.category");
    
    public String getId() {
        return ID;
    }

    public String getLabel() {
        return LABEL;
    }

    protected Object[] getGroupIds(IWorkRecord workRecord, Set ignoreGroupIds) {
        // A work item with categories A and B yields the keys {A, B}, and the record is then
        // accepted into both groups.
        List cats = workRecord.getWorkItem().getCategories();
        List ids = new ArrayList(cats.size());
        Iterator iter = cats.iterator();
        while (iter.hasNext()) {
            ICategory cat = (ICategory) iter.next();
            ids.add(getObjectName(cat));
        }
        // The empty key keeps uncategorised records in their own group instead of dropping them
        // from this level.
        if (ids.isEmpty()) {
            ids.add("");
        }
        return ids.toArray(new Object[ids.size()]);
    }


    /**
     * Looks for the category whose object name equals the key. For an unresolvable category the
     * object name itself becomes the label, without consulting its name.
     */
    protected GroupStub getGroupStub(Object groupId, IWorkRecord workRecord) {
        List cats = workRecord.getWorkItem().getCategories();

        Iterator iter = cats.iterator();
        while (iter.hasNext()) {
            ICategory cat = (ICategory) iter.next();
            String catId = getObjectName(cat);

            if (groupId.equals(catId)) {
                String label;
                if (cat.isUnresolvable()) {
                    label = catId;
                } else {
                    label = getLabel(cat.getName(), catId);
                }
                return new GroupStub(groupId, label, null);
            }
        }

        // Matches the empty key that getGroupIds adds for records without categories.
        if (groupId.toString().length() == 0) {
            return new GroupStub(groupId, Group.NONE_LABEL, null);
        }

        return null;
    }

}
