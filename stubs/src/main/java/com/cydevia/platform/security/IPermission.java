// Stand-in for the host's permission that can be granted to roles.
package com.cydevia.platform.security;

public interface IPermission {

    /** No permissions. */
    IPermission[] EMPTY = new IPermission[0];

    /** The permission's name (java.security permissions have their own). */
    default String getName() {
        return toString();
    }

    /** The permissions that grant this one too (a role with a parent permission has this one); none by default. */
    default IPermission[] getParentPermissions() {
        return EMPTY;
    }
}
