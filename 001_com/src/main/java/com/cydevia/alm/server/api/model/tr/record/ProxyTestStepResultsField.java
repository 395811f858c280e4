/*
 * Presents a test record's step results as an iterable field, wrapping each old-API step result
 * lazily as a ProxyTestStepResult that also carries the record. Rendering the field is not
 * supported and always throws UnsupportedOperationException.
 */
package com.cydevia.alm.server.api.model.tr.record;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResult;
import com.cydevia.alm.shared.api.model.tr.record.TestStepResultsField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.ITestStepResult;

import org.jetbrains.annotations.NotNull;

public class ProxyTestStepResultsField extends ProxyIterableField<ITestRecord, TestStepResult> implements TestStepResultsField {

    protected ProxyTestStepResultsField(@NotNull final String id, @NotNull final ITestRecord object,
                                        @NotNull final InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    protected IterableWithSize<TestStepResult> getIterable() {
        // The record's value for this field id is cast unchecked to an Iterable of old-API step
        // results before being wrapped.
        StrictList<ITestStepResult> items = new StrictListImpl<>((Iterable) object.getValue(id));
        return new LazyWrappingIterable<ITestStepResult, TestStepResult>(items) {
            @NotNull
            @Override
            protected TestStepResult wrap(@NotNull final ITestStepResult element) {
                // Passes this field's record along with each step result, so that step's result
                // and comment fields can reach the record's test run.
                return new ProxyTestStepResult(element, ProxyTestStepResultsField.this.object,
                        ProxyTestStepResultsField.this.transaction);
            }
        };

    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        // Any render call fails, so callers must read the step results through the iterable
        // instead.
        throw new UnsupportedOperationException();
    }
}
