package com.cydevia.alm.shared.api.model.wiki;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.utils.collections.ReadOnlyStrictMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renderer of a wiki page link; each setter returns a WikiPageRenderer, so calls can be chained.
 */
public interface WikiPageRenderer extends Renderer<WikiPageRenderer>
{

	/**
	 * Parameters added to the link's URL.
	 */
	@NotNull
	WikiPageRenderer additionalUrlParameters(@NotNull ReadOnlyStrictMap<String, String> parameters);

	@NotNull
	WikiPageRenderer withSpace(boolean value);

	@NotNull
	WikiPageRenderer withSpace();

	/**
	 * Anchor added to the link.
	 */
	@NotNull
	WikiPageRenderer hash(@Nullable String hash);
}
