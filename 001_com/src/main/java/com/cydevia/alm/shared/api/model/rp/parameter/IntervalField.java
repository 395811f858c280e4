/*
 * Identifies an interval field by a non-null string id.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface IntervalField {

    @NotNull
    String id();

}
