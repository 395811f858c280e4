/*
 * One point on a time axis: a date paired with a revision string.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import java.util.Date;

import org.jetbrains.annotations.NotNull;

public interface TimeAxisPoint {

    @NotNull Date date();

    @NotNull String revision();
}
