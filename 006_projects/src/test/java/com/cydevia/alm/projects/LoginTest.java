package com.cydevia.alm.projects;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.cydevia.platform.internal.LicenseSecurityManager;
import com.cydevia.platform.security.AuthenticationFailedException;

import org.junit.BeforeClass;
import org.junit.Test;

/** Logging in through IProjectService: the password is checked first, then the licence refuses. */
public class LoginTest {

    private static TestPlatform platform;

    @BeforeClass
    public static void setUp() throws Exception {
        platform = TestPlatform.get();
        // The password goes into users.properties, so the password check can pass.
        platform.createUser("jdoe", "secret");
    }

    @Test
    public void rightPasswordReachesTheLicenceCheckAndIsRefused() throws Exception {
        try {
            platform.projectService.login("jdoe", "secret", "test");
            fail("login must be refused: there is no licence");
        } catch (LoginDeniedException e) {
            // The message must be exactly the licence manager's refusal, which proves the password
            // check passed and the licence check made the refusal.
            assertEquals(LicenseSecurityManager.getLicenseManager().checkLogin("jdoe"), e.getMessage());
        }
    }

    /**
     * A wrong password must fail with AuthenticationFailedException, not LoginDeniedException, so
     * the password is checked before the licence.
     */
    @Test(expected = AuthenticationFailedException.class)
    public void wrongPasswordIsRefusedBeforeTheLicenceCheck() throws Exception {
        platform.projectService.login("jdoe", "wrong", "test");
    }
}
