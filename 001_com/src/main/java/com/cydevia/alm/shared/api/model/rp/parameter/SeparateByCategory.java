/*
 * One entry of SeparateByParameter.categories(), with a label and an optional color.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SeparateByCategory {

	@NotNull String label();

	@Nullable String color();
}
