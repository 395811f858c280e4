/*
 * A string field for a position in a linked resource. It returns a position renderer and may give
 * a line number.
 */
package com.cydevia.alm.shared.api.model.rt;

import com.cydevia.alm.shared.api.model.fields.StringField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface LinkedResourcePositionField extends StringField {

    @NotNull
    @Override
    LinkedResourcePositionRenderer render();

    @Nullable
    String getLineNumber();

}
