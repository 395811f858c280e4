/*
 * Server-side request for the first batch of a test run's records. The first loadCount records in
 * the run's order become rendered rows. The IDs of the rest are returned so the table can fetch
 * them later through TestRecordLoadRequest.
 */
package com.cydevia.alm.shared.tr.execution.table;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.widget.table.SharedQueryTableData;

import org.jetbrains.annotations.NotNull;

class TestRecordsQueryRequest implements CanBeInitializedOnServer {
    private TestRunReference testRunReference;
    private int loadCount;
    private SharedQueryTableData result;

    // for serialization
    @SuppressWarnings("unused")
    private TestRecordsQueryRequest() {
    }

    public TestRecordsQueryRequest(@NotNull final TestRunReference testRunReference, final int loadCount) {
        this.testRunReference = testRunReference;
        this.loadCount = loadCount;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {

        TestRun testRun = this.testRunReference.get(transaction);

        this.result = new SharedQueryTableData();
        for (TestRecord record : testRun.fields().records()) {
            // A negative loadCount loads every record. For example, 5 records with loadCount 2
            // give 2 rows and 3 remaining IDs, and loadCount 0 defers all of them.
            if (this.loadCount < 0 || this.result.getLoadedRows().size() < this.loadCount) {
                this.result.getLoadedRows().add(TestRecordLoadRequest.toRowData(record));
            } else {
                TestRecordId id = TestRecordId.of(record);
                this.result.getRemainingRowIDs().add(id.asString());
            }
        }
    }

    @NotNull
    public SharedQueryTableData getResult() {
        // Null until initialize has run on the server.
        return this.result;
    }

}
