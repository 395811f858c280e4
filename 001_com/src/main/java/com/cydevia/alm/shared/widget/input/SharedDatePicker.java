/*
 * Contract for a calendar widget that holds a nullable date and reports user changes through a
 * handler set with setChangeHandler; the date-only input uses one as its popup content.
 */
package com.cydevia.alm.shared.widget.input;

import com.cydevia.alm.shared.SharedEventHandler;
import com.cydevia.alm.shared.widget.SharedWidget;

import java.util.Date;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface SharedDatePicker extends SharedWidget<SharedDatePicker> {
	@NotNull
	SharedDatePicker setValue(@Nullable Date value);
	@Nullable
	Date getValue();
	@NotNull
	SharedDatePicker setChangeHandler(@NotNull SharedEventHandler handler);
}
