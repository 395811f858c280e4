// Stand-in for the host's user management settings.
package com.cydevia.core.config;

import java.util.Collection;

public interface IUserManagementConfiguration {

    /** The global roles given to every new user account. */
    Collection<String> rolesForNewUserAccount();
}
