/*
 * A string field whose value designates a space, and which also gives that space's title, which
 * can be null, and its label, which cannot.
 */
package com.cydevia.alm.shared.api.model.space;

import com.cydevia.alm.shared.api.model.fields.StringField;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SpaceField extends StringField {

    /**
     * {@link com.cydevia.alm.shared.api.model.space.Space} title.
     */
    @Nullable
    String title();

    /**
     * {@link com.cydevia.alm.shared.api.model.space.Space} label.
     */
    @NotNull
    String spaceLabel();

}
