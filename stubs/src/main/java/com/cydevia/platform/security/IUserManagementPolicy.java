// Stand-in for the host's policy of user management: which accounts' passwords are managed here.
package com.cydevia.platform.security;

public interface IUserManagementPolicy {

    /** Whether the user's password can be changed here (it is kept by this server, not by an outside directory). */
    boolean canChangePassword(String userId);
}
