package com.cydevia.alm.shared.api.model.rp;

import com.cydevia.alm.shared.api.model.Renderer;
import com.cydevia.alm.shared.api.utils.collections.StrictMap;

import org.jetbrains.annotations.NotNull;

public interface RichPageRenderer extends Renderer<RichPageRenderer>
{

	/**
	 * Parameters added to the link's URL.
	 */
	@NotNull
	RichPageRenderer additionalUrlParameters(@NotNull StrictMap<String, String> parameters);

	/**
	 * Whether the space is shown with the page name; each option returns the renderer for
	 * chaining.
	 */
	@NotNull
	RichPageRenderer withSpace(boolean value);

	@NotNull
	RichPageRenderer withSpace();
}
