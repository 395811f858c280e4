/*
 * Defers the initial workflow action for items registered inside a transaction until just before
 * that transaction commits. addPendingInitAction records the item in a per-thread PendingItems
 * and, the first time in a transaction, registers a synchronization. handleSave marks recorded
 * items as saved, and beforeCommit runs the initial action and signature recalculation on each
 * saved item and saves it again. removePendingInitAction instead runs the action at once and takes
 * the item out of the queue. afterCompletion clears the thread's state, and setTxService must be
 * called before items are added.
 */
package com.cydevia.alm.tracker.internal.workflow;

import com.cydevia.alm.tracker.model.IWorkflowObject;
import com.cydevia.alm.tracker.model.signatures.IWorkflowSignature;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.core.util.exceptions.UserFriendlyRuntimeException;
import com.cydevia.platform.ExtendedSynchronization;
import com.cydevia.platform.ITransactionService;
import com.cydevia.platform.i18n.Localization;
import com.cydevia.platform.persistence.WrapperException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import javax.transaction.RollbackException;
import javax.transaction.SystemException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WorkflowInitializer {

    /**
     * Callback that does the actual workflow work, so this class only decides when that work runs.
     */
    interface IActionPerformer {
        void performInitialAction(@NotNull IWorkflowObject item);

        void recalculateSignatureStates(@NotNull IWorkflowObject item);
    }

    private ITransactionService txService;

    @NotNull
    private IActionPerformer actionPerformer;

    /**
     * Each thread holds one PendingItems from the first addPendingInitAction in a transaction
     * until that transaction completes.
     */
    @NotNull
    private ThreadLocal<PendingItems> pendingItemsHolder;


    WorkflowInitializer(@NotNull IActionPerformer actionPerformer) {
        this.actionPerformer = actionPerformer;
        pendingItemsHolder = new ThreadLocal<PendingItems>();
    }

    void setTxService(@NotNull ITransactionService txService) {
        this.txService = txService;
    }

    void addPendingInitAction(@NotNull IWorkflowObject item) {
        // Without a transaction service, or without an active transaction, there is no commit to
        // defer to. The second case fails with a localized message.
        if (txService == null) {
            throw new WrapperException(new IllegalStateException("Transaction service is not set!"));
        }
        if (!txService.txExists()) {
            throw new UserFriendlyRuntimeException(Localization.getString("form.message.transactionRequired"));
        }

        PendingItems pendingItems = pendingItemsHolder.get();
        if (pendingItems == null) {
            pendingItems = new PendingItems();

            try {
                txService.getTransaction().registerSynchronization(getExtendedSynchronization());
            } catch (IllegalStateException e) {
                throw new WrapperException(e);
            } catch (RollbackException e) {
                throw new WrapperException(e);
            } catch (SystemException e) {
                throw new WrapperException(e);
            }
            // Kept only once the hook that clears it is registered.
            pendingItemsHolder.set(pendingItems);
        }
        pendingItems.add(item);
    }

    void removePendingInitAction(@NotNull IWorkflowObject item) {
        PendingItems pendingWorkItems = pendingItemsHolder.get();
        // The initial action runs only for items that are still pending. An unknown or already
        // removed item does nothing. Because the item leaves both lists, beforeCommit will not run
        // the action on it again.
        if (pendingWorkItems != null && pendingWorkItems.remove(item)) {
            actionPerformer.performInitialAction(item);
        }
    }

    @NotNull
    ExtendedSynchronization getExtendedSynchronization() {
        return new ExtendedSynchronization() {
            public void afterCompletion(int status) {
                // Runs after both commit and rollback, so this transaction's items never carry
                // over into the thread's next transaction.
                pendingItemsHolder.set(null);
            }

            public void beforeCompletion() {
            }

            @Override
            public void beforeCommit() {
                IWorkflowObject item;
                try {
                    PendingItems pending = pendingItemsHolder.get();
                    if (pending != null) {
                        // Items are pulled until none are left, so items saved by other work
                        // during the loop are still handled. If item.save() leads back to
                        // handleSave, markSaved skips items that are already processed, so each
                        // item is handled once.
                        while ((item = pending.pullSavedItem()) != null) {
                            // Unsaved changes are forgotten first, then the action and signature
                            // recalculation are applied. markChanged makes the following save
                            // write the item.
                            forgetChangesAfterSave(item);
                            actionPerformer.performInitialAction(item);
                            actionPerformer.recalculateSignatureStates(item);
                            item.markChanged();
                            item.save();
                        }
                    }
                } catch (Exception e) {
                    // Any failure marks the transaction rollback-only instead of throwing. It also
                    // drops the pending items, so none of them are processed further.
                    txService.setRollbackOnly(e);
                    pendingItemsHolder.set(null);
                }
            }

            private void forgetChangesAfterSave(@NotNull IWorkflowObject wfObject) {
                boolean hasSignatures = wfObject.getPrototype().isKeyDefined("workflowSignatures");
                if (hasSignatures) {
                    // Signatures present before forget but missing afterwards are appended to the
                    // collection read after forget. Ones that survived are not duplicated, because
                    // removeAll strips them first. Example: before {A, B} and after {A} gives {B}
                    // to add, so the item ends with {A, B}.
                    Collection<IWorkflowSignature> signaturesBeforeForget = new ArrayList<IWorkflowSignature>(getSignatures(wfObject));

                    // Forgetting the changes drops transient signatures, so the lost ones are added back afterwards.
                    wfObject.forget();

                    Collection<IWorkflowSignature> signaturesAfterForget = new ArrayList<IWorkflowSignature>(getSignatures(wfObject));

                    signaturesBeforeForget.removeAll(signaturesAfterForget);
                    getSignatures(wfObject).addAll(signaturesBeforeForget);
                } else {
                    wfObject.forget();
                }
            }

            @NotNull
            private Collection<IWorkflowSignature> getSignatures(@NotNull IWorkflowObject wfObject) {
                return ObjectUtils.notNull((Collection<IWorkflowSignature>) wfObject.getValue("workflowSignatures"));
            }
        };
    }

    void handleSave(@NotNull IWorkflowObject item) {
        final PendingItems pendingItems = pendingItemsHolder.get();
        if (pendingItems != null) {
            pendingItems.markSaved(item);
        }
    }

    /**
     * allItems holds every registered item. savedItems is the queue of saved items waiting for
     * beforeCommit, in save order. processedItems holds those already pulled. Items leave allItems
     * only through remove.
     */
    private static class PendingItems {

        @NotNull
        private final List<IWorkflowObject> allItems = new ArrayList<IWorkflowObject>();
        @NotNull
        private final List<IWorkflowObject> savedItems = new ArrayList<IWorkflowObject>();
        @NotNull
        private final List<IWorkflowObject> processedItems = new ArrayList<IWorkflowObject>();

        public void add(@NotNull IWorkflowObject item) {
            if (!allItems.contains(item)) {
                allItems.add(item);
            }
        }

        public void markSaved(@NotNull IWorkflowObject item) {
            // Removing and re-adding moves a re-saved item to the end of the queue instead of
            // duplicating it. Unregistered or already processed items are ignored.
            if (allItems.contains(item) && !processedItems.contains(item)) {
                savedItems.remove(item);
                savedItems.add(item);
            }
        }

        public boolean remove(@NotNull IWorkflowObject item) {
            savedItems.remove(item);
            // The result is true only when the item was registered, and removePendingInitAction
            // uses it to decide whether to run the action.
            return allItems.remove(item);
        }

        @Nullable
        public IWorkflowObject pullSavedItem() {
            if (!savedItems.isEmpty()) {
                // The oldest saved item comes first. It is recorded as processed, so later
                // markSaved calls skip it.
                IWorkflowObject item = savedItems.remove(0);
                processedItems.add(item);
                return item;
            } else {
                return null;
            }
        }
    }
}
