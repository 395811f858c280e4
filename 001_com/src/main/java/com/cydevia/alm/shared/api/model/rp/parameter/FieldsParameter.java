/*
 * Parameter that holds a list of fields, which are read back as Field objects. The Setter
 * configures it through scope, prototype and structure selectors, a subtype, and lists of allowed
 * and disallowed ids, while fields() sets the chosen ids directly. The Builder re-declares each
 * call with a Builder return type, so configuration chains keep their type.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.model.PrototypeSelector;
import com.cydevia.alm.shared.api.model.StructureSelector;
import com.cydevia.alm.shared.api.utils.collections.IterableWithSize;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface FieldsParameter extends RichPageParameter {

    @NotNull
    IterableWithSize<Field> fields();

    @NotNull
    Setter set();

    /**
     * Each selector here is parameterised on Builder instead of the Setter wildcard, and every
     * other override returns Builder.
     */
    interface Builder extends FieldsParameter.Setter, RichPageParameter.Builder<FieldsParameter, Builder> {
        @Override
        @NotNull
        ScopeSelector<Builder> scope();

        @Override
        @NotNull
        PrototypeSelector<Builder> prototype();

        @Override
        @NotNull
        StructureSelector<Builder> structure();

        @Override
        @NotNull
        Builder subtype(@Nullable String subtype);

        @Override
        @NotNull
        Builder allowedFields(@Nullable Iterable<String> subtype);

        @Override
        @NotNull
        Builder disallowedFields(@Nullable Iterable<String> subtype);

        @Override
        @NotNull
        Builder fields(@NotNull Iterable<String> subtype);

    }

    interface Setter {
        @NotNull
        ScopeSelector<? extends Setter> scope();

        @NotNull
        PrototypeSelector<? extends Setter> prototype();

        @NotNull
        StructureSelector<? extends Setter> structure();

        @NotNull
        Setter subtype(@Nullable String subtype);

        /**
         * allowedFields and disallowedFields accept null, whereas fields requires a non-null
         * Iterable of ids.
         */
        @NotNull
        Setter allowedFields(@Nullable Iterable<String> subtype);

        @NotNull
        Setter disallowedFields(@Nullable Iterable<String> subtype);

        @NotNull
        Setter fields(@NotNull Iterable<String> subtype);
    }
}
