/*
 * A parameter holding a list of SortingFields, readable also as a nullable Lucene sort string.
 * Setter and Builder expose scope and prototype selectors, a nullable subtype, and a way to set
 * the sort from a Lucene sort string.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.ScopeSelector;
import com.cydevia.alm.shared.api.model.PrototypeSelector;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SortingParameter extends RichPageParameter {

    @NotNull ImmutableStrictList<SortingField> fields();

    @Nullable String asLuceneSortString();

    @NotNull Setter set();

    interface Setter {

        @NotNull ScopeSelector<? extends Setter> scope();

        @NotNull PrototypeSelector<? extends Setter> prototype();

        @NotNull Setter subtype(@Nullable String nullEnumId);

        @NotNull Setter byLuceneSortString(@Nullable String nullLuceneSortString);
    }

    /**
     * Redeclares each Setter method with Builder or a selector of Builder as its result, so a
     * build chain keeps the Builder type through to build().
     */
    interface Builder extends Setter, RichPageParameter.Builder<SortingParameter, Builder> {

        @Override
        @NotNull ScopeSelector<Builder> scope();

        @Override
        @NotNull PrototypeSelector<Builder> prototype();

        @Override
        @NotNull Builder subtype(@Nullable String nullEnumId);

        @Override
        @NotNull Builder byLuceneSortString(@Nullable String nullLuceneSortString);
    }
}
