/*
 * Concrete builder for enum parameters whose inherited fluent setters return
 * EnumParameter.Builder. The public constructor starts a new parameter with the given label and a
 * reference to the enumeration in the given scope, with a null second argument. The protected
 * constructor wraps an existing parameter.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;

import org.jetbrains.annotations.NotNull;

public class EnumParameterBuilder extends EnumParameterBuilderBase<EnumParameter.Builder> implements EnumParameter.Builder {

    public EnumParameterBuilder(@NotNull final String label, @NotNull final String enumId, @NotNull final Scope scope) {
        super(new EnumParameterImpl(label));
        setEnumerationReference(new EnumerationReference(enumId, null, scope));
    }

    protected EnumParameterBuilder(@NotNull final EnumParameterImpl parameter) {
        super(parameter);
    }

    /**
     * Goes through the parameter's setter instead of writing the field directly, as the base
     * constructor does.
     */
    protected void setEnumerationReference(@NotNull final EnumerationReference reference) {
        result.setEnumerationReference(reference);
    }
}
