package com.cydevia.alm.shared.api.config.internal;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.api.Scope;
import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import java.io.Serializable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A mapping maps values of a 'from type' to values of a 'to type'. Enum types are given as
 * "enum:<id>", which TypeAnalyzer reads.
 */
public interface FieldMapping extends IsSerializable, Serializable {
    /**
     * Returns mapping id.
     * @return id
     */
    @NotNull String getId();
    /**
     * Returns list of mapping Items.
     * @return Items list
     */
    @NotNull ImmutableStrictList<FieldMappingItem> getMappingItems();
    /**
     * Returns 'from type' string
     * @return from type string
     */
    @NotNull String getFromType();
    /**
     * Returns {@link TypeAnalyzer} instance for 'from type'
     * @return {@link TypeAnalyzer} instance
     */
    @NotNull TypeAnalyzer getFromTypeAnalyzer();

    /**
     * Returns 'to type' string
     * @return to type string
     */
    @NotNull String getToType();
    /**
     * Returns {@link TypeAnalyzer} instance for 'to type'
     * @return {@link TypeAnalyzer} instance
     */
    @NotNull TypeAnalyzer getToTypeAnalyzer();
    /**
     * Returns mapping name
     * @return mapping name
     */
    @Nullable String getName();
    /**
     * Returns mapping scope
     * @return mapping scope
     */
    @NotNull Scope getScope();
    /**
     * If mapping name is not null, returns it, otherwise returns id.
     * @return mapping label
     */
    @NotNull String getLabel();
}
