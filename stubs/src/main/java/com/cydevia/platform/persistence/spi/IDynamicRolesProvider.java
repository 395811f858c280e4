// Stand-in for the host's provider of roles a user holds on one object (e.g. "self" on his own user object).
package com.cydevia.platform.persistence.spi;

import com.cydevia.platform.persistence.model.IPObject;

import java.util.Set;

public interface IDynamicRolesProvider {

    void fillDynamicRoles(Set<String> roles, String userName, IPObject pobject);
}
