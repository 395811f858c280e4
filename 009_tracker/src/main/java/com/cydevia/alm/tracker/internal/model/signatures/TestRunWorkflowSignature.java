/*
 * Workflow signature bound to a test run. The three constructors pass straight to
 * WorkflowSignature for the URI, stored-data and new-prototype cases. getWorkflowObject narrows
 * the owning object to ITestRun. Both permission failures are reported as a denied "modify"
 * permission on that test run, and WorkflowSignature raises these exceptions when a user may not
 * sign or may not manage signatures.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.signatures.ITestRunWorkflowSignature;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.PersistencePermission;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import org.jetbrains.annotations.NotNull;

public class TestRunWorkflowSignature extends WorkflowSignature implements ITestRunWorkflowSignature {

    public TestRunWorkflowSignature(@NotNull IDataService dataService, @NotNull IRepositoryService repoService, @NotNull SubterraURI uri) {
        super(dataService, repoService, uri);
    }

    public TestRunWorkflowSignature(@NotNull IDataService dataService, @NotNull IRepositoryService repoService, @NotNull IDataObject dao) {
        super(dataService, repoService, dao);
    }

    public TestRunWorkflowSignature(@NotNull IDataService dataService, @NotNull IRepositoryService repoService, @NotNull IPrototype prototype) {
        super(dataService, repoService, prototype);
    }

    @NotNull
    @Override
    public ITestRun getWorkflowObject() {
        // The cast throws ClassCastException if the owning object is not a test run.
        return (ITestRun) super.getWorkflowObject();
    }

    @NotNull
    @Override
    public PermissionDeniedException createCannotSignException() {
        // Signing and managing signatures share one error here, both built from the modify
        // permission on the owning test run with no specific field.
        return new PersistencePermission(getWorkflowObject(), null, "modify").denied();
    }

    @NotNull
    @Override
    public PermissionDeniedException createCannotManageSignaturesException() {
        // Same denial as createCannotSignException, so a user cannot tell the two failures apart
        // from the exception.
        return new PersistencePermission(getWorkflowObject(), null, "modify").denied();
    }

}
