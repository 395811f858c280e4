/*
 * Contract for turning JSON activity content into HTML and filtering by location path.
 */
package com.cydevia.alm.server.api.model.rp.widget;

import org.jetbrains.annotations.NotNull;

public interface IActivityStreamRenderer<T> {

	@NotNull
	String getFilteredContentHtml(@NotNull String jsonContent);
	
	@NotNull
	T filter(@NotNull String locationPath);
	
}
