/*
 * Read access to enumeration settings: field mappings by id or in full, and the options of an
 * enumeration type.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface EnumerationConfiguration {
    @Nullable FieldMapping getMapping(@NotNull String mappingId);
    @NotNull ImmutableStrictList<EnumOption> getAllOptions(@NotNull String typeName);
    /**
     * Takes the field's current value, which may be null, alongside the type name.
     */
    @NotNull ImmutableStrictList<EnumOption> getAvailableOptions(@NotNull String typeName, @Nullable String currentValue);

    @NotNull ImmutableStrictList<FieldMapping> getAllMappings();
}
