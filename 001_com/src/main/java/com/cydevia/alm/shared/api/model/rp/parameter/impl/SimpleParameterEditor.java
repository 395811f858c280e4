/*
 * Base for single-value parameter editors that do not collapse; subclasses must redraw their
 * widgets from the parameter value and push pending input back into the parameter when validate()
 * is called.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl;

import com.cydevia.alm.shared.UiContext;

import org.jetbrains.annotations.NotNull;

public abstract class SimpleParameterEditor<T extends SimpleParameterImplBase> extends NoncollapsibleParameterEditor<T> {

    public SimpleParameterEditor(@NotNull T parameter, @NotNull UiContext context, @NotNull ParameterEditorCallback callback) {
        super(parameter, context, callback);
    }

    @Override
    protected abstract void updateUi();

    protected abstract void validate();

}
