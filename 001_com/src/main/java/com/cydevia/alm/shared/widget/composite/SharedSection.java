/*
 * Declares a section whose style name and widget can be set, each setter returning the section for
 * chaining.
 */
package com.cydevia.alm.shared.widget.composite;

import com.cydevia.alm.shared.widget.SharedWidget;

import org.jetbrains.annotations.NotNull;

public interface SharedSection extends SharedWidget<SharedSection> {
	@NotNull
	SharedSection setStyleName(@NotNull String styleName);

	@NotNull
	SharedSection setWidget(@NotNull SharedWidget<?> widget);
}
