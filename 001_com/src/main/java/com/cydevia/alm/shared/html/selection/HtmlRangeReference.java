package com.cydevia.alm.shared.html.selection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * U is the context used to resolve the stored nodes again.
 */
public interface HtmlRangeReference<U> {

	/**
	 * Get range from reference.
	 * @return range, or null if range is invalid
	 */
	@Nullable
	HtmlRange getRange(@NotNull U contextUser);

}
