// Stand-in for the host's check whether a user may change the role assignments in a context.
package com.cydevia.platform.internal.security;

import com.cydevia.subterra.base.data.identification.IContextId;

public interface UserRoleAccessProxy {

    boolean canModify(String user, IContextId context);
}
