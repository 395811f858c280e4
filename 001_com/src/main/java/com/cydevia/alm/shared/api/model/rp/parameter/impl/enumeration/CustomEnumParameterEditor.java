/*
 * Enum parameter editor for custom enumerations that supplies the single-value and multi-value UIs
 * the base editor asks for, each built around this editor.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.enumeration;

import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.api.model.rp.parameter.impl.ParameterEditorCallback;

import org.jetbrains.annotations.NotNull;

public class CustomEnumParameterEditor extends AbstractEnumParameterEditor<CustomEnumParameterImpl> {

    public CustomEnumParameterEditor(CustomEnumParameterImpl parameter, UiContext context, ParameterEditorCallback callback) {
        super(parameter, context, callback);
    }

    @Override
    @NotNull
    protected EnumUi createSingleUi() {
        return new SingleCustomEnumUi(this);
    }

    @Override
    @NotNull
    protected EnumUi createMultiUi() {
        return new MultiCustomEnumUi(this);
    }

}
