// Stand-in for the host platform's access file (groups and path rights, in the Subversion authz format).
package com.cydevia.platform.spi.security;

import java.util.Collection;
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
}
