/*
 * For each role in a permissions DOM that grants or denies work item read, create, modify or
 * delete, adds matching grant or deny entries for plans to that same role. The walk follows nested
 * permission elements, builds a dotted full name from their name attributes, and handles role
 * elements found along the way. Three kinds of role are left alone: roles named self, roles under
 * a permission that is not a prefix of the object permission, and roles that already mention any
 * plan permission. The last case sets an error status. The per-role map is shared state and is
 * cleared before each role is processed.
 */
package com.cydevia.alm.tracker.internal;

import com.cydevia.core.util.xml.DOMHelper;
import com.cydevia.platform.i18n.Localization;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jetbrains.annotations.NotNull;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.Text;

public class EasyPlanningPermissionsCopier implements EasyPlanningEnabler.EnablerPart {

    @NotNull
    private final Logger logger = Logger.getLogger(EasyPlanningEnabler.class);

    /**
     * Work item actions that are mirrored to plans; any other WorkItem suffix is ignored.
     */
    private final Set<String> COPIED_PERMISSIONS = new LinkedHashSet<String>(Arrays.asList("read", "create", "modify", "delete"));

    private final String ALLOWED_PARENT_PERMISSION_PREFIX = "com.cydevia.persistence.object";
    private final String WORK_ITEM_PERMISSION_PREFIX = "com.cydevia.persistence.object.WorkItem.";
    private final String PLAN_PERMISSION_PREFIX = "com.cydevia.persistence.object.Plan.";

    @NotNull
    private final org.w3c.dom.Document document;
    private String status;
    /**
     * Maps each copied action to the tag that set it, grant or deny. Insertion order fixes the
     * order of the new elements, and a later entry for the same action overwrites an earlier one.
     */
    private final Map<String, String> definedWIPermissionsForRole = new LinkedHashMap<String, String>();

    public EasyPlanningPermissionsCopier(@NotNull org.w3c.dom.Document document) {
        this.document = document;
    }

    @Override
    public boolean execute() {
        // The walk starts at the permissions element with an empty parent name. The method always
        // returns true, so problems show only through getStatus.
        executeRecursive(DOMHelper.getContainedElement(document, "permissions"), "");
        return true;
    }

    private void executeRecursive(@NotNull Element parentElement, @NotNull String parentPermission) {
        List<Element> elements = DOMHelper.getContainedElements(parentElement);

        for (Element element : elements) {
            String tagName = element.getTagName();
            if ("permission".equals(tagName)) {
                executeRecursive(element, getFullPermissionName(parentPermission, element, "name"));
            } else if ("role".equals(tagName)) {
                executeForRoleElement(parentPermission, element);
            }
        }
    }

    @NotNull
    private String getNormalizedAttributeValue(@NotNull Element element, @NotNull String attributeName) {
        String value = element.getAttribute(attributeName);
        // Standard DOM getAttribute returns an empty string for a missing attribute, so a missing
        // or blank value becomes an empty name part.
        return value != null ? value.trim() : "";
    }

    @NotNull
    private String getFullPermissionName(@NotNull String parentPermission, @NotNull Element element, @NotNull String attributeName) {
        String childPermission = getNormalizedAttributeValue(element, attributeName);
        // Nested names are joined by dots; an empty part leaves the parent as is, e.g.
        // "com.cydevia" and "persistence" give "com.cydevia.persistence".
        if (childPermission.isEmpty()) {
            return parentPermission;
        } else if (parentPermission.isEmpty()) {
            return childPermission;
        } else {
            return parentPermission + "." + childPermission;
        }
    }

    private void executeForRoleElement(@NotNull String parentPermission, @NotNull Element element) {
        String name = getNormalizedAttributeValue(element, "name");

        if ("self".equals(name)) {
            return;
        }

        // Only roles under a prefix of the object permission are handled, e.g. "", "com.cydevia"
        // or the full prefix itself, so the new relative names below stay valid.
        if (!ALLOWED_PARENT_PERMISSION_PREFIX.startsWith(parentPermission)) {
            return;
        }

        // Cleared for each role, so actions collected from an earlier role are not copied into
        // this one.
        definedWIPermissionsForRole.clear();
        boolean somePlanPermissionDefined = collectDefinedPermissionsForRole(element, parentPermission);

        if (somePlanPermissionDefined) {
            logger.info("Permissions for role: " + name + " were not copied, because some Plan permissions are already defined for this role.");
            status = Localization.getString("enableEasyPlanning.report.permissions.error3");
            return;
        }

        createPlanPermissionsElements(element, parentPermission);
        logger.info("Permissions: " + definedWIPermissionsForRole.keySet() + " copied for role: " + name);
    }

    /**
     * Walks the role's children like executeRecursive, but reads grant and deny entries, resolving
     * each permission attribute against the enclosing name. It returns true at the first entry
     * under the plan prefix, e.g. "com.cydevia.persistence.object.Plan.read". Entries already
     * placed in the map are then discarded, because the caller returns without creating anything.
     */
    private boolean collectDefinedPermissionsForRole(@NotNull Element parentElement, @NotNull String parentPermission) {
        List<Element> elements = DOMHelper.getContainedElements(parentElement);

        for (Element element : elements) {
            String tagName = element.getTagName();
            if ("permission".equals(tagName)) {
                boolean somePlanPermissionDefined = collectDefinedPermissionsForRole(element, getFullPermissionName(parentPermission, element, "name"));
                if (somePlanPermissionDefined) {
                    return true;
                }
            } else if ("grant".equals(tagName) || "deny".equals(tagName)) {
                String fullPermission = getFullPermissionName(parentPermission, element, "permission");
                if (fullPermission.startsWith(PLAN_PERMISSION_PREFIX)) {
                    return true;
                }
                addPermissionToMap(fullPermission, tagName);
            }
        }

        return false;
    }

    private void addPermissionToMap(@NotNull String fullPermission, @NotNull String tagName) {
        // For example, "com.cydevia.persistence.object.WorkItem.modify" gives the suffix "modify",
        // which is kept, while a suffix like "read.comments" is not in the set and is dropped.
        if (fullPermission.startsWith(WORK_ITEM_PERMISSION_PREFIX)) {
            String suffix = fullPermission.substring(WORK_ITEM_PERMISSION_PREFIX.length());
            if (COPIED_PERMISSIONS.contains(suffix)) {
                definedWIPermissionsForRole.put(suffix, tagName);
            }
        }
    }

    private void createPlanPermissionsElements(@NotNull Element roleElement, @NotNull String parentPermission) {
        for (Map.Entry<String, String> entry : definedWIPermissionsForRole.entrySet()) {
            String composedPlanPermission = PLAN_PERMISSION_PREFIX + entry.getKey();
            // Written relative to the enclosing permission, e.g. under "com.cydevia" the name
            // becomes "persistence.object.Plan.read".
            String planPermission = composedPlanPermission.substring(parentPermission.length());
            // With a full dotted parent such as "com.cydevia.persistence.object", the cut leaves
            // ".Plan.read", which is trimmed to "Plan.read". With an empty parent, the full name
            // stays.
            if (planPermission.startsWith(".")) {
                planPermission = planPermission.substring(1);
            }
            // The new element reuses the tag, grant or deny, recorded for the work item action.
            Element newElement = document.createElement(entry.getValue());
            newElement.setAttribute("permission", planPermission);

            appendPretty(roleElement, newElement);
        }
    }

    /**
     * If the role ends with a text node, such as indentation, the new element goes before it so
     * the closing tag keeps its layout.
     */
    private void appendPretty(@NotNull Element parentElement, @NotNull Element newElement) {
        final Node lastChild = parentElement.getLastChild();
        if (lastChild instanceof Text) {
            parentElement.insertBefore(newElement, lastChild);
        } else {
            parentElement.appendChild(newElement);
        }
    }

    @Override
    @NotNull
    public String getStatus() {
        // status is set only when some role was skipped because it already had plan permissions;
        // otherwise the success message is returned.
        if (status != null) {
            return status;
        } else {
            return Localization.getString("enableEasyPlanning.report.permissions.success");
        }
    }

}
