/*
 * Holds the id of a field used to split a dataset into categories, and resolves those categories
 * and the field's enumeration on demand. The Builder, the anonymous Setter and buildDocumentation
 * all store the value through the inherited setFieldId, and field() reads it back. categories()
 * and enumeration() stay empty (an empty list or null) until both a field id and a scope are
 * present. Once both exist, each call builds a new SeparateByCategoryHelper over the rendering
 * context's transaction. set() refuses to hand out a Setter unless the parameter is flagged as a
 * widget parameter.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.RichPageParameterEnum;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.persist.ParameterDocumentationMainBuilder;
import com.cydevia.alm.shared.api.transaction.internal.InternalReadOnlyTransaction;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SeparateByParameterImpl
extends AbstractFieldSelectorParameter<SeparateByParameterImpl, SeparateByParameterEditor>
implements SeparateByParameter
{
    /**
     * Wraps a new instance built from the label; field() writes straight into that instance, which
     * the inherited result field holds.
     */
    public static final class Builder
    extends ParameterImplBase.Builder<SeparateByParameterImpl, SeparateByParameter, SeparateByParameter.Builder>
    implements SeparateByParameter.Builder
    {
        public Builder(@NotNull String label)
        {
            super(new SeparateByParameterImpl(label));
        }

        @Override
        @NotNull
        public Builder field(@Nullable String fieldId)
        {
            result.setFieldId(fieldId);
            return this;
        }
    }

    public SeparateByParameterImpl(@NotNull String label)
    {
        super(label);
    }

    public SeparateByParameterImpl()
    {
    }

    @Override
    @NotNull
    protected SeparateByParameterEditor createEditor(@NotNull UiContext context, @NotNull ParameterEditorCallback callback)
    {
        return new SeparateByParameterEditor(this, context, callback);
    }

    /**
     * Only the label is carried into the new instance; the field id starts unset there.
     */
    @Override
    @NotNull
    protected SeparateByParameterImpl createNewInstance()
    {
        return new SeparateByParameterImpl(label);
    }

    @Override
    @NotNull
    public RichPageParameterEnum getType()
    {
        return RichPageParameterEnum.SeparateBy;
    }

    @Override
    public void buildDocumentation(@NotNull ParameterDocumentationMainBuilder builder)
    {
        // Sets the widget flag first, so that set() would pass its check on this instance, then
        // stores the fixed field id "[severity]" before persisting, so the persisted variant
        // carries both.
        isWidgetParameter = true;

        setFieldId("[severity]");

        persist(builder.variant(null, null));
    }

    @Override
    @NotNull
    public ImmutableStrictList<SeparateByCategory> categories()
    {
        // Both guards are needed because the helper is given the field id and the scope; with
        // either missing, callers get the shared empty list instead.
        String fieldId = getFieldId();
        if (fieldId == null || scope == null)
        {
            return ImmutableStrictList.EMPTY;
        }
        // The cast requires the rendering context's transaction to be an
        // InternalReadOnlyTransaction; any other implementation fails here with a
        // ClassCastException.
        return new SeparateByCategoryHelper((InternalReadOnlyTransaction)renderingContext.transaction(), scope, fieldId).runWithReturnNN();
    }

    @Override
    @NotNull
    public SeparateByParameter.Setter set()
    {
        // The check runs before the Setter is created, so a parameter without the widget flag
        // fails on set() itself rather than on a later field() call.
        checkIsWidgetParameter();
        return new SeparateByParameter.Setter()
        {
            @Override
            @NotNull
            public Setter field(@Nullable String fieldId)
            {
                // Writes through to the enclosing instance, exactly as Builder.field does, and
                // returns the same Setter so calls can be chained.
                SeparateByParameterImpl.this.setFieldId(fieldId);
                return this;
            }
        };
    }

    @Override
    @Nullable
    public String field()
    {
        return getFieldId();
    }

    @Override
    @Nullable
    public Enumeration enumeration()
    {
        // Uses the same guards as categories(), but answers null rather than an empty list when
        // the field id or scope is missing.
        String fieldId = getFieldId();
        if (fieldId == null || scope == null)
        {
            return null;
        }
        return new SeparateByCategoryHelper((InternalReadOnlyTransaction)renderingContext.transaction(), scope, fieldId).getEnumeration();
    }
}
