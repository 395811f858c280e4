/*
 * Gathers one save request per editor area from a DleModel on the client, runs them on the server
 * against a write transaction, and carries the reloaded model and a save report back. The
 * constructor builds the sub-requests. Then persist resolves changed objects, builds the report
 * and, unless the report says nothing changed since the previous review, lets every sub-request
 * check for conflicts before persisting. loadAfterPersist rebuilds a fresh model only when
 * persisting happened, and receivedBack applies it to the client model. On a conflict,
 * receivedBack shows a dialog whose handler submits this same instance again, so the report and id
 * maps carry over into the next round.
 */
package com.cydevia.alm.shared.dle.persist;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.HasThreadInfo;
import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.document.DocumentPermissions;
import com.cydevia.alm.shared.api.model.document.DocumentReference;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.document.internal.InternalUpdatableDocument;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictMapImpl;
import com.cydevia.alm.shared.api.utils.links.PortalLink;
import com.cydevia.alm.shared.dle.DleEventContext;
import com.cydevia.alm.shared.dle.DleModel;
import com.cydevia.alm.shared.dle.DlePersistContext;
import com.cydevia.alm.shared.dle.sidebar.attachments.DleAttachmentsSaveRequest;
import com.cydevia.alm.shared.dle.sidebar.unreferenced.DleRecycleBinSidebar;
import com.cydevia.alm.shared.rt.parts.impl.DocumentWorkItemElementIdHandler;
import com.cydevia.alm.shared.widget.SharedEvent;
import com.cydevia.alm.shared.widget.SharedWidget;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;
import com.cydevia.alm.tracker.web.internal.shared.JSWorkItem;
import com.cydevia.core.util.RunnableWEx;
import com.cydevia.portal.shared.JSObjectId;
import com.cydevia.reina.web.shared.JSSharedUtil;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DleSaveRequest implements CanBePersistedAndLoadedOnServer, HasThreadInfo {
    private DocumentReference reference;
    private StrictMap<String, String> parameters;
    /**
     * Fixed at construction; its order is the order in which objects are resolved, checked and
     * persisted.
     */
    private ImmutableStrictList<DleSubSaveRequest> subRequests;
    /**
     * Null until the first persist; on a resubmit it holds the previous round's report, which
     * createSaveReport wraps.
     */
    private DleSaveReport report;

    /**
     * Captured from the client model and applied again in loadAfterPersist, so the reloaded model
     * keeps the same lazy-load mode.
     */
    @Nullable
    private Boolean oldServerLazyLoad;
    private boolean oldDocumentLazyLoad;

    /**
     * Set only in loadAfterPersist and only when isPersisted is true; receivedBack reads it under
     * the same condition.
     */
    private DleModel upToDateModel;
    private boolean isPersisted;
    /**
     * Holds only work item ids, qualified with the document's project id; paragraph ids go only
     * into oldToNewIds.
     */
    private StrictMap<JSObjectId, JSObjectId> createdIds;
    /**
     * Kept apart from subRequests, which also contains it, because the direct-save path must
     * configure it before persisting.
     */
    private DleAttachmentsSaveRequest attachmentSaveRequest;

    private boolean signed;
    /**
     * Never cleared, so on a resubmitted request it accumulates old-to-new ids from every
     * successful persist.
     */
    private StrictMap<String, String> oldToNewIds = new StrictMapImpl<String, String>();

    public DleSaveRequest(@NotNull DleModel dleModel, @NotNull DleEventContext eventContext, boolean signed) {
        this.signed = signed;
        this.reference = dleModel.getDocumentReference();
        this.parameters = dleModel.getNavigationHelper().getParameters();

        this.oldServerLazyLoad = dleModel.getLazyLoadParams().isServerLazyLoad();
        this.oldDocumentLazyLoad = dleModel.getLazyLoadParams().isDocumentLazyLoad();

        StrictListImpl<DleSubSaveRequest> sub = new StrictListImpl<DleSubSaveRequest>();
        // The layouts request is added only when the page is editable and the user can also manage
        // the document.
        if (dleModel.getPermissions().isPageEditable() && dleModel.getPermissions().canManageDocument()) {
            sub.add(dleModel.getLayoutsModel().createSaveRequest());
        }
        sub.add(dleModel.getSidebarModel().getCommentsSidebar().createSaveRequest());
        sub.add(dleModel.getSidebarModel().getSignaturesSidebar().createSaveRequest());
        // The same list goes to the content request and then, in immutable form, to the work item
        // properties request. The content request must therefore be created first for anything it
        // adds to reach the sidebar; when content is skipped the list stays empty.
        StrictListImpl<DocumentWorkItemElementIdHandler> newWorkItems = new StrictListImpl<DocumentWorkItemElementIdHandler>();
        // Content is saved when it is editable or, even in read-only mode, when the user may
        // comment.
        if (!dleModel.getContentModel().isReadOnly() || dleModel.getPermissions().canComment()) {
            Map<JSObjectId, JSWorkItem> changeTypes = dleModel.getSidebarModel().getWorkItemPropertiesSidebar().getWorkItemsWithChangeType();
            sub.add(dleModel.getContentModel().createSaveRequest(eventContext, newWorkItems, changeTypes));
        }
        sub.add(dleModel.getSidebarModel().getWorkItemPropertiesSidebar().createSaveRequest(newWorkItems.toImmutable()));
        sub.add(dleModel.getSidebarModel().getDocumentPropertiesSidebar().createSaveRequest());
        sub.add(this.attachmentSaveRequest = dleModel.getSidebarModel().getAttachmentsSidebar().createSaveRequest());

        DleRecycleBinSidebar recycleBinSidebar = dleModel.getSidebarModel().getRecycleBinSidebar();
        // The recycle bin sidebar can be absent, in which case it contributes no request.
        if (recycleBinSidebar != null) {
            sub.add(recycleBinSidebar.createSaveRequest());
        }
        sub.add(dleModel.getSidebarModel().getApprovalsSidebar().createSaveRequest());

        this.subRequests = sub.toImmutable();
    }

    private DleSaveRequest() {
    }

    @SuppressWarnings("JavadocReference")
    @Override
    @GwtIncompatible
    public void persist(@NotNull final InternalWriteTransaction transaction) {
        transaction.utils().rpcDetails().setOperationName("Save Document").setObjectName(this.reference.toString());
        resolveChangedObjects(transaction);
        // The document as of the revision the editor loaded, while documentNow is the updatable
        // form of the current head.
        final InternalDocument documentBefore = (InternalDocument) this.reference.getOriginal(transaction);
        final InternalUpdatableDocument documentNow = (InternalUpdatableDocument) documentBefore.getReference().getCurrent(transaction).getUpdatable(transaction);

        // The report records the head revision, not the one the editor loaded, so the compare link
        // runs from loaded to head.
        createSaveReport(transaction, documentNow.getReference().actualRevision());
        // With no changes since the previous review, the check phase is skipped and the save runs
        // directly.
        if (this.report.noAdditionalChangesAfterPreviousReview()) {
            // The full-save flag is taken from the report only on this path; the check path below
            // always passes false.
            final DlePersistContext persistContext = new DlePersistContext(this.report, transaction, documentBefore, documentNow, this.report.isFullSaveRequested());
            this.attachmentSaveRequest.configure(persistContext.getAttachmentsContext());
            SignedContext.execute(signed, new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    persist(persistContext);
                    return null;
                }
            });
            return;
        }
        final DlePersistContext persistContext = new DlePersistContext(this.report, transaction, documentBefore, documentNow, false);

        // Each sub-request may record conflicts in the report through the shared context.
        for (DleSubSaveRequest sub : this.subRequests) {
            sub.check(persistContext);
        }
        // If nobody else changed the document, anything the checks recorded is discarded for an
        // empty report. For example, loaded at revision 10 with head at 10, the save proceeds;
        // with head at 12, the checks' report stays and a conflict blocks it.
        if (JSSharedUtil.areEqual(documentNow.getReference().actualRevision(), documentBefore.getReference().actualRevision())) {
            this.report = new DleSaveReport();
        }
        // With a conflict nothing is persisted, isPersisted stays false, and receivedBack shows
        // the dialog instead.
        if (!this.report.hasConflict()) {
            SignedContext.execute(signed, new RunnableWEx<Void>() {
                @Override
                public Void runWEx() throws Exception {
                    persist(persistContext);
                    return null;
                }
            });
        }
    }

    /**
     * This method makes sure that DLE uses right instances of ModelObject in accordance with documentation, which
     * recommend to always use only({@link ModelObjectReferenceWithUpdatable}.getUpdatable from the same transaction.
     * <code>
     * Transaction transaction = factory.openTransaction();
     * ModelObjectWithUpdatable objectWithUpdatable;
     * objectWithUpdatable.getUpdatable(transaction); //Always use the SAME transaction instance in this form.
     * transaction.commit();
     * </code>
     */
    @GwtIncompatible
    private void resolveChangedObjects(@NotNull final InternalWriteTransaction transaction) {
        // Setting this system property to true skips resolving altogether.
        if (Boolean.getBoolean("com.cydevia.disableDPP86088fix")) {
            return;
        }
        // One holder is shared by all sub-requests, so each sees the same resolved instances from
        // this transaction.
        ResolvedObjectsHolder resolvedObjects = new ResolvedObjectsHolder(transaction);
        for (DleSubSaveRequest sub : this.subRequests) {
            sub.resolveChangedObjects(resolvedObjects);
        }
    }

    private void createSaveReport( @NotNull WriteTransaction transaction, @Nullable String updatedRevision) {
        // Wrapping the previous report, null on the first round, lets state from an earlier
        // conflict round carry into this one.
        this.report =  new DleSaveReport(this.report);
        this.report.setRevision(updatedRevision);
        String initialRevision =  this.reference.actualRevision();
        // A compare link needs both revisions; if either is unknown the report has no compare URL.
        if( initialRevision != null && updatedRevision !=  null) {
            PortalLink link =  this.reference.getCurrent().createLink(transaction.context()).compareView(initialRevision, updatedRevision);
            this.report.setCompareChangesUrl(link.toEncodedRelativeUrl());
        }
    }

    @GwtIncompatible
    private void persist(@NotNull DlePersistContext persistContext) {
        debugDelayAfterCheck();

        // Sub-requests persist before the document is saved, so their changes are part of that
        // single save.
        for (DleSubSaveRequest sub : this.subRequests) {
            sub.persist(persistContext);
        }

        populateCreatedIds(persistContext);
        final InternalUpdatableDocument document = persistContext.getCurrentDocument();
        final DocumentPermissions permissions = document.can();
        // If the user holds none of these seven permissions, the save call is skipped, yet the
        // request is still marked persisted.
        if (permissions.modify()
                || permissions.modifyContent()
                || permissions.comment()
                || permissions.manageDocument()
                || permissions.modifyFields()
                || permissions.sign()
                || permissions.manageSignatures()
                ) {
            document.save();
        }
        this.isPersisted = true;
    }

    @GwtIncompatible
    private void debugDelayAfterCheck() {
        // The delay in milliseconds comes from a system property and defaults to 0, meaning no
        // pause.
        Integer milis = Integer.getInteger("com.cydevia.debug.dleDelayAfterCheck", 0);
        if (milis != null && milis > 0) {
            try {
                // An interruption ends the pause early and is swallowed.
                Thread.sleep(milis);
            } catch (InterruptedException e) {
                // ignore
            }
        }
    }

    /**
     * Both maps are keyed by the old id. For example, an old work item id x mapped to y in project
     * P becomes the pair (P, x) to (P, y).
     */
    private void populateCreatedIds(@NotNull DlePersistContext persistContext) {
        StrictMap<String, String> workItemsIds = persistContext.getNewWorkItemIds();
        this.oldToNewIds.putAll(workItemsIds);
        this.oldToNewIds.putAll(persistContext.getNewParagraphIds());

        final String projectId = persistContext.getCurrentDocument().getReference().projectId();
        this.createdIds = new StrictMapImpl<JSObjectId, JSObjectId>();
        for (Map.Entry<String, String> entry : workItemsIds.entrySet()) {
            JSObjectId oldId = JSObjectId.fromIds(projectId, entry.getKey());
            JSObjectId newId = JSObjectId.fromIds(projectId, entry.getValue());
            this.createdIds.put(oldId, newId);
        }
    }

    @SuppressWarnings("JavadocReference")
    @Override
    @GwtIncompatible
    public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
        if (this.isPersisted) {
            // The model is rebuilt from the current document, and lazy-load flags and created ids
            // are set before initialize runs.
            this.upToDateModel = new DleModel(this.reference.getCurrent(), this.parameters);
            this.upToDateModel.getLazyLoadParams().setServerLazyLoad(this.oldServerLazyLoad);
            this.upToDateModel.getLazyLoadParams().setDocumentLazyLoad(this.oldDocumentLazyLoad);
            this.upToDateModel.setCreatedIds(this.oldToNewIds);
            this.upToDateModel.initialize(transaction);
            // Assigned after initialize, as a plain map of the work-item-only ids.
            this.upToDateModel.getLayoutsModel().getData().createdIds = this.createdIds.toMap();
        }
    }

    /**
     * Client side; a request that hit a conflict applies no model update and only shows the
     * dialog.
     */
    public void receivedBack(@NotNull final DleModel dleModel, @NotNull final UiContext context) {
        if (this.isPersisted) {
            dleModel.update(this.upToDateModel);
        }

        if (this.report.hasConflict()) {
            SharedWidget<?> refrenceWidget = (SharedWidget<?>) dleModel.getUiProxy(context);
            this.report.showDialog(refrenceWidget, context, dleModel, new SharedEventHandler() {

                @Override
                public void handle(@Nullable SharedEvent event) {
                    // Resubmits this very instance, so the next persist starts from the report
                    // shown here.
                    dleModel.callSave(DleSaveRequest.this);
                }
            });
        }
    }
    @SuppressWarnings("ReturnOfNull")
    @Nullable
    @Override
    public String info() {
        // The document path identifies the work being done for thread info.
        return this.reference.toPath();
    }
}
