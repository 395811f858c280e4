/*
 * A tree node holding replaceable text data, with a flag reporting whether it was modified.
 */
package com.cydevia.alm.shared.html;

import org.jetbrains.annotations.NotNull;

public interface HtmlText extends HtmlNode {

	void setData(@NotNull String data);

	@NotNull
	String getData();

	boolean wasModified();
}
