/*
 * Exposes a test record's parameters field as an iterable of shared Parameter objects. getIterable
 * reads the raw value stored on the record under this field's id, treats it as an iterable of
 * parameter structs and wraps each struct lazily as a ProxyTestParameter bound to the same
 * transaction. Name lookup walks that same iteration, and rendering is not supported.
 */
package com.cydevia.alm.server.api.model.tr.parameter;

import com.cydevia.alm.server.api.model.fields.ProxyIterableField;
import com.cydevia.alm.shared.api.model.RendererOfIterable;
import com.cydevia.alm.shared.api.model.parameter.Parameter;
import com.cydevia.alm.shared.api.model.parameter.ParametersField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;
import com.cydevia.alm.shared.api.utils.collections.LazyWrappingIterable;
import com.cydevia.alm.shared.api.utils.collections.StrictList;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;
import com.cydevia.alm.tracker.model.ITestRecord;
import com.cydevia.alm.tracker.model.parameters.IParameterStruct;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ProxyParametersField extends ProxyIterableField<ITestRecord, Parameter<?>> implements ParametersField {

    public ProxyParametersField(@NotNull String id, @NotNull ITestRecord object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    protected IterableWithSize<Parameter<?>> getIterable() {
        // The raw field value is cast unchecked, so a stored value that is not an Iterable fails
        // here.
        StrictList<IParameterStruct> items = new StrictListImpl<IParameterStruct>((Iterable<IParameterStruct>) this.object.getValue(this.id));
        return new LazyWrappingIterable<IParameterStruct, Parameter<?>>(items) {

            @Override
            @NotNull
            protected Parameter<?> wrap(@NotNull IParameterStruct element) {
                return new ProxyTestParameter(element, ProxyParametersField.this.transaction);
            }
        };
    }

    @Override
    @Nullable
    public Object value(@NotNull String parameterName) {
        // The scan follows iteration order and the first name match wins, so a later duplicate
        // name is never returned; no match gives null.
        for (Parameter<?> param : this) {
            if (parameterName.equals(param.name())) {
                return param.value();
            }
        }

        return null;
    }

    @NotNull
    @Override
    protected RendererOfIterable renderImpl() {
        throw new UnsupportedOperationException();
    }

}
