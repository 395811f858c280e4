/*
 * Parameter that holds an optional interval field. It is set by a string id and read back as an
 * IntervalField, which may be null.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface IntervalFieldParameter extends RichPageParameter {

    @Nullable
    IntervalField field();

    @NotNull
    Setter set();

    interface Builder extends Setter, RichPageParameter.Builder<IntervalFieldParameter, IntervalFieldParameter.Builder> {
        @Override
        @NotNull
        Builder field(@Nullable String id);

    }

    interface Setter {
        @NotNull
        Setter field(@Nullable String id);


    }
}
