/*
 * A time point in the model, read through typed fields and a renderer, with a label and a writable
 * view bound to a WriteTransaction.
 */
package com.cydevia.alm.shared.api.model.tp;

import com.google.gwt.core.shared.GwtIncompatible;
import com.cydevia.alm.shared.api.model.ModelObjectBase;
import com.cydevia.alm.shared.api.transaction.WriteTransaction;
import com.cydevia.alm.tracker.model.ITimePoint;

import org.jetbrains.annotations.NotNull;

public interface TimePoint extends ModelObjectBase<TimePoint, TimePointReference> {

    @NotNull
    TimePointFields fields();

    @NotNull
    TimePointRenderer render();

    @NotNull
    String label();

    @NotNull
    UpdatableTimePoint getUpdatable(@NotNull WriteTransaction transaction);

    /**
     * The GWT annotation excludes this from client compilation, so only server-side code can reach
     * the older ITimePoint API.
     */
    @GwtIncompatible
    @NotNull
    ITimePoint getOldApi();

}
