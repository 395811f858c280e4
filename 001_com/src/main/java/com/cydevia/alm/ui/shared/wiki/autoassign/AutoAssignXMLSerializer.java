/*
 * Turns a list of auto-assignment rules into an XML string, and maps operation and include/exclude
 * ids to localized labels. serialize walks each rule's conditions and their fields, then the
 * rule's assignees. Each element is opened with addBelow and closed with a matching upOneLevel, so
 * after each nested element the builder is back at its parent. A field value is read from an enum
 * option whose id holds the operation and whose name holds the typed text. The editors use the
 * same string constants as combo values and pass them to getLabelTextForOperationId for display.
 */
package com.cydevia.alm.ui.shared.wiki.autoassign;

import com.cydevia.portal.shared.JSEnumOption;
import com.cydevia.portal.shared.xmlbuilder.XMLBuilder;
import com.cydevia.reina.web.shared.IJSListItem;
import com.cydevia.reina.web.shared.localization.Localization;

import java.util.LinkedList;
import java.util.Set;

public class AutoAssignXMLSerializer {
    /**
     * Operation ids kept in each value option's id; "value" and "expression" are also written as
     * element names, while starts and ends are rewritten to expression before output.
     */
    public static final String OP_EQUALS = "value";
    public static final String OP_CONTAINS = "expression";
    public static final String OP_STARTS_WITH = "starts";
    public static final String OP_ENDS_WITH = "ends";
    public static final String OP_NO_VALUE = "no-value";
    /**
     * Used only as combo values for the include/exclude choice; the XML records this choice as the
     * field's negative attribute instead.
     */
    public static final String INCLUDE = "include";
    public static final String EXCLUDE = "exclude";
    /**
     * Reserved assignee ids, written as empty elements of the same name instead of a user element.
     */
    public static final String PROJECT_LEAD = "project-lead";
    public static final String CURRENT_USER = "current-user";

    /**
     * Output nests autoassignment, then one rule per list entry, its condition elements holding
     * field elements, then one assignee element; an empty list writes no rule elements.
     */
    public static String serialize(LinkedList<JSAutoAssignRule> rules) {
        XMLBuilder builder = new XMLBuilder("autoassignment");
        for (JSAutoAssignRule rule : rules) {
            builder.addBelow("rule");
            addConditions(builder, rule.conditions);
            addAssignees(builder, rule.assignees);
            builder.upOneLevel();
        }
        return builder.toString();
    }
    
    private static void addConditions(XMLBuilder builder, LinkedList<JSAutoAssignCondition> conditions) {
        for (JSAutoAssignCondition condition : conditions) {
            builder.addBelow("condition");
            addFields(builder, condition.fields);
            builder.upOneLevel();
        }
    }
    
    private static void addFields(XMLBuilder builder, LinkedList<JSAutoAssignField> fields) {
        for (JSAutoAssignField field : fields) {
            builder.addBelow("field");
            builder.addAttribute("id", field.id);
            // The attribute is written only when true, so its absence means the field is included.
            if (field.negative) {
                builder.addAttribute("negative", "true");
            }
            
            for (IJSListItem item : field.complexValues) {
                // Rows marked removed in the editor are skipped, so deleting a value row drops it
                // from the XML.
                if (item.isRemoved()) {
                    continue;
                }
                // The cast relies on the values editor filling complexValues with JSEnumOption
                // rows.
                JSEnumOption option = (JSEnumOption) item;
                if (!OP_NO_VALUE.equals(option.id)) {
                    addValueWithOperation(builder, option.id, option.name);
                } else {
                    // A no-value row carries no text, so it becomes an empty no-value element
                    // wrapped in a value element; the two upOneLevel calls close both.
                    builder.addBelow("value");
                    builder.addBelow(OP_NO_VALUE);
                    builder.upOneLevel();
                    builder.upOneLevel();
                }
            }
            builder.upOneLevel();                    
        }
    }

    private static void addAssignees(XMLBuilder builder, Set<JSEnumOption> assignees) {
        // An assignee element is written for every rule, even when the set is empty.
        builder.addBelow("assignee");
        for (JSEnumOption option : assignees) {
            if (PROJECT_LEAD.equals(option.id)) {
                builder.addBelow(PROJECT_LEAD);
                builder.upOneLevel();
            }
            else if (CURRENT_USER.equals(option.id)) {
                builder.addBelow(CURRENT_USER);
                builder.upOneLevel();                
            }
            else {
                builder.addBelow("user");
                builder.addAttribute("id", option.id);
                builder.upOneLevel();
            }
        }
        builder.upOneLevel();
    }

    private static void addValueWithOperation(XMLBuilder builder, String operation, String value) {
        // In practice only null text is filtered here, since no-value rows take the other branch;
        // a contains row never typed into writes nothing.
        if (OP_NO_VALUE.equals(operation) || value != null) {
            // Wildcards stand in for the partial matches: starts "ab" gives expression "ab*", ends
            // "ab" gives "*ab", contains "ab" gives "*ab*", and equals "ab" gives value "ab".
            if (OP_STARTS_WITH.equals(operation)) {
                operation = OP_CONTAINS;
                value += "*";
            }
            else if (OP_ENDS_WITH.equals(operation)) {
                operation = OP_CONTAINS;
                value = "*" + value;
            }
            else if (OP_CONTAINS.equals(operation)) {
                value = "*" + value + "*";
            }
            
            builder.addBelow(operation);
            builder.addValue(value);
            builder.upOneLevel();
        }
    }

    /**
     * Returns null for any other id, for example project-lead or a null operation.
     */
    public static String getLabelTextForOperationId(String operation) {
        if (OP_EQUALS.equals(operation)) {
            return Localization.getString("administration.workItems.equals");
        }
        if (OP_CONTAINS.equals(operation)) {
            return Localization.getString("administration.workItems.contains");
        }
        if (OP_STARTS_WITH.equals(operation)) {
            return Localization.getString("administration.workItems.startsWith");
        }
        if (OP_ENDS_WITH.equals(operation)) {
            return Localization.getString("administration.workItems.endsWith");
        }
        if (OP_NO_VALUE.equals(operation)) {
            return Localization.getString("administration.workItems.isEmpty");
        }
        if (INCLUDE.equals(operation)) {
            return Localization.getString("administration.workItems.satisfiesAny");
        }
        if (EXCLUDE.equals(operation)) {
            return Localization.getString("administration.workItems.satisfiesNone");
        }
        return null;
    }
}
