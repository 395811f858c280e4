/*
 * Workflow signature for a document (IModule). It builds document-specific permission exceptions
 * and adds a "branchedFrom" link. A signature context copied to another document answers
 * getTransitionRevision from its origin and skips verdict comment resolution. branchTo creates
 * that copy on a target document and sets the link only when the source context is closed.
 */
package com.cydevia.alm.tracker.internal.model.signatures;

import com.cydevia.alm.tracker.model.IModule;
import com.cydevia.alm.tracker.model.signatures.IDocumentWorkflowSignature;
import com.cydevia.alm.tracker.model.signatures.ISignature;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.platform.persistence.IDataService;
import com.cydevia.platform.persistence.internal.ManageSignaturesDocumentPermission;
import com.cydevia.platform.persistence.internal.SignDocumentPermission;
import com.cydevia.platform.persistence.model.IPrototype;
import com.cydevia.platform.persistence.spi.Structure;
import com.cydevia.platform.security.PermissionDeniedException;
import com.cydevia.platform.service.repository.IRepositoryService;
import com.cydevia.subterra.base.SubterraURI;
import com.cydevia.subterra.base.data.object.IDataObject;

import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DocumentWorkflowSignature extends WorkflowSignature implements IDocumentWorkflowSignature {

    public DocumentWorkflowSignature(@NotNull IDataService dataSvc, @NotNull IRepositoryService repoService, @NotNull IPrototype prototype) {
        super(dataSvc, repoService, prototype);
    }

    public DocumentWorkflowSignature(@NotNull IDataService dataSvc, @NotNull IRepositoryService repoService, @NotNull SubterraURI uri) {
        super(dataSvc, repoService, uri);
    }

    public DocumentWorkflowSignature(@NotNull IDataService dataSvc, @NotNull IRepositoryService repoService, @NotNull IDataObject dao) {
        super(dataSvc, repoService, dao);
    }

    @Override
    @NotNull
    public IModule getWorkflowObject() {
        // The cast relies on the workflow object of a document signature always being an IModule.
        return (IModule) super.getWorkflowObject();
    }

    @Override
    @NotNull
    public PermissionDeniedException createCannotSignException() {
        return new SignDocumentPermission(getWorkflowObject()).denied();
    }

    @NotNull
    @Override
    public PermissionDeniedException createCannotManageSignaturesException() {
        return new ManageSignaturesDocumentPermission(getWorkflowObject()).denied();
    }

    @Nullable
    @Override
    public String getTransitionRevision() {
        // branched context uses the transition revision of its origin
        IDocumentWorkflowSignature branchedFrom = getBranchedFrom();
        // The call delegates to the origin, which applies the same rule if it is itself branched.
        if (branchedFrom != null) {
            return branchedFrom.getTransitionRevision();
        }
        return super.getTransitionRevision();
    }

    @Override
    protected void resolveVerdictComments() {
        if (getBranchedFrom() != null) {
            // branched documents does not create verdict comments
            return;
        }
        super.resolveVerdictComments();
    }

    @Nullable
    @Override
    public IDocumentWorkflowSignature getBranchedFrom() {
        // Stored under the "branchedFrom" key and cast to the document signature interface.
        return (IDocumentWorkflowSignature) getValue("branchedFrom");
    }

    @Override
    public void setBranchedFrom(@Nullable IDocumentWorkflowSignature branchedFrom) {
        setValue("branchedFrom", branchedFrom);
    }

    @NotNull
    public DocumentWorkflowSignature branchTo(@NotNull IModule target) {
        // The copy is created through the target's data service and added to the target's
        // "workflowSignatures" collection before the fields are copied.
        DocumentWorkflowSignature targetSignature = (DocumentWorkflowSignature) target.getDataSvc().createInstance("DocumentWorkflowSignature");
        targetSignature.setWorkflowObject(target);
        targetSignature.setValue("project", target.getProject());
        targetSignature.setValue("workflowObject", target);
        Collection<IWorkflowSignature> targetSignatures = (Collection<IWorkflowSignature>) target.getValue("workflowSignatures");
        targetSignatures.add(targetSignature);
        // These keys are excluded so that copyTo does not overwrite the target project and
        // workflow object set just above with the source's values.
        Set<String> excludeKeys = new HashSet<>(Arrays.asList("workflowObject", "project"));
        copyTo(targetSignature, null, excludeKeys, false, null, null);

        // While the source context is open, the copied signatures lose their verdict comment
        // references and revisions. The copy then returns without a branchedFrom link.
        if (!getSignatureState().isClosed()) {
            // source signature context is still open:
            // drop verdict comments and revisions from the copied signatures
            for (ISignature signature : targetSignature.getSignatures()) {
                Structure signatureStructure = (Structure) signature;
                removeVerdictCommentReference(signatureStructure);
                removeRevisionsFromReferences(signatureStructure);
            }
            targetSignature.resetSignatures();
            return targetSignature;
        }

        // A closed source is linked to its own origin when it has one, so links do not chain.
        // Example: closed A branched gives B with branchedFrom A; closed B branched gives C with
        // branchedFrom A, not B.
        IDocumentWorkflowSignature branchedFrom = getBranchedFrom();
        if (branchedFrom == null) {
            branchedFrom = this;
        }
        // The origin's URI is written straight into the underlying data object instead of through
        // setBranchedFrom.
        targetSignature.getData().setValue("branchedFrom", branchedFrom.getUri());
        return targetSignature;
    }
}
