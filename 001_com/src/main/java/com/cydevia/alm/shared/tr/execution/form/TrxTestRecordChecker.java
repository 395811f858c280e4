/*
 * Computes, on the server, the execution state of one test record: whether saving needs a
 * signature, whether the record is already executed, and a localized reason why the test run
 * cannot be executed. The values are serialized to the client, where the toolbar and the save path
 * read them.
 */
package com.cydevia.alm.shared.tr.execution.form;

import com.google.gwt.core.shared.GwtIncompatible;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.internal.InternalTestRun;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.SharedLocalization;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TrxTestRecordChecker implements IsSerializable, Serializable {

    private boolean requiresSignature;
    private boolean executed;
    private String readOnlyReason;

    @GwtIncompatible
    void initialize(@NotNull InternalReadOnlyTransaction transaction, @NotNull TestRun testRun, @NotNull TestRecord testRecord) {
        requiresSignature = ((InternalTestRun) testRun).requiresSignatureForTestCaseExecution();
        // A record counts as executed once it is neither paused nor planned.
        executed = !testRecord.isPaused() && !testRecord.isPlanned();
        String testRunId = testRun.getReferenceToCurrent().toPath();
        SharedLocalization localization = transaction.context().localization();
        // Only the first matching reason is kept, checked in this order: template, a requested
        // historical revision, a baseline context, then missing execute permission. If none
        // applies, readOnlyReason stays null and the record is editable.
        if (testRun.fields().isTemplate().get()) {
            readOnlyReason = localization.getString("permission.denied.executeTestRun.template", testRunId);
        } else if (testRun.getReference().requestedRevision() != null) {
            readOnlyReason = localization.getString("permission.denied.executeTestRun.history", testRunId);
        } else if (transaction.context().baselineRevision() != null) {
            readOnlyReason = localization.getString("permission.denied.executeTestRun.baseline", testRunId);
        } else if (!testRun.can().execute()) {
            readOnlyReason = localization.getString("permission.denied.executeTestRun", testRunId);
        }
    }

    public boolean isReadOnly() {
        // Read-only is defined only by a reason being present.
        return readOnlyReason != null;
    }

    @Nullable
    public String getReadOnlyReason() {
        return readOnlyReason;
    }

    public boolean requiresSignature() {
        return this.requiresSignature;
    }

    public boolean isExecuted() {
        return this.executed;
    }

}
