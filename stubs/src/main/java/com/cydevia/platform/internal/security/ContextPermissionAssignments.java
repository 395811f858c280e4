// Stand-in for the host's permission assignments of one context: per role, its grants and denials in the order of the permissions.xml.
package com.cydevia.platform.internal.security;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ContextPermissionAssignments {

    /** The document actions that replaced "modify" of documents. */
    public static final List<String> NEW_MODIFY_ACTIONS = Collections.unmodifiableList(Arrays.asList("manageDocument", "modifyContent", "modifyFields"));

    private final Map<String, List<PermissionAssignment>> byRole = new LinkedHashMap<>();

    public void addAssignment(String roleId, PermissionAssignment assignment) {
        byRole.computeIfAbsent(roleId, k -> new ArrayList<>()).add(assignment);
    }

    public List<PermissionAssignment> getAssignmentForRole(String roleId) {
        return new ArrayList<>(byRole.getOrDefault(roleId, Collections.emptyList()));
    }

    public boolean isEmpty() {
        return byRole.isEmpty();
    }
}
