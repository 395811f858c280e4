/*
 * Contract a layouter implements so that the description delegate can reach its root element and
 * the two nodes bounding the description.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.html.HtmlElement;
import com.cydevia.alm.shared.html.HtmlNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemLayouterWithDescription {
	
	@NotNull
	public HtmlElement getElement();
	
	@Nullable
	public HtmlNode getNodeBeforeDescription();

	@Nullable
	public HtmlNode getNodeAfterDescription();
	
}
