/*
 * Provides an integer scalar field that turns its value into decimal text and renders that text.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableIntegerField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyIntegerField extends ProxyScalarField<Integer> implements UpdatableIntegerField {

    public ProxyIntegerField(@NotNull String id, @NotNull IHasValues object, @NotNull InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @NotNull
    @Override
    public String asString() {
        // A null from getIfCan gives "". Otherwise the result is the plain decimal form with no
        // grouping or localization, unlike the float field: 12345 gives "12345" and -7 gives "-7".
        Integer value = this.getIfCan();
        return value != null ? (new StringBuilder()).append(value).toString() : "";
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        return new EmptyRenderer(this.getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                // asString is called each time htmlTo runs, so the rendered text reflects the
                // value at render time, not when the renderer was built.
                builder.text(ProxyIntegerField.this.asString());
            }
        };
    }
}
