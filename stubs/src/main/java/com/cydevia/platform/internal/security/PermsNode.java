// Stand-in for the host's node of the permission tree the permission editor shows: a group of permissions (static node) or a permission.
package com.cydevia.platform.internal.security;

import java.util.ArrayList;
import java.util.List;

public class PermsNode {

    private static final String[] NO_ROLES = new String[0];

    private final PermsNode parent;
    private final String id;
    private final String label;
    private final boolean permission;
    private final List<PermsNode> children = new ArrayList<>();
    private String description = "";
    private String prototype;
    private String[] dynamicRoles;

    /** A node under the parent (null: the root); a permission where permission is true, a group otherwise. */
    public PermsNode(PermsNode parent, String id, String label, boolean permission) {
        this.parent = parent;
        this.id = id;
        this.label = label;
        this.permission = permission;
        if (parent != null) {
            parent.children.add(this);
        }
    }

    public PermsNode getParent() {
        return parent;
    }

    public List<PermsNode> getChildren() {
        return children;
    }

    /** The permission name, or for a group its label. */
    public String getId() {
        return id;
    }

    public String getLabel() {
        return label;
    }

    public String getDescription() {
        return description;
    }

    void setDescription(String description) {
        this.description = description;
    }

    public boolean isPermission() {
        return permission;
    }

    /** A group of the host's own tree (not a custom set). */
    public boolean isStaticNode() {
        return !permission;
    }

    /** The query of a custom set node; null for the others. */
    public String getQuery() {
        return null;
    }

    /** The prototype whose objects the node's permissions are for, or null. */
    public String getPrototype() {
        return prototype != null || parent == null ? prototype : parent.getPrototype();
    }

    void setPrototype(String prototype) {
        this.prototype = prototype;
    }

    /** The dynamic roles (given by the object, e.g. "author") the permission can be granted to: the node's own or those of its group. */
    public String[] getDynamicRoles() {
        return dynamicRoles != null ? dynamicRoles : parent != null ? parent.getDynamicRoles() : NO_ROLES;
    }

    void setDynamicRoles(String... dynamicRoles) {
        this.dynamicRoles = dynamicRoles;
    }

    /** Whether only dynamic roles can have the permission; none of the stand-in's permissions is. */
    public boolean isDynamicRoleExclusive() {
        return false;
    }
}
