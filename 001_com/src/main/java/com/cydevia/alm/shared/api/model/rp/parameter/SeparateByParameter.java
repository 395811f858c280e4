/*
 * A parameter built around an optional field id. It exposes a list of categories, an optional
 * Enumeration and a selection flag. Both set() and the Builder change it only through field().
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.model.eo.Enumeration;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SeparateByParameter extends RichPageParameter {

    @NotNull ImmutableStrictList<SeparateByCategory> categories();

    boolean isSelected();

    @Nullable
    String field();

    @Nullable Enumeration enumeration();

    @NotNull Setter set();

    interface Setter {
        /**
         * Accepts null, and field() may likewise read back null.
         */
        @NotNull Setter field(@Nullable String nullObjectTypeFieldId);
    }

    interface Builder extends Setter, RichPageParameter.Builder<SeparateByParameter, Builder> {

        /**
         * Overrides only to narrow the return type, so a Builder chain keeps access to build().
         */
        @Override
        @NotNull Builder field(@Nullable String nullObjectTypeFieldId);

    }
}
