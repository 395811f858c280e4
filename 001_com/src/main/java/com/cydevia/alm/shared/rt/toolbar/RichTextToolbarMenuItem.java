/*
 * Entry of a toolbar menu button that refreshes itself from the current event context.
 */
package com.cydevia.alm.shared.rt.toolbar;

import com.cydevia.alm.shared.rt.CommonEventContextBase;

import org.jetbrains.annotations.NotNull;

public interface RichTextToolbarMenuItem <T extends CommonEventContextBase> {
	void update(@NotNull final T eventContext);
}
