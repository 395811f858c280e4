/*
 * Implements DataSetAccessor with no data behind it. Both fetching methods return DataSet.empty,
 * and category and sort return this same accessor, so any chain of calls ends in an empty data
 * set.
 */
package com.cydevia.alm.shared.api.model.rp.parameter.impl.dataset;

import com.cydevia.alm.shared.api.model.rp.parameter.DataSet;
import com.cydevia.alm.shared.api.model.rp.parameter.DataSetAccessor;
import com.cydevia.alm.shared.api.model.rp.parameter.IntervalField;
import com.cydevia.alm.shared.api.model.rp.parameter.SeparateByCategory;
import com.cydevia.alm.shared.api.model.rp.parameter.TimeAxisInterval;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Code that needs only some accessor methods can extend this class and override just those,
 * keeping the empty results for the rest.
 */
class DataSetAccessorAdapter implements DataSetAccessor {

    @NotNull
    @Override
    public DataSet revision(@Nullable String revision) {
        return DataSet.empty;
    }

    @NotNull
    @Override
    public DataSet interval(@NotNull IntervalField field, @NotNull TimeAxisInterval interval) {
        return DataSet.empty;
    }

    @NotNull
    @Override
    public DataSetAccessor category(@Nullable SeparateByCategory category) {
        return this;
    }

    @NotNull
    @Override
    public DataSetAccessor sort(@Nullable String sort) {
        return this;
    }

}
