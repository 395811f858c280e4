/*
 * Common contract for a saved selection boundary that can be rebuilt inside a given body element,
 * returning null when that fails.
 */
package com.cydevia.alm.shared.rt.selection.impl;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.selection.HtmlRangePoint;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface HtmlRangePointState {

	@Nullable
	HtmlRangePoint getRestoredPoint(@NotNull HtmlElement body);

}
