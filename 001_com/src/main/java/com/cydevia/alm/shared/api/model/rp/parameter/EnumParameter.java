/*
 * Parameter whose value is a list of enum options, selected by string ids and usable in Lucene and
 * SQL queries. The configuration calls live in SetterBase, and Setter and Builder both extend it
 * and narrow every return type to themselves for chaining. Only Setter adds enumId, so that call
 * can be reached through set() but not on the Builder.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.model.eo.EnumOption;
import com.cydevia.alm.shared.api.utils.collections.StrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EnumParameter extends RichPageParameter, ParameterUsableInQuery {

    /**
     * @return enum values
     */
    @NotNull
    StrictList<EnumOption> values();

    /**
     * Returns a single option or null, so callers have to handle the null case.
     */
    @Nullable
    EnumOption singleValue();

    /**
     * Both query renderings are re-declared here as non-null, so callers need no null check on
     * them.
     */
    @Override
    @NotNull
    String toLucene();

    @Override
    @NotNull
    String toSql();

    @NotNull
    Setter set();

    /**
     * Extends SetterBase rather than Setter, so the builder offers every configuration call except
     * enumId.
     */
    interface Builder extends SetterBase, RichPageParameter.Builder<EnumParameter, Builder> {
        @Override
        @NotNull
        Builder loadForAllTypes(boolean loadForAllTypes);

        @Override
        @NotNull
        Builder type(@Nullable String eoTypeWorkItemTypeOrCustomField);

        @Override
        @NotNull
        Builder scope(@Nullable Scope scope);

        @Override
        @NotNull
        Builder allowNoValue(boolean allowNoValue);

        @Override
        @NotNull
        Builder allowMultipleValues(boolean value);

        /**
         * These overrides keep both values overloads and singleValue chained on Builder.
         */
        @Override
        @NotNull
        Builder values(@Nullable Iterable<String> idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);

        @Override
        @NotNull
        Builder values(@Nullable String... idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);

        @Override
        @NotNull
        Builder singleValue(@Nullable String idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);
    }

    /**
     * Shared configuration calls. Their returns are typed as SetterBase here, and each
     * sub-interface narrows them.
     */
    interface SetterBase {
        /**
         * @param eoTypeOrArtifactTypeOrEnumCustomFieldId specifying null means "undefined value"
         */
        @NotNull
        SetterBase type(@Nullable String eoTypeOrArtifactTypeOrEnumCustomFieldId);

        @NotNull
        SetterBase loadForAllTypes(boolean loadForAllTypes);

        @NotNull
        SetterBase scope(@Nullable Scope scope);

        /**
         * Forces to allow no values for configuration even if {@link #allowMultipleValues} is set to false
         */
        @NotNull
        SetterBase allowNoValue(boolean allowNoValue);

        @NotNull
        SetterBase allowMultipleValues(boolean allowMultipleValues);

        /**
         * Each value is given as a string id, and both the Iterable overload and the varargs
         * overload accept null.
         */
        @NotNull
        SetterBase values(@Nullable Iterable<String> idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);

        @NotNull
        SetterBase values(@Nullable String... idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);

        @NotNull
        SetterBase singleValue(@Nullable String idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);

    }

    /**
     * Adds enumId, which requires a non-null id, and re-declares each SetterBase call to return
     * Setter.
     */
    interface Setter extends SetterBase {

        @NotNull
        Setter enumId(@NotNull String eoId);

        @Override
        @NotNull
        Setter loadForAllTypes(boolean value);

        @Override
        @NotNull
        Setter type(@Nullable String eoTypeWorkItemTypeOrCustomField);

        @Override
        @NotNull
        Setter scope(@Nullable Scope scope);

        @Override
        @NotNull
        Setter allowNoValue(boolean allowNoValue);

        @Override
        @NotNull
        Setter allowMultipleValues(boolean value);

        @Override
        @NotNull
        Setter values(@Nullable Iterable<String> idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);

        @Override
        @NotNull
        Setter values(@Nullable String... idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);

        @Override
        @NotNull
        Setter singleValue(@Nullable String idOrArtifactTypeIdOrArtifactSubTypeIdOrEoId);
    }
}
