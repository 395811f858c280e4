/*
 * One sort entry: field id, label, description and whether the order is descending.
 */
package com.cydevia.alm.shared.api.model.rp.parameter;

import org.jetbrains.annotations.NotNull;

public interface SortingField {

	@NotNull String id();

	@NotNull String label();

	@NotNull String description();

	boolean descending();
}
