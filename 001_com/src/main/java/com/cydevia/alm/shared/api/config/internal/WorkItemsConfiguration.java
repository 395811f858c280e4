/*
 * Read access to work item configuration: the prototype fields of a type, saved queries and the
 * table layout.
 */
package com.cydevia.alm.shared.api.config.internal;

import com.cydevia.alm.shared.api.utils.collections.ImmutableStrictList;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemsConfiguration {
    @NotNull ImmutableStrictList<PrototypeField> getFieldsForType(@Nullable String typeId);
    @NotNull SavedQueriesConfiguration savedQueries();
    @NotNull TableConfiguration tableConfiguration();
}
