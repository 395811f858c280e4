// Stand-in for the host's node of a permission on one field of work items ("….key.<field>.read|modify").
package com.cydevia.platform.internal.security;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class PerFieldPermissionNode extends PermsNode {

    private final Map<String, Boolean> canModifyPermByRole = new LinkedHashMap<>();

    public PerFieldPermissionNode(PermsNode parent, String id, String label, boolean permission) {
        super(parent, id, label, permission);
    }

    /** The permissions a role must have for this one to matter: the same action on the whole object. */
    public List<String> getParentPermissionIds() {
        return Collections.singletonList(PersistencePermissionHelper.removeKeyFromName(getId()));
    }

    /** Whether a role may change this permission, for the roles where that was found. */
    public Map<String, Boolean> getCanModifyPermByRoleMap() {
        return canModifyPermByRole;
    }

    public void addRoleCanModifyPerm(String roleId, boolean canModify) {
        canModifyPermByRole.put(roleId, canModify);
    }
}
