/*
 * Renders the id as plain text instead of delegating to the entity's renderer; renderImpl is
 * final, so subclasses cannot change this.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyIdFieldWithPlainRender extends ProxyIdField {
    public ProxyIdFieldWithPlainRender(@NotNull String value, @NotNull IHasValues object, @NotNull CanRender<? extends Renderer> entity, @NotNull InternalReadOnlyTransaction transaction) {
        super(value, object, entity, transaction);
    }

    @NotNull
    @Override
    protected final Renderer renderImpl() {
        // The transaction is checked when the renderer is built, and get() checks it again when
        // htmlTo runs, so the renderer cannot be used after the transaction finishes.
        transaction.checkNotFinished();
        return new EmptyRenderer(getUiContext()) {
            @Override
            public void htmlTo(@NotNull HtmlContentBuilder builder) {
                builder.text(ProxyIdFieldWithPlainRender.this.get());
            }
        };
    }
}
