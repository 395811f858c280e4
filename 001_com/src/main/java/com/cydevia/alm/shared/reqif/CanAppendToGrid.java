/*
 * Contract for GWT-serializable objects that render themselves into a given row of a SharedGrid,
 * sharing one cell style name.
 */
package com.cydevia.alm.shared.reqif;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.cydevia.alm.shared.UiContext;
import com.cydevia.alm.shared.widget.composite.SharedGrid;

import org.jetbrains.annotations.NotNull;

public interface CanAppendToGrid extends IsSerializable {
	static final String CELL_STYLE = "cydevia-reqif-cell";
	void appendTo(@NotNull SharedGrid grid, int row, @NotNull UiContext context);
}
