/*
 * Holds the data for a calculated-fields detail view: the work item name and type, the calculated
 * field items, the allowed operation names, and flags for an existing configuration and modify
 * permission.
 */
package com.cydevia.alm.ui.shared.wiki.calculatedfields;

import com.cydevia.portal.shared.wiki.WikiMacro;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class CalculatedFieldDetailMacroData implements WikiMacro.Data {

    public String wiName;
    public String wiType;

    public List<JSCalculatedFieldsDetailItem> calculatedFields = new LinkedList<JSCalculatedFieldsDetailItem>();
    /**
     * A LinkedHashSet keeps operation names unique and in insertion order.
     */
    public Set<String> allowedOperations = new LinkedHashSet<String>();
    public boolean configurationExists;
    public boolean hasModifyPermission;

}
