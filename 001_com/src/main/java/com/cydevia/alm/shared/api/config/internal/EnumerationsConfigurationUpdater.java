/*
 * Edits enumeration field mappings: gets an updater for one mapping id, or deletes a mapping by
 * id.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface EnumerationsConfigurationUpdater {
    @NotNull MappingConfigurationUpdater mappingConfiguration(@NotNull String mappingId);
    void deleteMappingConfiguration(@NotNull String mappingId);
}
