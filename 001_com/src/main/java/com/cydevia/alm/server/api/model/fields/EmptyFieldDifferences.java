/*
 * Reports a pair of fields as having no difference, whatever their values: isEmpty is fixed to
 * true. Both sides render through a new EmptyRenderer built from the stored context.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.SharedContext;
import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.Field;
import com.cydevia.alm.shared.api.model.internal.EmptyRenderer;

import org.jetbrains.annotations.NotNull;

public class EmptyFieldDifferences<T extends Field> extends FieldDifferencesBase<T> {

    @NotNull
    private final SharedContext context;

    public EmptyFieldDifferences(@NotNull T leftField, @NotNull T rightField, @NotNull SharedContext context) {
        super(leftField, rightField);
        this.context = context;
    }

    @Override
    public boolean isEmpty() {
        return true;
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderLeft() {
        // A new renderer is created on each call, and the same happens for the right side.
        return new EmptyRenderer<>(context);
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderRight() {
        return new EmptyRenderer<>(context);
    }

}
