/*
 * Adds the dynamic role "self" to the given role set when the user name equals the id of the
 * checked object, which is cast to a user. Otherwise the set is left unchanged.
 */
package com.cydevia.alm.projects.internal;

import com.cydevia.alm.projects.model.IUser;
import com.cydevia.platform.persistence.model.IPObject;
import com.cydevia.platform.persistence.spi.IDynamicRolesProvider;

import java.util.Set;

import org.jetbrains.annotations.NotNull;

public class UserDynamicRolesProvider implements IDynamicRolesProvider {

    private static final String ROLE_SELF = "self";//NOSONAR

    @Override
    public void fillDynamicRoles(@NotNull final Set<String> roles, @NotNull final String userName,
                                 @NotNull final IPObject pobject) {
        final IUser user = (IUser) pobject;//NOSONAR
        if (userName.equals(user.getId())) {
            roles.add(ROLE_SELF);
        }
    }
}
