/*
 * Server-side request that takes a test run and a list of row ID strings and renders the matching
 * test records as table rows. The client builds it with the IDs, and the server calls initialize
 * inside a read-only transaction. The client then reads getResult from the returned copy.
 * toRowData is also used by TestRecordsQueryRequest for its first batch, so rows from both
 * requests have the same shape.
 */
package com.cydevia.alm.shared.tr.execution.table;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.CanBeInitializedOnServer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.tr.TestRun;
import com.cydevia.alm.shared.api.model.tr.TestRunReference;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.ObjectUtils;
import com.cydevia.alm.shared.widget.table.SharedTableRow;
import com.cydevia.alm.shared.widget.table.SharedTableRowImpl;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class TestRecordLoadRequest implements CanBeInitializedOnServer {
    private TestRunReference testRunReference;
    private List<String> testRecordIDs;
    private List<SharedTableRow> result;

    // for serialization
    @SuppressWarnings("unused")
    private TestRecordLoadRequest() {
    }

    public TestRecordLoadRequest(@NotNull final TestRunReference testRunReference, @NotNull final List<String> testRecordIDs) {
        this.testRunReference = testRunReference;
        this.testRecordIDs = testRecordIDs;
    }

    @Override
    @GwtIncompatible
    public void initialize(@NotNull final InternalReadOnlyTransaction transaction) {
        TestRun testRun = this.testRunReference.get(transaction);

        // Keys each record by the same asString form the table uses as row IDs; if two records map
        // to the same string, the later one wins.
        Map<String, TestRecord> recordsById = new HashMap<>();
        for (TestRecord record : testRun.fields().records()) {
            TestRecordId id = TestRecordId.of(record);
            recordsById.put(id.asString(), record);
        }

        this.result = new ArrayList<>();
        // The result keeps the order and length of the requested IDs. An ID with no matching
        // record gives a null entry rather than being dropped.
        for (String id : this.testRecordIDs) {
            result.add(toRowData(recordsById.get(id)));
        }
    }

    @Nullable
    @GwtIncompatible
    public static SharedTableRow toRowData(@Nullable final TestRecord record) {
        // The row ID is the record's TestRecordId string, so selecting the row parses back to this
        // record.
        SharedTableRowImpl row = null;
        if (record != null) {
            row = new SharedTableRowImpl(TestRecordId.of(record).asString());
            addField(record.fields().testCase(), row);
            addField(record.fields().iteration(), row);
            addField(record.fields().result(), row);
            addField(record.fields().executedBy(), row);
            addField(record.fields().executed(), row);
            // The title comes from the test case work item rather than the record, and notNull
            // requires the record to have a test case.
            addField(ObjectUtils.notNull(record.fields().testCase().get()).fields().title(), row);
        }
        return row;
    }

    private static void addField(@NotNull final Field field, @NotNull final SharedTableRowImpl row) {
        // Renders the field as HTML without the revision icon and stores it under the field's id
        // as the column key.
        addFieldValue(field.id(), field.render().withRevisionIcon(false).htmlFor().gwt().toString(), row);
    }

    private static void addFieldValue(@NotNull final String fieldId, @Nullable final String renderedValue,
            @NotNull final SharedTableRowImpl row) {
        // A null rendering leaves the column unset instead of storing null.
        if (renderedValue != null) {
            row.setRenderedColumnValue(fieldId, renderedValue);
        }
    }

    @NotNull
    public ArrayList<SharedTableRow> getResult() {
        // Returns a new ArrayList copy. Requires initialize to have run, because result is null
        // before that.
        return new ArrayList<>(this.result);
    }

}
