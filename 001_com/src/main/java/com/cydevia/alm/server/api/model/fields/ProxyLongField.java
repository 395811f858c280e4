/*
 * Exposes a long value stored under an id on a persistence object as a field, reading and writing
 * through the inherited scalar logic. Both the string form and the HTML rendering go through the
 * permission-aware read, so an unreadable field shows nothing.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.UpdatableLongField;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.platform.persistence.model.IPObject;

import org.jetbrains.annotations.NotNull;

public class ProxyLongField extends ProxyScalarField<Long> implements UpdatableLongField {

    public ProxyLongField(@NotNull String id, @NotNull IPObject object, InternalReadOnlyTransaction transaction) {
        super(id, object, transaction);
    }

    @Override
    @NotNull
    public String asString() {
        // getIfCan yields null when the field can't be read, so an unreadable field and an unset
        // one both give an empty string, while 42 gives "42".
        Long value = getIfCan();
        return value != null ? "" + value : "";
    }

    @Override
    @NotNull
    protected Renderer renderImpl() {
        // The anonymous renderer calls asString when HTML is produced, not when the renderer is
        // built, so it shows the value current at render time.
        return new EmptyRenderer(getUiContext()) {

            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                builder.text(ProxyLongField.this.asString());
            }
        };
    }
}
