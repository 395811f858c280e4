/*
 * Exposes the test records of a test run as a lazily wrapped iterable field, together with
 * filtered views. Each view first builds a list of old-API records from the run, then wraps every
 * element as a ProxyTestRecord bound to this field's transaction as it is reached. Filtering by
 * result compares each record's result option id with the requested ids, and a record without a
 * result counts as having a null id. Lookups by test case accept a full path or a bare id,
 * prefixing the run's project id when no slash is present.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.server.api.model.fields.ProxyIterableFieldBase;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.tr.record.TestRecord;
import com.cydevia.alm.shared.api.model.tr.record.TestRecordsField;
import com.cydevia.alm.shared.api.model.wi.WorkItemReference;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestRun;
import com.cydevia.alm.tracker.model.IWorkItem;
import com.cydevia.core.util.ObjectUtils;
import com.cydevia.platform.persistence.IEnumOption;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyTestRecordsField extends ProxyIterableFieldBase<ITestRun, TestRecord> implements TestRecordsField {

    /**
     * Creates new object.
     */
    public ProxyTestRecordsField(@NotNull final String id, @NotNull final ITestRun object,
                                 @NotNull final InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    protected IterableWithSize<TestRecord> getIterable() {
        // The run's value for this field id is cast unchecked to an Iterable of old-API records;
        // wrapping into ProxyTestRecord happens per element as the returned iterable is walked.
        StrictList<ITestRecord> items = new StrictListImpl<>((Iterable) object.getValue(id));
        return new LazyWrappingIterable<ITestRecord, TestRecord>(items) {
            @NotNull
            @Override
            protected TestRecord wrap(@NotNull final ITestRecord element) {
                return new ProxyTestRecord(element, ProxyTestRecordsField.this.transaction);
            }
        };
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        // The renderer is handed the old-API test run itself rather than the wrapped records.
        return new TestRecordsRendererImpl(getUiContext(), object);
    }

    @NotNull
    @Override
    public IterableWithSize<TestRecord> byResultId(@Nullable String resultId) {
        // Records are filtered eagerly into a new list on every call; only the wrapping is lazy.
        return wrapList(filterRecordsByResultId(resultId));
    }

    @NotNull
    @Override
    public IterableWithSize<TestRecord> byResultIds(@Nullable Iterable<String> resultIds) {
        // A null collection of ids yields an empty result, since the filter below returns its
        // empty list without reading any records.
        return wrapList(filterRecordsByResultIds(resultIds));
    }

    @Override
    @NotNull
    public IterableWithSize<TestRecord> executed() {
        // Reads from the run's getRecords() instead of the field value that getIterable and the
        // result filters use.
        return wrapList(new StrictListImpl<>(this.object.getRecords()));
    }

    @NotNull
    @Override
    public IterableWithSize<TestRecord> byTestCase(@NotNull final String testCasePath) {
        // The test case is resolved before any record is read, so an id that cannot be resolved
        // fails here.
        IWorkItem testCase = getTestCaseFromId(testCasePath);
        return new LazyWrappingIterable<ITestRecord,TestRecord>(new StrictListImpl<>(this.object.getAllRecordsForTestCase(testCase))){
            @NotNull
            @Override
            protected TestRecord wrap(@NotNull final ITestRecord element) {
                return new ProxyTestRecord(element, ProxyTestRecordsField.this.transaction);
            }
        };
    }

    @Nullable
    @Override
    public TestRecord byTestCaseIteration(@NotNull final String testCasePath, final int iteration) {
        List<ITestRecord> records = this.object.getAllRecordsForTestCase(getTestCaseFromId(testCasePath));
        // iteration is a zero-based index into that test case's records: with three records,
        // iteration 2 gives the third and iteration 3 gives null.
        return iteration < records.size() ? new ProxyTestRecord(records.get(iteration), this.transaction) : null;
    }

    private IWorkItem getTestCaseFromId(@NotNull String testCaseId) {
        // A bare id gets the run's project id prepended, so "tc-1" in project "proj" becomes
        // "proj/tc-1", while "other/tc-1" is used unchanged.
        String testCasePath = testCaseId.contains("/") ? testCaseId : this.object.getProjectId() + "/" + testCaseId;
        // Resolves the path through the transaction's work item lookup and unwraps the result back
        // to the old-API work item the run methods expect.
        return this.transaction.workItems().getBy().reference(WorkItemReference.fromPath(testCasePath)).getOldApi();
    }

    @NotNull
    private LazyWrappingIterable<ITestRecord, TestRecord> wrapList(@NotNull StrictList<ITestRecord> list) {
        return new LazyWrappingIterable<ITestRecord, TestRecord>(list) {
            @NotNull
            @Override
            protected TestRecord wrap(@NotNull ITestRecord element) {
                return new ProxyTestRecord(element, ProxyTestRecordsField.this.transaction);
            }
        };
    }

    @NotNull
    private StrictList<ITestRecord> filterRecordsByResultId(@Nullable String resultId) {
        // Reads the same raw field value as getIterable, so both see the same records, and keeps
        // those whose result id matches.
        Iterable<ITestRecord> records = (Iterable) object.getValue(id);
        StrictList<ITestRecord> result = new StrictListImpl<>();
        for (ITestRecord record : records) {
            if (matchesFilter(record, resultId)) {
                result.add(record);
            }
        }
        return result;
    }

    @NotNull
    private StrictList<ITestRecord> filterRecordsByResultIds(@Nullable Iterable<String> resultIds) {
        StrictList<ITestRecord> result = new StrictListImpl<>();
        if (resultIds != null) {
            Iterable<ITestRecord> records;
            // Collecting the ids into a HashSet drops duplicates and makes each per-record check a
            // hash lookup; a null in the input stays in the set.
            Set<String> resultIdsSet = new HashSet<>();
            for (String resultId : resultIds) {
                resultIdsSet.add(resultId);
            }
            records = (Iterable) this.object.getValue(this.id);
            for (ITestRecord record : records) {
                if (matchesFilter(record, resultIdsSet)) {
                    result.add(record);
                }
            }
            return result;
        }
        return result;
    }

    /**
     * Single-id check; a record with no result option is compared using a null id.
     */
    private boolean matchesFilter(@NotNull ITestRecord record, @Nullable String resultId) {
        IEnumOption res = record.getResult();
        String rid = res != null ? res.getId() : null;
        return ObjectUtils.equalsWithNull(resultId, rid);
    }

    /**
     * Set check; a record with no result option matches only when the set contains null.
     */
    private boolean matchesFilter(@NotNull ITestRecord record, @NotNull Set<String> resultIds) {
        IEnumOption res = record.getResult();
        String rid = res != null ? res.getId() : null;
        return resultIds.contains(rid);
    }

}
