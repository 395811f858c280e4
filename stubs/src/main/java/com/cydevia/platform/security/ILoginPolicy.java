// Stand-in for the host platform's login policy (who may log in).
package com.cydevia.platform.security;

public interface ILoginPolicy {

    /** Whether the current subject's user may log in. */
    boolean canLogin();

    boolean canLogin(String userId);
}
