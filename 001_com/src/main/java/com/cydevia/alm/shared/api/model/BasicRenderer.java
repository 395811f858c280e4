package com.cydevia.alm.shared.api.model;

import com.cydevia.alm.shared.api.utils.html.HtmlBuilderTargetSelector;
import com.cydevia.alm.shared.api.utils.html.HtmlContentBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Renders an object as HTML, either to a chosen target or into an existing builder.
 */
public interface BasicRenderer {
	
	/**
	 * Use this method to select the target the HTML is rendered to.
	 */
	@NotNull
	HtmlBuilderTargetSelector<String> htmlFor();
	
	void htmlTo(@NotNull HtmlContentBuilder builder);
}
