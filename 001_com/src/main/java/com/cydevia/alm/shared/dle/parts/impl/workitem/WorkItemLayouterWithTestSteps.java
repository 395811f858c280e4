/*
 * Contract for layouters with test steps, giving their root element and an optional element
 * holding fields at the end.
 */
package com.cydevia.alm.shared.dle.parts.impl.workitem;

import com.cydevia.alm.shared.html.HtmlElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public interface WorkItemLayouterWithTestSteps {
	
	@NotNull
	public HtmlElement getElement();
	
	@Nullable
	public HtmlElement getFieldsAtEndElement();

}
