/*
 * Notified with the VariantTitle each time the selected variant changes.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import org.jetbrains.annotations.NotNull;

public interface VariantSidebarListener {

	void selectedVariantChanged(@NotNull VariantTitle variant);

}
