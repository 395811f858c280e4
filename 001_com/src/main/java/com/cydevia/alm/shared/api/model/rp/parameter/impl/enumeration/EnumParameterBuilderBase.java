/*
 * Shared fluent setters for enum parameter builders. Each setter changes the parameter held in
 * result and returns this builder cast to T, so chained calls keep the subtype's interface. The
 * cast is unchecked and relies on subclasses passing their own interface as T. Setters that touch
 * the enumeration reference replace it with a derived reference.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterImplBase;
import com.cydevia.alm.shared.api.utils.collections.StrictListImpl;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class EnumParameterBuilderBase<T extends EnumParameter.SetterBase>
        extends ParameterImplBase.Builder<EnumParameterImpl, EnumParameter, EnumParameter.Builder>
        implements EnumParameter.SetterBase {

    /**
     * Creates a new parameter and writes its reference field directly, with a null second
     * argument.
     */
    EnumParameterBuilderBase(@NotNull final String label, @NotNull final String enumId, @NotNull final Scope scope) {
        super(new EnumParameterImpl(label));
        result.enumerationReference = new EnumerationReference(enumId, null, scope);
    }

    EnumParameterBuilderBase(@NotNull final EnumParameterImpl parameter) {
        super(parameter);
    }

    @Override
    @NotNull
    public T type(@Nullable final String type) {
        // The new reference is derived from the current one, and a null type is passed to
        // createReferenceForType as is.
        result.enumerationReference = result.enumerationReference.createReferenceForType(type);
        return (T) this;
    }

    @Override
    @NotNull
    public T scope(@Nullable final Scope scope) {
        // A given scope replaces the reference's scope and clears currentScopeIsUsed. A null scope
        // falls back to the parameter's current scope and sets the flag, and when both are null
        // nothing changes.
        if (scope != null) {
            result.enumerationReference = result.enumerationReference.createReferenceForScope(scope);
            result.currentScopeIsUsed = false;
        } else if (result.currentScope != null) {
            result.enumerationReference = result.enumerationReference.createReferenceForScope(result.currentScope);
            result.currentScopeIsUsed = true;
        }
        return (T) this;
    }

    @Override
    @NotNull
    public T loadForAllTypes(final boolean loadForAll) {
        result.loadForAllTypes = loadForAll;
        return (T) this;
    }

    @Override
    @NotNull
    public T allowNoValue(final boolean allow) {
        result.allowNoValue = allow;
        return (T) this;
    }

    @Override
    @NotNull
    public T allowMultipleValues(final boolean allow) {
        result.allowMultipleValues = allow;
        // The stored values are checked again right after the flag changes, so the new setting
        // applies to values already set.
        result.checkMultipleValues(result.values);
        return (T) this;
    }

    @Override
    @NotNull
    public T values(@Nullable final Iterable<String> values) {
        result.setValues(values);
        return (T) this;
    }

    @SuppressWarnings("unchecked")
    @Override
    @NotNull
    public T values(@Nullable final String... values) {
        // The varargs array is wrapped in a strict list, and a null array is passed to
        // StrictListImpl as is.
        result.setValues(new StrictListImpl<>(values));
        return (T) this;
    }

    @Override
    @NotNull
    public T singleValue(@Nullable final String value) {
        result.setSingleValue(value);
        return (T) this;
    }
}
