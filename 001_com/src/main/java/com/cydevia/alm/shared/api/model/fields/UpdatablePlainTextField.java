/*
 * Plain text field written from a nullable string via setPlainText rather than through
 * UpdatableScalarField.
 */
package com.cydevia.alm.shared.api.model.fields;

import org.jetbrains.annotations.Nullable;

public interface UpdatablePlainTextField extends PlainTextField {

    public void setPlainText(@Nullable String plainText);

    
}
