/*
 * Turns auto-assign rule XML into shared client objects and holds no state between calls.
 * parseConditionsFrom walks each condition and its field elements, building one field entry per
 * field with its id, a negation flag and a list of value options. parseAssigneesFrom maps each
 * child of the assignee element to a user option, reusing a matching entry from the supplied set
 * of available users when one exists.
 */
package com.cydevia.alm.ui.server.wiki.util;

import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignCondition;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignEnumOption;
import com.cydevia.alm.ui.shared.wiki.autoassign.JSAutoAssignField;
import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.portal.shared.JSEnumOption;

import java.util.LinkedHashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.w3c.dom.Element;

/**
 * Reads and parses XML element.
 */
public class AutoAssignXMLProcessor {

    public static LinkedList<JSAutoAssignCondition> parseConditionsFrom(Element ruleElement) {

        LinkedList<JSAutoAssignCondition> conditions = new LinkedList<>();

        for (Element condition: DOMHelper.getContainedElements(ruleElement, "condition")) {
            JSAutoAssignCondition jsCondition = new JSAutoAssignCondition();
            for (Element field: DOMHelper.getContainedElements(condition, "field")) {
                JSAutoAssignField jsField = new JSAutoAssignField();
                jsField.id = DOMHelper.getAttributeValue(field, "id");

                String negative = DOMHelper.getAttributeValue(field, "negative");
                // Negation is set only for the exact attribute text "true"; a missing attribute or
                // "TRUE" gives false.
                jsField.negative = negative != null && "true".equals(negative);

                List<Element> childs = DOMHelper.getContainedElements(field);
                // A field with child elements gets one option per child, while a field holding
                // only text gets a single "value" option with its trimmed text, e.g. <field
                // id="x"> abc </field> gives name "abc".
                if (childs.isEmpty() == false) {
                    for (Element child: childs) {
                        JSEnumOption option = null;
                        Element noValue = DOMHelper.getContainedElement(child, "no-value");
                        // A child that contains a no-value element becomes a "no-value" option
                        // with an empty name, whatever its own tag and text.
                        if (noValue == null) {
                            option = resolveOperation(DOMHelper.getTagName(child), DOMHelper.getContainedText(child));
                        } else {
                            option = new JSAutoAssignEnumOption("no-value", "", null);
                        }
                        jsField.complexValues.add(option);
                    }
                } else {
                    jsField.complexValues.add(new JSAutoAssignEnumOption("value", DOMHelper.getContainedText(field).trim(), null));
                }
                jsCondition.fields.add(jsField);

            }
            conditions.add(jsCondition);
        }
        return conditions;
    }

    /**
     * A "value" tag copies the text as the name. An "expression" tag picks its kind from where
     * asterisks sit and strips them all: "*abc" gives ends/"abc", "abc*" gives starts/"abc", and
     * "*abc*" or "a*c" give expression with "abc" or "ac". Any other tag leaves the option as its
     * no-argument constructor made it.
     */
    private static JSEnumOption resolveOperation(String tagName, String containedText) {
        JSEnumOption option = new JSAutoAssignEnumOption();
        if ("value".equals(tagName)) {
            option.id = "value";
            option.name = containedText;
        } else if ("expression".equals(tagName)) {
            if (containedText.startsWith("*") && !containedText.endsWith("*")) {
                option.id = "ends";
            } else if (!containedText.startsWith("*") && containedText.endsWith("*")) {
                option.id = "starts";
            } else {
                option.id = "expression";
            }
            option.name = containedText.replaceAll("\\*", "");
        }
        return option;
    }

    public static Set<JSEnumOption> parseAssigneesFrom(Element ruleElement, Set<JSEnumOption> availableUsers) {
        // A LinkedHashSet keeps assignees in document order and drops those equal under
        // JSEnumOption's equality.
        Set<JSEnumOption> assignees = new LinkedHashSet<JSEnumOption>();
        Element assigneeParent = DOMHelper.getContainedElement(ruleElement, "assignee");

        // Every child element counts, whatever its tag.
        for (Element assigneeElement: DOMHelper.getContainedElements(assigneeParent)) {
            String assignee = DOMHelper.getAttributeValue(assigneeElement, "id");
            if (assignee == null) {
                // Without an id attribute the tag name itself is the assignee, so <admin/> yields
                // "admin".
                assignee = assigneeElement.getTagName();
            }
            if (assignee != null) {
                assignees.add(resolveAssigneeFromAvailableUsers(assignee, availableUsers));
            }
        }
        return assignees;
    }

    /**
     * Returns the first available user whose id equals the assignee string. With no match it
     * returns a new option whose id and name are both that string.
     */
    private static JSEnumOption resolveAssigneeFromAvailableUsers(String assignee, Set<JSEnumOption> availableUsers) {
        for (JSEnumOption availableUser: availableUsers) {
            if (availableUser.id != null && availableUser.id.equals(assignee)) {
                return availableUser;
            }
        }
        return new JSEnumOption(assignee, assignee, null);
    }


}
