// Stand-in for the host's provider of the permission tree the permission editor shows: a group per kind of object (labelled by the localization
// key "permissions.<kind>.label") with the permissions "com.cydevia.persistence.object.<prototype>.<action>" on those objects, and the nodes of custom sets.
package com.cydevia.platform.internal.security;

import com.cydevia.platform.i18n.Localization;

public final class PermissionsTreeProvider {

    private static final String P = PersistencePermissionHelper.OBJECT_PREFIX;

    private PermissionsTreeProvider() {
    }

    private static PermsNode group(PermsNode parent, String labelKey, String prototype, String... dynamicRoles) {
        String label = Localization.getString(labelKey);
        PermsNode group = new PermsNode(parent, label, label, false);
        group.setPrototype(prototype);
        if (dynamicRoles.length > 0) {
            group.setDynamicRoles(dynamicRoles);
        }
        return group;
    }

    /** The permission "com.cydevia.persistence.object.<prototype>.<action>". */
    private static PermsNode permission(PermsNode group, String prototype, String action, String label, String description) {
        PermsNode node = new PermsNode(group, P + prototype + "." + action, label, true);
        node.setDescription(description);
        return node;
    }

    private static void basic(PermsNode group, String objects) {
        for (String action : new String[] {"read", "create", "modify", "delete"}) {
            String label = Character.toUpperCase(action.charAt(0)) + action.substring(1);
            permission(group, group.getPrototype(), action, label, label + " " + objects);
        }
    }

    /** The tree (its root holds the groups); the global context has the permissions to create and delete projects too. */
    public static PermsNode buildTree(boolean global) {
        PermsNode root = new PermsNode(null, "com.cydevia", "com.cydevia", false);

        PermsNode workItems = group(root, "permissions.work_items.label", "WorkItem", "author", "assignee");
        basic(workItems, "work items");
        permission(workItems, "Comment", "create", "Create comments", "Comment work items").setDynamicRoles("comment_author", "author");
        permission(workItems, "Comment", "key.resolved.modify", "Resolve comments", "Resolve comments of work items").setDynamicRoles("comment_author", "author");
        // filled with the per-field permissions by the editor
        group(workItems, "permissions.work_items_fields.label", "WorkItem");

        PermsNode documents = group(root, "permissions.documents.label", "Module", "document_author", "author");
        permission(documents, "Module", "read", "Read", "Read documents");
        permission(documents, "Module", "create", "Create", "Create documents");
        permission(documents, "Module", "manageDocument", "Manage", "Change the fields, type and place of documents");
        permission(documents, "Module", "modifyContent", "Modify content", "Change the text of documents and the work items shown in them");
        permission(documents, "Module", "modifyFields", "Modify fields", "Change the fields of documents");
        permission(documents, "Module", "delete", "Delete", "Delete documents");
        permission(documents, "ModuleComment", "create", "Create comments", "Comment documents").setDynamicRoles("comment_author", "document_author");
        permission(documents, "ModuleComment", "key.resolved.modify", "Resolve comments", "Resolve comments of documents")
                .setDynamicRoles("comment_author", "document_author");

        basic(group(root, "permissions.richPages.label", "RichPage", "author"), "pages");
        basic(group(root, "permissions.wiki_pages.label", "WikiPage"), "wiki pages");
        basic(group(root, "permissions.plans.label", "Plan"), "plans");
        PermsNode testRuns = group(root, "permissions.test_runs.label", "TestRun");
        basic(testRuns, "test runs");
        permission(testRuns, "TestRunComment", "create", "Create comments", "Comment test runs").setDynamicRoles("comment_author");
        basic(group(root, "permissions.baselines.label", "Baseline"), "baselines");
        basic(group(root, "permissions.builds.label", "Build"), "builds");

        PermsNode projects = group(root, "permissions.projects.label", "Project", "lead");
        permission(projects, "Project", "read", "Read", "Read projects");
        permission(projects, "Project", "modify", "Modify", "Change projects");
        if (global) {
            permission(projects, "Project", "create", "Create", "Create projects");
            permission(projects, "Project", "delete", "Delete", "Delete projects");
        }
        return root;
    }

    /** A node of the set under the group of its prototype, holding the group's permissions for the set's objects; null where the group is for another prototype. */
    public static PermsNode createCustomSetNode(PermsNode group, CustomSet set) {
        if (!set.getPrototype().equals(group.getPrototype())) {
            return null;
        }
        CustomSetNode node = new CustomSetNode(group, set);
        copy(group, node, set);
        return node;
    }

    private static void copy(PermsNode from, PermsNode to, CustomSet set) {
        for (PermsNode child : from.getChildren()) {
            if (child instanceof CustomSetNode) {
                continue;
            }
            if (child.isPermission()) {
                PermsNode copy = new PermsNode(to, inSet(child.getId(), set), child.getLabel(), true);
                copy.setDescription(child.getDescription());
                copy.setDynamicRoles(child.getDynamicRoles());
            } else {
                copy(child, new PermsNode(to, child.getId(), child.getLabel(), false), set);
            }
        }
    }

    /** The permission for the objects of the set; for objects of another prototype (comments) for those whose parent is in the set. */
    private static String inSet(String name, CustomSet set) {
        String prototype = PersistencePermissionHelper.extractPrototypeFromName(name);
        String rest = name.substring((P + prototype).length());
        return set.getPrototype().equals(prototype) ? set.getValue() + rest : P + prototype + "(.(" + set.getUnwrappedQuery() + "))" + rest;
    }
}
