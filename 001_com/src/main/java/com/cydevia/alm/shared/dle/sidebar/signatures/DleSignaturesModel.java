/*
 * Holds the state behind the signatures sidebar: the document's verdict options, the signature
 * contexts built from its workflow signatures, the selected context and the user's signing
 * permissions. initialize fills all of this from an InternalDocument; it must run before
 * setTargetStatus, update or the aggregation methods, since they iterate signatureContexts. Only
 * signatures that are not obsolete and whose target status maps to a signature-requiring
 * transition become contexts. setTargetStatus and update choose the current context from that
 * list. createSaveRequest, isChanged and isVerdictSet combine the results of every context.
 */
package com.cydevia.alm.shared.dle.sidebar.signatures;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.projects.model.IUser;
import com.cydevia.alm.server.api.model.document.ProxyDocument;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.signatures.internal.SharedWorkflowSignature;
import com.cydevia.alm.shared.api.model.signatures.internal.WorkflowSignatureState;
import com.cydevia.alm.shared.api.model.workflow.internal.SharedWorkflowTransition;
import com.cydevia.alm.shared.dle.persist.DleSubSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.document.CompositeDleSubSaveRequest;
import com.cydevia.alm.shared.util.GwtIncompatibleHelper;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.item.SharedEnumOptionImpl;
import com.cydevia.alm.shared.widget.item.SharedItemImplWithId;
import com.cydevia.core.boot.CydeviaProperties;
import com.cydevia.platform.persistence.model.IPObjectList;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleSignaturesModel implements Serializable, IsSerializable {

  /**
   * Verdict options of the document keyed by option id, filled only by initialize.
   */
  public static class Verdicts implements Serializable, IsSerializable {
    @NotNull private Map<String, SharedEnumOptionImpl> map = new HashMap<>(); // Key = enum option id

    /**
     * The three named lookups expect the document's verdict options to include the ids "invited",
     * "signed" and "declined"; the map lookup result is passed through ObjectUtils.notNull.
     */
    @NotNull
    public SharedEnumOptionImpl invited() {
      return ObjectUtils.notNull(map.get("invited"));
    }

    @NotNull
    public SharedEnumOptionImpl signed() {
      return ObjectUtils.notNull(map.get("signed"));
    }

    @NotNull
    public SharedEnumOptionImpl declined() {
      return ObjectUtils.notNull(map.get("declined"));
    }

    /**
     * Unlike the named lookups, this accepts any id: a known id yields the stored option, while an
     * id absent from the map yields a new item built from that id alone (passed twice), so stored
     * verdict ids that no longer match an option still produce an item.
     */
    @NotNull
    public SharedItemImplWithId forId(@NotNull String verdictId) {
      SharedItemImplWithId item = map.get(verdictId);
      if (item != null) {
        return item;
      }
      return new SharedItemImplWithId<>(verdictId, verdictId); //just an unknown verdict id
    }
  }

  private Verdicts verdicts;
  private WorkflowSignatureModel currentContext; //Having a target status will show signatures of this context
  /**
   * Set by the sidebar from its "mySignatures" parameter; this class only stores it and reads it
   * back.
   */
  private boolean mySignaturesMode;
  /**
   * Contexts in the reverse of the document's signature order; update replaces this list with the
   * one from a newer model.
   */
  private List<WorkflowSignatureModel> signatureContexts;
  @Nullable private DocumentReference documentReference;
  private List<SharedItemImplWithId> applicableUsers;
  private boolean canSign;
  private boolean canManageSignatures;
  private Set<String> availableActionIds;

  /**
   * Verdicts are rebuilt on each call, and a repeated option id keeps the last option. The
   * reference's actual revision must be non-null because every context receives it.
   */
  public void initialize(@NotNull final InternalDocument document,
                         @NotNull final DocumentReference documentReference) {
    this.documentReference = documentReference;
    this.verdicts = new Verdicts();
    for (SharedEnumOptionImpl verdict : document.getSignatureVerdicts()) {
      verdicts.map.put(verdict.getId(), verdict);
    }
    this.canSign = document.can().sign();
    this.canManageSignatures = document.can().manageSignatures();
    this.signatureContexts = createWorkflowSignatures(document, ObjectUtils.notNull(documentReference.actualRevision()));

    this.applicableUsers = createApplicableUsersList(document);
    this.availableActionIds = document.getAvailableActionIds();
  }

  /**
   * Builds the signer list only in code that is not GWT-incompatible-stripped, through
   * GwtIncompatibleHelper. When running from tests it returns an empty list; otherwise every
   * document signer except unresolvable users is converted with ProxyDocument.userToSharedItem.
   */
  @NotNull
  private List<SharedItemImplWithId> createApplicableUsersList(final Document document) {
    return new GwtIncompatibleHelper<Void, List<SharedItemImplWithId>>() {
      @GwtIncompatible
      @NotNull
      @Override
      public List<SharedItemImplWithId> runWithReturn() {
        if (CydeviaProperties.RUNNING_FROM_TESTS) {
          return new ArrayList<>();
        }

        IPObjectList<IUser> signers = document.getOldApi().getWorkflowSignaturesManager().getDocumentSigners();
        List<SharedItemImplWithId> result = new ArrayList<>();
        for (IUser user : signers) {
          if (!user.isUnresolvable()) {
            result.add(ProxyDocument.userToSharedItem(user));
          }
        }
        return result;
      }
    }.runWithReturn();
  }

  @NotNull
  public DocumentReference getDocumentReference() {
    return ObjectUtils.notNull(documentReference);
  }

  @NotNull
  public Verdicts verdicts() {
    return ObjectUtils.notNull(verdicts);
  }

  /**
   * Signature contexts that are not obsolete and have a transition requiring a signature, in reversed order
   */
  private List<WorkflowSignatureModel> createWorkflowSignatures(@NotNull final InternalDocument document,
                                                                @NotNull final String actualDocumentRevision) {

    // Example: signatures for statuses A, B and C where B is obsolete and all three have a
    // transition produce contexts [C, A] after the reversal.
    List<WorkflowSignatureModel> result = new ArrayList<>();
    Map<SharedItemImplWithId, SharedWorkflowTransition> secureStatusToTransitionMap = getSecureWorkflowStatusToTransitionMap(document);
    for (SharedWorkflowSignature signatureContext : document.getWorkflowSignatures()) {
      SharedItemImplWithId targetStatus = signatureContext.getTargetStatus();
      WorkflowSignatureState signatureState = signatureContext.getSignatureState();
      String label = signatureContext.getLabel();
      // The lookup uses the target status item as the key, so a context is kept only when its
      // status equals a transition's target status.
      SharedWorkflowTransition transition = secureStatusToTransitionMap.get(targetStatus);
      if (signatureState.isObsolete() || transition == null) {
        continue;
      }

      WorkflowSignatureModel contextModel = new WorkflowSignatureModel();
      contextModel.initialize(this, signatureContext, transition, actualDocumentRevision, label);
      result.add(contextModel);
    }
    Collections.reverse(result);
    return result;
  }

  /**
   * There is not just one transition for each target status in secure workflows.
   * The outgoing transitions of the current document status are preferred,
   * any other signature-requiring transition is used for the remaining target statuses.
   */
  @NotNull
  private Map<SharedItemImplWithId, SharedWorkflowTransition> getSecureWorkflowStatusToTransitionMap(@NotNull InternalDocument document) {
    // Example: transitions draft->review and approved->review both require a signature; with
    // document status approved, the first pass maps review to approved->review. If the status were
    // draft instead, draft->review would win.
    Map<SharedItemImplWithId, SharedWorkflowTransition> result = new HashMap<>();
    SharedItemImplWithId documentStatus = document.getStatus();
    // With no status the map stays empty, so createWorkflowSignatures then skips every signature.
    if (documentStatus == null) { // paranoidal check
      return result;
    }

    for (SharedWorkflowTransition transition : document.getTransitions()) {
      if (transition.action().requiresSignature() && transition.statusFrom().equals(documentStatus)) {
        result.put(transition.statusTo(), transition);
      }
    }

    // For target statuses not reached from the current status, the first signature-requiring
    // transition in getTransitions order is used.
    for (SharedWorkflowTransition transition : document.getTransitions()) {
      if (transition.action().requiresSignature() && !result.containsKey(transition.statusTo())) {
        result.put(transition.statusTo(), transition);
      }
    }

    return result;
  }

  /**
   * No changes should be lost in this carefully-selected member variables only
   */
  public void update(@NotNull final DleSignaturesModel upToDateModel) {
    // Only the contexts are taken from the newer model; verdicts, permissions, users, available
    // actions and mySignaturesMode stay as they were. The selection is resolved again by target
    // status id against the new list, since the old current context belongs to the replaced list.
    // Passing a null revision means only an active context can be re-selected; otherwise the
    // selection is cleared.
    this.signatureContexts = upToDateModel.signatureContexts;
    SharedItemImplWithId targetStatus = getTargetWorkflowStatus();
    String targetStatusId = targetStatus != null ? targetStatus.getId() : null;
    setTargetStatus(targetStatusId, null); //cleanup the current context
  }

  /**
   * True only when a context is selected and that context is active.
   */
  public boolean isSignatureEditable() {
    if (currentContext != null && currentContext.isActive()) {
      return true; // If active, then there is also a transition
    }
    return false;
  }

  @Nullable
  public WorkflowSignatureModel getCurrentContext() {
    return currentContext;
  }

  /**
   * For callers that require a selected context, such as the sidebar when it builds signature
   * data.
   */
  @NotNull
  public WorkflowSignatureModel getAndCheckCurrentContext() {
    return ObjectUtils.notNull(currentContext);
  }

  @Nullable
  public SharedItemImplWithId getTargetWorkflowStatus() {
    return currentContext != null ? currentContext.getTargetStatus() : null;
  }

  public void setCurrentContext(@Nullable WorkflowSignatureModel currentContext) {
    this.currentContext = currentContext;
  }

  /**
   * Search runs in two stages. The first stage looks for an active context whose target status id
   * equals targetStatusId; a null id never matches. The second stage runs only when a revision is
   * given and looks for a context that is not open and whose transition revision equals that
   * revision. The first match in list order wins, so later document signatures win because the
   * list is reversed. With no match the current context is cleared.
   */
  public void setTargetStatus(@Nullable String targetStatusId, @Nullable String requestedRevision) {
    for (WorkflowSignatureModel signatureContext : signatureContexts) {
      if (signatureContext.isActive() && signatureContext.getTargetStatus().getId().equals(targetStatusId)) {
        setCurrentContext(signatureContext);
        return;
      }
    }

    if (requestedRevision != null) {
      for (WorkflowSignatureModel signatureContext : signatureContexts) {
        if (signatureContext.isOpen()) {
          continue;
        }
        if (requestedRevision.equals(signatureContext.getTransitionRevision())) {
          setCurrentContext(signatureContext);
          return;
        }
      }
    }

    //Not found or there is none
    setCurrentContext(null);
  }

  /**
   * Requires a selected context. An active context is labelled by its transition's action label,
   * any other context by its target status label.
   */
  @NotNull
  public String getContextLabel() {
    if (currentContext.isActive()) {
      SharedWorkflowTransition transition = currentContext.getTransition();
      // An active context without a transition is treated as inconsistent state. Contexts built by
      // createWorkflowSignatures are always given a non-null transition.
      if (transition == null) {
        throw new IllegalStateException("open context without a transition: " + currentContext.getTargetStatus().getId());
      }
      return transition.action().getLabel();
    }
    return currentContext.getTargetStatus().getLabel();
  }

  @NotNull
  public List<WorkflowSignatureModel> getWorkflowSignatures() {
    // Returns the field itself, so callers see the list that update later replaces.
    return signatureContexts;
  }

  public void setMySignaturesMode(boolean mySignatures) {
    this.mySignaturesMode = mySignatures;
  }

  public boolean isMySignaturesMode() {
    return mySignaturesMode;
  }

  /**
   * Creates save requests for all signature contexts
   *
   * @return Returns composite request or null
   */
  @Nullable
  public DleSubSaveRequest createSaveRequest() {
    // Contexts with nothing to save return null and are dropped; the method returns null when no
    // context has anything to save.
    ArrayList<DleSubSaveRequest> subrequests = new ArrayList<>();
    for (WorkflowSignatureModel signatureContext : signatureContexts) {
      DleSubSaveRequest subrequest = signatureContext.createSaveRequest();
      if (subrequest != null) {
        subrequests.add(subrequest);
      }
    }

    return !subrequests.isEmpty() ? new CompositeDleSubSaveRequest(subrequests) : null;
  }

  /**
   * True as soon as any context reports a change; false for an empty context list.
   */
  public boolean isChanged() {
    for (WorkflowSignatureModel signatureContext : signatureContexts) {
      if (signatureContext.isChanged()) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when at least one context has a verdict set.
   */
  public boolean isVerdictSet() {
    for (WorkflowSignatureModel signatureContext : signatureContexts) {
      if (signatureContext.isVerdictSet()) {
        return true;
      }
    }
    return false;
  }

  @NotNull
  public List<SharedItemImplWithId> getApplicableUsers() {
    return applicableUsers;
  }

  public boolean canSign() {
    return canSign;
  }

  public boolean canManageSignatures() {
    return canManageSignatures;
  }

  @NotNull
  public Set<String> getAvailableActionIds() {
    return availableActionIds;
  }
}
