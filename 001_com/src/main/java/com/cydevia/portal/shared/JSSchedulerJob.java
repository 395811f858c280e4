/*
 * Describes a scheduled job by id, name, scope and cron expression, and collects child list items
 * in subElements through addToSubElements. isValid reports whether all four descriptive strings
 * are set.
 */
package com.cydevia.portal.shared;

import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSListItem;

import java.util.ArrayList;

public class JSSchedulerJob extends JSListItem {


    public String id;
    public String name;
    public String scope;
    public String cronExpression;

    @Override
    public Object myClone() {

        return null;
    }

    @Override
    public boolean isModified() {

        return false;
    }

    public ArrayList<IJSListItem> subElements = new ArrayList<IJSListItem>();

    public void addToSubElements(IJSListItem item) {
        subElements.add(item);
    }

    /**
     * Only checks for null, so empty strings still count as valid.
     */
    public boolean isValid() {
        if (id != null && name != null && cronExpression != null && scope != null) {
            return true;
        } else {
            return false;
        }
    }
}
