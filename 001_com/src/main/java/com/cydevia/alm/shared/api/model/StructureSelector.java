/*
 * Callback for StructureEnum.select with one method per constant, plus byEnum and byString.
 */
package com.cydevia.alm.shared.api.model;

import org.jetbrains.annotations.NotNull;

public interface StructureSelector<T> {

	@NotNull
	T testRecord();

    @NotNull
    T byEnum(@NotNull StructureEnum value);

    @NotNull
    T byString(@NotNull String value);
}
