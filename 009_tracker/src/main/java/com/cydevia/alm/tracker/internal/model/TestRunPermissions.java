/*
 * Permission checks for a test run. Signing and managing signatures follow the modify permission.
 * Commenting needs the run to be basically modifiable and the policy to allow creating a comment
 * instance.
 */
package com.cydevia.alm.tracker.internal.model;

import com.cydevia.alm.tracker.model.ITestRunComment;
import com.cydevia.alm.tracker.model.IWorkflowObjectPermissions;
import com.cydevia.core.util.types.Text;
import com.cydevia.platform.persistence.internal.PObjectPermissions;

import java.security.PrivilegedAction;

import org.jetbrains.annotations.NotNull;

public class TestRunPermissions extends PObjectPermissions implements IWorkflowObjectPermissions {

    public TestRunPermissions(@NotNull TestRun testRun) {
        super(testRun);
    }

    @Override
    public boolean sign() {
        return modify();
    }

    @Override
    public boolean manageSignatures() {
        return modify();
    }

    @Override
    public boolean comment() {
        // The comment instance is built only after isBasicallyModifiable passes, because && stops
        // at the first false.
        if (isBasicallyModifiable() && policy().canCreateInstance(getTestComment())) {
            return true;
        }
        return false;
    }

    private ITestRunComment getTestComment() {
        // The sample comment is built as the system user, so building it does not depend on the
        // current user's rights. Only the policy check above then decides. Its text is an empty
        // plain Text.
        return pObject.getDataSvc().getSecurityService().doAsSystemUser(new PrivilegedAction<ITestRunComment>() {

            @Override
            public ITestRunComment run() {
                return ((TestRun) pObject).getCommentsManager().createComment(Text.plain(""));
            }
        });
    }
}
