/*
 * Collects edits to one field mapping: source and target type ids, name, and value-to-value
 * relations, plus clear and save.
 */
package com.cydevia.alm.shared.api.config.internal;

import org.jetbrains.annotations.NotNull;

public interface MappingConfigurationUpdater {
    void setFromTypeId(@NotNull String typeId);
    void setToTypeId(@NotNull String typeId);
    void setName(@NotNull String name);

    void addRelation(@NotNull String from, @NotNull String to);

    void clear();
    void save();
}
