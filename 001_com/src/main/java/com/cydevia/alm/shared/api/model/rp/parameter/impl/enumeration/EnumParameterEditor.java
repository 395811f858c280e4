/*
 * Binds the shared enum editor logic to plain enum parameters by supplying its single-value and
 * multi-value UIs, each built around this editor.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;

import org.jetbrains.annotations.NotNull;

/**
 * Editor of enum-based parameters.
 */
public class EnumParameterEditor extends AbstractEnumParameterEditor<EnumParameterImpl> {
    public EnumParameterEditor(@NotNull final EnumParameterImpl parameter, @NotNull final UiContext context,
                               @NotNull final ParameterEditorCallback callback) {
        super(parameter, context, callback);
    }

    @NotNull
    @Override
    protected SingleEnumUi createSingleUi() {
        // Each call makes a new instance and hands it this editor.
        return new SingleEnumUi(this);
    }

    @Override
    @NotNull
    protected MultiEnumUi createMultiUi() {
        return new MultiEnumUi(this);
    }

}
