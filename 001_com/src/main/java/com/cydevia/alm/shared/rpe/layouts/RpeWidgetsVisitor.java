/*
 * Callback that receives each widget delegate found in a layout, together with the part that holds
 * it.
 */
package com.cydevia.alm.shared.rpe.layouts;

import com.cydevia.alm.shared.rpe.parts.RpePart;
import com.cydevia.alm.shared.rpe.parts.impl.RpeWidgetElementDelegate;

import org.jetbrains.annotations.NotNull;

public interface RpeWidgetsVisitor {

	void visit(@NotNull RpePart parentPart, @NotNull RpeWidgetElementDelegate delegate);
}
