package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Refines how a data set is evaluated; sort and category return an accessor, so they must come
 * before interval or revision.
 */
public interface DataSetAccessor {

    /**
     * @param sortBy field by which to sort, can be null to cancel sorting.
     * Formatted as 'field:mode', where mode is either 'asc' for ascending or 'desc' for descending
     */
    @NotNull
    DataSetAccessor sort(@Nullable String sortBy);

    @NotNull
    DataSetAccessor category(@Nullable SeparateByCategory category);

    /**
     * Returns the items restricted to one interval of a time axis on the given field.
     */
    @NotNull
    DataSet interval(@NotNull IntervalField intervalField, @NotNull TimeAxisInterval interval);

    /**
     * A null revision presumably means the current data, though the implementation is not shown.
     */
    @NotNull
    DataSet revision(@Nullable String unresolvedRevision);
}
