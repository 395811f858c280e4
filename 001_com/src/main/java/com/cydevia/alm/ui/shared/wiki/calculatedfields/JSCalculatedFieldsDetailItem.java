/*
 * One row of the calculated-fields editor: the target field ID, the chosen operation, and the
 * source fields that feed into it.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.reina.web.shared.JSListItem;

import java.util.LinkedList;
import java.util.List;

public class JSCalculatedFieldsDetailItem extends JSListItem {

    public String targetField;

    public String selectedOperation;

    public List<JSEnumOption> sourceFields = new LinkedList<JSEnumOption>();

    public JSCalculatedFieldsDetailItem() {
    }

    public void addSourceField(JSEnumOption sourceField) {
        sourceFields.add(sourceField);
    }

    /**
     * Copies both strings and puts the source fields into the clone's own list. The option objects
     * themselves are shared with the original.
     */
    @Override
    public Object myClone() {
        JSCalculatedFieldsDetailItem item = new JSCalculatedFieldsDetailItem();
        item.targetField = targetField == null ? null : new StringBuilder().append(targetField).toString();
        item.selectedOperation = selectedOperation == null ? null : new StringBuilder().append(selectedOperation).toString();
        item.sourceFields.addAll(sourceFields);
        return item;
    }

    @Override
    public boolean isModified() {
        return false;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        return false;
    }
}
