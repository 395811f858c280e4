/*
 * Writable view of a time point that overrides fields(), so the same call returns updatable field
 * types.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.cydevia.alm.shared.api.model.UpdatableModelObjectBase;

import org.jetbrains.annotations.NotNull;

public interface UpdatableTimePoint extends TimePoint, UpdatableModelObjectBase<TimePoint, TimePointReference> {

    @Override
    @NotNull
    UpdatableTimePointFields fields();

}
