/*
 * Provides a float-valued scalar field whose string form is the value formatted with pattern
 * "0.##" through the UI localization. It renders with a float renderer, or with an empty one when
 * the field cannot be read.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.fields.FloatFieldRenderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableFloatField;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyFloatField extends ProxyScalarField<Float> implements UpdatableFloatField {

    public static final String NUMBER_FORMAT = "0.##";

    public ProxyFloatField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    public String asString() {
        // The pattern allows at most two fraction digits and no trailing zeros, so 2.5 gives 2.5
        // and 3.14159 gives 3.14; the exact output is left to the localization's formatNumber.
        Float value = this.getIfCan();
        return this.getUiContext().localization().formatNumber(value, "0.##");
    }

    @NotNull
    @Override
    public FloatFieldRenderer render() {
        transaction.checkNotFinished();
        // Without read permission an empty float renderer is returned and renderImpl is never
        // called.
        if (!can().read()) {
            return new EmptyFloatFieldRenderer(getUiContext());
        }
        return renderImpl();
    }

    @NotNull
    @Override
    protected FloatFieldRenderer renderImpl() {
        return new FloatFieldRendererImpl(getUiContext(), this);
    }

}
