// Stand-in for the host platform's access file (groups and path rights, in the Subversion authz format).
package com.cydevia.platform.spi.security;

import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.Set;

public interface IAuthenticationSource {

    /** The path sections of the access file. */
    Collection<String> getAllSections();

    /** Copies the rights of one path section to another; false where the first has no section. */
    boolean copyACLRights(String fromPath, String toPath);

    /** Drops the groups whose names start with the prefix and the sections of the path and below. */
    void delGroupsAndACL(String groupPrefix, String path);

    /** Merges an access file text into the access file; returns the groups whose members changed, with their members. */
    Map<String, Set<String>> patch(String accessText);

    /** The user's rights on the path (by the most specific section of the path or a parent that names the user, a group of the user or *). */
    AuthenticationSourcePermission getAuthSrcPermission(String path, String userName);

    /** The names of all groups (roles) the access file defines. */
    Collection<String> getAllRoles();

    /** Whether the access file has rules of its own for the path. */
    boolean hasACL(String path);

    /** The rules of the path's own section for groups: group (with "~" in front where negated) to rights ("r", "rw" or ""). */
    Map<String, String> getGroupACLRights(String path);

    /** The rules of the path's own section for users (and * or ~*): user to rights. */
    Map<String, String> getUserACLRights(String path);

    /** Sets the group's rights on the path (a group with "~" in front: everybody not in it). */
    void setGroupACL(String path, String group, String rights);

    void delGroupACL(String path, String group);

    /** Sets the user's rights on the path (* for everybody, ~user for everybody else). */
    void setUserACL(String path, String user, String rights);

    void delUserACL(String path, String user);

    /** The users with a password. */
    Collection<String> getAllUsers();

    /** The members of the group (those of groups in it too). */
    Collection<String> getUsersForGlobalRole(String role);

    /** For each path, the users and groups ("@group") the rules of the path or its nearest parents give read and write rights (write) or only read rights. */
    Map<String, List<String>> getEffectiveGroupsAndUsers(List<String> paths, boolean write);

    /** The paths below the path that have rules of their own. */
    List<String> getOverridenPaths(String path);
}
