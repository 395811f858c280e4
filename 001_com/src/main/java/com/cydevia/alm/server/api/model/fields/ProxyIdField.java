/*
 * Presents an entity's id as a field named "id" whose value is fixed at construction, while
 * rendering delegates to the entity's own renderer. Its state analyzer reports the field as
 * required, defined and not custom, and as empty only when the id is blank. Comparing with another
 * id field of equal value yields empty differences; any other comparison uses the superclass
 * logic.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.CanRender;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.fields.FieldDifferences;
import com.cydevia.alm.shared.api.model.fields.IdField;
import com.cydevia.alm.shared.api.model.fields.ReadOnlyFieldStateAnalyzer;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.util.StringUtils;
import com.cydevia.platform.persistence.model.IHasValues;

import org.jetbrains.annotations.NotNull;

public class ProxyIdField extends ProxyField<IHasValues> implements IdField {

    /**
     * Returned by get as given; the object's stored values are never consulted for it.
     */
    @NotNull
    private final String value;
    /**
     * Rendering this field renders this entity.
     */
    @NotNull
    private final CanRender<? extends Renderer> entity;

    public ProxyIdField(@NotNull String value, @NotNull IHasValues object,
            @NotNull CanRender<? extends Renderer> entity, @NotNull InternalReadOnlyTransaction transaction) {
        super("id", object, transaction);
        this.value = value;
        this.entity = entity;
    }

    @NotNull
    public String get() {
        // The transaction is checked first, so reading the id after the transaction finishes fails
        // even though the value is held locally.
        transaction.checkNotFinished();
        return value;
    }

    @NotNull
    @Override
    protected Renderer renderImpl() {
        return entity.render();
    }

    @NotNull
    public ReadOnlyFieldStateAnalyzer is() {
        transaction.checkNotFinished();
        return new ReadOnlyFieldStateAnalyzer() {
            @Override
            public boolean required() {
                return true;
            }

            @Override
            public boolean empty() {
                // Whitespace-only ids such as "  " count as empty.
                return StringUtils.isEmptyTrimmed(value);
            }

            @Override
            public boolean custom() {
                return false;
            }

            @Override
            public boolean defined() {
                return true;
            }
        };
    }

    @NotNull
    @Override
    public FieldDifferences compareWith(@NotNull Field rightField) {
        // Values are compared with equals: two id fields both holding "A-1" give
        // EmptyFieldDifferences. A field that is not an IdField, or one holding a different id,
        // falls back to the superclass comparison.
        if (rightField instanceof IdField && this.get().equals(((IdField) rightField).get())) {
            return new EmptyFieldDifferences<>(this, rightField, transaction.context());
        }
        return super.compareWith(rightField);
    }
}
