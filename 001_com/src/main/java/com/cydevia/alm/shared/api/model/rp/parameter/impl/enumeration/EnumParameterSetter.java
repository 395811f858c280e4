/*
 * Provides the fluent setter that `EnumParameterImpl.set()` returns for widget parameters. Its
 * changes are written directly into the parameter held as `result` by the base builder.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.api.model.eo.EnumerationReference;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter;
import com.cydevia.alm.shared.api.model.rp.parameter.EnumParameter.Setter;

import org.jetbrains.annotations.NotNull;

class EnumParameterSetter extends EnumParameterBuilderBase<EnumParameter.Setter> implements EnumParameter.Setter {

    EnumParameterSetter(@NotNull final EnumParameterImpl parameter) {
        super(parameter);
    }

    @Override
    @NotNull
    public Setter enumId(@NotNull final String enumId) {
        // Only the enum id changes: the subtype and scope are copied from the current reference.
        // The setter is returned to allow chaining.
        result.enumerationReference = new EnumerationReference(
                enumId,
                result.enumerationReference.type(),
                result.enumerationReference.scope()
        );
        return this;
    }

}
