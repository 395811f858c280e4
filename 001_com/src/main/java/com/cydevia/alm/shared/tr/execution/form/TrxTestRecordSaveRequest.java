/*
 * Carries a test record model to the server, records its verdict there, and brings back a freshly
 * loaded model. persist runs first inside a write transaction, wrapped in a signed context when
 * required. loadAfterPersist then rebuilds the model in VIEW mode in a read transaction, and the
 * client reads the result through getNewModel.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBePersistedAndLoadedOnServer;
import com.cydevia.alm.shared.api.model.tr.internal.InternalUpdatableTestRun;
import com.cydevia.alm.shared.api.model.tr.internal.TestExecutor;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.transaction.internal.InternalWriteTransaction;
import com.cydevia.alm.shared.tr.execution.table.TestRecordId;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.tracker.internal.model.signatures.SignedContext;

import org.jetbrains.annotations.NotNull;

public class TrxTestRecordSaveRequest implements CanBePersistedAndLoadedOnServer {

    private TrxTestRecordModel model;
    private boolean signed;
    private TrxTestRecordModel newModel;

    @SuppressWarnings("unused")
    private TrxTestRecordSaveRequest() {
        // GWT serialization
    }

    TrxTestRecordSaveRequest(@NotNull TrxTestRecordModel model, boolean signed) {
        this.model = model;
        this.signed = signed;
    }

    @Override
    @GwtIncompatible
    public void persist(@NotNull InternalWriteTransaction transaction) {
        if (signed) {
            // The signed context is open only while the write runs, and try-with-resources closes
            // it even if persisting throws.
            try (SignedContext signedContext = new SignedContext()) {
                persistInternal(transaction);
            }
        } else {
            persistInternal(transaction);
        }
    }

    @GwtIncompatible
    protected void persistInternal(@NotNull InternalWriteTransaction transaction) {
        InternalUpdatableTestRun testRun = (InternalUpdatableTestRun) model.getTestRunReference().getUpdatable(transaction);
        TestRecordId testRecordId = model.getTestRecordId();
        WorkItemReference testCaseReference = testRecordId.getTestCaseReference();
        // The iteration is 0-based, hence index minus one, matching the lookup in
        // TrxTestRecordModel.initialize.
        TestExecutor executor = testRun.execute().reference(testCaseReference).iteration(testRecordId.getIndex() - 1);
        // The verdict is written into the executor before execute and the run save are called.
        model.verdictSelectorModel().save(executor);
        executor.execute();
        testRun.save();
    }

    @Override
    @GwtIncompatible
    public void loadAfterPersist(@NotNull InternalReadOnlyTransaction transaction) {
        // A new model is built instead of reusing the one sent, so the client gets state read
        // after the save, starting again in VIEW mode.
        newModel = new TrxTestRecordModel(model.getTestRunReference(), model.getTestRecordId());
        newModel.initialize(transaction);
    }

    @NotNull
    public TrxTestRecordModel getNewModel() {
        return ObjectUtils.notNull(newModel);
    }

}
