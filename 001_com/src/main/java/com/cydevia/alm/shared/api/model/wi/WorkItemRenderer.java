/*
 * Fluent display options for a work item: title visibility, wrapping, truncation to a maximum
 * length and decoration. Each option returns a WorkItemRenderer, so the calls can be chained.
 */
package com.cydevia.alm.shared.api.model.wi;

import com.cydevia.alm.shared.api.model.Renderer;

import org.jetbrains.annotations.NotNull;

public interface WorkItemRenderer extends Renderer<WorkItemRenderer>
{

	@NotNull
	WorkItemRenderer withTitle(boolean titleVisible);

	@NotNull
	WorkItemRenderer withTitle();

	@NotNull
	WorkItemRenderer wrapTitle(boolean wrapTitle);

	@NotNull
	WorkItemRenderer wrapTitle();

	@NotNull
	WorkItemRenderer withTruncatedTitle(int maxLength);

	@NotNull
	WorkItemRenderer withDecoration(boolean decorated);

	@NotNull
	WorkItemRenderer withDecoration();

}
