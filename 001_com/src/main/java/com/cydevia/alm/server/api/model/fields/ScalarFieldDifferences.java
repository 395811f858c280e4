/*
 * Compares two scalar fields by their values and shows each side with that field's own renderer.
 */
package com.cydevia.alm.server.api.model.fields;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.model.fields.ScalarField;
import com.cydevia.alm.shared.util.ObjectUtils;

import org.jetbrains.annotations.NotNull;

public class ScalarFieldDifferences extends FieldDifferencesBase<ScalarField<?>> {

    public ScalarFieldDifferences(@NotNull ScalarField<?> leftField, @NotNull ScalarField<?> rightField) {
        super(leftField, rightField);
    }

    @Override
    public boolean isEmpty() {
        // No difference is reported when both current values are equal per ObjectUtils.areEqual,
        // for example when both fields hold 5.
        return ObjectUtils.areEqual(leftField.get(), rightField.get());
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderLeft() {
        return leftField.render();
    }

    @NotNull
    @Override
    public Renderer<? extends Renderer> renderRight() {
        return rightField.render();
    }
}
