/*
 * Model of one condition row: field id, value rows, and the exclude flag.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.JSListItem;

import java.util.LinkedList;
import java.util.List;

public class JSAutoAssignField extends JSListItem {
    public String id;
    /**
     * Value rows in display order; the editor replaces this list with its model data on each
     * change.
     */
    public List<IJSListItem> complexValues = new LinkedList<IJSListItem>();
    /**
     * True when the condition should match values other than these.
     */
    public boolean negative;
    
    @Override
    public Object myClone() {
        return null;
    }

    @Override
    public boolean isModified() {
        return false;
    }
}
