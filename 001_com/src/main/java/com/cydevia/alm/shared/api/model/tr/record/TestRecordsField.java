/*
 * A field that holds test records, which can be iterated with their size directly or filtered by
 * verdict, by execution state or by test case.
 */
package com.cydevia.alm.shared.api.model.tr.record;

import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface TestRecordsField extends Field, IterableWithSize<TestRecord> {
    @NotNull
    IterableWithSize<TestRecord> byResultId(@Nullable String verdict);

    @NotNull
    IterableWithSize<TestRecord> byResultIds(@Nullable Iterable<String> verdicts);

    @NotNull
    IterableWithSize<TestRecord> executed();

    @NotNull
    IterableWithSize<TestRecord> byTestCase(@NotNull String testCaseId);

    /**
     * Returns a single record or null, unlike the filters above, which are declared never to
     * return null.
     */
    @Nullable
    TestRecord byTestCaseIteration(@NotNull String testCaseId, int iteration);
}
