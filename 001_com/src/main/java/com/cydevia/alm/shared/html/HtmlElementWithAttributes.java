/*
 * Marks elements that can write their attributes into a caller's StringBuilder, which
 * HtmlNodePrinter relies on.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

public interface HtmlElementWithAttributes {
	void printAttributes(@NotNull StringBuilder result);
}
