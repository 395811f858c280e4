/*
 * Caches one user's permissions for a document, along with per-work-item restrictions, so the
 * editor can answer permission questions without opening a transaction. initialize or
 * initializeForOneWorkItem first copies the document-level flags, then the inner Initializer walks
 * the work items and fills reference sets: read-only, not deletable, read-only title or
 * description, read-only test steps, and read-only but commentable. The public queries combine
 * these cached values with live model state: the requested revision, the query filter and the
 * language. update copies another instance's state wholesale, while updateForWorkItems applies
 * per-item changes as an undoable command.
 */
package com.cydevia.alm.shared.dle;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.document.Document;
import com.cydevia.alm.shared.api.model.document.DocumentPermissions;
import com.cydevia.alm.shared.api.model.document.DocumentsPermissions;
import com.cydevia.alm.shared.api.model.document.internal.InternalDocument;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.model.wi.WorkItem;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.model.wi.internal.InternalWorkItem;
import com.cydevia.alm.shared.api.model.wi.internal.ReadOnlyFields;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.StrictHashSet;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;
import com.cydevia.alm.shared.api.utils.collections.StrictTransformer;
import com.cydevia.alm.shared.commands.CommonUndoableCommand;

import java.io.Serializable;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Provides a simpler access to permissions. Handles the logic of derived/baseline and other
 * possible limitations. Beware that the permissions are copied and cached so they must be updated
 * as well.
 */
public final class DlePermissions implements IsSerializable, Serializable {

    /**
     * Supplies the document reference and navigation helper that the revision, filter and language
     * checks read on every call; only the model-taking constructor sets it.
     */
    private DleModel model;

    /**
     * Each flag starts as true, so an instance that was never initialized grants everything;
     * initValuesFromDocument overwrites every one of these booleans.
     */
    private boolean canComment = true;
    private boolean canModifyWorkItems = true;
    private boolean canUseModules = true;
    private boolean canReadDocument = true;
    private boolean canReuseDocument = true;
    private boolean canBranchDocuments = true;
    private boolean canInsertReferencedWorkItems = true;
    private boolean canRenameDocument = true;
    private boolean canChangeDocumentType = true;
    private boolean canManageDocument = true;
    private boolean canModifyContent = true;
    private boolean canModifyFields = true;
    /**
     * Holds enum option ids. Null means no restriction, so canCreateWorkItemOfType and
     * canCreateWorkItemOfSomeType both return true; an empty list means no type can be created.
     */
    private StrictList<String> canCreateWorkItemOfTypes;
    private boolean isDerived;
    @Nullable
    private String cannotUseReqIfReason;
    private String cannotUseReqIfImportReason;

    /**
     * Each set holds current-form references, and the queries look them up through
     * reference.getCurrent(). Being in a set is a restriction, so an empty set leaves every item
     * unrestricted in that respect.
     */
    private StrictHashSet<WorkItemReference> readOnlyWis = new StrictHashSet<WorkItemReference>();
    private StrictHashSet<WorkItemReference> notDeletable = new StrictHashSet<WorkItemReference>();

    private StrictHashSet<WorkItemReference> wisWithReadOnlyTitleOrDescription = new StrictHashSet<WorkItemReference>();
    private StrictHashSet<WorkItemReference> wisWithReadOnlyTestSteps = new StrictHashSet<WorkItemReference>();
    /**
     * Work items that cannot be edited in this page but are still commentable; isWICommentable
     * accepts these even when title and description are locked.
     */
    private StrictHashSet<WorkItemReference> readOnlyCommentableWis = new StrictHashSet<WorkItemReference>();

    public DlePermissions() {
        // default constructor for serialization
    }

    public DlePermissions(@NotNull DleModel model) {
        this.model = model;
    }

    /**
     * The document flags are always loaded. With document lazy load, no work item is scanned, so
     * every set stays empty until externalWorkItemAdded or updateForWorkItems fills it.
     */
    void initialize(@NotNull final InternalReadOnlyTransaction transaction, @NotNull final InternalDocument document,
            @NotNull final DleReferencesCollector referencesCollector) {
        initValuesFromDocument(document);

        if (!model.getLazyLoadParams().isDocumentLazyLoad()) {
            new Initializer(transaction, document, referencesCollector).processWorkItems();
        }
    }

    /**
     * canModifyContent is true only if both modifyContent and modifyWithCurrentLicense allow it.
     * The creatable types are reduced to their ids so canCreateWorkItemOfType can compare plain
     * type id strings.
     */
    private void initValuesFromDocument(@NotNull final InternalDocument document) {
        final DocumentPermissions can = document.can();
        final DocumentsPermissions documentsCan = document.transaction().documents().can();
        canComment = can.comment();
        canModifyWorkItems = document.transaction().workItems().can().modify();
        canUseModules = documentsCan.use();
        canReadDocument = can.read();
        canReuseDocument = can.reuse();
        canBranchDocuments = documentsCan.branch();
        canInsertReferencedWorkItems = documentsCan.insertReferencedWorkItems();
        canRenameDocument = can.rename();
        isDerived = document.getDerivedFrom() != null;
        // The same document call fills both reason fields; the boolean argument selects the plain
        // reason (false) or the import reason (true).
        cannotUseReqIfReason = document.getCannotUseReqIfReason(false);
        cannotUseReqIfImportReason = document.getCannotUseReqIfReason(true);
        canChangeDocumentType = can.changeType();
        canCreateWorkItemOfTypes = new StrictListImpl<EnumOption>(can.createWorkItemOfTypes())
                .toTransformed(new StrictTransformer<EnumOption, String>() {
                    @Override
                    @NotNull
                    public String transform(@NotNull EnumOption element) {
                        return element.id();
                    }
                });
        canManageDocument = can.manageDocument();
        canModifyContent = can.modifyContent() && can.modifyWithCurrentLicense();
        canModifyFields = can.modifyFields();
    }

    /**
     * Ignores the lazy-load setting and scans only the given work item, so the sets describe at
     * most that one item; updateForWorkItems relies on this per-item shape.
     */
    public void initializeForOneWorkItem(@NotNull final InternalReadOnlyTransaction transaction, @NotNull final InternalDocument document,
            @NotNull final DleReferencesCollector referencesCollector, final @NotNull InternalWorkItem workItem) {

        initValuesFromDocument(document);
        new Initializer(transaction, document, referencesCollector).processWorkItem(workItem);
    }

    /**
     * Binds the document, the references collector and the current UI role, which
     * getReadOnlyFields needs for role-specific field locks.
     */
    private class Initializer {

        @NotNull
        private final Document document;
        @NotNull
        private final DleReferencesCollector referencesCollector;
        private final String uiRole;

        protected Initializer(@NotNull final InternalReadOnlyTransaction transaction, @NotNull final Document document,
                @NotNull final DleReferencesCollector referencesCollector) {
            this.document = document;
            this.referencesCollector = referencesCollector;
            uiRole = transaction.context().currentUiRole();
        }

        /**
         * Visits every contained work item once and calls forget on each after its restrictions
         * are recorded.
         */
        private void processWorkItems() {

            final IterableWithSize<WorkItem> workItems = document.items().contained();
            for (final WorkItem workItem : workItems) {
                processWorkItem((InternalWorkItem) workItem);
                workItem.forget();
            }
        }

        /**
         * An item modifiable by the user and not external is marked read-only commentable only
         * when page content is locked but commenting is allowed. Otherwise it becomes read-only
         * and commentable. External items never enter notDeletable. For example, an editable title
         * with a role-locked description adds the item to wisWithReadOnlyTitleOrDescription and
         * readOnlyCommentableWis.
         */
        private void processWorkItem(@NotNull final InternalWorkItem workItem) {
            final WorkItemReference reference = workItem.getReferenceToCurrent();

            if (workItem.can().modify() && !referencesCollector.isExternalWorkItem(reference)) {
                // WI can be edited
                if (canModifyContent == false && canComment == true) {
                    // but in this page it can be only commented => we need to mark readOnlyCommentable
                    processReadOnlyCommentable(workItem);
                }
            } else {
                // WI cannot be edited
                readOnlyWis.add(reference);
                processReadOnlyCommentable(workItem);

            }

            if (!referencesCollector.isExternalWorkItem(reference) && !workItem.can().delete()) {
                notDeletable.add(reference);
            }

            final ReadOnlyFields readOnlyFields = workItem.getReadOnlyFields(uiRole);

            // Each field must be both editable for the UI role and modifiable by the user; failing
            // either one counts as read-only.
            final boolean canModifyDescription = readOnlyFields.isFieldEditable("description")
                    && workItem.fields().description().can().modify();
            final boolean canModifyTitle = readOnlyFields.isFieldEditable("title")
                    && workItem.fields().title().can().modify();

            if (!canModifyDescription || !canModifyTitle) {
                wisWithReadOnlyTitleOrDescription.add(reference);
                processReadOnlyCommentable(workItem);
            }

            if (readOnlyFields.hasReadOnlyTestSteps()) {
                wisWithReadOnlyTestSteps.add(reference);
            }
        }

    } // class Initializer

    private void processReadOnlyCommentable(final @NotNull InternalWorkItem workItem) {
        readOnlyCommentableWis.add(workItem.getReferenceToCurrent());
    }

    @Nullable
    private String getRequestedRevision() {
        return model.getDocumentReference().requestedRevision();
    }

    /**
     * Any non-null navigation query counts as filtered, and filtering blocks page editing,
     * template editing and new comments.
     */
    private boolean isFiltered() {
        if (model.getNavigationHelper().getQuery() != null) {
            return true;
        }
        return false;
    }

    /**
     * @return whether the document page is editable for this user in this revision,
     *         including the checks for derivation and the filtering by query and language
     */
    public boolean isPageEditable() {
        // All five conditions must hold. For example, viewing an older revision (a requested
        // revision is set) returns false even for a user who may modify content.
        if (canModifyContent
                && getRequestedRevision() == null
                && !isFiltered()
                && !isDerived // derived documents are not editable here
                && isDefaultLanguage()) {
            return true;
        }
        return false;
    }

    public boolean isDocumentTemplateEditable() {
        // Unlike isPageEditable, this relies on canManageDocument and does not reject derived
        // documents.
        if (canManageDocument
                && getRequestedRevision() == null
                && !isFiltered()
                && isDefaultLanguage()) {
            return true;
        }
        return false;
    }

    /**
     * No language chosen in the navigation helper is treated as the default language.
     */
    private boolean isDefaultLanguage() {
        if (model.getNavigationHelper().getLanguage() == null) {
            return true;
        }
        return false;
    }

    public boolean canComment() {
        // New comments need no requested revision, comment permission, no filter and a non-derived
        // document. Replying drops the filter check, and resolving needs only the revision and
        // derivation checks.
        if (getRequestedRevision() == null
                && canComment
                && !isFiltered()
                && !isDerived) {
            return true;
        }
        return false;
    }

    public boolean canReplyToComment() {
        if (getRequestedRevision() == null
                && canComment
                && !isDerived) {
            return true;
        }
        return false;
    }

    public boolean canResolveComments() {
        if (getRequestedRevision() == null
                && !isDerived) {
            return true;
        }
        return false;
    }

    /**
     * This method does not contain check for derivation nor language.
     *
     * @return whether there is other thing than page document editable for this user in this
     *         revision
     */
    public boolean areOtherThingsThanPageEditable() {
        // Any one of the three rights is enough. A user who may only comment gets true here, which
        // lets isWIEditable return true even when canModifyContent is false.
        if ((canManageDocument
                || canModifyFields
                || canComment)
                && getRequestedRevision() == null) {
            return true;
        }
        return false;
    }

    public boolean canUseModules() {
        return canUseModules;
    }

    public boolean canBranchDocuments() {
        return canBranchDocuments;
    }

    public boolean canInsertReferencedWorkItems() {
        return canInsertReferencedWorkItems;
    }

    public boolean canModifyWorkItems() {
        return canModifyWorkItems;
    }

    public boolean canRenameDocument() {
        return canRenameDocument;
    }

    public boolean canReadDocument() {
        return canReadDocument;
    }

    public boolean canReuseDocument() {
        return canReuseDocument;
    }

    public boolean canChangeDocumentType() {
        if (canChangeDocumentType && getRequestedRevision() == null) {
            return true;
        }
        return false;
    }

    @Nullable
    public String getCannotUseReqIfReason() {
        return cannotUseReqIfReason;
    }

    @Nullable
    public String getCannotUseReqIfImportReason() {
        return cannotUseReqIfImportReason;
    }

    /**
     * Returns false only when a restriction list exists and lacks typeId; a null list allows every
     * type.
     */
    public boolean canCreateWorkItemOfType(@NotNull String typeId) {
        if (canCreateWorkItemOfTypes != null && !canCreateWorkItemOfTypes.contains(typeId)) {
            return false;
        }
        return true;
    }

    public boolean canCreateWorkItemOfSomeType() {
        if (canCreateWorkItemOfTypes != null && canCreateWorkItemOfTypes.isEmpty()) {
            return false;
        }
        return true;
    }

    public boolean isWIDeletable(final @NotNull WorkItemReference reference) {
        return !notDeletable.contains(reference.getCurrent());
    }

    public boolean isWIEditable(final @NotNull WorkItemReference reference) {
        // The item must be absent from readOnlyWis, and either the page content or some other part
        // of the document must be editable by this user.
        if ((canModifyContent || areOtherThingsThanPageEditable()) && !readOnlyWis.contains(reference.getCurrent())) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWICommentable(final @NotNull WorkItemReference reference) {
        // True if title and description are editable, or if the item was explicitly marked
        // read-only commentable. External items added later through externalWorkItemAdded are
        // neither, unless already marked.
        if (isWIDescriptionAndTitleEditable(reference) || readOnlyCommentableWis.contains(reference.getCurrent())) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * As opposed to {@link #isWIDescriptionAndTitleEditableInDle(WorkItemReference)} this method
     * does not contain check for {@link #canModifyContent}.
     *
     * @return whether the description and title are editable
     */
    public boolean isWIDescriptionAndTitleEditable(final @NotNull WorkItemReference reference) {
        // Also requires the default language, so choosing another language locks title and
        // description for every item.
        if (isWIEditable(reference)
                && !wisWithReadOnlyTitleOrDescription.contains(reference.getCurrent())
                && isDefaultLanguage()) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * @return whether the description and title are editable within the DLE page
     */
    public boolean isWIDescriptionAndTitleEditableInDle(final @NotNull WorkItemReference reference) {
        if (canModifyContent && isWIDescriptionAndTitleEditable(reference)) {
            return true;
        } else {
            return false;
        }
    }

    public boolean isWITestStepsEditable(final @NotNull WorkItemReference reference) {
        // Needs the general editability check plus the absence of role-locked test steps.
        if (isWIEditable(reference) && !wisWithReadOnlyTestSteps.contains(reference.getCurrent())) {
            return true;
        } else {
            return false;
        }
    }

    public void externalWorkItemAdded(final @NotNull WorkItemReference workItemReference) {
        // Only readOnlyWis changes, so the item is also no longer commentable unless it is already
        // in readOnlyCommentableWis.
        readOnlyWis.add(workItemReference.getCurrent());
    }

    public boolean canUploadAttachments() {
        if (canModifyContent
                && getRequestedRevision() == null
                && !isDerived) {
            return true;
        }
        return false;
    }

    /**
     * Replaces this instance's state with copies of the other instance's list and sets, so later
     * changes to either side do not leak; the model stays the one this instance already had.
     */
    public void update(@NotNull final DlePermissions permissions) {
        canComment = permissions.canComment;
        canModifyWorkItems = permissions.canModifyWorkItems;
        canUseModules = permissions.canUseModules;
        canBranchDocuments = permissions.canBranchDocuments;
        canInsertReferencedWorkItems = permissions.canInsertReferencedWorkItems;
        canRenameDocument = permissions.canRenameDocument;
        canChangeDocumentType = permissions.canChangeDocumentType;
        isDerived = permissions.isDerived;
        cannotUseReqIfReason = permissions.cannotUseReqIfReason;
        canReuseDocument = permissions.canReuseDocument;
        canCreateWorkItemOfTypes = new StrictListImpl<String>(permissions.canCreateWorkItemOfTypes);
        canManageDocument = permissions.canManageDocument;
        canModifyContent = permissions.canModifyContent;
        canModifyFields = permissions.canModifyFields;

        notDeletable = new StrictHashSet<WorkItemReference>(permissions.notDeletable);
        readOnlyWis = new StrictHashSet<WorkItemReference>(permissions.readOnlyWis);
        wisWithReadOnlyTitleOrDescription = new StrictHashSet<WorkItemReference>(permissions.wisWithReadOnlyTitleOrDescription);
        wisWithReadOnlyTestSteps = new StrictHashSet<WorkItemReference>(permissions.wisWithReadOnlyTestSteps);
        readOnlyCommentableWis = new StrictHashSet<WorkItemReference>(permissions.readOnlyCommentableWis);
    }

    /**
     * Snapshots four sets, then the instance initializer runs execute, so the changes are already
     * applied when the command is returned. Each map value is expected to describe one item: a
     * non-empty set means the key is restricted in that category. For example, a value whose
     * readOnlyWis holds {X} adds the key to readOnlyWis, and an empty set removes it.
     */
    @NotNull
    public CommonUndoableCommand updateForWorkItems(@NotNull final StrictMap<WorkItemReference, DlePermissions> updatedWorkItemsPermission) {
        return new CommonUndoableCommand<DleEventContext>() {

            private StrictHashSet<WorkItemReference> state_readOnlyWis;
            private StrictHashSet<WorkItemReference> state_wisWithReadOnlyTitleOrDescription;
            private StrictHashSet<WorkItemReference> state_wisWithReadOnlyTestSteps;
            private StrictHashSet<WorkItemReference> state_readOnlyCommentableWis;

            {
                state_readOnlyWis = new StrictHashSet<WorkItemReference>(readOnlyWis);
                state_wisWithReadOnlyTitleOrDescription = new StrictHashSet<WorkItemReference>(wisWithReadOnlyTitleOrDescription);
                state_wisWithReadOnlyTestSteps = new StrictHashSet<WorkItemReference>(wisWithReadOnlyTestSteps);
                state_readOnlyCommentableWis = new StrictHashSet<WorkItemReference>(readOnlyCommentableWis);
                execute();
            }

            @Override
            public void undo(@NotNull DleEventContext context) {
                readOnlyWis.clear();
                wisWithReadOnlyTitleOrDescription.clear();
                wisWithReadOnlyTestSteps.clear();
                readOnlyCommentableWis.clear();
                // Snapshots are copied again rather than reused, so a later redo that mutates the
                // live sets leaves the snapshots intact for another undo.
                readOnlyWis = new StrictHashSet<WorkItemReference>(state_readOnlyWis);
                wisWithReadOnlyTitleOrDescription = new StrictHashSet<WorkItemReference>(state_wisWithReadOnlyTitleOrDescription);
                wisWithReadOnlyTestSteps = new StrictHashSet<WorkItemReference>(state_wisWithReadOnlyTestSteps);
                readOnlyCommentableWis = new StrictHashSet<WorkItemReference>(state_readOnlyCommentableWis);
            }

            @Override
            public void redo(@NotNull DleEventContext context) {
                execute();
            }

            private void execute() {
                for (Map.Entry<WorkItemReference, DlePermissions> entry : updatedWorkItemsPermission.entrySet()) {
                    updatePermissionsForWorkItem(entry.getValue(), entry.getKey());
                }
            }

            private void updatePermissionsForWorkItem(DlePermissions permissions, WorkItemReference reference) {
                if (permissions.readOnlyWis.isEmpty()) {
                    readOnlyWis.remove(reference);
                } else {
                    readOnlyWis.add(reference);
                }
                if (permissions.wisWithReadOnlyTitleOrDescription.isEmpty()) {
                    wisWithReadOnlyTitleOrDescription.remove(reference);
                } else {
                    wisWithReadOnlyTitleOrDescription.add(reference);
                }
                if (permissions.wisWithReadOnlyTestSteps.isEmpty()) {
                    wisWithReadOnlyTestSteps.remove(reference);
                } else {
                    wisWithReadOnlyTestSteps.add(reference);
                }
                if (permissions.readOnlyCommentableWis.isEmpty()) {
                    readOnlyCommentableWis.remove(reference);
                } else {
                    readOnlyCommentableWis.add(reference);
                }
                if (permissions.notDeletable.isEmpty()) {
                    notDeletable.remove(reference);
                } else {
                    notDeletable.add(reference);
                }
            }
        };
    }

    /**
     * @return whether the user has ability to modify document - document properties / module
     *         document type, etc.
     */
    public boolean canManageDocument() {
        return canManageDocument;
    }

    /**
     * @return whether the user can modify the document content with the current license
     */
    public boolean canModifyContent() {
        return canModifyContent;
    }

    /**
     * @return whether the user can modify the document fields
     */
    public boolean canModifyFields() {
        return canModifyFields;
    }

    public boolean isDerived() {
        return isDerived;
    }

}
