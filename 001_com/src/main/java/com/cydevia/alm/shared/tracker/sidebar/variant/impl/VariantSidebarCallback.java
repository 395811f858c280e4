/*
 * Receives the VariantTitle of the variant the user picked in the tree.
 */
package com.cydevia.alm.shared.tracker.sidebar.variant.impl;

import org.jetbrains.annotations.NotNull;

public interface VariantSidebarCallback {
	
	void selected(@NotNull VariantTitle variant);

}
